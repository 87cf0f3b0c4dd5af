// Stand-in for the Realm Java runtime with sync (realm-android-library, object server API of 2.x),
// an AAR with a native core that cannot run on a JVM: only the members this project calls.
package io.realm;

public class SyncConfiguration {

    private final SyncUser user;
    private final String serverUrl;

    private SyncConfiguration(SyncUser user, String serverUrl) {
        this.user = user;
        this.serverUrl = serverUrl;
    }

    public static final class Builder {

        private final SyncUser user;
        private final String serverUrl;

        public Builder(SyncUser user, String serverUrl) {
            this.user = user;
            this.serverUrl = serverUrl;
        }

        public SyncConfiguration build() {
            return new SyncConfiguration(user, serverUrl);
        }
    }
}
