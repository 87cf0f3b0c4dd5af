// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService from Firebase Instance ID, which
// no registry serves. No token is ever refreshed here, so the service does nothing.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public FirebaseInstanceIdService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
