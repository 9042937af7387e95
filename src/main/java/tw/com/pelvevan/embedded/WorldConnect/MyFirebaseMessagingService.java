package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * Instance fields hold the parsing state of the push being handled, while the static fields are
 * shared with other classes and are read and written from the push thread, the hang-up wait thread
 * and the offline poll threads without any locking.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Each kind of notification is posted under its own fixed ID, so a new one of the same kind
     * replaces the old one and the clear methods cancel by that ID. CALLHISTORY_NOTIFY_ID has the
     * value 123, the same literal sendIncomingCallNotify posts under, so a missed-call notice
     * replaces an incoming-call notice and clearCallHistoryNotification removes either one.
     */
    private static final int SECURITY_NOTIFY_ID = 555321;
    private static final int CALLHISTORY_NOTIFY_ID = 123;
    private static final int MESSAGE_NOTIFY_ID = 777321;
    private static final int OFFLINE_NOTIFY_ID = 888321;
    /**
     * Request codes for PendingIntent.getActivity. All of these intents target MainActivity, so
     * separate codes keep the security, call-history, message and offline intents from being
     * merged, where FLAG_UPDATE_CURRENT would let one overwrite another's extras.
     */
    private final int SECURITY_PENDING_INTENT_ID = 555654;
    private final int CALLHISTORY_PENDING_INTENT_ID = 666654;
    private final int MESSAGE_PENDING_INTENT_ID = 777654;
    private static final int OFFLINE_PENDING_INTENT_ID = 888654;
    private static final int DOORBELL_RINGS_NOTIFY_ID = 123456;
    /**
     * The one record object used by every call-record write in the push and hang-up paths. Each
     * path sets date, time, millisecond stamp, type and id, and checkAndFillInCallerIntoRecord
     * sets name and house number, before the insert. Any field a path does not set keeps the value
     * of the previous call, and getCallName() read right after a fill is the name the
     * notifications show.
     */
    public static CallRecordData mCurrentCallRecord = new CallRecordData(null,null, null,null,null, null, null, null);
    /**
     * Holds the command parsed from the push's JSON object. Its command code, machine type, alert
     * fields, unread count and media addresses drive every branch of onMessageReceived and the
     * bundle built in backServiceReady.
     */
    SocketCommand recv = new SocketCommand();
    /**
     * Per-push parsing state. senderDomain and senderXmppResource come from the payload's SenderID
     * entry. callerXmppId (the bare JID) and callerXmppAccount (the part before @) are only
     * updated when that SenderID carries a /resource; otherwise they keep the values of an earlier
     * push.
     */
    private String[] appendInfoArray;
    private String appendInfoString;
    private String commandString;
    private String xmppSenderID;
    private String senderXmppResource;
    private String senderDomain;
    private String currentDomain;
    private String callerXmppId;
    private String callerXmppAccount;
    private ArrayList<CallRecordData> mCallRecordList = new ArrayList<>();
    private String currentTimeInMilli;
    /**
     * callIncoming marks a call-out that has been handed to backServiceReady and hangupIncoming
     * marks a hang-up that arrived for it. The hang-up push waits on callIncoming, and
     * waitXmppLoginRunnable stops waiting as soon as hangupIncoming is set.
     */
    private static boolean callIncoming = false;
    private static boolean hangupIncoming = false;
    private long currentSystemTimeMilli;
    private long sendTimeMilli;
    private String IncomingContactName;
    /**
     * Triggered generic and SOS alerts keyed by alertID, with triggeredDevicesName holding the
     * text shown for each. LinkedHashMap keeps first-trigger order, which is the order the names
     * are joined in the alert text. Entries pile up across pushes until resetTrigger clears them,
     * so a repeated trigger from the same alertID adds nothing new.
     */
    public static LinkedHashMap<String, Boolean> triggeredDevices = new LinkedHashMap<String, Boolean>();
    public static LinkedHashMap<String, String> triggeredDevicesName = new LinkedHashMap<String, String>();
    /**
     * Door alerts keyed by alertName plus _i, _d or _f for the intruder, damage and fire alert
     * types, so one door can hold up to three entries. Every value put here is true; this class
     * reads only the keys.
     */
    public static LinkedHashMap<String, Boolean> yaleTriggerDevices = new LinkedHashMap<String, Boolean>();
    /**
     * Set while the text for one CPMS_ALERT push is built and cleared once its notification or
     * broadcast is done. When both are false after the door and SOS checks, the alert goes down
     * the generic triggeredDevices path.
     */
    public boolean isYaleAlert = false;
    public boolean isSosAlert = false;
    /**
     * SECURITY_NOTIFY_FLAG and EMERGENCY_NOTIFY_FLAG are raised by CPMS_ALERT handling and lowered
     * only by resetTrigger.
     */
    public static boolean SECURITY_NOTIFY_FLAG = false;
    public static boolean CALLHISTORY_NOTIFY_FLAG = false;
    public static boolean EMERGENCY_NOTIFY_FLAG = false;
    /**
     * Age limit in milliseconds, one minute, between a push's send time and its receipt.
     * sendAlertNotify plays the alarm sound and vibration only for alerts younger than this.
     */
    private final int ACCEPT_TIME_INTERVAL = 60000;
    private final long TRIGGER_RINGING_ACCEPT_INTERVAL = ACCEPT_TIME_INTERVAL;
    /**
     * Maintained by ActivityLifeCycleListener. isAppAtForeground is true when either flag is set,
     * while the hang-up checks and the alert and message notification choice look at
     * mainAppAtForeground alone.
     */
    private static boolean lockAppAtForeground = false;
    private static boolean mainAppAtForeground = false;
    /**
     * Set by backServiceReady when a call starts ringing and consumed by backHangup: a hang-up
     * that finds it still true is counted as a missed call.
     */
    public static boolean isReceiveCall = false;
    /**
     * Running count of missed calls since cleanMissedCalls or clearOfflineInfo. Each new miss is
     * written as offlineMissedCall = ++missedCalls, so both advance together, and
     * sendMissedCallNotify chooses between caller text and a count from this value.
     */
    public static int missedCalls = 0;
    public static String triggerDisplayString = "";
    private static long recordTimeInMilli;
    private static boolean waitOfflineMessage = false;
    private final int WAIT_OFFLINE_MESSAGE_TIME = 5000;
    private static int offlineQueryID = 0;
    /**
     * Counts shown in the offline summary. The push paths raise them one at a time, while a
     * successful GetOfflineInfoFromCPMS summary overwrites the total and the call, message and
     * alert counts with the server's figures. clearOfflineInfo sets all of them back to zero.
     */
    public static int offlineBlockedCall = 0;
    public static int offlineMissedCall = 0;
    public static int offlineMissedMessage = 0;
    public static int offlineMissedAlert = 0;
    public static int offlineTotalCounts = 0;
    /**
     * The two requests started by offlineCountDown. A new task object is made for every run, since
     * an AsyncTask can be executed only once.
     */
    private static GetOfflineInfoFromCPMS getSummeryInfo;
    private static GetOfflineInfoFromCPMS getDetailInfo;
    /**
     * Request kinds passed to GetOfflineInfoFromCPMS. The summary kind is -1, which can never
     * equal an enum ordinal because ordinals start at 0, so it stays apart from
     * GET_OFFLINE_TALK_CALLOUT, which is also sent to the server as the Command value of the
     * detail request.
     */
    private static final int GET_OFFLINE_SUMMERY =-1;
    private static final int GET_OFFLINE_TALK_CALLOUT = SocketCommand.CommandCode.TALK_CALLOUT.ordinal();
    /**
     * Completion flags the offlineCountDown poll threads wait on. GetOfflineInfoFromCPMS raises
     * them after a successful parse; offlineCountDown lowers offlineSummeryGet when a run ends and
     * offlineTalkCalloutDetailGet before each detail request.
     */
    private static boolean offlineSummeryGet = false;
    private static boolean offlineTalkCalloutDetailGet = false;
    /**
     * Ordinal of the ringing caller's machine type, saved by backServiceReady and passed by
     * backHangup to the record fill for a missed call.
     */
    private static int machineType;
    /**
     * A new helper is opened for every record write and closed right after its insert.
     */
    static CallRecordDBHelper callRecordDBHelper;
    /**
     * The offline detail download writes through this list and record instead of
     * mCurrentCallRecord, copying the name and house number across after the shared fill.
     */
    private static ArrayList<CallRecordData> callRecordList= new ArrayList<>();
    public static CallRecordData currentCallRecord= new CallRecordData(null,null, null,null,null, null,null,null);
    private static boolean Debug = false;
    private JSONObject xmppObj;
    public String notifyCallerInfo;
    /**
     * Set on the first push that passes the notifications-enabled test and null until then, which
     * is what the clear methods test for. sendMissedCallNotify and sendAlertNotify post through
     * it, so they rely on an earlier onMessageReceived having set it.
     */
    public static NotificationManager notificationManager;
    public static Handler waitOfflineHandler = new Handler();
    private static Intent intent;
    /**
     * Account names of special callers, reloaded from settings on each push that reaches the
     * domain check and compared with the caller's account in backServiceReady and
     * checkAndFillInCallerIntoRecord. Before the first such push they are null, and the equals
     * comparisons against them are simply false.
     */
    private static String POLICE_NAME;
    private static String BUILDING_DOOR_NAME;
    private static String NEW_BUILDING_DOOR_NAME;
    private static String EMERGENCY_INTERCOM_NAME;
    private static String BUILDING_INTERCOM_NAME;
    /**
     * True from backServiceReady until backHangup. While it is set, further call-outs are treated
     * as busy and alert notifications are posted without sound (the C type in sendAlertNotify).
     */
    public static boolean processCallIncoming = false;
    private Message msg;
    private int messageID;
    private Map<String, String> receivedPayload;
    /**
     * Application context and resources cached by the first push. The static helpers and
     * offlineCountDown use them, so those need a push to have arrived first; offlineCountDown can
     * recover resources from appContext but not appContext itself.
     */
    public static Context appContext;
    private static Resources resources;
    /**
     * Outcome of matching the current call-out against XmppService.receivedTalkCallout in the
     * foreground paths; reset before every match.
     */
    public boolean commandAlreadyProcessedByXmpp = false;
    public Handler waitXmppLoginHandler = new Handler();

    public MyFirebaseMessagingService() {
    }

    /** A new push token: registered with the CPMS at the next XMPP login. */
    @Override
    public void onNewToken(String token) {
        MySettings.sharedInstance().putString(MySettings.token, token, true);
        MySettings.sharedInstance().putBoolean(MySettings.NeedUpdateToken, true);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // With notifications switched off for the app the push is ignored entirely: no counter,
        // record, badge, flag or status tag changes.
        if (!isSystemNotificationEnabled()) return;
        if (Debug) Log.e(TAG, "From: " + remoteMessage.getFrom());
        // The send and receive times feed the one-minute freshness test in sendAlertNotify.
        sendTimeMilli=remoteMessage.getSentTime();
        currentSystemTimeMilli = System.currentTimeMillis();
        receivedPayload=remoteMessage.getData();
        if (remoteMessage.getData().size() > 0) {
            if (Debug) {
                Log.e(TAG, "Send time = "+remoteMessage.getSentTime());
                Log.e(TAG, "Message data payload: " + remoteMessage.getData());
                Log.e(TAG, "command: " + remoteMessage.getData().get("command"));
                Log.e(TAG, "Time: " + remoteMessage.getData().get("Time"));
                Log.e(TAG, "Count: " + remoteMessage.getData().get("Count"));
            }
        }

        // A notification section, if present, is only logged; all handling below uses the data
        // map.
        if (remoteMessage.getNotification() != null) {
            if (Debug) Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // Statics used by the helper methods and by offlineCountDown are filled once here and kept
        // for later pushes.
        if(appContext == null) appContext = getApplicationContext();
        if(resources == null) resources = getApplicationContext().getResources();
        if(notificationManager == null) notificationManager  = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The payload must carry a command entry. Its value is a JSON object followed by a comma
        // and comma-separated "Key":value pairs; the pair list starts two characters after the
        // first closing brace, so the object may hold no nested braces.
        commandString = receivedPayload.get("command");
        appendInfoString = commandString.substring(commandString.indexOf("}") + 2, commandString.length()); // drop {...} and comma
        appendInfoArray = appendInfoString.split(",");
        if (appendInfoArray.length != 0) {
            for (int i = 0; i < appendInfoArray.length; i++) {
                //split key and value
                String[] tmp = appendInfoArray[i].split(":");
                // Splitting on a colon keeps only the first two pieces in use, so a value that
                // itself contains a colon is cut short. Keys are compared with their quote marks
                // included.
                if ("\"SenderID\"".equals(tmp[0])) {
                    //remove first (") and last (") char
                    xmppSenderID = tmp[1].substring(tmp[1].indexOf("'") + 2, tmp[1].length() - 1);
                    if (Debug) Log.e(TAG, "xmppSenderID = " + xmppSenderID);
                    // The domain is the text between @ and /, or everything after @ when there is
                    // no resource: user@host/res gives domain host and resource res.
                    if (xmppSenderID.contains("/")) {
                        senderDomain = xmppSenderID.substring(xmppSenderID.indexOf("@") + 1, xmppSenderID.indexOf("/"));
                        senderXmppResource = xmppSenderID.substring(xmppSenderID.indexOf("/") + 1, xmppSenderID.length());
                    } else {
                        senderDomain = xmppSenderID.substring(xmppSenderID.indexOf("@") + 1, xmppSenderID.length());
                    }
                    if (Debug)  Log.e(TAG, "senderDomain = " + senderDomain);
                }
                if ("\"MessageId\"".equals(tmp[0])) {
                    // MessageId must be a plain integer; any other text makes parseInt throw
                    // NumberFormatException out of the handler.
                    messageID = Integer.parseInt(tmp[1]);
                }
            }
        }
        // The bare JID and the account are derived only when a resource is present: user@host/res
        // gives callerXmppId user@host and callerXmppAccount user.
        if (xmppSenderID != null && xmppSenderID.contains("/")) {
            callerXmppId = xmppSenderID.substring(0, xmppSenderID.indexOf("/"));
            callerXmppAccount = callerXmppId.substring(0, callerXmppId.indexOf("@"));
        }
        try {
            // Parses from the first opening brace to the first closing brace inclusive into recv.
            // A JSONException is ignored, and recv then keeps the fields of its previous parse.
            xmppObj = new JSONObject(commandString.substring(commandString.indexOf("{"),commandString.indexOf("}")+1));
            recv.parseJson(xmppObj);
        } catch (JSONException e){

        }
        // An empty CPMSDomain setting drops the push. Otherwise the stored value must contain a
        // colon, because only the text before it is kept: host:5222 becomes host, and without a
        // colon substring(0, -1) throws.
        currentDomain = MySettings.sharedInstance().getString("CPMSDomain");
        if ("".equals(currentDomain)) return;
        currentDomain = currentDomain.substring(0,currentDomain.indexOf(":"));
        POLICE_NAME = MySettings.sharedInstance().getString("PoliceName");
        BUILDING_DOOR_NAME = MySettings.sharedInstance().getString("BuildingName");
        NEW_BUILDING_DOOR_NAME = MySettings.sharedInstance().getString("NewBuildingName");
        EMERGENCY_INTERCOM_NAME = MySettings.sharedInstance().getString("EmergencyIntercomName");
        BUILDING_INTERCOM_NAME = MySettings.sharedInstance().getString("BuildingIntercomName");

        // Only pushes from the configured domain while logged in are handled. senderDomain comes
        // from SenderID, so the payload must carry that entry for this test to work.
        if (senderDomain.equals(currentDomain) && MySettings.sharedInstance().getBoolean("Login")) {


            // A call-out is dropped when delayed calls are on, when it came from this device's own
            // XMPP resource, when it is flagged optional, or when the caller is blocked. The rest
            // take one of four paths by foreground and service state; when none matches, for
            // example XmppService alive but TalkService not while in the background, nothing is
            // recorded or shown.
            if (recv.command == SocketCommand.CommandCode.TALK_CALLOUT){
                if (MySettings.sharedInstance().getBoolean("DelayCall")) {
                    return;
                }
                // senderXmppResource is only set from a SenderID with a /resource, so the payload
                // must carry one for this comparison.
                if (senderXmppResource.equals(MySettings.sharedInstance().getString("XMPPResource"))) {
                    return;
                }
                try {
                    // The call is suppressed only when recv's regenerated JSON has an optional key
                    // and that flag is true.
                    if (recv.genJson().has("optional") && recv.optional) {
                        return;
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }

                // Blocked callers are counted in offlineBlockedCall and dropped before any record
                // is written. While the contact database is not open there is neither a block
                // check nor a name lookup, and IncomingContactName keeps its previous value.
                if (XmlHelper.contactDataDBHelper != null) {
                    if (XmlHelper.contactDataDBHelper.getBlockedByXmpp(callerXmppAccount)) {
                        if (Debug) Log.e(TAG, "caller " + callerXmppAccount + " is blocked");
                        offlineBlockedCall++;
                        return;
                    }
                    IncomingContactName = XmlHelper.contactDataDBHelper.getContactNameByXMPPID(callerXmppAccount);
                }
                // Background with both services running and XMPP connected: the call rings through
                // backServiceReady unless another call is already in progress.
                if (XmppService.serviceAlive && XmppService.mXMPPConnectStatus && TalkService.serviceAlive && !isAppAtForeground()) {
                    if (Debug) Log.e(TAG, "Normal case show ringing frag");
                    // Busy means a call is already being set up here or XmppService reports
                    // talking, ringing or ending. A busy call-out is stored with the incoming call
                    // type (callin) yet is still counted and notified as missed.
                    if (callIncoming || processCallIncoming || XmppService.systemStatus.getStatus(StatusTag.TALK_TALKING) == 1
                            || XmppService.systemStatus.getStatus(StatusTag.TALK_RINGING) == 1 ||
                            XmppService.systemStatus.getStatus(StatusTag.TALK_ENDING) == 1) {
                        if (Debug) Log.e(TAG, "Busy, return");
                        if (Debug) {
                            Log.e(TAG, "callIncoming = " + callIncoming);
                            Log.e(TAG, "processCallIncoming = " + processCallIncoming);
                            Log.e(TAG, "talking = " + XmppService.systemStatus.getStatus(StatusTag.TALK_TALKING));
                            Log.e(TAG, "ringing = " + XmppService.systemStatus.getStatus(StatusTag.TALK_RINGING));
                            Log.e(TAG, "ending = " + XmppService.systemStatus.getStatus(StatusTag.TALK_ENDING));
                        }
                        // Time is split on T into date and a time part laid out as HH:mm:ss
                        // followed by a point and three digits. Hour, minute and second are set on
                        // a calendar that keeps today's date, and the three digits are added as
                        // milliseconds: T08:15:30.250 sets 8, 15 and 30, adds 250, and stores
                        // 08:15 as the call time. A time part shorter than twelve characters
                        // throws.
                        String[] dateTime = receivedPayload.get("Time").split("T");
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(dateTime[1].substring(0,2)));
                        c.set(Calendar.MINUTE, Integer.parseInt(dateTime[1].substring(3,5)));
                        c.set(Calendar.SECOND, Integer.parseInt(dateTime[1].substring(6,8)));
                        recordTimeInMilli = c.getTimeInMillis() + Integer.parseInt(dateTime[1].substring(9,12));
                        // The shared record is refilled and written as a one-element list through
                        // a freshly opened helper that is closed after the insert.
                        mCallRecordList.clear();
                        callRecordDBHelper = new CallRecordDBHelper(appContext);
                        mCurrentCallRecord.setCallDate(dateTime[0]);
                        mCurrentCallRecord.setCallTime(dateTime[1].substring(0,5));
                        mCurrentCallRecord.setCallTimeInMillis(Long.toString(recordTimeInMilli));
                        checkAndFillInCallerIntoRecord(callerXmppAccount, recv.machineType, IncomingContactName);
                        mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callin));
                        mCurrentCallRecord.setCallXmppID(xmppSenderID);
                        mCallRecordList.add(mCurrentCallRecord);
                        callRecordDBHelper.insertCallRecordList(mCallRecordList);
                        if (Debug) Log.e(TAG, "talk busy close db");
                        callRecordDBHelper.closeDB();

                        // missedCalls and offlineMissedCall advance together; sendMissedCallNotify
                        // then reads missedCalls to show the caller's name on the first miss or
                        // the count after that.
                        offlineMissedCall = ++missedCalls;
                        sendMissedCallNotify(mCurrentCallRecord.getCallName(), "callHistory");

                        MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);
                        return;
                    }
                    // callIncoming stays true until setCallIncomingFalse or a hang-up clears it; a
                    // hang-up push arriving meanwhile waits on it.
                    callIncoming = true;
                    backServiceReady();
                } else if (!isAppAtForeground() && XmppService.serviceAlive && TalkService.serviceAlive && !XmppService.mXMPPConnectStatus) {
                    if (Debug) Log.e(TAG, "NOT in foreground and XMPP not login");
                    String[] dateTime = receivedPayload.get("Time").split("T");
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(dateTime[1].substring(0,2)));
                    c.set(Calendar.MINUTE, Integer.parseInt(dateTime[1].substring(3,5)));
                    c.set(Calendar.SECOND, Integer.parseInt(dateTime[1].substring(6,8)));
                    recordTimeInMilli = c.getTimeInMillis() + Integer.parseInt(dateTime[1].substring(9,12));
                    mCallRecordList.clear();
                    callRecordDBHelper = new CallRecordDBHelper(appContext);
                    mCurrentCallRecord.setCallDate(dateTime[0]);
                    mCurrentCallRecord.setCallTime(dateTime[1].substring(0,5));
                    mCurrentCallRecord.setCallTimeInMillis(Long.toString(recordTimeInMilli));
                    checkAndFillInCallerIntoRecord(callerXmppAccount, recv.machineType, IncomingContactName);
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callhistory_offline));
                    mCurrentCallRecord.setCallXmppID(xmppSenderID);
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList);
                    callRecordDBHelper.closeDB();

                    offlineMissedCall = ++missedCalls;
                    sendMissedCallNotify(mCurrentCallRecord.getCallName(), "callHistory");

                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);
                } else if (!isAppAtForeground() && !XmppService.serviceAlive) {
                    if (Debug) Log.e(TAG, "NOT in foreground, XMPP die");
                    Intent in = new Intent();
                    in.setClass(this, XmppService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(in);
                    else
                        startService(in);
                    String[] dateTime = receivedPayload.get("Time").split("T");
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(dateTime[1].substring(0,2)));
                    c.set(Calendar.MINUTE, Integer.parseInt(dateTime[1].substring(3,5)));
                    c.set(Calendar.SECOND, Integer.parseInt(dateTime[1].substring(6,8)));
                    recordTimeInMilli = c.getTimeInMillis() + Integer.parseInt(dateTime[1].substring(9,12));
                    mCallRecordList.clear();
                    callRecordDBHelper = new CallRecordDBHelper(appContext);
                    mCurrentCallRecord.setCallDate(dateTime[0]);
                    mCurrentCallRecord.setCallTime(dateTime[1].substring(0,5));
                    mCurrentCallRecord.setCallTimeInMillis(Long.toString(recordTimeInMilli));
                    checkAndFillInCallerIntoRecord(callerXmppAccount, recv.machineType, IncomingContactName);
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callhistory_offline));
                    mCurrentCallRecord.setCallXmppID(xmppSenderID);
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList);
                    callRecordDBHelper.closeDB();

                    offlineMissedCall = ++missedCalls;
                    sendMissedCallNotify(mCurrentCallRecord.getCallName(), "callHistory");

                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);
                } else if(isAppAtForeground()){
                    commandAlreadyProcessedByXmpp = false;
                    if ( XmppService.receivedTalkCallout != null) {
                        if (Debug) Log.e(TAG, "XmppService.receivedTalkCallout.size = " + XmppService.receivedTalkCallout.size());
                        for (int i = 0; i < XmppService.receivedTalkCallout.size(); i++) {

                            if (Debug) Log.e(TAG, "XmppService.receivedTalkCallout.get(i) = " + XmppService.receivedTalkCallout.get(i));
                            if (Debug) Log.e(TAG, "xmppObj = " + xmppObj.toString());

                            if (XmppService.receivedTalkCallout.get(i).equals(xmppObj.toString()) == true) {
                                commandAlreadyProcessedByXmpp = true;
                                XmppService.receivedTalkCallout.remove(i);
                                i--;
                            }
                        }
                    }

                    if (commandAlreadyProcessedByXmpp) {
                        if (Debug) Log.e(TAG, "This command handle by xmpp in foreground");
                        return;
                    }

                    // No match means XMPP did not deliver this call, so it is stored as offline
                    // and the app, already in front, is told through the SHOW_OFFLINE_SUMMERY
                    // broadcast instead of a notification.
                    if (Debug) Log.e(TAG, "Special case, xmpp lost talk callout command in foreground, fire base process it");
                    String[] dateTime = receivedPayload.get("Time").split("T");
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(dateTime[1].substring(0,2)));
                    c.set(Calendar.MINUTE, Integer.parseInt(dateTime[1].substring(3,5)));
                    c.set(Calendar.SECOND, Integer.parseInt(dateTime[1].substring(6,8)));
                    recordTimeInMilli = c.getTimeInMillis() + Integer.parseInt(dateTime[1].substring(9,12));
                    mCallRecordList.clear();
                    callRecordDBHelper = new CallRecordDBHelper(appContext);
                    mCurrentCallRecord.setCallDate(dateTime[0]);
                    mCurrentCallRecord.setCallTime(dateTime[1].substring(0,5));
                    mCurrentCallRecord.setCallTimeInMillis(Long.toString(recordTimeInMilli));
                    checkAndFillInCallerIntoRecord(callerXmppAccount, recv.machineType, IncomingContactName);
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callhistory_offline));
                    mCurrentCallRecord.setCallXmppID(xmppSenderID);
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList);
                    callRecordDBHelper.closeDB();

                    offlineMissedCall = ++missedCalls;
                    intent = new Intent("SHOW_OFFLINE_SUMMERY");
                    appContext.sendBroadcast(intent);

                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);

                }
            } else if (recv.command == SocketCommand.CommandCode.TALK_CALLOUT_DELAY_CALL) {
                // A delayed call-out takes its caller from the JSON sender field rather than
                // SenderID, recomputing callerXmppId and callerXmppAccount when that sender has a
                // resource. Apart from skipping the DelayCall setting it follows the same steps as
                // TALK_CALLOUT.
                xmppSenderID = recv.sender;
                if (xmppSenderID.contains("/")) {
                    callerXmppId = xmppSenderID.substring(0, xmppSenderID.indexOf("/"));
                    callerXmppAccount = callerXmppId.substring(0, callerXmppId.indexOf("@"));
                }

                // The own-resource test still uses the resource taken from the payload's SenderID,
                // not from recv.sender.
                if (senderXmppResource.equals(MySettings.sharedInstance().getString("XMPPResource"))) {
                    return;
                }

                try {
                    if (recv.genJson().has("optional") && recv.optional) {
                        return;
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }

                if (XmlHelper.contactDataDBHelper != null) {
                    if (XmlHelper.contactDataDBHelper.getBlockedByXmpp(callerXmppAccount)) {
                        if (Debug) Log.e(TAG, "caller " + callerXmppAccount + " is blocked");
                        offlineBlockedCall++;
                        return;
                    }
                    IncomingContactName = XmlHelper.contactDataDBHelper.getContactNameByXMPPID(callerXmppAccount);
                }
                // The same four-way split by foreground and service state as for a plain call-out,
                // with the same busy test and record types.
                if (XmppService.serviceAlive && XmppService.mXMPPConnectStatus && TalkService.serviceAlive && !isAppAtForeground()) {
                    if (Debug) Log.e(TAG, "Normal case show ringing frag");
                    if (callIncoming || processCallIncoming || XmppService.systemStatus.getStatus(StatusTag.TALK_TALKING) == 1 ||
                            XmppService.systemStatus.getStatus(StatusTag.TALK_RINGING) == 1 || XmppService.systemStatus.getStatus(StatusTag.TALK_ENDING) == 1) {
                        if (Debug) Log.e(TAG, "Busy, return");
                        if (Debug) {
                            Log.e(TAG, "callIncoming = " + callIncoming);
                            Log.e(TAG, "processCallIncoming = " + processCallIncoming);
                            Log.e(TAG, "talking = " + XmppService.systemStatus.getStatus(StatusTag.TALK_TALKING));
                            Log.e(TAG, "ringing = " + XmppService.systemStatus.getStatus(StatusTag.TALK_RINGING));
                            Log.e(TAG, "ending = " + XmppService.systemStatus.getStatus(StatusTag.TALK_ENDING));
                        }
                        String[] dateTime = receivedPayload.get("Time").split("T");
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(dateTime[1].substring(0,2)));
                        c.set(Calendar.MINUTE, Integer.parseInt(dateTime[1].substring(3,5)));
                        c.set(Calendar.SECOND, Integer.parseInt(dateTime[1].substring(6,8)));
                        recordTimeInMilli = c.getTimeInMillis() + Integer.parseInt(dateTime[1].substring(9,12));
                        mCallRecordList.clear();
                        callRecordDBHelper = new CallRecordDBHelper(appContext);
                        mCurrentCallRecord.setCallDate(dateTime[0]);
                        mCurrentCallRecord.setCallTime(dateTime[1].substring(0,5));
                        mCurrentCallRecord.setCallTimeInMillis(Long.toString(recordTimeInMilli));
                        checkAndFillInCallerIntoRecord(callerXmppAccount, recv.machineType, IncomingContactName);
                        mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callin));
                        mCurrentCallRecord.setCallXmppID(xmppSenderID);
                        mCallRecordList.add(mCurrentCallRecord);
                        callRecordDBHelper.insertCallRecordList(mCallRecordList);
                        if (Debug) Log.e(TAG, "talk busy close db");
                        callRecordDBHelper.closeDB();

                        offlineMissedCall = ++missedCalls;
                        sendMissedCallNotify(mCurrentCallRecord.getCallName(), "callHistory");


                        MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);
                        return;
                    }
                    callIncoming = true;
                    backServiceReady();
                } else if (!isAppAtForeground() && XmppService.serviceAlive && TalkService.serviceAlive && !XmppService.mXMPPConnectStatus) {
                    if (Debug) Log.e(TAG, "NOT in foreground and XMPP not login");
                    String[] dateTime = receivedPayload.get("Time").split("T");
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(dateTime[1].substring(0,2)));
                    c.set(Calendar.MINUTE, Integer.parseInt(dateTime[1].substring(3,5)));
                    c.set(Calendar.SECOND, Integer.parseInt(dateTime[1].substring(6,8)));
                    recordTimeInMilli = c.getTimeInMillis() + Integer.parseInt(dateTime[1].substring(9,12));
                    mCallRecordList.clear();
                    callRecordDBHelper = new CallRecordDBHelper(appContext);
                    mCurrentCallRecord.setCallDate(dateTime[0]);
                    mCurrentCallRecord.setCallTime(dateTime[1].substring(0,5));
                    mCurrentCallRecord.setCallTimeInMillis(Long.toString(recordTimeInMilli));
                    checkAndFillInCallerIntoRecord(callerXmppAccount, recv.machineType, IncomingContactName);
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callhistory_offline));
                    mCurrentCallRecord.setCallXmppID(xmppSenderID);
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList);
                    callRecordDBHelper.closeDB();

                    offlineMissedCall = ++missedCalls;
                    sendMissedCallNotify(mCurrentCallRecord.getCallName(), "callHistory");

                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);
                } else if (!isAppAtForeground() && !XmppService.serviceAlive) {
                    if (Debug) Log.e(TAG, "NOT in foreground, XMPP die");
                    Intent in = new Intent();
                    in.setClass(this, XmppService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(in);
                    else
                        startService(in);
                    String[] dateTime = receivedPayload.get("Time").split("T");
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(dateTime[1].substring(0,2)));
                    c.set(Calendar.MINUTE, Integer.parseInt(dateTime[1].substring(3,5)));
                    c.set(Calendar.SECOND, Integer.parseInt(dateTime[1].substring(6,8)));
                    recordTimeInMilli = c.getTimeInMillis() + Integer.parseInt(dateTime[1].substring(9,12));
                    mCallRecordList.clear();
                    callRecordDBHelper = new CallRecordDBHelper(appContext);
                    mCurrentCallRecord.setCallDate(dateTime[0]);
                    mCurrentCallRecord.setCallTime(dateTime[1].substring(0,5));
                    mCurrentCallRecord.setCallTimeInMillis(Long.toString(recordTimeInMilli));
                    checkAndFillInCallerIntoRecord(callerXmppAccount, recv.machineType, IncomingContactName);
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callhistory_offline));
                    mCurrentCallRecord.setCallXmppID(xmppSenderID);
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList);
                    callRecordDBHelper.closeDB();

                    offlineMissedCall = ++missedCalls;
                    sendMissedCallNotify(mCurrentCallRecord.getCallName(), "callHistory");

                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);
                } else if(isAppAtForeground()){
                    // The same duplicate test against XmppService.receivedTalkCallout as for a
                    // plain call-out.
                    commandAlreadyProcessedByXmpp = false;

                    if (XmppService.receivedTalkCallout != null) {
                        if (Debug) Log.e(TAG, "XmppService.receivedTalkCallout.size = " + XmppService.receivedTalkCallout.size());

                        for (int i = 0; i < XmppService.receivedTalkCallout.size(); i++) {

                            if (Debug) Log.e(TAG, "XmppService.receivedTalkCallout.get(i) = " + XmppService.receivedTalkCallout.get(i));
                            if (Debug) Log.e(TAG, "xmppObj = " + xmppObj.toString());

                            if (XmppService.receivedTalkCallout.get(i).equals(xmppObj.toString()) == true) {
                                commandAlreadyProcessedByXmpp = true;
                                XmppService.receivedTalkCallout.remove(i);
                                i--;
                            }
                        }
                    }

                    if (commandAlreadyProcessedByXmpp) {
                        if (Debug) Log.e(TAG, "This command handle by xmpp in foreground");
                        return;
                    }

                    if (Debug) Log.e(TAG, "Special case, xmpp lost talk callout command in foreground, fire base process it");

                    String[] dateTime = receivedPayload.get("Time").split("T");
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(dateTime[1].substring(0,2)));
                    c.set(Calendar.MINUTE, Integer.parseInt(dateTime[1].substring(3,5)));
                    c.set(Calendar.SECOND, Integer.parseInt(dateTime[1].substring(6,8)));
                    recordTimeInMilli = c.getTimeInMillis() + Integer.parseInt(dateTime[1].substring(9,12));
                    mCallRecordList.clear();
                    callRecordDBHelper = new CallRecordDBHelper(appContext);
                    mCurrentCallRecord.setCallDate(dateTime[0]);
                    mCurrentCallRecord.setCallTime(dateTime[1].substring(0,5));
                    mCurrentCallRecord.setCallTimeInMillis(Long.toString(recordTimeInMilli));
                    checkAndFillInCallerIntoRecord(callerXmppAccount, recv.machineType, IncomingContactName);
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callhistory_offline));
                    mCurrentCallRecord.setCallXmppID(xmppSenderID);
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList);
                    callRecordDBHelper.closeDB();

                    offlineMissedCall = ++missedCalls;
                    intent = new Intent("SHOW_OFFLINE_SUMMERY");
                    appContext.sendBroadcast(intent);


                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);
                }
            } else if (recv.command == SocketCommand.CommandCode.CPMS_ALERT) {
                // Alerts are left to XMPP only when the app is in front and connected. Otherwise
                // the push counts one offline missed alert and flags new security info, then
                // rebuilds triggerDisplayString from every trigger seen since resetTrigger.
                if (Debug) Log.e(TAG, "CPMS_ALERT push");
                if(isAppAtForeground() && XmppService.mXMPPConnectStatus){
                    if (Debug) Log.e(TAG, "CPMS_ALERT push, xmpp online already handle it");
                    return;
                }else{
                    if (Debug) Log.e(TAG, "CPMS_ALERT push, fire base take it");
                    offlineMissedAlert++;
                    MySettings.sharedInstance().putBoolean("offlineNewSecurityInfo", true);
                }
                MySettings.sharedInstance().putBoolean("NeedRefreshButton", true);
                // The display text is rebuilt from scratch on every alert, from the door text and
                // the generic or SOS text built below.
                triggerDisplayString="";
                String yaleDisplayString="";
                String normalDisplayString="";

                // On the first door alert only that alert's own text is built. Later door alerts
                // add their key when it is new and rebuild the text from every key, so each door
                // and type pair appears once, in first-seen order. A non-door alert arriving while
                // door keys exist still rebuilds the door text from the stored keys.
                if(yaleTriggerDevices.isEmpty()){
                    if (recv.alertType == SocketCommand.AlertTypeCode.DDL_DOOR_INTRUDER) {
                        yaleTriggerDevices.put(recv.alertName+"_i", true);
                        yaleDisplayString = recv.alertName+ resources.getString(R.string.yale_int_alert);
                        isYaleAlert = true;
                        SECURITY_NOTIFY_FLAG=true;

                    } else if (recv.alertType == SocketCommand.AlertTypeCode.DDL_DOOR_DAMAGE) {
                        yaleTriggerDevices.put(recv.alertName+"_d", true);
                        yaleDisplayString = recv.alertName+ resources.getString(R.string.yale_damage_alert);
                        isYaleAlert = true;
                        SECURITY_NOTIFY_FLAG=true;

                    } else if (recv.alertType == SocketCommand.AlertTypeCode.DDL_DOOR_FIRE) {
                        yaleTriggerDevices.put(recv.alertName+"_f", true);
                        yaleDisplayString = recv.alertName+ resources.getString(R.string.yale_fire_alert);
                        isYaleAlert = true;
                        SECURITY_NOTIFY_FLAG=true;

                    }
                }else{
                    String newYaleTrigger ="";
                    if (recv.alertType == SocketCommand.AlertTypeCode.DDL_DOOR_INTRUDER) {
                        isYaleAlert = true;
                        SECURITY_NOTIFY_FLAG=true;
                        newYaleTrigger = recv.alertName+"_i";
                    } else if (recv.alertType == SocketCommand.AlertTypeCode.DDL_DOOR_DAMAGE) {
                        isYaleAlert = true;
                        SECURITY_NOTIFY_FLAG=true;
                        newYaleTrigger = recv.alertName+"_d";
                    } else if (recv.alertType == SocketCommand.AlertTypeCode.DDL_DOOR_FIRE) {
                        isYaleAlert = true;
                        SECURITY_NOTIFY_FLAG=true;
                        newYaleTrigger = recv.alertName + "_f";
                    }
                    // only Yale alerts are kept in the Yale list
                    if(!newYaleTrigger.isEmpty() && !yaleTriggerDevices.containsKey(newYaleTrigger)){
                        yaleTriggerDevices.put(newYaleTrigger, true);
                    }
                    // Each key is split on an underscore and its second piece picks the label, so
                    // an alertName holding an underscore would hand a piece of the name to the
                    // test. Any piece other than i or d gets the fire label. Keys Gate_i and
                    // Gate_f give Gate plus the intruder label, a comma and space, then Gate plus
                    // the fire label.
                    int num = 0;
                    List<String> result = new ArrayList<>(yaleTriggerDevices.keySet());
                    while (num < result.size()) {
                        if (num > 0) {
                            yaleDisplayString = yaleDisplayString + ", ";
                        }

                        String[] keyStringArray = result.get(num).split("_");
                        if("i".equals(keyStringArray[1]))
                            yaleDisplayString = yaleDisplayString + keyStringArray[0] + resources.getString(R.string.yale_int_alert);
                        else if("d".equals(keyStringArray[1]))
                            yaleDisplayString = yaleDisplayString + keyStringArray[0] + resources.getString(R.string.yale_damage_alert);
                        else
                            yaleDisplayString = yaleDisplayString + keyStringArray[0] + resources.getString(R.string.yale_fire_alert);

                        ++num;
                    }
                }

                // An emergency-button alert whose alertID is Indoor is stored under that ID with
                // the localized SOS label, so repeated SOS pushes share one entry and one name.
                if(recv.alertType == SocketCommand.AlertTypeCode.EMERGENCY_BUTTON_TRIGGER && recv.alertID.equals("Indoor")) {
                    isSosAlert = true;
                    EMERGENCY_NOTIFY_FLAG=true;

                    if (triggeredDevices.isEmpty()) {
                        if (Debug) Log.e(TAG, "Trigger device is empty");
                        triggeredDevices.put(recv.alertID, true);
                        triggeredDevicesName.put(recv.alertID, resources.getString(R.string.sos));
                        normalDisplayString= resources.getString(R.string.sos);

                    } else {
                        boolean needAddNewTrigger = true;

                        if (triggeredDevices.containsKey(recv.alertID)) {

                            if (Debug) Log.e(TAG, "Device triggered before");
                            needAddNewTrigger = false;
                        } else
                        if (Debug) Log.e(TAG, "New trigger device");
                        // The else above binds only to the debug log line, so needAddNewTrigger
                        // stays true for every new ID whether or not logging is on.
                        if (needAddNewTrigger) {
                            triggeredDevices.put(recv.alertID, true);
                            triggeredDevicesName.put(recv.alertID, resources.getString(R.string.sos));
                        }
                        int i = 0;
                        List<String> result = new ArrayList<>(triggeredDevices.keySet());
                        while (i < result.size()) {
                            if (i > 0) {
                                normalDisplayString = normalDisplayString + ", ";
                            }
                            normalDisplayString = normalDisplayString + triggeredDevicesName.get(result.get(i));
                            ++i;
                        }
                    }
                }

                // An alert that is neither a door nor an SOS alert is stored by alertID with its
                // alertName, and the text lists every stored name joined by a comma and space:
                // Hall, then Garage, gives Hall, Garage.
                if (!isYaleAlert && !isSosAlert) {
                    SECURITY_NOTIFY_FLAG=true;

                    if (triggeredDevices.isEmpty()) {
                        if (Debug) Log.e(TAG, "Trigger device is empty");
                        triggeredDevices.put(recv.alertID, true);
                        triggeredDevicesName.put(recv.alertID, recv.alertName);
                        normalDisplayString = recv.alertName;
                    } else {
                        boolean needAddNewTrigger = true;
                        if (triggeredDevices.containsKey(recv.alertID)) {
                            if (Debug) Log.e(TAG, "Device triggered before");
                            needAddNewTrigger = false;
                        } else
                        if (Debug) Log.e(TAG, "New trigger device");
                        if (needAddNewTrigger) {
                            triggeredDevices.put(recv.alertID, true);
                            triggeredDevicesName.put(recv.alertID, recv.alertName);
                        }
                        int i = 0;
                        List<String> result = new ArrayList<>(triggeredDevices.keySet());
                        while (i < result.size()) {
                            if (i > 0) {
                                normalDisplayString = normalDisplayString + ", ";
                            }
                            normalDisplayString = normalDisplayString + triggeredDevicesName.get(result.get(i));
                            ++i;
                        }
                    }
                }

                // Door text comes first and is joined to the other text with a bare comma; without
                // door text a space comes before the has-been-triggered suffix. With neither text
                // present the result is a space followed by the suffix.
                if(!yaleDisplayString.isEmpty()){
                    if(!normalDisplayString.isEmpty())
                        triggerDisplayString = yaleDisplayString+ ","+ normalDisplayString +
                                resources.getString(R.string.has_been_triggered);
                    else
                        triggerDisplayString = yaleDisplayString+ resources.getString(R.string.has_been_triggered);
                }else
                    triggerDisplayString = normalDisplayString +" "+
                            resources.getString(R.string.has_been_triggered);

                // Only the main activity being in front suppresses the notification. In that case
                // the screen is told through SHOW_OFFLINE_SUMMERY and the per-push flags are
                // cleared here, since sendAlertNotify, which clears them otherwise, does not run.
                if(!mainAppAtForeground) {
                    sendAlertNotify();
                }else{
                    intent = new Intent("SHOW_OFFLINE_SUMMERY");
                    appContext.sendBroadcast(intent);
                    isYaleAlert=false;
                    isSosAlert=false;
                }
            } else if (recv.command == SocketCommand.CommandCode.NEW_MESSAGE_INCOMING) {
                // As with alerts, XMPP handles messages while the app is in front and connected.
                // Otherwise a notification or a broadcast goes out and the server's unread count
                // is stored; offlineMissedMessage is set to that count rather than incremented.
                if (Debug) Log.e(TAG, "New message push");
                if(isAppAtForeground() && XmppService.mXMPPConnectStatus){
                    if (Debug) Log.e(TAG, "App foreground and xmpp online, xmpp handle it");
                    return;
                }else{
                    if (Debug) Log.e(TAG, "Firebase take it");
                    if (Debug) Log.e(TAG, "unReadCount = " + recv.unReadCount);
                    if (!mainAppAtForeground) {
                        sendCPMSNewMessageNotify(recv.unReadCount);
                    }else{
                        intent = new Intent("SHOW_OFFLINE_SUMMERY");
                        appContext.sendBroadcast(intent);
                    }
                    MySettings.sharedInstance().putBoolean("CPMSNewMessage", true);
                    MySettings.sharedInstance().putInt("unReadMessage", recv.unReadCount);
                    offlineMissedMessage = recv.unReadCount;
                }

                // The launcher badge follows the unread count. It is not reached when XMPP handled
                // the push, since that path returns above.
                ShortcutBadger.applyCount(getApplicationContext(), recv.unReadCount); //app icon badge
            } else if (recv.command == SocketCommand.CommandCode.TALK_HANG_UP) {
                // A hang-up push matters only to a call ringing in the background: it is ignored
                // when the main activity is in front with XMPP connected, while talking, when
                // nothing rings, and while the doorbell rings.
                if (Debug) Log.e(TAG, "Receive Hangup");
                if(mainAppAtForeground && XmppService.mXMPPConnectStatus){
                    if (Debug) Log.e(TAG, "AP foreground and xmpp login, xmpp take it");
                    return;
                }
                if (XmppService.systemStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
                    if (Debug) Log.e(TAG, "Talking!!!");
                    return;
                }
                if (XmppService.systemStatus.getStatus(StatusTag.TALK_RINGING) == 0) {
                    if (Debug) Log.e(TAG, "Not Ringing!!!");
                    return;
                }
                if (XmppService.systemStatus.getStatus(StatusTag.DOORBELL_RINGING) == 1) {
                    if(Debug) Log.e(TAG, "Doorbell_ringing!!!");
                    return;
                }
                // hangupIncoming also ends the wait in waitXmppLoginRunnable, so a call hung up
                // before XMPP logs in is logged instead of rung.
                hangupIncoming = true;
                // If the call is still being set up, a worker thread waits for callIncoming to
                // clear, checking every 500 ms for at most ten sleeps, about five seconds, then
                // clears it itself and hangs up. The hang-up thus normally follows the setup, and
                // onMessageReceived returns without waiting.
                if (callIncoming) {
                    Log.e(TAG, "callIncoming = true");
                    Thread waitIncomingProcess = new Thread (new Runnable() {
                        @Override
                        public void run(){
                            int i = 10;
                            while (callIncoming == true) {
                                try {
                                    if (i-- > 0) {
                                        if (Debug) Log.e(TAG, "wait incoming process ready");
                                        Thread.sleep(500);
                                    } else {
                                        if (Debug) Log.e(TAG, "wait incoming process loop break");
                                        break;
                                    }
                                } catch (InterruptedException e) { }
                            }
                            callIncoming = false;
                            backHangup();
                        }
                    });
                    waitIncomingProcess.start();
                } else {
                    Log.e(TAG, "Call backHangup");
                    backHangup();
                }
            }
            // After every branch that did not return early, non-zero offline counters raise the
            // matching status tags and settings flags, including counts carried over from earlier
            // pushes or from a summary.
            if(offlineMissedCall > 0){
                XmppService.systemStatus.setStatus(StatusTag.OFFLINE_MISSED_CALL_NEW_TAG, 1);
                MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);
            }
            if(offlineMissedMessage > 0) {
                MySettings.sharedInstance().putBoolean("offlineNewMessageInfo", true);
                XmppService.systemStatus.setStatus(StatusTag.OFFLINE_MESSAGE_NEW_TAG, 1);
            }
            if(offlineMissedAlert > 0) {
                MySettings.sharedInstance().putBoolean("offlineNewSecurityInfo", true);
                XmppService.systemStatus.setStatus(StatusTag.OFFLINE_SECURITY_NEW_TAG, 1);
            }
        }
    }
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String messageTitle, String messageBody) {
    }

    /**
     * Hang-up path for a command delivered over XMPP, with the same ignore rules as the
     * TALK_HANG_UP push. senderJid must contain @, since the account is the text before it. Unlike
     * the push path it does not wait for the setup: callIncoming is cleared at once, and
     * backHangup runs in both branches.
     */
    public void xmppHangup(String senderJid){
        if (Debug) Log.e(TAG, "Receive Hangup");
        if(mainAppAtForeground && XmppService.mXMPPConnectStatus){
            if (Debug) Log.e(TAG, "AP foreground and xmpp login, xmpp take it");
            return;
        }
        if (XmppService.systemStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
            if (Debug) Log.e(TAG, "Talking!!!");
            return;
        }
        if (XmppService.systemStatus.getStatus(StatusTag.TALK_RINGING) == 0) {
            if (Debug) Log.e(TAG, "Not Ringing!!!");
            return;
        }
        if (XmppService.systemStatus.getStatus(StatusTag.DOORBELL_RINGING) == 1) {
            if (Debug) Log.e(TAG, "Doorbell_ringing!!!");
            return;
        }
        callerXmppAccount = senderJid.substring(0, senderJid.indexOf("@"));
        hangupIncoming = true;
        if (callIncoming) {
            Log.e(TAG, "callIncoming = true");
            callIncoming = false;
            backHangup();
        } else {
            Log.e(TAG, "Call backHangup");
            backHangup();
        }
    }

    /**
     * Starts ringing an accepted call-out. It marks a call in progress (processCallIncoming) and
     * one not yet answered (isReceiveCall, which makes a later backHangup count a miss), saves the
     * machine type for backHangup, and builds the bundle XmppService needs to ring and connect
     * media: caller names, local and STUN addresses and ports, whether to show a video preview,
     * and stream parameters.
     */
    public void backServiceReady() {
        if (Debug) Log.e(TAG, "ServiceReady");
        processCallIncoming = true;
        machineType = recv.machineType.ordinal();
        isReceiveCall = true;
        //cancel trigger notify and go front end
        if(yaleTriggerDevices.size()>0 || triggeredDevices.size()>0){
            // The security notification is cancelled and posted again under the same ID with the
            // current trigger text, a tap intent to MainActivity and no sound or vibration of its
            // own.
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationManager.cancel(SECURITY_NOTIFY_ID);
            PendingIntent notifyPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                notifyPendingIntent = PendingIntent.getActivity(getApplicationContext(), SECURITY_PENDING_INTENT_ID, notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                notifyPendingIntent = PendingIntent.getActivity(getApplicationContext(), SECURITY_PENDING_INTENT_ID, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notification_white)
                    .setContentTitle(resources.getString(R.string.app_name))
                    .setContentText(triggerDisplayString)
                    .setContentIntent(notifyPendingIntent)
                    .build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(SECURITY_NOTIFY_ID, notification);
        }
        // The contact database is opened here when XmlHelper has not been initialised yet, since
        // the block check and the name lookup below read it.
        if (XmlHelper.contactDataDBHelper == null) {
            XmlHelper.init(getApplicationContext());
            XmlHelper.contactDataDBHelper.getDatabase();
        }
        if (XmlHelper.contactDataDBHelper != null) {
            if (XmlHelper.contactDataDBHelper.getBlockedByXmpp(callerXmppAccount)) {
                if (Debug) Log.e(TAG, "caller " + callerXmppAccount + " is blocked");
                return;
            }
        }
        IncomingContactName = XmlHelper.contactDataDBHelper.getContactNameByXMPPID(callerXmppAccount);
        // Special accounts get a localized label as incomingContactName, while any other caller
        // uses the contact name from the database; callerName is always the caller's account.
        Bundle bundle = new Bundle();
        if (callerXmppAccount.equals(POLICE_NAME)) {
            bundle.putString("callerName", POLICE_NAME);
            bundle.putString("incomingContactName", resources.getString(R.string.guard_station));
        } else if (callerXmppAccount.equals(BUILDING_DOOR_NAME)) {
            bundle.putString("callerName", BUILDING_DOOR_NAME);
            bundle.putString("incomingContactName", resources.getString(R.string.building_door));
        } else if (callerXmppAccount.equals(NEW_BUILDING_DOOR_NAME)) {
            bundle.putString("callerName", NEW_BUILDING_DOOR_NAME);
            bundle.putString("incomingContactName", resources.getString(R.string.building_door));
        } else if (callerXmppAccount.equals(EMERGENCY_INTERCOM_NAME)) {
            bundle.putString("callerName", EMERGENCY_INTERCOM_NAME);
            bundle.putString("incomingContactName", resources.getString(R.string.emergency_intercom));
        } else if (callerXmppAccount.equals(BUILDING_INTERCOM_NAME)) {
            bundle.putString("callerName", BUILDING_INTERCOM_NAME);
            bundle.putString("incomingContactName", resources.getString(R.string.building_door));
        } else {
            bundle.putString("callerName", callerXmppAccount);
            bundle.putString("incomingContactName", IncomingContactName);
        }

        // The machine type travels by name. hasPreview is true for the door and building models
        // listed, or for a guard station when the G01VideoGuard setting is on, which defaults to
        // false.
        bundle.putString("machineType", recv.machineType.name());
        bundle.putString("localIP", recv.localIP);
        bundle.putInt("localAudioPort", recv.audioLocalPort);
        bundle.putInt("localVideoPort", recv.videoLocalPort);
        bundle.putString("callerID", xmppSenderID);
        bundle.putString("audioStunIP", recv.audioStunIP);
        bundle.putInt("audioStunPort", recv.audioStunPort);
        bundle.putString("videoStunIP", recv.videoStunIP);
        bundle.putInt("videoStunPort", recv.videoStunPort);
        bundle.putBoolean("hasPreview", (recv.machineType.ordinal()== SocketCommand.MachineTypeCode.DOOR.ordinal()||recv.machineType.ordinal()== SocketCommand.MachineTypeCode.BUILDING.ordinal()||recv.machineType.ordinal()== SocketCommand.MachineTypeCode.DOOR02.ordinal()||recv.machineType.ordinal()== SocketCommand.MachineTypeCode.DOOR02B.ordinal()||recv.machineType.ordinal()== SocketCommand.MachineTypeCode.DOOR02A.ordinal()||recv.machineType.ordinal()== SocketCommand.MachineTypeCode.DOOR05.ordinal()||recv.machineType.ordinal()== SocketCommand.MachineTypeCode.DOOR11C.ordinal())||(recv.machineType.ordinal() == SocketCommand.MachineTypeCode.GUARD.ordinal() && MySettings.sharedInstance().getBoolean("G01VideoGuard", false)));
        // Stream parameters carried by the command set useSpecifyParam; for DOOR05 and DOOR11C the
        // fixed values below replace them whatever the command held.
        if(recv.streamPPS != null){
            bundle.putBoolean("useSpecifyParam", true);
            bundle.putString("videoPPS", recv.streamPPS);
            bundle.putString("videoSPS", recv.streamSPS);
        }
        // fixed stream parameters for these door models
        if(recv.machineType.ordinal()==SocketCommand.MachineTypeCode.DOOR05.ordinal()){
            bundle.putBoolean("useSpecifyParam", true);
            bundle.putString("videoPPS", "aO48MA==");
            bundle.putString("videoSPS", "Z2QAKKzoBQBbkA==");
        }
        else if(recv.machineType.ordinal()==SocketCommand.MachineTypeCode.DOOR11C.ordinal()) {
            // SPS for 11C
            bundle.putBoolean("useSpecifyParam", true);
            bundle.putString("videoPPS", "aO48sA==");
            bundle.putString("videoSPS", "Z2QAMq0AzoBQBbpqAgID4AAAAwAgAAADA8ZAABRXAAB6Ci//4FA=");
        }

        // On Android Q and later the call rings through sendIncomingCallNotify, which sends the
        // same XMPP_BACKGROUND_TALK message plus a NOTIFY_INCOMING_CALL flag and posts a
        // notification. On P and earlier the bundle goes straight to XmppService's command
        // handler, with the Command ordinal as the message code.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            sendIncomingCallNotify(bundle);
        else {
            msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_BACKGROUND_TALK.ordinal());
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Polls every 500 ms until XMPP is connected or a hang-up has arrived, blocking whichever
     * thread runs it. Connected first: the call rings through backServiceReady. Hung up first:
     * both flags are reset and the call is logged as an incoming call stamped with the current
     * date and time instead of the push time, without a missed-call notice. Either way it then
     * removes its own pending posts from waitXmppLoginHandler.
     */
    public Runnable waitXmppLoginRunnable = new Runnable() {
        @Override
        public void run() {
            while (!(XmppService.mXMPPConnectStatus) && !hangupIncoming) {
                try {
                    if(Debug) Log.e(TAG, "Xmpp not login yet and not receive hang up yet");
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
            }

            if(!hangupIncoming){
                backServiceReady();
            }else{
                callIncoming = false;
                hangupIncoming = false;
                mCallRecordList.clear();
                callRecordDBHelper = new CallRecordDBHelper(appContext);
                mCurrentCallRecord.setCallDate(CallRecordDBHelper.getNowDate());
                mCurrentCallRecord.setCallTime(CallRecordDBHelper.getNowTime());
                currentTimeInMilli = Long.toString(System.currentTimeMillis());
                mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);
                checkAndFillInCallerIntoRecord(callerXmppAccount, recv.machineType, IncomingContactName);
                mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callin));
                mCurrentCallRecord.setCallXmppID(xmppSenderID);
                mCallRecordList.add(mCurrentCallRecord);
                callRecordDBHelper.insertCallRecordList(mCallRecordList);
                if (Debug) Log.e(TAG, "Xmpp wait login close db");
                callRecordDBHelper.closeDB();

            }
            waitXmppLoginHandler.removeCallbacks(waitXmppLoginRunnable);
        }
    };

    /**
     * Sets name and house number on the shared mCurrentCallRecord from the caller's account.
     * Special accounts get a localized label and a fixed house number; the building-intercom name
     * is read fresh from settings here. The account stored as XMPPAccount is labelled door or
     * indoor intercom by machine type, with its house number from contacts. Other machine types
     * for that account, and any other caller while the contact database is closed, leave the
     * previous name and house number in place. callerXmppAccount must not be null.
     */
    public static void checkAndFillInCallerIntoRecord(String callerXmppAccount, int machineType, String IncomingContactName){

        if (callerXmppAccount.equals(POLICE_NAME)) {
            mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
            mCurrentCallRecord.setHouseNumber("1191");
        } else if (callerXmppAccount.equals(BUILDING_DOOR_NAME)) {
            mCurrentCallRecord.setName(resources.getString(R.string.building_door));
            mCurrentCallRecord.setHouseNumber("110");
        } else if (callerXmppAccount.equals(NEW_BUILDING_DOOR_NAME)) {
            mCurrentCallRecord.setName(resources.getString(R.string.building_door));
            mCurrentCallRecord.setHouseNumber("1101");
        } else if (callerXmppAccount.equals(EMERGENCY_INTERCOM_NAME)) {
            mCurrentCallRecord.setName(resources.getString(R.string.emergency_intercom));
            mCurrentCallRecord.setHouseNumber("1102");
        } else if (callerXmppAccount.equals(MySettings.sharedInstance().getString("BuildingIntercomName"))) {
            mCurrentCallRecord.setName(resources.getString(R.string.building_door));
            mCurrentCallRecord.setHouseNumber("111");
        } else if (callerXmppAccount.equals(MySettings.sharedInstance().getString("XMPPAccount"))) {
            if( machineType== SocketCommand.MachineTypeCode.DOOR.ordinal()
                    || machineType== SocketCommand.MachineTypeCode.DOOR02.ordinal()
                    || machineType== SocketCommand.MachineTypeCode.DOOR02B.ordinal()
                    || machineType== SocketCommand.MachineTypeCode.DOOR02C.ordinal()
                    || machineType== SocketCommand.MachineTypeCode.DOOR02A.ordinal())
            {
                mCurrentCallRecord.setName(resources.getString(R.string.door_intercom));
                if (XmlHelper.contactDataDBHelper != null)
                    mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerXmppAccount));
            } else if( machineType== SocketCommand.MachineTypeCode.INDOOR.ordinal()){
                mCurrentCallRecord.setName(resources.getString(R.string.indoor_intercom));
                if (XmlHelper.contactDataDBHelper != null)
                    mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerXmppAccount));
            }
        } else {
            if (XmlHelper.contactDataDBHelper != null) {
                mCurrentCallRecord.setName(IncomingContactName);
                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerXmppAccount));
            }
        }

    }

    /**
     * Enum overload that passes the ordinal, the int form the offline download receives from the
     * server.
     */
    public void checkAndFillInCallerIntoRecord(String callerXmppAccount, SocketCommand.MachineTypeCode machineType, String IncomingContactName){
        checkAndFillInCallerIntoRecord(callerXmppAccount, machineType.ordinal(), IncomingContactName);
    }

    /**
     * Clearing callIncoming lets a waiting hang-up thread go on to backHangup before its
     * five-second limit.
     */
    public static void setCallIncomingFalse() {
        if(Debug) Log.e(TAG, "setCallIncomingFalse");
        callIncoming = false;
    }

    /**
     * Tracks whether MainActivity or LockTalkingActivity is showing by comparing
     * getLocalClassName, which is the class name relative to the app package, so only activities
     * with exactly those names in the package root count. Resume sets the matching flag; pause,
     * stop and destroy clear it.
     */
    public static class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {
        boolean Debug = false;

        public ActivityLifeCycleListener() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if(Debug) Log.e(TAG, "onActivityCreated");

        }

        @Override    public void onActivityStarted(Activity activity) {
            if(Debug) Log.e(TAG, "onActivityStarted");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if(Debug) Log.e(TAG, "onActivityResumed");
            if ("MainActivity".equals(activity.getLocalClassName())) {
                mainAppAtForeground = true;
            }else if("LockTalkingActivity".equals(activity.getLocalClassName()))
                lockAppAtForeground = true;
        }

        @Override    public void onActivityPaused(Activity activity) {
            if(Debug) Log.e(TAG, "onActivityPaused");
            if ("MainActivity".equals(activity.getLocalClassName())) {
                mainAppAtForeground = false;
            }
            if ("LockTalkingActivity".equals(activity.getLocalClassName())) {
                lockAppAtForeground = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if(Debug) Log.e(TAG, "onActivityStopped");
            if ("MainActivity".equals(activity.getLocalClassName())) {
                mainAppAtForeground = false;
            }
            if ("LockTalkingActivity".equals(activity.getLocalClassName())) {
                lockAppAtForeground = false;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if(Debug) Log.e(TAG, "onActivitySaveInstanceState");
        }

        @Override    public void onActivityDestroyed(Activity activity) {
            if(Debug) Log.e(TAG, "onActivityDestroyed");
            if ("MainActivity".equals(activity.getLocalClassName())) {
                mainAppAtForeground = false;
            }else if("LockTalkingActivity".equals(activity.getLocalClassName()))
                lockAppAtForeground = false;
        }

    }

    /**
     * True while either tracked activity is resumed. It drives the call-out, alert-handled and
     * message-handled tests, while the hang-up checks and the choice between notifying and
     * broadcasting look at the main activity alone.
     */
    public static  boolean isAppAtForeground(){
        return mainAppAtForeground || lockAppAtForeground;
    }

    /**
     * Ends a call rung in the background. It tells XmppService to hang up when both services are
     * running, then clears processCallIncoming. If the call was never answered (isReceiveCall), it
     * counts one missed call, fills the shared record to get the caller's display name, notifies,
     * and raises the missed-call status tag and settings flag. That path needs the contact
     * database open and uses the callerXmppAccount and machineType of the last call set up.
     */
    public void backHangup() {
        if(XmppService.serviceAlive && TalkService.serviceAlive) {
            Message.obtain(XmppService.mCommandHandler, Command.XMPP_BACKGROUND_HANGUP.ordinal()).sendToTarget();
        }
        processCallIncoming = false;

        if(isReceiveCall){//miss call not auto answer
            if(Debug) Log.e(TAG, "@@@@@");
            offlineMissedCall =  ++missedCalls;
            isReceiveCall = false;
            checkAndFillInCallerIntoRecord(callerXmppAccount, machineType, XmlHelper.contactDataDBHelper.getContactNameByXMPPID(callerXmppAccount));
            notifyCallerInfo = mCurrentCallRecord.getCallName();
            sendMissedCallNotify(notifyCallerInfo, "callHistory");
            XmppService.systemStatus.setStatus(StatusTag.OFFLINE_MISSED_CALL_NEW_TAG, 1);
            MySettings.sharedInstance().putBoolean("offlineNewCallInfo", true);

        }
    }

    /**
     * Forgets every alert trigger so the next CPMS_ALERT starts a fresh list and lowers the
     * security and emergency flags; the posted notification is left for clearSecurityNotification.
     */
    public static void resetTrigger() {
        yaleTriggerDevices.clear();
        triggeredDevices.clear();
        triggeredDevicesName.clear();
        triggerDisplayString = "";
        SECURITY_NOTIFY_FLAG=false;
        EMERGENCY_NOTIFY_FLAG=false;
    }

    /**
     * Zeroes every offline counter, the running missed-call count and the query id sent to the
     * server as MessageId.
     */
    public static void clearOfflineInfo(){
        missedCalls = 0;
        offlineTotalCounts = 0;
        offlineBlockedCall = 0;
        offlineMissedMessage = 0;
        offlineMissedAlert = 0;
        offlineMissedCall = 0;
        offlineQueryID = 0;
    }

    /**
     * Each clear method cancels only once a push has stored the notification manager; before that
     * it does nothing.
     */
    public static void clearOfflineNotification() {
        if (notificationManager != null)
            notificationManager.cancel(OFFLINE_NOTIFY_ID);
    }

    public static void clearSecurityNotification() {
        if (notificationManager != null)
            notificationManager.cancel(SECURITY_NOTIFY_ID);
    }

    public static void clearCallHistoryNotification() {
        if (notificationManager != null)
            notificationManager.cancel(CALLHISTORY_NOTIFY_ID);
    }

    public static void clearDoorbellCallNotification() {
        if (notificationManager != null)
            notificationManager.cancel(DOORBELL_RINGS_NOTIFY_ID);
    }

    public static void clearMessageNotification() {
        if (notificationManager != null) notificationManager.cancel(MESSAGE_NOTIFY_ID);
    }

    /**
     * Resets only the running count, so the next miss shows the caller's name again;
     * offlineMissedCall keeps its value.
     */
    public static void cleanMissedCalls()
    {
        missedCalls = 0;
    }

    /**
     * Returns the live map itself, so callers see and can change the same entries this class uses.
     */
    public static LinkedHashMap<String, Boolean> getTriggeredDevices()
    {
        return triggeredDevices;
    }

    public static LinkedHashMap<String, Boolean> getYaleTriggerDevices()
    {
        return yaleTriggerDevices;
    }

    /**
     * Fetches the offline summary and reports it. The summary task runs on the AsyncTask executor
     * while a new thread polls offlineSummeryGet once a second. With missed calls in the summary,
     * a second task downloads their details into the call history and a second poll waits for it
     * before reporting. The report is the SHOW_OFFLINE_SUMMERY broadcast when the main activity is
     * in front, otherwise an offline notification with the total count; if the summary never
     * arrives nothing is shown.
     */
    public static Runnable offlineCountDown = new Runnable() {
        public void run() {
            if(Debug) Log.e(TAG, "waitMessageCountDown finish");
            waitOfflineMessage = false;
            // appContext must already have been set by a push; resources can be recovered from it
            // here.
            if (resources == null) resources = appContext.getResources();
            getSummeryInfo = new GetOfflineInfoFromCPMS();
            getSummeryInfo.execute(GET_OFFLINE_SUMMERY);
            new Thread (new Runnable() {
                @Override
                public void run(){
                    // i starts at 10 and drops after each one-second sleep, so the loop gives up
                    // after the tenth sleep, about ten seconds. An interrupt skips that pass's
                    // countdown step.
                    int i = 10;
                    while (offlineSummeryGet==false) {
                        try {
                            if (Debug) Log.e(TAG, "Wait get offline summery ready retry = " + i);
                            Thread.sleep(1000);
                            if (--i > 0)
                                continue;
                            else {
                                if (Debug) Log.e(TAG, "Offline summery not get in 5 secs");
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Debug) Log.e(TAG, "Offline summery get  = " + offlineSummeryGet);
                    // offlineMissedCall, overwritten by the summary whenever it lists call-outs,
                    // decides whether the call details are fetched before reporting.
                    if (offlineSummeryGet && offlineMissedCall > 0) {
                        offlineTalkCalloutDetailGet = false;
                        getDetailInfo = new GetOfflineInfoFromCPMS();
                        getDetailInfo.execute(GET_OFFLINE_TALK_CALLOUT);
                        new Thread (new Runnable() {
                            @Override
                            public void run(){
                                int j = 10;
                                while (offlineTalkCalloutDetailGet==false) {
                                    try {
                                        if (Debug) Log.e(TAG, "Wait get offline talk callout detail ready");
                                        Thread.sleep(1000);
                                        if (--j > 0)
                                            continue;
                                        else {
                                            if (Debug) Log.e(TAG, "Offline talk callout detail not get in 5 secs");
                                            break;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (Debug) Log.e(TAG, "Offline talk callout detail get  = " + offlineTalkCalloutDetailGet);
                                // With a detail timeout or failure the flag stays false and no
                                // report is shown for this run.
                                if (offlineTalkCalloutDetailGet) {
                                    if(mainAppAtForeground) {
                                        intent = new Intent("SHOW_OFFLINE_SUMMERY");
                                        appContext.sendBroadcast(intent);
                                    }else{
                                        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                        boolean enabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled();
                                        Intent notifyIntent = new Intent(appContext, MainActivity.class);
                                        notifyIntent.putExtra("notifyType", "offlineInfo");
                                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        PendingIntent notifyPendingIntent;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                            notifyPendingIntent = PendingIntent.getActivity(appContext, OFFLINE_PENDING_INTENT_ID, notifyIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        else
                                            notifyPendingIntent = PendingIntent.getActivity(appContext, OFFLINE_PENDING_INTENT_ID, notifyIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                        android.net.Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        // The vibration pattern starts at once and alternates 2000
                                        // ms on with 1000 ms off ten times, about 30 seconds in
                                        // all. Posting under OFFLINE_NOTIFY_ID replaces an earlier
                                        // offline notice, and auto-cancel removes it when tapped.
                                        Notification notification = new Notification.Builder(appContext)
                                                .setSmallIcon(R.drawable.ic_notification_white)
                                                .setContentTitle(resources.getString(R.string.app_name))
                                                .setContentText(resources.getString(R.string.notify_message_you_have) + offlineTotalCounts +
                                                        resources.getString(R.string.offline_info))
                                                .setSound(alarmSound)
                                                .setVibrate(new long[] {0, 2000, 1000, 2000, 1000, 2000,
                                                        1000, 2000, 1000, 2000, 1000, 2000, 1000,
                                                        2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000})
                                                .setContentIntent(notifyPendingIntent)
                                                .build();
                                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                                        notificationManager.notify(OFFLINE_NOTIFY_ID, notification);

                                        // When notifications are allowed and the screen is off, a
                                        // screen-waking full wake lock and a CPU lock are each
                                        // held for 10 seconds and released by their timeouts.
                                        if(enabled){ //check notification setting
                                            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                                            boolean screenOn;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                                                screenOn = pm.isInteractive();
                                            else
                                                screenOn = pm.isScreenOn();
                                            if (!screenOn) {
                                                PowerManager.WakeLock myLock = pm.newWakeLock(
                                                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                                                PowerManager.WakeLock cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                                                myLock.acquire(10000);
                                                cpuLock.acquire(10000);
                                            }
                                        }
                                    }
                                }

                            }
                        }).start();
                    } else if (offlineSummeryGet && offlineMissedCall <= 0) {

                        // A summary with no missed calls is reported straight away, without a
                        // detail download.
                        if(mainAppAtForeground) {
                            intent = new Intent("SHOW_OFFLINE_SUMMERY");
                            appContext.sendBroadcast(intent);
                        }else{
                            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            boolean enabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled();
                            Intent notifyIntent = new Intent(appContext, MainActivity.class);
                            notifyIntent.putExtra("notifyType", "offlineInfo");
                            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent notifyPendingIntent;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                notifyPendingIntent = PendingIntent.getActivity(appContext, OFFLINE_PENDING_INTENT_ID, notifyIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                             else
                                notifyPendingIntent = PendingIntent.getActivity(appContext, OFFLINE_PENDING_INTENT_ID, notifyIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                            android.net.Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Notification notification = new Notification.Builder(appContext)
                                    .setSmallIcon(R.drawable.ic_notification_white)
                                    .setContentTitle(resources.getString(R.string.app_name))
                                    .setContentText(resources.getString(R.string.notify_message_you_have) + offlineTotalCounts +
                                            resources.getString(R.string.offline_info))
                                    .setSound(alarmSound)
                                    .setVibrate(new long[] {0, 2000, 1000, 2000, 1000, 2000,
                                            1000, 2000, 1000, 2000, 1000, 2000, 1000,
                                            2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000})
                                    .setContentIntent(notifyPendingIntent)
                                    .build();
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            notificationManager.notify(OFFLINE_NOTIFY_ID, notification);

                            if(enabled){ //check notification setting
                                PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                                boolean screenOn;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                                    screenOn = pm.isInteractive();
                                else
                                    screenOn = pm.isScreenOn();
                                if (!screenOn) {
                                    PowerManager.WakeLock myLock = pm.newWakeLock(
                                            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                                    PowerManager.WakeLock cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                                    myLock.acquire(10000);
                                    cpuLock.acquire(10000);
                                }
                            }
                        }
                    }

                    // Lowered after each run so the next countdown waits for a fresh response.
                    offlineSummeryGet = false;
                }
            }).start();
        }
    };

    /**
     * Posts one JSON request to the CPMS server over HTTP and parses the reply into the static
     * offline counters or into call records. The parameter selects the request; the body always
     * carries the account id, offlineQueryID as MessageId and the push token. doInBackground
     * returns 1 on success and 0 otherwise, but offlineCountDown waits on the completion flags,
     * not on this result.
     */
    static class GetOfflineInfoFromCPMS extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Integer result = 0;

            JSONObject jsonData = new JSONObject();
            HttpURLConnection urlConnection = null;

            try {
                jsonData.put("AccountId", MySettings.sharedInstance().getString("CPMSAccount"));
                jsonData.put("MessageId", offlineQueryID);
                jsonData.put("token", MySettings.sharedInstance().getString("token"));
                URL url;
                // The summary goes to /IndoorSet/GetSummery, and call-out details go to
                // /IndoorSet/GetMessage with Command set to the TALK_CALLOUT ordinal; any other
                // parameter falls back to the summary endpoint.
                if(params[0] == GET_OFFLINE_SUMMERY){
                    url = new URL("http://"+ MySettings.sharedInstance().getString("CPMSServer")+"/IndoorSet/GetSummery");
                }else if(params[0] == GET_OFFLINE_TALK_CALLOUT)
                {
                    url = new URL("http://"+ MySettings.sharedInstance().getString("CPMSServer")+"/IndoorSet/GetMessage");
                    jsonData.put("Command", GET_OFFLINE_TALK_CALLOUT);
                }
                else
                    url = new URL("http://"+ MySettings.sharedInstance().getString("CPMSServer")+"/IndoorSet/GetSummery");

                urlConnection = (HttpURLConnection) url.openConnection();
                // Connect and read are each limited to 5000 ms. A timeout throws into the
                // IOException branch, leaving the completion flag false so the waiting poll gives
                // up.
                urlConnection.setConnectTimeout(5000);
                //response time out
                urlConnection.setReadTimeout(5000);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("POST");
                if (Debug) Log.e(TAG, "Get offline url = " + url);
                if (Debug) Log.e(TAG, "Get offline queryID = " + offlineQueryID);
                // The body is written before getInputStream, which sends the request and reads the
                // reply; an error status makes getInputStream throw IOException.
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(jsonData.toString());
                out.flush();
                out.close();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder res = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    res.append(line);
                }
                bufferedReader.close();
                if(Debug) Log.e(TAG, "Received response = " + res);

                // A TotalCounts of -1 returns 0 without raising the flag, so the poll times out.
                // Otherwise the flag is raised and offlineTotalCounts plus the per-command Counts
                // from Datas overwrite the push-side counters; a counter whose command is not
                // listed keeps its value.
                if(params[0]==GET_OFFLINE_SUMMERY){
                    JSONObject receiveJson = new JSONObject(res.toString());
                    if(receiveJson.getInt("TotalCounts")==-1)
                        return result;
                    result = 1;
                    offlineSummeryGet = true;
                    offlineTotalCounts = receiveJson.getInt("TotalCounts");
                    JSONArray data = receiveJson.getJSONArray("Datas");
                    for (int i = 0; i < data.length(); ++i) {
                        JSONObject actual = (data.getJSONObject(i));
                        int commandCode = actual.getInt("Command");
                        if(commandCode == SocketCommand.CommandCode.TALK_CALLOUT.ordinal()){
                            offlineMissedCall = actual.getInt("Counts");
                        }else if(commandCode == SocketCommand.CommandCode.NEW_MESSAGE_INCOMING.ordinal()){
                            offlineMissedMessage = actual.getInt("Counts");
                        }else if(commandCode == SocketCommand.CommandCode.CPMS_ALERT.ordinal()){
                            offlineMissedAlert = actual.getInt("Counts");
                        }
                    }
                    offlineSummeryGet = true;
                }else if(params[0]==GET_OFFLINE_TALK_CALLOUT){
                    // The detail reply counts as found when its text contains SenderID, and it
                    // must still parse as a JSON array for any record to be stored.
                    if(res.toString().contains("SenderID"))
                        result = 1;
                    JSONArray receiveJson = new JSONArray(res.toString());
                    if (XmlHelper.contactDataDBHelper == null) {
                        XmlHelper.init(appContext);
                        XmlHelper.contactDataDBHelper.getDatabase();
                    }
                    // Each entry is a call missed while offline: blocked callers are counted in
                    // offlineBlockedCall and skipped, and the rest become call records of the
                    // offline type.
                    for (int i = 0; i < receiveJson.length(); ++i) {
                        JSONObject actual = (receiveJson.getJSONObject(i));
                        JSONObject message = actual.getJSONObject("Message");
                        String senderID = actual.getString("SenderID");
                        String callerXmppAccount = senderID.substring(0,senderID.indexOf("@"));
                        int machineType = message.getInt("MachineType");
                        if (XmlHelper.contactDataDBHelper != null) {
                            if (XmlHelper.contactDataDBHelper.getBlockedByXmpp(callerXmppAccount)) {
                                if(Debug) Log.e(TAG, "caller " + callerXmppAccount + " is blocked");
                                offlineBlockedCall++;
                                continue;
                            }
                        }
                        // Here Time is split on a space, not on T as in the push, and every
                        // character after the point is read as milliseconds: 08:15:30.25 adds 25
                        // and 08:15:30.250 adds 250. As in the push path the calendar keeps
                        // today's date.
                        String [] dateTime = actual.getString("Time").split(" ");
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(dateTime[1].substring(0,2)));
                        c.set(Calendar.MINUTE, Integer.parseInt(dateTime[1].substring(3,5)));
                        c.set(Calendar.SECOND, Integer.parseInt(dateTime[1].substring(6,8)));
                        recordTimeInMilli = c.getTimeInMillis() + Integer.parseInt(dateTime[1].substring(9,dateTime[1].length()));
                        callRecordList.clear();
                        callRecordDBHelper = new CallRecordDBHelper(appContext);
                        currentCallRecord.setCallDate(dateTime[0]);
                        currentCallRecord.setCallTime(dateTime[1].substring(0,5));
                        currentCallRecord.setCallTimeInMillis(Long.toString(recordTimeInMilli));
                        // The static fill writes into mCurrentCallRecord, so its name and house
                        // number are copied into this task's own record, and the shared record is
                        // changed along the way.
                        checkAndFillInCallerIntoRecord(callerXmppAccount, machineType, XmlHelper.contactDataDBHelper.getContactNameByXMPPID(callerXmppAccount));
                        currentCallRecord.setName(mCurrentCallRecord.getCallName());
                        currentCallRecord.setHouseNumber(mCurrentCallRecord.getCallHouseNumber());
                        currentCallRecord.setCallType(resources.getString(R.string.callhistory_offline));
                        currentCallRecord.setCallXmppID(senderID);
                        callRecordList.add(currentCallRecord);
                        callRecordDBHelper.insertCallRecordList(callRecordList);
                        if(Debug) Log.e(TAG, "offline add call record to db and close it");
                        callRecordDBHelper.closeDB();
                    }
                    // Raised only after every entry has been stored; any exception before this
                    // leaves it false.
                    offlineTalkCalloutDetailGet = true;
                }

            } catch (JSONException e) {
                if (Debug) Log.e(TAG, "Get offline JSON error");
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                if (Debug) Log.e(TAG, "Get offline json encoding error");
                e.printStackTrace();
            } catch (IOException e) {
                if (Debug) Log.e(TAG, "Get Offline IO error");
                e.printStackTrace();
            } finally {
                // The connection is closed on every path, after success or after any caught
                // exception.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Rings a call on Android Q and later. It asks XmppService to set its incoming-call
     * notification tag, sends the call bundle with NOTIFY_INCOMING_CALL set as
     * XMPP_BACKGROUND_TALK, and on Android O and later posts an incoming-call notification on the
     * TALK_INCOMING channel with the app's own ringtone, opening MainActivity with the bundle's
     * extras when tapped. When notifications are allowed and the screen is off, it wakes the
     * screen for 10 seconds.
     */
    public void sendIncomingCallNotify(Bundle bundle) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);

        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyIntent.putExtras(bundle);
        Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_NOTIFY_INCOMINGCALL_TAG.ordinal()).sendToTarget();
        bundle.putBoolean("NOTIFY_INCOMING_CALL", true);
        msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_BACKGROUND_TALK.ordinal());
        msg.setData(bundle);
        msg.sendToTarget();
        PendingIntent contentIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE);
        else
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        boolean enabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();

        if(Debug) Log.e(TAG, "notification enabled = " + enabled);
        // The ringtone URI is built from the package's raw resource and serves as the channel
        // sound.
        Uri defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +  getPackageName() + "/" + R.raw.incoming_ringing2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            NotificationChannel channel = new NotificationChannel(
                    "TALK_INCOMING",
                    "INCOMING_CALL",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // A channel's sound and vibration are fixed when it is first created; later
            // createNotificationChannel calls with the same id keep the existing settings.
            channel.setSound(defaultSoundUri,audioAttributes);
            channel.setVibrationPattern(new long[]{ 0, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000,
                    2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000});
            notificationManager.createNotificationChannel(channel);
            android.app.Notification.Builder builder = new android.app.Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_notification_white)
                                                                                                .setContentTitle(resources.getString(R.string.app_name))
                                                                                                .setContentText(bundle.getString("incomingContactName","") + resources.getString(R.string.incoming))
                                                                                                .setContentIntent(contentIntent)
                                                                                                .setColor(resources.getColor(R.color.notification_icon_color));
            builder.setChannelId("TALK_INCOMING");
            // Posted under 123, the value of CALLHISTORY_NOTIFY_ID, so a later missed-call notice
            // for the same call replaces it.
            notificationManager.notify(123, builder.build());
        }

        if(enabled){ //check notification setting
            PowerManager pm;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            else
                pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            boolean screenOn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                screenOn = pm.isInteractive();
            else
                screenOn = pm.isScreenOn();
            if (!screenOn) {
                PowerManager powerManager;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                else
                    powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock myLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                PowerManager.WakeLock cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                myLock.acquire(10000);
                cpuLock.acquire(10000);
            }
        }

    }

    /**
     * Posts the new-message notification under MESSAGE_NOTIFY_ID, replacing any earlier one, with
     * notifyType newMessage for MainActivity. A count of exactly one shows recv.message; any other
     * value, zero included, shows the count taken from recv.unReadCount, so the parameter only
     * picks the form.
     */
    public void sendCPMSNewMessageNotify(int unReadCount) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
        notifyIntent.putExtra("notifyType", "newMessage");
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notifyPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            notifyPendingIntent = PendingIntent.getActivity(getApplicationContext(), MESSAGE_PENDING_INTENT_ID, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        else
            notifyPendingIntent = PendingIntent.getActivity(getApplicationContext(), MESSAGE_PENDING_INTENT_ID, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if(unReadCount == 1) {
            android.app.Notification.Builder builder = new android.app.Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_notification_white)
                    .setContentTitle(resources.getString(R.string.app_name))
                    .setContentText(resources.getString(R.string.notify_message_context) + "-" + recv.message)
                    .setContentIntent(notifyPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                // NEW_MESSAGE uses high importance and the default notification sound with alarm
                // usage; the first creation decides these settings for good.
                NotificationChannel channel = new NotificationChannel(
                        "NEW_MESSAGE",
                        "NEW_MESSAGE_NAME",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setSound(defaultSoundUri, audioAttributes);
                builder.setChannelId("NEW_MESSAGE").setColor(resources.getColor(R.color.notification_icon_color));
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(MESSAGE_NOTIFY_ID, builder.build());

        }else{
            android.app.Notification.Builder builder = new android.app.Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_notification_white)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(resources.getString(R.string.notify_message_you_have)+" "+recv.unReadCount+" "+ resources.getString(R.string.notify_message_num_messages))
                .setContentIntent(notifyPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                NotificationChannel channel = new NotificationChannel(
                        "NEW_MESSAGE",
                        "NEW_MESSAGE_NAME",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setSound(defaultSoundUri, audioAttributes);
                builder.setChannelId("NEW_MESSAGE").setColor(resources.getColor(R.color.notification_icon_color));
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(MESSAGE_NOTIFY_ID, builder.build());

        }
        boolean enabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        if(enabled){
            PowerManager pm;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            else
                pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            boolean screenOn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                screenOn = pm.isInteractive();
            else
                screenOn = pm.isScreenOn();
            if (!screenOn) {
                PowerManager powerManager;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                else
                    powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock myLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                PowerManager.WakeLock cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                myLock.acquire(10000);
                cpuLock.acquire(10000);
            }
        }
    }

    /**
     * Posts or replaces the call-history notification, with type as the notifyType extra
     * MainActivity receives. With missedCalls at 1 it names the caller; otherwise it shows the
     * count, so after three misses the text begins with 3. It ends by sending
     * XMPP_SET_NOTIFY_CALLHISTORY_TAG to XmppService, and it needs notificationManager and
     * resources from an earlier push, plus appContext on Android O and later.
     */
    public void sendMissedCallNotify(String callerName, String type) {
        Intent notifyIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notifyIntent = new Intent(appContext, MainActivity.class);
        else
            notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
        notifyIntent.putExtra("notifyType", type);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notifyPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notifyPendingIntent = PendingIntent.getActivity(appContext, CALLHISTORY_PENDING_INTENT_ID, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            else
                notifyPendingIntent = PendingIntent.getActivity(getApplicationContext(), CALLHISTORY_PENDING_INTENT_ID, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    notifyPendingIntent = PendingIntent.getActivity(appContext, CALLHISTORY_PENDING_INTENT_ID, notifyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            else
                notifyPendingIntent = PendingIntent.getActivity(getApplicationContext(), CALLHISTORY_PENDING_INTENT_ID, notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if(Debug) Log.e(TAG, "missedCalls = " + Integer.toString(missedCalls));
        if(missedCalls == 1) {
            android.app.Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder = new android.app.Notification.Builder(appContext).setSmallIcon(R.drawable.ic_notification_white)
                        .setContentTitle(resources.getString(R.string.app_name)).
                        setContentText(callerName + resources.getString(R.string.missed_call))
                        .setSound(defaultSoundUri)
                        .setContentIntent(notifyPendingIntent);
            else
                builder = new android.app.Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_notification_white)
                    .setContentTitle(resources.getString(R.string.app_name)).
                    setContentText(callerName + resources.getString(R.string.missed_call))
                    .setSound(defaultSoundUri)
                    .setContentIntent(notifyPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                NotificationChannel channel = new NotificationChannel(
                        "MISSCALL_MESSAGE",
                        "MISSCALL_MESSAGE_NAME",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setSound(defaultSoundUri, audioAttributes);
                builder.setChannelId("MISSCALL_MESSAGE").setColor(resources.getColor(R.color.notification_icon_color));
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(CALLHISTORY_NOTIFY_ID, builder.build());
        }else {
            android.app.Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder = new android.app.Notification.Builder(appContext).setSmallIcon(R.drawable.ic_notification_white)
                        .setContentTitle(resources.getString(R.string.app_name))
                        .setContentText(missedCalls + resources.getString(R.string.missed_calls))
                        .setSound(defaultSoundUri)
                        .setContentIntent(notifyPendingIntent);
            else
                builder = new android.app.Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_notification_white)
                    .setContentTitle(resources.getString(R.string.app_name))
                    .setContentText(missedCalls + resources.getString(R.string.missed_calls))
                    .setSound(defaultSoundUri)
                    .setContentIntent(notifyPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                NotificationChannel channel = new NotificationChannel(
                        "MISSCALL_MESSAGE",
                        "MISSCALL_MESSAGE_NAME",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setSound(defaultSoundUri, audioAttributes);
                builder.setChannelId("MISSCALL_MESSAGE").setColor(resources.getColor(R.color.notification_icon_color));
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(CALLHISTORY_NOTIFY_ID, builder.build());
        }

            boolean enabled;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                enabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled();
            else
                enabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
            if(enabled){
                PowerManager pm;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                else
                    pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                boolean screenOn;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                    screenOn = pm.isInteractive();
                else
                    screenOn = pm.isScreenOn();
                if (!screenOn) {
                    PowerManager powerManager;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    else
                        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock myLock = powerManager.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                    PowerManager.WakeLock cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                    myLock.acquire(10000);
                    cpuLock.acquire(10000);
                }
            }
            // Tells XmppService's handler through XMPP_SET_NOTIFY_CALLHISTORY_TAG that the
            // call-history notice has been posted.
            Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_NOTIFY_CALLHISTORY_TAG.ordinal());
            msg.sendToTarget();
    }

    /**
     * Posts the security notification under SECURITY_NOTIFY_ID with triggerDisplayString and picks
     * the dialog MainActivity opens. An SOS alone, with no door triggers and at most one generic
     * entry, opens the SOS dialog; anything else opens the normal trigger dialog with the device
     * list. Sound follows call state and push age: the A type, with no call being set up and a
     * push under a minute old, plays the alarm sound with the 30-second vibration, while B (older
     * push) and C (call being set up) attach no sound of their own.
     */
    public void sendAlertNotify(){
        if(Debug) Log.e(TAG, "sendAlertNotify");
        boolean enabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();

        Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
        if(!isSosAlert) {
            if(Debug) Log.e(TAG, "normal trigger");
            notifyIntent.putExtra("notifyType", "normalTriggerDialog");
            notifyIntent.putExtra("deviceList", triggerDisplayString);
        }else
        {
            if(Debug) Log.e(TAG, "this alert is sos");
                if(yaleTriggerDevices.size()>0 || triggeredDevices.size()>1) {
                    if(Debug) Log.e(TAG, "there are other triggers, use normal dialog");
                    notifyIntent.putExtra("notifyType", "normalTriggerDialog");
                    notifyIntent.putExtra("deviceList", triggerDisplayString);
                } else {
                    if(Debug) Log.e(TAG, "sos only, use sos dialog");
                    notifyIntent.putExtra("notifyType", "sosDialog");
                }
        }


        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notifyPendingIntent =null ;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                notifyPendingIntent = PendingIntent.getActivity(getApplication(), SECURITY_PENDING_INTENT_ID, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        else
            notifyPendingIntent = PendingIntent.getActivity(getApplication(), SECURITY_PENDING_INTENT_ID, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        // Alarm sound from the app's raw resources, attached only in the A type.
        Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +  getPackageName() + "/" + R.raw.alert);

        if(!processCallIncoming){
            // Age is receipt time minus send time: sent at 10 000 ms and received at 40 000 gives
            // 30 000, under 60 000, so A type; received at 80 000 gives 70 000, so B type.
            if(currentSystemTimeMilli - sendTimeMilli < TRIGGER_RINGING_ACCEPT_INTERVAL) {
                if(Debug) Log.e(TAG, "notify A type");
                android.app.Notification.Builder builder = new android.app.Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_notification_white)
                    .setContentTitle(resources.getString(R.string.app_name))
                    .setContentText(triggerDisplayString)
                    .setSound(alarmSound)
                    .setVibrate(new long[] {0, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000,
                    1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000})
                    .setContentIntent(notifyPendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();
                    NotificationChannel channel = new NotificationChannel(
                            "ALERT_MESSAGE",
                            "ALERT_MESSAGE_NAME",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    channel.setSound(alarmSound, audioAttributes);
                    channel.setVibrationPattern(new long[] {0, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000,
                            1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000});
                    channel.enableVibration(true);
                    builder.setChannelId("ALERT_MESSAGE").setColor(resources.getColor(R.color.notification_icon_color));
                    notificationManager.createNotificationChannel(channel);

                }
                notificationManager.notify(SECURITY_NOTIFY_ID, builder.build());
            }else{
                if(Debug) Log.e(TAG, "notify B type");
                android.app.Notification.Builder builder = new android.app.Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_notification_white)
                        .setContentTitle(resources.getString(R.string.app_name))
                        .setContentText(triggerDisplayString)
                        .setContentIntent(notifyPendingIntent);
                // B and C reuse the ALERT_MESSAGE channel id, so on Android O and later whether
                // they sound is decided by whichever path created that channel first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(
                            "ALERT_MESSAGE",
                            "ALERT_MESSAGE_NAME",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    builder.setChannelId("ALERT_MESSAGE").setColor(resources.getColor(R.color.notification_icon_color));
                    notificationManager.createNotificationChannel(channel);
                }
                notificationManager.notify(SECURITY_NOTIFY_ID, builder.build());
            }
        }
        else {
            // C type while processCallIncoming is set: the notification carries no sound or
            // vibration of its own while the call is being rung.
            if(Debug) Log.e(TAG, "notify C type");
            android.app.Notification.Builder builder = new android.app.Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notification_white)
                    .setContentTitle(resources.getString(R.string.app_name))
                    .setContentText(triggerDisplayString)
                    .setContentIntent(notifyPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "ALERT_MESSAGE",
                        "ALERT_MESSAGE_NAME",
                        NotificationManager.IMPORTANCE_HIGH
                );
                builder.setChannelId("ALERT_MESSAGE").setColor(resources.getColor(R.color.notification_icon_color));
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(SECURITY_NOTIFY_ID, builder.build());
        }
        // When notifications are allowed and the screen is off, both wake locks are held for 10
        // seconds and then released by their timeouts.
        if(enabled){ //check notification setting
            PowerManager pm;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            else
                pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            boolean screenOn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                screenOn = pm.isInteractive();
            else
                screenOn = pm.isScreenOn();

            if (!screenOn) {
                PowerManager powerManager;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                else
                    powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock myLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                PowerManager.WakeLock cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                myLock.acquire(10000);
                cpuLock.acquire(10000);
            }
        }
        // Cleared so the next alert push decides door, SOS or generic handling afresh.
        isYaleAlert=false;
        isSosAlert=false;
    }

    /**
     * Reports whether the user allows notifications for the app as a whole; per-channel settings
     * are not consulted.
     */
    public boolean isSystemNotificationEnabled(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean enabled = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        return enabled;
    }
}
