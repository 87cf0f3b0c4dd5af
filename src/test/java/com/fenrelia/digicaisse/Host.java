package com.fenrelia.digicaisse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.net.URL;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ItemStock;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for the program under Robolectric: starts the activities and intent
 * services the program asks for, binds its bound services, carries out its downloads, and runs
 * its main looper while its background work goes on. Activities of other apps it starts (an
 * intent with no component) are kept in others.
 */
public class Host {
    public Activity activity;
    public final List<Intent> others = new ArrayList<>();
    // the screens of the current run; kept across tests, as the program's own singletons are
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    // the services made by serve: the program's bindService reaches them, not a second instance
    private static final Set<String> served = new HashSet<>();

    /**
     * Starts the program anew, as a new process would: the screens of an earlier run are closed
     * (their fragments leave the Bus) and the database helper is made again for this run's files.
     */
    public Host(Class<? extends Activity> launcher) {
        close();
        // a run is a new process: its database helpers open this run's files, even when a
        // previous run's threads still ask for them
        DBHelper.instance = new DBHelper(RuntimeEnvironment.getApplication());
        OpenHelperManager.setHelper(new DBHelper(RuntimeEnvironment.getApplication()));
        ItemStock.DATA = null;
        serve(TCPServer_.class);
        activity = start(Robolectric.buildActivity(launcher));
    }

    private static Activity start(ActivityController<? extends Activity> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    /**
     * Ends the activities started, as Android does when the program closes, so that their
     * fragments leave the shared Bus before the next test.
     */
    public void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
    }

    /** Creates the service, whose binder then answers the program's bindService. */
    public static void serve(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        served.add(type.getName());
    }

    /** Runs the program until the condition holds; false after the time is up. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            // the program's delayed tasks come due as the time goes by
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the program until it shows an activity of this class. */
    public <T extends Activity> T waitFor(Class<T> screen, long millis) throws Exception {
        return waitFor(() -> screen.isInstance(activity), millis) ? screen.cast(activity) : null;
    }

    public void step() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (served.contains(intent.getComponent().getClassName())) {
                continue;
            }
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        }
        download();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                others.add(intent);
                continue;
            }
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = start(Robolectric.buildActivity(screen, intent));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Fetches the files queued in the DownloadManager and tells the program they are done. */
    private void download() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor downloads = manager.query(new DownloadManager.Query())) {
            while (downloads.moveToNext()) {
                long id = downloads.getLong(downloads.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
                if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) {
                    continue;
                }
                try {
                    FileUtils.copyURLToFile(new URL(request.getUri().toString()), new File(request.getDestination().getPath()), 5000, 20000);
                    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (Exception e) {
                    request.setStatus(DownloadManager.STATUS_FAILED);
                }
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
    }
}
