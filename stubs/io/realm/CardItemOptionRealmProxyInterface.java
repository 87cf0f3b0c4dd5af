// Stand-in for the accessor interface that the Realm annotation processor (realm-android,
// not served for the JVM) would generate for CardItemOption: one realmGet$/realmSet$ pair per field
// that the model class overrides.
package io.realm;

import com.fenrelia.digicaisse.realm.CardItem;
import com.fenrelia.digicaisse.realm.CardOption;
import com.fenrelia.digicaisse.realm.CardOptionChoice;

public interface CardItemOptionRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public CardItem realmGet$item();
    public void realmSet$item(CardItem value);
    public CardOption realmGet$option();
    public void realmSet$option(CardOption value);
    public RealmList<CardOptionChoice> realmGet$choices();
    public void realmSet$choices(RealmList<CardOptionChoice> value);
}
