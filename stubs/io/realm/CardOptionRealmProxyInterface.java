// Stand-in for the accessor interface that the Realm annotation processor (realm-android,
// not served for the JVM) would generate for CardOption: one realmGet$/realmSet$ pair per field
// that the model class overrides.
package io.realm;

import com.fenrelia.digicaisse.realm.CardOptionChoice;

public interface CardOptionRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$min();
    public void realmSet$min(int value);
    public int realmGet$max();
    public void realmSet$max(int value);
    public RealmList<CardOptionChoice> realmGet$choices();
    public void realmSet$choices(RealmList<CardOptionChoice> value);
    public int realmGet$position();
    public void realmSet$position(int value);
}
