// Stand-in for io.realm.RealmModel from the Realm Java runtime (realm-android-library), which
// is an AAR with a native core that cannot run on a JVM: only what this project uses.
package io.realm;

/**
 * Marker for the classes a Realm stores.
 */
public interface RealmModel {
}
