package com.fenrelia.digicaisse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.fenrelia.digicaisse.database.DBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for the program under Robolectric: starts the activities and intent
 * services the program asks for, binds its bound services, and runs its main looper while its
 * background work goes on.
 */
public class Host {
    public Activity activity;

    public Host(Class<? extends Activity> launcher) {
        forgetEarlierRuns();
        serve(TCPServer_.class);
        activity = Robolectric.buildActivity(launcher).setup().get();
    }

    /**
     * A new install: the bus and the database helpers are static, so the screens of an earlier
     * run in this JVM would still get the program's events and hold its old database.
     */
    private static void forgetEarlierRuns() {
        EventBus bus = EventBus.getDefault();
        try {
            Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(bus)).keySet())) {
                bus.unregister(subscriber);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        bus.removeAllStickyEvents();
        DBHelper.instance = null;
        OpenHelperManager.setHelper(null);
    }

    /** Creates the service, whose binder then answers the program's bindService. */
    public static void serve(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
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
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
        }
        ShadowLooper.idleMainLooper();
    }
}
