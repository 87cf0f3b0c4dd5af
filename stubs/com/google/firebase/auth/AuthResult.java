// Stand-in for com.google.firebase.auth.AuthResult from Firebase Auth, which no registry serves.
// Only its name is used (the result type of the sign-in tasks).
package com.google.firebase.auth;

public interface AuthResult {
}
