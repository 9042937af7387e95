package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The views of the home and monitor pages (the pages' jobs are in MonitorPhotosTest, SmartHomeTest,
 * PhonebookTest, MessagesPushTest and LoginSettingsTest): the home pager's page and the zoom of the
 * monitor picture, in the app started at MainActivity and signed in as account 1001 of stubs/hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScreensTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void signedIn() throws Exception {
        MySettings.sharedInstance().setContext(RuntimeEnvironment.getApplication());
        host = new AppHost();
        activity = host.launch();
        host.signIn(activity);
        // the CPMS configuration, which renews the button bar, has been read in
        host.waitFor(() -> !MySettings.sharedInstance().getString(MySettings.ConfigModifyDate).isEmpty(), 30);
    }

    @Test
    public void homePagerShowsItsPicture() {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertNotNull(pager.findViewById(R.id.img));
    }

    @Test
    public void monitorPictureZoomsWithTwoFingersUpToItsMaxScale() {
        find(activity.getWindow().getDecorView(), "Monitor").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.idle();
        ZoomableTextureView screen = activity.findViewById(R.id.monitor_screen);
        // what Android does once the TextureView is drawn: its surface becomes available
        SurfaceTexture texture = new SurfaceTexture(false);
        screen.setSurfaceTexture(texture);
        screen.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);

        // two fingers on a line, their distance doubling from 200 px to 6400 px: 4, maxScaleX, at most
        float y = 240;
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
        float span = 200;
        screen.dispatchTouchEvent(twoFingers(20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span, y));
        for (int i = 1; i <= 5; i++) {
            screen.dispatchTouchEvent(twoFingers(20 + 20 * i, MotionEvent.ACTION_MOVE, span *= 2, y));
        }
        float[] values = new float[9];
        screen.getTransform(null).getValues(values);
        assertEquals(4f, values[Matrix.MSCALE_X], 0.01f);
    }

    private static MotionEvent twoFingers(long time, int action, float span, float y) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[1].x = 100 + span;
        at[0].y = at[1].y = y;
        return MotionEvent.obtain(0, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The button bar's button of this id (its text, which the bar keeps at size 0). */
    private static Button find(View view, String id) {
        if (view instanceof Button && id.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
