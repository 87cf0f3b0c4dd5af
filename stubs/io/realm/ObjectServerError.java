// Stand-in for the Realm Java runtime with sync (realm-android-library, object server API of 2.x),
// an AAR with a native core that cannot run on a JVM: only what this project uses.
package io.realm;

public class ObjectServerError extends RuntimeException {

    ObjectServerError(String message) {
        super(message);
    }
}
