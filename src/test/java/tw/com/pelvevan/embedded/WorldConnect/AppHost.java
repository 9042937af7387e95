package tw.com.pelvevan.embedded.WorldConnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part for the app under Robolectric, which creates no service by itself: MainActivity
 * is launched, the four services are created after its onCreate, bindService hands out their
 * binders, and startService calls reach onStartCommand.
 */
final class AppHost {

    private static final Class<?>[] SERVICES = {TalkService.class, SecurityService.class, XmppService.class, SystemService.class};
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();

    @SuppressWarnings("unchecked")
    AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> clazz : SERVICES) {
            ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) clazz);
            Intent intent = new Intent(app, clazz);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, clazz),
                    controller.get().onBind(intent));
            controllers.put(clazz.getName(), controller);
        }
    }

    /** Launches the app; the services start before any bind callback runs, as the callbacks use them. */
    MainActivity launch() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
        for (Class<?> clazz : SERVICES) {
            controllers.get(clazz.getName()).create();
        }
        activity.start().postCreate(null).resume().visible();
        idle();
        return activity.get();
    }

    /** Delivers the startService calls made so far, then runs what they posted. */
    void idle() {
        Intent started;
        int startId = 1;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = controllers.get(started.getComponent().getClassName());
            if (controller != null) {
                controller.withIntent(started).startCommand(0, startId++);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
