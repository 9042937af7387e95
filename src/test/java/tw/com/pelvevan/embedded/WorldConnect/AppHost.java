package tw.com.pelvevan.embedded.WorldConnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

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
        // the CPMS login check pings this machine, not the address the code names, after an IO error
        MySettings.sharedInstance().setContext(app);
        MySettings.sharedInstance().putString("PingServer", "127.0.0.1");
        for (Class<?> clazz : SERVICES) {
            ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) clazz);
            Intent intent = new Intent(app, clazz);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, clazz),
                    controller.get().onBind(intent));
            controllers.put(clazz.getName(), controller);
        }
    }

    /** The launched app, for pausing and resuming it. */
    ActivityController<MainActivity> activityController;

    /** Launches the app; the services start before any bind callback runs, as the callbacks use them. */
    MainActivity launch() {
        activityController = Robolectric.buildActivity(MainActivity.class).create();
        // all created before the first bind callback runs, as on Android: each callback uses the
        // service it binds (ServiceController.create would run the callbacks after each one)
        for (Class<?> clazz : SERVICES) {
            controllers.get(clazz.getName()).get().onCreate();
        }
        activityController.start().postCreate(null).resume().visible();
        idle();
        return activityController.get();
    }

    /**
     * Hands MainActivity the CPMS reply for account 1001 of stubs/hosts/hosts.json as IDInputFragment
     * does after its WConnectLogin, then runs what that posted.
     */
    void signIn(MainActivity activity) {
        Bundle reply = new Bundle();
        reply.putString("account", "1001");
        reply.putString("password", "pw1001");
        reply.putString("nickname", "1001");
        reply.putString("xmppID", "1001@127.0.0.1");
        reply.putBoolean("loginSuccess", true);
        reply.putString("cpmsDomain", "127.0.0.1:90");
        reply.putString("domain", "127");
        reply.putString("buildingName", "A");
        Message msg = Message.obtain(activity.getMainUIHandler(), UIComm.FragmentID.CreateXmppInfo.ordinal());
        msg.setData(reply);
        msg.sendToTarget();
        Message.obtain(activity.getMainUIHandler(), UIComm.FragmentID.CPMS_Login_Success.ordinal()).sendToTarget();
        idle();
    }

    /** Runs the main looper in step with real time until done holds (other threads go on meanwhile). */
    void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached within " + seconds + " s");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            idle();
        }
    }

    /** The home screen's button-bar button that carries this label (or this hidden id), or null. */
    static CustomButton barButton(Activity activity, String text) {
        ViewGroup bar = activity.findViewById(R.id.ButtonBar);
        for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof CustomButton) {
                CustomButton button = (CustomButton) bar.getChildAt(i);
                if (text.equals(button.getText()) || text.equals(button.getButton().getText().toString())) {
                    return button;
                }
            }
        }
        return null;
    }

    /** The call history as the app stores it, oldest first. */
    static ArrayList<CallRecordData> callRecords() {
        CallRecordDBHelper helper = new CallRecordDBHelper(RuntimeEnvironment.getApplication());
        ArrayList<CallRecordData> records = helper.getAllCallRecordList();
        helper.closeDB();
        return records;
    }

    static CallRecordData lastCallRecord() {
        ArrayList<CallRecordData> records = callRecords();
        return records.get(records.size() - 1);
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
