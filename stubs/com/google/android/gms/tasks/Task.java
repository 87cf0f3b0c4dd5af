// Stand-in for com.google.android.gms.tasks.Task from Play services tasks, which no registry
// serves: only the members this project calls. A task is complete when it is made.
package com.google.android.gms.tasks;

public class Task<T> {

    private final Exception exception;

    Task(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * The task is already complete, so the listener runs at once, on the calling thread.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
