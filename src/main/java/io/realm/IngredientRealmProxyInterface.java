/*
 * Accessor pairs for an int id and a name string.
 */
package io.realm;

public interface IngredientRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
}
