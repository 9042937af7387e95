/*
 * Drives XmppService through its binder Handler against a local XMPP server, while a second Smack
 * connection plays the SBox. Setup writes the account settings, logs the SBox in, records chosen
 * broadcasts and waits until the service's own login is authenticated. Tests then either send a
 * Command as a Message and check what the SBox receives, or send JSON from the SBox and check the
 * broadcast or setting it produces. The service's connection state lives in static fields, so
 * setup and teardown reset them between tests. The await helper pumps the Robolectric main looper
 * while Smack works on its own threads.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * XmppService against the prosody of stubs/hosts/start on 127.0.0.1:5222 (its peer accounts 9001 and
 * sbox9001, password = name). The SBox is a plain Smack connection on resource "SBox".
 */
@RunWith(RobolectricTestRunner.class)
public class XmppServiceTest {

    private Application app;
    private ServiceController<XmppService> controller;
    private Handler handler;
    /**
     * The SBox side: a separate Smack connection to the same server, on resource "SBox".
     */
    private XMPPTCPConnection sbox;
    /**
     * Message bodies the SBox receives, added from Smack's listener; tests poll it with a timeout.
     */
    private final BlockingQueue<String> sboxInbox = new LinkedBlockingQueue<>();
    /**
     * Every broadcast of the four actions registered in logIn; awaitBroadcast searches it.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as the login flow writes them
        MySettings settings = MySettings.sharedInstance();
        settings.setContext(app);
        settings.putString("XMPPServer", "127.0.0.1");
        settings.putString("XMPPAccount", "9001");
        settings.putString("XMPPResource", "phone");
        settings.putString("SBOXAccount", "sbox9001");
        settings.putString("DoorAccount", "door");
        settings.putString("UserNickname", "Flat 9001");

        sbox = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("127.0.0.1").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("sbox9001", "sbox9001").setResource("SBox").build());
        sbox.connect();
        sbox.login();
        // Each chat opened with the SBox gets a listener, so a body from any sender lands in
        // sboxInbox.
        ChatManager.getInstanceFor(sbox).addChatListener((chat, local) ->
                chat.addMessageListener((c, message) -> sboxInbox.add(message.getBody())));

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("UPDATE_SECURITY", "CPMS_NEW_MESSAGE", "GAS_CTRL_MSG_ACK", "XMPP_REGISTER_FAIL"));

        // the talk and security services are not part of this test
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TalkService.class));
        // A bind to either service then fails, so neither of them runs alongside XmppService.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SecurityService.class));

        // no connection yet, as when the app starts: an earlier test's login (static) is not this one's
        XmppService.mXMPPConnectStatus = false;
        XmppService.mConnection = null;
        // started and bound as MainActivity does, then the login flow asks for the login
        controller = Robolectric.buildService(XmppService.class).create().startCommand(0, 1);
        handler = ((XmppService.XmppBinder) controller.get().onBind(new Intent(app, XmppService.class))).getHandler();
        // Commands travel as Message.what holding the Command's ordinal.
        Message.obtain(handler, Command.XMPP_LOGIN.ordinal()).sendToTarget();
        // Blocks for at most 10 s; the whole test class depends on this login succeeding.
        await(() -> XmppService.mXMPPConnectStatus && XmppService.mConnection.isAuthenticated());
    }

    @After
    public void logOut() {
        // activityStatus is static, and gasControlMessageBroadcastsItsText sets it to 3, so it is
        // cleared for the next test.
        XmppService.activityStatus = 0;
        // Null-checked because a test can leave the service without a connection.
        if (XmppService.mConnection != null) {
            XmppService.mConnection.disconnect();
        }
        sbox.disconnect();
        // In serviceRestartedAfterItWasDestroyedRunsAlone this destroys the restarted instance, as
        // the field was replaced.
        controller.destroy();
    }

    @Test
    public void loginRefusedAfterAnEarlierOneLeavesTheServiceOffline() throws Exception {
        // Registered before the commands are sent, so no state change is missed.
        List<String> states = listen("XMPP_LOGIN", "XMPP_OFFLINE");
        // an account the server doesn't know
        MySettings.sharedInstance().putString("XMPPAccount", "9999");
        // Reload then login, in this order, so the login runs with account 9999.
        Message.obtain(handler, Command.XMPP_RELOAD_SETTINGS.ordinal()).sendToTarget();
        Message.obtain(handler, Command.XMPP_LOGIN.ordinal()).sendToTarget();
        // the refused login, then its connection closed
        await(() -> states.lastIndexOf("XMPP_OFFLINE ") > states.indexOf("XMPP_OFFLINE Connection Login fail")
                && states.contains("XMPP_OFFLINE Connection Login fail"));
        // A login broadcast with an empty reason would mean the refused account still counted as
        // logged in.
        assertFalse(states.contains("XMPP_LOGIN "));
    }

    @Test
    public void serviceRestartedAfterItWasDestroyedRunsAlone() throws Exception {
        // Kept so the test can later check that this looper's thread has ended.
        Looper destroyedCommands = handler.getLooper();
        controller.destroy();
        // as BootReceiver starts it again
        controller = Robolectric.buildService(XmppService.class).create().startCommand(0, 1);
        // Runs what the new instance posted while it was being created.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> states = listen("XMPP_LOGIN", "XMPP_OFFLINE");
        // Advances Robolectric's clock by 30 s; a state every 10 s gives the 3 states asserted
        // next.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        // one state every 10 s, one receiver of the network's changes, and the first command thread ended
        assertEquals(3, states.size());
        // If the destroyed instance had left its connectivity receiver registered, this count
        // would be 2.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)).size());
        // Waits up to 5 s for the old command thread before asserting that it has stopped.
        destroyedCommands.getThread().join(5000);
        assertFalse(destroyedCommands.getThread().isAlive());
    }

    @Test
    public void sboxRegisterCommandReachesTheSboxAsJson() throws Exception {
        Message.obtain(handler, Command.XMPP_SBOX_REGISTER.ordinal()).sendToTarget();

        // Returns null after 10 s with nothing received, which the next assertion reports.
        String body = sboxInbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing reached the SBox", body);
        SocketCommand sc = new SocketCommand();
        sc.parseJson(new JSONObject(body));
        assertEquals(SocketCommand.CommandCode.SBOX_REGISTER, sc.command);
        // The id carries the UserNickname written in logIn.
        assertEquals("Flat 9001", sc.id);
        assertEquals(SocketCommand.MachineTypeCode.INDOOR, sc.machineType);
    }

    @Test
    public void sboxRegisterBeforeTheSecurityServiceReachesThisServiceKeepsItsThread() throws Exception {
        // its own binding to this service is not connected yet
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, XmppService.class));
        SecurityService security = Robolectric.buildService(SecurityService.class).create().get();
        Handler commands = ((SecurityService.SecurityBinder) security.onBind(null)).getHandler();
        Message.obtain(commands, Command.SBOX_REGISTER.ordinal()).sendToTarget();
        // Runs the queued command on SecurityService's own looper; its thread must survive a
        // command sent while XmppService is out of reach.
        shadowOf(commands.getLooper()).idle();
        assertTrue(commands.getLooper().getThread().isAlive());
    }

    @Test
    public void sboxStatusFromTheSboxBecomesUpdateSecurity() throws Exception {
        SocketCommand status = new SocketCommand();
        status.command = SocketCommand.CommandCode.SBOX_STATUS;
        // The broadcast must carry this exact string as DeviceStatus.
        String body = status.genJson().toString();
        sendFromSbox(body);

        Intent intent = awaitBroadcast("UPDATE_SECURITY");
        assertEquals(body, intent.getStringExtra("DeviceStatus"));
    }

    @Test
    public void cpmsNewMessageSetsTheUnreadCount() throws Exception {
        SocketCommand news = new SocketCommand();
        news.command = SocketCommand.CommandCode.CPMS_NEWMESSAGE;
        news.newMessage = "Yes";
        news.unReadCount = 3;
        sendFromSbox(news.genJson().toString());

        awaitBroadcast("CPMS_NEW_MESSAGE");
        // Besides broadcasting, the service stores the flag and the count of 3 in MySettings.
        assertTrue(MySettings.sharedInstance().getBoolean("CPMSNewMessage"));
        assertEquals(3, MySettings.sharedInstance().getInt("unReadMessage"));
    }

    @Test
    public void refusedPushRegistrationBroadcastsTheServersComment() throws Exception {
        SocketCommand refusal = new SocketCommand();
        refusal.command = SocketCommand.CommandCode.REGISTER_XMPP;
        refusal.ack = SocketCommand.AckCode.IP_ID_INCONSISTENT;
        refusal.comment = "Account 1002 does not belong to 9001";
        sendFromSbox(refusal.genJson().toString());

        // The comment text must reach the broadcast unchanged.
        assertEquals(refusal.comment, awaitBroadcast("XMPP_REGISTER_FAIL").getStringExtra("xmppRegisterFailComment"));
    }

    @Test
    public void gasControlMessageBroadcastsItsText() throws Exception {
        Bundle foreground = new Bundle();
        foreground.putInt("status", 3);
        Message msg = Message.obtain(handler, Command.XMPP_UPDATE_ACTIVITY_STATUS.ordinal());
        msg.setData(foreground);
        // The status goes to the service first, and the test waits until it is set before the SBox
        // sends, so the two steps always run in this order.
        msg.sendToTarget();
        await(() -> XmppService.activityStatus == 3);

        SocketCommand gas = new SocketCommand();
        gas.command = SocketCommand.CommandCode.GAS_CTRL_MSG;
        gas.id = "1-1";
        sendFromSbox(gas.genJson().toString());

        Intent intent = awaitBroadcast("GAS_CTRL_MSG_ACK");
        assertEquals("1-1", intent.getStringExtra("id"));
        // The text expected for id "1-1" is the app's gas_ctrl_msg_id1_1 string resource.
        assertEquals(app.getString(R.string.gas_ctrl_msg_id1_1), intent.getStringExtra("msg"));
    }

    private void sendFromSbox(String body) throws Exception {
        // A full JID with resource "phone", as written to XMPPResource in logIn, so the message
        // reaches the service's session.
        ChatManager.getInstanceFor(sbox).createChat("9001@127.0.0.1/phone").sendMessage(body);
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        await(() -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())));
        // Returns the first matching broadcast; JUnit creates a new test object for each test, so
        // this list holds only the current test's broadcasts.
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /** Runs the main looper (broadcasts, the service's handlers) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, because Smack's threads run in real time and not on
        // Robolectric's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass delivers pending broadcasts and handler messages, then sleeps 20 ms to
            // give the network threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The actions and reasons of these broadcasts from now on. */
    private List<String> listen(String... actions) {
        List<String> received = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without a "reason" extra is recorded as "ACTION null", which differs
                // from the empty-reason form "ACTION ".
                received.add(intent.getAction() + " " + intent.getStringExtra("reason"));
            }
        }, filter(actions));
        return received;
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }
}
