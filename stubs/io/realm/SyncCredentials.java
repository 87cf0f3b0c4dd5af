// Stand-in for the Realm Java runtime with sync (realm-android-library, object server API of 2.x),
// an AAR with a native core that cannot run on a JVM: only the members this project calls.
package io.realm;

public class SyncCredentials {

    private final String username;
    private final String password;
    private final boolean createUser;

    private SyncCredentials(String username, String password, boolean createUser) {
        this.username = username;
        this.password = password;
        this.createUser = createUser;
    }

    public static SyncCredentials usernamePassword(String username, String password, boolean createUser) {
        return new SyncCredentials(username, password, createUser);
    }
}
