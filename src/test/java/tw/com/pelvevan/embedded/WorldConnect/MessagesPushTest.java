/*
 * Each test signs in through AppHost, may send the activity to the background with toBack, and
 * feeds a push through push(). It then reads the result: the notification posted under a given id,
 * the stored settings, the call records or the latest dialog. tap and open bring the stopped
 * activity back through restart, start, new intent and resume, and screen() tells where that
 * intent led by the fragment left in the home frame. Static state in MyFirebaseMessagingService
 * and XmppService outlives a test within one JVM, so setUp clears it before each test.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The notice board, the community portal, new-message polling, push messages as the push service hands them to
 * MyFirebaseMessagingService, the offline summary and the notification actions, against the CPMS replacement of
 * stubs/hosts (account 1001, whose offline messages are a call from 1002 and a notice).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MessagesPushTest {

    /**
     * Sender of pushes that count as coming from the server; pushFromAnotherDomainIsDropped
     * changes only the domain part of this form.
     */
    private static final String CPMS = "superclient@127.0.0.1/CPMS";
    /**
     * The caller's full id, resource included; offlineRecords compares ids exactly, so a record
     * kept under the bare id does not count against this one.
     */
    private static final String CALLER = "1002@127.0.0.1/phone";
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // what earlier tests of this JVM (one app process each on Android) left in the service's static state
        MyFirebaseMessagingService.appContext = null;
        MyFirebaseMessagingService.notificationManager = null;
        MyFirebaseMessagingService.clearOfflineInfo();
        MyFirebaseMessagingService.resetTrigger();
        MyFirebaseMessagingService.setCallIncomingFalse();
        MyFirebaseMessagingService.processCallIncoming = false;
        MyFirebaseMessagingService.isReceiveCall = false;
        XmppService.CPMSNewMessagePrevious = 0;
        // a call an earlier test left ringing would make each call push a busy missed call
        XmppService.systemStatus = new SystemStatus();
    }

    /**
     * The app after the first-run screens: server address typed, CPMS login of 1001 handed on. The contacts
     * count as fetched before, so that no download replaces the contact database (and logs in again) meanwhile.
     */
    private MainActivity signedIn() {
        MainActivity activity = host.launch();
        // The CPMS server, host and port, that the notice-board and portal tests expect at the
        // start of the web views' URLs.
        MySettings.sharedInstance().putString(MySettings.CPMSServer, "127.0.0.1:90", true);
        MySettings.sharedInstance().putBoolean(MySettings.NeedAskContact, false);
        host.signIn(activity);
        return activity;
    }

    /**
     * Stops the activity the way Android does, pause before stop, then lets queued work run, so
     * later pushes arrive while the app is in the background.
     */
    private void toBack(MainActivity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        host.idle();
    }

    /** A notification tapped: the stopped app comes to front with its intent. */
    private void tap(MainActivity activity, Notification notification) {
        // The shadow of the notification's PendingIntent hands back the intent it would send,
        // which is then delivered as a tap would deliver it.
        open(activity, shadowOf(notification.contentIntent).getSavedIntent());
    }

    /**
     * Replays what a stopped activity goes through when an intent brings it to front. The new
     * intent is delivered before resume, as Android does. The final idle lets the fragment changes
     * the intent starts finish before the test looks at the screen.
     */
    private void open(MainActivity activity, Intent intent) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnNewIntent(activity, intent);
        instrumentation.callActivityOnResume(activity);
        host.idle();
    }

    /** A push as the push service delivers it: the JSON, then the sender and the message id. */
    private static void push(SocketCommand command, String sender) throws Exception {
        // The sender and a fixed message id of 1 are appended as text after genJson's output,
        // giving the one command string the service parses.
        String json = command.genJson() + ",\"SenderID\":\"" + sender + "\",\"MessageId\":1";
        // Local time to the millisecond, with no zone, sent as the push's Time field.
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
        // A fresh service instance is built for each push, so anything that carries over from one
        // push to the next lives in the class's static fields that setUp resets.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("command", json).addData("Time", time).build());
    }

    /**
     * A call command from an indoor station on the local host; the tests vary only its code, and
     * the delayed-call test also sets a sender.
     */
    private static SocketCommand call(SocketCommand.CommandCode code) {
        SocketCommand command = new SocketCommand();
        command.command = code;
        command.machineType = SocketCommand.MachineTypeCode.INDOOR;
        command.localIP = "127.0.0.1";
        return command;
    }

    /**
     * A new-message command carrying the server's unread count and the notice text the
     * notification shows.
     */
    private static SocketCommand newMessage(int unread, String text) {
        SocketCommand message = new SocketCommand();
        message.command = SocketCommand.CommandCode.NEW_MESSAGE_INCOMING;
        message.unReadCount = unread;
        message.message = text;
        return message;
    }

    /**
     * A CPMS alert naming the device by id and by the display name that appears in the
     * notification text.
     */
    private static SocketCommand alert(SocketCommand.AlertTypeCode type, String id, String name) {
        SocketCommand command = new SocketCommand();
        command.command = SocketCommand.CommandCode.CPMS_ALERT;
        command.alertType = type;
        command.alertID = id;
        command.alertName = name;
        return command;
    }

    private Notification notification(int id) {
        // Robolectric's NotificationManager shadow gives null for an id that has no notification,
        // which pushFromAnotherDomainIsDropped relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification notification) {
        // A missing notification or one without text fails here with a NullPointerException rather
        // than an assertion message.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The screen laid in the home screen's frame. */
    private static Fragment screen(MainActivity activity) {
        // The home screen must be in fragmentframe2; if that frame is empty, main is null and the
        // next call throws.
        Fragment main = activity.getFragmentManager().findFragmentById(R.id.fragmentframe2);
        return main.getChildFragmentManager().findFragmentById(R.id.fragmentframe);
    }

    private void press(MainActivity activity, int text) throws InterruptedException {
        // The bar button is found by its localized label, so the lookup follows the app's current
        // language.
        CustomButton button = AppHost.barButton(activity, activity.getString(text));
        button.getButton().performClick();
        // Returns once a child screen is in the home frame and visible, or when waitFor's limit
        // runs out.
        host.waitFor(() -> screen(activity) != null && screen(activity).isVisible(), 5);
    }

    private static String fetch(String address, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (body != null) {
            // Turning output on makes HttpURLConnection send a POST, so a non-null body replays
            // the web view's form post and a null body leaves it a GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A non-2xx answer makes getInputStream throw, so the test fails with that error instead
        // of matching text from an error page.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no dialog was shown or the latest one has closed, so contains
        // checks fail and print that text.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : "";
    }

    /** 1002 in the phonebook, as a downloaded contact file puts it there. */
    private void contact1002() throws Exception {
        // The contact file goes where a downloaded one is kept, in the app's files folder under
        // Contact; XmlHelper then loads it, and call records take the name A-3F-2 from it.
        java.io.File contacts = new java.io.File(app.getFilesDir(), "Contact");
        contacts.mkdirs();
        java.nio.file.Files.write(new java.io.File(contacts, "contact.xml").toPath(),
                "<Contacts><Contact CONTACT_NAME=\"A-3F-2\" HOUSE_NUMBER=\"1002\" XMPP_ID=\"1002\"/></Contacts>".getBytes(StandardCharsets.UTF_8));
        XmlHelper.init(app);
        XmlHelper.readContactData(app);
    }

    private int offlineRecords(String xmppId) {
        // Counts records whose id equals the given one exactly and whose type is the localized
        // offline-call text, so records of other types for the same caller are left out.
        int count = 0;
        for (CallRecordData record : AppHost.callRecords()) {
            if (xmppId.equals(record.getCallXmppID()) && app.getString(R.string.callhistory_offline).equals(record.getCallType())) {
                count++;
            }
        }
        return count;
    }

    /** Robolectric's WebView keeps no POST: this one keeps the last. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The last posted URL and body; each post overwrites them, and both stay null until a
         * first post.
         */
        String url;
        byte[] body;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            this.url = url;
            this.body = body;
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void messageButtonOpensTheNoticeBoardPostedWithTheAccount() throws Exception {
        MainActivity activity = signedIn();
        press(activity, R.string.message_name);

        assertTrue(screen(activity) instanceof MessageWeb_fragment);
        // Shadow.extract returns a PostingWebView only because this test's Config lists that
        // shadow.
        PostingWebView web = Shadow.extract(activity.findViewById(R.id.webView_messageweb));
        assertTrue(web.url, web.url.startsWith("http://127.0.0.1:90/IndoorSet/NoticeIndex?lang="));
        String body = new String(web.body, StandardCharsets.UTF_8);
        // The signed-in account's id and password, form-encoded, make up the whole body.
        assertEquals("ID=1001&PASSWORD=pw1001", body);
        // The same post is sent to the server, to check that the page it serves holds the expected
        // notice.
        assertTrue(fetch(web.url, body).contains("Water shut-off"));
    }

    @Test
    public void communityPortalButtonOpensTheAccountsHomePageTheSecurityWebPage() throws Exception {
        MainActivity activity = signedIn();
        press(activity, R.string.community_name);

        assertTrue(screen(activity) instanceof CPMSWeb_fragment);
        String url = shadowOf((WebView) activity.findViewById(R.id.webView_securitysettingweb)).getLastLoadedUrl();
        // The portal is a GET with the account's id and password in the query string, so the last
        // loaded URL carries them all.
        assertEquals("http://127.0.0.1:90/IndoorSet/HomeIndex?ID=1001&PASSWORD=pw1001", url);
        assertTrue(fetch(url, null).contains("A-3F-1"));
    }

    @Test
    public void newMessagePollMarksTheMessageButton() throws Exception {
        AtomicInteger replies = new AtomicInteger();
        // Registered before sign-in, so the first CPMS_NEW_MESSAGE broadcast cannot be sent before
        // anyone listens for it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.incrementAndGet();
            }
        }, new IntentFilter("CPMS_NEW_MESSAGE"), Context.RECEIVER_EXPORTED);
        MainActivity activity = signedIn();
        host.waitFor(() -> replies.get() > 0, 30);

        // the CPMS counts the notices 1001 has not opened yet: the mark follows that count
        int unread = MySettings.sharedInstance().getInt(MySettings.unReadMessage, -1);
        assertTrue(unread >= 0);
        assertEquals(unread > 0, MySettings.sharedInstance().getBoolean(MySettings.CPMSNewMessage));
        CustomButton message = AppHost.barButton(activity, activity.getString(R.string.message_name));
        // The message button's badge has a background only while it is marked, so a null
        // background means no mark.
        assertEquals(unread > 0, message.getButtonBadge().getBackground() != null);
    }

    @Test
    public void newMessagePushInTheBackNotifiesAndOpensTheNoticeBoard() throws Exception {
        MainActivity activity = signedIn();
        toBack(activity);
        push(newMessage(1, "Parcel room"), CPMS);

        // Looked up under the id the new-message notification uses.
        Notification notification = notification(777321);
        assertEquals(app.getString(R.string.notify_message_context) + "-Parcel room", text(notification));
        // The unread count is taken from the push's unReadCount, here 1.
        assertEquals(1, MySettings.sharedInstance().getInt(MySettings.unReadMessage));
        assertTrue(MySettings.sharedInstance().getBoolean(MySettings.CPMSNewMessage));

        tap(activity, notification);
        // The tap's intent leads to the notice board inside the home screen.
        assertTrue(screen(activity) instanceof MessageWeb_fragment);
    }

    @Test
    public void pushFromAnotherDomainIsDropped() throws Exception {
        MainActivity activity = signedIn();
        toBack(activity);
        // Same user and resource as CPMS, only the domain differs.
        push(newMessage(7, "Not ours"), "superclient@other.example/CPMS");

        assertNull(notification(777321));
        // Earlier state of unReadMessage is not fixed, so the test checks only that the pushed 7
        // was not stored.
        assertNotEquals(7, MySettings.sharedInstance().getInt(MySettings.unReadMessage));
    }

    @Test
    public void callPushWithTheAppInFrontIsRecordedAndSummed() throws Exception {
        contact1002();
        signedIn();
        // No toBack, so the push arrives with the app in front.
        push(call(SocketCommand.CommandCode.TALK_CALLOUT), CALLER);
        host.idle();

        assertEquals(1, offlineRecords(CALLER));
        assertEquals("A-3F-2", AppHost.lastCallRecord().getCallName());
        // The dialog text is also the assertion message, so a failure shows what the summary said.
        assertTrue(dialogText(), dialogText().contains("Missed calls: 1"));
    }

    @Test
    public void delayedCallPushRecordsTheRelayedCaller() throws Exception {
        contact1002();
        signedIn();
        SocketCommand delayed = call(SocketCommand.CommandCode.TALK_CALLOUT_DELAY_CALL);
        // The push comes from the server, and the actual caller travels in the command's sender
        // field.
        delayed.sender = CALLER;
        push(delayed, CPMS);
        host.idle();

        // The record is kept under the relayed caller, not under the server that sent the push.
        assertEquals(1, offlineRecords(CALLER));
        assertEquals("A-3F-2", AppHost.lastCallRecord().getCallName());
        assertTrue(dialogText(), dialogText().contains("Missed calls: 1"));
    }

    @Test
    public void callPushInTheBackRingsAndItsHangUpLeavesAMissedCall() throws Exception {
        MainActivity activity = signedIn();
        // Waits for a live XMPP connection and TalkService, so the push can ring; in
        // callPushWithXmppDownIsAMissedCallThatOpensTheCallHistory the connection is down and the
        // same push becomes a missed call at once.
        host.waitFor(() -> XmppService.mXMPPConnectStatus && TalkService.serviceAlive, 20);
        toBack(activity);
        push(call(SocketCommand.CommandCode.TALK_CALLOUT), CALLER);
        host.idle();

        assertTrue(text(notification(123)), text(notification(123)).endsWith(app.getString(R.string.incoming)));
        // The call notification is already up, but ringing is set on a later pass, so it is waited
        // for.
        host.waitFor(() -> XmppService.systemStatus.getStatus(StatusTag.TALK_RINGING) == 1, 10);

        push(call(SocketCommand.CommandCode.TALK_HANG_UP), CALLER);
        // The hang-up rewrites the same notification, id 123, to end with the missed-call text.
        host.waitFor(() -> text(notification(123)).endsWith(app.getString(R.string.missed_call)), 10);
    }

    @Test
    public void callPushWithXmppDownIsAMissedCallThatOpensTheCallHistory() throws Exception {
        // Settings are written before launch, so the app starts as already logged in, without
        // going through AppHost's sign-in.
        MySettings.sharedInstance().setContext(app);
        MySettings.sharedInstance().initUserSetting();
        MySettings.sharedInstance().putBoolean(MySettings.Login, true);
        MySettings.sharedInstance().putString(MySettings.CPMSDomain, "127.0.0.1:90", true);
        MySettings.sharedInstance().putString(MySettings.XMPPAccount, "1001", true);
        // no XMPP server answers there
        MySettings.sharedInstance().putString(MySettings.XMPPServer, "127.0.0.9", true);
        MainActivity activity = host.launch();
        // as this app's XMPP login left it, not an earlier test's of this JVM
        XmppService.mXMPPConnectStatus = false;
        toBack(activity);
        push(call(SocketCommand.CommandCode.TALK_CALLOUT), CALLER);

        assertEquals(1, offlineRecords(CALLER));
        // The call notification's id again; here it says missed from the start.
        Notification notification = notification(123);
        assertTrue(text(notification), text(notification).endsWith(app.getString(R.string.missed_call)));

        tap(activity, notification);
        // A missed-call notification leads to the call history instead of a call screen.
        assertTrue(screen(activity) instanceof CallHistory_fragment);
    }

    @Test
    public void alertPushesInTheBackNotifyAndOpenTheirDialogs() throws Exception {
        MainActivity activity = signedIn();
        toBack(activity);
        push(alert(SocketCommand.AlertTypeCode.EMERGENCY_BUTTON_TRIGGER, "Indoor", "SOS"), CPMS);
        // The SOS alert's notification is tapped, which must show the receive_sos dialog.
        tap(activity, notification(555321));
        assertEquals(app.getString(R.string.receive_sos), dialogText());

        // Back in the background, three more alerts are pushed, one after another.
        toBack(activity);
        push(alert(SocketCommand.AlertTypeCode.DDL_DOOR_INTRUDER, "YL1", "Side door"), CPMS);
        push(alert(SocketCommand.AlertTypeCode.DDL_DOOR_FIRE, "YL1", "Side door"), CPMS);
        push(alert(SocketCommand.AlertTypeCode.IN_SECURITY_TRIGGER, "DI1", "Front door"), CPMS);
        // The alerts share one notification id, so this reads the notification as the last alert
        // left it.
        Notification notification = notification(555321);
        String expected = "Side door" + app.getString(R.string.yale_int_alert) + ", Side door" + app.getString(R.string.yale_fire_alert)
                + ",SOS, Front door" + app.getString(R.string.has_been_triggered);
        // The whole text is compared, separators included.
        assertEquals(expected, text(notification));
        // The stored flag marks that security alerts came while the app was away.
        assertTrue(MySettings.sharedInstance().getBoolean(MySettings.offlineNewSecurityInfo));

        tap(activity, notification);
        // Tapping opens a dialog with exactly the notification's text.
        assertEquals(expected, dialogText());
    }

    @Test
    public void offlineSummaryInTheBackNotifiesAndShowsTheMissedCall() throws Exception {
        contact1002();
        MainActivity activity = signedIn();
        // No push is sent here; the summary follows from the offline messages the server keeps for
        // 1001, once XMPP is connected.
        host.waitFor(() -> XmppService.mXMPPConnectStatus, 20);
        toBack(activity);
        host.waitFor(() -> notification(888321) != null, 20);

        // This record's caller id has no resource, unlike CALLER.
        assertEquals(1, offlineRecords("1002@127.0.0.1"));
        CallRecordData missed = AppHost.lastCallRecord();
        assertEquals("A-3F-2", missed.getCallName());
        assertEquals("1002", missed.getCallHouseNumber());
        tap(activity, notification(888321));
        // The dialog gives the three counts, one per line, in the order shown.
        assertEquals("Missed calls: 1\nNew messages: 1\nAlerts: 0", dialogText());
    }

    @Test
    public void doorbellNotificationOpensTheCallHistory() throws Exception {
        MainActivity activity = signedIn();
        toBack(activity);
        // as XmppService puts it on the doorbell's notification
        open(activity, new Intent(app, MainActivity.class).putExtra("notifyType", "doorbellNotify"));
        // The doorbell intent leads to the call history like a missed call does.
        assertTrue(screen(activity) instanceof CallHistory_fragment);
    }
}
