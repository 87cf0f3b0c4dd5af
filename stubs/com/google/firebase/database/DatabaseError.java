// Stand-in for com.google.firebase.database.DatabaseError from Firebase Realtime Database, which
// no registry serves. The in-memory stand-in never fails, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
