// Stand-in for com.google.firebase.database.DatabaseReference from Firebase Realtime Database,
// which no registry serves: only the members this project calls. Reads and writes go to the
// in-memory tree of FirebaseDatabase; writes succeed at once and listeners are called on the
// calling thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static final AtomicLong PUSH_COUNTER = new AtomicLong();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.normalize(path + "/" + pathString));
    }

    /**
     * A child with a new unique key. Keys of later pushes sort after earlier ones.
     */
    public DatabaseReference push() {
        String key = String.format(Locale.ROOT, "-%013d%07d", System.currentTimeMillis(), PUSH_COUNTER.incrementAndGet());
        return child(key);
    }

    /**
     * The last segment of the path, null for the root.
     */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /**
     * Each key is a path relative to this reference.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(FirebaseDatabase.normalize(path + "/" + entry.getKey()), entry.getValue());
        }
        database.write(values);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        updateChildren(update);
        if (listener != null) {
            listener.onComplete(null, this);
        }
    }

    /**
     * Calls the listener once with the value stored now.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(database.read(path)));
    }

    /**
     * Calls the listener with the value stored now, then again after each write at, above or
     * below this path.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        listener.onDataChange(new DataSnapshot(database.read(path)));
        return listener;
    }
}
