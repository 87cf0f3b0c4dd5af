// Stand-in for com.google.android.gms.tasks.Tasks from Play services tasks, which no registry
// serves: the two factories the Firebase stand-ins use to make complete tasks.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<>(e);
    }
}
