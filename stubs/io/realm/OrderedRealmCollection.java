// Stand-in for io.realm.OrderedRealmCollection from the Realm Java runtime
// (realm-android-library: an AAR with a native core that cannot run on a JVM): only the members
// this project calls.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {

    /**
     * False once the Realm the collection came from is closed.
     */
    boolean isValid();
}
