package com.fenrelia.digicaisse;

import io.keen.client.java.JavaKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.realm.ObjectServerError;
import io.realm.Realm;
import io.realm.SyncConfiguration;
import io.realm.SyncCredentials;
import io.realm.SyncUser;

/**
 * The process application: sets Realm up (the card editor and the stocks use its default
 * instance) and, when the settings ask for it, synchronizes that database with a Realm Object
 * Server. It also sets up the Keen client that CSVExport reaches through KeenClient.client().
 */
public class RealmApplication extends android.app.Application {

    // default port of the Realm Object Server
    private static final int SERVER_PORT = 9080;

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        KeenClient.initialize(new JavaKeenClientBuilder().build());
        startSync();
    }

    /**
     * Logs in to the server realmServerIP with the account's login and password, then makes the
     * user's database realmDB the default Realm. Does nothing unless synchronizedDB is set.
     */
    public void startSync() {
        Settings_ prefs = new Settings_(this);
        final String host = prefs.realmServerIP().get();
        final String db = prefs.realmDB().get();
        if (!prefs.synchronizedDB().get() || host.isEmpty() || db.isEmpty()) {
            return;
        }

        SyncCredentials credentials = SyncCredentials.usernamePassword(prefs.login().get(), prefs.loginPassword().get(), false);
        SyncUser.loginAsync(credentials, "http://" + host + ":" + SERVER_PORT + "/auth", new SyncUser.Callback() {
            @Override
            public void onSuccess(SyncUser user) {
                SyncConfiguration config = new SyncConfiguration.Builder(user, "realm://" + host + ":" + SERVER_PORT + "/~/" + db).build();
                Realm.setDefaultConfiguration(config);
            }

            @Override
            public void onError(ObjectServerError error) {
                Log.msg("Realm sync login failed", error);
            }
        });
    }
}
