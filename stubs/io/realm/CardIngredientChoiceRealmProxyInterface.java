// Stand-in for the accessor interface that the Realm annotation processor (realm-android,
// not served for the JVM) would generate for CardIngredientChoice: one realmGet$/realmSet$ pair per field
// that the model class overrides.
package io.realm;

public interface CardIngredientChoiceRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
}
