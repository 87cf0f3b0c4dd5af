/*
 * Gives a shared thread pool for running Runnables off the calling thread.
 */
package com.fenrelia.mreplibrary;

import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask {
    /**
     * A SynchronousQueue holds nothing, so each submit goes straight to an idle thread or a new
     * one; 4 threads stay alive, extra ones end after 60 seconds idle, and no upper limit caps how
     * many run at once.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    public static Future execute(Runnable task) {
        return executor.submit(task);
    }
}
