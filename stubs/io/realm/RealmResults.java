// Stand-in for io.realm.RealmResults from the Realm Java runtime (realm-android-library: an AAR
// with a native core that cannot run on a JVM): only the members this project calls. The results
// are live: every read runs the query again on the in-memory store.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;

public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final String sortField;

    RealmResults(Realm realm, Class<E> clazz, String sortField) {
        this.realm = realm;
        this.clazz = clazz;
        this.sortField = sortField;
    }

    @Override
    public E get(int location) {
        return Realm.find(clazz, sortField).get(location);
    }

    @Override
    public int size() {
        return Realm.find(clazz, sortField).size();
    }

    /**
     * Iterates over the objects stored when the iteration starts, as Realm iterators do.
     */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(Realm.find(clazz, sortField)).iterator();
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }
}
