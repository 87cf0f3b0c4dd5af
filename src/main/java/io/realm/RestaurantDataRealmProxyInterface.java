/*
 * Accessor pairs for an int id plus items and infos, both kept as plain Strings.
 */
package io.realm;

public interface RestaurantDataRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$items();
    public void realmSet$items(String value);
    public String realmGet$infos();
    public void realmSet$infos(String value);
}
