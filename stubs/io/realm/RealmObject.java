// Stand-in for io.realm.RealmObject from the Realm Java runtime (realm-android-library: an AAR
// with a native core that cannot run on a JVM): only the members this project calls. A stored
// ("managed") object is the Java instance itself, kept in the in-memory store of Realm.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public RealmObject() {
    }

    /**
     * Removes this object from the store, and from every list and link of the stored objects
     * that point to it. Must run inside a write transaction.
     */
    public final void deleteFromRealm() {
        if (!Realm.remove(this)) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
    }
}
