/*
 * Defines a Realm-stored record keyed by an int id, holding two strings, infos and items, with the
 * realmGet$/realmSet$ accessors its proxy interface requires.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.RealmObject;
import io.realm.RestaurantDataRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class RestaurantData extends RealmObject implements RestaurantDataRealmProxyInterface {
    /**
     * Int primary key, so a realm holds one RestaurantData per id value.
     */
    @PrimaryKey
    public int id;
    public String infos;
    public String items;

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$infos() {
        return infos;
    }

    @Override
    public String realmGet$items() {
        return items;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$infos(String infos) {
        this.infos = infos;
    }

    @Override
    public void realmSet$items(String items) {
        this.items = items;
    }
}
