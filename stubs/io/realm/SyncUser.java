// Stand-in for the Realm Java runtime with sync (realm-android-library, object server API of 2.x),
// an AAR with a native core that cannot run on a JVM: only the members this project calls. No Realm Object Server can be
// reached from here, so logging in always fails.
package io.realm;

public class SyncUser {

    public interface Callback {
        void onSuccess(SyncUser user);

        void onError(ObjectServerError error);
    }

    private SyncUser() {
    }

    /**
     * Calls callback.onError at once, on the calling thread.
     */
    public static void loginAsync(SyncCredentials credentials, String authenticationUrl, Callback callback) {
        callback.onError(new ObjectServerError("Cannot reach the Realm Object Server at " + authenticationUrl));
    }
}
