/*
 * Drives whole intercom scenarios of the app under Robolectric. AppHost launches MainActivity and
 * its services, and start() signs in as 1001 and waits for the contacts. Phone objects then act as
 * other accounts, exchanging SocketCommand JSON with 1001. Each test posts UI messages or clicks
 * views in fragments, and pumps the main looper through host.idle or host.waitFor. It then checks
 * the fragments that resumed (in order), the commands the phones received, the stored call records
 * and the log file of the stub hosts.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tw.com.pelvevan.embedded.WorldConnect.SocketCommand.AckCode;
import tw.com.pelvevan.embedded.WorldConnect.SocketCommand.CommandCode;
import tw.com.pelvevan.embedded.WorldConnect.SocketCommand.XmppTypeCode;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The intercom calls of flat 1001, started at MainActivity: the second flat 1002 is a Smack login of its own on the
 * loopback prosody with a UDP socket for its media; the door station is the hosts' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CallsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh AppHost with new
     * service controllers.
     */
    private final AppHost host = new AppHost();
    /**
     * Tags of fragments in the order they resumed, filled by the callback that start() registers;
     * tests compare it with lists built by tag().
     */
    private final List<String> screens = new ArrayList<>();
    /**
     * Each Phone adds itself here when built, so tearDown reaches every login and socket a test
     * opened.
     */
    private final List<Phone> phones = new ArrayList<>();
    private MainActivity activity;
    private Phone phone;

    /**
     * Runs after failing tests too, so one test's logins and UDP sockets do not stay open into the
     * next.
     */
    @After
    public void tearDown() {
        for (Phone each : phones) {
            each.peer.disconnect();
            each.media.close();
        }
    }

    @Test
    public void quickDialCallIsAnsweredTalkedAndEnded() throws Exception {
        start();
        // dial1002 returns the TALK_CALLOUT that reached the phone, which carries the caller's
        // STUN-mapped endpoints.
        SocketCommand callout = dial1002();
        // the caller's audio endpoint, as jstun's server on this machine saw it
        assertEquals("127.0.0.1", callout.audioStunIP);
        assertTrue(callout.audioStunPort > 0);
        // The callee answers in two steps: a SINGLE answer asks leave to answer and must get an OK
        // acknowledgement, then a GROUP answer brings the phone's endpoints.
        phone.send(phone.answer(false));
        assertEquals(AckCode.OK, phone.next(CommandCode.TALK_CALL_ANSWERED, 10).ack);
        phone.send(phone.answer(true));
        // The fragment tagged 28, which holds the voice end-call button, only shows once the
        // endpoints are exchanged.
        host.waitFor(() -> shown(28) != null, 10);
        // Media must come from the very port the callout advertised, which shows the app sends RTP
        // from its STUN-mapped audio socket to the phone's socket.
        assertTrue(phone.receivesRtpFrom(callout.audioStunPort));

        shown(28).getView().findViewById(R.id.endcallbtn_voice).performClick();
        host.idle();
        phone.next(CommandCode.TALK_END_TALKING, 10);
        // Waits until screen 26 has both resumed and gone again, so the full sequence is in before
        // it is compared.
        host.waitFor(() -> screens.contains(tag(26)) && shown(26) == null, 10);
        assertEquals(List.of(tag(29), tag(25), tag(28), tag(26)), screens);
        CallRecordData record = AppHost.lastCallRecord();
        assertEquals(activity.getString(R.string.callout), record.getCallType());
        assertEquals("1002", record.getCallXmppID());
        // The record names the contact as stored in the downloaded contacts, not the dialled
        // number.
        assertEquals("A-3F-2", record.getCallName());
    }

    @Test
    public void neighbourCallIsAnsweredAndEndedByTheNeighbour() throws Exception {
        start();
        SocketCommand call = phone.callout();
        // with its picture's parameter sets: the answered call decodes video
        call.streamSPS = "Z0LAHtkA";
        call.streamPPS = "aM4G4g==";
        // The neighbour calls 1001 this time, so 1001 is the callee.
        phone.send(call);
        host.waitFor(() -> shown(27) != null, 15);
        Fragment incoming = shown(27);
        // The ringing screen shows the contact name looked up for the caller's account.
        assertEquals("A-3F-2", ((android.widget.TextView) incoming.getView().findViewById(R.id.callerInfo_voice)).getText().toString().trim());

        incoming.getView().findViewById(R.id.answerbtn_voice).performClick();
        host.idle();
        assertNotNull(shown(28));
        // asks the caller whether it may answer, then gives its endpoints
        assertEquals(XmppTypeCode.SINGLE, phone.next(CommandCode.TALK_CALL_ANSWERED, 10).xmppType);
        SocketCommand ok = new SocketCommand();
        ok.command = CommandCode.TALK_CALL_ANSWERED;
        ok.xmppType = XmppTypeCode.SINGLE;
        ok.ack = AckCode.OK;
        phone.send(ok);
        SocketCommand endpoints = phone.next(CommandCode.TALK_CALL_ANSWERED, 10);
        // After the OK, the app sends its own endpoints as a GROUP answer, the same shape as
        // Phone.answer(true).
        assertEquals(XmppTypeCode.GROUP, endpoints.xmppType);
        assertEquals("127.0.0.1", endpoints.audioStunIP);

        SocketCommand end = new SocketCommand();
        end.command = CommandCode.TALK_END_TALKING;
        phone.send(end);
        host.waitFor(() -> screens.contains(tag(26)) && shown(26) == null, 10);
        // Ringing, talking and end screens only; no calling screen, since 1001 did not dial.
        assertEquals(List.of(tag(27), tag(28), tag(26)), screens);
        CallRecordData record = AppHost.lastCallRecord();
        assertEquals(activity.getString(R.string.callin), record.getCallType());
        assertEquals("A-3F-2", record.getCallName());
        // the engine keeps its video decoder: the next call goes out
        assertEquals("127.0.0.1", dial1002().audioStunIP);
    }

    @Test
    public void callHistoryRedialCallsTheRecordedAccount() throws Exception {
        start();
        // a record of 1002 picked in the call history, then its dial button
        java.util.Map<String, Object> record = new java.util.HashMap<>();
        record.put("contactName", "A-3F-2");
        record.put("houseNumber", "1002");
        record.put("xmppID", "1002@127.0.0.1");
        // The map uses the keys this method reads from a history entry; the dial button of screen
        // 33 then starts the call.
        activity.showCallHistoryDial(record);
        shown(33).getView().findViewById(R.id.dialbtn_history_dial).performClick();
        host.idle();
        assertNotNull(shown(24));
        // The redial reaches 1002 as a GROUP callout while the calling screen (24) shows.
        assertEquals(XmppTypeCode.GROUP, phone.next(CommandCode.TALK_CALLOUT, 15).xmppType);
        // The record may be written after the callout is sent, so the test waits for it instead of
        // reading it at once.
        host.waitFor(() -> "1002".equals(AppHost.lastCallRecord().getCallXmppID()), 5);
        assertEquals(activity.getString(R.string.callout), AppHost.lastCallRecord().getCallType());
    }

    @Test
    public void busyCalleeIsShownOnTheCallingScreen() throws Exception {
        start();
        dial1002();
        SocketCommand busy = new SocketCommand();
        busy.command = CommandCode.TALK_XMPP_BUSY;
        busy.deviceName = "A-3F-2";
        phone.send(busy);
        // The busy text begins with the name from the command followed by a space.
        host.waitFor(() -> ((android.widget.TextView) shown(25).getView().findViewById(R.id.busyinfoone_voice))
                .getText().toString().startsWith("A-3F-2 "), 10);
    }

    @Test
    public void forwardedCallGoesToTheNamedAccount() throws Exception {
        start();
        dial1002();
        // The second account logs in before the forward is sent, so its queue is there when the
        // forwarded callout comes.
        Phone guard = new Phone("9001");
        SocketCommand forward = new SocketCommand();
        forward.command = CommandCode.TALK_CALL_FORWARDING;
        forward.xmppID = "9001";
        phone.send(forward);
        assertEquals(XmppTypeCode.GROUP, guard.next(CommandCode.TALK_CALLOUT, 15).xmppType);
        // The calling screen stays up and its dialing text turns to the transfer message.
        assertEquals(activity.getString(R.string.talk_transfer),
                ((android.widget.TextView) shown(25).getView().findViewById(R.id.dialingtext_voice)).getText().toString());
    }

    @Test
    public void secondCallerWhileRingingIsOnlyRecorded() throws Exception {
        start();
        phone.send(phone.callout());
        host.waitFor(() -> shown(27) != null, 15);
        Phone other = new Phone("9001");
        other.send(other.callout());
        host.waitFor(() -> "9001@127.0.0.1".equals(AppHost.lastCallRecord().getCallXmppID()), 10);
        assertEquals(activity.getString(R.string.callin), AppHost.lastCallRecord().getCallType());
        // The second caller adds a call-in record but no screen; only the first ringing screen
        // ever resumed.
        assertEquals(List.of(tag(27)), screens);
    }

    @Test
    public void lockedScreenRingsInLockTalkingActivity() throws Exception {
        // Focus is given so the activity behaves as one in front, as it would be once shown.
        ActivityController<LockTalkingActivity> controller = ringLocked().windowFocusChanged(true);
        LockTalkingActivity lock = controller.get();
        host.waitFor(() -> lock.getFragmentManager().findFragmentByTag(tag(27)) != null, 10);
        lock.getFragmentManager().findFragmentByTag(tag(27)).getView().findViewById(R.id.answerbtn_voice).performClick();
        host.idle();
        // Answering on the lock screen opens the talking screen in that activity and sends the
        // SINGLE answer request.
        assertNotNull(lock.getFragmentManager().findFragmentByTag(tag(28)));
        assertEquals(XmppTypeCode.SINGLE, phone.next(CommandCode.TALK_CALL_ANSWERED, 10).xmppType);

        // hung up, and the screen left before the end-of-call screen goes (frames paused: drawing moves no time on)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        lock.getFragmentManager().findFragmentByTag(tag(28)).getView().findViewById(R.id.endcallbtn_voice).performClick();
        host.idle();
        // The activity is torn down while the end-of-call screen is still up.
        controller.pause().stop().destroy();
        runFor(3);
        // Three seconds later the TALK_ENDING flag must be back at 0, even though its screen was
        // destroyed.
        assertEquals(0, XmppService.systemStatus.getStatus(StatusTag.TALK_ENDING));
    }

    @Test
    public void lockedScreenLeftWhileRingingHangsUpTheCaller() throws Exception {
        LockTalkingActivity lock = ringLocked().windowFocusChanged(true).get();
        host.waitFor(() -> lock.getFragmentManager().findFragmentByTag(tag(27)) != null, 10);
        // the gateway's news meanwhile (a sensor keeps its name)
        stubs.hosts.Hosts.event("sbox1001 rename DI3 Window");
        runFor(2);
        // Leaving the ringing lock screen with Back must send TALK_HANG_UP to the caller.
        lock.onBackPressed();
        host.idle();
        assertNotNull(phone.next(CommandCode.TALK_HANG_UP, 10));
    }

    @Test
    public void lockedScreenClosedBeforeItHasTheFocusUnbindsNothing() throws Exception {
        // The lock screen is set up but never given window focus.
        ActivityController<LockTalkingActivity> controller = ringLocked();
        // as Android, which refuses to unbind a connection that was never bound
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        try {
            // The test passes when this teardown throws nothing; with the flag set, any unbind of
            // a never-bound connection would raise IllegalArgumentException.
            controller.pause().stop().destroy();
        } finally {
            // Restores the default in finally so the flag does not leak into later tests.
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(false);
        }
    }

    /** 1002 calls while the screen is locked: the call screen that the app starts, created and resumed. */
    private ActivityController<LockTalkingActivity> ringLocked() throws Exception {
        start();
        // Restricted input mode makes the keyguard read as locked, so the app starts an activity
        // for the call instead of ringing on MainActivity.
        org.robolectric.Shadows.shadowOf(activity.getSystemService(android.app.KeyguardManager.class)).setInRestrictedInputMode(true);
        phone.send(phone.callout());
        android.content.Intent[] started = new android.content.Intent[1];
        // The lambda stores each polled intent in started[0], so the first activity intent the app
        // starts is kept for building it.
        host.waitFor(() -> (started[0] = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 15);
        // Nothing rings on MainActivity while locked.
        assertNull(shown(27));
        // setup runs create, start, postCreate, resume and visible on the activity built from the
        // app's own intent.
        return org.robolectric.Robolectric.buildActivity(LockTalkingActivity.class, started[0]).setup();
    }

    @Test
    public void guardAnswersThePoliceButtonWithVideo() throws Exception {
        start();
        // The setting is turned on so the guard call asks for video too.
        MySettings.sharedInstance().putBoolean("G01VideoGuard", true);
        // the guard station of domain 127
        Phone guard = new Phone("1271191");
        post(UIComm.FragmentID.Quickdial_ID, null);
        shown(29).getView().findViewById(R.id.leftPolice_id_dial).performClick();
        host.idle();
        SocketCommand callout = guard.next(CommandCode.TALK_CALLOUT, 15);
        // A video port above 0 shows the callout asks for video as well as audio.
        assertTrue(callout.videoStunPort > 0);
        guard.send(guard.answer(false));
        assertEquals(AckCode.OK, guard.next(CommandCode.TALK_CALL_ANSWERED, 10).ack);
        guard.send(guard.answer(true));
        // the caller's picture goes to the guard, whose own shows on the guard video screen
        guard.next(CommandCode.TALK_ENABLE_MONITOR_ACK, 10);
        host.waitFor(() -> shown(38) != null, 10);
        assertEquals(activity.getString(R.string.guard_station), AppHost.lastCallRecord().getCallName());
        // the screen, with its end-call button, is back after the phone was paused (screen off and on)
        host.activityController.pause().resume();
        // Still visible after pause and resume, so the end-call controls did not stay hidden.
        assertEquals(View.VISIBLE, shown(38).getView().findViewById(R.id.base_videotalking).getVisibility());
    }

    @Test
    public void blockedNeighbourDoesNotRing() throws Exception {
        start();
        // the phonebook's block button on 1002's page
        android.database.Cursor contact = XmlHelper.contactDataDBHelper.getContactDataCursorByIDSearch("1002");
        Bundle page = new Bundle();
        // The page bundle names the contact by its database id, taken from the cursor before it is
        // closed.
        page.putInt("ContactID", contact.getInt(contact.getColumnIndex(ContactData.COLUMN_ID)));
        contact.close();
        post(UIComm.FragmentID.Phonebook_dial, page);
        shown(36).getView().findViewById(R.id.blockbtn_book_dial).performClick();
        host.idle();
        // The record count is taken after blocking, so any call record written later would change
        // it.
        int before = AppHost.callRecords().size();

        phone.send(phone.callout());
        // Three seconds give the blocked call time to arrive; it must neither ring nor be
        // recorded.
        runFor(3);
        assertNull(shown(27));
        assertEquals(before, AppHost.callRecords().size());
    }

    @Test
    public void doorStationCallShowsItsPictureAndOpensTheDoor() throws Exception {
        start();
        // The stub hosts send a call from the door station to account 1001.
        stubs.hosts.Hosts.event("door1001 call");
        host.waitFor(() -> shown(43) != null, 15);
        shown(43).getView().findViewById(R.id.answer_btn).performClick();
        host.idle();
        Fragment talking = shown(39);
        talking.getView().findViewById(R.id.answer_btn_videotalking).performClick();
        // Clicking answer on screen 39 starts the talk; the status flag TALK_TALKING turns 1 once
        // it runs.
        host.waitFor(() -> XmppService.systemStatus.getStatus(StatusTag.TALK_TALKING) == 1, 15);
        talking.getView().findViewById(R.id.opendoorbtn_videotalking).performClick();
        // The stub door station logs the open-door request it received.
        host.waitFor(() -> hostsLog().contains("Front door opened"), 10);
        talking.getView().findViewById(R.id.endcallbtn_videotalking).performClick();
        host.waitFor(() -> screens.contains(tag(26)) && shown(26) == null, 10);
        // Ringing screen, door talking screen, end screen; no voice screens take part.
        assertEquals(List.of(tag(43), tag(39), tag(26)), screens);
        assertEquals(activity.getString(R.string.callin), AppHost.lastCallRecord().getCallType());
    }

    @Test
    public void doorStationPictureIsPulledWhileItRingsUntilHungUp() throws Exception {
        // decoders that count the H.264 and the G.711 they are given
        java.util.concurrent.atomic.AtomicInteger frames = countingDecoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC);
        java.util.concurrent.atomic.AtomicInteger sound = countingDecoder(android.media.MediaFormat.MIMETYPE_AUDIO_G711_ALAW);
        start();
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count is occurrences
        // plus one (a log with two endings gives 3); a larger count later means a new session
        // ended.
        int ended = hostsLog().split("RTSP session ended", -1).length;
        stubs.hosts.Hosts.event("door1001 call");
        host.waitFor(() -> shown(43) != null, 15);
        // Android creates the ringing screen's surface: the door's picture is pulled over RTSP
        android.view.SurfaceView picture = shown(43).getView().findViewById(R.id.surfaceview_incoming);
        java.util.Set<android.view.SurfaceHolder.Callback> callbacks = org.robolectric.Shadows.shadowOf(picture).getFakeSurfaceHolder().getCallbacks();
        callbacks.forEach(callback -> callback.surfaceCreated(picture.getHolder()));
        host.waitFor(() -> hostsLog().contains("Front door: RTSP play to "), 15);
        // Counters are reset once play starts, so only buffers arriving during this session count.
        frames.set(0);
        sound.set(0);
        // Both H.264 frames and A-law audio must reach their decoders while the door still rings.
        host.waitFor(() -> frames.get() > 0 && sound.get() > 0, 10);

        shown(43).getView().findViewById(R.id.hangup_btn).performClick();
        host.idle();
        // and destroys it with the screen: the session is torn down
        callbacks.forEach(callback -> callback.surfaceDestroyed(picture.getHolder()));
        // Hanging up and destroying the surface must end the RTSP session, seen as one more ending
        // in the log.
        host.waitFor(() -> hostsLog().split("RTSP session ended", -1).length > ended, 10);
    }

    @Test
    public void gatewayDoorbellRingsUntilHungUp() throws Exception {
        start();
        stubs.hosts.Hosts.event("sbox1001 doorbell");
        host.waitFor(() -> shown(51) != null, 15);
        // The doorbell is recorded with its own call type as soon as it rings.
        assertEquals(activity.getString(R.string.doorbell_rings_type), AppHost.lastCallRecord().getCallType());
        shown(51).getView().findViewById(R.id.doorbellbtn_confirm).performClick();
        host.idle();
        // Confirming closes the doorbell screen at once.
        assertNull(shown(51));
        // the gateway notes the answered doorbell in its record
        assertTrue(gatewayRecord().contains("Doorbell answered"));
    }

    @Test
    public void sosButtonOfTheDialPadAlertsTheCommunityAndTheGateway() throws Exception {
        start();
        boolean[] taken = new boolean[1];
        // Registered before the click so the reply broadcast cannot be missed.
        receive("SOS_RESPONSED", intent -> taken[0] = true);
        post(UIComm.FragmentID.Quickdial_ID, null);
        shown(29).getView().findViewById(R.id.rightSos_id_dial).performClick();
        // the dialog counts down five seconds, then CPMS_ALERT goes to the CPMS and SBOX_SOS to the gateway
        host.waitFor(() -> taken[0], 15);
        // The gateway record holds "SOS" as a quoted string, as the JSON of its alert would.
        assertTrue(gatewayRecord().contains("\"SOS\""));
    }

    /**
     * Adds a fake decoder for the MIME type: each input buffer bumps the counter and is copied to
     * the output, and the two numbers are the input and output buffer sizes.
     */
    private static java.util.concurrent.atomic.AtomicInteger countingDecoder(String mime) {
        java.util.concurrent.atomic.AtomicInteger inputs = new java.util.concurrent.atomic.AtomicInteger();
        org.robolectric.shadows.ShadowMediaCodec.addDecoder(mime,
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> {
                    inputs.incrementAndGet();
                    out.put(in);
                }));
        return inputs;
    }

    /** Dials 1002 on the house number pad: the calling screen, and the call that reaches 1002. */
    private SocketCommand dial1002() throws Exception {
        post(UIComm.FragmentID.Quickdial_ID, null);
        Fragment dial = shown(29);
        // Keys 1, 0, 0, 2 type the house number 1002 before Call is pressed.
        for (int id : new int[] {R.id.btn_num1, R.id.btn_num0, R.id.btn_num0, R.id.btn_num2}) {
            dial.getView().findViewById(id).performClick();
        }
        dial.getView().findViewById(R.id.btn_call).performClick();
        host.idle();
        assertNotNull(shown(25));
        // The calling screen (25) must already show; the command returned is the callout 1002
        // received.
        return phone.next(CommandCode.TALK_CALLOUT, 15);
    }

    private void receive(String action, java.util.function.Consumer<android.content.Intent> handler) {
        // Registered on the activity for the rest of the test with no unregistering, so the
        // handler fires on every later broadcast of that action.
        activity.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                handler.accept(intent);
            }
        }, new android.content.IntentFilter(action), android.content.Context.RECEIVER_EXPORTED);
    }

    /** The home gateway's record, as the app asks for it. */
    private String gatewayRecord() throws InterruptedException {
        String[] record = new String[1];
        // The receiver goes in before the query is posted, so the reply cannot come first.
        receive("SECURITY_RECORD", intent -> record[0] = intent.getStringExtra("securityRecord"));
        post(UIComm.FragmentID.SecurityRecord_Query, null);
        host.waitFor(() -> record[0] != null, 10);
        return record[0];
    }

    /** Runs the app for that many seconds. */
    private void runFor(int seconds) throws InterruptedException {
        long until = System.currentTimeMillis() + seconds * 1000L;
        // The condition turns true once the time is past, and the limit is a second longer so
        // waitFor does not throw; runFor(3) sets until to now plus 3000 ms with a 4 s limit.
        host.waitFor(() -> System.currentTimeMillis() > until, seconds + 1);
    }

    /** A first run signed in as 1001 with the contacts downloaded; flat 1002 on line. */
    private void start() throws Exception {
        // the rings and beeps play as sounds of a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // a fresh process: no call flags left by an earlier test
        XmppService.systemStatus = new SystemStatus();
        // The services are created and the activity resumed before sign-in.
        activity = host.launch();
        int[] logins = new int[1];
        // Counts XMPP_LOGIN broadcasts; the wait below needs at least two of them.
        receive("XMPP_LOGIN", intent -> logins[0]++);
        host.signIn(activity);
        // the contacts are in, and the login again that the downloaded configuration asks for is done
        host.waitFor(() -> logins[0] >= 2 && !XmlHelper.contactDataDBHelper.getContactNameByXMPPID("1002").isEmpty(), 30);
        // Registered only after sign-in, so screens holds the fragments resumed during the test
        // itself; false leaves out child fragments.
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                screens.add(f.getTag());
            }
        }, false);
        // 1002 logs in last, once 1001 is fully signed in.
        phone = new Phone("1002");
    }

    private void post(UIComm.FragmentID id, Bundle data) {
        // The message code is the enum's ordinal, which is how the UI handler tells the screens
        // apart; data is optional.
        Message msg = Message.obtain(activity.getMainUIHandler(), id.ordinal());
        if (data != null) {
            msg.setData(data);
        }
        msg.sendToTarget();
        // idle delivers any service starts and runs what the message posted before returning.
        host.idle();
    }

    private static String tag(int tag) {
        return UIComm.FragmentTAG[tag];
    }

    private Fragment shown(int tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag(tag));
        // A fragment that is added but not visible counts as absent, so waits on shown(...) !=
        // null only pass once it is really displayed.
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    private static String hostsLog() {
        try {
            // The stub hosts write this file; a missing or unreadable file reads as empty, so
            // contains checks fail and counts stay at one piece.
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/hosts/hosts.log")));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Flat 1002: its own login on the loopback prosody, and a UDP socket for its media. */
    private final class Phone {
        final stubs.hosts.Peer peer;
        final DatagramSocket media;
        final BlockingQueue<SocketCommand> received = new LinkedBlockingQueue<>();

        Phone(String account) throws Exception {
            // An unused loopback port is picked; the Phone advertises it as every media endpoint.
            media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            phones.add(this);
            // The callback queues every command the account receives, in arrival order.
            peer = new stubs.hosts.Peer(account, "phone", (from, command) -> {
                received.add(command);
                return null;
            });
        }

        /** The next command of this code that reaches the phone, the main looper running meanwhile. */
        SocketCommand next(CommandCode code, int seconds) throws Exception {
            SocketCommand[] found = new SocketCommand[1];
            host.waitFor(() -> {
                SocketCommand command;
                // Commands of other codes are taken off the queue and dropped, so a later call
                // will not see them either.
                while (found[0] == null && (command = received.poll()) != null) {
                    found[0] = command.command == code ? command : null;
                }
                return found[0] != null;
            }, seconds);
            return found[0];
        }

        void send(SocketCommand command) throws Exception {
            // The command goes as JSON to account 1001's full XMPP address.
            peer.send("1001@127.0.0.1", command.genJson());
        }

        private SocketCommand withEndpoints(SocketCommand command) {
            command.machineType = SocketCommand.MachineTypeCode.INDOOR;
            command.localIP = command.audioStunIP = command.videoStunIP = "127.0.0.1";
            // Audio and video, local and STUN, all name the one media socket, so any RTP the app
            // sends arrives there.
            command.audioLocalPort = command.audioStunPort = command.videoLocalPort = command.videoStunPort = media.getLocalPort();
            return command;
        }

        SocketCommand callout() {
            SocketCommand call = new SocketCommand();
            call.command = CommandCode.TALK_CALLOUT;
            call.xmppType = XmppTypeCode.GROUP;
            return withEndpoints(call);
        }

        /** The callee's TALK_CALLOUT answer: the request to answer, or its endpoints. */
        SocketCommand answer(boolean endpoints) {
            SocketCommand answer = new SocketCommand();
            answer.command = CommandCode.TALK_CALL_ANSWERED;
            // SINGLE is the request to answer and carries no endpoints; GROUP carries them.
            answer.xmppType = endpoints ? XmppTypeCode.GROUP : XmppTypeCode.SINGLE;
            return endpoints ? withEndpoints(answer) : answer;
        }

        /** Whether an RTP packet (version 2) comes from that port of the app within ten seconds. */
        boolean receivesRtpFrom(int port) throws Exception {
            // Each receive waits at most ten seconds and then throws SocketTimeoutException, which
            // fails the test instead of returning false.
            media.setSoTimeout(10000);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            // At most 50 datagrams are looked at, so steady traffic from other ports cannot keep
            // the loop going for ever.
            for (int i = 0; i < 50; i++) {
                media.receive(packet);
                // Longer than the 12-byte RTP header, with the top two bits of the first byte
                // equal to 2: a first byte of 0x80 masked with 0xc0 gives 0x80.
                if (packet.getPort() == port && packet.getLength() > 12 && (packet.getData()[0] & 0xc0) == 0x80) {
                    return true;
                }
            }
            return false;
        }
    }
}
