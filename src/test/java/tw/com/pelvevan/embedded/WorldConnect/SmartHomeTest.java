package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.hosts.Hosts;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The smart-home, lock, gas and elevator jobs, from MainActivity's button bar to the home gateway
 * and door station stand-ins of stubs/hosts (started before the tests) and back to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SmartHomeTest {

    private final AppHost host = new AppHost();
    private MainActivity activity;

    /** Signed in as 1001 with its configuration (gateway sbox1001) loaded and the gateway registered. */
    private void signIn() throws InterruptedException {
        activity = host.launch();
        host.signIn(activity);
        host.waitFor(() -> "sbox1001".equals(MySettings.sharedInstance().getString(MySettings.SBOXAccount))
                && XmppService.systemStatus.getStatus(StatusTag.SBOX_REGISTERED) == 1, 40);
    }

    /** Signed in and the smart-home menu open, as the index menu's smart-home button opens it. */
    private void openSmartHomeMenu() throws InterruptedException {
        signIn();
        press(R.string.smarthome_name);
        host.waitFor(() -> button(activity.getString(R.string.elevator)) != null, 10);
    }

    private View button(String label) {
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.ButtonBar);
        for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof CustomButton && label.equals(((TextView) child.findViewById(R.id.textView)).getText().toString())) {
                return child.findViewById(R.id.custombtn_imageButton);
            }
        }
        return null;
    }

    /** Presses the button bar's button of that label; its action runs 120 ms later. */
    private void press(int label) {
        View button = button(activity.getString(label));
        if (button == null) {
            fail("no button " + activity.getString(label));
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        host.idle();
    }

    /** The smart-home page shown in MainFragment's frame, by its tag. */
    private Fragment page(int tag) {
        Fragment main = activity.getFragmentManager().findFragmentByTag(UIComm.FragmentTAG[0]);
        Fragment page = ((MainFragment) main).getChildFragManager().findFragmentByTag(UIComm.FragmentTAG[tag]);
        return page != null && page.isVisible() ? page : null;
    }

    private boolean toastIs(int text) {
        return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elevatorCallIsAnsweredByTheGateway() throws Exception {
        openSmartHomeMenu();
        press(R.string.elevator);
        assertTrue(page(63) instanceof ElevatorFragment);

        page(63).getView().findViewById(R.id.switch_elevator).performClick();
        host.waitFor(() -> toastIs(R.string.result_success), 10);
    }
}
