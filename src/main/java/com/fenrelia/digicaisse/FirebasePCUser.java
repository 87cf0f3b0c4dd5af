/*
 * Each user starts with a quota of 10 SMS and records the device's push token when created; that
 * token may be null if none has been issued yet.
 */
package com.fenrelia.digicaisse;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

public class FirebasePCUser {

    public String pushToken;
    public List<String> sentSMS;
    public long numSMS = 10;

    public FirebasePCUser() {
        pushToken = FirebaseInstanceId.getInstance().getToken();
    }
}
