/*
 * Launches MainActivity through AppHost on a landscape, tablet-sized configuration and checks
 * which screen lands in fragmentframe2: the server-address screen on a fresh start, and the home
 * screen once the stored Login flag is true. The second test writes its settings before launch,
 * because the activity reads them while it starts.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainActivityTest {

    @Test
    public void firstRunOpensOnTheServerAddressScreen() {
        MainActivity activity = new AppHost().launch();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentframe2) instanceof DomainInputSelectFragment);
    }

    @Test
    public void loggedInOpensOnTheHomeScreenWithClockAndButtonBar() {
        // The settings singleton gets the application context first, so initUserSetting and
        // putBoolean have a context to work with before any activity exists.
        MySettings.sharedInstance().setContext(org.robolectric.RuntimeEnvironment.getApplication());
        MySettings.sharedInstance().initUserSetting();
        MySettings.sharedInstance().putBoolean(MySettings.Login, true);
        MainActivity activity = new AppHost().launch();
        // Runs every main-looper task due in the next three seconds, so work the home screen posts
        // with a delay has run before its views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentframe2) instanceof MainFragment);
        assertFalse(((TextView) activity.findViewById(R.id.timezone)).getText().toString().isEmpty());
        // the index menu: two spacers around at least the call and setting buttons
        assertTrue(((ViewGroup) activity.findViewById(R.id.ButtonBar)).getChildCount() >= 4);
    }
}
