/*
 * Each test signs in with signedIn, which waits for the parsed configuration and then for one more
 * XMPP_LOGIN broadcast than were counted before. monitorDoor opens the monitor page, waits for the
 * one-row device list, supplies the TextureView surface by hand and picks the row, returning once
 * the preview client logs its first packet. The tests then read results from XmppService's status
 * values, outgoing chat stanzas, toasts, broadcasts and the MonitorScreenShot folder that photos()
 * fills with names in time order. press waits for a bar button to appear, clicks it and pauses
 * half a second so the message the click posts has run.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The door camera and the photo album, started at MainActivity against the door station stand-in (door1001/Door)
 * and the CPMS replacement of stubs/hosts, whose monitor list for 1001 is that door as "Front door".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MonitorPhotosTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Test
    public void monitorListsTheDoorShowsItsPictureAndStopsByHand() throws Exception {
        MainActivity activity = signedIn();
        Monitor_fragment monitor = monitorDoor(activity);
        assertEquals("Front door", text(monitor.getView(), R.id.locationtext_monitor));
        // MONITORING reads 1 while the door's picture is running.
        assertEquals(1, XmppService.systemStatus.getStatus(StatusTag.MONITORING));
        List<String> stopped = new CopyOnWriteArrayList<>();
        // Records where each outgoing chat stanza goes whose JSON has Command equal to
        // STOP_MONITOR's ordinal. The number must be followed by a comma or a closing brace, so
        // with an ordinal of 3 a Command of 30 does not match. A copy-on-write list is used
        // because the listener may run on another thread than the test.
        XmppService.mConnection.addPacketSendingListener(stanza -> {
            String body = ((org.jivesoftware.smack.packet.Message) stanza).getBody();
            if (body != null && body.matches(".*\"Command\":" + SocketCommand.CommandCode.STOP_MONITOR.ordinal() + "[,}].*")) {
                stopped.add(stanza.getTo());
            }
        }, MessageTypeFilter.CHAT);

        press(activity, "Back");
        // Back clears MONITORING at once, while the stop stanza may still be on its way.
        assertEquals(0, XmppService.systemStatus.getStatus(StatusTag.MONITORING));
        // With the page closed, no fragment is left under the monitor's tag index.
        assertNull(child(activity, 40));
        // the device picked on the page is the one stopped
        host.waitFor(() -> !stopped.isEmpty(), 10);
        // Exactly one stop went out, to the full id with its resource, as the device list gave it.
        assertEquals(List.of("door1001@127.0.0.1/Door"), stopped);
    }

    @Test
    public void monitorStopsByItselfAfterThreeMinutes() throws Exception {
        MainActivity activity = signedIn();
        monitorDoor(activity);
        // Moves the main looper 181 seconds on, one second past three minutes, so the monitor's
        // time limit runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        // The status is cleared after the timer runs, so the test waits for it.
        host.waitFor(() -> XmppService.systemStatus.getStatus(StatusTag.MONITORING) == 0, 10);
        assertEquals(activity.getString(R.string.monitor_timeup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openDoorFromTheMonitorOpensTheDoorAndItsLock() throws Exception {
        MainActivity activity = signedIn();
        monitorDoor(activity);
        // The Yale flag is set after the picture is up and before the press, so opening the door
        // also reaches the lock.
        MySettings.sharedInstance().putBoolean(MySettings.Yale, true);
        press(activity, "OpenDoor");
        host.waitFor(() -> activity.getString(R.string.unlocked).equals(ShadowToast.getTextOfLatestToast()), 10);
        // Robolectric keeps every broadcast sent, so this checks for a YALE_STATUS_UPDATE carrying
        // UNLOCK among all of them.
        host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "YALE_STATUS_UPDATE".equals(intent.getAction())
                        && "UNLOCK".equals(intent.getStringExtra("doorStatus"))), 10);
    }

    @Test
    public void photoTakenWhileMonitoringIsSavedAndTheOldestGoesBeyond200() throws Exception {
        // 200 photos are made first, all with the same past date in their names.
        File folder = photos(200);
        MainActivity activity = signedIn();
        monitorDoor(activity);
        press(activity, "Screen Shot");
        // Waits until the oldest seeded photo is gone: 200 seeded plus 1 new, minus the oldest,
        // leaves 200.
        host.waitFor(() -> !new File(folder, "2001-01-01_AM_00:00:00.jpg").exists(), 5);
        String[] names = folder.list();
        Arrays.sort(names);
        assertEquals(200, names.length);
        // Every seeded name starts with the same past date, so in sorted order the new photo,
        // named from today's date, comes last.
        assertTrue(names[199].startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
    }

    @Test
    public void albumShowsThePhotosFullScreenWithPreviousNextAndInfo() throws Exception {
        photos(3);
        MainActivity activity = album();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.photoalbum_pager);
        // One page per photo in the folder.
        assertEquals(3, pager.getAdapter().getCount());

        // newest first: the page opens the photo of 00:00:02 full screen
        ((ViewGroup) pager.getChildAt(0)).performClick();
        // Lets the full-screen view that the click opens come up before its labels are read.
        host.idle();
        assertEquals("1 / 3", text(activity.getWindow().getDecorView(), R.id.imageindex_fullscreen));
        // Next moves to the second-newest photo, taken at 00:00:01.
        activity.findViewById(R.id.nextimage_fullscreen).performClick();
        assertEquals("2 / 3", text(activity.getWindow().getDecorView(), R.id.imageindex_fullscreen));
        assertEquals("2001-01-01 AM 00:00:01", text(activity.getWindow().getDecorView(), R.id.imagetime_fullscreen));
        activity.findViewById(R.id.previmage_fullscreen).performClick();
        assertEquals("1 / 3", text(activity.getWindow().getDecorView(), R.id.imageindex_fullscreen));

        activity.findViewById(R.id.imageInfobtn_fullscreen).performClick();
        host.idle();
        // The info panel reads the time of the photo at index 1, the newest.
        assertEquals(" AM 00:00:02", text(activity.getWindow().getDecorView(), R.id.timetext_photoinfo));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.size_photoinfo).endsWith("Byte"));
    }

    @Test
    public void deletedPhotoIsGoneAndTheAlbumReloads() throws Exception {
        File folder = photos(3);
        MainActivity activity = album();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.photoalbum_pager);
        ((ViewGroup) pager.getChildAt(0)).performClick();
        host.idle();
        // Delete asks for confirmation, and only the confirm button removes the file.
        activity.findViewById(R.id.deleteimage_fullscreen).performClick();
        host.idle();
        activity.findViewById(R.id.confirmbtn_photodelete).performClick();
        host.idle();

        // The newest photo, shown first, is the one deleted.
        assertFalse(new File(folder, "2001-01-01_AM_00:00:02.jpg").exists());
        assertEquals(2, folder.list().length);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager reloads from the folder and the view stays on the first of the two photos
        // left.
        assertEquals("1 / 2", text(activity.getWindow().getDecorView(), R.id.imageindex_fullscreen));
        // back in the album, next walks to the last of the two photos left and stays there
        activity.findViewById(R.id.leave_fullscreen).performClick();
        host.idle();
        // Starting from the first photo, the first press reaches photo 2 and the second finds none
        // after it, so the index stays at 2.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.nextphoto_photoalbum).performClick();
            host.idle();
        }
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.currentindex_photoalbum));
    }

    /** The app signed in as 1001, online, with the configuration of the CPMS read. */
    private MainActivity signedIn() throws InterruptedException {
        MainActivity activity = host.launch();
        host.signIn(activity);
        // A non-empty ParseConfig is taken as the sign that the configuration has been read.
        host.waitFor(() -> !MySettings.sharedInstance().getString(MySettings.ParseConfig).isEmpty(), 20);
        // logged in again with the door account of the configuration
        int logins = broadcasts("XMPP_LOGIN");
        // The count is taken before waiting, so only a login after the configuration counts.
        host.waitFor(() -> broadcasts("XMPP_LOGIN") > logins, 20);
        return activity;
    }

    /** The monitor page with the door of the CPMS's list picked and its picture coming. */
    private Monitor_fragment monitorDoor(MainActivity activity) throws InterruptedException {
        press(activity, "Monitor");
        // Index 40 of UIComm.FragmentTAG is the monitor page's tag inside the home screen.
        Monitor_fragment monitor = (Monitor_fragment) child(activity, 40);
        ListView devices = (ListView) monitor.getView().findViewById(R.id.locationselect_monitor);
        // The list fills after the CPMS answers, so the test waits for its one row.
        host.waitFor(() -> devices.getAdapter().getCount() == 1, 15);
        assertEquals("Front door", devices.getAdapter().getItem(0));
        // The surface is made available before the row is picked, as on a device where the view is
        // drawn by then.
        showSurface(monitor);
        devices.performItemClick(devices, 0, 0);
        // the door's ack from door1001@127.0.0.1/Door, the full JID of the list, is taken and the door's RTP
        // picture arrives at the preview client's port
        host.waitFor(() -> ShadowLog.getLogsForTag("PreviewClient").stream()
                .anyMatch(log -> log.msg.equals("onFirstPacketArrive.")), 20);
        return monitor;
    }

    /** The album of the monitor page. */
    private MainActivity album() throws InterruptedException {
        MainActivity activity = signedIn();
        press(activity, "Monitor");
        press(activity, "Photo Album");
        return activity;
    }

    /** Photos as the monitor names them, the oldest first, in filesDir/MonitorScreenShot. */
    private File photos(int count) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MonitorScreenShot");
        folder.mkdirs();
        // One small bitmap is compressed again for each file at JPEG quality 40.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            // Minutes are i/60 and seconds i%60, so i = 75 gives 00:01:15; two-digit fields keep
            // sorted names in creation order up to 6000 photos.
            String name = String.format("2001-01-01_AM_00:%02d:%02d.jpg", i / 60, i % 60);
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
            }
        }
        return folder;
    }

    /** What Android does once the monitor's TextureView is drawn: its surface becomes available. */
    private void showSurface(Monitor_fragment monitor) {
        TextureView screen = (TextureView) monitor.getView().findViewById(R.id.monitor_screen);
        // A fresh SurfaceTexture is made and set on the view, since no real surface exists.
        SurfaceTexture texture = new SurfaceTexture(false);
        screen.setSurfaceTexture(texture);
        // The fragment's listener is called directly at 320 by 240; if the fragment has set no
        // listener, this throws.
        screen.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
    }

    private int broadcasts(String action) {
        int count = 0;
        // Counts every broadcast sent since the app started, which is why signedIn compares counts
        // before and after.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** Presses the button of the button bar whose (hidden) id is the given one, and lets its message run. */
    private void press(MainActivity activity, String id) throws InterruptedException {
        // The button may be added to the bar later, so the test waits for it before clicking.
        host.waitFor(() -> button(activity, id) != null, 5);
        button(activity, id).performClick();
        // A fixed half-second pause, done through waitFor.
        long end = System.currentTimeMillis() + 500;
        host.waitFor(() -> System.currentTimeMillis() > end, 5);
    }

    private Button button(MainActivity activity, String id) {
        CustomButton button = AppHost.barButton(activity, id);
        return button == null ? null : button.getButton();
    }

    private Fragment child(MainActivity activity, int tag) {
        // Index 0 of FragmentTAG is the home screen, which holds the monitor and album pages in
        // its child fragment manager.
        MainFragment main = (MainFragment) activity.getFragmentManager().findFragmentByTag(UIComm.FragmentTAG[0]);
        return main.getChildFragManager().findFragmentByTag(UIComm.FragmentTAG[tag]);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
