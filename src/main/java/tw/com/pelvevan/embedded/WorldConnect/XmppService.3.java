package tw.com.pelvevan.embedded.WorldConnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import java.io.IOException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class XmppService extends Service {
    public static Context mXmppService;
    private XMPPTCPConnectionConfiguration mConnectionConfiguration;
    static public boolean serviceAlive = false;
    static public CommandHandler mCommandHandler;
    public static SystemStatus systemStatus = new SystemStatus();
    private boolean startConnected;

    private Handler xmppConnectHandler;
    public Runnable xmppReconnect;
    private boolean Debug;

    /* Yale Lock polling */
    public Handler yalePollingHandler;
    public Runnable yalePollingRunnable;
    public boolean stopYalePolling;
    /* SmartHome device status polling */
    public Handler smartHomePollingHandler;
    public Runnable smartHomePollingRunnable;
    public boolean stopSmartHomePolling;

    /**************************
     * Account and addresses
     ***************************/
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

    /**************************
     * XMPP Connection
     ***************************/
    private boolean loggedIn = false;

    /**************************
     * XMPP SMACK
     ***************************/
    public static AbstractXMPPConnection mConnection = null;

    /**************************
     * Notification
     ***************************/
    Bundle reason;
    Intent intent;

    private int notificationType;
    private Resources resources;
    private ServiceConnection mTalkConnection;
    private ServiceConnection mSecurityConnection;


    private XmppBinder mBinder;

    public static boolean mXMPPConnectStatus = false;

    /* Keeps the activity status */
    public static int activityStatus = 0;

    /* Polls the Yale Lock status every 5 secs */
    public void startYalePolling(boolean start) {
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
        System.setProperty("http.keepAlive", "false");
        if(Debug) {
            Log.e("[XmppService]", "XmppService onCreate() executed");
            Log.e("[XmppService]", "activity status = " + Integer.toString(activityStatus));
        }

        mXmppService = this;
        readConfig();

        resources = getApplicationContext().getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }

        if(Debug)
            Log.e("[XmppService]","useraccount:" + USER_ACCOUNT + " userpassword:***" + " hostname:" + HOST_NAME + " servername:" + SERVICE_NAME);
        this.systemStatus.setStatus(StatusTag.TALK_SERVICE_STARTING, 1);
        bindService(new Intent(this, TalkService.class), mTalkConnection, BIND_AUTO_CREATE);
        this.systemStatus.setStatus(StatusTag.SBOX_REGISTERED, 0);
        this.systemStatus.setStatus(StatusTag.SBOX_ASK_DIDO_DETECTION, 0);
		/* Clear the Status, Talk A/V Frame when creating the XmppService. */
        this.systemStatus.setStatus(StatusTag.TALK_VIDEO_FRAME_TIMEOUT, 0);
        this.systemStatus.setStatus(StatusTag.TALK_AUDIO_FRAME_TIMEOUT, 0);
        bindService(new Intent(this, SecurityService.class), mSecurityConnection, BIND_AUTO_CREATE);

        HandlerThread commandHandlerThread = new HandlerThread("XmppService",
                Process.THREAD_PRIORITY_BACKGROUND);
        commandHandlerThread.start();


        registerReceiver();
        notificationType = 0;

        mCommandHandler = new CommandHandler(commandHandlerThread.getLooper());

            final Handler xmppHandler = new Handler();
            xmppHandler.post(new Runnable() {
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
                xmppHandler.postDelayed(this, 10000);
            }
        });
    }


    public void readConfig() {
        if(Debug) Log.e("[XmppService]","readConfig()");
        USER_ACCOUNT	= MySettings.sharedInstance().getString("XMPPAccount");
        USER_PASSWORD	= USER_ACCOUNT;
        DOOR_ACCOUNT	= MySettings.sharedInstance().getString("DoorAccount");
        SBOX_ACCOUNT	= MySettings.sharedInstance().getString("SBOXAccount");
        XMPP_SERVER_IP	= MySettings.sharedInstance().getString("XMPPServer");
        XmppResource	= MySettings.sharedInstance().getString("XMPPResource");
        DEVICE_NICKNAME	= MySettings.sharedInstance().getString("UserNickname");
        HOST_NAME = SERVICE_NAME = XMPP_SERVER_IP;
        USER_ADDRESS = USER_ACCOUNT + "@" + XMPP_SERVER_IP + "/" + XmppResource;
        DOOR_ADDRESS = DOOR_ACCOUNT + "@" + XMPP_SERVER_IP;
        SBOX_ADDRESS = SBOX_ACCOUNT + "@" + XMPP_SERVER_IP;
        SUPER_XMPP_ADDRESS = "superclient@" + XMPP_SERVER_IP;
        ANYONE_XMPP_ADDRESS = USER_ACCOUNT + "@" + XMPP_SERVER_IP + "/qD3JcGF38q";
        CONFERENCE_ADDRESS = CONFERENCE_ACCOUNT + "@conference.203.0.113.1";
        POLICE_NAME = MySettings.sharedInstance().getString("PoliceName");
        POLICE_ADDRESS = MySettings.sharedInstance().getString("PoliceAddress");
        BUILDING_DOOR_NAME = MySettings.sharedInstance().getString("BuildingName");
        BUILDING_DOOR_ADDRESS = MySettings.sharedInstance().getString("BuildingAddress");
        NEW_BUILDING_DOOR_NAME = MySettings.sharedInstance().getString("NewBuildingName");
        EMERGENCY_INTERCOM_NAME = MySettings.sharedInstance().getString("BuildingIntercomName");
        BUILDING_INTERCOM_NAME = MySettings.sharedInstance().getString("EmergencyIntercomName");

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

    private void getSecurityStatus() {
        if (Debug) Log.e("[XmppService]", "getSecurityStatus");

        SBoxRegister();
    }


    private void startLogin(final String username, final String password) {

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

                mConnection = new XMPPTCPConnection(mConnectionConfiguration);
                mConnection.addConnectionListener(new XmppConnectionListener());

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

                if(startConnected) {
                    connectionLogin();
                    if(Debug)
                        Log.e("[XmppService]", "Connected");

                    //request all status
                    getSecurityStatus();

                    mXMPPConnectStatus = true;
                    intent = new Intent("XMPP_LOGIN");
                    reason.putString("reason", "");
                    intent.putExtras(reason);
                    sendBroadcast(intent);

                    xmppConnectHandler.removeCallbacks(xmppReconnect);
                    CPMSNewMessage();
                }
                else {
                    if(Debug)
                        Log.e("[XmppService]", "Unable to connect");
                }
            }
        }).start();
    }

    private void connectionLogin() {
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
        } else {
            loadFriendlist();
            createChatListener();
        }
    }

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
        // restart through BootReceiver 3 secs later
        Intent boot = new Intent(this, BootReceiver.class);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000,
                    PendingIntent.getBroadcast(getApplicationContext(), 1, boot, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000,
                    PendingIntent.getBroadcast(getApplicationContext(), 1, boot, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

}
