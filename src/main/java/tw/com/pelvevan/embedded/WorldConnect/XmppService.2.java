package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;

public class XmppService extends Service {

    // Get system status
    public static SystemStatus systemStatus = new SystemStatus();

    // XMPP connect status
    public static boolean mXMPPConnectStatus = false;

    // Command handler
    public static CommandHandler mCommandHandler;
    private final int XMPP_PORT = 5222; // Default XMPP port
    private boolean messageSent = false;
    private boolean startConnected = false;

    // Binder for this service
    private XmppBinder mBinder = new XmppBinder();


    private Handler talkHandler;
    private Handler securityHandler;

    // Timers
    private Timer timerXmppConnect = new Timer();
    private Timer timerSBOXRegister = new Timer();
    private Timer timerSBOXStatus = new Timer();
    private Timer timerCPMSNewMessage = new Timer();
    private Timer timerCPMSCheck = new Timer();


    private Handler xmppConnectHandler = new Handler();
    private Handler sboxRegisterHandler = new Handler();
    private Handler sboxStatusHandler = new Handler();
    private Handler cpmsNewMessageHandler = new Handler();
    private Handler cpmsLoginHandler = new Handler();
    private Handler mHandler = new Handler();

    private String superClientToken = "YOUR_SUPER_CLIENT_TOKEN";
    Bundle reason = new Bundle();
    Intent intent;

    private boolean Debug = false;
    private boolean DEMO = false;

    private final int RECONNECT_INTERVAL_TIME = 10000; // 10s
    private final int XMPP_RECONNECT_INTERVAL_TIME = 2000; // 2s

    private boolean mCPMSCheckFail = false;

    /**
     * Network state
     */
    private boolean mNetworkState;
    private boolean mXMPPServerAlive;
    private boolean loggedIn = true;

    /**
     * Activity lifecycle codes run 0 to 6, with 0 meaning not specified.
     */
    public final int ACTIVITY_STATUS_NOTSPECIFIED = 0;
    public final int ACTIVITY_STATUS_ONCREATE = 1;
    public final int ACTIVITY_STATUS_ONSTART = 2;
    public final int ACTIVITY_STATUS_ONRESUME = 3;
    public final int ACTIVITY_STATUS_ONPAUSE = 4;
    public final int ACTIVITY_STATUS_ONSTOP = 5;
    public final int ACTIVITY_STATUS_ONDESTROY = 6;

    /**
     * Notification IDs must stay distinct. Posting with an ID that is already shown replaces that
     * notification.
     */
    private final int CALLIN_NOTIFY_ID = 123;
    private final int MISSED_CALL_NOTIFY_ID = 1234;
    private final int SECURITY_NOTIFY_ID = 12345;
    private final int DOORBELL_RINGS_NOTIFY_ID = 123456;
    private final int GAS_CTRL_MSG_NOTIFY_ID = 12346;

    private final int NOTIFY_CLEAN = 0;
    private final int NOTIFY_TALKING = 1;
    private final int NOTIFY_CALLHISTORY = 2;
    private final int NOTIFY_SECURITY = 3;
    private final int NOTIFY_EMERGENCY = 4;
    private final int NOTIFY_SECURITYRECORD = 5;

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
    private boolean preNeedResetPwdStatus = false;
    private boolean needRefreshSettingButtonMenu = false;

    /**
     *  Monitor network status
     */
    boolean networkIssue = false;
    boolean selfNetworkAlive = false;
    String  networkIssueReason = "";

    /**
     *  Yale door machine code
     */
    public Handler yalePollingHandler = new Handler();
    public Handler yalePollingFlagHandler = new Handler();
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

    private String changedPassword = "";

    private ArrayList<CallRecordData> mCallRecordList = new ArrayList<>();

    /**
     *  Timeout countdowns
     */
    CountDownTimer yaleSboxWaitAck = new CountDownTimer(10000, 1000) {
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
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP response timeout.");
            }
            // The DIDO detection flag is cleared before the timeout broadcast, so any receiver
            // that reads systemStatus sees the request as no longer pending.
            systemStatus.setStatus(StatusTag.SBOX_ASK_DIDO_DETECTION, 0);
            Intent intent = new Intent("RESPONSE_TIMEOUT");
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer monitorDeviceCountDown = new CountDownTimer(10000, 1000) {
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
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP wait monitor ack response timeout.");
            }
            // A monitor ack timeout only clears the waiting flag and sends no broadcast.
            systemStatus.setStatus(StatusTag.MONITOR_WAIT_ACK, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer eHomeAckCountDown = new CountDownTimer(5000, 1000) {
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
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "XMPP answercall wait  ack response timeout.");
            }
            // If the answer-call ack does not arrive within 5 s, the talk flow is marked no longer
            // ongoing and no broadcast is sent.
            systemStatus.setStatus(StatusTag.TALK_FLOW_ONGOING, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer monitorTimeoutCountDown = new CountDownTimer(15000, 1000) {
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
            // An empty record string reaches SECURITY_RECORD listeners the same way a real reply
            // would, so they must treat "" as "no record".
            bundle.putString("securityRecord", "");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer yaleSBOXUnlockBlock = new CountDownTimer(10000, 1000) {
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Yale SBOX unlock block finish.");
            }
            // After 10 s the SBOX unlock block is lifted by resetting to NONE.
            DDLSBOXUnlock = SocketCommand.MachineTypeCode.NONE;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer yaleOUTDOORUnlockBlock = new CountDownTimer(10000, 1000) {
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Yale Outdoor unlock block finish");
            }
            // After 10 s the outdoor unlock block is lifted by resetting to NONE.
            DDLOutdoorUnlock = SocketCommand.MachineTypeCode.NONE;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer yaleSBOXUnlockAckCountDown = new CountDownTimer(10000, 1000) {
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Yale SBOX unlock ack countdown finish");
            }
            Intent intent = new Intent("YALE_UNLOCK_NO_RESPONSE");
            Bundle bundle = new Bundle();
            // Both unlock timeouts share one action. The doorType extra, the enum constant's name,
            // tells SBOX and DOOR apart.
            bundle.putString("doorType", SocketCommand.MachineTypeCode.SBOX.name());
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer yaleOutdoorUnlockAckCountDown = new CountDownTimer(10000, 1000) {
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

    private MyFirebaseMessagingService myFirebase = new MyFirebaseMessagingService();

    CountDownTimer GetQRCodeDeviceTimeoutCountDown = new CountDownTimer(3000, 1000) {
        @Override
        public void onFinish() {
            if (Debug) {
                Log.e("[XmppService]", "Get QRCodeDevicelist Timeout");
                Log.e("[XmppService]", "use old device list");
            }
            Intent intent = new Intent("SECURITY_OLD_DEVICE_LIST");
            sendBroadcast(intent);
            systemStatus.setStatus(StatusTag.ASK_DEVICE_LIST, 0);
            // Both the device-list request flag and the QR-code get-device flag are cleared, so a
            // new request can start after the old list is used.
            systemStatus.setStatus(StatusTag.SECURITY_QRCDOE_GETDEVICE_PROCESS, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    CountDownTimer askQRCodeTimeoutCountDown = new CountDownTimer(3000, 1000) {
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
        @Override
        public void onFinish() {
            Intent intent = new Intent("GAS_CTRL_MSG_RINGING");
            Bundle bundle = new Bundle();
            // After 60 s of ringing, listeners are told to stop the ring.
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

        // This field hides the service's static mCommandHandler, so setCommandHandler changes only
        // the receiver's own copy. The binder and other service code keep using the static one.
        private Handler mCommandHandler;

        private Thread mDetectInternetThread;

        private String ip = "www.google.com";
        private int port = 80;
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
                // The loop never exits. While detectInternet is false it skips the check but still
                // wakes every 10 s, so the thread stays alive for reuse when connectivity returns.
                while (true) {
                    if(detectInternet) {
                        if (executeCommand() != false) {
                            mXMPPServerAlive = true;
                        } else
                            mXMPPServerAlive = false;

                        updateNetworkStatus(mXMPPServerAlive);
                    }

                    try {
                        // The 10 s pause is a literal. Changing DETECT_INTERNET_STATUS_TIMEOUT
                        // does not change the poll interval. Each cycle takes 10 s plus however
                        // long the check itself takes.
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

            // Only connectivity changes are acted on. Any other action delivered to this receiver
            // is ignored.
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
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when there is no default network, so null counts
            // as disconnected, the same as an inactive or unavailable network.
            boolean isConnectivited = info != null && info.isConnected() && info.isAvailable();

            if (isConnectivited) {
                // This assigns the service's shared intent field rather than a local, so the last
                // network broadcast stays stored there.
                intent = new Intent("NETWORK_AVAILABLE");
                sendBroadcast(intent);

                detectInternet = true;
                // At most one detection thread is started per receiver. Later connectivity gains
                // only set detectInternet back to true and the same thread resumes checking.
                if (mDetectInternetThread == null) {
                    mDetectInternetThread = new Thread(detectInternetStatusRunnable);
                    mDetectInternetThread.start();
                }
            } else {
                intent = new Intent("NETWORK_UNAVAILABLE");
                sendBroadcast(intent);

                // On loss, the state is marked down before polling is disabled. No reconnect
                // happens until a later poll reports the network alive.
                updateNetworkStatus(false);

                detectInternet = false;
            }
        }

        /**
         * 	update network status
         */
        private void updateNetworkStatus(boolean status) {
            // This runs on the main thread from detectNetworkState and on the detection thread
            // from the poll loop, so XmppReconnect can be entered from either thread.
            mNetworkState = status;

            // A reconnect is requested only when the network is reported up and XMPP is not
            // connected. While XMPP is connected, repeated successful polls do nothing. A false
            // status never triggers one.
            if (mNetworkState && !mXMPPConnectStatus) {
                if (Debug) {
                    Log.e("NetworkState", "mXMPPConnectStatus != true");
                }

                XmppReconnect();
            }
        }

        // Tries a plain TCP connection to the given host and port
        private boolean connectTo(String host, int port) {
            Socket socket = new Socket();
            // Building the address resolves the host name. An unresolved name makes connect throw,
            // which falls into the false branch.
            InetSocketAddress address = new InetSocketAddress(host, port);
            try {
                // The connect is bounded by CONNECT_TIMEOUT (5 s). Any failure, whether refused,
                // unreachable, timed out or unresolved, is reported as false rather than thrown.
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
            detectInternet = false;
        }
    };

    /**
     * 	Inner Class
     */
    public class XmppBinder extends Binder {
        public Handler getHandler() {
            return mCommandHandler;
        }

        public SystemStatus getSystemStatus() {
            return systemStatus;
        }
    }

    private ServiceConnection mTalkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // talkHandler stays null until this bind completes. A disconnect leaves the last
            // handler in place.
            TalkService.TalkBinder binder = (TalkService.TalkBinder) service;
            talkHandler = binder.getHandler();
            binder.setSystemStatus(systemStatus);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private ServiceConnection mSecurityConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // securityHandler stays null until this bind completes. A disconnect leaves the last
            // handler in place.
            SecurityService.SecurityBinder binder = (SecurityService.SecurityBinder) service;
            securityHandler = binder.getHandler();
            binder.setSystemStatus(systemStatus);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


}
