package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * Entering the server address and logging in, through the app's own HTTP code, against the CPMS replacement
 * of stubs/hosts (started by stubs/hosts/start before the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class CpmsLoginTest {

    private final List<Message> sent = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            sent.add(Message.obtain(msg));
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        MySettings.sharedInstance().setContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(Fragment fragment) {
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /** Runs the main looper until the fragment's request has come back. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void typedServerAddressIsProbedOnPort90AndKept() throws Exception {
        DomainInputSelectFragment fragment = new DomainInputSelectFragment();
        fragment.setHandler(uiHandler);
        show(fragment);
        ((EditText) activity.findViewById(R.id.serveraddress_domainselect)).setText("127.0.0.1");
        activity.findViewById(R.id.confirmbtn_domainselect).performClick();
        await(() -> !sent.isEmpty());

        assertEquals(UIComm.FragmentID.FirstTimeInfoSetting.ordinal(), sent.get(0).what);
        assertEquals("127.0.0.1:90", sent.get(0).getData().getString("domain"));
        assertEquals("127.0.0.1:90", MySettings.sharedInstance().getString("CPMSServer"));
    }

    @Test
    public void loginHandsOnTheXmppIdAndAWrongPasswordIsRefused() throws Exception {
        IDInputFragment fragment = new IDInputFragment();
        fragment.setHandler(uiHandler);
        fragment.setDomainName("127.0.0.1:90");
        show(fragment);
        TextView information = activity.findViewById(R.id.information_idinput);

        ((EditText) activity.findViewById(R.id.setuserid)).setText("1001");
        ((EditText) activity.findViewById(R.id.setuserpasswd)).setText("wrong");
        activity.findViewById(R.id.confirmbtn_idinput).performClick();
        await(() -> information.getText().length() > 0);
        assertEquals(activity.getString(R.string.login_cpms_fail), information.getText().toString());
        assertTrue(sent.isEmpty());

        ((EditText) activity.findViewById(R.id.setuserpasswd)).setText("pw1001");
        activity.findViewById(R.id.confirmbtn_idinput).performClick();
        await(() -> sent.size() == 2);
        assertEquals(UIComm.FragmentID.CreateXmppInfo.ordinal(), sent.get(0).what);
        assertEquals("1001@127.0.0.1", sent.get(0).getData().getString("xmppID"));
        assertEquals("127", sent.get(0).getData().getString("domain"));
        assertEquals("127.0.0.1:90", sent.get(0).getData().getString("cpmsDomain"));
        assertEquals(UIComm.FragmentID.CPMS_Login_Success.ordinal(), sent.get(1).what);
    }
}
