/*
 * Runs the intercom call state machine as a bound Android service: it owns a VIAControl media
 * engine, a background looper whose CommandHandler processes Command messages, and a binding to
 * XmppService whose handler receives the signalling this service produces. A client binds, takes
 * the handler from TalkBinder and must hand over a SystemStatus before posting commands, because
 * almost every case reads or writes those status flags. Callout, incoming call, answer and monitor
 * flows are split into stages: a case starts a short worker thread that polls engine or STUN
 * readiness, and the worker posts a follow-up *_READY command back to the same handler. The
 * follow-up fills the message Bundle with local and STUN addresses and forwards it to XmppService.
 * Countdown timers, a shared call record written to a database, and broadcast intents to the UI
 * connect the stages.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Date;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * Handler-thread cases and the worker threads they start read and write the same fields; the
 * static fields (activityStatus, serviceAlive, mCurrentCallRecord, xmppCaller, xmppCallee,
 * calloutCalleeID) can also be read by other classes without a binding.
 */
public class TalkService extends Service {

    private final String TAG = "[TalkService]";
    /**
     * One binder instance is created with the service and handed to every client in onBind, so all
     * clients reach the same handler and the same VIAControl.
     */
    private final TalkBinder talkBinder = new TalkBinder();
    /**
     * Created in onCreate on a background HandlerThread; worker threads post their follow-up
     * commands here, so the status changes that follow a wait happen back on this one thread
     * instead of on the worker.
     */
    private CommandHandler talkHandler;
    /**
     * Built in onCreate and replaced by a new instance when TALK_INIT is handled; later cases use
     * whichever instance was assigned last.
     */
    private VIAControl mVIAControl;
    private SurfaceView mSurfaceView;
    /**
     * Both stay null until TALK_SET_REMOTE_VIEW or TALK_SET_MONITOR_SURFACE delivers a Surface, so
     * the connect call in onCreate receives a null mVideoView.
     */
    private Surface mVideoView, mMonitorSurface;
    /**
     * Created in onCreate; TALK_SET_PREVIEW and TALK_START_RTSP can replace them, but only the
     * connect and startRtspServer calls in TALK_INIT pick the new objects up.
     */
    private SurfaceView previewSurfaceView, rtspSurfaceView;
    private Surface spySurface;
    /**
     * xmppHandler is assigned in onServiceConnected after the asynchronous bind completes; until
     * then every Message.obtain(xmppHandler, ...) targets null. mainHandler is stored by
     * TalkBinder.setMainHandler.
     */
    private Handler xmppHandler, mainHandler;
    private Resources resources;

    /**
     * Supplied by TalkBinder.setSystemStatus; the handler cases and timer callbacks dereference it
     * without a null check, so it has to be set before the first command or timeout.
     */
    private SystemStatus sysStatus;

    // CallRecord
    private ArrayList<CallRecordData> mCallRecordList = new ArrayList<CallRecordData>();
    /**
     * One static record object is reused for every call: each flow overwrites some of its fields
     * and inserts it, so a field a branch does not set keeps the value from the previous call. Its
     * date and time, with currentTimeInMilli, identify the row for later update commands.
     */
    public static CallRecordData mCurrentCallRecord = new CallRecordData(null, null, null, null, null, null, null, null);
    /**
     * Epoch milliseconds, as a string, of the most recent record insert; the CALLSTARTING and
     * CALLTOTALTIME updates pass it so they address the row inserted last.
     */
    private String currentTimeInMilli;
    /**
     * Call length formatted as "mm:ss" by the end-of-talk cases and sent on to
     * TALK_CALLRECORD_UPDATE_CALLTOTALTIME.
     */
    String sCallTime;

    // Service
    private final int ACTIVITY_STATUS_NOTSPECIFIED = 0;
    /**
     * These values are compared with activityStatus, which holds the integer from
     * TALK_UPDATE_ACTIVITY_STATUS's "status" key; the sender has to use the same numbering for
     * incoming-call routing to pick the right branch.
     */
    private final int ACTIVITY_STATUS_ONCREATE = 1;
    private final int ACTIVITY_STATUS_ONSTART = 2;
    private final int ACTIVITY_STATUS_ONRESUME = 3;
    private final int ACTIVITY_STATUS_ONPAUSE = 4;
    private final int ACTIVITY_STATUS_ONSTOP = 5;
    private final int ACTIVITY_STATUS_ONDESTROY = 6;
    /**
     * Static and starts at 0, which equals ACTIVITY_STATUS_NOTSPECIFIED, so before any status
     * update an incoming call is routed to the lock-screen activity, as for a stopped activity.
     */
    public static int activityStatus;
    /**
     * Set true in onCreate and false in onDestroy; being static, it can be read without binding to
     * the service.
     */
    public static boolean serviceAlive;
    private Context mContext;


    // Action type in Notification that talk service sends
    private final int NOTIFY_CLEAN = 0;
    /**
     * Compared with the "notifyType" integer in TALK_NOTIFY_ACTION; NOTIFY_CLEAN has no branch
     * there, so that type produces no broadcast.
     */
    private final int NOTIFY_TALKING = 1;
    private final int NOTIFY_CALLHISTORY = 2;
    private final int NOTIFY_SECURITY = 3;
    private final int NOTIFY_EMERGENCY = 4;
    /**
     * notificationType keeps the last type seen; triggerName is stored by TALK_SAVE_TRIGGER and
     * sent as "DeviceStatus" with the NOTIFY_SECURITY broadcast.
     */
    private int notificationType;
    private String triggerName;

    // UI data
    private String callerID, calleeID, calleeLocalIP, calleeAudioStunIP, xmpp_ownID, machineType;
    /**
     * NatType is taken from the incoming-call bundle or read from MySettings in the monitor and
     * video-callout stages, and is passed to startPreviewClient and echoed to the peer in several
     * replies.
     */
    private int calleeLocalAudioPort, calleeLocalVideoPort, calleeAudioStunPort, NatType, calleeVideoStunPort;
    private String callerLocalIP, callerAudioStunIP, callerVideoStunIP, calleeVideoStunIP;
    private int callerLocalAudioPort, callerLocalVideoPort, callerAudioStunPort, callerVideoStunPort;
    /**
     * Contact name from the last TALK_INCOMING_CALL; added to the UI broadcasts, to the
     * lock-screen bundle and, in some branches, used as the record name.
     */
    String IncomingContactName;
    // Talk type
    private CallType callType;
    /**
     * xmppCallee is set from "calleeName" in TALK_CALLOUT and reused by the STUN_READY stages and
     * by the answer cases to ignore answers from any other peer; xmppCaller is the ID of the
     * latest incoming caller.
     */
    static String xmppCallee = null;
    static String xmppCaller = null;
    /**
     * Contact ID from the TALK_CALLOUT bundle, sent to XmppService as "ContactID" once STUN is
     * ready.
     */
    static int calloutCalleeID;

    // Use specify params
    public boolean useSpecifyParam;
    public String videoSPS, videoPPS;

    // Preview
    boolean hasPreview = false;

    // For testing
    public boolean DEMO = false;
    private Date startTime, endTime;
    /**
     * Static Longs stay null until a talk starts or ends; the duration code formats "00:00" unless
     * both are non-null.
     */
    private static Long startTimeLong, endTimeLong;

    /**
     * Shared counter that several worker threads set before polling; each worker assigns it at the
     * start, so two workers running at once share one count.
     */
    int loop;
    /**
     * Set to true when our STUN lookup did not finish; it forces the local-address route in the
     * incoming and answer stages.
     */
    private boolean onlyLocalConnection = false;

    /**
     * Gates almost all of the Log.e output in this class, as well as the SHOW_STUN_MESSAGE
     * diagnostic broadcasts.
     */
    private boolean Debug = false;

    /**
     * Holds the last bundle passed to showLockTalkingActivity.
     */
    private Bundle talkingDataInBackground = null;

    // Timeouts in milliseconds
    private final long MONITOR_TIMEOUT = 180000L;
    /**
     * Timeouts in milliseconds: 180000 ms is 3 minutes for monitoring and for talking, 60000 ms is
     * 1 minute of ringing; each timer ticks once per 1000 ms.
     */
    private final long RINGING_TIMEOUT = 60000L;
    private final long TALKING_TIMEOUT = 180000L;

    @Override
    public void onCreate() {

        super.onCreate();

        if(Debug){
            Log.e(TAG, "TalkService onCreate() executed");
        }

        mContext = this;
        resources = getApplicationContext().getResources();

        serviceAlive = true;
        mSurfaceView = new SurfaceView(this);
        previewSurfaceView = new SurfaceView(this);
        rtspSurfaceView = new SurfaceView(this);

        Intent intent = new Intent(this, XmppService.class);
        // BIND_AUTO_CREATE creates XmppService if needed; the handler arrives asynchronously in
        // mXmppConnection.onServiceConnected, not when this call returns.
        bindService(intent, mXmppConnection, BIND_AUTO_CREATE);

        //Background thread to handle commands sent to TalkService
        HandlerThread handlerThread = new HandlerThread("TalkService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        talkHandler = new CommandHandler(handlerThread.getLooper());

        // The engine starts with the fresh SurfaceViews and a null mVideoView; TALK_INIT can
        // rebuild it once the activity has delivered its surfaces.
        mVIAControl = new VIAControl(mContext,"doorIntercom","buildingIntercom","client","userName");

        mVIAControl.connect(previewSurfaceView,mVideoView,mSurfaceView);
        mVIAControl.startRtspServer(rtspSurfaceView);

    }

    @Override
    public void onDestroy() {

        if(Debug){
            Log.e(TAG, "TalkService onDestroy() executed");
        }

        talkHandler.getLooper().quit();
        super.onDestroy();
        serviceAlive = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(Debug){
            Log.e(TAG, "TalkService onStartCommand() executed");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {

        if(Debug){
            Log.e(TAG, "TalkService onBind() executed");
        }

        return talkBinder;
    }

    /**
     * Gives bound clients direct access to the service, its command handler and the status
     * setters; getHandler returns null if called before onCreate has built talkHandler.
     */
    public class TalkBinder extends Binder {

        public TalkService getService() {
            return TalkService.this;
        }

        public Handler getHandler() {
            return talkHandler;
        }

        public void setMainHandler(Handler mainHandler){
            TalkService.this.mainHandler = mainHandler;
        }

        /**
         * Stores the status object, passes the same object to VIAControl so both read one set of
         * flags, then clears TALK_SERVICE_STARTING to mark the service usable.
         */
        public void setSystemStatus(SystemStatus sysStatus) {
            TalkService.this.sysStatus = sysStatus;
            TalkService.this.mVIAControl.setSystemStatus(TalkService.this.sysStatus);
            TalkService.this.sysStatus.setStatus(StatusTag.TALK_SERVICE_STARTING, 0);
        }
    }

    @SuppressWarnings("unused")
    public enum CallType {XMPP, SIP}

    /**
     * Clears the ringing, caller, answered and talking flags and hasPreview, and resets the
     * Firebase incoming-call flag; TALK_FLOW_ONGOING, TALK_ENDING and the frame-timeout flags are
     * not touched here.
     */
    private void resetTalkingStatus() {
        sysStatus.setStatus(StatusTag.TALK_RINGING, 0);
        sysStatus.setStatus(StatusTag.TALK_CALLER, 0);
        sysStatus.setStatus(StatusTag.TALK_CALL_ANSWERED, 0);
        sysStatus.setStatus(StatusTag.TALK_TALKING, 0);
        hasPreview = false;
        MyFirebaseMessagingService.setCallIncomingFalse();
    }

    /**
     * Processes every Command on the service's background looper and holds the three countdown
     * timers. CountDownTimer posts its callbacks on the looper of the thread that constructs it;
     * these are built while onCreate creates the handler.
     */
    private final class CommandHandler extends
            Handler {

        public CommandHandler(Looper looper) {
            super(looper);
        }

        /**
         * Started by START_PHONE_RTSP_PREVIEW and cancelled by STOP_PHONE_RTSP_PREVIEW; when 3
         * minutes pass it only broadcasts MONITOR_AUTO_STOP, and the preview keeps running until a
         * receiver sends the stop command.
         */
        CountDownTimer monitorCountDown = new CountDownTimer(MONITOR_TIMEOUT, 1000L) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (Debug) {
                    Log.e(TAG, "[monitorCountDown] Time up, Auto stop.");
                }
                Intent intent = new Intent("MONITOR_AUTO_STOP");
                sendBroadcast(intent);
            }
        };

        /**
         * Started when an outgoing call starts ringing or an incoming call arrives; answering or
         * hanging up cancels it. On finish it acts only if TALK_RINGING is still 1, clearing the
         * talk flags before broadcasting CALLOUT_AUTO_HANGUP.
         */
        CountDownTimer ringingCountDown = new CountDownTimer(RINGING_TIMEOUT, 1000L) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (sysStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                    if (Debug) {
                        Log.e(TAG, "[ringingCountDown] Time up, Auto hangup.");
                    }
                    Intent intent = new Intent("CALLOUT_AUTO_HANGUP");
                    resetTalkingStatus();
                    sendBroadcast(intent);
                }
            }
        };

        /**
         * Started when a talk begins; after 3 minutes, if still talking, it broadcasts TALK_TIMEUP
         * with HasVideo copied from TALK_TALKING_VIDEO, and leaves the status flags for the
         * receiver's end-of-talk command.
         */
        CountDownTimer talkingCountDown = new CountDownTimer(TALKING_TIMEOUT, 1000L) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
                    if (Debug) {
                        Log.e(TAG, "[talkingCountDown] Time up, Auto end talking.");
                    }
                    Bundle bundle = new Bundle();
                    if (sysStatus.getStatus(StatusTag.TALK_TALKING_VIDEO) == 1) {
                        bundle.putBoolean("HasVideo", true);
                    } else {
                        bundle.putBoolean("HasVideo", false);
                    }
                    Intent intent = new Intent("TALK_TIMEUP");
                    intent.putExtras(bundle);
                    sendBroadcast(intent);
                }
            }
        };

        @Override
        public void handleMessage(Message msg) {

            if (Debug) {
                Log.e(TAG, "[TalkService] " + Command.values()[msg.what].name());
            }

            // Message.getData creates an empty Bundle when none was set, so data is never null;
            // many cases add keys to this same bundle and forward it, so keys the sender put in
            // travel on to XmppService or the UI.
            final Bundle data = msg.getData();
            Intent intent;

            switch (Command.values()[msg.what]) {

                case TALK_INIT:
                    // Rebuilds the engine as onCreate does, but with the surfaces delivered so far
                    // and with sysStatus handed over before the RTSP server starts; the old
                    // instance is simply replaced in the field.
                    mVIAControl = new VIAControl(mContext, "doorIntercom", "buildingIntercom", "client", "userName");
                    mVIAControl.connect(previewSurfaceView, mVideoView, mSurfaceView);
                    mVIAControl.setSystemStatus(sysStatus);
                    mVIAControl.startRtspServer(rtspSurfaceView);
                    sysStatus.setStatus(StatusTag.TALK_SERVICE_STARTING, 0);
                    break;

                case TALK_REFRESH_CALL:

                    if (Debug) {
                        Log.e(TAG, "TALK_REFRESH_CALL");
                    }

                    // Refreshing needs a ready engine; otherwise the command is dropped and no
                    // reply goes to XmppService.
                    if (!mVIAControl.isVIAEngineReady()) {
                        Log.e(TAG, "[TALK_REFRESH_CALL] VIAEngine is not ready.");
                        return;
                    }

                    // Restarts the preview client on mVideoView to get fresh preview ports, then
                    // waits off the looper for its STUN result.
                    mVIAControl.stopPreviewClient();
                    mVIAControl.initPreviewClient(mVideoView);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // With loop = 10, each not-ready pass checks 10..1 and sleeps 500 ms;
                            // the eleventh pass sees 0 and leaves, so the wait ends after at most
                            // 10 sleeps, about 5 seconds.
                            loop = 10;
                            if (Debug) {
                                Log.e(TAG, "Refresh preview audio stun = " + mVIAControl.audioPreviewStunIP);
                            }
                            while (mVIAControl.isPreviewStunReady() == false) {
                                try {
                                    if (loop-- > 0) {
                                        if (Debug) {
                                            Log.e(TAG, "Refresh wait stun ready");
                                        }
                                        Thread.sleep(500);
                                    } else {
                                        if (Debug) {
                                            Log.e(TAG, "Refresh Stun not ready");
                                        }
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Posted whether or not STUN became ready; the STUN_READY case reports
                            // the outcome to the UI itself.
                            Message.obtain(talkHandler, Command.TALK_REFRESH_CALL_STUN_READY.ordinal()).sendToTarget();
                        }
                    }).start();

                    break;

                case TALK_REFRESH_CALL_STUN_READY:
                    // Reports the STUN situation to the UI: caller has no STUN IP but we are ready
                    // gives STUN_YES_NO, neither side gives STUN_AUDIO_IP_NULL, caller has one but
                    // we are not ready gives STUN_NO_YES, and both ready sends nothing. The same
                    // table is repeated in the incoming and answer stages.
                    if (callerAudioStunIP == null) {
                        if (mVIAControl.isPreviewStunReady()) {
                            intent = new Intent("STUN_YES_NO");
                            sendBroadcast(intent);
                        } else {
                            intent = new Intent("STUN_AUDIO_IP_NULL");
                            sendBroadcast(intent);
                        }
                    } else if (mVIAControl.isPreviewStunReady() == false) {
                        intent = new Intent("STUN_NO_YES");
                        sendBroadcast(intent);
                    }

                    // Replies with our LAN IP, the preview client's local ports and its STUN
                    // addresses; the message carries the TALK_REFRESH_CALL ordinal to XmppService.
                    data.putString("callerID", callerID);
                    data.putString("localIP", NetworkManager.getIPAddress(true));
                    data.putInt("audioLocalPort", mVIAControl.audioPreviewLocalPort);
                    data.putInt("videoLocalPort", mVIAControl.videoPreviewLocalPort);
                    data.putString("audioStunIP", mVIAControl.audioPreviewStunIP);
                    data.putInt("audioStunPort", mVIAControl.audioPreviewStunPort);
                    data.putString("videoStunIP", mVIAControl.videoPreviewStunIP);
                    data.putInt("videoStunPort", mVIAControl.videoPreviewStunPort);
                    Message msg_refresh_call_ack = Message.obtain(xmppHandler, Command.TALK_REFRESH_CALL.ordinal());
                    msg_refresh_call_ack.setData(data);
                    msg_refresh_call_ack.sendToTarget();
                    break;

                case TALK_REFRESH_CALL_ACK:
                    // Connects the preview client to the address and STUN ports from the reply and
                    // answers it; a reply without previewURL leaves the preview client initialised
                    // but not started.
                    String previewURL = data.getString("previewURL");
                    int audioStunPort = data.getInt("audioStunPort");
                    int videoStunPort = data.getInt("videoStunPort");
                    if (Debug) {
                        Log.e(TAG, "[TALK_XMPP_REFRESH_CALL_ACK] previewURL: " + previewURL);
                        Log.e(TAG, "[TALK_XMPP_REFRESH_CALL_ACK] audioStunPort: " + audioStunPort);
                        Log.e(TAG, "[TALK_XMPP_REFRESH_CALL_ACK] videoStunPort: " + videoStunPort);
                    }
                    if (previewURL != null) {
                        mVIAControl.startPreviewClient(previewURL, audioStunPort, videoStunPort, NatType, xmpp_ownID);
                        mVIAControl.answerPreviewCall();
                    }
                    break;

                case START_PHONE_RTSP_PREVIEW:
                    // The monitor timer starts before anything else, so it runs even when
                    // previewURL turns out to be null; machineType and xmpp_ownID are kept in
                    // fields for later stages.
                    monitorCountDown.start();
                    previewURL = data.getString("previewURL");
                    audioStunPort = data.getInt("audioStunPort");
                    videoStunPort = data.getInt("videoStunPort");
                    machineType = data.getString("machineType");
                    xmpp_ownID = data.getString("xmpp_ownID");
                    if (Debug) {
                        Log.e(TAG, "[START_PHONE_RTSP_PREVIEW] previewURL: " + previewURL);
                        Log.e(TAG, "[START_PHONE_RTSP_PREVIEW] audioStunPort: " + audioStunPort);
                        Log.e(TAG, "[START_PHONE_RTSP_PREVIEW] videoStunPort: " + videoStunPort);
                        Log.e(TAG, "[START_PHONE_RTSP_PREVIEW] type: " + machineType);

                        // Diagnostic broadcast sent only with Debug on, showing our preview STUN
                        // IP next to the peer's previewURL.
                        intent = new Intent("SHOW_STUN_MESSAGE");
                        Bundle stunPorts = new Bundle();
                        stunPorts.putString("myIP", mVIAControl.videoPreviewStunIP);
                        stunPorts.putString("callerIP", previewURL);
                        intent.putExtras(stunPorts);
                        sendBroadcast(intent);
                    }

                    // Use the specified video params if given
                    if (data.getBoolean("useSpecifyParam", false)) {
                        String sps = data.getString("videoSPS");
                        String pps = data.getString("videoPPS");
                        mVIAControl.setupPreviewClient(sps, pps, machineType);
                    } else if ("D02".equals(machineType)) {
                        String sps = "Z2RAH6wsagFAFum4KDAqAAAH0AAA6mE31A==";
                        String pps = "aO4EcsA=";
                        mVIAControl.setupPreviewClient(sps, pps, machineType);
                    } else if ("DOOR05".equals(machineType)) {
                        String sps = "Z2QAKKzoBQBbkA==";
                        String pps = "aO48MA==";
                        mVIAControl.setupPreviewClient(sps, pps, machineType);
                    } else if ("DOOR11C".equals(machineType)) {
                        String sps = "Z2QAMq0AzoBQBbpqAgID4AAAAwAgAAADA8ZAABRXAAB6Ci//4FA=";
                        String pps = "aO48sA==";
                        mVIAControl.setupPreviewClient(sps, pps, machineType);
                    }
                    // A missing previewURL leaves the preview client set up but not connected,
                    // while the monitor timer is already running.
                    if (previewURL != null) {
                        mVIAControl.startPreviewClient(previewURL, audioStunPort, videoStunPort, NatType, xmpp_ownID);
                    }
                    break;

                case STOP_PHONE_RTSP_PREVIEW:
                    // Cancels the auto-stop timer so a finished monitor does not broadcast later,
                    // stops the preview client and clears both monitoring flags, which
                    // TALK_START_MONITOR's wait loop reads.
                    if (Debug) {
                        Log.e(TAG, "Stop rtsp preview");
                    }
                    monitorCountDown.cancel();
                    mVIAControl.stopPreviewClient();
                    sysStatus.setStatus(StatusTag.MONITORING, 0);
                    sysStatus.setStatus(StatusTag.MONITOR_PREVIEW_INIT, 0);
                    if (Debug) {
                        Log.e(TAG, "Set monitoring false");
                    }
                    break;

                case XMPP_START_TALK_TO_GUARD_WITH_VIDEO:
                    // Uses the callee* fields stored by an earlier answer message: the preview
                    // client shows video on mVideoView and startcall carries the audio. Local
                    // addresses are used when the callee has no STUN IP or shares our public audio
                    // STUN IP; otherwise its STUN addresses are used.
                    mVIAControl.setPreviewClientSurface(mVideoView);
                    if (calleeAudioStunIP == null || calleeAudioStunIP.equals(mVIAControl.audioStunIP)) {
                        if (Debug) {
                            Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] callerLocalIP = " + callerLocalIP);
                            Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] callerLocalAudioPort = " + callerLocalAudioPort);
                            Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] callerLocalVideoPort = " + callerLocalVideoPort);
                        }
                        mVIAControl.startPreviewClient(calleeLocalIP, calleeLocalAudioPort, calleeLocalVideoPort, NatType, xmpp_ownID);
                        mVIAControl.answerPreviewCall();
                        mVIAControl.startcall(calleeLocalIP, calleeLocalAudioPort, calleeLocalIP, calleeLocalVideoPort);
                    } else if (calleeAudioStunIP.equals(mVIAControl.audioStunIP)) {
                        if (Debug) {
                            Log.e(TAG, "[TALK_CALL_INCOMING] failed");
                        }
                    } else {
                        // Different public STUN IPs: the preview client connects to the callee's
                        // STUN audio address and ports, and startcall uses both STUN endpoints.
                        mVIAControl.startPreviewClient(calleeAudioStunIP, calleeAudioStunPort, calleeVideoStunPort, NatType, xmpp_ownID);
                        mVIAControl.answerPreviewCall();
                        mVIAControl.startcall(calleeAudioStunIP, calleeAudioStunPort, calleeVideoStunIP, calleeVideoStunPort);
                        if (Debug) {
                            Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] calleeAudioStun = " + calleeAudioStunIP + ":" + calleeAudioStunPort);
                            Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] calleeVideoStun = " + calleeVideoStunIP + ":" + calleeVideoStunPort);
                        }
                    }
                    break;

                case TALK_SET_PREVIEW:
                    // The message object is cast without a type check; a wrong type throws
                    // ClassCastException on the handler thread. Like the other setter cases, it
                    // has to arrive before the command that reads the value.
                    previewSurfaceView = (SurfaceView) msg.obj;
                    break;

                case TALK_SET_REMOTE_VIEW:
                    // Read by TALK_TALKVIEWSTART, TALK_REFRESH_CALL, the video-guard callout and
                    // XMPP_START_TALK_TO_GUARD_WITH_VIDEO as the video surface.
                    mVideoView = (Surface) msg.obj;
                    break;

                case TALK_SET_MONITOR_SURFACE:
                    // Read by TALK_PREVIOUS_MONITOR_STOP, which initialises the preview client on
                    // it.
                    mMonitorSurface = (Surface) msg.obj;
                    break;

                case TALK_SET_mSURFACEVIEW:
                    mSurfaceView = (SurfaceView) msg.obj;
                    break;

                case SET_SPY_VIEW:
                    // Stored in spySurface when this command arrives.
                    spySurface = (Surface) msg.obj;
                    break;

                case TALK_TALKVIEWSTART:
                    // Answer-side video start: restarts the preview client on mVideoView and,
                    // outside demo mode, waits up to 10 × 500 ms for its STUN before posting
                    // TALK_INCOMING_STUN_READY, which does the routing and replies to the caller.
                    mVIAControl.stopPreviewClient();
                    mVIAControl.initPreviewClient(mVideoView);

                    if (Debug) {
                        Log.e(TAG, "previewStunReady =  " + mVIAControl.isPreviewStunReady());
                    }
                    if (DEMO == false) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                loop = 10;
                                if (Debug) {
                                    Log.e(TAG, "Incoming preview audio stun = " + mVIAControl.audioPreviewStunIP);
                                }
                                while (mVIAControl.isPreviewStunReady() == false) {
                                    try {
                                        if (loop-- > 0) {
                                            if (Debug) {
                                                Log.e(TAG, "wait stun ready");
                                            }
                                            Thread.sleep(500);
                                        } else {
                                            if (Debug) {
                                                Log.e(TAG, "Incoming Stun not ready");
                                            }
                                            break;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Message.obtain(talkHandler, Command.TALK_INCOMING_STUN_READY.ordinal()).sendToTarget();
                            }
                        }).start();
                    }

                    // Demo mode connects the preview client straight to the caller's LAN address
                    // and puts the local IP and fixed preview ports into the bundle.
                    if (DEMO) {
                        mVIAControl.startPreviewClient(callerLocalIP, callerLocalAudioPort, callerLocalVideoPort, NatType, xmpp_ownID);
                        data.putString("callerID", callerID);
                        data.putString("previewURL", NetworkManager.getIPAddress(true));
                        data.putInt("audioStunPort", 23450);
                        data.putInt("videoStunPort", 23452);
                    }
                    break;

                case TALK_INCOMING_STUN_READY:
                    // Same STUN report as in the refresh stage, using the caller's STUN IP from
                    // TALK_INCOMING_CALL and our preview STUN readiness.
                    if (callerAudioStunIP == null) {
                        if (mVIAControl.isPreviewStunReady()) {
                            intent = new Intent("STUN_YES_NO");
                            sendBroadcast(intent);
                        } else {
                            intent = new Intent("STUN_AUDIO_IP_NULL");
                            sendBroadcast(intent);
                        }
                    } else if (mVIAControl.isPreviewStunReady() == false) {
                        intent = new Intent("STUN_NO_YES");
                        sendBroadcast(intent);
                    }

                    // Use the specified video params if given
                    if (useSpecifyParam) {
                        mVIAControl.setupPreviewClient(videoSPS, videoPPS, machineType);
                    } else if (machineType.equals(SocketCommand.MachineTypeCode.DOOR02.name()) ||
                            machineType.equals(SocketCommand.MachineTypeCode.DOOR02B.name()) ||
                            machineType.equals(SocketCommand.MachineTypeCode.DOOR02A.name()) ||
                            machineType.equals(SocketCommand.MachineTypeCode.DOOR02C.name()) ||
                            machineType.equals(SocketCommand.MachineTypeCode.DOOR05.name()) ||
                            machineType.equals(SocketCommand.MachineTypeCode.DOOR11C.name())) {
                        String sps = "Z2RAH6wsagFAFum4KDAqAAAH0AAA6mE31A==";
                        String pps = "aO4EcsA=";
                        if (machineType.equals(SocketCommand.MachineTypeCode.DOOR05.name())) {
                            sps = "Z2QAKKzoBQBbkA==";
                            pps = "aO48MA==";
                        } else if (machineType.equals(SocketCommand.MachineTypeCode.DOOR11C.name())) {
                            sps = "Z2QAMq0AzoBQBbpqAgID4AAAAwAgAAADA8ZAABRXAAB6Ci//4FA=";
                            pps = "aO48sA==";
                        }
                        mVIAControl.setupPreviewClient(sps, pps, machineType);
                    }

                    // Detect if LAN only
                    onlyLocalConnection = !mVIAControl.isPreviewStunReady();

                    // Local route when we have no STUN, the caller has none, or both report the
                    // same public STUN IP (taken as one LAN); the reply then gives our LAN IP and
                    // local preview ports. Example: caller STUN A and ours A selects local; caller
                    // A and ours B selects STUN.
                    if (onlyLocalConnection || callerAudioStunIP == null || callerAudioStunIP.equals(mVIAControl.audioPreviewStunIP)) {
                        if (Debug) {
                            Log.e(TAG, "[TALK_CALL_INCOMING] callerLocalIP = " + callerLocalIP);
                            Log.e(TAG, "[TALK_CALL_INCOMING] callerLocalAudioPort = " + callerLocalAudioPort);
                            Log.e(TAG, "[TALK_CALL_INCOMING] callerLocalVideoPort = " + callerLocalVideoPort);
                        }
                        mVIAControl.startPreviewClient(callerLocalIP, callerLocalAudioPort, callerLocalVideoPort, NatType, xmpp_ownID);
                        data.putString("callerID", callerID);
                        data.putString("previewURL", NetworkManager.getIPAddress(true));
                        data.putInt("audioStunPort", mVIAControl.audioPreviewLocalPort);
                        data.putInt("videoStunPort", mVIAControl.videoPreviewLocalPort);
                    } else if (callerAudioStunIP.equals(mVIAControl.audioPreviewStunIP)) {
                        if (Debug) {
                            Log.e(TAG, "[TALK_CALL_INCOMING] failed");
                        }
                    } else {
                        if (Debug) {
                            Log.e(TAG, "[TALK_CALL_INCOMING] callerAudioStunIP = " + callerAudioStunIP);
                            Log.e(TAG, "[TALK_CALL_INCOMING] callerAudioStunPort = " + callerAudioStunPort);
                            Log.e(TAG, "[TALK_CALL_INCOMING] callerVideoStunPort = " + callerVideoStunPort);
                        }
                        // STUN route: the preview client connects to the caller's STUN audio
                        // address and ports, and the reply carries our preview STUN address, ports
                        // and NatType.
                        mVIAControl.startPreviewClient(callerAudioStunIP, callerAudioStunPort, callerVideoStunPort, NatType, xmpp_ownID);
                        data.putString("callerID", callerID);
                        data.putString("previewURL", mVIAControl.audioPreviewStunIP);
                        data.putInt("audioStunPort", mVIAControl.audioPreviewStunPort);
                        data.putInt("videoStunPort", mVIAControl.videoPreviewStunPort);
                        data.putInt("NatType", NatType);
                    }

                    if (Debug) {
                        // Debug-only broadcast showing both sides' STUN addresses and ports.
                        intent = new Intent("SHOW_STUN_MESSAGE");
                        Bundle stunPorts = new Bundle();
                        stunPorts.putString("myIP", mVIAControl.videoPreviewStunIP);
                        stunPorts.putInt("audioStunPort", mVIAControl.audioPreviewStunPort);
                        stunPorts.putInt("videoStunPort", mVIAControl.videoPreviewStunPort);
                        stunPorts.putString("callerIP", callerVideoStunIP);
                        stunPorts.putInt("callerAudioStunPort", callerAudioStunPort);
                        stunPorts.putInt("callerVideoStunPort", callerVideoStunPort);
                        intent.putExtras(stunPorts);
                        sendBroadcast(intent);
                    }

                    // acknowledge caller
                    Message msg_call_incoming = Message.obtain(xmppHandler, Command.TALK_CALLOUT_ACK.ordinal());
                    msg_call_incoming.setData(data);
                    msg_call_incoming.sendToTarget();
                    break;

                case TALK_INCOMING_CALL_IN_BACKGROUND:
                    // Lets the background-call path open the lock-screen activity directly;
                    // showLockTalkingActivity starts it at most once until TALK_LOCK_TALKING_OVER.
                    showLockTalkingActivity(data);
                    break;

                case TALK_LOCK_TALKING_OK:
                    // Update LockScreen UI
                    if (Debug) {
                        Log.e(TAG, "TALK_LOCK_TALKING_OK");
                    }
                    // The lock-screen activity passes itself as msg.obj; the reference is kept so
                    // later hang-up and end-of-talk cases can message its UI handler, and the
                    // incoming-call data is forwarded there now.
                    lockTalkingActivity = (LockTalkingActivity) msg.obj;
                    Message updateUI = Message.obtain(lockTalkingActivity.getMainUIHandler(), UIComm.FragmentID.Talk_Incoming_Call.ordinal());
                    updateUI.setData(data);
                    updateUI.sendToTarget();
                    break;

                case TALK_LOCK_TALKING_OVER:
                    if (Debug) {
                        Log.e(TAG, "TALK_LOCK_TALKING_OVER");
                    }
                    // Clearing the guard lets the next incoming call start the lock-screen
                    // activity again; dropping the reference stops hang-up cases from messaging a
                    // closed activity.
                    blockLockActivityIsShown = false;
                    if (lockTalkingActivity != null) {
                        lockTalkingActivity = null;
                    }
                    break;

                case TALK_START_RTSP:
                    // Stored only; the next TALK_INIT passes it to startRtspServer.
                    rtspSurfaceView = (SurfaceView) msg.obj;
                    break;

                case TALK_START_MONITOR:
                    // A missing engine, or one not ready outside demo mode, drops the request with
                    // no reply to XmppService.
                    if (mVIAControl == null) {
                        return;
                    }
                    if (DEMO == false) {
                        if (mVIAControl.isVIAEngineReady() == false) {
                            if (Debug) {
                            Log.e(TAG, "[START_MONITOR] VIAEngine is not ready.");
                            }
                            return;
                        }
                    }

                    if (Debug) {
                        Log.e(TAG, "TALK_START_MONITOR, xmpp = " + data.getString("xmpp"));
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Local counter: waits up to 10 × 500 ms for a previous monitor
                            // session to clear MONITORING, then posts TALK_PREVIOUS_MONITOR_STOP
                            // with the same bundle whether or not it cleared.
                            int loop = 10;
                            while (sysStatus.getStatus(StatusTag.MONITORING) == 1 && loop > 0) {
                                loop = loop - 1;
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            Message msg_previous_monitor_stop = Message.obtain(talkHandler, Command.TALK_PREVIOUS_MONITOR_STOP.ordinal());
                            msg_previous_monitor_stop.setData(data);
                            msg_previous_monitor_stop.sendToTarget();
                        }
                    }).start();
                    break;

                case TALK_PREVIOUS_MONITOR_STOP:
                    // Initialises the preview client on the monitor surface and marks
                    // MONITOR_PREVIEW_INIT before the STUN wait, which STOP_PHONE_RTSP_PREVIEW
                    // later clears.
                    mVIAControl.initPreviewClient(mMonitorSurface);
                    sysStatus.setStatus(StatusTag.MONITOR_PREVIEW_INIT, 1);

                    if (Debug) {
                        Log.e(TAG, "TALK_PREVIOUS_MONITOR_STOP, xmpp = " + data.getString("xmpp"));
                    }

                    if (DEMO) {
                        // Demo mode skips STUN and sends the LAN IP with fixed ports to
                        // XmppService at once, then leaves the case.
                        data.putString("localIP", NetworkManager.getIPAddress(true));
                        data.putString("audioStunIP", NetworkManager.getIPAddress(true));
                        data.putInt("audioStunPort", 23450);
                        data.putString("videoStunIP", NetworkManager.getIPAddress(true));
                        data.putInt("videoStunPort", 23452);
                        Message msgDemo = Message.obtain(xmppHandler, Command.TALK_START_MONITOR.ordinal());
                        msgDemo.setData(data);
                        msgDemo.sendToTarget();
                        break;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // count runs 10..1 with a 500 ms sleep each, so at most about 5
                            // seconds; on timeout, a null preview STUN IP is reported as
                            // STUN_NO_YES before moving on.
                            int count = 10;
                            while (mVIAControl.isPreviewStunReady() == false) {
                                try {
                                    if (count-- > 0) {
                                        Thread.sleep(500);
                                    } else {
                                        if (Debug) {
                                            Log.e(TAG, "Monitor Stun null");
                                        }
                                        // Check if LAN only
                                        if (mVIAControl.audioPreviewStunIP == null || mVIAControl.videoPreviewStunIP == null) {
                                            Intent intent = new Intent("STUN_NO_YES");
                                            sendBroadcast(intent);
                                        }
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (Debug) {
                                Log.e(TAG, "Monitor Stun Ready");
                            }
                            // TALK_MONITOR_STUN_READY is posted in every case; an unresolved STUN
                            // shows up as null STUN fields in the bundle that stage forwards.
                            Message msgStart = Message.obtain(talkHandler, Command.TALK_MONITOR_STUN_READY.ordinal());
                            if (Debug) {
                                Log.e(TAG, "********" + data.getString("xmpp"));
                            }
                            msgStart.setData(data);
                            msgStart.sendToTarget();
                        }
                    }).start();
                    break;

                case TALK_MONITOR_STUN_READY:
                    if (Debug) {
                        Log.e(TAG, "TALK_MONITOR_STUN_READY, xmpp = " + data.getString("xmpp"));
                    }
                    // NatType is read from MySettings here, not from the bundle; the monitor
                    // request then carries our LAN IP, preview ports, preview STUN endpoints and
                    // NatType to XmppService.
                    NatType = MySettings.sharedInstance().getInt("NatType");

                    data.putString("localIP", NetworkManager.getIPAddress(true));
                    data.putInt("audioLocalPort", mVIAControl.audioPreviewLocalPort);
                    data.putInt("videoLocalPort", mVIAControl.videoPreviewLocalPort);
                    data.putString("audioStunIP", mVIAControl.audioPreviewStunIP);
                    data.putInt("audioStunPort", mVIAControl.audioPreviewStunPort);
                    data.putString("videoStunIP", mVIAControl.videoPreviewStunIP);
                    data.putInt("videoStunPort", mVIAControl.videoPreviewStunPort);
                    data.putInt("NatType", NatType);
                    Message msgMonitorStart = Message.obtain(xmppHandler, Command.TALK_START_MONITOR.ordinal());
                    msgMonitorStart.setData(data);
                    msgMonitorStart.sendToTarget();
                    break;

                case TALK_MONITOR_BEGIN:
                    // The surface comes from msg.obj and the stream address from the bundle;
                    // initPhoneRtspPreview has to run before startPhoneRtspPreview.
                    Surface previewSurface = (Surface) msg.obj;
                    String RTSPAddress = data.getString("RTSPAddress");
                    mVIAControl.initPhoneRtspPreview(previewSurface, RTSPAddress);
                    mVIAControl.startPhoneRtspPreview();
                    break;

                case TALK_CALLOUT_OPTIONAL:
                    // Forwarded to XmppService with no bundle; nothing else changes here.
                    Message msg_callout_optional = Message.obtain(xmppHandler, Command.TALK_CALLOUT_OPTIONAL.ordinal());
                    msg_callout_optional.sendToTarget();
                    break;

                case TALK_CALLOUT:

                    // Cleared again by TALK_CALLOUT_STUN_READY,
                    // TALK_CALLOUT_WITH_VIDEO_STUN_READY or a hang-up before them.
                    sysStatus.setStatus(StatusTag.TALK_FLOW_ONGOING, 1);

                    if (mVIAControl != null) {
                        if (mVIAControl.isVIAEngineReady() == false) {
                            if (Debug) {
                            Log.e(TAG, "[TALK_CALLOUT] VIAEngine is not ready.");

                            }
                            return;
                        }
                        // Callee name and contact ID are kept in statics because the STUN_READY
                        // stage gets a fresh empty bundle from its worker. With "isForwarding"
                        // true, the running engine call is kept; otherwise it is stopped and a new
                        // one started.
                        xmppCallee = data.getString("calleeName");
                        calloutCalleeID = data.getInt("ContactID");
                        if (!data.getBoolean("isForwarding", false)) {
                            mVIAControl.stopCall();
                            mVIAControl.call();
                        }

                        //DEMO Mode
                        if (DEMO) {
                            sysStatus.setStatus(StatusTag.TALK_RINGING, 1);
                            sysStatus.setStatus(StatusTag.TALK_CALLER, 1);

                            data.putString("localIP", NetworkManager.getIPAddress(true));
                            data.putString("audioStunIP", NetworkManager.getIPAddress(true));
                            data.putInt("audioStunPort", 21000);
                            data.putString("videoStunIP", NetworkManager.getIPAddress(true));
                            data.putInt("videoStunPort", 21002);
                            data.putString("calleeName", xmppCallee);
                            data.putInt("ContactID", calloutCalleeID);
                            Message msgCallout = Message.obtain(xmppHandler, Command.TALK_CALLOUT.ordinal());
                            msgCallout.setData(data);
                            msgCallout.sendToTarget();

                            // Update Call Record
                            mCallRecordList.clear();
                            CallRecordDBHelper callRecordDBHelper = new CallRecordDBHelper(mContext);
                            mCurrentCallRecord.setCallDate(CallRecordDBHelper.getNowDate());
                            mCurrentCallRecord.setCallTime(CallRecordDBHelper.getNowTime());

                            currentTimeInMilli = Long.toString(System.currentTimeMillis());
                            mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);

                            if (xmppCallee.equals(MySettings.sharedInstance().getString("PoliceName"))) {
                                mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
                                mCurrentCallRecord.setHouseNumber("1191");
                            } else {
                                mCurrentCallRecord.setName(XmlHelper.contactDataDBHelper.getContactNameByXMPPID(xmppCallee));
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(xmppCallee));
                            }
                            mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callout));

                            mCurrentCallRecord.setCallXmppID(xmppCallee);

                            mCallRecordList.add(mCurrentCallRecord);

                            callRecordDBHelper.insertCallRecordList(mCallRecordList);
                            callRecordDBHelper.closeDB();

                            hasPreview = false;
                            break;
                        }

                        // Use video call if callee is the guard (119) and G01VideoGuard is enabled
                        if (xmppCallee.contains("119") &&
                                MySettings.sharedInstance().getBoolean("G01VideoGuard", false)) {
                            mVIAControl.stopPreviewClient();
                            mVIAControl.initPreviewClient(mVideoView);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // loop = 5 with 500 ms sleeps allows at most 5 sleeps, about
                                    // 2.5 seconds, before posting the follow-up whether or not
                                    // STUN is ready.
                                    loop = 5;
                                    if (Debug) {
                                        Log.e(TAG, "Refresh preview audio stun = " + mVIAControl.audioPreviewStunIP);
                                    }
                                    while (mVIAControl.isPreviewStunReady() == false) {
                                        try {
                                            if (loop-- > 0) {
                                                if (Debug) {
                                                    Log.e(TAG, "Refresh wait stun ready");
                                                }
                                                Thread.sleep(500);
                                            } else {
                                                if (Debug) {
                                                    Log.e(TAG, "Refresh Stun not ready");
                                                }
                                                break;
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    Message.obtain(talkHandler,
                                            Command.TALK_CALLOUT_WITH_VIDEO_STUN_READY.ordinal()).sendToTarget();
                                }
                            }).start();
                            break;
                        }

                        //Waiting for TALK_CALLOUT_STUN_READY
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Pre-decrement trace: loop 5 sleeps and becomes 4, 3, 2, 1, each
                                // continuing; the fifth sleep brings it to 0 and leaves, so at
                                // most 5 sleeps of 1000 ms, about 5 seconds. A STUN result during
                                // any sleep ends the loop at the next check.
                                loop = 5;
                                if (Debug) {
                                    Log.e(TAG, "Audio stun = " + mVIAControl.audioStunIP);
                                }
                                while (mVIAControl.isStunReady() == false) {
                                    if (mVIAControl.audioStunIP != null) {
                                        if (Debug) {
                                            Log.e(TAG, "[TALK_CALLOUT] VIAEngine is not ready.");
                                        }
                                    }
                                    try {
                                        Thread.sleep(1000);
                                        if (--loop > 0) {
                                            continue;
                                        } else {
                                            if (Debug) {
                                                Log.e(TAG, "Talk callout stun NULL");
                                            }
                                            break;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (Debug) {
                                    Log.e(TAG, "TALK_CALLOUT stun Ready");
                                }
                                // Posted with no bundle, so the STUN_READY case starts from an
                                // empty one and rebuilds every key it sends.
                                Message.obtain(talkHandler, Command.TALK_CALLOUT_STUN_READY.ordinal()).sendToTarget();
                            }
                        }).start();

                    }
                    break;

                case TALK_CALLOUT_STUN_READY:
                    if (sysStatus.getStatus(StatusTag.TALK_FLOW_ONGOING) == 0)
                        break; // hung up meanwhile
                    // Clearing the flag consumes this callout: a hang-up after this point finds
                    // TALK_RINGING set instead, and a duplicate STUN_READY finds 0 and stops.
                    sysStatus.setStatus(StatusTag.TALK_FLOW_ONGOING, 0);
                    ringingCountDown.start();

                    sysStatus.setStatus(StatusTag.TALK_RINGING, 1);
                    sysStatus.setStatus(StatusTag.TALK_CALLER, 1);
                    // The callee receives our LAN IP, the engine's local ports, its STUN endpoints
                    // (null if STUN never resolved) and the stored calleeName and ContactID, all
                    // sent to XmppService as TALK_CALLOUT.
                    data.putString("localIP", NetworkManager.getIPAddress(true));
                    data.putInt("audioLocalPort", mVIAControl.getLocalAudioPort());
                    data.putInt("videoLocalPort", mVIAControl.getLocalVideoPort());
                    data.putString("audioStunIP", mVIAControl.audioStunIP);
                    data.putInt("audioStunPort", mVIAControl.audioStunPort);
                    data.putString("videoStunIP", mVIAControl.videoStunIP);
                    data.putInt("videoStunPort", mVIAControl.videoStunPort);
                    data.putString("calleeName", xmppCallee);
                    data.putInt("ContactID", calloutCalleeID);
                    Message calloutmsg = Message.obtain(xmppHandler, Command.TALK_CALLOUT.ordinal());
                    calloutmsg.setData(data);
                    calloutmsg.sendToTarget();

                    if (Debug) {
                        Log.e(TAG, "[talk_callout] localIP " + NetworkManager.getIPAddress(true));
                        Log.e(TAG, "[talk_callout] audioLocalPort " + mVIAControl.getLocalAudioPort());
                        Log.e(TAG, "[talk_callout] videoLocalPort " + mVIAControl.getLocalVideoPort());
                        Log.e(TAG, "[talk_callout] audioStunIP " + mVIAControl.audioStunIP);
                        Log.e(TAG, "[talk_callout] audioStunPort " + mVIAControl.audioStunPort);
                        Log.e(TAG, "[talk_callout] videoStunIP " + mVIAControl.videoStunIP);
                        Log.e(TAG, "[talk_callout] videoStunPort " + mVIAControl.videoStunPort);
                        Log.e(TAG, "[talk_callout] calleeName " + xmppCallee);
                        Log.e(TAG, "[talk_callout] ContactID " + calloutCalleeID);
                    }

                    // Update Call Record
                    mCallRecordList.clear();
                    CallRecordDBHelper callRecordDBHelper = new CallRecordDBHelper(mContext);
                    mCurrentCallRecord.setCallDate(CallRecordDBHelper.getNowDate());
                    mCurrentCallRecord.setCallTime(CallRecordDBHelper.getNowTime());

                    currentTimeInMilli = Long.toString(System.currentTimeMillis());
                    mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);
                    if (xmppCallee.contains("119")) {
                        mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
                        mCurrentCallRecord.setHouseNumber(xmppCallee.substring(xmppCallee.indexOf("119")));
                        mCurrentCallRecord.setCallXmppID(xmppCallee + "@" + MySettings.sharedInstance().getString("XMPPServer"));
                    } else {
                        mCurrentCallRecord.setName(XmlHelper.contactDataDBHelper.getContactNameByXMPPID(xmppCallee));
                        mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(xmppCallee));
                        mCurrentCallRecord.setCallXmppID(xmppCallee);
                    }
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callout));

                    // Replaces whichever XMPP ID the branch above set, so the stored record holds
                    // the bare xmppCallee.
                    mCurrentCallRecord.setCallXmppID(xmppCallee);
                    mCallRecordList.add(mCurrentCallRecord);

                    callRecordDBHelper.insertCallRecordList(mCallRecordList);

                    if (Debug) {
                        Log.e(TAG, "callout_stun_ready close db");
                    }
                    callRecordDBHelper.closeDB();
                    // Audio callout: ending or hanging up will use stopCall rather than
                    // stopPreviewClient.
                    hasPreview = false;
                    break;

                case TALK_CALLOUT_WITH_VIDEO_STUN_READY:
                    // Same gate as the audio case; here the callee is sent the preview client's
                    // ports and STUN endpoints plus NatType, since video and audio run on the
                    // preview client.
                    if (sysStatus.getStatus(StatusTag.TALK_FLOW_ONGOING) == 0)
                        break; // hung up meanwhile
                    sysStatus.setStatus(StatusTag.TALK_FLOW_ONGOING, 0);
                    ringingCountDown.start();

                    sysStatus.setStatus(StatusTag.TALK_RINGING, 1);
                    sysStatus.setStatus(StatusTag.TALK_CALLER, 1);
                    if (Debug) {
                        Log.e(TAG, "TALK_MONITOR_STUN_READY, xmpp = " + data.getString("xmpp"));
                    }
                    NatType = MySettings.sharedInstance().getInt("NatType");
                    data.putString("localIP", NetworkManager.getIPAddress(true));
                    data.putInt("audioLocalPort", mVIAControl.audioPreviewLocalPort);
                    data.putInt("videoLocalPort", mVIAControl.videoPreviewLocalPort);
                    data.putString("audioStunIP", mVIAControl.audioPreviewStunIP);
                    data.putInt("audioStunPort", mVIAControl.audioPreviewStunPort);
                    data.putString("videoStunIP", mVIAControl.videoPreviewStunIP);
                    data.putInt("videoStunPort", mVIAControl.videoPreviewStunPort);
                    data.putInt("NatType", NatType);
                    data.putString("calleeName", xmppCallee);
                    data.putInt("ContactID", calloutCalleeID);
                    Message msg_Start = Message.obtain(xmppHandler, Command.TALK_CALLOUT.ordinal());
                    msg_Start.setData(data);
                    msg_Start.sendToTarget();

                    // Update Call Record
                    mCallRecordList.clear();
                    // Switch cases share one scope, so this assigns the callRecordDBHelper
                    // variable declared in the TALK_CALLOUT_STUN_READY case; moving or removing
                    // that declaration breaks this case.
                    callRecordDBHelper = new CallRecordDBHelper(mContext);
                    mCurrentCallRecord.setCallDate(CallRecordDBHelper.getNowDate());
                    mCurrentCallRecord.setCallTime(CallRecordDBHelper.getNowTime());

                    currentTimeInMilli = Long.toString(System.currentTimeMillis());
                    mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);
                    if (xmppCallee.contains("119")) {
                        mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
                        mCurrentCallRecord.setHouseNumber(xmppCallee.substring(xmppCallee.indexOf("119")));
                        mCurrentCallRecord.setCallXmppID(xmppCallee + "@" + MySettings.sharedInstance().getString("XMPPServer"));
                    } else {
                        mCurrentCallRecord.setName(XmlHelper.contactDataDBHelper.getContactNameByXMPPID(xmppCallee));
                        mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(xmppCallee));
                        mCurrentCallRecord.setCallXmppID(xmppCallee);
                    }
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callout));

                    mCurrentCallRecord.setCallXmppID(xmppCallee);
                    mCallRecordList.add(mCurrentCallRecord);

                    callRecordDBHelper.insertCallRecordList(mCallRecordList);

                    if (Debug) {
                        Log.e(TAG, "callout_stun_ready close db");
                    }
                    callRecordDBHelper.closeDB();
                    // Video callout: end-of-talk and hang-up will stop the preview client.
                    hasPreview = true;
                    break;

                case TALK_CALLRECORD_UPDATE_CALLSTARTING:
                    // Rewrites the newest record: the first object is built from the current
                    // record's date, time, name and currentTimeInMilli, the second holds only the
                    // callin string, and update receives both; posted by the answer stages once
                    // the talk starts.
                    callRecordDBHelper = new CallRecordDBHelper(getApplicationContext());
                    callRecordDBHelper.update(
                            new CallRecordData(mCurrentCallRecord.getCallDate(),
                                    mCurrentCallRecord.getCallTime(),
                                    mCurrentCallRecord.getCallName(),
                                    null,
                                    null,
                                    null,
                                    null,
                                    currentTimeInMilli),
                            new CallRecordData(null,
                                    null,
                                    null,
                                    null,
                                    getApplicationContext().getResources().getString(R.string.callin),
                                    null,
                                    null,
                                    null));

                    if (Debug) {
                        Log.e(TAG, "TALK_CALLRECORD_UPDATE_CALLSTARTING close db");
                    }
                    callRecordDBHelper.closeDB();
                    break;

                case TALK_CALLRECORD_UPDATE_CALLTOTALTIME:
                    // Duration string in "mm:ss" form from the end-of-talk cases; the row is
                    // picked by the current record's date, time and currentTimeInMilli, so it only
                    // reaches the intended row if no new record was inserted in between.
                    String CallTime = data.getString("CallTime");
                    if (Debug) {
                        Log.e(TAG, "CallTime:" + CallTime);
                    }
                    callRecordDBHelper = new CallRecordDBHelper(getApplicationContext());
                    callRecordDBHelper.update(
                            new CallRecordData(mCurrentCallRecord.getCallDate(),
                                    mCurrentCallRecord.getCallTime(),
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    currentTimeInMilli),
                            new CallRecordData(null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    CallTime,
                                    null,
                                    null));

                    if (Debug) {
                        Log.e(TAG, "TALK_CALLRECORD_UPDATE_CALLOTALTIME close db");
                    }
                    callRecordDBHelper.closeDB();
                    break;

                case TALK_INCOMING_CALL:
                    // Prevent incoming call twice & Ending another call
                    if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1 ||
                            sysStatus.getStatus(StatusTag.TALK_ENDING) == 1 ||
                            sysStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                        return;
                    }
                    // Marking ringing and starting the 60-second timer happen before any guard
                    // below, so even when mVIAControl is null the call counts as ringing until the
                    // timer or a hang-up clears it.
                    hasPreview = data.getBoolean("hasPreview");
                    ringingCountDown.start();

                    if (Debug) {
                        Log.e(TAG, "TALK_INCOMING_CALL");
                    }
                    sysStatus.setStatus(StatusTag.TALK_RINGING, 1);
                    sysStatus.setStatus(StatusTag.TALK_CALLER, 0);

                    // All caller endpoints are stored in fields, since the answer stages that run
                    // later receive different bundles.
                    callerID = data.getString("callerID");
                    xmppCaller = callerID;
                    callerLocalIP = data.getString("localIP");
                    callerLocalAudioPort = data.getInt("localAudioPort");
                    callerLocalVideoPort = data.getInt("localVideoPort");
                    callerAudioStunIP = data.getString("audioStunIP");
                    callerAudioStunPort = data.getInt("audioStunPort");
                    callerVideoStunIP = data.getString("videoStunIP");
                    callerVideoStunPort = data.getInt("videoStunPort");
                    machineType = data.getString("machineType");
                    NatType = data.getInt("NatType");
                    xmpp_ownID = data.getString("xmpp_ownID");

                    // The flag is only switched on here, and the SPS/PPS pair is saved for
                    // TALK_INCOMING_STUN_READY.
                    if (data.getBoolean("useSpecifyParam", false)) {
                        useSpecifyParam = true;
                        videoSPS = data.getString("videoSPS");
                        videoPPS = data.getString("videoPPS");
                    }

                    if (Debug) {
                        Log.e(TAG, "callerAudioStunIP = " + callerAudioStunIP);
                        Log.e(TAG, "VIAControl = " + mVIAControl);
                        Log.e(TAG, "incoming xmppcaller = " + xmppCaller);
                        Log.e(TAG, "callerName = " + data.getString("callerName"));
                        Log.e(TAG, "local port video:audio = " + callerLocalVideoPort + ":" + callerLocalAudioPort);
                    }

                    // The contact database is opened lazily on the first incoming call, so the
                    // name lookups below can use it.
                    if (XmlHelper.contactDataDBHelper == null) {
                        XmlHelper.init(getApplicationContext());
                        XmlHelper.contactDataDBHelper.getDatabase();
                    }
                    IncomingContactName = data.getString("incomingContactName");

                    if (mVIAControl != null) {
                        // Demo mode
                        if (DEMO) {
                            if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                                intent = new Intent("TALK_INCOMING_CALL");
                                data.putString("incomingContactName", IncomingContactName);
                                intent.putExtras(data);
                                sendBroadcast(intent);
                            }
                            // Update Call Record
                            mCallRecordList.clear();
                            callRecordDBHelper = new CallRecordDBHelper(mContext);
                            mCurrentCallRecord.setCallDate(CallRecordDBHelper.getNowDate());
                            mCurrentCallRecord.setCallTime(CallRecordDBHelper.getNowTime());

                            currentTimeInMilli = Long.toString(System.currentTimeMillis());
                            mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);
                            // Get call name
                            if (data.getString("callerName").equals(MySettings.sharedInstance().getString("PoliceName"))) {
                                mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
                                mCurrentCallRecord.setHouseNumber("1191");
                            } else if (data.getString("callerName").equals(MySettings.sharedInstance().getString("BuildingName"))) {
                                mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                                mCurrentCallRecord.setHouseNumber("110");
                            } else if (data.getString("callerName").equals(MySettings.sharedInstance().getString("BuildingIntercomName"))) {
                                mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                                mCurrentCallRecord.setHouseNumber("111");
                            } else if (data.getString("callerName").equals(MySettings.sharedInstance().getString("XMPPAccount"))) {
                                if (data.getString("machineType").equals("OUTDOOR")) {
                                    mCurrentCallRecord.setName(resources.getString(R.string.door_intercom));
                                    if (XmlHelper.contactDataDBHelper != null) {
                                        mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(data.getString("callerName")));
                                    }

                                } else if (data.getString("machineType").equals(SocketCommand.MachineTypeCode.INDOOR.name())) {
                                    mCurrentCallRecord.setName(resources.getString(R.string.indoor_intercom));
                                    if (XmlHelper.contactDataDBHelper != null) {
                                        mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(data.getString("callerName")));
                                    }
                                }
                            } else if (XmlHelper.contactDataDBHelper != null) {
                                mCurrentCallRecord.setName(IncomingContactName);
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(data.getString("callerName")));
                            }
                            mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callin));

                            mCurrentCallRecord.setCallXmppID(xmppCaller);

                            mCallRecordList.add(mCurrentCallRecord);

                            callRecordDBHelper.insertCallRecordList(mCallRecordList);
                            callRecordDBHelper.closeDB();
                            break;
                        }

                        // Show the lock screen activity when the app is not in front or the screen is locked
                        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                        boolean isLocked = km.inKeyguardRestrictedInputMode();

                        if (activityStatus == ACTIVITY_STATUS_ONSTOP
                                || activityStatus == ACTIVITY_STATUS_ONDESTROY
                                || activityStatus == ACTIVITY_STATUS_NOTSPECIFIED
                                || (activityStatus == ACTIVITY_STATUS_ONRESUME && isLocked)
                                || (activityStatus == ACTIVITY_STATUS_ONRESUME && MyFirebaseMessagingService.processCallIncoming)) {
                            if (Debug) {
                                Log.e(TAG, "TALK_INCOMING_CALL: before showLockTalkingActivity");
                            }
                            data.putString("incomingContactName", IncomingContactName);
                            showLockTalkingActivity(data);
                            if (Debug) {
                                Log.e(TAG, "TALK_INCOMING_CALL: after showLockTalkingActivity");
                            }
                            // Clearing the Firebase flag makes the next resumed, unlocked call use
                            // the broadcast branch again.
                            MyFirebaseMessagingService.processCallIncoming = false;
                        } else if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                            intent = new Intent("TALK_INCOMING_CALL");
                            data.putString("incomingContactName", IncomingContactName);
                            intent.putExtras(data);
                            sendBroadcast(intent);
                        }

                        // Update Call Record
                        mCallRecordList.clear();
                        callRecordDBHelper = new CallRecordDBHelper(mContext);
                        mCurrentCallRecord.setCallDate(CallRecordDBHelper.getNowDate());
                        mCurrentCallRecord.setCallTime(CallRecordDBHelper.getNowTime());

                        currentTimeInMilli = Long.toString(System.currentTimeMillis());
                        mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);

                        // Names are chosen by comparing callerName with the configured PoliceName,
                        // BuildingName, NewBuildingName, EmergencyIntercomName,
                        // BuildingIntercomName and XMPPAccount settings; a caller that matches
                        // none of these branches leaves the name and house number of the previous
                        // call in the shared record.
                        if (data.getString("callerName").equals(MySettings.sharedInstance().getString("PoliceName"))) {
                            mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
                            mCurrentCallRecord.setHouseNumber("1191");
                        } else if (data.getString("callerName").equals(MySettings.sharedInstance().getString("BuildingName"))) {
                            mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                            mCurrentCallRecord.setHouseNumber("110");
                        } else if (data.getString("callerName").equals(MySettings.sharedInstance().getString("NewBuildingName"))) {
                            mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                            mCurrentCallRecord.setHouseNumber("1101");
                        } else if (data.getString("callerName").equals(MySettings.sharedInstance().getString("EmergencyIntercomName"))) {
                            mCurrentCallRecord.setName(resources.getString(R.string.emergency_intercom));
                            mCurrentCallRecord.setHouseNumber("1102");
                        } else if (data.getString("callerName").equals(MySettings.sharedInstance().getString("BuildingIntercomName"))) {
                            mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                            mCurrentCallRecord.setHouseNumber("111");
                        } else if (data.getString("callerName").equals(MySettings.sharedInstance().getString("XMPPAccount"))) {
                            // For XMPPAccount, the DOOR variants get the door-intercom name and
                            // INDOOR the indoor-intercom name; any other machine type leaves the
                            // name unchanged.
                            if (machineType.equals(SocketCommand.MachineTypeCode.DOOR.name()) ||
                                    machineType.equals(SocketCommand.MachineTypeCode.DOOR02.name()) ||
                                    machineType.equals(SocketCommand.MachineTypeCode.DOOR02B.name()) ||
                                    machineType.equals(SocketCommand.MachineTypeCode.DOOR02C.name()) ||
                                    machineType.equals(SocketCommand.MachineTypeCode.DOOR02A.name()) ||
                                    machineType.equals(SocketCommand.MachineTypeCode.DOOR05.name()) ||
                                    machineType.equals(SocketCommand.MachineTypeCode.DOOR11C.name())) {
                                mCurrentCallRecord.setName(resources.getString(R.string.door_intercom));
                                if (Debug) {
                                    Log.e(TAG, "+++++ callerName = " + data.getString("callerName"));
                                    Log.e(TAG, "contactDataDBHelper = " + XmlHelper.contactDataDBHelper);
                                }
                                if (XmlHelper.contactDataDBHelper != null) {
                                    mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(data.getString("callerName")));
                                }
                            } else if (data.getString("machineType").equals(SocketCommand.MachineTypeCode.INDOOR.name())) {
                                mCurrentCallRecord.setName(resources.getString(R.string.indoor_intercom));
                                if (XmlHelper.contactDataDBHelper != null) {
                                    mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(data.getString("callerName")));
                                }
                            }
                        } else if (XmlHelper.contactDataDBHelper != null) {
                            mCurrentCallRecord.setName(IncomingContactName);
                            mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(data.getString("callerName")));
                        }
                        mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callin));

                        mCurrentCallRecord.setCallXmppID(xmppCaller);

                        mCallRecordList.add(mCurrentCallRecord);

                        callRecordDBHelper.insertCallRecordList(mCallRecordList);

                        if (Debug) {
                            Log.e(TAG, "TALK_INCOMING_CALL close db");
                        }
                        callRecordDBHelper.closeDB();

                    }
                    break;

                case TALK_ANSWER_CALL:

                    if (Debug) {
                        Log.e(TAG, "Answer call !!!!");
                        Log.e(TAG, "Ringing = " + sysStatus.getStatus(StatusTag.TALK_RINGING));
                    }

                    // On the callee side the answer flow is marked ongoing before the exchange
                    // with the caller.
                    if (sysStatus.getStatus(StatusTag.TALK_CALLER) == 0) {
                        sysStatus.setStatus(StatusTag.TALK_FLOW_ONGOING, 1);
                    }

                    if (sysStatus.getStatus(StatusTag.TALK_RINGING) == 1 &&
                            sysStatus.getStatus(StatusTag.TALK_CALL_ANSWERED) == 0) {

                        // Acknowledge caller of answered response
                        data.putString("xmpp_callID", xmppCaller);
                        if (Debug) {
                            Log.e(TAG, "TALK_ANSWER_CALL ask for ack, xmppCaller = " + xmppCaller);
                        }
                        sendToXmpp(Command.TALK_XMPP_ANSWER_CALL, data);

                    } else if (sysStatus.getStatus(StatusTag.TALK_RINGING) == 1 &&
                            sysStatus.getStatus(StatusTag.TALK_CALL_ANSWERED) == 1) {

                        if (Debug) {
                            Log.e(TAG, "TALK_ANSWER_CALL got ack to start call");

                        }

                        // The call is now live: ringing stops counting and the talking flag guards
                        // against a second incoming call or answer.
                        ringingCountDown.cancel();
                        sysStatus.setStatus(StatusTag.TALK_RINGING, 0);
                        sysStatus.setStatus(StatusTag.TALK_TALKING, 1);

                        // Demo path: starts the talk timer and media directly, answers the caller
                        // and queues the record update without the readiness waits below.
                        if (DEMO) {
                            // add timeout mechanism
                            talkingCountDown.start();
                            startTime = new java.util.Date(System.currentTimeMillis());
                            startTimeLong = startTime.getTime();
                            data.putInt("callType", CallType.XMPP.ordinal());
                            if (hasPreview) {
                                if (Debug) {
                                    Log.e(TAG, "answerPreviewCall");
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {

                                }
                                mVIAControl.answerPreviewCall();
                            }

                            if (!hasPreview) {
                                if (Debug) {
                                    Log.e(TAG, "answerCall");
                                }
                                mVIAControl.answerCall();

                                if (DEMO) {
                                    mVIAControl.startcall(callerLocalIP, callerLocalAudioPort, callerLocalIP, callerLocalVideoPort);
                                } else {
                                    // Check if both local or stun
                                    if (callerAudioStunIP.equals(mVIAControl.audioStunIP)) {
                                        // With matching public STUN IPs, the caller's STUN ports
                                        // are overwritten with fixed values and the call goes to
                                        // the caller's LAN address.
                                        callerAudioStunPort = 21000;
                                        callerVideoStunPort = 21002;
                                        mVIAControl.startcall(callerLocalIP, callerLocalAudioPort, callerLocalIP, callerLocalVideoPort);
                                        if (Debug) {
                                            Log.e(TAG, "[TALK_ANSWER_CALL] callerLocalIP = " + callerLocalIP + ":" + callerAudioStunPort);
                                            Log.e(TAG, "[TALK_ANSWER_CALL] callerLocalAudioPort = " + callerLocalAudioPort);
                                            Log.e(TAG, "[TALK_ANSWER_CALL] callerLocalVideoPort = " + callerLocalVideoPort);
                                        }
                                    } else if (callerAudioStunIP.equals(mVIAControl.audioStunIP)) {
                                        if (Debug) {
                                            Log.e(TAG, "[TALK_ANSWER_CALL] answer call failed");
                                        }
                                        break;
                                    } else {
                                        mVIAControl.startcall(callerAudioStunIP, callerAudioStunPort, callerVideoStunIP, callerVideoStunPort);
                                        if (Debug) {
                                            Log.e(TAG, "[TALK_ANSWER_CALL] callerAudioStun = " + callerAudioStunIP + ":" + callerAudioStunPort);
                                            Log.e(TAG, "[TALK_ANSWER_CALL] callerVideoStun = " + callerVideoStunIP + ":" + callerVideoStunPort);
                                        }
                                    }
                                }
                            }

                            // send information to caller
                            data.putString("localIP", NetworkManager.getIPAddress(true));
                            data.putString("audioStunIP", mVIAControl.audioStunIP);
                            data.putInt("audioStunPort", mVIAControl.audioStunPort);
                            data.putString("videoStunIP", mVIAControl.videoStunIP);
                            data.putInt("videoStunPort", mVIAControl.videoStunPort);
                            data.putString("xmpp_callID", xmppCaller);
                            sendToXmpp(Command.TALK_XMPP_ANSWER_CALL, data);
                            if (data.getBoolean("HasVideo")) {
                                intent = new Intent("SPEAKER");
                                Bundle voicevolume = new Bundle();
                                voicevolume.putBoolean("ON", true);
                                intent.putExtras(voicevolume);
                                sendBroadcast(intent);
                            }
                            Message.obtain(talkHandler, Command.TALK_CALLRECORD_UPDATE_CALLSTARTING.ordinal()).sendToTarget();
                            break;
                        }

                        // Real path: the engine is told to answer, then a worker waits for it off
                        // the looper; the talk timer starts only after both waits finish.
                        mVIAControl.answerCall();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Up to 5 sleeps of 1000 ms; on the fifth without readiness it
                                // broadcasts STUN_NULL, and TALK_ANSWERCALL_VIAENGINE_READY is
                                // posted either way with the same bundle.
                                int loop = 5;
                                while (mVIAControl.isVIAEngineReady() == false) {
                                    if (Debug) {
                                        Log.e(TAG, "[TALK_XMPP_ANSWER_CALL] VIAEngine is not ready.");
                                    }
                                    try {
                                        Thread.sleep(1000);
                                        if (--loop > 0) {
                                            continue;
                                        } else {
                                            Intent stunNull = new Intent("STUN_NULL");
                                            sendBroadcast(stunNull);
                                            if (Debug) {
                                                Log.e(TAG, "[TALK_ANSWER_CALL] Failed.");
                                            }
                                            break;
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (Debug) {
                                    Log.e(TAG, "ANSWER_CALL VIAEngine Ready");
                                }
                                Message msgStart = Message.obtain(talkHandler, Command.TALK_ANSWERCALL_VIAENGINE_READY.ordinal());
                                msgStart.setData(data);
                                msgStart.sendToTarget();
                            }
                        }).start();
                    }
                    break;

                case TALK_ANSWERCALL_VIAENGINE_READY:
                    // Second wait, for the engine's STUN, using the same 5 × 1000 ms pattern;
                    // together with the engine wait the answer can take about 10 seconds before
                    // TALK_ANSWERCALL_STUN_READY runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int loop = 5;
                            while (mVIAControl.isStunReady() == false) {
                                if (mVIAControl.audioStunIP != null) {
                                    if (Debug) {
                                        Log.e(TAG, "[TALK_ANSWER_CALL] VIAEngine is not ready.");
                                    }
                                }
                                try {
                                    Thread.sleep(1000);
                                    if (--loop > 0) {
                                        continue;
                                    } else {
                                        if (Debug) {
                                            Log.e(TAG, "Stun NULL");
                                        }
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (Debug) {
                                Log.e(TAG, "ANSWER_CALL Stun Ready");
                            }
                            Message msgStart = Message.obtain(talkHandler, Command.TALK_ANSWERCALL_STUN_READY.ordinal());
                            msgStart.setData(data);
                            msgStart.sendToTarget();
                        }
                    }).start();
                    break;

                case TALK_ANSWERCALL_STUN_READY:
                    // The talk timer and start time begin here, after the waits, so the recorded
                    // duration excludes setup time.
                    talkingCountDown.start();
                    startTime = new java.util.Date(System.currentTimeMillis());
                    startTimeLong = startTime.getTime();
                    data.putInt("callType", CallType.XMPP.ordinal());
                    if (callerAudioStunIP == null) {
                        if (mVIAControl.isStunReady()) {
                            intent = new Intent("STUN_YES_NO");
                            sendBroadcast(intent);
                        } else {
                            intent = new Intent("STUN_AUDIO_IP_NULL");
                            sendBroadcast(intent);
                        }
                    } else if (mVIAControl.isStunReady() == false) {
                        intent = new Intent("STUN_NO_YES");
                        sendBroadcast(intent);
                    }

                    if (Debug) {
                        Log.e(TAG, "TALK_ANSWERCALL_STUN_READY, talking = " + sysStatus.getStatus(StatusTag.TALK_TALKING));
                    }
                    // A hang-up during the waits has already cleared TALK_TALKING, so no media is
                    // started and no reply is sent; the record update below is still queued.
                    if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1) {

                        // Video calls answer on the preview client, whose endpoints were exchanged
                        // earlier, so the reply below gets no new address keys.
                        if (hasPreview) {
                            if (Debug) {
                                Log.e(TAG, "answerPreviewCall");
                            }
                            mVIAControl.answerPreviewCall();
                        } else {
                            if (Debug) {
                                Log.e(TAG, "answerCall");
                            }
                            // Detect if LAN only
                            onlyLocalConnection = !mVIAControl.isStunReady();

                            // Same route choice as the incoming preview stage: no STUN on our
                            // side, none for the caller, or one shared public STUN IP selects the
                            // caller's LAN address; otherwise its STUN endpoints.
                            if (onlyLocalConnection || callerAudioStunIP == null || callerAudioStunIP.equals(mVIAControl.audioStunIP)) {
                                mVIAControl.startcall(callerLocalIP, callerLocalAudioPort, callerLocalIP, callerLocalVideoPort);
                                if (Debug) {
                                    Log.e(TAG, "[TALK_ANSWER_CALL] callerLocalIP = " + callerLocalIP);
                                    Log.e(TAG, "[TALK_ANSWER_CALL] callerLocalAudioPort = " + callerLocalAudioPort);
                                    Log.e(TAG, "[TALK_ANSWER_CALL] callerLocalVideoPort = " + callerLocalVideoPort);
                                }
                            } else if (callerAudioStunIP.equals(mVIAControl.audioStunIP)) {
                                if (Debug) {
                                    Log.e(TAG, "[TALK_ANSWER_CALL] answer call failed");
                                }
                                break;
                            } else {
                                mVIAControl.startcall(callerAudioStunIP, callerAudioStunPort, callerVideoStunIP, callerVideoStunPort);
                                if (Debug) {
                                    Log.e(TAG, "[TALK_ANSWER_CALL] callerAudioStun = " + callerAudioStunIP + ":" + callerAudioStunPort);
                                    Log.e(TAG, "[TALK_ANSWER_CALL] callerVideoStun = " + callerVideoStunIP + ":" + callerVideoStunPort);
                                }
                            }
                            // The audio reply gives the caller our LAN IP, engine ports, STUN
                            // endpoints and NatType so it can connect back.
                            data.putString("localIP", NetworkManager.getIPAddress(true));
                            data.putInt("localAudioPort", mVIAControl.getLocalAudioPort());
                            data.putInt("localVideoPort", mVIAControl.getLocalVideoPort());
                            data.putString("audioStunIP", mVIAControl.audioStunIP);
                            data.putInt("audioStunPort", mVIAControl.audioStunPort);
                            data.putString("videoStunIP", mVIAControl.videoStunIP);
                            data.putInt("videoStunPort", mVIAControl.videoStunPort);
                            data.putInt("NatType", NatType);
                        }
                        data.putString("xmpp_callID", xmppCaller);
                        sendToXmpp(Command.TALK_XMPP_ANSWER_CALL, data);

                        if (Debug) {
                            intent = new Intent("SHOW_STUN_MESSAGE");
                            Bundle stunPorts = new Bundle();
                            stunPorts.putString("myIP", mVIAControl.audioStunIP);
                            stunPorts.putString("callerIP", callerAudioStunIP);
                            intent.putExtras(stunPorts);
                            sendBroadcast(intent);
                        }

                        // "HasVideo" in the answer bundle switches the speaker on through a
                        // SPEAKER broadcast with ON true.
                        if (data.getBoolean("HasVideo")) {
                            intent = new Intent("SPEAKER");
                            Bundle voicevolume = new Bundle();
                            voicevolume.putBoolean("ON", true);
                            intent.putExtras(voicevolume);
                            sendBroadcast(intent);
                        }
                    }

                    Message.obtain(talkHandler, Command.TALK_CALLRECORD_UPDATE_CALLSTARTING.ordinal()).sendToTarget();
                    break;

                case TALK_CALL_ANSWERED:
                    // A duplicate answer while talking, or an engine that is not ready, is ignored
                    // and nothing is broadcast.
                    if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
                        // If already talking, then return.
                        return;
                    }

                    if (mVIAControl.isVIAEngineReady() == false) {
                        if (Debug) {
                            Log.e(TAG, "[TALK_CALL_ANSWERED] VIAEngine is not ready.");
                        }
                        return;
                    }

                    // We placed the call: the callee's endpoints are stored, the talk timer and
                    // start time begin, and media connects to the callee's LAN address when it has
                    // no STUN IP or shares ours, else to its STUN endpoints.
                    if (sysStatus.getStatus(StatusTag.TALK_CALLER) == 1) {
                        sysStatus.setStatus(StatusTag.TALK_RINGING, 0);
                        sysStatus.setStatus(StatusTag.TALK_TALKING, 1);

                        calleeID = data.getString("calleeID");

                        calleeLocalIP = data.getString("localIP");
                        calleeLocalAudioPort = data.getInt("localAudioPort");
                        calleeLocalVideoPort = data.getInt("localVideoPort");
                        calleeAudioStunIP = data.getString("audioStunIP");
                        calleeAudioStunPort = data.getInt("audioStunPort");
                        calleeVideoStunIP = data.getString("videoStunIP");
                        calleeVideoStunPort = data.getInt("videoStunPort");

                        if (Debug) {
                            Log.e(TAG, "calleeId = " + calleeID + ", localIP = " + calleeLocalIP +
                                    ", audioIp = " + calleeAudioStunIP + ", audioPort = " + calleeAudioStunPort +
                                    ", videoIP = " + calleeVideoStunIP + ", videoPort = " + calleeVideoStunPort +
                                    ", localvideoPort = " + calleeLocalVideoPort + ", localaudioPort = " + calleeLocalAudioPort);
                        }

                        talkingCountDown.start();
                        startTime = new java.util.Date(System.currentTimeMillis());
                        startTimeLong = startTime.getTime();
                        // The same public STUN address on both sides is treated as being on one
                        // LAN, so local addresses are used, as they are for a callee without one.
                        if (calleeAudioStunIP == null || calleeAudioStunIP.equals(mVIAControl.audioStunIP)) {
                            if (Debug) {
                                Log.e(TAG, "calleeLocalIP = " + calleeLocalIP +
                                        " audioLocalPort = " + calleeLocalAudioPort +
                                        " videoLocalPort = " + calleeLocalVideoPort);
                            }
                            mVIAControl.startcall(calleeLocalIP, calleeLocalAudioPort, calleeLocalIP, calleeLocalVideoPort);
                        } else {
                            if (Debug) {
                                Log.e(TAG, "recv.audioStunIP = " + calleeAudioStunIP +
                                        " audioStunPort = " + Integer.toString(calleeAudioStunPort));
                            }
                            mVIAControl.startcall(calleeAudioStunIP, calleeAudioStunPort, calleeVideoStunIP, calleeVideoStunPort);
                        }

                        intent = new Intent("TALK_CALL_ANSWERED");
                        intent.putExtras(data);
                        sendBroadcast(intent);

                    } else if (sysStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                        sysStatus.setStatus(StatusTag.TALK_RINGING, 0);
                        sysStatus.setStatus(StatusTag.TALK_CALLER, 0);

                        if (hasPreview) {
                            if (Debug) {
                                Log.e(TAG, "Stop preview by others answered call");
                            }
                            mVIAControl.stopPreviewClient();
                        } else {
                            if (Debug) {
                                Log.e(TAG, "stopcall by others answered call");
                            }
                            mVIAControl.stopCall();
                        }
                        resetTalkingStatus();
                        intent = new Intent("ANSWERED_TALK_HANGUP");
                        sendBroadcast(intent);
                    }
                    break;



                // Same media start as the caller branch of TALK_CALL_ANSWERED, but without the
                // talking, engine and caller checks and without changing any status flag.
                case TALK_CALL_ANSWERED_STUN_READY:
                    calleeID = data.getString("calleeID");

                    calleeLocalIP = data.getString("localIP");
                    calleeLocalAudioPort = data.getInt("localAudioPort");
                    calleeLocalVideoPort = data.getInt("localVideoPort");
                    calleeAudioStunIP = data.getString("audioStunIP");
                    calleeAudioStunPort = data.getInt("audioStunPort");
                    calleeVideoStunIP = data.getString("videoStunIP");
                    calleeVideoStunPort = data.getInt("videoStunPort");

                    if (Debug) {
                        Log.e(TAG, "calleeId = " + calleeID + ", localIP = " + calleeLocalIP +
                                ", audioIp = " + calleeAudioStunIP + ", audioPort = " + calleeAudioStunPort +
                                ", videoIP = " + calleeVideoStunIP + ", videoPort = " + calleeVideoStunPort +
                                ", localvideoPort = " + calleeLocalVideoPort + ", localaudioPort = " + calleeLocalAudioPort);
                    }

                    talkingCountDown.start();
                    startTime = new java.util.Date(System.currentTimeMillis());
                    startTimeLong = startTime.getTime();
                    if (calleeAudioStunIP == null || calleeAudioStunIP.equals(mVIAControl.audioStunIP)) {
                        if (Debug) {
                            Log.e(TAG, "calleeLocalIP = " + calleeLocalIP +
                                    " audioLocalPort = " + calleeLocalAudioPort +
                                    " videoLocalPort = " + calleeLocalVideoPort);
                        }
                        mVIAControl.startcall(calleeLocalIP, calleeLocalAudioPort, calleeLocalIP, calleeLocalVideoPort);
                    } else {
                        if (Debug) {
                            Log.e(TAG, "recv.audioStunIP = " + calleeAudioStunIP +
                                    " audioStunPort = " + Integer.toString(calleeAudioStunPort));
                        }
                        mVIAControl.startcall(calleeAudioStunIP, calleeAudioStunPort, calleeVideoStunIP, calleeVideoStunPort);
                    }

                    intent = new Intent("TALK_CALL_ANSWERED");
                    intent.putExtras(data);
                    sendBroadcast(intent);
                    break;

                case TALK_XMPP_CALL_ANSWERED:
                    // Strips the domain from a full XMPP ID, e.g. "name@server" becomes "name", so
                    // it can be compared with the bare xmppCallee.
                    String xmppAnswerID = data.getString("xmpp_callID");
                    String xmppAnswerer = xmppAnswerID;
                    if (xmppAnswerID.contains("@")) {
                        xmppAnswerer = xmppAnswerID.substring(0, xmppAnswerID.indexOf("@"));
                    }
                    data.putString("xmppAnswerer", xmppAnswerer);

                    if (Debug) {
                        Log.e(TAG, "TALK_CALLER = " + sysStatus.getStatus(StatusTag.TALK_CALLER));
                        Log.e(TAG, "Callee = " + xmppCallee);
                        Log.e(TAG, "xmppAnswerer = " + xmppAnswerer);
                    }
                    // As caller, answers from anyone other than the callee we rang are ignored,
                    // and a talk already running ignores further answers.
                    if (sysStatus.getStatus(StatusTag.TALK_CALLER) == 1 && !xmppAnswerer.equals(xmppCallee)) {
                        break;
                    }

                    if (Debug) {
                        Log.e(TAG, "TALK_TALKING = " + sysStatus.getStatus(StatusTag.TALK_TALKING));
                    }
                    if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
                        /* If already talking, return. */
                        break;
                    }

                    if (Debug) {
                        Log.e(TAG, "TALK_RINGING = " + sysStatus.getStatus(StatusTag.TALK_RINGING));
                    }

                    // Nothing happens unless we are still ringing; the caller flag then decides
                    // whether we start the talk or stop our own ringing.
                    if (sysStatus.getStatus(StatusTag.TALK_RINGING) == 1) {

                        // Originally make a call
                        if (sysStatus.getStatus(StatusTag.TALK_CALLER) == 1) {
                            sysStatus.setStatus(StatusTag.TALK_RINGING, 0);
                            sysStatus.setStatus(StatusTag.TALK_TALKING, 1);

                            talkingCountDown.start();

                            calleeLocalIP = data.getString("localIP");
                            // This message carries audioLocalPort and videoLocalPort keys, unlike
                            // TALK_CALL_ANSWERED, which reads localAudioPort and localVideoPort.
                            calleeLocalAudioPort = data.getInt("audioLocalPort");
                            calleeLocalVideoPort = data.getInt("videoLocalPort");
                            calleeAudioStunIP = data.getString("audioStunIP");
                            calleeAudioStunPort = data.getInt("audioStunPort");
                            calleeVideoStunIP = data.getString("videoStunIP");
                            calleeVideoStunPort = data.getInt("videoStunPort");

                            if (calleeAudioStunIP == null) {
                                if (mVIAControl.isStunReady()) {
                                    intent = new Intent("STUN_YES_NO");
                                    sendBroadcast(intent);
                                } else {
                                    intent = new Intent("STUN_AUDIO_IP_NULL");
                                    sendBroadcast(intent);
                                }
                            } else if (mVIAControl.isStunReady() == false) {
                                intent = new Intent("STUN_NO_YES");
                                sendBroadcast(intent);
                            }

                            // Detect if LAN only
                            onlyLocalConnection = !mVIAControl.isStunReady();

                            // Outside demo mode, a guard answerer with G01VideoGuard on gets our
                            // preview endpoints through TALK_ENABLE_MONITOR_ACK instead of a
                            // startcall; other answerers are connected by the usual local or STUN
                            // route.
                            if (!DEMO) {
                                // Guard Video Preview Start
                                if (xmppAnswerer.contains("119") &&
                                        MySettings.sharedInstance().getBoolean("G01VideoGuard", false)) {
                                    data.putBoolean("CallGuardWithVideo", true);
                                    data.putString("xmppAnswerID", xmppAnswerID);
                                    Bundle videoInfo = new Bundle();
                                    videoInfo.putString("localIP", NetworkManager.getIPAddress(true));
                                    videoInfo.putInt("audioLocalPort", mVIAControl.audioPreviewLocalPort);
                                    videoInfo.putInt("videoLocalPort", mVIAControl.videoPreviewLocalPort);
                                    videoInfo.putString("audioStunIP", mVIAControl.audioPreviewStunIP);
                                    videoInfo.putInt("audioStunPort", mVIAControl.audioPreviewStunPort);
                                    videoInfo.putString("videoStunIP", mVIAControl.videoPreviewStunIP);
                                    videoInfo.putInt("videoStunPort", mVIAControl.videoPreviewStunPort);
                                    videoInfo.putString("calleeName", xmppAnswerer);
                                    sendToXmpp(Command.TALK_ENABLE_MONITOR_ACK, videoInfo);
                                } else if (onlyLocalConnection ||
                                        calleeAudioStunIP == null ||
                                        calleeAudioStunIP.equals(mVIAControl.audioStunIP)) {
                                    mVIAControl.startcall(calleeLocalIP, calleeLocalAudioPort, calleeLocalIP, calleeLocalVideoPort);
                                    if (Debug) {
                                        Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] calleeLocalIP = " + calleeLocalIP);
                                        Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] calleeAudioStunPort = " + calleeLocalAudioPort);
                                        Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] calleeVideoStunPort = " + calleeLocalVideoPort);
                                    }
                                } else {
                                    mVIAControl.startcall(calleeAudioStunIP, calleeAudioStunPort, calleeVideoStunIP, calleeVideoStunPort);
                                    if (Debug) {
                                        Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] calleeAudioStun = " + calleeAudioStunIP + ":" + calleeAudioStunPort);
                                        Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED] calleeVideoStun = " + calleeVideoStunIP + ":" + calleeVideoStunPort);
                                    }
                                }
                            }

                            intent = new Intent("TALK_CALL_ANSWERED");
                            intent.putExtras(data);
                            sendBroadcast(intent);

                            // xmppCallee now holds the full xmpp_callID, possibly with its domain,
                            // and that ID is passed as the message object of TALK_HANGUP to
                            // XmppService.
                            xmppCallee = data.getString("xmpp_callID");
                            sendToXmpp(Command.TALK_HANGUP, xmppCallee);

                            // The start time is set again here, after the broadcasts, and
                            // end-of-talk durations are measured from this point.
                            startTime = new java.util.Date(System.currentTimeMillis());
                            startTimeLong = startTime.getTime();

                            // Other made a call
                        } else if (sysStatus.getStatus(StatusTag.TALK_CALLER) == 0) {
                            // We were a callee and someone else answered: the UI is told and a
                            // local TALK_HANGUP is queued, which with TALK_TALKING 0 and ringing 1
                            // stops our media and clears the flags.
                            intent = new Intent("ANSWERED_TALK_HANGUP");
                            sendBroadcast(intent);
                            Message.obtain(talkHandler, Command.TALK_HANGUP.ordinal()).sendToTarget();
                        }
                    }
                    break;

                case TALK_XMPP_CALL_ANSWERED_ACK:
                    // Strips any domain, e.g. "name@server" becomes "name", for the caller-side
                    // comparison with xmppCallee.
                    String xmpp_callID = data.getString("xmpp_callID");
                    if (xmpp_callID.contains("@")) {
                        xmpp_callID = xmpp_callID.substring(0, xmpp_callID.indexOf("@"));
                    }

                    if (Debug) {
                        Log.e(TAG, "TALK_CALL_ANSWERED_ACK");
                        Log.e(TAG, "TALK_CALL_ANSWERED_ACK xmppAnswerer = " + xmpp_callID);
                        Log.e(TAG, "TALK_CALL_ANSWERED_ACK xmppCallee = " + xmppCallee);
                    }

                    if (sysStatus.getStatus(StatusTag.TALK_CALLER) == 1 && !xmpp_callID.equals(xmppCallee)) {
                        break;
                    }

                    // A "canAnswer" key marks the caller's reply to our own answer request: true
                    // sets TALK_CALL_ANSWERED and reposts TALK_ANSWER_CALL with this bundle, false
                    // hangs up and tells the UI.
                    if (data.containsKey("canAnswer")) {
                        boolean canAnswer = data.getBoolean("canAnswer");
                        if (Debug) {
                            Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED_ACK] canAnswer=" + canAnswer);
                        }
                        if (canAnswer) {
                            sysStatus.setStatus(StatusTag.TALK_CALL_ANSWERED, 1);

                            Message msg_answer_call = Message.obtain(talkHandler, Command.TALK_ANSWER_CALL.ordinal());
                            msg_answer_call.setData(data);

                            msg_answer_call.sendToTarget();
                        } else {
                            Message msg_end_talking = Message.obtain(talkHandler, Command.TALK_HANGUP.ordinal());
                            msg_end_talking.sendToTarget();
                            intent = new Intent("ANSWERED_TALK_HANGUP");
                            sendBroadcast(intent);
                        }
                        break;
                    }

                    // No "canAnswer" key means a callee is asking us, the caller: the first
                    // request sets TALK_CALL_ANSWERED and gets isFirstAnswer true; any later one,
                    // e.g. a second device answering, finds the flag set and gets false.
                    boolean isFirstAnswer = true;
                    if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1 ||
                            sysStatus.getStatus(StatusTag.TALK_CALL_ANSWERED) == 1) {   // already answered
                        if (Debug) {
                            Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED_ACK] Already answered, return AckCode.FAIL");
                        }
                        isFirstAnswer = false;

                    } else {
                        if (Debug) {
                            Log.e(TAG, "[TALK_XMPP_CALL_ANSWERED_ACK] " + data.getString("xmpp_callID") + " answer, return AckCode.OK");
                        }
                        // response AckCode to caller
                        sysStatus.setStatus(StatusTag.TALK_CALL_ANSWERED, 1);
                    }
                    data.putBoolean("isFirstAnswer", isFirstAnswer);
                    sendToXmpp(Command.TALK_XMPP_CALL_ANSWERED_ACK, data);
                    break;

                // DTD and speaker commands only log here; none of them calls the engine.
                case TALK_ENABLE_DTD:
                    if (Debug) {
                        Log.e(TAG, "Enable DTD");
                    }
                    break;

                case TALK_DISABLE_DTD:
                    if (Debug) {
                        Log.e(TAG, "Disable DTD");
                    }
                    break;

                case TALK_SPEAKER_ON:
                    if (Debug) {
                        Log.e(TAG, "Speaker ON");
                    }

                    if (data.getBoolean("isDoor")) {
                        if (Debug) {
                            Log.e(TAG, "Outdoor !");
                        }
                    } else {
                        if (Debug) {
                            Log.e(TAG, "Indoor");
                        }
                    }
                    break;

                case TALK_SPEAKER_OFF:
                    if (Debug) {
                        Log.e(TAG, "Speaker OFF");
                    }

                    if (data.getBoolean("isDoor")) {
                        if (Debug) {
                            Log.e(TAG, "Outdoor !");
                        }
                    } else {
                        if (Debug) {
                            Log.e(TAG, "Indoor");
                        }
                    }
                    break;

                case TALK_HANGUP_LOST_FOCUS:
                    // Stops media by the bundle's HasVideo flag, not by hasPreview, then either
                    // ends a running talk with the peer or, when not talking, only sends a hang-up
                    // command; the flags are cleared in both cases.
                    if (data.getBoolean("HasVideo")) {
                        if (Debug) {
                            Log.e(TAG, "Video talk lost focus");
                        }
                        mVIAControl.stopPreviewClient();
                    } else {
                        if (Debug) {
                            Log.e(TAG, "Voice talk lost focus");
                        }
                        mVIAControl.stopCall();
                    }

                    if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
                        if (sysStatus.getStatus(StatusTag.TALK_CALLER) == 1) {
                            // The peer to notify is the callee if we placed the call, else the
                            // caller.
                            data.putString("callID", xmppCallee);
                        } else {
                            data.putString("callID", xmppCaller);
                        }
                        Message msg_end_talking = Message.obtain(xmppHandler, Command.TALK_END_TALKING.ordinal());
                        msg_end_talking.setData(data);
                        msg_end_talking.sendToTarget();

                        endTime = new java.util.Date(System.currentTimeMillis());
                        endTimeLong = endTime.getTime();
                        if (Debug) {
                            Log.e(TAG, "lost focus starttimeLong = " + String.valueOf(startTimeLong) + " endTimeLong = " + String.valueOf(endTimeLong));
                        }
                        if (endTimeLong != null && startTimeLong != null) {
                            // Example: start 0 and end 125400 ms give minutes = floor(125400 /
                            // 60000.0) = 2, a remainder of 5400 ms and seconds = 5, so "02:05"; a
                            // talk of 100 minutes or more prints three minute digits.
                            Long tsLong = endTimeLong - startTimeLong;
                            int minutes = (int) Math.floor(tsLong / (1000 * 60.0));
                            tsLong = tsLong - (minutes * 60 * 1000);
                            int seconds = (int) Math.floor(tsLong) / 1000;
                            sCallTime = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                        } else {
                            sCallTime = "00:00";
                        }

                        Message msgCallrecord = Message.obtain(talkHandler, Command.TALK_CALLRECORD_UPDATE_CALLTOTALTIME.ordinal());

                        // A freshly obtained Message has no data, so getData supplies a new empty
                        // Bundle that only carries CallTime.
                        Bundle extras = msgCallrecord.getData();
                        extras.putString("CallTime", sCallTime);
                        msgCallrecord.setData(extras);
                        msgCallrecord.sendToTarget();
                    } else {
                        // TALK_HANGUP_COMMAND_ONLY, only send hangup command to caller, and do nothing
                        Message msg_hangup = Message.obtain(xmppHandler, Command.TALK_HANGUP_COMMAND_ONLY.ordinal());
                        msg_hangup.setData(data);
                        msg_hangup.sendToTarget();
                    }
                    resetTalkingStatus();
                    break;


                case TALK_HANGUP_IN_BACKGROUND:
                    // Like TALK_HANGUP but without the pending-callout handling; it also tells the
                    // lock-screen activity, if one is registered, that the call was hung up.
                    if (Debug) {
                        Log.e(TAG, "TALK_HANGUP_IN_BACKGROUND, talking = " + sysStatus.getStatus(StatusTag.TALK_TALKING));
                        Log.e(TAG, "TALK_HANGUP_IN_BACKGROUND, ringing = " + sysStatus.getStatus(StatusTag.TALK_RINGING));
                        Log.e(TAG, "TALK_HANGUP_IN_BACKGROUND, HasVideo = " + data.getBoolean("HasVideo"));
                    }

                    // A running talk is not ended by hang-up commands; that needs TALK_END_TALKING
                    // or TALK_HANGUP_LOST_FOCUS.
                    if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1)
                        break;

                    if (sysStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                        sysStatus.setStatus(StatusTag.TALK_RINGING, 0);
                        sysStatus.setStatus(StatusTag.TALK_CALLER, 0);
                        sysStatus.setStatus(StatusTag.TALK_INCOMING_VIDEO, 0);
                        ringingCountDown.cancel();
                        if (hasPreview) {
                            if (Debug) {
                                Log.e(TAG, "TALK_HANGUP_IN_BACKGROUND, Video incoming");
                            }
                            mVIAControl.stopPreviewClient();
                        } else {
                            if (Debug) {
                                Log.e(TAG, "TALK_HANGUP_IN_BACKGROUND, voice incoming");
                            }
                            mVIAControl.stopCall();
                        }
                        resetTalkingStatus();
                    }

                    if (lockTalkingActivity != null) {
                        Message answeredHangUp = Message.obtain(lockTalkingActivity.getMainUIHandler(), UIComm.FragmentID.AnsweredHangUp.ordinal());
                        answeredHangUp.sendToTarget();
                    }
                    break;


                case TALK_HANGUP:
                    // Handles hang-up before a talk starts; a running talk ignores it.
                    if (Debug) {
                        Log.e(TAG, "TALK_HANGUP, talking = " + sysStatus.getStatus(StatusTag.TALK_TALKING));
                        Log.e(TAG, "TALK_HANGUP, ringing = " + sysStatus.getStatus(StatusTag.TALK_RINGING));
                        Log.e(TAG, "TALK_HANGUP, HasVideo = " + data.getBoolean("HasVideo"));
                    }

                    if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1)
                        break;

                    // Hung up while the callout still waits for STUN: its STUN_READY must not ring.
                    if (sysStatus.getStatus(StatusTag.TALK_FLOW_ONGOING) == 1 && sysStatus.getStatus(StatusTag.TALK_RINGING) == 0) {
                        sysStatus.setStatus(StatusTag.TALK_FLOW_ONGOING, 0);
                        mVIAControl.stopCall();
                    }

                    // Ringing either way: clear the ringing, caller and incoming-video flags and
                    // the timer, then stop the preview or the engine call depending on hasPreview.
                    if (sysStatus.getStatus(StatusTag.TALK_RINGING) == 1) {

                        sysStatus.setStatus(StatusTag.TALK_RINGING, 0);
                        sysStatus.setStatus(StatusTag.TALK_CALLER, 0);
                        sysStatus.setStatus(StatusTag.TALK_INCOMING_VIDEO, 0);
                        ringingCountDown.cancel();
                        if (hasPreview) {
                            if (Debug) {
                                Log.e(TAG, "TALK HANGUP, Video incoming");
                            }
                            mVIAControl.stopPreviewClient();
                        } else {
                            if (Debug) {
                                Log.e(TAG, "TALK HANGUP, voice incoming");
                            }
                            mVIAControl.stopCall();
                        }
                        resetTalkingStatus();
                    }
                    break;

                case TALK_END_TALKING:

                    // The talk timer is cancelled first, even when not talking, so a late
                    // TALK_TIMEUP cannot follow an ended call.
                    talkingCountDown.cancel();

                    if (Debug) {
                        Log.e(TAG, "Talking = " + sysStatus.getStatus(StatusTag.TALK_TALKING));
                        Log.e(TAG, "Talk_caller = " + sysStatus.getStatus(StatusTag.TALK_CALLER));
                    }
                    boolean isMyEnd = false;
                    if (sysStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
                        sysStatus.setStatus(StatusTag.TALK_TALKING, 0);

                        // The call ID is picked before TALK_CALLER is cleared below; doing it
                        // after would always select xmppCaller.
                        if (sysStatus.getStatus(StatusTag.TALK_CALLER) == 1) {
                            data.putString("callID", xmppCallee);
                        } else {
                            data.putString("callID", xmppCaller);
                        }
                        sysStatus.setStatus(StatusTag.TALK_CALLER, 0);

                        if (hasPreview) {
                            if (Debug) {
                                Log.e(TAG, "talk end talking Stop preview client");
                            }
                            mVIAControl.stopPreviewClient();
                        } else {
                            if (Debug) {
                                Log.e(TAG, "talk end talking Stop call");
                            }
                            mVIAControl.stopCall();
                        }
                        ringingCountDown.cancel();

                        sysStatus.setStatus(StatusTag.TALK_VIDEO_FRAME_TIMEOUT, 0);
                        sysStatus.setStatus(StatusTag.TALK_AUDIO_FRAME_TIMEOUT, 0);
                        sysStatus.setStatus(StatusTag.TALK_INCOMING_VIDEO, 0);

                        if (Debug) {
                            Log.e(TAG, "IsMyEndCall = " + data.getBoolean("IsMyEndCall"));
                        }

                        // "IsMyEndCall" true means we ended it, so XmppService tells the peer;
                        // otherwise the peer ended it and our UI is told, via the lock-screen
                        // activity when the app is stopped, destroyed or not yet reported, else by
                        // broadcast.
                        isMyEnd = data.getBoolean("IsMyEndCall");
                        if (isMyEnd) {
                            // Ended locally, so tell the other side through xmpp
                            Message msg_end_talking = Message.obtain(xmppHandler, Command.TALK_END_TALKING.ordinal());
                            msg_end_talking.setData(data);
                            msg_end_talking.sendToTarget();
                        } else if (activityStatus == ACTIVITY_STATUS_ONSTOP
                                || activityStatus == ACTIVITY_STATUS_ONDESTROY
                                || activityStatus == ACTIVITY_STATUS_NOTSPECIFIED) {
                            if (lockTalkingActivity != null) {
                                Message answeredEndTalking = Message.obtain(lockTalkingActivity.getMainUIHandler(), UIComm.FragmentID.AnsweredEndTalking.ordinal());
                                answeredEndTalking.sendToTarget();
                            }
                        } else {
                            intent = new Intent("TALK_END_TALKING");
                            intent.putExtras(data);
                            sendBroadcast(intent);
                        }

                        endTime = new java.util.Date(System.currentTimeMillis());
                        endTimeLong = endTime.getTime();
                        Log.e(TAG, "starttimeLong = " + String.valueOf(startTimeLong) + " endTimeLong = " + String.valueOf(endTimeLong));
                        // Same duration formatting as in TALK_HANGUP_LOST_FOCUS; with no recorded
                        // start time the record gets "00:00".
                        if (endTimeLong != null && startTimeLong != null) {
                            Long tsLong = endTimeLong - startTimeLong;
                            int minutes = (int) Math.floor(tsLong / (1000 * 60.0));
                            tsLong = tsLong - (minutes * 60 * 1000);
                            int seconds = (int) Math.floor(tsLong) / 1000;
                            sCallTime = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                        } else {
                            sCallTime = "00:00";
                        }

                        Message msgCallrecord = Message.obtain(talkHandler, Command.TALK_CALLRECORD_UPDATE_CALLTOTALTIME.ordinal());

                        Bundle extras = msgCallrecord.getData();
                        extras.putString("CallTime", sCallTime);
                        msgCallrecord.setData(extras);
                        msgCallrecord.sendToTarget();
                        resetTalkingStatus();

                    }
                    break;

                case TALK_UPDATE_ACTIVITY_STATUS:
                    if (Debug) {
                        Log.e(TAG, "update activity Status");
                    }

                    // Stored for the incoming-call and notification routing, then passed to
                    // XmppService when that binding is connected.
                    activityStatus = data.getInt("status");
                    if (xmppHandler != null) {
                        Message activityStatusUpdated = Message.obtain(xmppHandler, Command.TALK_SERVICE_ACTIVITY_STATUS_UPDATED.ordinal());
                        activityStatusUpdated.setData(data);
                        activityStatusUpdated.sendToTarget();
                    }
                    break;

                case TALK_NOTIFY_ACTION:
                    // Notification actions become broadcasts only while the activity is resumed;
                    // otherwise they are dropped.
                    notificationType = data.getInt("notifyType");
                    if (Debug) {
                        Log.e(TAG, "Notify action, type = " + notificationType);
                    }
                    if (activityStatus == ACTIVITY_STATUS_ONRESUME) {
                        if (notificationType == NOTIFY_TALKING) {
                            if (Debug) {
                                Log.e(TAG, "Notify action talking");
                            }
                            // The talking broadcast carries enough for the UI to show the current
                            // call: caller ID, our LAN IP and STUN endpoints, machine type and
                            // contact name.
                            intent = new Intent("NOTIFY_TALKING");
                            data.putString("callerID", callerID);
                            data.putString("localIP", NetworkManager.getIPAddress(true));
                            data.putString("audioStunIP", mVIAControl.audioStunIP);
                            data.putInt("audioStunPort", mVIAControl.audioStunPort);
                            data.putString("videoStunIP", mVIAControl.videoStunIP);
                            data.putInt("videoStunPort", mVIAControl.videoStunPort);
                            data.putString("machineType", machineType);
                            data.putString("incomingContactName", IncomingContactName);
                            intent.putExtras(data);
                            sendBroadcast(intent);
                        } else if (notificationType == NOTIFY_CALLHISTORY) {
                            if (Debug) {
                                Log.e(TAG, "Notify action callhistory");
                            }
                            intent = new Intent("NOTIFY_CALLHISTORY");
                            sendBroadcast(intent);
                        } else if (notificationType == NOTIFY_SECURITY) {
                            if (Debug) {
                                Log.e(TAG, "Notify action security");
                            }
                            intent = new Intent("NOTIFY_SECURITY");
                            data.putString("DeviceStatus", triggerName);
                            intent.putExtras(data);
                            sendBroadcast(intent);
                        } else if (notificationType == NOTIFY_EMERGENCY) {
                            intent = new Intent("NOTIFY_EMERGENCY");
                            sendBroadcast(intent);
                        }
                    }
                    break;

                case TALK_SAVE_TRIGGER:
                    // Kept until a NOTIFY_SECURITY action sends it to the UI as "DeviceStatus".
                    triggerName = data.getString("DeviceStatus");
                    break;

                case SBOX_XMPP_CALL_INCOMING:
                    // Prevent incoming call twice & Ending another call
                    if (sysStatus.getStatus(StatusTag.TALK_RINGING) == 1 ||
                            sysStatus.getStatus(StatusTag.TALK_ENDING) == 1 ||
                            sysStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
                        break;
                    }

                    // Doorbell calls store only the caller ID; none of the endpoint fields used by
                    // the answer stages are touched.
                    callerID = data.getString("callerID");
                    xmppCaller = callerID;
                    if (XmlHelper.contactDataDBHelper == null) {
                        XmlHelper.init(getApplicationContext());
                        XmlHelper.contactDataDBHelper.getDatabase();
                    }
                    // Tell the UI about the incoming call unless this is only a notification
                    if (mVIAControl != null) {
                        // A "notify" bundle only records the ring: the UI is not told and
                        // TALK_RINGING stays 0, so another incoming call is not blocked.
                        if (!data.getBoolean("notify")) {
                            intent = new Intent("SBOX_UI_CALL_INCOMING");
                            data.putString("incomingContactName", IncomingContactName);
                            intent.putExtras(data);
                            sendBroadcast(intent);
                            sysStatus.setStatus(StatusTag.TALK_RINGING, 1);
                        }

                        // Update Call Record
                        mCallRecordList.clear();
                        callRecordDBHelper = new CallRecordDBHelper(mContext);
                        mCurrentCallRecord.setCallDate(CallRecordDBHelper.getNowDate());
                        mCurrentCallRecord.setCallTime(CallRecordDBHelper.getNowTime());

                        currentTimeInMilli = Long.toString(System.currentTimeMillis());
                        mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);

                        mCurrentCallRecord.setName(resources.getString(R.string.door_intercom));
                        // contactDataDBHelper is created above when missing and is used here
                        // without a further check; the record gets the door-intercom name, the
                        // doorbell call type and a total time of "00:00".
                        mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(data.getString("callerName")));
                        mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.doorbell_rings_type));

                        mCurrentCallRecord.setCallXmppID(xmppCaller);
                        mCurrentCallRecord.setCallTotalTime("00:00");

                        mCallRecordList.add(mCurrentCallRecord);

                        callRecordDBHelper.insertCallRecordList(mCallRecordList);

                        if (Debug) {
                            Log.e(TAG, "DOORBELL_RINGS close db");
                        }
                        callRecordDBHelper.closeDB();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    // Send message to xmppService
    private void sendToXmpp(Command command, String callID) {
        Message message = Message.obtain(xmppHandler, command.ordinal(), callID);
        message.sendToTarget();
    }

    /**
     * Sends the Bundle as message data; the same bundle object is passed, so keys added earlier in
     * the case go along.
     */
    private void sendToXmpp(Command command, Bundle data) {
        Message message = Message.obtain(xmppHandler, command.ordinal());
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Only onServiceConnected does work: it picks up XmppService's handler, which every forward to
     * XmppService in this class uses.
     */
    private ServiceConnection mXmppConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            XmppService.XmppBinder binder = (XmppService.XmppBinder) arg1;
            xmppHandler = binder.getHandler();
        }
    };

    // Set for multi time-out block activity, use this flag to protect many blocking activities
    private boolean blockLockActivityIsShown = false;
    /**
     * Registered by TALK_LOCK_TALKING_OK and cleared by TALK_LOCK_TALKING_OVER; the hang-up and
     * end-of-talk cases message its UI handler while it is set.
     */
    private LockTalkingActivity lockTalkingActivity = null;

    /**
     * Starts LockTalkingActivity with the call bundle once per guard cycle and keeps the bundle in
     * talkingDataInBackground. FLAG_ACTIVITY_NEW_TASK is needed because a Service has no task to
     * start an activity into.
     */
    private void showLockTalkingActivity(Bundle data) {
        if (Debug) {
            Log.e(TAG, "blockLockActivityIsShown = " + blockLockActivityIsShown);
        }
        if (blockLockActivityIsShown == false) {
            blockLockActivityIsShown = true;
            talkingDataInBackground = data;
            Intent intent;
            intent = new Intent(this, LockTalkingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(data);
            startActivity(intent);
        }
    }
}
