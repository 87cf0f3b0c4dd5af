/*
 * Runs background work on one shared pool; execute submits a Runnable and returns its Future so
 * the caller can cancel it.
 */
package com.fenrelia.digicaisse;

import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask
{
	/**
	 * SynchronousQueue holds no tasks, so when four threads are busy each new task gets its own
	 * thread; spare threads end after 60 idle seconds.
	 */
	public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

	public static Future execute(Runnable r)
	{
		return executor.submit(r);
	}
}
