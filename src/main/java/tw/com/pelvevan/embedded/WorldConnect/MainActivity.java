package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;

import java.util.LinkedHashMap;

/**
 * The launcher. Hosts the first-run screens and MainFragment in R.id.fragmentframe2 and routes
 * every UIComm.FragmentID message of the screens.
 */
public class MainActivity extends Activity {

    private final String TAG = MainActivity.class.getSimpleName();

    /** Devices whose alarm was triggered, by name (read by XmppService on CPMS_ALERT). */
    public static LinkedHashMap<String, Boolean> triggeredDevices = new LinkedHashMap<>();
    public static LinkedHashMap<String, Boolean> yaleTriggerDevices = new LinkedHashMap<>();

    private Handler mMainUIHandler;
    private ImageButton mOpenButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainUIHandler = new UIHandler();
        setContentView(R.layout.activity_main);
    }

    public Handler getMainUIHandler() {
        return mMainUIHandler;
    }

    public void setOpenButton(ImageButton emergencyBtn) {
        mOpenButton = emergencyBtn;
    }

    private class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }
}
