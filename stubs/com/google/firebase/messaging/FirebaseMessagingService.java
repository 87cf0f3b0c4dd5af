// Stand-in for com.google.firebase.messaging.FirebaseMessagingService from Firebase Cloud
// Messaging, which no registry serves. No message ever arrives here, so the service does nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
