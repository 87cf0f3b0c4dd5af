// Stand-in for the accessor interface that the Realm annotation processor (realm-android,
// not served for the JVM) would generate for CardOptionChoice: one realmGet$/realmSet$ pair per field
// that the model class overrides.
package io.realm;

public interface CardOptionChoiceRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public long realmGet$price();
    public void realmSet$price(long value);
}
