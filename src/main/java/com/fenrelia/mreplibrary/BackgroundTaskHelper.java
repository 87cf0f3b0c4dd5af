/*
 * Keeps a list of tasks that run on BackgroundTask's pool while the helper is resumed and are
 * cancelled when it is paused. Every public method takes the same lock, so adding, resuming,
 * pausing and clearing don't interleave.
 */
package com.fenrelia.mreplibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class BackgroundTaskHelper {
    protected final Object lock = new Object();
    public final List<BackgroundTaskHelper.Task> tasks;
    protected final List<Future> futures = new ArrayList<>();

    /**
     * True from resumeTasks until pause; decides whether addTask starts a new task at once or only
     * stores it.
     */
    protected boolean hasResumedAllTasks;

    public BackgroundTaskHelper() {
        tasks = new ArrayList<>();
    }

    public void addTask(BackgroundTaskHelper.Task task) {
        synchronized (lock) {
            tasks.add(task);
            if (hasResumedAllTasks) {
                futures.add(BackgroundTask.execute(task));
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            resumeTasks();
        }
    }

    public void pause() {
        synchronized (lock) {
            hasResumedAllTasks = false;
            for (Future future : futures) {
                // cancel(true) interrupts a running task, so it stops only if it reacts to
                // interruption; the task stays in tasks and is submitted again on the next resume
                // unless its isCompleted is set.
                future.cancel(true);
            }
            futures.clear();
        }
    }

    public void clear() {
        synchronized (lock) {
            tasks.clear();
            // pause takes lock again, which Java monitors allow because this thread already holds
            // it.
            pause();
        }
    }

    /**
     * Callers must hold lock; tasks whose isCompleted is set are skipped.
     */
    protected void resumeTasks() {
        for (BackgroundTaskHelper.Task task : tasks) {
            if (!task.isCompleted) {
                futures.add(BackgroundTask.execute(task));
            }
        }
        hasResumedAllTasks = true;
    }

    public static abstract class Task implements Runnable {
        protected boolean isCompleted;
    }
}
