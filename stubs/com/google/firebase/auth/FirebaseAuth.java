// Stand-in for com.google.firebase.auth.FirebaseAuth from Firebase Auth, which no registry serves:
// only the members this project calls. Signing in needs the Firebase servers, so here no user is
// ever signed in and both sign-in calls return a failed task.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.forException(new IOException("Firebase Auth is not reachable"));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Tasks.forException(new IOException("Firebase Auth is not reachable"));
    }

    public void signOut() {
    }
}
