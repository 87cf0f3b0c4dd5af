// Stand-in for com.google.firebase.auth.FirebaseUser from Firebase Auth, which no registry serves:
// only the members this project calls.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();
}
