package tw.com.pelvevan.embedded.WorldConnect;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Android service that holds the Smack XMPP connection. Much of its state is public static, so
 * other components can read it without binding, and it lives as long as the process rather than
 * one service instance.
 */
public class XmppService extends Service {
    public final static String TAG = "[XmppService]";
    
    /**
     * This and the other final fields below have no initializer. Every constructor must assign
     * each exactly once, and none can change after construction.
     */
    private final int XMPP_PORT;
    private XMPPTCPConnectionConfiguration mConnectionConfiguration;
    public static AbstractXMPPConnection mConnection;

    private Handler sysHandler, talkHandler, securityHandler;
    public static CommandHandler mCommandHandler =  null;
    public static Context mXmppService = null;
    private XmppBinder mBinder;
    private String myIP;
    private boolean startConnected;
    private boolean messageSent;
    private boolean loggedIn;
    private Timer timerXmppConnect, timerSBOXRegister, timerSBOXStatus, timerCPMSNewMessage, timerCPMSCheck;
    private Handler xmppConnectHandler, sboxRegisterHandler, sboxStatusHandler, cpmsNewMessageHandler, cpmsLoginHandler;
    private TimerTask xmppConnectTask, sboxRegisterTask, sboxStatusTask, cpmsRegisterTask, cpmsNewMessageTask, xmppKeepAliveTask;
    public static boolean serviceAlive = false;
    private ServiceConnection mSysConnection, mSecConnection, mTalkConnection, mSecurityConnection;


	private final int RECONNECT_INTERVAL_TIME;
	private final int XMPP_RECONNECT_INTERVAL_TIME;
	private Handler mainHandler;
	private boolean Debug;
	private int notificationType;


    
    /**
     * Created once per class load. getSystemStatus returns this same object, so changes made
     * through the binder show up for every static reader.
     */
    public static SystemStatus systemStatus = new SystemStatus();

    /**
     * These static timestamps all start at 0 and keep their values across service restarts within
     * the same process.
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
     * Static and starts at 0. The ACTIVITY_STATUS_ values below are instance fields, so reading
     * them from outside the class needs a service instance.
     */
    public static int activityStatus = 0;
    private static int missedCalls = 0, gasMsgNotifyCount = 0;
    private static boolean isReceiveCall = false;
    
    private Date previousTime, currentTime;
    private MyChatMessageListener mChatMessageListener;
    private String IncomingContactName;

    public static String gpname;
    public static String mLastCommandReceiver;
    public static boolean mXMPPConnectStatus;
    /**
     * LinkedHashMap keeps device entries in the order they were first added. Re-putting an
     * existing key keeps its place. Neither map is synchronized.
     */
    public static LinkedHashMap<String, Boolean> triggeredDevices = new LinkedHashMap<>();
    public static LinkedHashMap<String, Boolean> yaleTriggerDevices = new LinkedHashMap<>();
    public static boolean needTriggerSound = false;
    /**
     * LinkedList keeps callouts in arrival order and allows duplicates and null entries.
     */
    public static LinkedList<String> receivedTalkCallout = new LinkedList<>();
    /**
     * All eight constructor arguments are null, so the starting record holds no call data until a
     * call fills it in.
     */
    public static CallRecordData mCurrentCallRecord = new CallRecordData(null, null, null, null, null, null, null, null);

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
    String audioStunIP;
    int audioStunPort;
    CallRecordDBHelper callRecordDBHelper;
    private String callerFullAddress;
    private String callerXmppFix;
    private String callerXmppId;
    private String callout_callee;
    private String cpmsAck;
    String cpmsDomain;
    public Runnable cpmsLoginCheck;
    Message cpmsMsg;
    public Runnable cpmsNewMessage;
    String currentMonitorXmpp;
    String currentQRCodeXmpp;
    private String currentTimeInMilli;
    Intent intent;
    int localAudioPort;
    String localIP;
    int localVideoPort;
    private boolean mNetworkState;
    private boolean mXMPPServerAlive;
    String nickName;
    private Resources resources;
    public Runnable sboxRegister;
    public Runnable sboxStatus;
    private String senderXmppResource;
    Bundle setAM;
    public Runnable smartHomePollingRunnable;
    public boolean stopSmartHomePolling;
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
    private Handler mHandler;
    private String superClientToken;
    Bundle reason;
    private boolean DEMO;
    private boolean mCPMSCheckFail;
    public final int ACTIVITY_STATUS_NOTSPECIFIED;
    public final int ACTIVITY_STATUS_ONCREATE;
    public final int ACTIVITY_STATUS_ONSTART;
    public final int ACTIVITY_STATUS_ONRESUME;
    public final int ACTIVITY_STATUS_ONPAUSE;
    public final int ACTIVITY_STATUS_ONSTOP;
    public final int ACTIVITY_STATUS_ONDESTROY;
    private final int CALLIN_NOTIFY_ID;
    private final int MISSED_CALL_NOTIFY_ID;
    private final int SECURITY_NOTIFY_ID;
    private final int DOORBELL_RINGS_NOTIFY_ID;
    private final int GAS_CTRL_MSG_NOTIFY_ID;
    private final int NOTIFY_CLEAN;
    private final int NOTIFY_TALKING;
    private final int NOTIFY_CALLHISTORY;
    private final int NOTIFY_SECURITY;
    private final int NOTIFY_EMERGENCY;
    private final int NOTIFY_SECURITYRECORD;
    private boolean TALKING_NOTIFY_FLAG;
    private boolean SECURITY_NOTIFY_FLAG;
    private boolean CALLHISTORY_NOTIFY_FLAG;
    private boolean EMERGENCY_NOTIFY_FLAG;
    private boolean SECURITYRECORD_NOTIFY_FLAG;
    /**
     * Boxed Boolean, so it starts as null rather than false. Unboxing it before it is assigned
     * throws NullPointerException.
     */
    private Boolean notifySent;
    String callerInfoNotify;
    private boolean needResetPwd;
    private boolean preNeedResetPwdStatus;
    private boolean needRefreshSettingButtonMenu;
    boolean networkIssue;
    boolean selfNetworkAlive;
    String networkIssueReason;
    public Handler yalePollingHandler;
    public Handler yalePollingFlagHandler;
    public SocketCommand.MachineTypeCode DDLSBOXUnlock;
    public SocketCommand.MachineTypeCode DDLOutdoorUnlock;
    public Handler smartHomePollingHandler;
    private String changedPassword;
    private ArrayList<CallRecordData> mCallRecordList;
    CountDownTimer yaleSboxWaitAck;
    CountDownTimer yaleOutdoorWaitAck;
    CountDownTimer responseCountDown;
    CountDownTimer DIDODetectCountDown;
    CountDownTimer monitorDeviceCountDown;
    CountDownTimer monitorAckCountDown;
    CountDownTimer eHomeAckCountDown;
    CountDownTimer answerCallCountDown;
    CountDownTimer monitorTimeoutCountDown;
    CountDownTimer securityRecordTimeout;
    CountDownTimer yaleSBOXUnlockBlock;
    CountDownTimer yaleOUTDOORUnlockBlock;
    CountDownTimer yaleSBOXUnlockAckCountDown;
    CountDownTimer yaleOutdoorUnlockAckCountDown;
    private MyFirebaseMessagingService myFirebase;
    CountDownTimer GetQRCodeDeviceTimeoutCountDown;
    CountDownTimer askQRCodeTimeoutCountDown;
    CountDownTimer gasCtrlMsgRingCountDown;
    private final BroadcastReceiver mIntentReceiver;
    
    /**
     * Binder given to bound clients. Both getters return static fields, so every binding gets the
     * same handler and the same status object.
     */
    public class XmppBinder extends Binder {
        public Handler getHandler() {
            // mCommandHandler starts as null, so this returns null until the service assigns a
            // handler.
            return mCommandHandler;
        }
        
        public SystemStatus getSystemStatus() {
            return systemStatus;
        }
        
    }

}
