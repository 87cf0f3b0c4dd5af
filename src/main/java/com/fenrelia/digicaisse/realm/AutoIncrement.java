/*
 * Realm-stored counter. getAndIncrement returns the current id and stores id + 1, so an id of 5
 * returns 5 and leaves 6.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.RealmObject;

public class AutoIncrement extends RealmObject {

    public int id;
    public String clazz;

    public int getAndIncrement() {
        int id = this.id;
        this.id = id + 1;
        return id;
    }
}
