/*
 * Keeps a list of tasks and runs the unfinished ones on the BackgroundTask pool while resumed, and
 * pause cancels them. A task added while resumed starts at once; one added while paused waits for
 * the next resume. All state changes happen under one lock.
 */
package com.fenrelia.digicaisse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class BackgroundTaskHelper
{
	protected boolean hasResumedAllTasks;
	protected final Object lock = new Object();
	protected final List<Future> futures = new ArrayList<Future>();
	public final List<Task> tasks = new ArrayList<Task>();
	
	public void addTask(Task t)
	{
		synchronized (lock)
		{
			tasks.add(t);
			if (hasResumedAllTasks)
				futures.add(BackgroundTask.execute(t));
		}
	}
	
	/**
	 * Calling resume twice without a pause in between submits each unfinished task a second time.
	 */
	public void resume()
	{
		synchronized (lock)
		{
			resumeTasks();			
		}
	}
	
	public void pause()
	{
		synchronized (lock)
		{
			hasResumedAllTasks = false;
			// cancel(true) also interrupts tasks that are already running.
			for(Future future : futures)
				future.cancel(true);
			futures.clear();
		}
	}
	
	public void clear()
	{
		synchronized (lock)
		{
			tasks.clear();
			// Runs while the lock is held; Java locks are reentrant, so pause can take it again.
			pause();
		}
	}
	
	/**
	 * The caller must hold the lock; tasks whose isCompleted is true are skipped.
	 */
	protected void resumeTasks()
	{
		for(Task task : tasks)
		{
			if (!task.isCompleted)
				futures.add(BackgroundTask.execute(task));
		}
		hasResumedAllTasks = true;
	}
	
	public static abstract class Task implements Runnable
	{
		protected boolean isCompleted;
	}
}
