package tw.com.pelvevan.embedded.WorldConnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts XmppService again: after boot, and 3 s after the service was destroyed or its task
 * removed (the alarm set in XmppService.onDestroy / onTaskRemoved).
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, XmppService.class);
        // From Android 8 a service started from the background must go to the foreground;
        // XmppService does so in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
