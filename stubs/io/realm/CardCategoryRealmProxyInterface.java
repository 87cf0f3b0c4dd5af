// Stand-in for the accessor interface that the Realm annotation processor (realm-android,
// not served for the JVM) would generate for CardCategory: one realmGet$/realmSet$ pair per field
// that the model class overrides.
package io.realm;

import com.fenrelia.digicaisse.realm.CardItem;
import com.fenrelia.digicaisse.realm.CardPrinter;

public interface CardCategoryRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$color();
    public void realmSet$color(int value);
    public RealmList<CardItem> realmGet$items();
    public void realmSet$items(RealmList<CardItem> value);
    public RealmList<CardPrinter> realmGet$printers();
    public void realmSet$printers(RealmList<CardPrinter> value);
    public int realmGet$position();
    public void realmSet$position(int value);
}
