/*
 * Queues network requests as retrying background tasks that hold their activity only weakly. Each
 * Task waits until Network.isOnline is true and sends its Request. It retries at once on network
 * or offline errors; otherwise it asks its WrapperCallback whether it is done and sleeps timeout
 * milliseconds between polls until the answer is true or the thread is interrupted. The helper
 * reaches the activity and status bar only through weak references, drops work once the activity
 * is collected, and uses message as a loading notice. Requests added before the helper has resumed
 * stay in the inherited tasks list until resume runs the inherited resumeTasks on the handler's
 * thread.
 */
package com.fenrelia.digicaisse.network;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.fenrelia.digicaisse.BackgroundTask;
import com.fenrelia.digicaisse.BackgroundTaskHelper;
import com.fenrelia.digicaisse.FragmentStatusbar;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Handles network requests.
 */
public class NetworkHelper
    extends BackgroundTaskHelper
{
    public static class Request
    {
        public final String method;
        public final String data;
        public final int timeout;
        public final WrapperCallback callback;
        public final String token;
        /**
         * Volatile so a change made from another thread is seen by the Task, which reads url
         * afresh on every attempt.
         */
        public volatile String url;

        public Request(
            String method,
            String url,
            String data,
            int timeout,
            String token,
            WrapperCallback callback)
        {
            this.method = method;
            this.data = data;
            this.timeout = timeout;
            this.callback = callback;
            this.url = url;
            this.token = token;
        }
    }

    public static class Task
        extends BackgroundTaskHelper.Task
        implements Runnable
    {
        public final Request request;

        public Task(Request request)
        {
            this.request = request;
        }

        public void run()
        {
            // isCompleted is inherited. The loop ends when the callback accepts a response or the
            // thread is interrupted, and Thread.interrupted() also clears the flag.
            while (!isCompleted && !Thread.interrupted())
            {
                // Waits until the device is online again.
                while (!Network.isOnline)
                {
                    try
                    {
                        // Polls once a second; an interrupt while waiting ends the task.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }

                Network.Response response;

                if (request.token == null)
                {
                    response = Network.request(request.method, request.url, request.data);
                }
                else
                {
                    response =
                        Network.requestWithAuthorization(request.method, request.url, request.data,
                            request.token);
                }

                // Transport failures retry immediately with no pause, so only replies the server
                // produced reach the callback.
                if (response.code == Network.Response.NETWORK_ERROR
                    || response.code == Network.Response.OFFLINE_ERROR)
                {
                    continue;
                }

                if (Thread.interrupted())
                {
                    return;
                }

                // The default Callback returns true for both success and error, so a request
                // without a callback completes on its first server reply.
                isCompleted = request.callback.isTaskCompleted(response);

                if (Thread.interrupted())
                {
                    return;
                }

                if (!isCompleted)
                {
                    try
                    {
                        // timeout is the pause between polls, not a request timeout; the shorter
                        // overloads use 1500 ms.
                        Thread.sleep(request.timeout);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        }
    }

    public static class Callback
    {
        /**
         * Called when the request has completed successfully.
         */
        public boolean onSuccess(JSONObject data)
        {
            // Returning false keeps the task polling with the same request.
            return true;
        }

        /**
         * Called when the request has returned an error code.
         */
        public boolean onError(int responseCode)
        {
            return true;
        }

        /**
         * Gets an error message if applicable.
         */
        public String onGetErrorMessage(int responseCode)
        {
            // Null means no warning is shown on the status bar.
            return null;
        }
    }

    /**
     * Shared stateless fallback used when a request has no callback.
     */
    private static final Callback defaultCallback = new Callback();

    /**
     * Wrap a "real" callback and adds a way for detecting view state.
     */
    public class WrapperCallback
    {
        /**
         * Inner class, so it reads the helper's wrActivity, wrStatusbar and message directly.
         */
        public WrapperCallback(Callback callback)
        {
            if (callback != null)
            {
                this.callback = callback;
            }
            else
            {
                // Use a default callback instead of possibly crashing at runtime.
                this.callback = defaultCallback;
            }
        }

        /**
         * Checks if network task is completed.
         */
        public boolean isTaskCompleted(Network.Response response)
        {
            // The view is destroyed. Stop the task.
            if (wrActivity != null)
            {
                Activity activity = wrActivity.get();
                // A collected activity reports completion, so the task stops without calling the
                // callback; with the no-argument constructor this check is skipped.
                if (activity == null)
                {
                    return true;
                }
            }

            FragmentStatusbar statusbar = wrStatusbar != null ? wrStatusbar.get() : null;
            boolean isTaskCompleted;

            // Successful request.
            if (response.code == Network.Response.SUCCESS)
            {
                if (statusbar != null)
                {
                    statusbar.hide();
                }

                // Clearing message stops later addNetworkRequest and resume calls from showing the
                // loading notice again.
                message = null;
                isTaskCompleted = callback.onSuccess(response.data);
            }
            // Request unsuccessful.
            else
            {
                // A warning appears only when the callback supplies text and the status bar is
                // still alive.
                String errorMessage = callback.onGetErrorMessage(response.code);

                if (statusbar != null && errorMessage != null)
                {
                    statusbar.showWarning(errorMessage, false);
                }

                isTaskCompleted = callback.onError(response.code);
            }

            return isTaskCompleted;
        }

        private final Callback callback;
    }
    
    /**
     * Without an activity, no lifecycle checks run and no status bar is updated.
     */
    public NetworkHelper()
    {
    }
     
    /**
     * The status bar is captured once here; if getStatusBar returns null, the weak reference stays
     * empty and status updates are skipped.
     */
    public NetworkHelper(NetworkActivity activity)
    {
        wrActivity = new WeakReference<>(activity);
        wrStatusbar = new WeakReference<>(activity.getStatusBar());
    }
    
    public void addNetworkRequest(Request request)
    {
        // If the view has been destroyed.
        if (wrActivity != null)
        {
            // Requests for a collected activity are dropped silently, and their callback never
            // runs.
            Activity activity = wrActivity.get();
            if (activity == null)
            {
                return;
            }
        }
        
        Task networkTask = new Task(request);
        
        synchronized (lock)
        {
            tasks.add(networkTask);

            // Once resumed, new tasks start immediately and their futures are kept; before that
            // they wait in tasks until resume.
            if (hasResumedAllTasks)
            {
                FragmentStatusbar statusbar = wrStatusbar != null ? wrStatusbar.get() : null;
                if (statusbar != null && message != null)
                {
                    statusbar.showLoading(message, false);
                }

                futures.add(BackgroundTask.execute(networkTask));
            }
        }
    }

    public void addNetworkRequest(
        String method,
        String url,
        String data,
        int timeout,
        Callback callback)
    {
        Request request = new Request(method, url, data, timeout, null, new WrapperCallback(callback));
        addNetworkRequest(request);
    }

    public void addNetworkRequestWithAuthorization(
      String method,
      String url,
      String data,
      int timeout,
      Callback callback,
      String token)
    {
        Request request = new Request(method, url, data, timeout, token, new WrapperCallback(callback));
        addNetworkRequest(request);
    }

    public void addNetworkRequest(String method, String url, String data, Callback callback)
    {
        // Default pause of 1500 ms between polls.
        addNetworkRequest(method, url, data, 1500, callback);
    }
    
    public void addNetworkRequest(String method, String url, String data)
    {
        // With no callback, the default completes on the first server reply.
        addNetworkRequest(method, url, data, 1500, null);
    }

    // Resumes the tasks through the result receiver, on the handler's thread.
    @Override
    public void resume()
    {
        // Nothing is resumed once the activity is collected; a helper without an activity always
        // resumes.
        if (wrActivity != null)
        {
            Activity activity = wrActivity.get();
            if (activity != null)
            {
                resumeAllTasks.send(0, null);
            }
        }
        else
        {
            resumeAllTasks.send(0, null);
        }
    }
    
    public void setNetworkMessage(String message)
    {
        // Set before adding requests so that the loading notice appears; the first successful
        // reply clears it.
        this.message = message;
    }
    
    public String getString(int id)
    {
        // Stays "" when no activity is available.
        String sId = "";
        if (wrActivity != null)
        {
            Activity activity = wrActivity.get();
            if (activity != null)
            {
                sId = activity.getString(id);
            }
        }
        
        return sId;
    }
    
    public WeakReference<Activity> wrActivity;

    /**
     * Built with the no-argument Handler constructor, so the helper has to be created on a thread
     * with a Looper; resumeAllTasks runs on that thread.
     */
    private final Handler handler = new Handler();
    
    private String message;
    
    /**
     * Null with the no-argument constructor, which is why each use checks it first.
     */
    private WeakReference<FragmentStatusbar> wrStatusbar;
    
    /**
     * Runs a callback on the main thread. This allows to update a view.
     */
    private final ResultReceiver resumeAllTasks = new ResultReceiver(handler)
    {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            if (wrActivity != null)
            {
                Activity activity = wrActivity.get();
                // If the view has been destroyed.
                if (activity == null || activity.isDestroyed())
                {
                    return;
                }
                
                // wrStatusbar is not null here, because the activity constructor sets it together
                // with wrActivity.
                FragmentStatusbar statusbar = wrStatusbar.get();
                if (statusbar != null && message != null)
                {
                    statusbar.showLoading(message, false);
                }
            }
            
            // Resumes the pending tasks.
            synchronized (lock)
            {
                // Checked under the same lock that addNetworkRequest uses, so repeated resume
                // calls resume the pending tasks only while the inherited flag is still false.
                if (!hasResumedAllTasks)
                {
                    // Calls BackgroundTaskHelper's resumeTasks explicitly through the outer
                    // instance.
                    NetworkHelper.super.resumeTasks();
                }
            }
        }
    };
}
