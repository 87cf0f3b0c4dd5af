/*
 * Accessor pairs for an int id and a clazz string.
 */
package io.realm;

public interface AutoIncrementRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$clazz();
    public void realmSet$clazz(String value);
}
