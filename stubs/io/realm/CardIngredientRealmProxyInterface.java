// Stand-in for the accessor interface that the Realm annotation processor (realm-android,
// not served for the JVM) would generate for CardIngredient: one realmGet$/realmSet$ pair per field
// that the model class overrides.
package io.realm;

import com.fenrelia.digicaisse.realm.CardIngredientChoice;

public interface CardIngredientRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public RealmList<CardIngredientChoice> realmGet$choices();
    public void realmSet$choices(RealmList<CardIngredientChoice> value);
    public int realmGet$position();
    public void realmSet$position(int value);
}
