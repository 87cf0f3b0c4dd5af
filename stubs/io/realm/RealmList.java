// Stand-in for io.realm.RealmList from the Realm Java runtime (realm-android-library: an AAR
// with a native core that cannot run on a JVM): a plain list plus the members this project calls.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final List<E> elements = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return elements.get(location);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public void add(int location, E object) {
        elements.add(location, object);
        modCount++;
    }

    @Override
    public E set(int location, E object) {
        return elements.set(location, object);
    }

    @Override
    public E remove(int location) {
        modCount++;
        return elements.remove(location);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Deletes every object of the list from the store, then empties the list. Must run inside a
     * write transaction.
     *
     * @return false when the list was already empty
     */
    public boolean deleteAllFromRealm() {
        if (elements.isEmpty()) {
            return false;
        }
        // Deleting an object also unlinks it from the stored lists, this one included, so the
        // loop runs over a copy.
        for (E object : new ArrayList<>(elements)) {
            Realm.remove(object);
        }
        elements.clear();
        modCount++;
        return true;
    }
}
