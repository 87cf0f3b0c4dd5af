// Stand-in for com.google.android.gms.tasks.OnCompleteListener from Play services tasks, which no
// registry serves.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
