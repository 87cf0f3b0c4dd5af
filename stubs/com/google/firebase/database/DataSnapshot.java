// Stand-in for com.google.firebase.database.DataSnapshot from Firebase Realtime Database, which no
// registry serves: only the members this project calls.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * The stored value: String, Long, Double, Boolean, List or Map, or null when nothing is stored.
     */
    public Object getValue() {
        return value;
    }
}
