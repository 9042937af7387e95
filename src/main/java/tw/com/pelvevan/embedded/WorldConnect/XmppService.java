/*
 * Keeps the app's Smack XMPP connection logged in, turns incoming JSON chat commands into
 * broadcasts and into messages for TalkService and SecurityService, and turns Command messages
 * posted to CommandHandler into outgoing JSON chats. onCreate reads the account from MySettings,
 * binds the two services to get their Handlers, starts the CommandHandler thread and registers a
 * connectivity receiver whose detection loop calls XmppReconnect while the link is down. A
 * successful startLogin starts the SBOX register round and the CPMS new-message round, and an
 * SBOX_REGISTER reply starts the SBOX status round; these rounds repost themselves on main-thread
 * Handlers and are throttled by the static Current/Previous time pairs. Call, monitor, security
 * and notification state is shared through the static SystemStatus object and public static
 * fields, while CountDownTimers bound reply waits and unlock blocks. onDestroy stops this
 * instance's thread, rounds and bindings and sets a 3 s alarm to BootReceiver.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;
import tw.com.pelvevan.embedded.WorldConnect.xmpp.GasCtrlMessage;

import valdanix.com.jefferyye.via.VIAEngine;

/**
 * Android service that holds the Smack XMPP connection. Much of its state is public static, so
 * other components can read it without binding, and it lives as long as the process rather than
 * one service instance.
 *
 * This Android Service maps Command messages to XMPP JSON commands and to talk or monitor
 * forwards. Its static fields are shared by everything in the process.
 */
public class XmppService extends Service {
    public final static String TAG = "[XmppService]";
    
    /**
     * Rebuilt by every startLogin from the current account fields, so a changed setting takes
     * effect only at the next login.
     */
    private XMPPTCPConnectionConfiguration mConnectionConfiguration;
    /**
     * Static so other components can reach the live connection. It is null until the first
     * startLogin and is replaced by a new XMPPTCPConnection on every login; sendXmppMessage
     * returns without sending while it is null.
     */
    public static AbstractXMPPConnection mConnection = null;

    /**
     * talkHandler and securityHandler stay null until mTalkConnection and mSecurityConnection
     * receive their binders after the bindService calls in onCreate; SBoxRegister and SBoxStatus
     * keep rescheduling until securityHandler is set.
     */
    private Handler sysHandler, talkHandler, securityHandler;
    /**
     * Static, and created in onCreate on the "XmppService" HandlerThread, so every Command runs in
     * order on that one background thread. XmppBinder hands it out, and the polling and CPMS
     * rounds post their requests to it.
     */
    public static CommandHandler mCommandHandler =  null;
    /**
     * Set to this service in onCreate and cleared in onDestroy and onTaskRemoved.
     */
    public static Context mXmppService = null;
    /**
     * Written together with audioIP, audioPort, videoIP and videoPort in CommandHandler case
     * TALK_CALL_ANSWERED, from the answering bundle.
     */
    private String myIP;
    private TimerTask xmppConnectTask, sboxRegisterTask, sboxStatusTask, cpmsRegisterTask, cpmsNewMessageTask, xmppKeepAliveTask;
    /**
     * True from onCreate until onDestroy; being static, it outlives one instance and is set again
     * by the next onCreate.
     */
    public static boolean serviceAlive = false;

	private Handler mainHandler;
	/**
	 * Holds one of the NOTIFY_* values. The gas-control path writes the literal 3, which equals
	 * NOTIFY_SECURITY; XMPP_CLEAN_NOTIFY and case TALK_SERVICE_ACTIVITY_STATUS_UPDATED reset it to
	 * NOTIFY_CLEAN.
	 */
	private int notificationType;

    /**
     * One shared flag table whose StatusTag entries are read and written here as 0 or 1 from the
     * main thread, the command thread and Smack threads. The same object is passed to the
     * TalkService and SecurityService binders through setSystemStatus when they connect.
     */
    public static SystemStatus systemStatus = new SystemStatus();

    /**
     * Each pair throttles one round: the round stores the time in Current and acts only when
     * Current minus Previous exceeds its gap, then copies Current into Previous. With Previous at
     * 0 the first run always acts. Example: CPMSNewMessage runs every 10 s with a 9 s gap, so it
     * asks at most once per run; a rerun 3 s after an ask finds 3000 < 9000 and skips.
     */
    public static long CPMSNewMessagePrevious = 0;
    public static long CPMSNewMessageCurrent = 0;
    public static long CPMSLoginCheckCurrent = 0;
    public static long CPMSLoginCheckPrevious = 0;
    public static long sBoxStatusCurrent = 0;
    public static long sBoxStatusPrevious = 0;
    public static long sBoxRegisterPrevious = 0;
    public static long sBoxRegisterCurrent = 0;
    public static long xmppConnectCurrent = 0;
    public static long xmppConnectPrevious = 0;
    
    /**
     * Static copy of the activity's lifecycle stage as one of the ACTIVITY_STATUS_* values,
     * updated by CommandHandler case XMPP_UPDATE_ACTIVITY_STATUS. Many paths act only when it
     * equals ACTIVITY_STATUS_ONRESUME (3), and otherwise post a notification or do nothing.
     */
    public static int activityStatus = 0;
    /**
     * gasMsgNotifyCount counts gas-control messages that arrive while the activity is not resumed;
     * a count of 1 shows the message text and higher counts show the total, until case
     * TALK_SERVICE_ACTIVITY_STATUS_UPDATED resets both counters to 0.
     */
    private static int missedCalls = 0, gasMsgNotifyCount = 0;
    /**
     * Set by XMPP_SET_NOTIFY_INCOMINGCALL_TAG, and cleared by the call-history tag, by a group
     * answer from another device while resumed, and by a handled hang-up.
     */
    private static boolean isReceiveCall = false;
    
    /**
     * previousTime is stamped by each SBOX_REGISTER and SBOX_STATUS reply from an SBox resource,
     * and the SBoxStatus round measures the time since it. SBoxStatus is started only from the
     * SBOX_REGISTER reply, after the stamp has been set.
     */
    private Date previousTime, currentTime;
    /**
     * Created lazily by sendXmppMessage and replaced for every chat the remote side opens; the
     * listener class has no fields of its own, so all chats are handled alike whichever instance
     * they carry.
     */
    private MyChatMessageListener mChatMessageListener;
    /**
     * Contact name looked up in the contact database for the caller of the latest callout.
     */
    private String IncomingContactName;

    public static String gpname;
    /**
     * Full JID of the last address sendXmppMessage built, whether or not the send then succeeded.
     */
    public static String mLastCommandReceiver;
    /**
     * LinkedHashMap keeps device entries in the order they were first added. Re-putting an
     * existing key keeps its place. Neither map is synchronized. They are MainActivity's maps:
     * CPMS_ALERT reads them through MainActivity, the security notify (case
     * TALK_SERVICE_ACTIVITY_STATUS_UPDATED) clears them here.
     */
    public static LinkedHashMap<String, Boolean> triggeredDevices = MainActivity.triggeredDevices;
    public static LinkedHashMap<String, Boolean> yaleTriggerDevices = MainActivity.yaleTriggerDevices;
    /**
     * Set true when a DIDO_TRIGGER from an SBox or an indoor emergency alert arrives while the
     * activity is resumed.
     */
    public static boolean needTriggerSound = false;
    /**
     * Keeps the bodies of the last 10 callouts, oldest first: at size 10 the head is removed
     * before the new body is added, so the 11th callout drops the 1st. Both callout cases append
     * here from the Smack listener thread; the list is not synchronized.
     */
    public static LinkedList<String> receivedTalkCallout = new LinkedList<>();
    /**
     * One record object reused for every call that is saved while another call is already ringing
     * or in progress; each save overwrites its fields, wraps it in mCallRecordList and inserts it.
     */
    public static CallRecordData mCurrentCallRecord = new CallRecordData(null, null, null, null, null, null, null, null);

    /**
     * These account and address strings are filled by readConfig from MySettings and refilled on
     * XMPP_RELOAD_SETTINGS and XMPP_CREATE_LOGIN_INFO. The caller-name fields are compared with
     * equals against the account part of each incoming sender.
     */
    private String ANYONE_XMPP_ADDRESS;
    private String BUILDING_DOOR_ADDRESS;
    private String BUILDING_DOOR_NAME;
    private String BUILDING_INTERCOM_NAME;
    private String CONFERENCE_ACCOUNT;
    private String CONFERENCE_ADDRESS;
    private String DEVICE_NICKNAME;
    private String DOOR_ACCOUNT;
    private String DOOR_ADDRESS;
    private String EMERGENCY_INTERCOM_NAME;
    private String HOST_NAME;
    private String NEW_BUILDING_DOOR_NAME;
    private String POLICE_ADDRESS;
    private String POLICE_NAME;
    private String SBOX_ACCOUNT;
    private String SBOX_ADDRESS;
    private String SERVICE_NAME;
    private String SUPER_XMPP_ADDRESS;
    private String USER_ACCOUNT;
    private String USER_ADDRESS;
    private String USER_PASSWORD;
    private String XMPP_SERVER_IP;
    private String XmppResource;
    private String audioIP;
    private int audioPort;
    /**
     * audioStunIP, audioStunPort, videoStunIP, videoStunPort, localIP and the local ports hold the
     * media parameters of the last callout accepted while no call was ringing, talking or ending;
     * they are copied into the TalkService bundle.
     */
    String audioStunIP;
    int audioStunPort;
    /**
     * A new helper is created for each busy-time call record and closed right after the insert.
     */
    CallRecordDBHelper callRecordDBHelper;
    /**
     * Full JID, resource included, of the last accepted callout sender; case
     * XMPP_OPENDOOR_VIDEOTALKING sends OPEN_DOOR to it and takes the resource from after its
     * slash.
     */
    private String callerFullAddress;
    /**
     * Bare JID (the text before the slash) of the last callout sender; hang-up commands go here
     * when this device did not place the call.
     */
    private String callerXmppFix;
    /**
     * Bare JID of the latest chat sender, recomputed for every message and stored as the call
     * record's XMPP ID.
     */
    private String callerXmppId;
    /**
     * Callee of this device's own callout: a bare account in the plain callout path,
     * account@server in the guard and monitor-ack paths. sendGroupMessage adds the server part
     * when it is missing, so hang-up works with either form.
     */
    private String callout_callee;
    /**
     * The "result" string of the last CPMS login reply; only "OK" counts as alive.
     */
    private String cpmsAck;
    String cpmsDomain;
    public Runnable cpmsLoginCheck;
    Message cpmsMsg;
    public Runnable cpmsNewMessage;
    /**
     * Address the last START_MONITOR was sent to. A START_MONITOR reply is acted on only when its
     * full sender string equals this, and the callout paths point XMPP_STOP_MONITOR at it.
     */
    String currentMonitorXmpp;
    /**
     * Address the last SEND_QRCODE_TO_DOOR went to; SEND_QRCODE_TO_DOOR replies from any other
     * sender are ignored.
     */
    String currentQRCodeXmpp;
    /**
     * Millisecond timestamp, as a string, of the last busy-time call record.
     */
    private String currentTimeInMilli;
    int localAudioPort;
    String localIP;
    int localVideoPort;
    String nickName;
    private Resources resources;
    public Runnable sboxRegister;
    public Runnable sboxStatus;
    /**
     * Resource part, after the slash, of the latest sender's JID; the security, SBOX and gas cases
     * act only when it contains "SBox".
     */
    private String senderXmppResource;
    /**
     * Bundle for the SET_AUDIO_MANAGER broadcast; the hang-up and end-talking paths put ON=false
     * in a fresh one each time.
     */
    Bundle setAM;
    /**
     * Each startSmartHomePolling call replaces this runnable, and stopSmartHomePolling makes any
     * queued instance end its chain at its next run.
     */
    public Runnable smartHomePollingRunnable;
    public boolean stopSmartHomePolling;
    /**
     * stopYalePolling is checked at the start of each poll, so a poll already queued ends the
     * chain instead of rescheduling.
     */
    public boolean stopYalePolling;
    public boolean talkServiceActivityStatusUpdated;
    String userAccount;
    String userPasswd;
    private String videoIP;
    private int videoPort;
    String videoStunIP;
    int videoStunPort;
    public Runnable xmppReconnect;
    public Runnable yalePollingRunnable;

    // XMPP connect status
    public static boolean mXMPPConnectStatus = false;

    private final int XMPP_PORT = 5222; // Default XMPP port
    private boolean messageSent = false;

    // Binder for this service
    private XmppBinder mBinder = new XmppBinder();

    // Timers
    private Timer timerXmppConnect = new Timer();
    /**
     * Each java.util.Timer starts its own thread when created; close() cancels all five from
     * onDestroy, and a cancelled Timer cannot take new tasks.
     */
    private Timer timerSBOXRegister = new Timer();
    private Timer timerSBOXStatus = new Timer();
    private Timer timerCPMSNewMessage = new Timer();
    private Timer timerCPMSCheck = new Timer();


    /**
     * These Handlers are built during field setup, which runs on the main thread, so they attach
     * to the main looper and every round posted on them runs on the main thread; onDestroy removes
     * all their callbacks.
     */
    private Handler xmppConnectHandler = new Handler();
    private Handler sboxRegisterHandler = new Handler();
    private Handler sboxStatusHandler = new Handler();
    private Handler cpmsNewMessageHandler = new Handler();
    private Handler cpmsLoginHandler = new Handler();
    private Handler mHandler = new Handler();

    private String superClientToken = "YOUR_SUPER_CLIENT_TOKEN";
    /**
     * One Bundle reused for every XMPP_LOGIN and XMPP_OFFLINE broadcast, with only "reason"
     * overwritten. It is written from the main thread, login threads, the command thread and Smack
     * callbacks.
     */
    Bundle reason = new Bundle();
    /**
     * Shared Intent field for broadcasts; each use assigns a new Intent just before sending.
     */
    Intent intent;

    /**
     * While false, all Debug-gated logging and the XMPP_COMMAND broadcast in processMessage are
     * skipped.
     */
    private boolean Debug = false;
    /**
     * When true, START_MONITOR sends local ports in place of STUN ports, and its reply handling
     * reads them back the same way.
     */
    private boolean DEMO = false;

    private final int RECONNECT_INTERVAL_TIME = 10000; // 10s
    private final int XMPP_RECONNECT_INTERVAL_TIME = 2000; // 2s

    /**
     * Set when the CPMS server answers, but not with "OK". While set, the reconnect round retries
     * every 10 s without logging in and the CPMS new-message round only reschedules every 30 s. A
     * network failure, an "OK" reply or XMPP_CPMS_POLLING_RESTART clears it.
     */
    private boolean mCPMSCheckFail = false;

    /**
     * Network state
     */
    private boolean mNetworkState;
    /**
     * Result of executeCommand in the detection loop, passed on to updateNetworkStatus every
     * round.
     */
    private boolean mXMPPServerAlive;
    /**
     * Stays true between login attempts: connectionLogin sets it false on a failed login, then
     * back to true after disconnecting, so the next attempt starts clean.
     */
    private boolean loggedIn = true;
    /**
     * Volatile because onDestroy writes it on the main thread while the detection thread reads it;
     * once true, that thread's loop ends at its next wake.
     */
    private volatile boolean destroyed = false;

    /**
     * Stage codes stored in activityStatus; this class tests ONRESUME, ONSTOP, ONDESTROY and
     * NOTSPECIFIED.
     */
    public final int ACTIVITY_STATUS_NOTSPECIFIED = 0;
    public final int ACTIVITY_STATUS_ONCREATE = 1;
    public final int ACTIVITY_STATUS_ONSTART = 2;
    public final int ACTIVITY_STATUS_ONRESUME = 3;
    public final int ACTIVITY_STATUS_ONPAUSE = 4;
    public final int ACTIVITY_STATUS_ONSTOP = 5;
    public final int ACTIVITY_STATUS_ONDESTROY = 6;

    /**
     * Distinct notification IDs, so posting or cancelling one kind leaves the others shown.
     * Posting again under the same ID replaces what is shown, which the gas path uses for its
     * running count.
     */
    private final int CALLIN_NOTIFY_ID = 123;
    private final int MISSED_CALL_NOTIFY_ID = 1234;
    private final int SECURITY_NOTIFY_ID = 12345;
    private final int DOORBELL_RINGS_NOTIFY_ID = 123456;
    private final int GAS_CTRL_MSG_NOTIFY_ID = 12346;

    /**
     * Values taken by notificationType.
     */
    private final int NOTIFY_CLEAN = 0;
    private final int NOTIFY_TALKING = 1;
    private final int NOTIFY_CALLHISTORY = 2;
    private final int NOTIFY_SECURITY = 3;
    private final int NOTIFY_EMERGENCY = 4;
    private final int NOTIFY_SECURITYRECORD = 5;

    /**
     * Pending-notification flags. Case TALK_SERVICE_ACTIVITY_STATUS_UPDATED turns each set flag
     * into a TalkService notify action or a broadcast when the activity resumes, then clears them
     * all.
     */
    private boolean TALKING_NOTIFY_FLAG = false;
    private boolean SECURITY_NOTIFY_FLAG = false;
    private boolean CALLHISTORY_NOTIFY_FLAG = false;
    private boolean EMERGENCY_NOTIFY_FLAG = false;
    private boolean SECURITYRECORD_NOTIFY_FLAG = false;
    private Boolean notifySent = false;

    String callerInfoNotify = "";

    /**
     *  YALE
     */
    private boolean needResetPwd = false;
    /**
     * needResetPwd as it was at the previous CPMS check; a change from true to false raises
     * REFRESH_SETTING_BUTTON_MENU once.
     */
    private boolean preNeedResetPwdStatus = false;
    private boolean needRefreshSettingButtonMenu = false;

    /**
     *  Monitor network status
     */
    boolean networkIssue = false;
    /**
     * Set by a successful ping after a CPMS IOException and read when picking networkIssueReason;
     * onPostExecute resets it after a network failure.
     */
    boolean selfNetworkAlive = false;
    /**
     * Text chosen from the IOException message of a failed CPMS check.
     */
    String  networkIssueReason = "";

    /**
     *  Yale door machine code
     */
    public Handler yalePollingHandler = new Handler();
    public Handler yalePollingFlagHandler = new Handler();
    /**
     * NONE means an unlock may be sent. Setting it to SBOX or DOOR blocks further unlocks of that
     * door until its 10 s block timer puts NONE back, so at most one unlock per door goes out in
     * any 10 s.
     */
    public SocketCommand.MachineTypeCode DDLSBOXUnlock = SocketCommand.MachineTypeCode.NONE;
    public SocketCommand.MachineTypeCode DDLOutdoorUnlock = SocketCommand.MachineTypeCode.NONE;

    /**
     *  Smart Home
     */
    public Handler smartHomePollingHandler = new Handler();

    private ServiceConnection mSysConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private ServiceConnection mSecConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * New password of the last XMPP_CHANGE_PASSWD, handed back in CHANGE_PASSWD_RESPONSE when the
     * NEW_PASSWD_CPMS reply arrives.
     */
    private String changedPassword = "";

    /**
     * Cleared and refilled with the one current record before each insertCallRecordList call.
     */
    private ArrayList<CallRecordData> mCallRecordList = new ArrayList<>();

    /**
     *  Timeout countdowns
     */
    CountDownTimer yaleSboxWaitAck = new CountDownTimer(10000, 1000) {
        // The CountDownTimers below are built during field setup on the main thread, so onFinish
        // runs there; onTick is empty, only the deadline matters. This one is started by
        // XMPP_ASK_YALELOCK_STATUS and cancelled by a DDL_ASK_DOOR_STATUS reply of machine type
        // SBOX.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Yale sbox wait ack timeout(10 secs).");
            }
            Intent intent = new Intent("YALE_SBOX_TIMEOUT");
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer yaleOutdoorWaitAck = new CountDownTimer(10000, 1000) {
        // Outdoor counterpart, cancelled by a DDL_ASK_DOOR_STATUS reply of machine type DOOR.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Yale outdoor wait ack timeout(10 secs).");
            }
            Intent intent = new Intent("YALE_OUTDOOR_TIMEOUT");
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer responseCountDown = new CountDownTimer(3000, 1000) {
        // 3 s deadline started by XMPP_SEND_DI_SETTING and XMPP_SECURITY_RECORD; a SECURITY_RECORD
        // reply from an SBox cancels it.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP response timeout.");
            }
            Intent intent = new Intent("RESPONSE_TIMEOUT");
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer DIDODetectCountDown = new CountDownTimer(3000, 1000) {
        // Started by XMPP_DIDO_DETECTION. Clearing SBOX_ASK_DIDO_DETECTION on expiry makes the
        // DIDO_DETECTION case ignore a reply that arrives later.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP response timeout.");
            }
            systemStatus.setStatus(StatusTag.SBOX_ASK_DIDO_DETECTION, 0);
            Intent intent = new Intent("RESPONSE_TIMEOUT");
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer monitorDeviceCountDown = new CountDownTimer(10000, 1000) {
        // Started by XMPP_GET_MONITORLIST. On expiry ASK_DEVICE_LIST is cleared, so a list
        // arriving later is not broadcast, and the UI is told to keep its old list.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP get monitor list response timeout.");
            }
            Intent intent = new Intent("USE_OLD_DEVICELIST");
            sendBroadcast(intent);
            systemStatus.setStatus(StatusTag.ASK_DEVICE_LIST, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer monitorAckCountDown = new CountDownTimer(5000, 1000) {
        // 5 s wait for a START_MONITOR reply; clearing MONITOR_WAIT_ACK changes which branch
        // XMPP_STOP_MONITOR takes.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP wait monitor ack response timeout.");
            }
            systemStatus.setStatus(StatusTag.MONITOR_WAIT_ACK, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer eHomeAckCountDown = new CountDownTimer(5000, 1000) {
        // Started with EHOME_WAIT_ACK=1 by XMPP_EHOME_ASK_STATUS; an UPDATE_DIDO_STATUS reply from
        // an SBox cancels it while the flag is still 1.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP wait eHome ack response timeout.");
            }
            systemStatus.setStatus(StatusTag.EHOME_WAIT_ACK, 0);
            Intent intent = new Intent("EHOME_WAIT_ACK_TIMEOUT");
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer answerCallCountDown = new CountDownTimer(5000, 1000) {
        // Started when the first-phase answer claim goes out in TALK_XMPP_ANSWER_CALL and
        // cancelled by the second phase; on expiry TALK_FLOW_ONGOING is cleared.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP answercall wait  ack response timeout.");
            }
            systemStatus.setStatus(StatusTag.TALK_FLOW_ONGOING, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer monitorTimeoutCountDown = new CountDownTimer(15000, 1000) {
        // 15 s overall deadline started together with monitorAckCountDown in TALK_START_MONITOR,
        // and cancelled with it when a START_MONITOR reply passes the sender and state checks.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP wait monitor ack response timeout.");
            }
            Intent intent = new Intent("RESPONSE_TIMEOUT");
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer securityRecordTimeout = new CountDownTimer(2000, 1000) {
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP response timeout.");
            }
            Intent intent = new Intent("SECURITY_RECORD");
            Bundle bundle = new Bundle();
            bundle.putString("securityRecord", "");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer yaleSBOXUnlockBlock = new CountDownTimer(10000, 1000) {
        // Ends the 10 s SBOX unlock block by setting DDLSBOXUnlock back to NONE.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Yale SBOX unlock block finish.");
            }
            DDLSBOXUnlock = SocketCommand.MachineTypeCode.NONE;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer yaleOUTDOORUnlockBlock = new CountDownTimer(10000, 1000) {
        // Ends the outdoor block, which XMPP_OPENDOOR and XMPP_OPENDOOR_VIDEOTALKING start as well
        // as XMPP_YALELOCK_SWITCH.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Yale Outdoor unlock block finish");
            }
            DDLOutdoorUnlock = SocketCommand.MachineTypeCode.NONE;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer yaleSBOXUnlockAckCountDown = new CountDownTimer(10000, 1000) {
        // Started with YALE_WAIT_UNLOCK_ACK=1 by an SBOX unlock. A DDL_ASK_DOOR_STATUS reply from
        // the SBOX reporting UNLOCK cancels it; otherwise YALE_UNLOCK_NO_RESPONSE goes out after
        // 10 s with doorType SBOX.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Yale SBOX unlock ack countdown finish");
            }
            Intent intent = new Intent("YALE_UNLOCK_NO_RESPONSE");
            Bundle bundle = new Bundle();
            bundle.putString("doorType", SocketCommand.MachineTypeCode.SBOX.name());
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer yaleOutdoorUnlockAckCountDown = new CountDownTimer(10000, 1000) {
        // Outdoor counterpart, started by the outdoor branch of XMPP_YALELOCK_SWITCH and reporting
        // doorType DOOR.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Yale outdoor unlock ack countdown finish");
            }
            Intent intent = new Intent("YALE_UNLOCK_NO_RESPONSE");
            Bundle bundle = new Bundle();
            bundle.putString("doorType", SocketCommand.MachineTypeCode.DOOR.name());
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    /**
     * Used by the TALK_HANG_UP case to pass a hang-up on when the activity is stopped, destroyed
     * or never reported.
     */
    private MyFirebaseMessagingService myFirebase = new MyFirebaseMessagingService();

    CountDownTimer GetQRCodeDeviceTimeoutCountDown = new CountDownTimer(3000, 1000) {
        // 3 s deadline for SECURITY_GET_QRCOD_DEVICELIST; on expiry both list flags are cleared,
        // so a late CPMS_GetMonitorList reply is not broadcast.
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Get QRCodeDevicelist Timeout");
                Log.e("[XmppService]", "use old device list");
            }
            Intent intent = new Intent("SECURITY_OLD_DEVICE_LIST");
            sendBroadcast(intent);
            systemStatus.setStatus(StatusTag.ASK_DEVICE_LIST, 0);
            systemStatus.setStatus(StatusTag.SECURITY_QRCDOE_GETDEVICE_PROCESS, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer askQRCodeTimeoutCountDown = new CountDownTimer(3000, 1000) {
        // 3 s deadline shared by both QR code requests; on expiry it clears
        // SECURITY_QRCODE_PROCESSING and reports ACK "3" with SECURITY_QRCODE_TIMEOUT.
        @Override
        public void onFinish() {
            systemStatus.setStatus(StatusTag.SECURITY_QRCODE_PROCESSING, 0);
            if (Debug) {
                Log.e("[XmppService]", "Ask QRCode Timeout");
            }
            Intent intent = new Intent("SECURITY_QRCODE_TIMEOUT");
            Bundle bundle = new Bundle();
            bundle.putString("ACK", "3");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer gasCtrlMsgRingCountDown = new CountDownTimer(60000, 1000) {
        // 60 s after a gas-control message starts it, the ringing UI is told to stop.
        @Override
        public void onFinish() {
            Intent intent = new Intent("GAS_CTRL_MSG_RINGING");
            Bundle bundle = new Bundle();
            bundle.putBoolean("stopRing", true);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    /**
     * Notify the network state when the Intent was sent by network state
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public static final String TAG = "NetworkState";

        // Shadows the outer static mCommandHandler inside this receiver; setCommandHandler writes
        // only this copy.
        private Handler mCommandHandler;

        // Created and started only on the first connected event; later events just switch
        // detectInternet, so one thread serves the whole life of the service.
        private Thread mDetectInternetThread;

        private String ip = "www.google.com";
        private int port = 80;
        // Timeout for connectTo, in milliseconds.
        private final int CONNECT_TIMEOUT = 5000;
        private final int DETECT_INTERNET_STATUS_TIMEOUT = 10000;

        /**
         * 	detect Internet status
         */
        private boolean detectInternet = true;

        // Polls the server every 10s while detection is enabled
        final Runnable detectInternetStatusRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop runs until the service is destroyed. While detectInternet is false it skips
                // the check but still wakes every 10 s, so the thread stays alive for reuse when
                // connectivity returns.
                while (!destroyed) {
                    if(detectInternet) {
                        // mXMPPServerAlive takes executeCommand's result and is handed to
                        // updateNetworkStatus each 10 s round, so while the network is up and the
                        // connection is down, XmppReconnect is requested again every round.
                        if (executeCommand() != false) {
                            mXMPPServerAlive = true;
                        } else
                            mXMPPServerAlive = false;

                        updateNetworkStatus(mXMPPServerAlive);
                    }

                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent
                    .getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (Debug) {
                    Log.d("NetworkState",
                            "Network connectivity change!!");
                }
                detectNetworkState(context);

            }
        }

        public void setIPAndPort(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        public void setCommandHandler(Handler mCommandHandler) {
            this.mCommandHandler = mCommandHandler;
        }

        /**
         * 	detect if have Internet status.
         */
        public void detectNetworkState(Context context) {
            // A network counts only when there is an active NetworkInfo that is both connected and
            // available. Up: broadcast NETWORK_AVAILABLE, resume the 10 s detection loop and start
            // its thread the first time. Down: broadcast NETWORK_UNAVAILABLE, set mNetworkState
            // false, which makes a queued reconnect run do nothing and not reschedule, and pause
            // detection.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            boolean isConnectivited = info != null && info.isConnected() && info.isAvailable();

            if (isConnectivited) {
                intent = new Intent("NETWORK_AVAILABLE");
                sendBroadcast(intent);

                detectInternet = true;
                if (mDetectInternetThread == null) {
                    mDetectInternetThread = new Thread(detectInternetStatusRunnable);
                    mDetectInternetThread.start();
                }
            } else {
                intent = new Intent("NETWORK_UNAVAILABLE");
                sendBroadcast(intent);

                updateNetworkStatus(false);

                detectInternet = false;
            }
        }

        /**
         * 	update network status
         */
        private void updateNetworkStatus(boolean status) {
            // mNetworkState gates the reconnect round; a true status while not logged in starts
            // XmppReconnect.
            mNetworkState = status;

            if (mNetworkState && !mXMPPConnectStatus) {
                if (Debug) {
                    Log.e("NetworkState", "mXMPPConnectStatus != true");
                }

                XmppReconnect();
            }
        }

        // Tries a plain TCP connection to the given host and port
        private boolean connectTo(String host, int port) {
            // Returns true only if a TCP connect to host:port completes within CONNECT_TIMEOUT (5
            // s); any exception, timeouts included, gives false.
            Socket socket = new Socket();
            InetSocketAddress address = new InetSocketAddress(host, port);
            try {
                socket.connect(address, CONNECT_TIMEOUT);
                socket.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * 	stop detecting internet status
         */
        public void close() {
            // Pauses only: the detection thread keeps waking every 10 s and skips the check.
            detectInternet = false;
        }
    };


    private ServiceConnection mTalkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because TalkService's onBind returns a TalkBinder. Until this
            // runs talkHandler is null, and XMPP_UPDATE_ACTIVITY_STATUS skips its forward.
            TalkService.TalkBinder binder = (TalkService.TalkBinder) service;
            talkHandler = binder.getHandler();
            binder.setSystemStatus(systemStatus);
            // the activity's status may have come before this bind; TalkService routes calls by it
            Bundle status = new Bundle();
            status.putInt("status", activityStatus);
            Message statusMsg = Message.obtain(talkHandler, Command.TALK_UPDATE_ACTIVITY_STATUS.ordinal());
            statusMsg.setData(status);
            statusMsg.sendToTarget();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private ServiceConnection mSecurityConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // securityHandler becomes non-null here, which lets the SBOX register and status
            // rounds send.
            SecurityService.SecurityBinder binder = (SecurityService.SecurityBinder) service;
            securityHandler = binder.getHandler();
            binder.setSystemStatus(systemStatus);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /* Polls the Yale Lock status every 5 secs */
    public void startYalePolling(boolean start) {
        // Each call builds a new runnable and overwrites the field. A run posts
        // XMPP_ASK_YALELOCK_STATUS to the command thread and reposts the field's current runnable
        // 5 s later while stopYalePolling is false; start waits 5 s before the first poll. Stop
        // removes the current runnable and sets the flag, so a queued older one ends at its next
        // run.
        yalePollingRunnable = new Runnable() {
            public void run() {
                if(Debug) Log.e("[XmppService]","Yale polling runnable");
                if(!stopYalePolling) {
                    Message.obtain(mCommandHandler, Command.XMPP_ASK_YALELOCK_STATUS.ordinal()).sendToTarget();
                    yalePollingHandler.postDelayed(yalePollingRunnable, 5000);   //5 secs
                }
            }
        };

        if(start) {
            if(Debug) Log.e("[XmppService]","Yale polling start");
            yalePollingHandler.postDelayed(yalePollingRunnable, 5000);   //5 secs
            stopYalePolling = false;
        }
        else {
            if(Debug) Log.e("[XmppService]","Yale polling stop");
            yalePollingHandler.removeCallbacks(yalePollingRunnable);
            stopYalePolling = true;
        }
    }

    /* Polls the status of all SmartHome devices */
    public void startSmartHomePolling(boolean start) {
        // Same pattern as startYalePolling, with a 20 s period and XMPP_ASK_SMARTHOME_STATUS as
        // the request.
        smartHomePollingRunnable = new Runnable() {
            public void run() {
                if(Debug) Log.e("[XmppService]","Smart home polling runnable");
                if(!stopSmartHomePolling) {
                    Message.obtain(mCommandHandler, Command.XMPP_ASK_SMARTHOME_STATUS.ordinal()).sendToTarget();
                    smartHomePollingHandler.postDelayed(smartHomePollingRunnable, 20000);   //每20秒抓次SmartHome狀態
                }
            }
        };

        if(start) {
            if(Debug) Log.e("[XmppService]","Smart home polling start (20 secs)");
            smartHomePollingHandler.postDelayed(smartHomePollingRunnable, 20000);   //20 secs
            stopSmartHomePolling = false;
        }
        else {
            if(Debug) Log.e("[XmppService]","Smart home polling stop");
            smartHomePollingHandler.removeCallbacks(smartHomePollingRunnable);
            stopSmartHomePolling = true;
        }
    }

    /* ----------------------------------------------------------------------- */
    /* ------------------------- Service Function ---------------------------- */
    /* ----------------------------------------------------------------------- */

    @Override
    public void onCreate() {
        super.onCreate();
        serviceAlive = true;
        // Sets the standard http.keepAlive property to false for the whole process, which asks
        // HttpURLConnection not to reuse connections, the CPMS login POST included.
        System.setProperty("http.keepAlive", "false");
        if(Debug) {
            Log.e("[XmppService]", "XmppService onCreate() executed");
            Log.e("[XmppService]", "activity status = " + Integer.toString(activityStatus));
        }

        mXmppService = this;
        // readConfig must run before any login, since startLogin and XmppReconnect read the fields
        // it fills.
        readConfig();

        // resources must be set before startMyOwnForeground, which reads a colour and strings
        // through it.
        resources = getApplicationContext().getResources();
        // NotificationChannel and Notification.Builder.setChannelId, both used by
        // startMyOwnForeground, exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }

        if(Debug)
            Log.e("[XmppService]","useraccount:" + USER_ACCOUNT + " userpassword:***" + " hostname:" + HOST_NAME + " servername:" + SERVICE_NAME);
        // TALK_SERVICE_STARTING is raised before binding TalkService. The SBOX and A/V flags are
        // reset because SystemStatus is static and may still hold values from an earlier instance.
        this.systemStatus.setStatus(StatusTag.TALK_SERVICE_STARTING, 1);
        bindService(new Intent(this, TalkService.class), mTalkConnection, BIND_AUTO_CREATE);
        this.systemStatus.setStatus(StatusTag.SBOX_REGISTERED, 0);
        this.systemStatus.setStatus(StatusTag.SBOX_ASK_DIDO_DETECTION, 0);
		/* Clear the Status, Talk A/V Frame when creating the XmppService. */
        this.systemStatus.setStatus(StatusTag.TALK_VIDEO_FRAME_TIMEOUT, 0);
        this.systemStatus.setStatus(StatusTag.TALK_AUDIO_FRAME_TIMEOUT, 0);
        // SecurityService is bound after the flags are reset; its Handler arrives later through
        // mSecurityConnection.
        bindService(new Intent(this, SecurityService.class), mSecurityConnection, BIND_AUTO_CREATE);

        // Background thread for CommandHandler; onDestroy quits its looper, which drops any
        // commands still queued.
        HandlerThread commandHandlerThread = new HandlerThread("XmppService",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        commandHandlerThread.start();


        // Registering for the connectivity action also delivers the current sticky connectivity
        // state, so a first check follows. Delivery is on the main thread, after onCreate returns,
        // by which time mCommandHandler below is set.
        registerReceiver();
        notificationType = NOTIFY_CLEAN;

        mCommandHandler = new CommandHandler(commandHandlerThread.getLooper());

            // Heartbeat: every 10 s, from now until onDestroy removes it, the activity is sent
            // XMPP_LOGIN or XMPP_OFFLINE with an empty reason, matching mXMPPConnectStatus.
            mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mXMPPConnectStatus) {
                    intent = new Intent("XMPP_LOGIN");
                    reason.putString("reason","");
                    intent.putExtras(reason);
                    sendBroadcast(intent);
                } else {
                    intent = new Intent("XMPP_OFFLINE");
                    reason.putString("reason","");
                    intent.putExtras(reason);
                    sendBroadcast(intent);
                }
                mHandler.postDelayed(this, 10000);
            }
        });
    }


    public void readConfig() {
        if(Debug) Log.e("[XmppService]","readConfig()");
        // No value is checked here; an empty account is caught later by startLogin and
        // XmppReconnect, which then do not log in. Example: account "a101", server "host" and
        // resource "r1" give USER_ADDRESS "a101@host/r1", DOOR_ADDRESS "<DoorAccount>@host" and
        // SUPER_XMPP_ADDRESS "superclient@host".
        USER_ACCOUNT	= MySettings.sharedInstance().getString("XMPPAccount");
        USER_PASSWORD	= USER_ACCOUNT;
        DOOR_ACCOUNT	= MySettings.sharedInstance().getString("DoorAccount");
        SBOX_ACCOUNT	= MySettings.sharedInstance().getString("SBOXAccount");
        XMPP_SERVER_IP	= MySettings.sharedInstance().getString("XMPPServer");
        XmppResource	= MySettings.sharedInstance().getString("XMPPResource");
        DEVICE_NICKNAME	= MySettings.sharedInstance().getString("UserNickname");
        // The host to dial and the XMPP service name are the same configured server value.
        HOST_NAME = SERVICE_NAME = XMPP_SERVER_IP;
        // USER_ADDRESS always contains a slash, which the token cases rely on when cutting out the
        // bare JID; the chat listener compares every sender with it to drop this device's own
        // messages.
        USER_ADDRESS = USER_ACCOUNT + "@" + XMPP_SERVER_IP + "/" + XmppResource;
        DOOR_ADDRESS = DOOR_ACCOUNT + "@" + XMPP_SERVER_IP;
        SBOX_ADDRESS = SBOX_ACCOUNT + "@" + XMPP_SERVER_IP;
        SUPER_XMPP_ADDRESS = "superclient@" + XMPP_SERVER_IP;
        ANYONE_XMPP_ADDRESS = USER_ACCOUNT + "@" + XMPP_SERVER_IP + "/qD3JcGF38q";
        CONFERENCE_ADDRESS = CONFERENCE_ACCOUNT + "@conference.203.0.113.1";
        // These names decide special callout handling: fixed display strings and house numbers,
        // and, for the police, building door, new building door and emergency intercom names, no
        // block-list check.
        POLICE_NAME = MySettings.sharedInstance().getString("PoliceName");
        POLICE_ADDRESS = MySettings.sharedInstance().getString("PoliceAddress");
        BUILDING_DOOR_NAME = MySettings.sharedInstance().getString("BuildingName");
        BUILDING_DOOR_ADDRESS = MySettings.sharedInstance().getString("BuildingAddress");
        NEW_BUILDING_DOOR_NAME = MySettings.sharedInstance().getString("NewBuildingName");
        EMERGENCY_INTERCOM_NAME = MySettings.sharedInstance().getString("EmergencyIntercomName");
        BUILDING_INTERCOM_NAME = MySettings.sharedInstance().getString("BuildingIntercomName");

        if(Debug) {
            Log.e("[XmppService]", "user account = " + USER_ACCOUNT);
            Log.e("[XmppService]", "user passwd = ***");
            Log.e("[XmppService]", "door address = " + DOOR_ADDRESS);
            Log.e("[XmppService]", "sbox address = " + SBOX_ADDRESS);
            Log.e("[XmppService]", "conference address = " + CONFERENCE_ADDRESS);
            Log.e("[XmppService]", "xmpp server ip = " + XMPP_SERVER_IP);
            // for talk service
            Log.e("[XmppService]", "user address = " + USER_ADDRESS);
            Log.e("[XmppService]", "door address = " + DOOR_ADDRESS);
            Log.e("[XmppService]", "sbox address = " + SBOX_ADDRESS);
            Log.e("[XmppService]", "conference address" + CONFERENCE_ADDRESS);
            Log.e("[XmppService]", "XMPP resource = " + XmppResource);
            Log.e("[XmppService]", "police name = " + MySettings.sharedInstance().getString("PoliceName"));
            Log.e("[XmppService]", "police address = " + MySettings.sharedInstance().getString("PoliceAddress"));
            Log.e("[XmppService]", "building name = " + MySettings.sharedInstance().getString("BuildingName"));
            Log.e("[XmppService]", "building address = " + MySettings.sharedInstance().getString("BuildingAddress"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(Debug)
            Log.d("[XmppService]","XmppService onStartCommand() executed");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Starting the SBOX register round is the only status request made after a login.
     */
    private void getSecurityStatus() {
        if (Debug) Log.e("[XmppService]", "getSecurityStatus");

        SBoxRegister();
    }


    /**
     * Each call starts its own thread. It builds a configuration from the current fields with TLS
     * disabled, disconnects a live connection and waits 2 s, creates and connects a new
     * connection, then logs in. Each connect failure kind broadcasts XMPP_OFFLINE with its own
     * reason; only connect plus login marks the service online, starts the SBOX register and CPMS
     * new-message rounds and cancels the pending reconnect run.
     */
    private void startLogin(final String username, final String password) {

        // An empty account stops here with reason "No Account", before any thread is started.
        if ("".equals(USER_ACCOUNT)) {
            intent = new Intent("XMPP_OFFLINE");
            reason.putString("reason", "No Account");
            intent.putExtras(reason);
            sendBroadcast(intent);
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                mConnectionConfiguration = XMPPTCPConnectionConfiguration.builder()
                        .setUsernameAndPassword(USER_ACCOUNT, USER_ACCOUNT)
                        .setServiceName(SERVICE_NAME)
                        .setHost(HOST_NAME)
                        .setPort(5222)
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                        .setDebuggerEnabled(false)
                        .setResource(XmppResource)
                        .build();

                // check old connection
                try {
                    if (mConnection.isConnected()) {
                        // disconnect
                        try {
                            // disconnect() only queues the close on an AsyncTask, so the 2 s sleep
                            // gives it time to run before the new connection replaces the field.
                            disconnect();
                            if(Debug) Log.d("[XmppService]","[Xmppservice] startConnect: disconnected");
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            if(Debug) Log.d("[XmppService]","[Xmppservice]?\u0080conn.disconnect() failed: " + e);
                        }
                    }
                } catch (Exception e) {
                    // mConnection may still be null on the first login
                }

                // The new connection replaces the static field before connecting, so other threads
                // see it while it is still connecting.
                mConnection = new XMPPTCPConnection(mConnectionConfiguration);
                // The listener's close callbacks clear mXMPPConnectStatus, which is what lets the
                // reconnect round log in again.
                mConnection.addConnectionListener(new XmppConnectionListener());

                boolean startConnected = false;
                try{
                    mConnection.connect();
                    startConnected = true;
                }
                catch (SmackException e) {
                    intent = new Intent("XMPP_OFFLINE");
                    reason.putString("reason", "Connection XMPP somewhere");
                    intent.putExtras(reason);
                    sendBroadcast(intent);
                    e.printStackTrace();
                    if(Debug)
                        Log.e("[XmppService]", "an error occurs somewhere else besides XMPP protocol level.");
                }
                catch (IOException e) {
                    intent = new Intent("XMPP_OFFLINE");
                    reason.putString("reason", "Connection I/O exception");
                    intent.putExtras(reason);
                    sendBroadcast(intent);
                    e.printStackTrace();
                    if(Debug)
                        Log.e("[XmppService]", " I/O exception of some sort has occurred. ");
                }
                catch (XMPPException e) {
                    intent = new Intent("XMPP_OFFLINE");
                    reason.putString("reason", "Connection XMPP protocal");
                    intent.putExtras(reason);
                    sendBroadcast(intent);
                    e.printStackTrace();
                    if(Debug)
                        Log.e("[XmppService]", "an error occurs on the XMPP protocol level.");
                }

                // && keeps connectionLogin from running when connect failed.
                if(startConnected && connectionLogin()) {
                    if(Debug)
                        Log.e("[XmppService]", "Connected");

                    //request all status
                    getSecurityStatus();

                    // getSecurityStatus ran first, so the register round's first run, on the main
                    // thread, may still see this false and wait 10 s before sending.
                    mXMPPConnectStatus = true;
                    intent = new Intent("XMPP_LOGIN");
                    reason.putString("reason", "");
                    intent.putExtras(reason);
                    sendBroadcast(intent);

                    // Cancels the queued reconnect run now that the connection is up; a run that
                    // still happened would stop anyway, since it acts only while
                    // mXMPPConnectStatus is false.
                    xmppConnectHandler.removeCallbacks(xmppReconnect);
                    // Each successful login starts a CPMS new-message round; an older round still
                    // queued removes and reposts whatever cpmsNewMessage holds when it
                    // reschedules, so the chains settle into one.
                    CPMSNewMessage();
                }
                else {
                    if(Debug)
                        Log.e("[XmppService]", "Unable to connect");
                }
            }
        }).start();
    }

    /**
     * Logs in on the already connected mConnection and sends an available presence. Any exception
     * marks the attempt failed: XMPP_OFFLINE with "Connection Login fail", then disconnect and
     * false. Success loads the roster and installs the chat listener, so incoming chats reach
     * MyChatMessageListener only on a logged-in connection.
     */
    private boolean connectionLogin() {
        try {
            mConnection.login();
            Presence presence = new Presence(Presence.Type.available);
            presence.setPriority(128);
            mConnection.sendStanza(presence);

        } catch (Exception e) {
            intent = new Intent("XMPP_OFFLINE");
            reason.putString("reason","Connection Login fail");
            intent.putExtras(reason);
            sendBroadcast(intent);
            loggedIn = false;
        }
        if (!loggedIn) {
            if(Debug)
                Log.e("[XmppService]","Unable to login");
            disconnect();
            loggedIn = true;
            return false;
        } else {
            loadFriendlist();
            createChatListener();
        }
        return true;
    }

    /**
     * Does nothing without a live connection. Otherwise the close runs on an AsyncTask and this
     * returns at once, so callers cannot assume the link is closed on return; mConnection is read
     * again when the task runs, not when it is queued.
     */
    private void disconnect() {
        if(mConnection != null && mConnection.isConnected()) {
            // disconnect off the main thread
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    mConnection.disconnect();
                    if(Debug)
                        Log.e("[XmppService]", "[Xmppservice] Connection disconnected");
                    return null;
                }
            }.execute();
        }
	}

    /* ---------------------------------------------------------------- */
    /* ------------------------ destory ------------------------------- */
    /* ---------------------------------------------------------------- */

    @Override
    public void onDestroy() {
        if(Debug)
            Log.d( "[XmppService]" , "XmppService onDestroy() executed");
        super.onDestroy();
        serviceAlive = false;
        mXmppService = null;
        // this instance's receiver, bindings, command thread, timers and rounds stop with it, so
        // the one restarted below runs alone
        destroyed = true;
        // The receiver was registered on the application context, so it must be unregistered on
        // the same context.
        getApplicationContext().unregisterReceiver(mIntentReceiver);
        unbindService(mTalkConnection);
        unbindService(mSecurityConnection);
        // Quitting the command looper drops queued commands and ends its thread; mCommandHandler
        // stays assigned until the next onCreate replaces it.
        mCommandHandler.getLooper().quit();
        // Cancels the five java.util.Timers.
        close();
        for (Handler rounds : new Handler[]{mHandler, xmppConnectHandler, sboxRegisterHandler, sboxStatusHandler,
                cpmsNewMessageHandler, cpmsLoginHandler, yalePollingHandler, smartHomePollingHandler})
            rounds.removeCallbacksAndMessages(null);
        // restart through BootReceiver 3 secs later
        Intent boot = new Intent(this, BootReceiver.class);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 1 and FLAG_UPDATE_CURRENT are shared with onTaskRemoved, so both arm the
        // same PendingIntent and a later set replaces an earlier alarm. From API 31 a mutability
        // flag is required, hence FLAG_IMMUTABLE there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000,
                    PendingIntent.getBroadcast(getApplicationContext(), 1, boot, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000,
                    PendingIntent.getBroadcast(getApplicationContext(), 1, boot, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

/**
 * Waits for the roster only when it is not loaded yet. Each failure kind broadcasts XMPP_OFFLINE
 * with its own reason and the method carries on, so the loops below may walk an empty roster; they
 * log only when Debug is set.
 */
private void loadFriendlist(){

	Roster roster = Roster.getInstanceFor(mConnection);
	if (!roster.isLoaded())
		try {
			roster.reloadAndWait();
		} catch (SmackException.NotLoggedInException e) {
			intent = new Intent("XMPP_OFFLINE");
			reason.putString("reason","Friendlist Not Login");
			intent.putExtras(reason);
			sendBroadcast(intent);		
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			intent = new Intent("XMPP_OFFLINE");
			reason.putString("reason","Friendlist Not Connect");
			intent.putExtras(reason);
			sendBroadcast(intent);		
			e.printStackTrace();
		} catch (InterruptedException e) {
			intent = new Intent("XMPP_OFFLINE");
			reason.putString("reason","Friendlist Interrupt Exception");
			intent.putExtras(reason);
			sendBroadcast(intent);		
			e.printStackTrace();
		}
        
	for(RosterGroup group : roster.getGroups()){
		if(Debug)Log.d("[XmppService]","group--"+group.getName());
	}
	for(RosterEntry entry : roster.getEntries()){
		if(Debug)Log.d("[XmppService]", "Roster--"+entry);
	}
      
}


/**
* 發出單一 Chat
* @param xmppAddr XMPP address
* @param xmppChat 聊天內容
* */
private void sendXmppMessage(String xmppAddr, String xmppChat) {

	// 將 xmppAddr 轉換為 JID
	String jid = "";	
	
	// A null connection returns before anything is sent; a connection that exists but is closed
	// shows up later as NotConnectedException in the send task.
	if(mConnection==null){
		if(Debug)Log.e("[XmppService]", "mXmppService.mConnection = null ");
		return;
	}

	// An address with "@" is used as given, resource included; a bare account gets "@" plus
	// XMPP_SERVER_IP, e.g. "door01" becomes "door01@host".
	if(xmppAddr.contains("@")){
		jid = xmppAddr;
	}
	else{
		jid = xmppAddr + "@" + XMPP_SERVER_IP;
	}

	// 發出 Chat 到 jid

	if(Debug)Log.e("[XmppService]", "!!! "+jid);
	if(Debug)Log.e("[XmppService]", "!!! "+xmppChat);

	// createChat makes a new Chat for every send, each bound to the shared listener, so replies on
	// that chat's thread reach processMessage too.
	ChatManager chatManager = ChatManager.getInstanceFor(mConnection);
	if (mChatMessageListener == null) {
		mChatMessageListener = new MyChatMessageListener();
	}
	final Chat newChat = chatManager.createChat(jid,mChatMessageListener);	
	final org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
	message.setBody(xmppChat);
	// 結果未使用；訊息少於 13 字元時會拋出例外
	xmppChat.substring(11,13);

	// Recorded before the send runs, so it names the target even if the send then fails.
	mLastCommandReceiver = jid;

	// 發送中
	new AsyncTask<Void, Void, Long>(){
		// Sending runs on an AsyncTask worker, off the caller's thread. NotConnectedException
		// clears mXMPPConnectStatus so the reconnect round logs in again; onPostExecute only logs
		// the 1/0 result.
		@Override
		protected Long doInBackground(Void... params) {
			try {
				newChat.sendMessage(message);
				return (long) 1;
			} catch (SmackException.NotConnectedException e) {
				if(Debug)Log.e("[XmppService]", "Unable to send chat: " + e.getMessage());
				mXMPPConnectStatus = false;
				return (long) 0;

			}
		}

		@Override
		protected void onPostExecute(Long result) {
			if(result == 1) {
				if(Debug)Log.e("[XmppService]", "sent!");
			}
			else {
				if(Debug)Log.e("[XmppService]", "Unable to send");
			}
		}
	}.execute();

}


/**
 * setNormalIncluded(false) keeps messages of type normal from opening chats. Each chat the remote
 * side starts gets a fresh MyChatMessageListener; chats created locally already carry the listener
 * from createChat. Every login installs this on its own connection's ChatManager.
 */
private void createChatListener(){
	if(mConnection!=null){
		ChatManager chatManager = ChatManager.getInstanceFor(mConnection);
		chatManager.setNormalIncluded(false);
		chatManager.addChatListener( new ChatManagerListener(){
			@Override
			public void chatCreated(Chat aChat, boolean local)
			{
				if(local == false)
				{
					mChatMessageListener = new MyChatMessageListener();
					aChat.addMessageListener(mChatMessageListener);
					if(Debug)Log.e("[XmppService]", "ChatListener created");
				}

			}
		});
	}
}


/**
* 發送訊息給所有人
* @param chat_message 要發的訊息
* */
private void sendGroupMessage(String chat_message){
	if(Debug)Log.e("[XmppService]", "chat_message = "+chat_message);
	// While offline the message is dropped and the activity is told XMPP_OFFLINE instead.
	if(!mXMPPConnectStatus) {
		if(Debug)Log.e("[XmppService]", "************ XMPP Disconnect !");
		intent = new Intent("XMPP_OFFLINE");
		reason.putString("reason","");
		intent.putExtras(reason);
		sendBroadcast(intent);	

		
		return;
	}

	// Sent to this account's bare address, with no resource.
	String xmppAddr = USER_ACCOUNT + "@" + XMPP_SERVER_IP;

	sendXmppMessage(xmppAddr, chat_message);
}

/**
* 發送訊息給特定 xmpp user 
* @param xmppAddr 特定 user
* @param pushMessage 要發的訊息
* */
private void sendGroupMessage(String xmppAddr, String pushMessage){  

	// Null targets are dropped; this happens, for example, when a hang-up runs before any callout
	// has set callout_callee or callerXmppFix.
	if(xmppAddr == null) {
		if(Debug)Log.e("[XmppService]", "[sendGroupMessage] xmppAddr = null");
		return;
	}

	// The target is made a bare JID: "@server" is added if missing and any resource cut off, e.g.
	// "guard1" becomes "guard1@host" and "guard1@host/r" becomes "guard1@host". The connection
	// flag is not checked in this form.
	if (!xmppAddr.contains("@")) xmppAddr = xmppAddr + "@" + XMPP_SERVER_IP;

	if (xmppAddr.contains("/")) xmppAddr = xmppAddr.substring(0, xmppAddr.indexOf("/"));

	sendXmppMessage(xmppAddr, pushMessage);

	// Every message except one addressed to the configured PoliceAddress is copied to the
	// superclient account; the compare is an exact match against the bare address built above.
	if (!MySettings.sharedInstance().getString("PoliceAddress").equals(xmppAddr)) {
		if(Debug)Log.e("[XmppService]", "[sendGroupMessage] send to super client");
		sendXmppMessage(SUPER_XMPP_ADDRESS, pushMessage);
	}
}

/**
 * Fresh when the message carries no urn:xmpp:delay stamp or its stamp is less than 10 s old;
 * otherwise stale. Example: a stamp 12 s old gives 12000, not below 10000, so the result is true.
 */
private boolean isMessageOutdated(String from, org.jivesoftware.smack.packet.Message message) {
	// Outdated message (like from history) must be ignored
	// Instant message must be processed

	DelayInformation delay = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
	if (delay == null) return false;

	Date currentTime = new Date(System.currentTimeMillis());
	Date messageTime = delay.getStamp();

	Long nowMS = currentTime.getTime();
	Long msgMS = messageTime.getTime();
	if (nowMS - msgMS < 10 * 1000) {
		if(Debug)Log.d("[XmppService]", "[" + from + "] Received instant message : " + message.getBody());
		if(Debug)Log.d("[XmppService]", "[" + from + "] Mssage time : " + msgMS);
		return false;
	}

	if(Debug)Log.d("[XmppService]", "[" + from + "] Received stale message : " + message.getBody());
	if(Debug)Log.d("[XmppService]", "[" + from + "] Message time : " + msgMS);

	return true;
}

@Override
public void onTaskRemoved(Intent rootIntent) {
	// Called when the user removes the task. Nothing is stopped here; the static instance
	// reference is cleared and the same 3 s BootReceiver alarm as in onDestroy is armed, request
	// code 1, so both calls share one PendingIntent.
	if(Debug)Log.e("[XmppService]", "onTaskRemoved");
	super.onTaskRemoved(rootIntent);
	mXmppService=null;
	Intent restartServiceIntent = new Intent(this,BootReceiver.class);        
	AlarmManager alarmService =(AlarmManager) getSystemService(ALARM_SERVICE);

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, PendingIntent.getBroadcast(this, 1, restartServiceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
	}
	else
		alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, PendingIntent.getBroadcast(this, 1, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
}

private boolean executeCommand(){
	if(Debug)System.out.println("executeCommand");
	Runtime.getRuntime();

	if(DEMO) {
	}
	return true;
}

private void registerReceiver() {
	// The filter takes the connectivity change plus XMPP_ALIVE and XMPP_DISCONNECT. With a null
	// scheduler, onReceive runs on the main thread.
	IntentFilter netSysCmdFilter = new IntentFilter();
	netSysCmdFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	netSysCmdFilter.addAction("XMPP_ALIVE");
	netSysCmdFilter.addAction("XMPP_DISCONNECT");
	getApplicationContext().registerReceiver(mIntentReceiver, netSysCmdFilter, null, null);
}

public void executeTask(TaskTag tag, int delay) {
	switch(tag){
		case CPMS_REGISTER:

			break;
		case CPMS_ALIVE:

			break;
		case CPMS_NEWMESSAGE:

			break;
		case OUTDOOR_ALIVE:    	    

			break;
		case OUTDOOR_CONNECT:   

			break;
		case SIP_CONNECT:

			break;
		case SIPSERVER_ALIVE:

			break;
	}
}
public void close(){
	timerXmppConnect.cancel();
	timerSBOXRegister.cancel();
	timerSBOXStatus.cancel();
	timerCPMSNewMessage.cancel();
	timerCPMSCheck.cancel();
}

public boolean isPermissionGet(){
    // Reads the usage-stats app-op for this package's uid. Only MODE_ALLOWED counts; MODE_DEFAULT,
    // MODE_IGNORED and MODE_ERRORED give false, as does every device below API 21.
    if (Build.VERSION.SDK_INT >= 21) {
        AppOpsManager aom = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = aom.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(),getPackageName());
        boolean granted = (mode == AppOpsManager.MODE_ALLOWED);
        return granted;
    } else {
        return false;
    }
}
/**
* XMPP 連線
* */  
public void XmppReconnect() {
// Each call replaces the xmppReconnect runnable and posts it at once on the main-thread
// xmppConnectHandler. A run does nothing and schedules nothing while the network is down or the
// connection is up. While the CPMS check has failed it only retries every 10 s. Otherwise, with a
// non-empty account, it calls startLogin at most once per 4 s and checks again every 5 s; an empty
// account ends the round.
if(Debug)Log.e("[XmppService]","XmppReconnect");

xmppReconnect = new Runnable() {
	@Override
	public void run() {

		if(mNetworkState) {
			if(!mXMPPConnectStatus) {

				if(mCPMSCheckFail) {
					if(Debug)Log.e("[XmppService]", "XmppReconnect cpmsfail retry 10 secs");
					xmppConnectHandler.removeCallbacks(xmppReconnect);
					xmppConnectHandler.postDelayed(xmppReconnect, 10000);

				}else{
					if(!"".equals(USER_ACCOUNT)){
						xmppConnectCurrent = System.currentTimeMillis();
						// Example: runs at 0 s and 5 s both pass the 4 s gap (5000 > 4000), so a
						// login starts on each run until one succeeds.
						if(xmppConnectCurrent - xmppConnectPrevious > 4000) {
							if(Debug)Log.e("[XmppService]", "XmppReconnect cpms ok, try to login, account = "+USER_ACCOUNT);

							startLogin(USER_ACCOUNT,USER_PASSWORD);							


							xmppConnectPrevious = xmppConnectCurrent;
						}

						// Removing before posting keeps one queued copy of the current runnable;
						// an older runnable still queued removes and reposts the newest one
						// instead of itself, so repeated XmppReconnect calls settle into one
						// chain.
						xmppConnectHandler.removeCallbacks(xmppReconnect);
						xmppConnectHandler.postDelayed(xmppReconnect,5000);
					}
				}
			}
		}
	}
};
xmppConnectHandler.post(xmppReconnect);  

}

/**
 * SBOX REGISTER
 * */
public void SBoxRegister() {
	if(Debug)Log.e("[XmppService]", "SBOX register");
	// Each call replaces the runnable and posts it at once. A run waits 5 s at a time until
	// securityHandler exists, then checks every 10 s: while logged in and SBOX_REGISTERED is 0, it
	// asks SecurityService for SBOX_REGISTER at most once per 5 s. It keeps running after
	// registration until onDestroy clears its Handler, so a later reset of the flag, as SBoxStatus
	// does after 60 s of silence, brings a new register request.
	sboxRegister = new Runnable() {
		@Override
		public void run() {

			if(securityHandler == null){

				if(Debug)Log.e("[XmppService]", "SBOX register security service not ready");
				sboxRegisterHandler.removeCallbacks(sboxRegister);
				sboxRegisterHandler.postDelayed(sboxRegister,5000);

			}else{
				if(mXMPPConnectStatus){
					if(systemStatus.getStatus(StatusTag.SBOX_REGISTERED) == 0){
						sBoxRegisterCurrent = System.currentTimeMillis();
						if(sBoxRegisterCurrent - sBoxRegisterPrevious > 5000) {
							if(Debug)Log.e("[XmppService]", "SBOX register runnable send register");

							Message.obtain(securityHandler,Command.SBOX_REGISTER.ordinal()).sendToTarget();

							sBoxRegisterPrevious = sBoxRegisterCurrent;
						}

						sboxRegisterHandler.removeCallbacks(sboxRegister);
						sboxRegisterHandler.postDelayed(sboxRegister,10000);

					}else{
						sboxRegisterHandler.removeCallbacks(sboxRegister);
						sboxRegisterHandler.postDelayed(sboxRegister,10000);
					}

				}else{
					if(Debug)Log.e("[XmppService]", "SBOX register runnable xmpp not login");
					sboxRegisterHandler.removeCallbacks(sboxRegister);
					sboxRegisterHandler.postDelayed(sboxRegister,10000);

				}
			}
		}
	};

	sboxRegisterHandler.post(sboxRegister);
}

public void SBoxStatus() {
	if(Debug)Log.e("[XmppService]", "SBOX status");

	if(Debug){
		Log.e("sbox registered",Integer.toString(systemStatus.getStatus(StatusTag.SBOX_REGISTERED)));
		Log.e("sbox alive",Integer.toString(systemStatus.getStatus(StatusTag.SBOX_ALIVE)));
	}
	sboxStatus = new Runnable() {
		@Override
		public void run() {
			// Time since the last SBOX_REGISTER or SBOX_STATUS reply stamped previousTime, in
			// whole seconds by floor; e.g. 61500 ms gives 61.
			currentTime = new Date(System.currentTimeMillis());

			Long diff = currentTime.getTime() - previousTime.getTime();

			double minute=Math.floor((double)diff/60000);
			int second = (int) Math.floor((double)diff/1000);

			if(Debug)Log.e("[XmppService]","second = "+Integer.toString(second));

			// More than 60 s without a reply marks the SBOX unregistered and not alive, broadcasts
			// SECURITY_OFFLINE and checks again in 15 s; the register round then asks again,
			// because SBOX_REGISTERED is 0.
			if(second > 60){

				if(Debug)Log.e("[XmppService]","sbox status exceed 20 secs");

				systemStatus.setStatus(StatusTag.SBOX_REGISTERED,0);
				systemStatus.setStatus(StatusTag.SBOX_ALIVE,0);

				intent = new Intent("SECURITY_OFFLINE");
				XmppService.this.sendBroadcast(intent);	

				sboxStatusHandler.removeCallbacks(sboxStatus);
				sboxStatusHandler.postDelayed(sboxStatus,15000);

			}
			else{
				if(securityHandler == null){

					if(Debug)Log.e("[XmppService]", "sbox status security handler not ready");
					sboxStatusHandler.removeCallbacks(sboxStatus);
					sboxStatusHandler.postDelayed(sboxStatus,10000);

				}else {
					// While registered and logged in, SBOX_STATUS is requested at most once per 9
					// s and the round repeats every 30 s; each reply refreshes previousTime and so
					// keeps the 60 s limit from being reached.
					if (systemStatus.getStatus(StatusTag.SBOX_REGISTERED) == 1){            
						if(mXMPPConnectStatus) {
							sBoxStatusCurrent = System.currentTimeMillis();
							if(sBoxStatusCurrent - sBoxStatusPrevious > 9000) {
								if(Debug)Log.e("[XmppService]", "sbox status, sbox registered, xmppconnect = true");

								Message.obtain(securityHandler, Command.SBOX_STATUS.ordinal()).sendToTarget();

								sBoxStatusPrevious = sBoxStatusCurrent;
							}
						}
						sboxStatusHandler.removeCallbacks(sboxStatus);
						sboxStatusHandler.postDelayed(sboxStatus,30000);

					}else{
						sboxStatusHandler.removeCallbacks(sboxStatus);
						sboxStatusHandler.postDelayed(sboxStatus,30000);
					}
				}
			}
		}
	};

	// Every SBOX_REGISTER reply calls SBoxStatus again; an older queued runnable removes and
	// reposts the newest one, so the chains collapse into one.
	sboxStatusHandler.post(sboxStatus);
}


public static enum TaskTag {
	CPMS_REGISTER,
	CPMS_ALIVE,
	CPMS_NEWMESSAGE,
	OUTDOOR_CONNECT,
	OUTDOOR_ALIVE,
	SIP_CONNECT,
	SIPSERVER_ALIVE,
	XMPP_CONNECT,
	XMPPSERVER_ALIVE,
	SBOX_REGISTER,
	SBOX_STATUS;
}

    public void CPMSNewMessage() {
        // Round on the main-thread cpmsNewMessageHandler, every 10 s, or 30 s while the CPMS check
        // has failed. It asks only while the activity is resumed and the connection is up, at most
        // once per 9 s, by posting CPMS_ASK_NEWMESSAGE to the command thread, which sends it to
        // the superclient account; the reply updates the badge and the CPMS_NEW_MESSAGE flag.
        if (Debug)  Log.e("[XmppService]", "CPMS new message");
        cpmsNewMessage = new Runnable() {
            @Override
            public void run() {
                // activity status 3: activity is in the foreground
                if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                    if (mCPMSCheckFail) {
                        if (Debug) Log.e("[XmppService]", "CPMS new message, CPMS check fail");
                        cpmsNewMessageHandler.removeCallbacks(cpmsNewMessage);
                        cpmsNewMessageHandler.postDelayed(cpmsNewMessage, 30000L);
                    }
                    else {
                        if (mXMPPConnectStatus) {
                            CPMSNewMessageCurrent = System.currentTimeMillis();
                            if (CPMSNewMessageCurrent - CPMSNewMessagePrevious > 9000L) {
                                if (Debug)
                                    Log.e("[XmppService]", "CPMS new message, send xmpp ask command");
                                Message.obtain(mCommandHandler, Command.CPMS_ASK_NEWMESSAGE.ordinal())
                                        .sendToTarget();
                                CPMSNewMessagePrevious = CPMSNewMessageCurrent;
                            }
                        }
                        cpmsNewMessageHandler.removeCallbacks(cpmsNewMessage);
                        cpmsNewMessageHandler.postDelayed(cpmsNewMessage, 10000L);
                    }
                }
                else {
                    if (Debug) Log.e("[XmppService]", "CPMS new message, activity not in foreground");
                    cpmsNewMessageHandler.removeCallbacks(cpmsNewMessage);
                    cpmsNewMessageHandler.postDelayed(cpmsNewMessage, 10000L);
                }
            }
        };
        cpmsNewMessageHandler.post(cpmsNewMessage);
    }

    public void CPMSLoginCheck(){
        // Round that logs in to the CPMS web server. While monitoring, ringing or talking it only
        // waits 10 s. Otherwise it starts a checkCPMS task at most once per 9 s and schedules the
        // next run: 10 s after a failure, 60 s after success.
        if (Debug)  Log.e("[XmppService]", "CPMS login check");
        cpmsLoginCheck = new Runnable() {
                @Override
                public void run() {
                    if (systemStatus != null) {
                        if (systemStatus.getStatus(StatusTag.MONITORING) == 1 || systemStatus.getStatus(StatusTag.TALK_RINGING) == 1 || systemStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
                            // keep current cpms status, check again later
                            if (Debug) Log.e("[XmppService]", "CPMS check after 10 secs when talking... etc.");
                            cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
                            cpmsLoginHandler.postDelayed(cpmsLoginCheck, 10000L);
                        }
                        else{
                            CPMSLoginCheckCurrent = System.currentTimeMillis();
                            if (CPMSLoginCheckCurrent - CPMSLoginCheckPrevious > 9000L) {
                                new checkCPMS().execute(
                                        new String[]{
                                                MySettings.sharedInstance().getString("CPMSDomain"),
                                                MySettings.sharedInstance().getString("CPMSAccount"),
                                                MySettings.sharedInstance().getString("CPMSPassword")
                                        });
                                if (Debug) Log.e("[XmppService]", "mCPMSCheckFail = " + mCPMSCheckFail);
                                CPMSLoginCheckPrevious = CPMSLoginCheckCurrent;
                            }

                            // checkCPMS has not finished yet: its onPostExecute runs on this same
                            // main thread after this run returns, so mCPMSCheckFail and CPMS_ALIVE
                            // here come from the previous check.
                            if (mCPMSCheckFail) {
                                if (Debug) Log.e("[XmppService]", "CPMS check not success for net workissue");
                                cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
                                cpmsLoginHandler.postDelayed(cpmsLoginCheck, 10000L);
                            } else {
                                if (systemStatus.getStatus(StatusTag.CPMS_ALIVE) == 0) {
                                    if (Debug) Log.e("[XmppService]", "CPMS check not success for net workissue");
                                    cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
                                    cpmsLoginHandler.postDelayed(cpmsLoginCheck, 10000L);
                                } else {
                                    if (Debug) Log.e("[XmppService]", "CPMS check success");
                                    cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
                                    cpmsLoginHandler.postDelayed(cpmsLoginCheck, 60000L);
                                }
                            }
                        }
                    }
                }
            };
        // Removing first keeps a repeated CPMSLoginCheck call from leaving two queued runs of the
        // current runnable.
        cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
        cpmsLoginHandler.post(cpmsLoginCheck);
    }


    private void startMyOwnForeground(){
        // Posts the ongoing notification that foreground running needs. Channel "WORLDCONNECT" is
        // created with high importance; creating a channel whose ID already exists does not make a
        // second one. startForeground needs a non-zero ID, here 2.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(this.getApplicationContext())
                .setSmallIcon(R.drawable.ic_notification_white)
                .setColor(resources.getColor(R.color.notification_icon_color))
                .setContentTitle(resources.getString(R.string.background_notify_message))
                .setContentText(resources.getString(R.string.background_notify_message));

        String NOTIFICATION_CHANNEL_ID = "WORLDCONNECT";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SERVICE RUNNING", NotificationManager.IMPORTANCE_HIGH);
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = builder.build();

        startForeground(2, notification);
    }

    /**
     * Takes {domain, account, password} as one String[] and returns 1 when the server answers
     * "result":"OK", else 0. doInBackground also updates the reset-password state and, on
     * failures, the networkIssue fields that onPostExecute then reads on the main thread.
     */
    class checkCPMS extends AsyncTask <String[], Void, Integer>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String[]... params) {

            int cpmsCpmsAlive = 0;

            cpmsDomain = params[0][0].toString();
            userAccount = params[0][1].toString();
            userPasswd = params[0][2].toString();

            // Plain HTTP POST of {"LoginID":…,"Password":…} as JSON to /IndoorSet/WConnectLogin on
            // the CPMS domain, with 5 s connect and read timeouts.
            String urlConnect = "http://" + cpmsDomain + "/IndoorSet/WConnectLogin";
            JSONObject jsonObject = new JSONObject();
            HttpURLConnection client = null;

            try {
                jsonObject.put("LoginID", userAccount);
                jsonObject.put("Password", userPasswd);

                URL url = new URL(urlConnect);
                client = (HttpURLConnection)url.openConnection();
                client.setConnectTimeout(5000);
                client.setReadTimeout(5000);
                client.setDoOutput(true);
                client.setDoInput(true);
                client.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestMethod("POST");

                if (Debug) Log.e("[XmppService]", "Register to CPMS server.");

                OutputStreamWriter outStream = new OutputStreamWriter(client.getOutputStream());
                outStream.write(jsonObject.toString());
                outStream.flush();
                outStream.close();

                // getInputStream throws an IOException on an HTTP error status, which lands in the
                // IOException branch.
                InputStream inStream = client.getInputStream();

                BufferedReader reader = new BufferedReader (new InputStreamReader(inStream));
                StringBuilder builder = new StringBuilder();

                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();

                if (Debug) Log.e("[XmppService]", "Received response = " + builder);

                JSONObject json = new JSONObject (builder.toString());
                // A reply without "result" throws JSONException, which is counted as a network
                // issue.
                cpmsAck = json.getString("result");

                // needresetpwd of 1 means a reset is needed; any other value, or no field, means
                // not. The result is stored as CPMSNeedResetPWD, which makes the chat listener
                // drop every command except NEW_PASSWD_CPMS.
                if(json.has("needresetpwd")){
                    needResetPwd = (json.getInt("needresetpwd") == 1);
                }else{
                    needResetPwd = false;
                }

                // Only a change from needing a reset to not needing one raises the menu refresh:
                // true then false gives one REFRESH_SETTING_BUTTON_MENU, false then false gives
                // none.
                if(preNeedResetPwdStatus && !needResetPwd)
                    needRefreshSettingButtonMenu = true;
                else
                    needRefreshSettingButtonMenu = false;

                preNeedResetPwdStatus = needResetPwd;

                MySettings.sharedInstance().putBoolean("CPMSNeedResetPWD", needResetPwd);

                if (Debug)  Log.e("[XmppService]", "cpmsACK = " + cpmsAck);
                if (cpmsAck.equals("OK")) cpmsCpmsAlive = 1;

                //send broadcast
                if(needRefreshSettingButtonMenu){
                    Intent loginBroadcast = new Intent("REFRESH_SETTING_BUTTON_MENU");
                    sendBroadcast(loginBroadcast);
                    needRefreshSettingButtonMenu = false;
                }
            }
            catch (JSONException e) {
                networkIssue = true;
                if (Debug)   Log.e("[XmppService]", "register CPMS json error");
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e) {
                networkIssue = true;
                if (Debug)   Log.e("[XmppService]", "register CPMS json encoding error");
                e.printStackTrace();
            }
            catch (IOException e) {
                networkIssue = true;
                if (Debug)   Log.e("[XmppService]", "register CPMS IO error");
                Runtime runtime = Runtime.getRuntime();
                Process process;
                try {
                    // One ping to the PingServer setting tells whether this device itself reaches
                    // the network; exit status 0 means a reply came back.
                    process = runtime.exec("/system/bin/ping -c 1 " + MySettings.sharedInstance().getString("PingServer", "203.0.113.1"));
                    int mExitValue = process.waitFor();
                    System.out.println(" mExitValue " + mExitValue);
                    if (mExitValue == 0) {
                        process.destroy();
                        selfNetworkAlive = true;
                    } else if (Debug) Log.e("[XmppService]", "PING ERROR");
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    if (Debug) Log.e("[XmppService]", "PING ERROR interrupt");
                } catch (IOException e1) {
                    e1.printStackTrace();
                    if (Debug) Log.e("[XmppService]", "PING ERROR cpms network issue");
                }
                // The reason text is picked from the exception message: timeouts first, then
                // hostname errors split by the ping result, then a general failure.
                if(e.getMessage().toString().contains("ETIMEDOUT")) {
                    networkIssueReason = "連線逾時";
                }
                else if(e.getMessage().toString().contains("Timeout")){
                    networkIssueReason = "連線逾時";
                }else if(e.getMessage().toString().contains("hostname")){
                    if (selfNetworkAlive) {
                        networkIssueReason = "要求逾時";
                    }
                    else networkIssueReason = "目前不允許數據連線";
                }else{
                    networkIssueReason = "連線失敗";
                }
                e.printStackTrace();
            } finally {
                if (client != null) client.disconnect();
            }

            return cpmsCpmsAlive;
        }

        @Override
        protected void onPostExecute(Integer cpmsCpmsAlive) {
            // 0 with networkIssue (an I/O, encoding or JSON failure): flags reset and
            // mCPMSCheckFail stays false, leaving XMPP reconnection free. 0 without it: the server
            // refused, so CPMSFail is stored, CPMS_CHECK_FAIL goes out only on the first refusal,
            // the XMPP connection is dropped unless a password reset is pending, and
            // mCPMSCheckFail then blocks XMPP logins. 1: CPMS alive, both fail markers cleared.
            if (cpmsCpmsAlive == 0) {
                if (networkIssue) {
                    networkIssue = false;
                    selfNetworkAlive = false;
                    mCPMSCheckFail = false;
                    systemStatus.setStatus(StatusTag.CPMS_ALIVE, 0);
                    Intent cpmsNetworkFail = new Intent("CPMS_NETWORK_FAIL");
                    sendBroadcast(cpmsNetworkFail);
                }
                else {
                    systemStatus.setStatus(StatusTag.CPMS_ALIVE, 0);
                    if (Debug) Log.e("[XmppService]", "CPMSCheckFail = " + mCPMSCheckFail);
                    MySettings.sharedInstance().putBoolean("CPMSFail", true);
                    Intent intent = new Intent("CPMS_NETWORK_FAIL");
                    sendBroadcast(intent);
                    if (!mCPMSCheckFail) {
                        Intent CPMSCheckFail = new Intent("CPMS_CHECK_FAIL");
                        sendBroadcast(CPMSCheckFail);
                    }
                    if (!needResetPwd) {
                        // XMPP_LOGOUT starts a disconnect from the command thread; with
                        // mCPMSCheckFail set just after, the reconnect round will not log back in.
                        cpmsMsg = Message.obtain(mCommandHandler, Command.XMPP_LOGOUT.ordinal());
                        cpmsMsg.sendToTarget();
                    }
                    mCPMSCheckFail = true;
                }
            }
            else {
                systemStatus.setStatus(StatusTag.CPMS_ALIVE, 1);
                mCPMSCheckFail = false;
                MySettings.sharedInstance().putBoolean("CPMSFail", false);
            }
            super.onPostExecute(cpmsCpmsAlive);
        }
    }

    /**
     * Smack connection callbacks. Both close callbacks mark the service offline, broadcast
     * XMPP_OFFLINE with an empty reason and call disconnect, which does nothing once the
     * connection is closed. The reconnection callbacks only log.
     */
    private class XmppConnectionListener implements ConnectionListener {

        @Override
        public void connected(final XMPPConnection connection) {
            Log.d("[XmppService]", "[Xmppservice] Connected.");
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            if (Debug)  Log.d("[XmppService]", "[Xmppservice] login.");
        }

        @Override
        public void connectionClosed() {
            if (Debug)  Log.e("[XmppService]", "connectionClosed");
            mXMPPConnectStatus = false;
            intent = new Intent("XMPP_OFFLINE");
            reason.putString("reason", "");
            intent.putExtras(reason);
            sendBroadcast(intent);
            disconnect();
        }
        @Override
        public void connectionClosedOnError(Exception e) {
            if (Debug)  Log.e("[XmppService]", "connectionClosedOnError");
            if (Debug)  Log.e("[XmppService]", e.toString());
            mXMPPConnectStatus = false;
            intent = new Intent("XMPP_OFFLINE");
            reason.putString("reason", "");
            intent.putExtras(reason);
            sendBroadcast(intent);
            disconnect();
        }
        @Override
        public void reconnectionSuccessful() {
            if (Debug)  Log.d("[XmppService]", "[Xmppservice] Successfully reconnected to the XMPP server.");
        }
        @Override
        public void reconnectingIn(int seconds) {
            if (Debug)  Log.d("[XmppService]", "[Xmppservice] Reconnecting in " + seconds + " seconds.");
        }
        @Override
        public void reconnectionFailed(Exception e) {
            if (Debug)  Log.d("[XmppService]", "[Xmppservice] Failed to reconnect to the XMPP server.");
        }
    }

    private class MyChatMessageListener implements ChatMessageListener {

        @Override
        public void processMessage(Chat chat, final org.jivesoftware.smack.packet.Message message) {
            // Called on a Smack thread for each message of a chat. It returns early only when app
            // notifications are off, activityStatus is ACTIVITY_STATUS_ONRESUME and
            // MyFirebaseMessagingService.isAppAtForeground() is false, all three at once.
            if(message!=null){
                // 系統通知關閉 + APP 不在前景時，不處理 XMPP 訊息，return
                if(isSystemNotificationEnabled() == false &&
                   XmppService.activityStatus == ACTIVITY_STATUS_ONRESUME &&
                   MyFirebaseMessagingService.isAppAtForeground() == false){
                    return;
                }
            } else {
                return;
            }

            Bundle b;
            Bundle b2;
            // Sender split: "door01@host/SBox1" gives callerXmppId "door01@host", callerName
            // "door01" and senderXmppResource "SBox1". A sender without a slash or "@" makes
            // substring throw here, before any command is handled.
            String contactName = message.getFrom();
            String messageBody = message.getBody();
            callerXmppId = contactName.substring(0, contactName.indexOf("/"));
            String callerName = callerXmppId.substring(0, callerXmppId.indexOf("@"));
            senderXmppResource = contactName.substring(contactName.indexOf("/") + 1, contactName.length());

            // Only this exact device, same resource, is ignored; other devices logged in on the
            // same account pass.
            if (contactName.equals(USER_ADDRESS)) {
                if (Debug) {
                    Log.e("[XmppService]", "received self message");
                }
                return;
            }
            if (Debug) {
                Log.e("[XmppService]", "senderResource = " + senderXmppResource);
            }
            b = new Bundle();
            String strDate = "";
            Date currentTime = new Date(System.currentTimeMillis());
            // The delay stamp only affects logging here; delayed and live messages are handled
            // alike below.
            DelayInformation inf = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
            try {
                Date stamp = inf.getStamp();
                Date sTime = new Date(stamp.getTime());
                strDate = "" + sTime;
                Long sTimeInMilli = sTime.getTime() ;
                Long cTimeInMilli = currentTime.getTime();
                if (Debug) {
                    Log.d("[XmppService]", "[GroupChatMsgListener] Sender:" + contactName);
                }
                if (((cTimeInMilli - sTimeInMilli) < 10000) && Debug) {
                    Log.d("[XmppService]", "[GroupChatMsgListener] " + strDate + " received message : " + messageBody);
                }
            } catch (NullPointerException e) {
                // no delay information: the message is an instant one
                if (Debug) {
                    Log.d("[XmppService]", "[GroupChatMsgListener] " + currentTime + " received instant message : " + messageBody);
                }
            }
            SocketCommand sc = new SocketCommand();
            SocketCommand sc_ack = new SocketCommand();
            try {
                // Any exception while parsing is printed and swallowed, and the switch below still
                // runs on whatever the parse left in the command object.
                sc.parseJson(new JSONObject(messageBody));

                if (contactName == null) {
                    if (Debug) {
                        Log.e("[XmppService]", "mChatSender == null");
                    }
                }
                if (contactName != null) {
                    if (contactName.equals(USER_ADDRESS)) {
                        if (Debug) {
                            Log.e("[XmppService]", "self message");
                        }
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (Debug) {
                Log.e("[XmppService]", "$$$ command = " + sc.command);
            }

            // XMPP_COMMAND 只有 Debug 模式才會送
            if (Debug == true) {
                Bundle b_xmpp_command = new Bundle();
                b_xmpp_command.putString("command", SocketCommand.CommandCode.getById(sc.command.ordinal()));
                b_xmpp_command.putString("sender", contactName);
                Intent send_xmpp_command_Intent = new Intent("XMPP_COMMAND");
                send_xmpp_command_Intent.putExtras(b_xmpp_command);
                sendBroadcast(send_xmpp_command_Intent);
            }

            // While CPMSNeedResetPWD is stored true, every command except NEW_PASSWD_CPMS is
            // dropped, so the device ignores the server until the password is changed.
            if(MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")) {
                if(sc.command.ordinal() != SocketCommand.CommandCode.NEW_PASSWD_CPMS.ordinal()) {

                    if(Debug) {
                        Log.e("[XmppService]", "NeedChangePWD "+MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD"));
                        Log.e("[XmppService]", "XMPP Command "+sc.command.name());
                    }

                    return;
                }
            }

            // Each security case passes DiDo.loadDevices only the name, status or monitoring parts
            // its command carries, and null for the rest.
            DiDo dido = DiDo.getInstance();
            switch (sc.command) {
                case DIDO_TRIGGER:
                    // Acted on only from an SBox resource; devices are loaded in every such case,
                    // but the alarm broadcast and the sound flag happen only while the activity is
                    // resumed.
                    if (senderXmppResource.contains("SBox")) {
                        dido.loadDevices(sc.didoName, sc.didoStatus, null);
                        if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                            if (Debug) {
                                Log.e("[XmppService]", "**** get Security trigger");
                            }
                            b.putString("DeviceStatus", messageBody);
                            intent = new Intent("SECURITY_TRIGGER");
                            intent.putExtras(b);
                            XmppService.this.sendBroadcast(intent);
                            needTriggerSound = true;
                        }
                    }
                    break;
                case DIDO_DETECTION:
                    if (Debug) {
                        Log.e("[XmppService]", "get Dido response = " + sc.DIDODetection);
                    }
                    // Only an answer the service asked for counts: the flag is cleared and the
                    // timer stopped first, then nothing is broadcast when the stored "modified"
                    // setting is true or no detection data came back.
                    if (senderXmppResource.contains("SBox") && systemStatus.getStatus(StatusTag.SBOX_ASK_DIDO_DETECTION) == 1) {
                        systemStatus.setStatus(StatusTag.SBOX_ASK_DIDO_DETECTION, 0);
                        DIDODetectCountDown.cancel();
                        if(MySettings.sharedInstance().getBoolean("modified")) break;
                        if (sc.DIDODetection != null) {
                            Intent didoResponseIntent = new Intent("DIDO_RESPONSE");
                            b2 = new Bundle();
                            b2.putString("data", messageBody);
                            b2.putString("getResponseOK", "OK");
                            didoResponseIntent.putExtras(b2);
                            sendBroadcast(didoResponseIntent);
                        }
                    }
                    break;
                case SECURITY_RECORD:
                    if (senderXmppResource.contains("SBox")) {
                        responseCountDown.cancel();
                        if (Debug) {
                            Log.e("[XmppService]", "get security record " + messageBody);
                        }
                        Intent securityRecordIntent = new Intent("SECURITY_RECORD");
                        Bundle securityRecordBundle = new Bundle();
                        securityRecordBundle.putString("securityRecord", messageBody);
                        securityRecordIntent.putExtras(securityRecordBundle);
                        sendBroadcast(securityRecordIntent);
                    }
                    break;
                case SECURITY_MODE:
                    if (senderXmppResource.contains("SBox")) {
                        if (Debug) {
                            Log.e("[XmppService]", "**** get Security mode");
                        }
                        dido.loadDevices(null, null, sc.monitoringDIDO);
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("UPDATE_SECURITY_MODE");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);
                    }
                    break;

                case SBOX_REGISTER:
                    if (Debug) {
                        Log.e("[XmppService]", "*************** get response");
                    }
                    // Only a real SBox resource registers: both flags go to 1, previousTime is
                    // stamped, the web address is stored, the UI is updated and the status round
                    // is started.
                    if (senderXmppResource.contains("SBox")) {
                        if (Debug) {
                            Log.e("[XmppService]", "*************** Real SBOX response");
                        }
                        dido.loadDevices(sc.didoName, sc.didoStatus, sc.monitoringDIDO);

                        systemStatus.setStatus(StatusTag.SBOX_REGISTERED, 1);
                        systemStatus.setStatus(StatusTag.SBOX_ALIVE, 1);
                        previousTime = new Date(System.currentTimeMillis());

                        MySettings.sharedInstance().putString("SBOXWeb",sc.webAddress);
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("UPDATE_SECURITY");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);

                        SBoxStatus();
                    }
                    break;
                case SBOX_STATUS:
                    if (senderXmppResource.contains("SBox")) {
                        dido.loadDevices(sc.didoName, sc.didoStatus, sc.monitoringDIDO);

                        // Refreshing previousTime is what keeps SBoxStatus from declaring the SBOX
                        // offline.
                        previousTime = new Date(System.currentTimeMillis());
                        if (Debug) {
                            Log.e("[XmppService]", "**** get SBOX status = " + messageBody);
                        }
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("UPDATE_SECURITY");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);
                    }
                    break;
                case UPDATE_DIDO_NAME:
                    if (Debug) {
                        Log.e("[XmppService]", "**** update DIDO name");
                    }
                    if (senderXmppResource.contains("SBox")) {
                        dido.loadDevices(sc.didoName, null, null);
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("SECURITY_UPDATE_NAME");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);
                    }
                    break;
                case UPDATE_DIDO_STATUS:
                    if (Debug) {
                        Log.e("[XmppService]", "**** update DIDO status");
                    }
                    if (senderXmppResource.contains("SBox")) {
                        dido.loadDevices(null, sc.didoStatus, null);
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("SECURITY_UPDATE_STATUS");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);

                        // When this status answers XMPP_EHOME_ASK_STATUS (EHOME_WAIT_ACK 1) the
                        // wait ends with EHOME_GET_ACK. When nobody waited (0), the service
                        // follows up with GET_EHOMEBOX_STATUS to the ANYONE address and marks
                        // EHOMEBOX_WAIT_ACK, which the GET_EHOMEBOX_STATUS reply clears.
                        if(systemStatus.getStatus(StatusTag.EHOME_WAIT_ACK)== 1){
                            eHomeAckCountDown.cancel();

                            intent = new Intent("EHOME_GET_ACK");
                            sendBroadcast(intent);
                            systemStatus.setStatus(StatusTag.EHOME_WAIT_ACK,0);
                        } else {
                            if (systemStatus.getStatus(StatusTag.EHOME_WAIT_ACK) == 0) {
                                // ask for the latest eHome box status
                                systemStatus.setStatus(StatusTag.EHOME_WAIT_ACK, 0);
                                sc_ack.command = SocketCommand.CommandCode.GET_EHOMEBOX_STATUS;
                                systemStatus.setStatus(StatusTag.EHOMEBOX_WAIT_ACK, 1);
                                try {
                                    sendXmppMessage(ANYONE_XMPP_ADDRESS, sc_ack.genJson().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    break;

                case TALK_XMPP_BUSY:
                    String busyContact = contactName;
                    if (Debug) {
                        Log.e("[XmppService]", "TALK BUSY command from " + busyContact);
                    }
                    Bundle busyBundle = new Bundle();
                    busyBundle.putString("busyDevice", sc.deviceName);
                    Intent busyIntent = new Intent("TALK_BUSY");
                    busyIntent.putExtras(busyBundle);
                    sendBroadcast(busyIntent);
                    break;

                case TALK_XMPP_REFRESH_CALL:
                    if (Debug) {
                        Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] receive response " + sc.toString());
                        Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] receive ack response " + sc.ack.toString());
                        Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] receive url: " + sc.url);
                    }

                    // Only an OK reply is forwarded; the preview URL and STUN ports go to
                    // TalkService as TALK_REFRESH_CALL_ACK.
                    if (sc.ack == SocketCommand.AckCode.OK) {
                        if (Debug) {
                            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] previewURL: " + sc.url);
                            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] audioStunPort: " + sc.audioStunPort);
                            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] videoStunPort: " + sc.videoStunPort);

                        }
                        b.putString("previewURL", sc.url);
                        b.putInt("audioStunPort", sc.audioStunPort);
                        b.putInt("videoStunPort", sc.videoStunPort);
                        Message refreshMessage = Message.obtain(talkHandler, Command.TALK_REFRESH_CALL_ACK.ordinal());
                        refreshMessage.setData(b);
                        refreshMessage.sendToTarget();
                    }
                    break;

                case TALK_CALLOUT_DELAY_CALL:
                    // This callout names its caller in the command's sender field, not the chat
                    // sender, so every caller field is derived again from it; it must contain "@"
                    // and a slash. The rest mirrors case TALK_CALLOUT, except that the DelayCall
                    // setting is not checked and hasPreview lacks the guard-video clause.
                    contactName = sc.sender;
                    callerXmppId = contactName.substring(0, contactName.indexOf("/"));
                    callerName = callerXmppId.substring(0,callerXmppId.indexOf("@"));
                    senderXmppResource = contactName.substring(contactName.indexOf("/") + 1, contactName.length());

                    if (Debug) {
                        Log.e("[XmppService]", "activityStatus = " + Integer.toString(activityStatus));
                        Log.e("[XmppService]", "TALK_CALLOUT_DELAY_CALL, sender = " + contactName);
                    }
                    try {
                        // A callout whose JSON has "optional" set true is dropped.
                        if (sc.genJson().has("optional")) {
                            if (sc.optional) {
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callerXmppFix = contactName.substring(0, contactName.indexOf("/"));

                    // caching received callout
                    if (receivedTalkCallout.size() < 10)
                        receivedTalkCallout.add(messageBody);
                    else {
                        receivedTalkCallout.remove(0);
                        receivedTalkCallout.add(messageBody);
                    }

                    // query contact db
                    if (XmlHelper.contactDataDBHelper == null) {
                        XmlHelper.init(getApplicationContext());
                        XmlHelper.contactDataDBHelper.getDatabase();
                    }

                    // The four fixed names only log; every other caller, the building intercom
                    // name included, is checked against the block list, and a blocked caller is
                    // dropped with no record.
                    if (callerName.equals(POLICE_NAME)) {
                        Log.e("[XmppService]", "caller " + callerName + " is Guard");
                    } else if (callerName.equals(BUILDING_DOOR_NAME)) {
                        Log.e("[XmppService]", "caller " + callerName + " is BuildingDoor");
                    } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                        Log.e("[XmppService]", "caller " + callerName + " is NewBuildingDoor");
                    } else if (callerName.equals(EMERGENCY_INTERCOM_NAME)) {
                        Log.e("[XmppService]", "caller " + callerName + " is Emergency intercom");
                    } else {
                        // only let non-blocked user call
                        if (XmlHelper.contactDataDBHelper != null) {
                            if (XmlHelper.contactDataDBHelper.getBlockedByXmpp(callerName)) {
                                if (Debug) {
                                    Log.e("[XmppService]", "caller " + callerName + " is blocked");
                                }
                                return;
                            }
                        }
                    }

                    // Looked up for every caller; the fixed names use resource strings instead
                    // further down.
                    IncomingContactName = XmlHelper.contactDataDBHelper.getContactNameByXMPPID(callerName);

                    // A new call is taken only while no call is ringing, talking or ending. Its
                    // media parameters are saved whether or not the activity is resumed, but
                    // TalkService is told only when it is; otherwise the case ends with nothing
                    // sent. A callout during a call skips to the record keeping below.
                    if (systemStatus.getStatus(StatusTag.TALK_RINGING) != 1
                            && systemStatus.getStatus(StatusTag.TALK_TALKING) != 1
                            && systemStatus.getStatus(StatusTag.TALK_ENDING) != 1) {
                        callerFullAddress = contactName;
                        localIP = sc.localIP;
                        localAudioPort = sc.audioLocalPort;
                        localVideoPort = sc.videoLocalPort;
                        audioStunIP = sc.audioStunIP;
                        videoStunIP = sc.videoStunIP;
                        audioStunPort = sc.audioStunPort;
                        videoStunPort = sc.videoStunPort;

                        if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                            if (Debug) {
                                Log.e("[XmppService]", "Receive callout");
                                Log.e("[XmppService]", "Ringing = " + systemStatus.getStatus(StatusTag.TALK_RINGING));
                                Log.e("[XmppService]", "Talking = " + systemStatus.getStatus(StatusTag.TALK_TALKING));
                                Log.e("[XmppService]", "ending = " + systemStatus.getStatus(StatusTag.TALK_ENDING));
                            }

                            // A running monitor is stopped first, aimed at the address the monitor
                            // was started on.
                            if (systemStatus.getStatus(StatusTag.MONITORING) == 1) {
                                Message stopMonitoringMessage = Message.obtain(mCommandHandler, Command.XMPP_STOP_MONITOR.ordinal());

                                b = new Bundle();
                                b.putString("stopTarget", currentMonitorXmpp);
                                stopMonitoringMessage.setData(b);
                                stopMonitoringMessage.sendToTarget();
                            }

                            // A ringing gas-control alert is silenced and removed to make way for
                            // the call.
                            if (systemStatus.getStatus(StatusTag.GAS_CTRL_MSG_INCOMING) == 1) {
                                Intent gasCtrlRingingIntent = new Intent("GAS_CTRL_MSG_RINGING");
                                Bundle b4 = new Bundle();

                                b4.putBoolean("stopRing", true);
                                b4.putBoolean("remove", true);

                                gasCtrlRingingIntent.putExtras(b4);
                                XmppService.this.sendBroadcast(gasCtrlRingingIntent);
                            }

                            if (Debug) {
                                Log.e("[XmppService]", "audioStun = " + audioStunIP + ":" + audioStunPort);
                                Log.e("[XmppService]", "videoStun = " + videoStunIP + ":" + videoStunPort);
                                Log.e("[XmppService]", "local IP:Video:Audio = " + localIP + ":" + localVideoPort + ":" + localAudioPort);
                            }

                            b2 = new Bundle();
                            if (callerName.equals(POLICE_NAME)) {
                                b2.putString("callerName", POLICE_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.guard_station));
                            } else if (callerName.equals(BUILDING_DOOR_NAME)) {
                                b2.putString("callerName", BUILDING_DOOR_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                                b2.putString("callerName", NEW_BUILDING_DOOR_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else if (callerName.equals(EMERGENCY_INTERCOM_NAME)) {
                                b2.putString("callerName", EMERGENCY_INTERCOM_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.emergency_intercom));
                            } else if (callerName.equals(BUILDING_INTERCOM_NAME)) {
                                b2.putString("callerName", BUILDING_INTERCOM_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else {
                                b2.putString("callerName", callerName);
                                b2.putString("incomingContactName", IncomingContactName);
                            }
                            b2.putString("machineType", sc.machineType.name());
                            b2.putString("localIP", localIP);
                            b2.putInt("localAudioPort", localAudioPort);
                            b2.putInt("localVideoPort", localVideoPort);
                            b2.putString("callerID", contactName);
                            b2.putString("audioStunIP", audioStunIP);
                            b2.putInt("audioStunPort", audioStunPort);
                            b2.putString("videoStunIP", videoStunIP);
                            b2.putInt("videoStunPort", videoStunPort);
                            // Preview is on for the door and building machine types listed here;
                            // DOOR02C, INDOOR and GUARD are not among them.
                            b2.putBoolean("hasPreview", sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.BUILDING.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02B.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02A.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR05.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR11C.ordinal());

                            if (Debug) {
                                Log.e("[XmppService]", "TALK_CALLOUT recv.localIP = " + sc.localIP + "audioStunPort = " + Integer.toString(sc.audioStunPort));
                            }
                            b2.putInt("NatType", MySettings.sharedInstance().getInt("NatType"));
                            b2.putString("xmpp_ownID", USER_ADDRESS);
                            // When the caller sent stream parameters, TalkService is told to use
                            // them.
                            if (sc.streamPPS != null) {
                                b2.putBoolean("useSpecifyParam", true);
                                b2.putString("videoPPS", sc.streamPPS);
                                b2.putString("videoSPS", sc.streamSPS);
                            }

                            Message incomingCallMessage = Message.obtain(talkHandler, Command.TALK_INCOMING_CALL.ordinal());
                            incomingCallMessage.setData(b2);
                            incomingCallMessage.sendToTarget();
                        }
                        break;
                    }

                    // already ringing or talking: DB 存入這次通話記錄
                    mCallRecordList.clear(); // clear the list

                    // Busy path: the call is stored as an incoming record with today's date, time
                    // and millisecond stamp, and offlineNewCallInfo is then set.
                    callRecordDBHelper = new CallRecordDBHelper(getApplicationContext());

                    mCurrentCallRecord.setCallDate(callRecordDBHelper.getNowDate()); // insert date..
                    mCurrentCallRecord.setCallTime(callRecordDBHelper.getNowTime()); // insert time..
                    currentTimeInMilli=Long.toString(System.currentTimeMillis());
                    mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);

                    // Fixed callers get a resource name and a fixed house number; a caller using
                    // this device's own XMPP account is named by machine type, door or indoor,
                    // with its house number from the contact database; anyone else gets the
                    // looked-up contact name.
                    if (callerName.equals(POLICE_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
                        mCurrentCallRecord.setHouseNumber("1191");
                    } else if (callerName.equals(BUILDING_DOOR_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("110");
                    } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("1101");
                    } else if (callerName.equals(EMERGENCY_INTERCOM_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.emergency_intercom));
                        mCurrentCallRecord.setHouseNumber("1102");
                    } else if (callerName.equals(BUILDING_INTERCOM_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("111");
                    } else if (callerName.equals(MySettings.sharedInstance().getString("XMPPAccount"))) {
                        // from main door
                        if (sc.machineType == SocketCommand.MachineTypeCode.DOOR
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02B
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02C
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02A
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR05
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR11C) {
                            mCurrentCallRecord.setName(resources.getString(R.string.door_intercom));
                            if (Debug) {
                                Log.e("[XmppService]", "+++++ callerName = " + callerName);
                                Log.e("[XmppService]", "contactDataDBHelper = " + XmlHelper.contactDataDBHelper);

                            }
                            if (XmlHelper.contactDataDBHelper != null) {
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                            }
                        } else if (sc.machineType == SocketCommand.MachineTypeCode.INDOOR) {
                            mCurrentCallRecord.setName(resources.getString(R.string.indoor_intercom));
                            if (XmlHelper.contactDataDBHelper != null) {
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                            }
                        }
                    } else {
                        if (XmlHelper.contactDataDBHelper != null) {
                            mCurrentCallRecord.setName(IncomingContactName);
                            mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                        }
                    }
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callin)); // insert type..
                    mCurrentCallRecord.setCallXmppID(callerXmppId); // insert callerXmppID
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList); // insert the list to DB
                    if (Debug) {
                        Log.e("[XmppService]", "TALK_CALLOUT, ringing or talking save call record close db");
                    }
                    callRecordDBHelper.closeDB();
                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo",true);
                    break;

                case TALK_CALL_ANSWERED:
                    // SINGLE: while ringing, TalkService gets the sender address and, when an ack
                    // is present, canAnswer = ack is OK; a SINGLE without an ack is the
                    // first-phase claim sent by TALK_XMPP_ANSWER_CALL. GROUP carries the media
                    // parameters once TALK_CALL_ANSWERED is set; while it is not and the activity
                    // is resumed, the incoming-call mark is cleared.
                    if (sc.xmppType == SocketCommand.XmppTypeCode.SINGLE) {
                        if (Debug) {
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  single");
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  sender = " + contactName);
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  ack = " + sc.ack);
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  Ringing = " + systemStatus.getStatus(StatusTag.TALK_RINGING));
                        }

                        if (systemStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                            Message answeredACKMessage = Message.obtain(talkHandler, Command.TALK_XMPP_CALL_ANSWERED_ACK.ordinal());
                            b.putString("xmpp_callID", contactName);
                            if (sc.ack != SocketCommand.AckCode.NONE) {
                                b.putBoolean("canAnswer", sc.ack == SocketCommand.AckCode.OK);
                            }
                            answeredACKMessage.setData(b);
                            answeredACKMessage.sendToTarget();
                        }
                    } else if (sc.xmppType == SocketCommand.XmppTypeCode.GROUP) {
                        if (Debug) {
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  group");
                        }

                        if (systemStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                            if (systemStatus.getStatus(StatusTag.TALK_CALL_ANSWERED) == 1) {
                                Message answeredMessage = Message.obtain(talkHandler, Command.TALK_XMPP_CALL_ANSWERED.ordinal());
                                b = new Bundle();
                                b.putString("xmpp_callID", contactName);
                                b.putString("localIP", sc.localIP);
                                b.putInt("audioLocalPort", sc.audioLocalPort);
                                b.putInt("videoLocalPort", sc.videoLocalPort);
                                b.putString("audioStunIP", sc.audioStunIP);
                                b.putInt("audioStunPort", sc.audioStunPort);
                                b.putString("videoStunIP", sc.videoStunIP);
                                b.putInt("videoStunPort", sc.videoStunPort);
                                answeredMessage.setData(b);
                                answeredMessage.sendToTarget();
                            } else {
                                if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                                    isReceiveCall = false;
                                }
                            }
                        }
                    }
                    break;

                case TALK_CALL_FORWARDING:
                    if (Debug) {
                        Log.e("[XmppService]", "Command = " + sc.command);
                        Log.e("[XmppService]", "XmppID = " + sc.xmppID);
                    }
                    b = new Bundle();
                    // 110110 is the ContactID that CommandHandler case TALK_CALLOUT tests for its
                    // guard-call branch; the UI gets it together with the forwarding target.
                    b.putInt("ContactID", 110110);
                    b.putString("XmppID", sc.xmppID);
                    Intent forwardingIntent = new Intent("TALK_FORWARDING");
                    forwardingIntent.putExtras(b);

                    sendBroadcast(forwardingIntent);
                    break;

                case TALK_CALLOUT:
                    if (Debug) {
                        Log.e("[XmppService]", "activityStatus = " + Integer.toString(activityStatus));
                        Log.e("[XmppService]", "TALK_CALLOUT, sender = " + contactName);
                        try {
                            Log.e("[XmppService]", "TALK_CALLOUT, xmpp command = " + sc.genJson().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // With the DelayCall setting on, every plain callout is ignored.
                    if(MySettings.sharedInstance().getBoolean("DelayCall")){
                        return;
                    }

                    try {
                        if (sc.genJson().has("optional")) {
                            if (sc.optional) {
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // From here the flow matches TALK_CALLOUT_DELAY_CALL: cache, block check, then
                    // accept when idle or record when busy.
                    callerXmppFix = contactName.substring(0, contactName.indexOf("/"));
                    // caching received callout
                    if(receivedTalkCallout.size() < 10)
                        receivedTalkCallout.add(messageBody);
                    else {
                        receivedTalkCallout.remove(0);
                        receivedTalkCallout.add(messageBody);
                    }

                    // query contact db
                    if (XmlHelper.contactDataDBHelper == null) {
                        XmlHelper.init(getApplicationContext());
                        XmlHelper.contactDataDBHelper.getDatabase();
                    }

                    if(callerName.equals(POLICE_NAME)){
                        Log.e("[XmppService]","caller "+callerName+" is Guard");
                    } else if(callerName.equals(BUILDING_DOOR_NAME)){
                        Log.e("[XmppService]","caller "+callerName+" is BuildingDoor");
                    } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                        Log.e("[XmppService]","caller "+callerName+" is NewBuildingDoor");
                    } else if(callerName.equals(EMERGENCY_INTERCOM_NAME)){
                        Log.e("[XmppService]","caller "+callerName+" is Emergency intercom");
                    } else {
                        // only let non-blocked user call
                        if(XmlHelper.contactDataDBHelper != null){
                            if(XmlHelper.contactDataDBHelper.getBlockedByXmpp(callerName)){
                                if(Debug) {
                                    Log.e("[XmppService]", "caller " + callerName + " is blocked");
                                }
                                return;
                            }
                        }
                    }

                    IncomingContactName = XmlHelper.contactDataDBHelper.getContactNameByXMPPID(callerName);

                    if(systemStatus.getStatus(StatusTag.TALK_RINGING)!= 1
                            && systemStatus.getStatus(StatusTag.TALK_TALKING)!=1
                            && systemStatus.getStatus(StatusTag.TALK_ENDING)!=1) {
                        callerFullAddress = contactName;
                        localIP = sc.localIP;
                        localAudioPort = sc.audioLocalPort;
                        localVideoPort = sc.videoLocalPort;
                        audioStunIP = sc.audioStunIP;
                        videoStunIP = sc.videoStunIP;
                        audioStunPort = sc.audioStunPort;
                        videoStunPort = sc.videoStunPort;

                        if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                            if (Debug) {
                                Log.e("[XmppService]", "Receive callout");
                                Log.e("[XmppService]", "Ringing = " + systemStatus.getStatus(StatusTag.TALK_RINGING));
                                Log.e("[XmppService]", "Talking = " + systemStatus.getStatus(StatusTag.TALK_TALKING));
                                Log.e("[XmppService]", "ending = " + systemStatus.getStatus(StatusTag.TALK_ENDING));
                            }

                            if (systemStatus.getStatus(StatusTag.MONITORING) == 1) {
                                Message stopMonitoringMessage = Message.obtain(mCommandHandler, Command.XMPP_STOP_MONITOR.ordinal());

                                b = new Bundle();
                                b.putString("stopTarget", currentMonitorXmpp);
                                stopMonitoringMessage.setData(b);
                                stopMonitoringMessage.sendToTarget();
                            }

                            if (systemStatus.getStatus(StatusTag.GAS_CTRL_MSG_INCOMING) == 1) {
                                Intent gasCtrlRingingIntent = new Intent("GAS_CTRL_MSG_RINGING");
                                Bundle b4 = new Bundle();

                                b4.putBoolean("stopRing", true);
                                b4.putBoolean("remove", true);

                                gasCtrlRingingIntent.putExtras(b4);
                                XmppService.this.sendBroadcast(gasCtrlRingingIntent);
                            }

                            if(Debug) {
                                Log.e("[XmppService]", "audioStun = " + audioStunIP + ":" + audioStunPort);
                                Log.e("[XmppService]", "videoStun = " + videoStunIP + ":" + videoStunPort);
                                Log.e("[XmppService]", "local IP:Video:Audio = " + localIP + ":" + localVideoPort + ":" + localAudioPort);
                            }

                            b2 = new Bundle();
                            if(callerName.equals(POLICE_NAME)){
                                b2.putString("callerName",POLICE_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.guard_station));
                            } else if(callerName.equals(BUILDING_DOOR_NAME)){
                                b2.putString("callerName", BUILDING_DOOR_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                                b2.putString("callerName", NEW_BUILDING_DOOR_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else if(callerName.equals(EMERGENCY_INTERCOM_NAME)){
                                b2.putString("callerName",EMERGENCY_INTERCOM_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.emergency_intercom));
                            } else if(callerName.equals(BUILDING_INTERCOM_NAME)){
                                b2.putString("callerName",BUILDING_INTERCOM_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else {
                                b2.putString("callerName", callerName);
                                b2.putString("incomingContactName", IncomingContactName);
                            }
                            b2.putString("machineType", sc.machineType.name());
                            b2.putString("localIP", localIP);
                            b2.putInt("localAudioPort", localAudioPort);
                            b2.putInt("localVideoPort", localVideoPort);
                            b2.putString("callerID", contactName);
                            b2.putString("audioStunIP", audioStunIP);
                            b2.putInt("audioStunPort", audioStunPort);
                            b2.putString("videoStunIP", videoStunIP);
                            b2.putInt("videoStunPort", videoStunPort);
                            // Adds one case to the preview rule: a GUARD machine calling as
                            // POLICE_NAME while the G01VideoGuard setting is on.
                            b2.putBoolean("hasPreview", sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.BUILDING.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02B.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02A.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR05.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR11C.ordinal() ||
                                    (sc.machineType.ordinal() == SocketCommand.MachineTypeCode.GUARD.ordinal()
                                            && callerName.equals(POLICE_NAME)
                                            && MySettings.sharedInstance().getBoolean("G01VideoGuard", false)==true)
                            );

                            if(Debug) {
                                Log.e("[XmppService]", "TALK_CALLOUT recv.localIP = " + sc.localIP + "audioStunPort = " + Integer.toString(sc.audioStunPort));
                            }
                            b2.putInt("NatType", MySettings.sharedInstance().getInt("NatType"));
                            b2.putString("xmpp_ownID", USER_ADDRESS);
                            if(sc.streamPPS != null){
                                b2.putBoolean("useSpecifyParam",true);
                                b2.putString("videoPPS",sc.streamPPS);
                                b2.putString("videoSPS",sc.streamSPS);
                            }

                            Message incomingCallMessage = Message.obtain(talkHandler, Command.TALK_INCOMING_CALL.ordinal());
                            incomingCallMessage.setData(b2);
                            incomingCallMessage.sendToTarget();
                        }
                        break;
                    }

                    // already ringing or talking: DB 存入這次通話記錄
                    mCallRecordList.clear(); // clear the list

                    callRecordDBHelper = new CallRecordDBHelper(getApplicationContext());

                    mCurrentCallRecord.setCallDate(callRecordDBHelper.getNowDate()); // insert date..
                    mCurrentCallRecord.setCallTime(callRecordDBHelper.getNowTime()); // insert time..
                    currentTimeInMilli=Long.toString(System.currentTimeMillis());
                    mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);

                    if (callerName.equals(POLICE_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
                        mCurrentCallRecord.setHouseNumber("1191");
                    } else if (callerName.equals(BUILDING_DOOR_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("110");
                    } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("1101");
                    } else if (callerName.equals(EMERGENCY_INTERCOM_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.emergency_intercom));
                        mCurrentCallRecord.setHouseNumber("1102");
                    } else if (callerName.equals(BUILDING_INTERCOM_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("111");
                    } else if (callerName.equals(MySettings.sharedInstance().getString("XMPPAccount"))) {
                        // from main door
                        if (sc.machineType == SocketCommand.MachineTypeCode.DOOR
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02B
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02C
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02A
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR05
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR11C) {
                            mCurrentCallRecord.setName(resources.getString(R.string.door_intercom));
                            if (Debug) {
                                Log.e("[XmppService]", "+++++ callerName = " + callerName);
                                Log.e("[XmppService]", "contactDataDBHelper = " + XmlHelper.contactDataDBHelper);

                            }
                            if (XmlHelper.contactDataDBHelper != null) {
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                            }
                        } else if (sc.machineType == SocketCommand.MachineTypeCode.INDOOR) {
                            mCurrentCallRecord.setName(resources.getString(R.string.indoor_intercom));
                            if (XmlHelper.contactDataDBHelper != null) {
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                            }
                        }
                    } else {
                        if(XmlHelper.contactDataDBHelper != null){
                            mCurrentCallRecord.setName(IncomingContactName);
                            mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                        }
                    }
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callin)); // insert type..
                    mCurrentCallRecord.setCallXmppID(callerXmppId); // insert callerXmppID
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList); // insert the list to DB
                    if(Debug) {
                        Log.e("[XmppService]", "TALK_CALLOUT, ringing or talking save call record close db");
                    }
                    callRecordDBHelper.closeDB();

                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo",true);
                    break;

                case TALK_END_TALKING:
                    if (Debug) {
                        Log.e("[XmppService]", "TALK_END_TALKING");
                    }
                    Message endTalkingMessage = Message.obtain(talkHandler, Command.TALK_END_TALKING.ordinal());
                    endTalkingMessage.sendToTarget();

                    break;

                case TALK_HANG_UP:
                    if (Debug) {
                        Log.e("[XmppService]", "TALK_HANG_UP, sender = " + contactName);
                        Log.e("[XmppService]", "talking = " + systemStatus.getStatus(StatusTag.TALK_TALKING));
                        Log.e("[XmppService]", "ringing = " + systemStatus.getStatus(StatusTag.TALK_RINGING));
                    }

                    b = new Bundle();
                    // With the activity stopped, destroyed or never reported, the hang-up goes to
                    // MyFirebaseMessagingService instead. ONCREATE, ONSTART and ONPAUSE fail both
                    // tests, and nothing happens.
                    if (activityStatus == ACTIVITY_STATUS_ONSTOP ||
                            activityStatus == ACTIVITY_STATUS_ONDESTROY ||
                            activityStatus == ACTIVITY_STATUS_NOTSPECIFIED)
                    {
                        myFirebase.xmppHangup(contactName);
                        break;
                    }

                    // handle only while ringing and not yet talking
                    if (activityStatus == ACTIVITY_STATUS_ONRESUME
                            && systemStatus.getStatus(StatusTag.TALK_TALKING) != 1
                            && systemStatus.getStatus(StatusTag.TALK_RINGING) != 0) {
                        if(systemStatus.getStatus(StatusTag.TALK_INCOMING_VIDEO) == 1){
                            b.putBoolean("HasVideo",true);
                        }

                        // While the doorbell is ringing the hang-up is only logged.
                        if (systemStatus.getStatus(StatusTag.DOORBELL_RINGING) == 1) {
                            if (Debug) {
                                Log.e("[XmppService]", "Doorbell_ringing!!!");
                            }
                        } else {
                            Message hangupMessage = Message.obtain(talkHandler, Command.TALK_HANGUP.ordinal());
                            hangupMessage.setData(b);
                            hangupMessage.sendToTarget();
                            isReceiveCall  = false;
                            intent = new Intent("ANSWERED_TALK_HANGUP");
                            sendBroadcast(intent);
                        }
                    }
                    break;

                case CPMS_ASK_CONTACT:
                    b = new Bundle();
                    // Older contact-download reply, passed on as DOWNLOAD_CONTACT_OLD.
                    b.putString("ContactURL", sc.url);
                    b.putString("ContactModifyDate", sc.modifyDate);
                    if(Debug) {
                        Log.e("[XmppService]", "Get contact download ack modifyDate = " + sc.modifyDate);
                    }
                    if(Debug) {
                        Log.e("[XmppService]", "receive download contact ack, url = " + sc.url);
                    }
                    Intent contactIntent = new Intent("DOWNLOAD_CONTACT_OLD");
                    contactIntent.putExtras(b);
                    sendBroadcast(contactIntent);
                    break;

                case CPMS_ASK_DOWNLOAD_INFO:
                    // A usable reply has an existing ID and an app-config URL; otherwise the
                    // service falls back to the older CPMS_ASK_CONTACT request through
                    // XMPP_ASK_DOWNLOAD_CONTACT.
                    if (sc.ack != SocketCommand.AckCode.IP_ID_NOT_EXIST && sc.appConfigUrl != null) {
                        b = new Bundle();
                        b.putString("ContactURL", sc.contactDataUrl);
                        b.putString("ContactModifyDate", sc.contactDataModifyDate);
                        b.putString("AppConfigURL", sc.appConfigUrl);
                        b.putString("AppConfigModifyDate", sc.appConfigModifyDate);
                        if(Debug) {
                            Log.e("[XmppService]", "Get contact download ack modifyDate = " + sc.modifyDate);
                        }
                        if(Debug) {
                            Log.e("[XmppService]", "receive download contact ack, url = " + sc.url);
                        }
                        Intent downloadIntent = new Intent("DOWNLOAD_CONTACT");
                        downloadIntent.putExtras(b);
                        sendBroadcast(downloadIntent);
                    } else {
                        Message.obtain(mCommandHandler, Command.XMPP_ASK_DOWNLOAD_CONTACT.ordinal()).sendToTarget();
                    }
                    break;

                case CPMS_NEWMESSAGE:
                    // Only the exact string "Yes" counts as new messages.
                    if (sc.newMessage.equals("Yes")) {
                        if (Debug) {
                            Log.e("[XmppService]", "CPMS new Message = YES");
                        }
                        MySettings.sharedInstance().putBoolean("CPMSNewMessage", true);
                        systemStatus.setStatus(StatusTag.CPMS_NEW_MESSAGE, 1);
                    } else {
                        if (Debug) {
                            Log.e("[XmppService]", "CPMS new Message = NO");
                        }
                        MySettings.sharedInstance().putBoolean("CPMSNewMessage", false);
                        systemStatus.setStatus(StatusTag.CPMS_NEW_MESSAGE, 0);
                    }
                    // -1 means the reply had no count, and the badge is left alone; a positive
                    // count sets the launcher badge, e.g. 3 shows 3, and 0 or below removes it.
                    if (sc.unReadCount != -1) {
                        MySettings.sharedInstance().putInt("unReadMessage", sc.unReadCount);
                        if (sc.unReadCount > 0) {
                            ShortcutBadger.applyCount(getApplicationContext(), sc.unReadCount);
                        } else {
                            ShortcutBadger.removeCount(getApplicationContext());
                        }
                    }
                    Intent cpmsIntent = new Intent("CPMS_NEW_MESSAGE");
                    sendBroadcast(cpmsIntent);
                    break;

                case DDL_ASK_DOOR_STATUS:
                    if(Debug) {
                        Log.e("[XmppService]", "Receive Yale door status = " + messageBody);
                    }
                    // Only DOOR and SBOX replies count; each cancels its own wait timer, and an
                    // UNLOCK report also ends the matching unlock-ack wait.
                    if(sc.machineType == SocketCommand.MachineTypeCode.DOOR || sc.machineType == SocketCommand.MachineTypeCode.SBOX){
                        if(sc.machineType == SocketCommand.MachineTypeCode.SBOX) {
                            yaleSboxWaitAck.cancel();
                        }

                        if(sc.machineType == SocketCommand.MachineTypeCode.DOOR){
                            yaleOutdoorWaitAck.cancel();
                        }
                        // an unlocked door answers the unlock: its no-response countdown stops
                        if(sc.doorStatus == SocketCommand.DoorStatusCode.UNLOCK){
                            (sc.machineType == SocketCommand.MachineTypeCode.SBOX ? yaleSBOXUnlockAckCountDown : yaleOutdoorUnlockAckCountDown).cancel();
                            systemStatus.setStatus(StatusTag.YALE_WAIT_UNLOCK_ACK, 0);
                        }
                        if(Debug) {
                            Log.e("[XmppService]", "Receive DDL_DOOR_STATUS from door type "+sc.machineType.ordinal());
                        }
                        // Without a door name nothing is broadcast; a NONE status is reported as
                        // LOCK.
                        if(sc.doorname != null){
                            Intent ddlIntent = new Intent("YALE_STATUS_UPDATE");
                            Bundle b5 = new Bundle();
                            b5.putString("doorType",sc.machineType.name());
                            b5.putString("doorName",sc.doorname);
                            if(sc.doorStatus==SocketCommand.DoorStatusCode.NONE)
                                b5.putString("doorStatus", SocketCommand.DoorStatusCode.LOCK.name());
                            else
                                b5.putString("doorStatus", sc.doorStatus.name());
                            ddlIntent.putExtras(b5);
                            sendBroadcast(ddlIntent);
                        }
                    }

                    break;

                case GET_SMART_TALK_STATUS:
                    if(Debug) {
                        Log.e("[XmppService]", "Receive smart talk status = " + messageBody);
                    }
                    Intent smartTalkIntent = new Intent("SMART_TALK_UPDATE");
                    Bundle b6 = new Bundle();
                    b6.putString("deviceStatus", sc.smartTalkStatus.toString());
                    smartTalkIntent.putExtras(b6);
                    sendBroadcast(smartTalkIntent);

                    break;

                case CPMS_ALERT:

                    if(Debug) {
                        Log.e("[XmppService]", "Sos responsed");
                    }
                    // Only an unanswered (NONE ack) emergency-button alert from "Indoor" counts,
                    // and only while the activity is resumed; otherwise the case ends.
                    if(sc.alertACK == SocketCommand.AlertAckCode.NONE &&
                        sc.alertType == SocketCommand.AlertTypeCode.EMERGENCY_BUTTON_TRIGGER &&
                        sc.alertID.equals("Indoor")){

                        if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                            needTriggerSound = true;
                        }else{
                            break;
                        }

                        // Other triggers exist when more than one device is triggered, any
                        // yaleTriggerDevices entry is present, or the single triggered device is
                        // not "Indoor". Example: only {"Indoor"} gives SOS_RESPONSED;
                        // {"Indoor","Door1"} gives SOS_COMBINE.
                        if(MainActivity.triggeredDevices.size() > 1 ||
                                MainActivity.yaleTriggerDevices.size() > 0 ||
                                (MainActivity.triggeredDevices.size() == 1 && MainActivity.triggeredDevices.get("Indoor") == null)){
                            if(Debug) {
                                Log.e("[XmppService]", "there are other triggers");
                            }

                            b.putString("DeviceStatus", messageBody);
                            intent = new Intent("SOS_COMBINE");
                            intent.putExtras(b);
                            XmppService.this.sendBroadcast(intent);

                        } else {
                            b.putString("DeviceStatus", messageBody);
                            Intent sosIntent = new Intent("SOS_RESPONSED");
                            sosIntent.putExtras(b);
                            XmppService.this.sendBroadcast(sosIntent);
                        }
                    }
                    break;
                case SMART_METER_RESPONSE:
                    if(sc.SmartMeterStatus != null){
                        // Reading Action throws JSONException when it is missing, so such a reply
                        // broadcasts nothing; a Result of "OK" adds the Info object to the
                        // broadcast.
                        systemStatus.setStatus(StatusTag.SMART_METER_WAIT_ACK,0);
                        Log.e("[XmppService]", "SmartMeterStaus"+sc.SmartMeterStatus.toString());
                        try {
                            sc.SmartMeterStatus.getInt("Action");
                            String result = sc.SmartMeterStatus.getString("Result");
                            String resultMessage = sc.SmartMeterStatus.getString("Message");
                            Intent smartMeterIntent = new Intent("GET_SMART_METER_RESPONSE");
                            b = new Bundle();
                            if(result.equals(SocketCommand.AckCode.OK.name())){
                                String info = sc.SmartMeterStatus.getJSONObject("Info").toString();
                                b.putString("Message", resultMessage);
                                b.putString("info", info);
                                b.putString("Result", result);
                            }else{
                                b.putString("Message", resultMessage);
                                b.putString("Result",result);
                            }
                            smartMeterIntent.putExtras(b);
                            sendBroadcast(smartMeterIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case CPMS_GetMonitorList:
                    // Both list timers are cancelled, but the list is passed on only while
                    // ASK_DEVICE_LIST is set; the QR code flag picks SECURITY_QRCODE_DEVICE_LIST
                    // over MONITOR_LIST.
                    monitorDeviceCountDown.cancel();
                    GetQRCodeDeviceTimeoutCountDown.cancel();

                    if(Debug) {
                        Log.e("[XmppService]", "get monitor device list "+messageBody);
                    }

                    if(systemStatus.getStatus(StatusTag.ASK_DEVICE_LIST) == 1){

                        if (systemStatus.getStatus(StatusTag.SECURITY_QRCDOE_GETDEVICE_PROCESS) == 1) {
                            Intent QRCodeIntent = new Intent("SECURITY_QRCODE_DEVICE_LIST");
                            b = new Bundle();
                            b.putString("QRCDeviceList", messageBody);
                            QRCodeIntent.putExtras(b);
                            sendBroadcast(QRCodeIntent);
                        } else {
                            Intent monitorListIntent = new Intent("MONITOR_LIST");
                            b = new Bundle();
                            b.putString("monitorList", messageBody);
                            monitorListIntent.putExtras(b);
                            sendBroadcast(monitorListIntent);
                        }
                    }
                    break;
                case ONE_SHOT:
                    if(Debug) {
                        Log.e("[XmppService]", "one shot ack = "+sc.ack);
                    }

                    Intent oneShotIntent = new Intent("ONE_SHOT_PRESSED");
                    b = new Bundle();
                    if(sc.ack==SocketCommand.AckCode.OK)
                        b.putBoolean("ack",true);
                    else
                        b.putBoolean("ack",false);
                    oneShotIntent.putExtras(b);
                    sendBroadcast(oneShotIntent);

                    break;
                case CALL_ELEVATOR:
                    if(Debug) {
                        Log.e("[XmppService]", "call elevator ack = "+sc.ack);
                    }

                    Intent elevatorIntent = new Intent("ELEVATOR_CALL");
                    b = new Bundle();
                    if(sc.ack==SocketCommand.AckCode.OK)
                        b.putBoolean("ack",true);
                    else
                        b.putBoolean("ack",false);
                    elevatorIntent.putExtras(b);
                    sendBroadcast(elevatorIntent);

                    break;
                case SBOX_XMPP_CALLOUT:
                    // A doorbell call from the SBOX is taken only when no call is ringing, talking
                    // or ending. Resumed: TalkService gets it with notify=false. Otherwise a
                    // notification is prepared and, only if app notifications are enabled,
                    // TalkService gets the call with a notify flag telling whether that
                    // notification was posted.
                    if(systemStatus.getStatus(StatusTag.TALK_RINGING)!= 1
                            && systemStatus.getStatus(StatusTag.TALK_TALKING)!=1
                            &&systemStatus.getStatus(StatusTag.TALK_ENDING)!=1) {
                        // query contact db
                        if (XmlHelper.contactDataDBHelper == null) {
                            XmlHelper.init(getApplicationContext());
                            XmlHelper.contactDataDBHelper.getDatabase();
                        }

                        if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                            b2 = new Bundle();
                            b2.putString("callerName", callerName);
                            b2.putString("callerID", contactName);
                            b2.putBoolean("notify", false);

                            Message sboxCallMessage = Message.obtain(talkHandler, Command.SBOX_XMPP_CALL_INCOMING.ordinal());
                            sboxCallMessage.setData(b2);
                            sboxCallMessage.sendToTarget();
                        } else if (systemStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                            systemStatus.setStatus(StatusTag.TALK_RINGING, 0);
                            systemStatus.setStatus(StatusTag.TALK_CALLER, 0);
                        } else {
                            b2 = new Bundle();
                            b2.putString("callerName", callerName);
                            b2.putString("callerID", contactName);
                            NotificationManager mNotifyMgr = (NotificationManager)
                                    getSystemService(NOTIFICATION_SERVICE);

                            boolean canNotify = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();

                            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                            notificationIntent.putExtra("notifyType", "doorbellNotify");
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            PendingIntent launchIntent;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                launchIntent = PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            } else {
                                launchIntent = PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492870");

                            if (Debug) {
                                Log.e("[XmppService]", "Doorbell notify");
                            }

                            // Vibration pattern: 0 ms wait, then ten buzzes of 2 s each followed
                            // by 1 s off, about 30 s in all.
                            Notification.Builder mBuilder =
                                    new Notification.Builder(getApplicationContext())
                                            .setSmallIcon(R.drawable.ic_notification_white)
                                            .setContentTitle(resources.getString(R.string.app_name))
                                            .setContentText(resources.getString(R.string.doorbell_rings_msg))
                                            .setSound(soundUri)
                                            .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                            .setContentIntent(launchIntent);

                            // From API 26 a notification needs a channel; creating
                            // DOORBELL_MESSAGE again on later calls does not add a second channel.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                String CHANNEL_ID = "DOORBELL_MESSAGE";
                                String CHANNEL_NAME = "DOORBELL_MESSAGE_NAME";
                                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                                mBuilder.setChannelId(CHANNEL_ID);
                                mNotifyMgr.createNotificationChannel(notificationChannel);
                            }

                            systemStatus.setStatus(StatusTag.DOORBELL_RINGING, 0);

                            if (canNotify) {
                                PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                                boolean screenOn;
                                if (android.os.Build.VERSION.SDK_INT >= 20){
                                    screenOn = powerManager.isInteractive();
                                } else {
                                    screenOn = powerManager.isScreenOn();
                                }

                                // With the screen off, a full wake lock with ACQUIRE_CAUSES_WAKEUP
                                // turns it on and a partial lock keeps the CPU awake, each
                                // released on its own after 10 s; the 250 ms sleep then pauses
                                // this listener thread.
                                if(screenOn == false) {
                                    PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                                            "MyLock");
                                    wl.acquire(10000);
                                    PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                                    wl_cpu.acquire(10000);
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                                        notificationType = NOTIFY_CLEAN;
                                        CALLHISTORY_NOTIFY_FLAG = false;
                                        TALKING_NOTIFY_FLAG = false;

                                        b2.putBoolean("notify", false);
                                    } else {
                                        notificationType = NOTIFY_CALLHISTORY;
                                        CALLHISTORY_NOTIFY_FLAG = true;
                                        TALKING_NOTIFY_FLAG = false;

                                        b2.putBoolean("notify", true);

                                        mNotifyMgr.notify(DOORBELL_RINGS_NOTIFY_ID, mBuilder.build());
                                    }
                                } else {
                                    notificationType = NOTIFY_CALLHISTORY;
                                    CALLHISTORY_NOTIFY_FLAG = true;
                                    TALKING_NOTIFY_FLAG = false;

                                    b2.putBoolean("notify", true);

                                    mNotifyMgr.notify(DOORBELL_RINGS_NOTIFY_ID, mBuilder.build());
                                }

                                Message sboxCallMessage = Message.obtain(talkHandler, Command.SBOX_XMPP_CALL_INCOMING.ordinal());
                                sboxCallMessage.setData(b2);
                                sboxCallMessage.sendToTarget();
                            }
                        }
                    }
                    break;

                case SBOX_XMPP_CALLOUT_HANGUP:
                    // The resumed UI is told directly; otherwise the doorbell notification is
                    // withdrawn.
                    if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                        Intent sboxHangupIntent = new Intent("SBOX_XMPP_CALLOUT_HANGUP");
                        sendBroadcast(sboxHangupIntent);
                    } else {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DOORBELL_RINGS_NOTIFY_ID);
                    }
                    break;

                case ASK_GASCONTROL_STATUS:
                    // Only an SBox reply with a result counts; exactly "ON" maps to 1, anything
                    // else to 0.
                    if (senderXmppResource.contains("SBox") && sc.result != null) {
                        String gasValveStatus = sc.result;
                        Log.e("[XmppService]", "gas valve status : " + gasValveStatus);
                        Intent askGasIntent = new Intent("GAS_VALVE_STATUS");
                        Bundle askGasBundle = new Bundle();
                        if (gasValveStatus.equals("ON")) {
                            askGasBundle.putInt("status", 1);
                        } else {
                            askGasBundle.putInt("status", 0);
                        }
                        askGasIntent.putExtras(askGasBundle);
                        sendBroadcast(askGasIntent);
                    }
                    break;

                case TURN_OFF_GAS:
                    // Only an OK ack from an SBox reports the valve as off (0); other acks
                    // broadcast nothing.
                    if (senderXmppResource.contains("SBox") && sc.ack != null) {
                        int turnOffGasStatus = sc.ack.ordinal();
                        Log.e("[XmppService]", "gas valve status : " + turnOffGasStatus);
                        if (turnOffGasStatus == SocketCommand.AckCode.OK.ordinal()) {
                            Intent turnOffGasIntent = new Intent("GAS_VALVE_STATUS");
                            Bundle turnOffGasBundle = new Bundle();
                            turnOffGasBundle.putInt("status", 0);
                            turnOffGasIntent.putExtras(turnOffGasBundle);
                            sendBroadcast(turnOffGasIntent);
                        }
                    }
                    break;

                case GAS_CTRL_MSG:
                    Intent gasCtrlMsgAckIntent = new Intent("GAS_CTRL_MSG_ACK");
                    Bundle b3 = new Bundle();
                    String idResponse = sc.id;

                    // The text shown for the alert is chosen by the message id.
                    String gasCtrlMsgResponse = GasCtrlMessage.sharedInstance().gasCtrlMsgSelector(idResponse);
                    b3.putString("id", idResponse);
                    b3.putString("msg", gasCtrlMsgResponse);

                    // Resumed: while an alarm, call or SOS is active the UI only gets a toast
                    // flag, otherwise it starts ringing; either way the 60 s stop timer starts and
                    // GAS_CTRL_MSG_ACK is sent. Not resumed: the count grows and, if notifications
                    // are enabled, a notification is posted.
                    if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                        if(systemStatus.getStatus(StatusTag.TRIGGERED) == 1
                            || systemStatus.getStatus(StatusTag.TALK_RINGING) == 1
                            || systemStatus.getStatus(StatusTag.TALK_TALKING) == 1
                            || systemStatus.getStatus(StatusTag.TALK_ENDING) == 1
                            || systemStatus.getStatus(StatusTag.SOS_LOST_FOCUS) == 1) {

                            b3.putBoolean("toast", true);
                        } else {
                            Intent gascontrolIntent = new Intent("GAS_CTRL_MSG_RINGING");
                            Bundle b34 = new Bundle();
                            b34.putBoolean("stopRing", false);
                            b34.putString("id", sc.id);
                            gascontrolIntent.putExtras(b34);
                            XmppService.this.sendBroadcast(gascontrolIntent);
                        }
                        gasCtrlMsgRingCountDown.start();
                        gasCtrlMsgAckIntent.putExtras(b3);
                        sendBroadcast(gasCtrlMsgAckIntent);
                    } else {
                        // Counts alerts until the next resume that finds pending notification
                        // flags.
                        gasMsgNotifyCount++;

                        NotificationManager mNotifyMgr = (NotificationManager)
                                getSystemService(NOTIFICATION_SERVICE);

                        boolean canNotify = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();

                        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        PendingIntent launchIntent;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            launchIntent = PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            launchIntent = PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        Uri soundUri = null;
                        // Ids "1-1" and "2" get one sound, every other id the other.
                        if (sc.id.equals("1-1") || sc.id.equals("2")) {
                            soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492866");
                        } else {
                            soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492867");
                        }
                        if (canNotify) {
                            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                            boolean screenOn;
                            if (android.os.Build.VERSION.SDK_INT >= 20) {
                                screenOn = powerManager.isInteractive();
                            } else {
                                screenOn = powerManager.isScreenOn();
                            }
                            if (screenOn == false) {
                                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                                        "MyLock");
                                wl.acquire(10000);
                                PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                                wl_cpu.acquire(10000);
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                                    gasCtrlMsgRingCountDown.start();
                                    gasCtrlMsgAckIntent.putExtras(b3);
                                    sendBroadcast(gasCtrlMsgAckIntent);

                                    Intent gasCtrlRingingIntent = new Intent("GAS_CTRL_MSG_RINGING");
                                    Bundle b4 = new Bundle();

                                    b4.putBoolean("stopRing", false);
                                    b4.putString("id", sc.id);

                                    gasCtrlRingingIntent.putExtras(b4);
                                    XmppService.this.sendBroadcast(gasCtrlRingingIntent);
                                }
                                else {
                                    // notificationType 3 with SECURITYRECORD_NOTIFY_FLAG makes the
                                    // next resume broadcast SECURITY_RECORD_NOTIFY.
                                    notificationType = 3;
                                    SECURITYRECORD_NOTIFY_FLAG = true;
                                    Notification gasNotification;
                                    // The same notification ID each time, so the shown alert is
                                    // replaced: the first shows the message text, later ones the
                                    // running count, e.g. the third shows 3; FLAG_AUTO_CANCEL
                                    // removes it when tapped.
                                    if (gasMsgNotifyCount == 1) {
                                        gasNotification = new Notification.Builder(getApplicationContext())
                                                .setSmallIcon(R.drawable.ic_notification_white)
                                                .setContentTitle(resources.getString(R.string.app_name))
                                                .setContentText(gasCtrlMsgResponse)
                                                .setSound(soundUri)
                                                .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                                .setContentIntent(launchIntent)
                                                .build();
                                        gasNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                        mNotifyMgr.notify(GAS_CTRL_MSG_NOTIFY_ID, gasNotification);
                                    } else {
                                        gasNotification = new Notification.Builder(getApplicationContext())
                                                .setSmallIcon(R.drawable.ic_notification_white)
                                                .setContentTitle(resources.getString(R.string.app_name))
                                                .setContentText("有" + String.valueOf(gasMsgNotifyCount) + "個爐火偵測訊息!")
                                                .setSound(soundUri)
                                                .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                                .setContentIntent(launchIntent)
                                                .build();
                                        gasNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                        mNotifyMgr.notify(GAS_CTRL_MSG_NOTIFY_ID, gasNotification);
                                    }
                                }
                            } else { // if the screen is already on
                                notificationType = 3;
                                SECURITYRECORD_NOTIFY_FLAG = true;
                                Notification gasNotification;
                                if (gasMsgNotifyCount == 1) {
                                    gasNotification = new Notification.Builder(getApplicationContext())
                                            .setSmallIcon(R.drawable.ic_notification_white)
                                            .setContentTitle(resources.getString(R.string.app_name))
                                            .setContentText(gasCtrlMsgResponse)
                                            .setSound(soundUri)
                                            .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                            .setContentIntent(launchIntent)
                                            .build();
                                    gasNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                    mNotifyMgr.notify(GAS_CTRL_MSG_NOTIFY_ID, gasNotification);
                                } else {
                                    gasNotification = new Notification.Builder(getApplicationContext())
                                            .setSmallIcon(R.drawable.ic_notification_white)
                                            .setContentTitle(resources.getString(R.string.app_name))
                                            .setContentText("有" + String.valueOf(gasMsgNotifyCount) + "個爐火偵測訊息!")
                                            .setSound(soundUri)
                                            .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                            .setContentIntent(launchIntent)
                                            .build();
                                    gasNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                    mNotifyMgr.notify(GAS_CTRL_MSG_NOTIFY_ID, gasNotification);
                                }
                            }
                        }
                    }
                    break;

                case OPEN_DOOR:
                    if (Debug) {
                        Log.e("[XmppService]", "Open door response = " + sc.ack);
                    }
                    Intent openDoorIntent = new Intent("OPEN_DOOR");
                    Bundle intent_b = new Bundle();
                    // Only an OK ack reports the door as opened.
                    if(sc.ack == SocketCommand.AckCode.OK)
                        intent_b.putBoolean("doorOpen", true);
                    else
                        intent_b.putBoolean("doorOpen", false);
                    openDoorIntent.putExtras(intent_b);
                    sendBroadcast(openDoorIntent);
                    break;

                case START_MONITOR:
                    if(Debug) {
                        Log.e("#####", "currentMonitorXMPP =  " + currentMonitorXmpp + " ack sender = " + contactName);
                    }

                    // Replies count only from the exact address the monitor request went to,
                    // resource included.
                    if (contactName.equals(currentMonitorXmpp)) {
                        systemStatus.setStatus(StatusTag.MONITOR_WAIT_ACK, 0);
                        // A reply arriving during a stop, or with no start pending and no monitor
                        // running, is answered by stopping the phone preview and otherwise
                        // ignored.
                        if (systemStatus.getStatus(StatusTag.MONITOR_STOP_PROCESS) == 1
                                || (systemStatus.getStatus(StatusTag.MONITOR_START_PROCESS) == 0
                                && systemStatus.getStatus(StatusTag.MONITORING) == 0)) {

                            Message stopPhoneRTSPMessage = Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal());
                            stopPhoneRTSPMessage.sendToTarget();
                            break;
                        }


                        // Past the gate both deadlines end whatever the ack; only OK starts the
                        // preview, and a non-OK reply leaves MONITOR_START_PROCESS as it was.
                        monitorAckCountDown.cancel();
                        monitorTimeoutCountDown.cancel();
                        if (Debug) {
                            Log.e("[XmppService]", "Start monitor receive ACK = " + sc.ack);
                        }

                        if (sc.ack.equals(SocketCommand.AckCode.OK)) {
                            if (Debug) {
                                Log.e("[XmppService]", "[START_MONITOR_ACK] previewURL: " + sc.url);
                                Log.e("[XmppService]", "[START_MONITOR_ACK] audioStunPort: " + sc.audioStunPort);
                                Log.e("[XmppService]", "[START_MONITOR_ACK] videoStunPort: " + sc.videoStunPort);
                                Log.e("[XmppService]", "[START_MONITOR_ACK] audioLocalPort: " + sc.audioLocalPort);
                                Log.e("[XmppService]", "[START_MONITOR_ACK] videoLocalPort: " + sc.videoLocalPort);
                            }

                            if (DEMO) {
                                b.putString("previewURL", sc.url);
                                b.putInt("audioStunPort", sc.audioLocalPort);
                                b.putInt("videoStunPort", sc.videoLocalPort);
                            }else {
                                b.putString("previewURL", sc.url);
                                b.putInt("audioStunPort", sc.audioStunPort);
                                b.putInt("videoStunPort", sc.videoStunPort);
                                // machineType is "D02" for the DOOR02 family and empty otherwise,
                                // then overwritten with "DOOR05" or "DOOR11C" for those two types.
                                b.putString("machineType",
                                        (sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02)||
                                                sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02)||
                                                sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02A)||
                                                sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02B)||
                                                sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02C))?"D02":"");
                                if(sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR05))
                                    b.putString("machineType","DOOR05");
                                else if(sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR11C))
                                    b.putString("machineType","DOOR11C");
                                b.putString("xmpp_ownID", USER_ADDRESS);
                                if(sc.streamPPS != null){
                                    b.putBoolean("useSpecifyParam",true);
                                    b.putString("videoPPS",sc.streamPPS);
                                    b.putString("videoSPS",sc.streamSPS);
                                }
                            }

                            systemStatus.setStatus(StatusTag.MONITORING, 1);
                            if (Debug) {
                                Log.e("[XmppService]", "Monitoring = " + systemStatus.getStatus(StatusTag.MONITORING));
                            }

                            Message rtspPreviewMessage = Message.obtain(talkHandler, Command.START_PHONE_RTSP_PREVIEW.ordinal());
                            rtspPreviewMessage.setData(b);
                            rtspPreviewMessage.sendToTarget();
                            systemStatus.setStatus(StatusTag.MONITOR_START_PROCESS, 0);
                        }
                    }
                    break;

                case ASK_QRCODE_FROM_CPMS:
                    // Any reply ends the QR wait; the ack is passed on as its ordinal, in text.
                    askQRCodeTimeoutCountDown.cancel();
                    systemStatus.setStatus(StatusTag.SECURITY_QRCODE_PROCESSING,0);

                    if (Debug) {
                        Log.e("[XmppService]", "Receive Command = " + sc.command.name());
                        Log.e("[XmppService]", "Device xmpp id = " + sc.DeviceXMPPId);
                        Log.e("[XmppService]", "QRCode String = " + sc.QRCode);
                        Log.e("[XmppService]", "ACK Number = " + String.valueOf(sc.ack.ordinal()));
                    }

                    Intent askQRCodeIntent = new Intent("SECURITY_ASK_CPMS_QRCODE_ACK");
                    Bundle askQRCodeBundle = new Bundle();
                    askQRCodeBundle.putString("Command", sc.command.name());
                    askQRCodeBundle.putString("DeviceXMPPId", sc.DeviceXMPPId);
                    askQRCodeBundle.putString("QRCode", sc.QRCode);
                    askQRCodeBundle.putString("ACK", String.valueOf(sc.ack.ordinal()));
                    askQRCodeIntent.putExtras(askQRCodeBundle);
                    sendBroadcast(askQRCodeIntent);
                    break;

                case SEND_QRCODE_TO_DOOR:
                    // Only the device the QR code was sent to can end the wait.
                    if(contactName.equals(currentQRCodeXmpp)) {
                        askQRCodeTimeoutCountDown.cancel();
                        systemStatus.setStatus(StatusTag.SECURITY_QRCODE_PROCESSING,0);

                        Intent qrCodeAckIntent = new Intent("SECURITY_GENERATE_QRCODE_ACK");
                        b = new Bundle();
                        if (Debug) {
                            Log.e("[XmppService]", "Receive Command = " + sc.command.name());
                            Log.e("[XmppService]", "Device xmpp id = " + sc.DeviceXMPPId);
                            Log.e("[XmppService]", "ACK Number = " + String.valueOf(sc.ack.ordinal()));
                        }
                        b.putString("Command", sc.command.name());
                        b.putString("DeviceXMPPId", sc.DeviceXMPPId);
                        b.putString("ACK", String.valueOf(sc.ack.ordinal()));
                        qrCodeAckIntent.putExtras(b);
                        sendBroadcast(qrCodeAckIntent);
                    }
                    break;

                case REGISTER_XMPP:
                    if (Debug) {
                        Log.e("[XmppService]", "Register XMPP response = " + messageBody);
                    }
                    // OK reports success; IP_ID_INCONSISTENT with a comment reports failure with
                    // that comment; other acks broadcast nothing.
                    if(sc.ack == SocketCommand.AckCode.OK) {
                        Intent registerOkIntent = new Intent("XMPP_REGISTER_OK");
                        sendBroadcast(registerOkIntent);
                    }else if(sc.ack == SocketCommand.AckCode.IP_ID_INCONSISTENT){
                        if(sc.comment != null){
                            Intent registerFailIntent = new Intent("XMPP_REGISTER_FAIL");
                            Bundle registerFailBUndle = new Bundle();
                            registerFailBUndle.putString("xmppRegisterFailComment", sc.comment);
                            registerFailIntent.putExtras(registerFailBUndle);
                            sendBroadcast(registerFailIntent);
                        }
                    }
                    break;

                case GET_EHOMEBOX_STATUS:
                    if (Debug) {
                        Log.e("[XmppService]", "recv command = " + sc.command.name());
                        Log.e("[XmppService]", "recv EHomeBoxStatus = " + sc.EHomeBoxStatus);
                    }
                    if (sc.EHomeBoxStatus != null) {
                        Intent eHomeBoxIntent = new Intent("GET_EHOMEBOX_DEVICE_ACK");
                        Bundle eHomeBoxBundle = new Bundle();
                        eHomeBoxBundle.putString("EhomeBoxDeviceStatus", sc.EHomeBoxStatus.toString());
                        eHomeBoxIntent.putExtras(eHomeBoxBundle);
                        sendBroadcast(eHomeBoxIntent);
                    }
                    // The wait mark is cleared even when the reply carried no status.
                    systemStatus.setStatus(StatusTag.EHOMEBOX_WAIT_ACK, 0);
                    break;

                case SET_EHOME_SCHEDULE:
                    // Schedule replies count only with an OK ack, an ID list and a real timestamp;
                    // -1 stands for a missing one.
                    if (sc.ack == SocketCommand.AckCode.OK && sc.scheduleID != null && sc.timeStamp != -1L) {
                        Log.d("[XmppService]", "收到SocketCommand: (SET_EHOME_SCHEDULE) Ack");
                        Bundle setScheduleBundle = new Bundle();
                        setScheduleBundle.putLong("scheduleTimeStamp", sc.timeStamp);
                        setScheduleBundle.putString("scheduleIDList", sc.scheduleID.toString());
                        Intent setScheduleIntent = new Intent("SET_EHOME_SCHEDULE");
                        setScheduleIntent.putExtras(setScheduleBundle);
                        sendBroadcast(setScheduleIntent);
                    }
                    break;

                case GET_EHOME_SCHEDULE:
                    Log.e("[XmppService]", "recv command = " + sc.command.name());
                    Log.e("[XmppService]", "recv scheduleList = " + sc.scheduleList);
                    if (sc.scheduleList != null) {
                        Bundle getScheduleBundle = new Bundle();
                        getScheduleBundle.putString("scheduleList", sc.scheduleList.toString());
                        Intent getScheduleIntent = new Intent("GET_EHOMEBOX_SCHEDULE");
                        getScheduleIntent.putExtras(getScheduleBundle);
                        sendBroadcast(getScheduleIntent);
                    }
                    break;

                case DELETE_EHOME_SCHEDULE:
                    if (sc.ack == SocketCommand.AckCode.OK && sc.scheduleID != null && sc.timeStamp != -1L) {
                        Log.d("[XmppService]", "收到SocketCommand: (DELETE_EHOME_SCHEDULE) Ack");
                        Bundle deleteScheduleBundle = new Bundle();
                        deleteScheduleBundle.putLong("scheduleTimeStamp", sc.timeStamp);
                        deleteScheduleBundle.putString("deleteScheduleIDList", sc.scheduleID.toString());
                        Intent deleteScheduleIntent = new Intent("DELETE_EHOME_SCHEDULE");
                        deleteScheduleIntent.putExtras(deleteScheduleBundle);
                        sendBroadcast(deleteScheduleIntent);
                    }
                    break;

                case ALIVE:

                    if (Debug) {
                        Log.e("[XmppService]", "ALIVE");
                    }
                    break;

                case NEW_PASSWD_CPMS:
                    if (Debug) {
                        Log.e("[XmppService]", "NEW_PASSWD_CPMS_ACK " + sc.ack);
                    }

                    if(sc.ack != null) {
                        Intent changePasswdIntent = new Intent("CHANGE_PASSWD_RESPONSE");
                        // setPackage limits delivery of the response to this app.
                        changePasswdIntent.setPackage(getPackageName());
                        b = new Bundle();
                        b.putString("ack", sc.ack.name());
                        b.putString("newPassword", changedPassword);
                        changePasswdIntent.putExtras(b);
                        sendBroadcast(changePasswdIntent);
                    }
                    break;

                case NONE:
                    if(Debug) {
                        Log.e("[XmppService]", "NONE command = " + messageBody);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Reads the app-wide notification switch through NotificationManagerCompat.
         */
        public boolean isSystemNotificationEnabled() {
            NotificationManager notificationManager = (NotificationManager) XmppService.this.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(XmppService.this.getApplicationContext());
            return notificationManagerCompat.areNotificationsEnabled();
        }
    }

  /**
   * Runs each Command on the service's background HandlerThread, one at a time. Cases forward a
   * message to TalkService, send a JSON command through sendXmppMessage or sendGroupMessage, or
   * change local flags; every message starts from a new SocketCommand, so no command fields carry
   * over between messages.
   */
  final class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }

    // called when a Handler received a message
    @Override
    public void handleMessage(Message msg) {
      SocketCommand cmd = new SocketCommand();
      Bundle bundle = msg.getData();

      // msg.what is a position in the Command enum, so senders and this handler agree only while
      // Command keeps its current order. Adding or moving a constant there shifts every code. A
      // msg.what outside the enum throws ArrayIndexOutOfBoundsException before any case runs.
      switch (Command.values()[msg.what]) {
        // The DTD and speaker cases are plain forwards to TalkService; only speaker-on passes its
        // data along.
        case TALK_ENABLE_DTD:
          Message.obtain(talkHandler, Command.TALK_ENABLE_DTD.ordinal()).sendToTarget();
          break;
        case TALK_DISABLE_DTD:
          Message.obtain(talkHandler, Command.TALK_DISABLE_DTD.ordinal()).sendToTarget();
          break;
        case TALK_SPEAKER_ON: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_SPEAKER_ON.ordinal());
          forwardMsg.setData(msg.getData());
          forwardMsg.sendToTarget();
          break;
        }
        case TALK_SPEAKER_OFF:
          Message.obtain(talkHandler, Command.TALK_SPEAKER_OFF.ordinal()).sendToTarget();
          break;
        case TALK_CALLOUT_OPTIONAL:
          cmd.optional = true;
          break;
        case TALK_CALLOUT:
          // Callout to a device: audio fields in every case; video fields only when VIAEngine
          // reports machine type 2, or for a guard call (ContactID 110110).
          cmd.command = SocketCommand.CommandCode.TALK_CALLOUT;
          cmd.localIP = bundle.getString("localIP");
          cmd.audioStunIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.audioLocalPort = bundle.getInt("audioLocalPort");
          cmd.xmppType = SocketCommand.XmppTypeCode.GROUP;
          cmd.machineType = SocketCommand.MachineTypeCode.INDOOR;
          if (VIAEngine.getMachineType() == 2) {
            cmd.videoLocalPort = bundle.getInt("videoLocalPort");
            cmd.videoStunIP = bundle.getString("videoStunIP");
            cmd.videoStunPort = bundle.getInt("videoStunPort");
          }
          if (bundle.getInt("ContactID") == 110110) {
            cmd.videoLocalPort = bundle.getInt("videoLocalPort");
            cmd.videoStunIP = bundle.getString("videoStunIP");
            cmd.videoStunPort = bundle.getInt("videoStunPort");
          }
          if (bundle.getInt("ContactID") == 110110) {
            // Call to the guard
            try {
              String calleeName = bundle.getString("calleeName");
              // callout_callee is what hang-up (cases TALK_HANGUP and TALK_HANGUP_COMMAND_ONLY)
              // addresses when this device is the caller.
              callout_callee = calleeName + "@" + MySettings.sharedInstance().getString("XMPPServer");
              if (Debug) {
                Log.e("[XmppService]", "bundle : " + bundle);
                Log.e("[XmppService]", "Call to Guard = " + calleeName);
              }
              sendGroupMessage(callout_callee, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            break;
          }
          // Plain callout: the callee is a bare account, so the target gets "@" and
          // XMPP_SERVER_IP; sendGroupMessage also copies it to the superclient.
          try {
            callout_callee = bundle.getString("calleeName");
            cmd.target = callout_callee + "@" + XMPP_SERVER_IP;
            if (Debug) Log.e("[XmppService]", "Call to " + callout_callee);
            sendGroupMessage(callout_callee + "@" + XMPP_SERVER_IP, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case TALK_CALLOUT_ACK:
          cmd.command = SocketCommand.CommandCode.TALK_CALLOUT_ACK;
          cmd.url = bundle.getString("previewURL");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.videoStunPort = bundle.getInt("videoStunPort");
          // Here NATType comes from settings, while cases TALK_START_MONITOR and
          // TALK_XMPP_ANSWER_CALL take it from the bundle.
          cmd.NATType = MySettings.sharedInstance().getInt("NatType");
          if (Debug) {
            Log.e("[XmppService]", "[TALK_CALLOUT_ACK] sender: " + bundle.getString("callerID"));
            Log.e("[XmppService]", "[TALK_CALLOUT_ACK] previewURL: " + bundle.getString("previewURL"));
            Log.e("[XmppService]", "[TALK_CALLOUT_ACK] audioStunPort: " + bundle.getInt("audioStunPort"));
            Log.e("[XmppService]", "[TALK_CALLOUT_ACK] videoStunPort: " + bundle.getInt("videoStunPort"));
          }
          try {
            if (Debug) Log.e("[XmppService]", "######## " + cmd.genJson().toString());
            sendXmppMessage(bundle.getString("callerID"), cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case TRANSMIT_STUN_DATA:
          cmd.command = SocketCommand.CommandCode.TRANSMIT_STUN_DATA;
          break;
        case TALK_CALL_ANSWERED:
          if (Debug) Log.e("[XmppService]", "TALK_CALL_ANSWERED");
          cmd.command = SocketCommand.CommandCode.TALK_CALL_ANSWERED;
          // The answer parameters are kept in the service's audio and video fields as they are
          // copied into the reply.
          cmd.localIP = myIP = bundle.getString("localIP");
          cmd.audioStunIP = audioIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = audioPort = bundle.getInt("audioStunPort");
          cmd.videoStunIP = videoIP = bundle.getString("videoStunIP");
          cmd.videoStunPort = videoPort = bundle.getInt("videoStunPort");
          cmd.xmppType = SocketCommand.XmppTypeCode.SINGLE;
          try {
            if (Debug) Log.e("[XmppService]", "++++++++++ callerName = " + bundle.getString("callerID"));
            sendXmppMessage(bundle.getString("callerID"), cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case TALK_XMPP_CALL_ANSWERED_ACK:
          cmd.command = SocketCommand.CommandCode.TALK_CALL_ANSWERED;
          // OK tells the answering device it was first; a later answerer gets FAIL.
          cmd.ack = bundle.getBoolean("isFirstAnswer") ? SocketCommand.AckCode.OK : SocketCommand.AckCode.FAIL;
          cmd.xmppType = SocketCommand.XmppTypeCode.SINGLE;
          try {
            sendXmppMessage(bundle.getString("xmpp_callID"), cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case TALK_HANGUP: {
          if (Debug) Log.e("[XmppService]", "TALK_HANGUP");
          cmd.command = SocketCommand.CommandCode.TALK_HANG_UP;
          try {
            // TALK_CALLER 1 means this device placed the call, so the callee is told; otherwise
            // the last caller's bare address. TalkService then gets the hang-up, and the
            // incoming-call mark in MyFirebaseMessagingService is cleared.
            if (systemStatus.getStatus(StatusTag.TALK_CALLER) == 1) {
              sendGroupMessage(callout_callee, cmd.genJson().toString());
            } else {
              sendGroupMessage(callerXmppFix, cmd.genJson().toString());
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_HANGUP.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          MyFirebaseMessagingService.setCallIncomingFalse();
          break;
        }
        case TALK_ENABLE_MONITOR_ACK:
          // Monitor acknowledgement to account@XMPPServer; callout_callee is updated, so a later
          // hang-up goes there too.
          cmd.command = SocketCommand.CommandCode.TALK_ENABLE_MONITOR_ACK;
          cmd.localIP = bundle.getString("localIP");
          cmd.audioStunIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.audioLocalPort = bundle.getInt("audioLocalPort");
          cmd.videoLocalPort = bundle.getInt("videoLocalPort");
          cmd.videoStunIP = bundle.getString("videoStunIP");
          cmd.videoStunPort = bundle.getInt("videoStunPort");
          cmd.xmppType = SocketCommand.XmppTypeCode.GROUP;
          try {
            String calleeName = bundle.getString("calleeName");
            callout_callee = calleeName + "@" + MySettings.sharedInstance().getString("XMPPServer");
            if (Debug) {
              Log.e("[XmppService]", "bundle : " + bundle);
              Log.e("[XmppService]", "Call to Guard = " + calleeName);
            }
            sendGroupMessage(callout_callee, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case TALK_HANGUP_IGNORE: {
          // Local-only hang-up: TalkService and the incoming mark are cleared, but nothing is sent
          // over XMPP.
          if (Debug) Log.e("[XmppService]", "TALK_HANGUP_IGNORE");
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_HANGUP.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          MyFirebaseMessagingService.setCallIncomingFalse();
          break;
        }
        case TALK_END_TALKING: {
          cmd.command = SocketCommand.CommandCode.TALK_END_TALKING;
          if (Debug) Log.e("[XmppService]", "normal end talking");
          String callID = bundle.getString("callID");
          if (Debug) Log.e("[XmppService]", "callID = " + callID);
          // Without a callID nothing is sent and the incoming mark is left as it was.
          if (callID == null) {
            return;
          }
          try {
            sendXmppMessage(callID, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          MyFirebaseMessagingService.setCallIncomingFalse();
          break;
        }
        case TALK_START_MONITOR: {
          if (Debug) Log.e("[XmppService]", "TALK_START_MONITOR, xmpp = " + bundle.getString("xmpp"));
          // The resource sent is the text after the slash, e.g. "door01@host/cam" gives "cam";
          // with no slash indexOf is -1 and the whole string is used.
          String xmpp = msg.getData().getString("xmpp", "");
          // A start arriving during a stop is answered by stopping the preview.
          if (systemStatus.getStatus(StatusTag.MONITOR_STOP_PROCESS) == 1) {
            Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal()).sendToTarget();
            break;
          }
          // The waiting and command-sent flags and both deadlines are set before the send, so a
          // reply handled on the listener thread right after finds them set.
          systemStatus.setStatus(StatusTag.MONITOR_WAIT_ACK, 1);
          systemStatus.setStatus(StatusTag.MONITOR_COMMAND_SENT, 1);
          monitorAckCountDown.start();
          monitorTimeoutCountDown.start();
          cmd.command = SocketCommand.CommandCode.START_MONITOR;
          cmd.XmppResource = xmpp.substring(xmpp.indexOf("/") + 1, xmpp.length());
          cmd.localIP = bundle.getString("localIP");
          cmd.audioLocalPort = bundle.getInt("audioLocalPort");
          cmd.videoLocalPort = bundle.getInt("videoLocalPort");
          cmd.audioStunIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.videoStunIP = bundle.getString("videoStunIP");
          cmd.videoStunPort = bundle.getInt("videoStunPort");
          cmd.NATType = bundle.getInt("NatType");
          if (DEMO) {
            cmd.audioLocalPort = bundle.getInt("audioStunPort");
            cmd.videoLocalPort = bundle.getInt("videoStunPort");
          }
          if (Debug) {
            Log.e("[XmppService]", "[START_MONITOR] send xmpp msg");
            Log.e("[XmppService]", "[START_MONITOR] localIP: " + cmd.localIP);
            Log.e("[XmppService]", "[START_MONITOR] audioLocalPort: " + cmd.audioLocalPort);
            Log.e("[XmppService]", "[START_MONITOR] videoLocalPort: " + cmd.videoLocalPort);
            Log.e("[XmppService]", "[START_MONITOR] audioStunIP: " + cmd.audioStunIP);
            Log.e("[XmppService]", "[START_MONITOR] audioStunPort: " + cmd.audioStunPort);
            Log.e("[XmppService]", "[START_MONITOR] videoStunIP: " + cmd.videoStunIP);
            Log.e("[XmppService]", "[START_MONITOR] videoStunPort: " + cmd.videoStunPort);
          }
          if (DEMO && Debug) {
            Log.e("[XmppService]", "[START_MONITOR] audioLocalPort: " + cmd.audioLocalPort);
            Log.e("[XmppService]", "[START_MONITOR] videoLocalPort: " + cmd.videoLocalPort);
          }
          try {
            // An empty or missing xmpp falls back to DOOR_ADDRESS; the address used becomes
            // currentMonitorXmpp for the reply check.
            String sendAddress = DOOR_ADDRESS;
            if (!"".equals(msg.getData().getString("xmpp", ""))) {
              sendAddress = msg.getData().getString("xmpp", "");
            }
            currentMonitorXmpp = sendAddress;
            if (Debug) Log.e("[XmppService]", "sendaddress = " + sendAddress);
            sendXmppMessage(sendAddress, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case TALK_SERVICE_ACTIVITY_STATUS_UPDATED: {
          // && binds tighter than ||, so this breaks when no notify flag is set, or when status is
          // anything but ACTIVITY_STATUS_ONRESUME. The clearing below runs only when both hold: at
          // least one flag is set and the status is ACTIVITY_STATUS_ONRESUME.
          if (!TALKING_NOTIFY_FLAG && !SECURITY_NOTIFY_FLAG && !CALLHISTORY_NOTIFY_FLAG
              && !SECURITYRECORD_NOTIFY_FLAG || bundle.getInt("status") != ACTIVITY_STATUS_ONRESUME) {
            break;
          }
          // Security notify takes precedence over call history: its action is type 3, and the
          // trigger maps are cleared.
          if (SECURITY_NOTIFY_FLAG) {
            if (Debug) Log.e("[XmppService]", "Security notify");
            Bundle notifyBundle = new Bundle();
            notifyBundle.putInt("notifyType", 3);
            if (!triggeredDevices.isEmpty() || !yaleTriggerDevices.isEmpty()) {
              triggeredDevices.clear();
              yaleTriggerDevices.clear();
            }
            Message forwardMsg = Message.obtain(talkHandler, Command.TALK_NOTIFY_ACTION.ordinal());
            forwardMsg.setData(notifyBundle);
            forwardMsg.sendToTarget();
          }
          if (TALKING_NOTIFY_FLAG) {
            // new Handler() here binds to the command thread's looper, so the talking action runs
            // there 500 ms later; the flags are cleared by then and are not checked again.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                if (Debug) Log.e("[XmppService]", "Talking notify");
                Bundle notifyBundle = new Bundle();
                notifyBundle.putInt("notifyType", 1);
                Message forwardMsg = Message.obtain(talkHandler, Command.TALK_NOTIFY_ACTION.ordinal());
                forwardMsg.setData(notifyBundle);
                forwardMsg.sendToTarget();
              }
            }, 500L);
          }
          // Call history (type 2) is sent only when no security notify went out.
          if (!SECURITY_NOTIFY_FLAG && CALLHISTORY_NOTIFY_FLAG) {
            if (Debug) Log.e("[XmppService]", "Talking notify");
            Bundle notifyBundle = new Bundle();
            notifyBundle.putInt("notifyType", 2);
            Message forwardMsg = Message.obtain(talkHandler, Command.TALK_NOTIFY_ACTION.ordinal());
            forwardMsg.setData(notifyBundle);
            forwardMsg.sendToTarget();
          }
          if (SECURITYRECORD_NOTIFY_FLAG) {
            Intent recordIntent = new Intent("SECURITY_RECORD_NOTIFY");
            sendBroadcast(recordIntent);
          }
          // All notify flags and counters are reset and the notification IDs cancelled. Case
          // XMPP_CLEAN_NOTIFY cancels only the first three IDs.
          SECURITY_NOTIFY_FLAG = false;
          TALKING_NOTIFY_FLAG = false;
          CALLHISTORY_NOTIFY_FLAG = false;
          SECURITYRECORD_NOTIFY_FLAG = false;
          notificationType = NOTIFY_CLEAN;
          missedCalls = 0;
          gasMsgNotifyCount = 0;
          notifySent = false;
          NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          notificationManager.cancel(CALLIN_NOTIFY_ID);
          notificationManager.cancel(MISSED_CALL_NOTIFY_ID);
          notificationManager.cancel(SECURITY_NOTIFY_ID);
          notificationManager.cancel(DOORBELL_RINGS_NOTIFY_ID);
          notificationManager.cancel(GAS_CTRL_MSG_NOTIFY_ID);
          break;
        }
        case XMPP_SET_NOTIFY_INCOMINGCALL_TAG:
          // Marks an incoming-call notification as pending, which becomes type 1 at the next
          // resume.
          notificationType = NOTIFY_TALKING;
          TALKING_NOTIFY_FLAG = true;
          isReceiveCall = true;
          break;
        // Switching to call history clears the talking flag, so a later case
        // TALK_SERVICE_ACTIVITY_STATUS_UPDATED sends type 2 instead of type 1.
        case XMPP_SET_NOTIFY_CALLHISTORY_TAG:
          notificationType = NOTIFY_CALLHISTORY;
          TALKING_NOTIFY_FLAG = false;
          CALLHISTORY_NOTIFY_FLAG = true;
          isReceiveCall = false;
          break;
        case XMPP_TALK_OUT: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_CALLOUT.ordinal());
          Bundle calloutBundle = new Bundle();
          // With no contactName the callee defaults to this device's own account.
          if (bundle.getString("contactName", null) != null) {
            calloutBundle.putString("calleeName", bundle.getString("contactName"));
            calloutBundle.putInt("ContactID", bundle.getInt("ContactID"));
          } else {
            calloutBundle.putString("calleeName", USER_ACCOUNT);
          }
          forwardMsg.setData(calloutBundle);
          forwardMsg.sendToTarget();
          break;
        }
        case XMPP_CALL_TO_POLICE: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_CALLOUT.ordinal());
          if (Debug) {
            Log.e("[XmppService]", "XMPP_CALL_TO_POLICE" + bundle);
            Log.e("[XmppService]", "is Forwarding : " + bundle.getBoolean("isForwarding", false));
          }
          // A forwarding call goes to the XmppID that the TALK_FORWARDING broadcast carried,
          // otherwise to POLICE_NAME; the sender's bundle is changed in place.
          if (bundle.getBoolean("isForwarding", false)) {
            bundle.putString("calleeName", bundle.getString("XmppID"));
          } else {
            bundle.putString("calleeName", POLICE_NAME);
          }
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case XMPP_TALK_SET_PARAM: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_CALL_ANSWERED.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case XMPP_TALK_HANGUP: {
          // Requeued to this handler as TALK_HANGUP, so it runs after commands already waiting;
          // the audio manager is switched off meanwhile.
          Message forwardMsg = Message.obtain(mCommandHandler, Command.TALK_HANGUP.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          intent = new Intent("SET_AUDIO_MANAGER");
          setAM = new Bundle();
          setAM.putBoolean("ON", false);
          intent.putExtras(setAM);
          sendBroadcast(intent);
          break;
        }
        case XMPP_TALK_HANGUP_IGNORE: {
          Message forwardMsg = Message.obtain(mCommandHandler, Command.TALK_HANGUP_IGNORE.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          intent = new Intent("SET_AUDIO_MANAGER");
          setAM = new Bundle();
          setAM.putBoolean("ON", false);
          intent.putExtras(setAM);
          sendBroadcast(intent);
          break;
        }
        case XMPP_TALK_ANSWER_CALL: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_ANSWER_CALL.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case TALK_XMPP_ANSWER_CALL:
          if (Debug) {
            Log.e("[XmppService]", "TALK_XMPP_ANSWER_CALL, answered status = "
                + systemStatus.getStatus(StatusTag.TALK_CALL_ANSWERED));
          }
          // Two phases keyed on TALK_CALL_ANSWERED: at 0 a bare SINGLE answer claims the call and
          // starts the 5 s answer deadline; at 1 the full GROUP answer with media parameters goes
          // out, the deadline is cancelled and TALK_FLOW_ONGOING cleared. Other values send
          // nothing.
          if (systemStatus.getStatus(StatusTag.TALK_CALL_ANSWERED) == 0) {
            cmd.command = SocketCommand.CommandCode.TALK_CALL_ANSWERED;
            cmd.xmppType = SocketCommand.XmppTypeCode.SINGLE;
            try {
              sendXmppMessage(bundle.getString("xmpp_callID"), cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            answerCallCountDown.start();
            break;
          }
          if (systemStatus.getStatus(StatusTag.TALK_CALL_ANSWERED) == 1) {
            cmd.command = SocketCommand.CommandCode.TALK_CALL_ANSWERED;
            cmd.localIP = bundle.getString("localIP");
            cmd.videoLocalPort = bundle.getInt("localVideoPort");
            cmd.audioLocalPort = bundle.getInt("localAudioPort");
            cmd.audioStunIP = bundle.getString("audioStunIP");
            cmd.audioStunPort = bundle.getInt("audioStunPort");
            cmd.videoStunIP = bundle.getString("videoStunIP");
            cmd.videoStunPort = bundle.getInt("videoStunPort");
            cmd.xmppType = SocketCommand.XmppTypeCode.GROUP;
            cmd.NATType = bundle.getInt("NatType");
            if (Debug) {
              Log.e("[XmppService]", "Send group TALK_CALL_ANSWERED to " + bundle.getString("xmpp_callID"));
              Log.e("[XmppService]", "Nattype" + String.valueOf(bundle.getInt("NatType", 0)));
            }
            try {
              sendGroupMessage(bundle.getString("xmpp_callID"), cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            answerCallCountDown.cancel();
            systemStatus.setStatus(StatusTag.TALK_FLOW_ONGOING, 0);
          }
          break;
        case XMPP_TALK_END_TALKING: {
          Bundle endBundle = msg.getData();
          // The end request is labelled with this device's own address before going to
          // TalkService.
          endBundle.putString("xmpp_callID", USER_ADDRESS);
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_END_TALKING.ordinal());
          forwardMsg.setData(endBundle);
          forwardMsg.sendToTarget();
          intent = new Intent("SET_AUDIO_MANAGER");
          setAM = new Bundle();
          setAM.putBoolean("ON", false);
          intent.putExtras(setAM);
          sendBroadcast(intent);
          break;
        }
        case XMPP_LOGIN:
          // With an account set, login runs through startLogin, which starts a thread of its own
          // as well.
          if (!"".equals(USER_ACCOUNT)) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                startLogin(USER_ACCOUNT, USER_PASSWORD);
              }
            }).start();
          }
          break;
        case XMPP_LOGOUT:
          // Only disconnects; mXMPPConnectStatus falls when the connection listener hears the
          // close.
          disconnect();
          break;
        case XMPP_CHANGE_PASSWD: {
          if (Debug) {
            Log.e("[XmppService]", "CHANGE_PASSWD_OLD_PASSWD received");
            Log.e("[XmppService]", "CHANGE_PASSWD_NEW_PASSWD received");
          }
          String oldPasswd = bundle.getString("oldPasswd");
          String newPasswd = bundle.getString("newPasswd");
          cmd.command = SocketCommand.CommandCode.NEW_PASSWD_CPMS;
          cmd.oldPassword = oldPasswd;
          cmd.newPassword = newPasswd;
          // Kept so the NEW_PASSWD_CPMS reply can hand the new password back.
          changedPassword = newPasswd;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case XMPPSERVER_ALIVE: {
          if (Debug) Log.d("[XmppService]", "[Xmppservice] \u6536\u5230XMPP alive");
          // Ack.values()[msg.arg1] throws for an arg1 outside Ack before anything is sent; the
          // forward happens only if sysHandler is set.
          Message forwardMsg = Message.obtain(sysHandler, Command.XMPPSERVER_ALIVE.ordinal(),
              Ack.values()[msg.arg1].ordinal(), 0);
          if (sysHandler != null) {
            forwardMsg.sendToTarget();
          }
          break;
        }
        case XMPP_TALK_START_MONITOR: {
          // Ignored while a stop is in progress.
          if (systemStatus.getStatus(StatusTag.MONITOR_STOP_PROCESS) == 1) {
            break;
          }
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_START_MONITOR.ordinal());
          if (Debug) Log.e("[XmppService]", "XMPP_TALK_START_MONITOR, xmpp = " + msg.getData().getString("xmpp"));
          forwardMsg.setData(msg.getData());
          forwardMsg.sendToTarget();
          break;
        }
        case XMPP_MONITOR_BEGIN: {
          if (Debug) Log.e("[XmppService]", "XMPP_MONITOR_BEGIN");
          // MONITORING is raised here, before TalkService starts the view.
          systemStatus.setStatus(StatusTag.MONITORING, 1);
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_MONITOR_BEGIN.ordinal(), msg.obj);
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case XMPP_SET_MONITOR_SURFACE:
          Message.obtain(talkHandler, Command.TALK_SET_MONITOR_SURFACE.ordinal(), msg.obj).sendToTarget();
          break;
        case XMPP_SET_TALKING_SURFACE:
          Message.obtain(talkHandler, Command.TALK_SET_REMOTE_VIEW.ordinal(), msg.obj).sendToTarget();
          break;
        case XMPP_TALK_PREVIEW_START:
          Message.obtain(talkHandler, Command.TALK_TALKVIEWSTART.ordinal()).sendToTarget();
          break;
        case XMPP_START_TALK_TO_GUARD_WITH_VIDEO:
          Message.obtain(talkHandler, Command.XMPP_START_TALK_TO_GUARD_WITH_VIDEO.ordinal()).sendToTarget();
          break;
        case XMPP_STOP_MONITOR:
          if (Debug) Log.e("[XmppService]", "Stop monitor, monitoring = " + systemStatus.getStatus(StatusTag.MONITORING));
          // MONITOR_STOP_PROCESS stays 1 only while this case runs. Cases TALK_START_MONITOR and
          // XMPP_TALK_START_MONITOR turn away a start while it is set. Both it and
          // MONITOR_START_PROCESS are cleared at the end, whichever branch ran.
          systemStatus.setStatus(StatusTag.MONITOR_STOP_PROCESS, 1);
          // With a start pending: if the reply is still awaited, or only the command was sent, the
          // preview stops and STOP_MONITOR goes out; if only the preview was initialising, just
          // the preview stops; otherwise nothing. With no start pending, the preview stops and
          // STOP_MONITOR goes out. The target defaults to DOOR_ADDRESS.
          if (systemStatus.getStatus(StatusTag.MONITOR_START_PROCESS) == 1) {
            if (systemStatus.getStatus(StatusTag.MONITOR_WAIT_ACK) == 1) {
              Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal(), msg.obj).sendToTarget();
              cmd.command = SocketCommand.CommandCode.STOP_MONITOR;
              try {
                String stopTarget = msg.getData().getString("stopTarget", DOOR_ADDRESS);
                if (Debug) Log.e("[XmppService]", "Stop monitor,  sender address = " + stopTarget);
                sendXmppMessage(stopTarget, cmd.genJson().toString());
              } catch (JSONException e) {
                e.printStackTrace();
              }
            } else if (systemStatus.getStatus(StatusTag.MONITOR_COMMAND_SENT) == 1) {
              systemStatus.setStatus(StatusTag.MONITOR_COMMAND_SENT, 0);
              Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal(), msg.obj).sendToTarget();
              cmd.command = SocketCommand.CommandCode.STOP_MONITOR;
              try {
                String stopTarget = msg.getData().getString("stopTarget", DOOR_ADDRESS);
                if (Debug) Log.e("[XmppService]", "Stop monitor,  sender address = " + stopTarget);
                sendXmppMessage(stopTarget, cmd.genJson().toString());
              } catch (JSONException e) {
                e.printStackTrace();
              }
            } else if (systemStatus.getStatus(StatusTag.MONITOR_PREVIEW_INIT) == 1) {
              Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal(), msg.obj).sendToTarget();
            }
          } else {
            Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal(), msg.obj).sendToTarget();
            cmd.command = SocketCommand.CommandCode.STOP_MONITOR;
            try {
              String stopTarget = msg.getData().getString("stopTarget", DOOR_ADDRESS);
              if (Debug) Log.e("[XmppService]", "Stop monitor,  sender address = " + stopTarget);
              sendXmppMessage(stopTarget, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          systemStatus.setStatus(StatusTag.MONITOR_STOP_PROCESS, 0);
          systemStatus.setStatus(StatusTag.MONITOR_START_PROCESS, 0);
          break;
        case XMPP_SBOX_REGISTER:
          cmd.command = SocketCommand.CommandCode.SBOX_REGISTER;
          // Registers under the device nickname as an INDOOR machine; a JSON failure is dropped
          // without a trace.
          cmd.id = DEVICE_NICKNAME;
          cmd.machineType = SocketCommand.MachineTypeCode.INDOOR;
          if (Debug) Log.e("[XmppService]", "send SBOX register");
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
          }
          break;
        case XMPP_SBOX_STATUS:
          cmd.command = SocketCommand.CommandCode.SBOX_STATUS;
          if (Debug) Log.e("[XmppService]", "send SBOX status");
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
          }
          break;
        case XMPP_UPDATE_DIDO_STATUS:
          cmd.command = SocketCommand.CommandCode.UPDATE_DIDO_STATUS;
          if (msg.obj != null) {
            // msg.obj, when given, must be a JSONObject of DIDO states.
            cmd.didoStatus = (JSONObject) msg.obj;
          }
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_SECURITY_MODE:
          cmd.command = SocketCommand.CommandCode.SECURITY_MODE;
          cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
          // msg.obj must be a SecurityModeCode, or the cast throws.
          cmd.securityMode = (SocketCommand.SecurityModeCode) msg.obj;
          if (Debug) Log.e("[XmppService]", " send SBOX security mode");
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
          }
          break;
        case XMPP_RELOAD_SETTINGS:
          if (Debug) Log.e("[XmppService]", "XMPP_RELOAD_SETTINGS ");
          // Re-reads the account, drops the connection and reports "Account Change"; the reconnect
          // round then logs in with the new values.
          readConfig();
          disconnect();
          mXMPPConnectStatus = false;
          intent = new Intent("XMPP_OFFLINE");
          reason.putString("reason", "Account Change");
          intent.putExtras(reason);
          sendBroadcast(intent);
          break;
        case XMPP_UPDATE_ACTIVITY_STATUS:
          if (Debug) Log.e("[XmppService]", "^^^^^ activityStatus = " + activityStatus);
          // On a change, the current login state is re-broadcast, the new stage stored, and
          // TalkService told if it is bound; if not, mTalkConnection sends the stored stage when
          // it binds.
          if (activityStatus != bundle.getInt("status")) {
            if (mXMPPConnectStatus) {
              intent = new Intent("XMPP_LOGIN");
              reason.putString("reason", "");
              intent.putExtras(reason);
              sendBroadcast(intent);
            } else {
              intent = new Intent("XMPP_OFFLINE");
              reason.putString("reason", "");
              intent.putExtras(reason);
              sendBroadcast(intent);
            }
          }
          if (bundle.getInt("status") != activityStatus) {
            activityStatus = bundle.getInt("status");
          }
          if (talkHandler != null) {
            Message forwardMsg = Message.obtain(talkHandler, Command.TALK_UPDATE_ACTIVITY_STATUS.ordinal());
            forwardMsg.setData(bundle);
            forwardMsg.sendToTarget();
            if (Debug) Log.e("[XmppService]", "^^^^^^^^ notifyType = " + notificationType);
          }
          break;
        case XMPP_CLEAN_NOTIFY: {
          // Cancels only the call-in, missed-call and security notifications, and leaves the
          // pending flags and the gas count as they are.
          notificationType = NOTIFY_CLEAN;
          missedCalls = 0;
          notifySent = false;
          NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          notificationManager.cancel(CALLIN_NOTIFY_ID);
          notificationManager.cancel(MISSED_CALL_NOTIFY_ID);
          notificationManager.cancel(SECURITY_NOTIFY_ID);
          break;
        }
        case XMPP_CREATE_LOGIN_INFO:
          if (Debug) Log.e("[XmppService]", "XMPP_CREATE_LOGIN_INFO ");
          readConfig();
          // An empty resource is replaced once by 10 random characters and stored, so later
          // readConfig calls keep the same one.
          if ("".equals(XmppResource)) {
            XmppResource = StringUtils.randomString(10);
            if (Debug) Log.e("[XmppService]", "resource = " + XmppResource);
            MySettings.sharedInstance().putString("XMPPResource", XmppResource);
          }
          disconnect();
          break;
        case XMPP_LETOUTDOOR_CALL:
          cmd.command = SocketCommand.CommandCode.SBOX_XMPP_CALLOUT;
          if (Debug) Log.e("[XmppService]", " let outdoor call for debug");
          try {
            // The fixed resource suffix is appended to the account's bare address. Case
            // SBOX_XMPP_CALLOUT_HANGUP uses the same address.
            String doorAddress = USER_ACCOUNT + "@" + XMPP_SERVER_IP + "/qD3JcGF38q";
            sendXmppMessage(doorAddress, cmd.genJson().toString());
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
            Log.e("[XmppService]", "door");
          } catch (JSONException e) {
          }
          break;
        case XMPP_HANGUP_LOST_FOCUS: {
          Bundle lostFocusBundle = msg.getData();
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_HANGUP_LOST_FOCUS.ordinal());
          forwardMsg.setData(lostFocusBundle);
          forwardMsg.sendToTarget();
          break;
        }
        case TALK_HANGUP_COMMAND_ONLY:
          if (Debug) Log.e("[XmppService]", "TALK_HANGUP_LOST_FOCUS, COMMAND ONLY");
          cmd.command = SocketCommand.CommandCode.TALK_HANG_UP;
          try {
            // The break inside try leaves the switch. The non-caller path tells callerXmppFix, as
            // case TALK_HANGUP does, and a JSON failure is silently dropped.
            if (systemStatus.getStatus(StatusTag.TALK_CALLER) == 1) {
              sendGroupMessage(callout_callee, cmd.genJson().toString());
              break;
            }
            sendGroupMessage(callerXmppFix, cmd.genJson().toString());
          } catch (JSONException e) {
          }
          break;
        case XMPP_SOS:
          // One alert goes out twice: CPMS_ALERT to the superclient, then the same fields as
          // SBOX_SOS to the SBOX. alertType indexes AlertTypeCode, using 0 when the bundle lacks
          // it.
          cmd.command = SocketCommand.CommandCode.CPMS_ALERT;
          cmd.alertID = "Indoor";
          cmd.alertType = SocketCommand.AlertTypeCode.values()[bundle.getInt("alertType")];
          cmd.alertName = resources.getString(R.string.kidnap_alarm_name);
          cmd.xmppID = USER_ACCOUNT + "@" + XMPP_SERVER_IP;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          cmd.command = SocketCommand.CommandCode.SBOX_SOS;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_ASK_DOWNLOAD_CONTACT:
          if (Debug) Log.e("[XmppService]", "XMPP ask download contact");
          if (Debug) {
            Log.e("[XmppService]", "ask contact download address");
            Log.e("[XmppService]", "super_xmpp_address = " + SUPER_XMPP_ADDRESS);
          }
          cmd.command = SocketCommand.CommandCode.CPMS_ASK_CONTACT;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_ASK_DOWNLOAD_INFO:
          if (Debug) Log.e("[XmppService]", "XMPP ask download info");
          if (Debug) {
            Log.e("[XmppService]", "ask download info address");
            Log.e("[XmppService]", "super_xmpp_address = " + SUPER_XMPP_ADDRESS);
          }
          cmd.command = SocketCommand.CommandCode.CPMS_ASK_DOWNLOAD_INFO;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_OPENDOOR: {
          cmd.command = SocketCommand.CommandCode.OPEN_DOOR;
          String targetDevice = bundle.getString("targetDevice", "");
          // Only a target with a resource is opened; the resource after the slash is put into the
          // command.
          if (!targetDevice.equals("") && targetDevice.contains("/")) {
            cmd.XmppResource = targetDevice.substring(targetDevice.indexOf("/") + 1, targetDevice.length());
            if (Debug) Log.e("[XmppService]", "open Device = " + targetDevice);
            try {
              sendXmppMessage(targetDevice, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          // With the "Yale" setting on and no outdoor block running, an unlock also goes to
          // DOOR_ADDRESS and starts the 10 s block; the same command object still carries the
          // resource set above.
          if (MySettings.sharedInstance().getBoolean("Yale")
              && DDLOutdoorUnlock == SocketCommand.MachineTypeCode.NONE) {
            cmd.command = SocketCommand.CommandCode.DDL_UNLOCK_DOOR;
            cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
            DDLOutdoorUnlock = SocketCommand.MachineTypeCode.DOOR;
            yaleOUTDOORUnlockBlock.start();
            if (Debug) Log.e("[XmppService]", "open yale lock");
            try {
              sendXmppMessage(DOOR_ADDRESS, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          break;
        }
        case XMPP_OPENDOOR_VIDEOTALKING:
          cmd.command = SocketCommand.CommandCode.OPEN_DOOR;
          // The resource is taken from the current caller's full address when it has one.
          if (callerFullAddress != null && !callerFullAddress.equals("") && callerFullAddress.contains("/")) {
            cmd.XmppResource = callerFullAddress.substring(callerFullAddress.indexOf("/") + 1, callerFullAddress.length());
          }
          if (Debug) Log.e("[XmppService]", "open device when talking = " + callerFullAddress);
          try {
            sendXmppMessage(callerFullAddress, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          if (MySettings.sharedInstance().getBoolean("Yale")
              && DDLOutdoorUnlock == SocketCommand.MachineTypeCode.NONE) {
            cmd.command = SocketCommand.CommandCode.DDL_UNLOCK_DOOR;
            cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
            DDLOutdoorUnlock = SocketCommand.MachineTypeCode.DOOR;
            yaleOUTDOORUnlockBlock.start();
            if (Debug) Log.e("[XmppService]", "open yale lock");
            try {
              sendXmppMessage(DOOR_ADDRESS, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          break;
        case CPMS_ASK_NEWMESSAGE:
          cmd.command = SocketCommand.CommandCode.CPMS_NEWMESSAGE;
          if (Debug) Log.e("[XmppService]", "Ask CPMS new message");
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_DIDO_DETECTION:
          // Detection flag, send, then the 3 s deadline. The mode comes from the "settingMode"
          // key: exactly "Home" gives HOME, anything else LEAVE.
          systemStatus.setStatus(StatusTag.SBOX_ASK_DIDO_DETECTION, 1);
          cmd.command = SocketCommand.CommandCode.DIDO_DETECTION;
          if (msg.getData().getString("settingMode", "").equals("Home")) {
            cmd.securityMode = SocketCommand.SecurityModeCode.HOME;
          } else {
            cmd.securityMode = SocketCommand.SecurityModeCode.LEAVE;
          }
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          DIDODetectCountDown.start();
          if (Debug) Log.e("[XmppService]", "Ask CPMS new message");
          break;
        case XMPP_SEND_DI_SETTING:
          cmd.command = SocketCommand.CommandCode.DIDO_DETECTION;
          // Same command as XMPP_DIDO_DETECTION but with settings attached and the mode read from
          // the "securityMode" key; unparsable settingData leaves the settings unset and the
          // command is still sent. The wait here is responseCountDown, not the detection flag.
          if (msg.getData().getString("securityMode", "").equals("Home")) {
            cmd.securityMode = SocketCommand.SecurityModeCode.HOME;
          } else {
            cmd.securityMode = SocketCommand.SecurityModeCode.LEAVE;
          }
          try {
            cmd.DIDODetection = new JSONObject(msg.getData().getString("settingData"));
          } catch (JSONException e) {
          }
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          responseCountDown.start();
          if (Debug) Log.e("[XmppService]", "Ask CPMS new message");
          break;
        case XMPP_SECURITY_RECORD:
          cmd.command = SocketCommand.CommandCode.SECURITY_RECORD;
          // The 3 s deadline starts before the send.
          responseCountDown.start();
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_GET_MONITORLIST:
          cmd.command = SocketCommand.CommandCode.CPMS_GetMonitorList;
          monitorDeviceCountDown.start();
          systemStatus.setStatus(StatusTag.ASK_DEVICE_LIST, 1);
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_CPMS_POLLING_RESTART:
          // Clearing the failure lets the reconnect round log in again, and CPMSLoginCheck
          // restarts the check round at once.
          mCPMSCheckFail = false;
          CPMSLoginCheck();
          break;
        case XMPP_CALL_ELEVATOR:
          cmd.command = SocketCommand.CommandCode.CALL_ELEVATOR;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_ONESHOT_PRESSED:
          cmd.command = SocketCommand.CommandCode.ONE_SHOT;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_EHOME_ASK_STATUS:
          // Asks with a bare UPDATE_DIDO_STATUS; the SBOX reply is taken as the answer because
          // EHOME_WAIT_ACK is 1.
          cmd.command = SocketCommand.CommandCode.UPDATE_DIDO_STATUS;
          systemStatus.setStatus(StatusTag.EHOME_WAIT_ACK, 1);
          eHomeAckCountDown.start();
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_REFRESH_CALL:
          // Asks TalkService for a refresh; case TALK_REFRESH_CALL below sends the refreshed
          // parameters to callerID.
          Message.obtain(talkHandler, Command.TALK_REFRESH_CALL.ordinal()).sendToTarget();
          break;
        case TALK_REFRESH_CALL:
          cmd.command = SocketCommand.CommandCode.TALK_XMPP_REFRESH_CALL;
          cmd.localIP = bundle.getString("localIP");
          cmd.audioLocalPort = bundle.getInt("audioLocalPort");
          cmd.videoLocalPort = bundle.getInt("videoLocalPort");
          cmd.audioStunIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.videoStunIP = bundle.getString("videoStunIP");
          cmd.videoStunPort = bundle.getInt("videoStunPort");
          if (Debug) {
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] send xmpp msg");
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] localIP: " + bundle.getString("localIP"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] audioLocalPort: " + bundle.getInt("audioLocalPort"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] videoLocalPort: " + bundle.getInt("videoLocalPort"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] audioStunIP: " + bundle.getString("audioStunIP"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] audioStunPort: " + bundle.getInt("audioStunPort"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] videoStunIP: " + bundle.getString("videoStunIP"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] videoStunPort: " + bundle.getInt("videoStunPort"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] CallerID: " + bundle.getString("callerID"));
          }
          try {
            sendXmppMessage(bundle.getString("callerID"), cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_SEND_STOP_SAFEMODE_FAIL_RECORD:
          cmd.command = SocketCommand.CommandCode.SECURITY_MODE;
          // Failure records carry the phone model as deviceName.
          cmd.securityRemoveFail = Boolean.TRUE;
          cmd.deviceName = Build.MODEL;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_SEND_TRIGGER_STOP_SAFEMODE_FAIL_RECORD:
          cmd.command = SocketCommand.CommandCode.SECURITY_MODE;
          cmd.securityDeactivateFail = Boolean.TRUE;
          cmd.deviceName = Build.MODEL;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_ASK_YALELOCK_STATUS:
          // Asks both locks: the SBOX first, then the same command with machine type DOOR to
          // DOOR_ADDRESS, each with its own 10 s wait.
          if (Debug) Log.e("[XmppService]", "Ask Yale lock status");
          cmd.command = SocketCommand.CommandCode.DDL_ASK_DOOR_STATUS;
          cmd.machineType = SocketCommand.MachineTypeCode.SBOX;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          yaleSboxWaitAck.start();
          cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
          try {
            sendXmppMessage(DOOR_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          yaleOutdoorWaitAck.start();
          break;
        case XMPP_YALELOCK_SWITCH:
          cmd.command = SocketCommand.CommandCode.DDL_UNLOCK_DOOR;
          // doorType "SBOX" unlocks the SBOX lock; any other value, null included, unlocks the
          // outdoor one. A door still in its 10 s block is skipped with no message.
          if (SocketCommand.MachineTypeCode.SBOX.name().equals(bundle.getString("doorType"))) {
            if (Debug) Log.e("[XmppService]", "Yale unlock SBOX");
            if (DDLSBOXUnlock == SocketCommand.MachineTypeCode.NONE) {
              if (Debug) Log.e("[XmppService]", "Yale unlock SBOX not BLOCK");
              DDLSBOXUnlock = SocketCommand.MachineTypeCode.SBOX;
              yaleSBOXUnlockBlock.start();
              cmd.machineType = SocketCommand.MachineTypeCode.SBOX;
              try {
                sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
              } catch (JSONException e) {
                e.printStackTrace();
              }
              systemStatus.setStatus(StatusTag.YALE_WAIT_UNLOCK_ACK, 1);
              yaleSBOXUnlockAckCountDown.start();
            }
            break;
          }
          if (Debug) Log.e("[XmppService]", "Yale unlock OUTDOOR");
          if (DDLOutdoorUnlock == SocketCommand.MachineTypeCode.NONE) {
            if (Debug) Log.e("[XmppService]", "Yale unlock OUTDOOR not BLOCK");
            DDLOutdoorUnlock = SocketCommand.MachineTypeCode.DOOR;
            yaleOUTDOORUnlockBlock.start();
            cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
            try {
              sendXmppMessage(DOOR_ADDRESS, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            systemStatus.setStatus(StatusTag.YALE_WAIT_UNLOCK_ACK, 1);
            yaleOutdoorUnlockAckCountDown.start();
          }
          break;
        case XMPP_ASK_SMARTHOME_STATUS:
          if (Debug) Log.e("[XmppService]", "Ask smart home status");
          cmd.command = SocketCommand.CommandCode.GET_SMART_TALK_STATUS;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_SET_SMARTHOME_STATUS: {
          if (Debug) Log.e("[XmppService]", "Set smart home status");
          cmd.command = SocketCommand.CommandCode.SET_SMART_TALK_STATUS;
          // One-element array of {ID, Status}; a JSON failure leaves the object partly filled and
          // it is still sent.
          JSONObject statusObject = new JSONObject();
          try {
            statusObject.put("ID", bundle.get("deviceID"));
            statusObject.put("Status", bundle.get("deviceStatus"));
          } catch (JSONException e) {
          }
          JSONArray statusArray = new JSONArray();
          statusArray.put(statusObject);
          cmd.smartTalkStatus = statusArray;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case XMPP_START_YALE_POLLING:
          startYalePolling(true);
          break;
        case XMPP_STOP_YALE_POLLING:
          startYalePolling(false);
          break;
        case XMPP_START_SMARTHOME_POLLING:
          startSmartHomePolling(true);
          break;
        case XMPP_STOP_SMARTHOME_POLLING:
          startSmartHomePolling(false);
          break;
        case XMPP_SET_SMARTHOME_SCHEDULE: {
          if (Debug) Log.e("[XmppService]", "Set smart home schedule");
          // Three open/close slots for one device, each with a time and an enable value.
          cmd.command = SocketCommand.CommandCode.SET_SMART_TALK_SCHEDULE;
          cmd.id = bundle.getString("deviceID");
          JSONObject scheduleObject = new JSONObject();
          try {
            scheduleObject.put("ID", bundle.get("deviceID"));
            scheduleObject.put("OpenTime1", bundle.get("openTime1"));
            scheduleObject.put("OpenEnable1", bundle.get("openEnable1"));
            scheduleObject.put("CloseTime1", bundle.get("closeTime1"));
            scheduleObject.put("CloseEnable1", bundle.get("closeEnable1"));
            scheduleObject.put("OpenTime2", bundle.get("openTime2"));
            scheduleObject.put("OpenEnable2", bundle.get("openEnable2"));
            scheduleObject.put("CloseTime2", bundle.get("closeTime2"));
            scheduleObject.put("CloseEnable2", bundle.get("closeEnable2"));
            scheduleObject.put("OpenTime3", bundle.get("openTime3"));
            scheduleObject.put("OpenEnable3", bundle.get("openEnable3"));
            scheduleObject.put("CloseTime3", bundle.get("closeTime3"));
            scheduleObject.put("CloseEnable3", bundle.get("closeEnable3"));
          } catch (JSONException e) {
          }
          JSONArray scheduleArray = new JSONArray();
          scheduleArray.put(scheduleObject);
          cmd.smartTalkStatus = scheduleArray;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case SECURITY_GET_QRCOD_DEVICELIST:
          // Unlike case XMPP_GET_MONITORLIST, the list-request flags are set only after a
          // successful send, and a separate QR code timeout is used.
          cmd.command = SocketCommand.CommandCode.CPMS_GetMonitorList;
          GetQRCodeDeviceTimeoutCountDown.start();
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
            systemStatus.setStatus(StatusTag.ASK_DEVICE_LIST, 1);
            systemStatus.setStatus(StatusTag.SECURITY_QRCDOE_GETDEVICE_PROCESS, 1);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case SECURITY_SEND_QRCODE_TO_CPMS:
          // Sends SEND_QRCODE_TO_DOOR straight to the device named by "sendAddress"; that address
          // becomes currentQRCodeXmpp, which the reply must come from.
          askQRCodeTimeoutCountDown.start();
          systemStatus.setStatus(StatusTag.SECURITY_QRCODE_PROCESSING, 1);
          if (Debug) {
            Log.e("[XmppService]", "Command = SEND_QRCODE_TO_DOOR");
            Log.e("[XmppService]", "sendAddressResouce: " + bundle.getString("sendAddress", ""));
            Log.e("[XmppService]", "QRCode String = " + msg.getData().getString("QRCode", ""));
          }
          cmd.command = SocketCommand.CommandCode.SEND_QRCODE_TO_DOOR;
          cmd.DeviceXMPPId = bundle.getString("sendAddress", "");
          cmd.QRCode = msg.getData().getString("QRCode", "");
          try {
            String sendAddress = msg.getData().getString("sendAddress");
            currentQRCodeXmpp = sendAddress;
            sendXmppMessage(sendAddress, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case SECURITY_ASK_CPMS_QRCODE:
          // Asks CPMS, through the superclient, for the QR code of DeviceXMPPId; the same 3 s QR
          // deadline applies.
          askQRCodeTimeoutCountDown.start();
          systemStatus.setStatus(StatusTag.SECURITY_QRCODE_PROCESSING, 1);
          if (Debug) {
            Log.e("[XmppService]", "Command = ASK_QRCODE_FROM_CPMS");
            Log.e("[XmppService]", "ask device XMPPID = " + bundle.getString("DeviceXMPPId", ""));
          }
          cmd.command = SocketCommand.CommandCode.ASK_QRCODE_FROM_CPMS;
          cmd.DeviceXMPPId = bundle.getString("DeviceXMPPId", "");
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_REGISTER_TOKEN:
          cmd.command = SocketCommand.CommandCode.REGISTER_XMPP;
          cmd.account = MySettings.sharedInstance().getString("CPMSAccount");
          cmd.alias = Build.MODEL;
          cmd.xmppRes = XmppResource;
          cmd.token = bundle.getString("token");
          // Bare JID cut from USER_ADDRESS, e.g. "a101@host/r1" gives "a101@host"; readConfig
          // always puts a slash in it.
          cmd.xmppID = USER_ADDRESS.substring(0, USER_ADDRESS.indexOf("/"));
          cmd.deviceType = SocketCommand.DeviceTypeCode.android;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_UNREGISTER_TOKEN:
          cmd.command = SocketCommand.CommandCode.UNREGISTER_XMPP;
          cmd.xmppRes = XmppResource;
          cmd.token = bundle.getString("token");
          cmd.xmppID = USER_ADDRESS.substring(0, USER_ADDRESS.indexOf("/"));
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_BACKGROUND_TALK: {
          if (Debug) Log.e("[XmppService]", "XMPP_BACKGROUND_TALK");
          // Adds the stored NatType and this device's address before handing the call to
          // TalkService as an incoming call.
          bundle.putInt("NatType", MySettings.sharedInstance().getInt("NatType"));
          bundle.putString("xmpp_ownID", USER_ADDRESS);
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_INCOMING_CALL.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case XMPP_BACKGROUND_HANGUP: {
          Bundle hangupBundle = new Bundle();
          if (Debug) Log.e("[XmppService]", "XMPP_BACKGROUND_HANGUP");
          // Acts only while ringing and not talking; a video call is flagged HasVideo.
          if (systemStatus.getStatus(StatusTag.TALK_TALKING) == 1
              || systemStatus.getStatus(StatusTag.TALK_RINGING) == 0) {
            break;
          }
          if (systemStatus.getStatus(StatusTag.TALK_INCOMING_VIDEO) == 1) {
            hangupBundle.putBoolean("HasVideo", true);
          }
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_HANGUP_IN_BACKGROUND.ordinal());
          forwardMsg.setData(hangupBundle);
          forwardMsg.sendToTarget();
          break;
        }
        case SBOX_XMPP_CALLOUT_HANGUP: {
          cmd.command = SocketCommand.CommandCode.SBOX_XMPP_CALLOUT_HANGUP;
          // Same fixed-resource address as XMPP_LETOUTDOOR_CALL; xmppType and deviceType are set
          // to null before genJson, and the command also goes to the superclient.
          String doorAddress = USER_ACCOUNT + "@" + XMPP_SERVER_IP + "/qD3JcGF38q";
          cmd.xmppType = null;
          cmd.deviceType = null;
          try {
            sendXmppMessage(doorAddress, cmd.genJson().toString());
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case XMPP_SET_EHOMEBOX_STATUS:
          Log.d("[XmppService]", "send SET_EHOMEBOX_STATUS command(93)");
          cmd.command = SocketCommand.CommandCode.SET_EHOMEBOX_STATUS;
          // msg.obj must be a JSONArray of box states; the command goes to the ANYONE address.
          cmd.EHomeBoxStatus = (JSONArray) msg.obj;
          try {
            sendXmppMessage(ANYONE_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_GET_EHOMEBOX_STATUS:
          if (Debug) Log.e("[XmppService]", "send get ehomebox device status");
          cmd.command = SocketCommand.CommandCode.GET_EHOMEBOX_STATUS;
          systemStatus.setStatus(StatusTag.EHOMEBOX_WAIT_ACK, 1);
          try {
            sendXmppMessage(ANYONE_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_GET_SMART_METER_STATUS:
          if (Debug) Log.e("[XmppService]", "send get smart meter device status");
          cmd.command = SocketCommand.CommandCode.SMART_METER_REQUEST;
          systemStatus.setStatus(StatusTag.SMART_METER_WAIT_ACK, 1);
          // msg.arg1 carries the requested meter action.
          cmd.SmartMeterAction = msg.arg1;
          try {
            sendXmppMessage(ANYONE_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_SET_EHOMEBOX_SCHEDULE:
          try {
            // msg.obj must be a ready SocketCommand; USER_ACCOUNT has no "@", so sendXmppMessage
            // sends to account@XMPP_SERVER_IP.
            sendXmppMessage(USER_ACCOUNT, ((SocketCommand) msg.obj).genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_GET_EHOMEBOX_SCHEDULE:
          if (Debug) Log.e("[XmppService]", "send get ehomebox schedule");
          cmd.command = SocketCommand.CommandCode.GET_EHOME_SCHEDULE;
          try {
            sendXmppMessage(USER_ACCOUNT, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case XMPP_DELETE_EHOMEBOX_SCHEDULE:
          Log.d("[XmppService]", "send DELETE_EHOME_SCHEDULE command(117)");
          cmd.command = SocketCommand.CommandCode.DELETE_EHOME_SCHEDULE;
          // msg.obj must be a Long timestamp of the schedule to delete.
          cmd.timeStamp = (Long) msg.obj;
          try {
            sendXmppMessage(USER_ACCOUNT, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case SBOX_XMPP_GET_GAS_VALVE_STATUS:
          if (Debug) Log.d("[XmppService]", "Send command 138 to get gas valve status");
          cmd.command = SocketCommand.CommandCode.ASK_GASCONTROL_STATUS;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case SBOX_XMPP_SET_GAS_VALVE_STATUS:
          if (Debug) Log.d("[XmppService]", "Send command 139 to get gas valve status");
          cmd.command = SocketCommand.CommandCode.TURN_OFF_GAS;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        default:
          break;
      }
    }
  }

    public class XmppBinder extends Binder {
        /**
         * The handler and status returned are the static ones, so every client gets the same
         * objects.
         */
        public Handler getHandler() {
            return mCommandHandler;
        }
        
        public SystemStatus getSystemStatus() {
            return systemStatus;
        }
        
    }

}
