// Stand-in for com.google.firebase.auth.FirebaseAuth from Firebase Auth, which no registry serves:
// only the members this project calls. Accounts (email, password, uid) are kept in memory for the
// life of the process and start empty: creating an account signs it in, signing in needs the
// account's email and password.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Email to {password, uid}. */
    private final Map<String, String[]> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] account = accounts.get(email);
        if (account == null || !account[0].equals(password)) {
            return Tasks.forException(new IllegalArgumentException("No account with this email and password"));
        }
        return signIn(account[1]);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new IllegalArgumentException("The email is already in use"));
        }
        String uid = UUID.randomUUID().toString().replace("-", "");
        accounts.put(email, new String[]{password, uid});
        return signIn(uid);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(String uid) {
        currentUser = new FirebaseUser() {
            @Override
            public String getUid() {
                return uid;
            }
        };
        return Tasks.forResult(null);
    }
}
