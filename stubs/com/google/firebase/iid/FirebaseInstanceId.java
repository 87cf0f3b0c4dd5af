// Stand-in for com.google.firebase.iid.FirebaseInstanceId from Firebase Instance ID, which no
// registry serves: only the members this project calls. A token comes from the Firebase servers,
// so none is ever issued here.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Null: no token has been issued.
     */
    public String getToken() {
        return null;
    }
}
