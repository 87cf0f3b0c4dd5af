// Stand-in for io.realm.internal.RealmObjectProxy from the Realm Java runtime
// (realm-android-library: an AAR with a native core that cannot run on a JVM). The generated
// proxies that implement it do not exist here, so no class implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
