// Stand-in for io.realm.RealmQuery from the Realm Java runtime (realm-android-library: an AAR
// with a native core that cannot run on a JVM): only the members this project calls. Queries run
// synchronously on the in-memory store, the "Async" ones included.
package io.realm;

public class RealmQuery<E extends RealmModel> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, null);
    }

    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    /**
     * All objects of the class, ascending by the given field.
     */
    public RealmResults<E> findAllSorted(String fieldName) {
        Realm.field(clazz, fieldName);
        return new RealmResults<>(realm, clazz, fieldName);
    }

    public RealmResults<E> findAllSortedAsync(String fieldName) {
        return findAllSorted(fieldName);
    }
}
