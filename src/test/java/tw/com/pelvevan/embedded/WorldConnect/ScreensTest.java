package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The monitor, water heater, community portal, block list and account pages, each opened from its
 * button in the app started at MainActivity and signed in as account 1001, against the hosts of
 * stubs/hosts (started by stubs/hosts/start before the tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ScreensTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void signedIn() throws Exception {
        MySettings.sharedInstance().setContext(RuntimeEnvironment.getApplication());
        // as the server-address screen leaves it
        MySettings.sharedInstance().putString(MySettings.CPMSServer, "127.0.0.1:90");
        host = new AppHost();
        activity = host.launch();
        host.signIn(activity);
        // settled: this run's XmppService has logged in, the home gateway has answered it and the
        // CPMS configuration (which renews the button bar) has been read in
        host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "XMPP_LOGIN".equals(intent.getAction()))
                && XmppService.systemStatus.getStatus(StatusTag.SBOX_REGISTERED) == 1
                && !MySettings.sharedInstance().getString(MySettings.ConfigModifyDate).isEmpty(), 30);
    }

    /**
     * Clicks the button bar's button of this id as a finger does; the bar hands the click on after
     * 120 ms, and a new button list shows after its animations.
     */
    private void press(String id) {
        find(activity.getWindow().getDecorView(), id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.idle();
    }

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

    /** Posts a message to MainActivity as a button or a page does. */
    private void post(UIComm.FragmentID id) {
        Message.obtain(activity.getMainUIHandler(), id.ordinal()).sendToTarget();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.idle();
    }

    private Fragment page(int tag) {
        MainFragment main = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentframe2);
        return main.getChildFragManager().findFragmentByTag(UIComm.FragmentTAG[tag]);
    }

    @Test
    public void homePagerShowsItsPicture() {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertNotNull(pager.findViewById(R.id.img));
    }

    /**
     * The door of the CPMS monitor list is picked: its START_MONITOR ack starts the preview; the
     * picture zooms, a photo of it is saved, the door opens.
     */
    @Test
    public void monitorListsTheDoorAndMonitorsIt() throws Exception {
        press("Monitor");
        View monitor = page(40).getView();
        ListView devices = monitor.findViewById(R.id.locationselect_monitor);
        host.waitFor(() -> devices.getAdapter().getCount() == 1, 20);
        // the window's renderer hands the TextureView its surface
        SurfaceTexture texture = new SurfaceTexture(false);
        ZoomableTextureView screen = monitor.findViewById(R.id.monitor_screen);
        screen.setSurfaceTexture(texture);
        ((Monitor_fragment) page(40)).onSurfaceTextureAvailable(texture, 640, 480);

        shadowOf(devices).performItemClick(0);
        assertEquals("Front door", ((TextView) monitor.findViewById(R.id.locationtext_monitor)).getText().toString());
        host.waitFor(() -> XmppService.systemStatus.getStatus(StatusTag.MONITORING) == 1, 20);

        // two fingers spread far apart zoom the picture up to its maxScaleX, 4
        pinch(screen, 200);
        float[] values = new float[9];
        screen.getTransform(null).getValues(values);
        assertEquals(4f, values[Matrix.MSCALE_X], 0.01f);

        press("Screen Shot");
        assertEquals(1, new File(activity.getFilesDir(), "MonitorScreenShot").list().length);
        press("OpenDoor");
        host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "OPEN_DOOR".equals(intent.getAction()) && intent.getBooleanExtra("doorOpen", false)), 20);
    }

    /** Two fingers on a line, their distance doubling from span to 32 x span. */
    private static void pinch(View view, float span) {
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
        view.dispatchTouchEvent(twoFingers(20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100 + span, y));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(twoFingers(20 + 20 * i, MotionEvent.ACTION_MOVE, 100, 100 + (span *= 2), y));
        }
        view.dispatchTouchEvent(twoFingers(200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100 + span, y));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, 100, y, 0));
    }

    private static MotionEvent twoFingers(long time, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[1].x = x1;
        at[0].y = at[1].y = y;
        return MotionEvent.obtain(0, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The smart-home menu is shown as MainActivity shows it once the home gateway has answered. */
    @Test
    public void waterHeaterSwitchTurnsTheGatewaysHeaterOn() throws Exception {
        post(UIComm.FragmentID.Button_Refresh_SmartHome);
        press("Water Heater Switch");
        page(55).getView().findViewById(R.id.switch_waterheater).performClick();
        host.waitFor(() -> Integer.valueOf(1).equals(DiDo.getInstance().status.get("DO4")), 20);
    }

    @Test
    public void communityPortalOpensTheAccountsCpmsHomePage() throws Exception {
        press("Community Portal");
        WebView web = page(54).getView().findViewById(R.id.webView_cpmsweb);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:90/IndoorSet/HomeIndex?ID=1001&PASSWORD=pw1001", url);
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    /** The block list is in no menu: its message is posted as its button would post it. */
    @Test
    public void blockListShowsTheBlockedContactAndUnblocksIt() throws Exception {
        // the contacts of the CPMS replacement have been read in; one is blocked as its contact page blocks it
        host.waitFor(() -> !MySettings.sharedInstance().getString(MySettings.ContactModifyDate).isEmpty(), 20);
        Cursor contact = XmlHelper.contactDataDBHelper.getContactDataCursorByIDSearch("1002");
        XmlHelper.contactDataDBHelper.updateContactData(contact.getInt(0), "IS_BLOCK", "true");
        post(UIComm.FragmentID.BlockList);
        ListView list = page(35).getView().findViewById(R.id.blocklist_listview);
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        host.idle();
        activity.findViewById(R.id.unblockicon_book_unblock).performClick();
        host.idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The account page has no button: its message is posted; saving is the account menu's Save button. */
    @Test
    public void accountPageSavesTheAccountAndLogsInWithIt() throws Exception {
        post(UIComm.FragmentID.AccountSetting);
        post(UIComm.FragmentID.Button_Refresh_AccountSetting_Menu);
        TextView account = page(49).getView().findViewById(R.id.xmppID);
        assertEquals("1001", account.getText().toString());
        account.setText("1002");
        press("Save");
        assertEquals("1002", MySettings.sharedInstance().getString(MySettings.XMPPAccount));
        host.waitFor(() -> XmppService.mConnection != null && XmppService.mConnection.isAuthenticated()
                && XmppService.mConnection.getUser().startsWith("1002@"), 30);
    }
}
