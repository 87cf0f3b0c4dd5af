// Stand-in for the accessor interface that the Realm annotation processor (realm-android,
// not served for the JVM) would generate for CardPrinter: one realmGet$/realmSet$ pair per field
// that the model class overrides.
package io.realm;

public interface CardPrinterRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$ref();
    public void realmSet$ref(String value);
    public int realmGet$baudRate();
    public void realmSet$baudRate(int value);
    public int realmGet$type();
    public void realmSet$type(int value);
}
