/*
 * Starts and binds XmppService and SystemService, applies the saved language, and shows the domain
 * input or MainFragment according to the Login setting. Two paths feed the screens: UIHandler
 * takes FragmentID ordinals from fragments and SystemService, and MyReceiver turns service
 * broadcasts into handler messages or direct MainFragment updates. Work for XmppService leaves as
 * Command ordinals posted to XmppService.mCommandHandler. Overlays sit on the back stack in
 * R.id.fragmentframe2, and security pages sit in MainFragment's child manager. Security state,
 * lock lists, photos and the monitor list are kept here and handed to MainFragment before it
 * switches pages.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The launcher. Hosts the first-run screens, MainFragment (tag 0) and the screens that only it
 * creates in R.id.fragmentframe2, and routes every UIComm.FragmentID message of the screens:
 * to MainFragment.switchFragmnetFrame, to a screen of its own, or to XmppService as a Command.
 */
public class MainActivity extends Activity {

    private final String TAG = MainActivity.class.getSimpleName();
    private final boolean Debug = false;

    /** Devices whose alarm was triggered, by id (read by XmppService on CPMS_ALERT): the push service's list. */
    public static LinkedHashMap<String, Boolean> triggeredDevices = MyFirebaseMessagingService.triggeredDevices;
    public static LinkedHashMap<String, Boolean> yaleTriggerDevices = new LinkedHashMap<>();

    private Handler mMainUIHandler;
    private FragmentManager mFragmentManager;
    private Context mActivityContext;
    private Resources resources;
    private MainFragment mainFrag;
    private ImageButton mOpenButton;
    /**
     * Starts as XmppService's static value read in onCreate and is replaced by the binder's once
     * XmppService connects; it can be null, so each use checks it first.
     */
    private SystemStatus systemStatus;
    private BroadcastReceiver mReceiver;
    private MediaPlayer mPlayRing;
    /**
     * The extras of the call now ringing, kept by showIncoming; TurnToTalking builds the talking
     * screen from a copy of it with the answer's extras laid over.
     */
    private Bundle talkingData;
    /**
     * loadPhotos clears and refills this one list; the INDEX and deleteIndex values that the photo
     * screens send are positions in it.
     */
    private ArrayList<File> mPhotos = new ArrayList<>();
    /** The last monitor list the CPMS sent, shown again when it does not answer. */
    private String mMonitorList;
    /**
     * Parallel lists kept by setYaleStatus: position i in all three is one lock, found by its
     * type. Entries are only added or changed here, never removed.
     */
    private final ArrayList<String> yaleName = new ArrayList<>();
    private final ArrayList<String> yaleStatus = new ArrayList<>();
    private final ArrayList<String> yaleType = new ArrayList<>();
    /** Tells MyFirebaseMessagingService whether the app is in front. */
    private final Application.ActivityLifecycleCallbacks mLifeCycleListener = new MyFirebaseMessagingService.ActivityLifeCycleListener();
    /**
     * False until the first XMPP_LOGIN broadcast and again after XMPP_OFFLINE; askOfflineSummary
     * schedules the offline count only on a change from false to true.
     */
    private boolean mXmppOnline;
    /**
     * showNotifyDialog dismisses this before showing a new one, so at most one such dialog is
     * open.
     */
    private AlertDialog mNotifyDialog;
    /** The gateway's last reported state, each reply's keys laid over the earlier ones. */
    private JSONObject securityInfo = new JSONObject();
    /** The visitor code last sent to a door station ("" deletes it there). */
    private String sentQRCode = "";

    /** Switch cases of MainFragment.switchFragmnetFrame: these ids are handed on as they come. */
    private static final int[] MAIN_FRAGMENT_CASES = {1, 16, 17, 19, 23, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 52, 56, 57, 59, 61, 72, 73, 74, 76, 77,
            94, 96, 98, 99, 103, 104, 105, 108, 109, 110, 111, 116, 117, 118, 127, 129, 131, 132, 136, 137,
            138, 140, 143, 149, 159, 161, 162, 163, 164, 179, 181, 182, 183, 184, 185, 186, 187, 188, 189,
            190, 191, 192, 193, 194, 195, 200};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityContext = this;

        // MySettings needs its context and defaults before applyLanguage reads Language. The
        // locale must be set before getResources is kept and before setContentView inflates, so
        // that strings and layouts come out in the chosen language.
        MySettings.sharedInstance().setContext(getApplicationContext());
        MySettings.sharedInstance().initDefaultSetting();
        MySettings.sharedInstance().initUserSetting();
        applyLanguage();
        resources = getResources();

        // The handler is created before the services are bound and before showMainFragment runs,
        // since both hand it on.
        mMainUIHandler = new UIHandler();
        mFragmentManager = getFragmentManager();
        setContentView(R.layout.activity_main);

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the system bars too. The derived sizes multiply before they
        // divide: a 1920 by 1080 screen gives fragmentWidth 1920*80/100 = 1536, fragmentHeight
        // 1080*89/100 = 961 (integer division drops the .2) and buttonBarHeight 961/8 = 120.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        UIComm.ScreenDpi = metrics.densityDpi;
        UIComm.ScreenWidth = metrics.widthPixels;
        UIComm.ScreenHeight = metrics.heightPixels;
        UIComm.ScreenDensity = metrics.density;
        UIComm.fragmentWidth = UIComm.ScreenWidth * 80 / 100;
        UIComm.fragmentHeight = UIComm.ScreenHeight * 89 / 100;
        UIComm.buttonBarHeight = UIComm.fragmentHeight / 8;
        // A fixed pixel width, not scaled with the screen.
        UIComm.buttonBarWidth = 1040;

        // Must run before any contact lookup, since callOut, contactName and DownloadTask all go
        // through XmlHelper.contactDataDBHelper.
        XmlHelper.init(getApplicationContext());
        // Possibly null at this point; the XmppService connection replaces it once the service is
        // bound.
        systemStatus = XmppService.systemStatus;

        // XmppService binds TalkService and SecurityService; SystemService binds XmppService.
        startService(new Intent(this, XmppService.class));
        startService(new Intent(this, SystemService.class));
        // The services are started as well as bound, so unbinding in onDestroy does not stop them.
        bindService(new Intent(this, XmppService.class), mXmppConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, SystemService.class), mSystemConnection, Context.BIND_AUTO_CREATE);

        registerBroadcast();
        // Registered on the application, so MyFirebaseMessagingService sees every activity's
        // lifecycle; it is unregistered in onDestroy.
        getApplication().registerActivityLifecycleCallbacks(mLifeCycleListener);

        // Login is set by CPMS_Login_Success; without it the first-run flow begins at the domain
        // input.
        if (MySettings.sharedInstance().getBoolean(MySettings.Login)) {
            showMainFragment();
        } else {
            showDomainInput();
        }
        // A launch from a notification carries notifyType; openNotification posts its work so it
        // runs after onCreate has put the first screen up.
        openNotification(getIntent());
    }

    /** A notification's action reaches the running app here (singleTask, FLAG_ACTIVITY_SINGLE_TOP). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the launch one.
        setIntent(intent);
        openNotification(intent);
    }

    @Override
    protected void onDestroy() {
        // Null only when registerBroadcast never ran, and unregisterReceiver throws for a receiver
        // that was never registered.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        unbindService(mXmppConnection);
        unbindService(mSystemConnection);
        getApplication().unregisterActivityLifecycleCallbacks(mLifeCycleListener);
        // A looping ringtone would otherwise keep playing after the activity is gone.
        stopRing();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The four lifecycle callbacks pass 2, 3, 4 and 5 (start, resume, pause, stop) through
        // sendActivityStatus to XmppService and MainFragment alike.
        sendActivityStatus(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendActivityStatus(3);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sendActivityStatus(4);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sendActivityStatus(5);
    }

    public Handler getMainUIHandler() {
        return mMainUIHandler;
    }

    public void setOpenButton(ImageButton emergencyBtn) {
        // The button that SosButton makes visible; until this is called, SosButton changes
        // nothing.
        mOpenButton = emergencyBtn;
    }

    /** The Language setting (English, Traditional_Chinese, Simplified_Chinese) picks the locale. */
    private void applyLanguage() {
        String language = MySettings.sharedInstance().getString(MySettings.Language);
        // Any other value, including an empty one, keeps English.
        Locale locale = Locale.ENGLISH;
        if ("Traditional_Chinese".equals(language)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if ("Simplified_Chinese".equals(language)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        // The app's resources are updated in place, so later getString calls and inflations use
        // this locale; onCreate keeps resources only after this.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    private ServiceConnection mXmppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's SystemStatus replaces the static one taken in onCreate and goes to a
            // MainFragment that already exists; showMainFragment passes it to later ones.
            systemStatus = ((XmppService.XmppBinder) service).getSystemStatus();
            if (mainFrag != null) {
                mainFrag.setSystemStatus(systemStatus);
            }
            // On a start with a saved login, the XMPP login and CPMS polling begin once the
            // service is bound; CPMS_Login_Success sends the same pair on a first login.
            if (MySettings.sharedInstance().getBoolean(MySettings.Login)) {
                sendCommand(Command.XMPP_LOGIN, null);
                sendCommand(Command.XMPP_CPMS_POLLING_RESTART, null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private ServiceConnection mSystemConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SystemService.SystemBinder binder = (SystemService.SystemBinder) service;
            // SystemService gets this same UIHandler for both of its handler slots, so its
            // messages follow the routing in UIHandler.
            binder.setUiHandler(mMainUIHandler);
            binder.setMainHandler(mMainUIHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void sendCommand(Command command, Bundle data) {
        sendCommand(command, data, null);
    }

    private void sendCommand(Command command, Bundle data, Object obj) {
        // Until XmppService has created its command handler, commands are dropped rather than
        // queued, and the caller gets no sign of it.
        if (XmppService.mCommandHandler == null) {
            return;
        }
        // The Command ordinal goes in what, and obj is passed as given; XmppService reads the
        // extras from the Bundle.
        Message msg = Message.obtain(XmppService.mCommandHandler, command.ordinal(), obj);
        if (data != null) {
            msg.setData(data);
        }
        msg.sendToTarget();
    }

    private void sendActivityStatus(int status) {
        // XmppService gets the value as "status" in the Bundle; MainFragment, when present, gets
        // it directly.
        Bundle data = new Bundle();
        data.putInt("status", status);
        sendCommand(Command.XMPP_UPDATE_ACTIVITY_STATUS, data);
        if (mainFrag != null) {
            mainFrag.setActivityStatus(status);
        }
    }

    private void toMainFragment(UIComm.FragmentID id) {
        // Dropped while there is no MainFragment, as during first run or after RestoreSettings and
        // CPMS_Relogin clear mainFrag.
        if (mainFrag != null) {
            mainFrag.switchFragmnetFrame(id.ordinal());
        }
    }

    /** Replaces the whole content: the first-run screens and the home screen. */
    private void showScreen(Fragment fragment, int tag) {
        // Popping the whole back stack first removes every overlay, so back cannot return to the
        // replaced screen. commitAllowingStateLoss lets broadcasts change screens after
        // onSaveInstanceState, and executePendingTransactions makes the new fragment findable by
        // its tag at once.
        mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(R.id.fragmentframe2, fragment, UIComm.FragmentTAG[tag]);
        transaction.commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();
    }

    /** Lays a screen over the home screen; back or its own close removes it again. */
    private void showOverlay(Fragment fragment, int tag) {
        // Added rather than replaced, so the home screen stays below. The back-stack entry is
        // named by the tag, which lets deletePhoto pop the full-screen photo (tag 42) by name and
        // lets onBackPressed pop overlays one at a time.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(R.id.fragmentframe2, fragment, UIComm.FragmentTAG[tag]);
        transaction.addToBackStack(UIComm.FragmentTAG[tag]);
        transaction.commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();
    }

    private Fragment findVisible(int tag) {
        // Only the activity's own manager is searched; pages inside MainFragment are found through
        // securityPage.
        Fragment fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[tag]);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    /** Removes every screen laid over the home screen; tag 0, the home screen, stays. */
    private void removeOverlays() {
        // Popping undoes overlays added through showOverlay. The loop then removes whatever still
        // holds any tag from index 1 upward, so a screen put in by showScreen under a tag other
        // than 0, such as the domain input (52), goes too.
        mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (int i = 1; i < UIComm.FragmentTAG.length; i++) {
            Fragment fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[i]);
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();
    }

    private void showDomainInput() {
        DomainInputSelectFragment domainFrag = new DomainInputSelectFragment();
        domainFrag.setHandler(mMainUIHandler);
        domainFrag.setContext(mActivityContext);
        // DomainInputShown is set each time this screen is shown.
        MySettings.sharedInstance().putBoolean(MySettings.DomainInputShown, true);
        // Replaces any home screen while mainFrag is left as it is, so callers that leave the home
        // screen clear it themselves, as RestoreSettings does.
        showScreen(domainFrag, 52);
    }

    private void showMainFragment() {
        // A new MainFragment each time; the old reference is dropped, and every later
        // toMainFragment goes to this one.
        mainFrag = new MainFragment();
        mainFrag.setHandler(mMainUIHandler);
        mainFrag.setContext(mActivityContext);
        mainFrag.setSystemStatus(systemStatus);
        mainFrag.setButtonIndex(-1);
        showScreen(mainFrag, 0);
        if (systemStatus != null) {
            // INDEX_MENU 1 is the value DownloadTask.onPostExecute checks before refreshing the
            // index menu.
            systemStatus.setStatus(StatusTag.INDEX_MENU, 1);
        }
        // Runs after showScreen has executed the transaction, so the fragment is already attached.
        mainFrag.getLocationInfo();
    }

    private void stopRing() {
        // release frees the player, and clearing the field makes a second call, as from onDestroy,
        // do nothing.
        if (mPlayRing != null) {
            mPlayRing.stop();
            mPlayRing.release();
            mPlayRing = null;
        }
    }

    private void startRing(int rawId) {
        // Stopping first keeps at most one looping player. MediaPlayer.create returns null when
        // the resource cannot be prepared, and then nothing plays.
        stopRing();
        mPlayRing = MediaPlayer.create(mActivityContext, rawId);
        if (mPlayRing != null) {
            mPlayRing.setLooping(true);
            mPlayRing.start();
        }
    }

    /** Shows the end-of-call screen for two seconds, then the home screen again. */
    private void showEndCall() {
        stopRing();
        // TALK_ENDING stays 1 for the two seconds the end screen shows and is set back to 0 when
        // it closes.
        if (systemStatus != null) {
            systemStatus.setStatus(StatusTag.TALK_ENDING, 1);
        }
        showOverlay(new EndCallFragment(), 26);
        // The runnable runs on the main thread 2000 ms later. Its UPDATE_CALLHISTORY broadcast
        // reaches this activity's own receiver, which has MainFragment refresh the call history,
        // and then the home page is shown.
        mMainUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeOverlays();
                if (systemStatus != null) {
                    systemStatus.setStatus(StatusTag.TALK_ENDING, 0);
                }
                sendBroadcast(new Intent("UPDATE_CALLHISTORY"));
                toMainFragment(UIComm.FragmentID.Show_Home_Page);
            }
        }, 2000);
    }

    /** Contact name of an XMPP id, or the id's user part when the phonebook does not know it. */
    private String contactName(String xmppId) {
        String name = null;
        if (xmppId != null && XmlHelper.contactDataDBHelper != null) {
            name = XmlHelper.contactDataDBHelper.getContactNameByXMPPID(xmppId);
        }
        // For example, "door01@host" unknown to the phonebook gives "door01"; an id without "@" is
        // returned whole, and a null id gives null.
        if ((name == null || name.isEmpty()) && xmppId != null) {
            name = xmppId.contains("@") ? xmppId.substring(0, xmppId.indexOf("@")) : xmppId;
        }
        return name;
    }

    /**
     * Outgoing voice call: to the guard (ContactID 110110), to the callee the call history names
     * (contactName, its house number as ContactID), or to the phonebook contact of a ContactID or
     * of a house number typed on a dial pad (the pad's text ends in its "_" placeholder).
     */
    private void callOut(Bundle data) {
        // ContactID defaults to -1 when none was given, which skips the lookup by id below.
        int contactID = data.getInt("ContactID", -1);
        String xmppId = data.getString("contactName");
        Bundle call = new Bundle();
        // 110110 goes out as the guard call without a phonebook lookup; xmppId stays whatever
        // contactName held, possibly null.
        if (contactID == 110110) {
            // the guard's call carries its video endpoints by this ContactID
            call.putInt("ContactID", contactID);
            sendCommand(Command.XMPP_CALL_TO_POLICE, call);
        } else {
            String houseNumber = data.getString("HouseNumber");
            android.database.Cursor cursor = null;
            // An XMPP id that is already given is used as is, without a lookup. Otherwise the
            // house number wins over the ContactID: a dial pad showing "0512_" is searched as
            // "0512".
            if (xmppId == null && houseNumber != null) {
                cursor = XmlHelper.contactDataDBHelper.getContactDataCursorByIDSearch(houseNumber.replace("_", ""));
            } else if (xmppId == null && contactID >= 0) {
                cursor = XmlHelper.contactDataDBHelper.getContactDataCursorById(contactID);
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // When the search matches several rows, the first one supplies both the
                    // ContactID and the XMPP id.
                    contactID = cursor.getInt(cursor.getColumnIndex(ContactData.COLUMN_ID));
                    xmppId = cursor.getString(cursor.getColumnIndex(ContactData.COLUMN_XMPP_ID));
                }
                cursor.close();
            }
            // With no match and no contactName, no call is sent and no screen opens.
            if (xmppId == null) {
                if (Debug) Log.e(TAG, "no contact for " + data);
                return;
            }
            // Only the user part before "@" is sent, with the ContactID found or given.
            call.putString("contactName", xmppId.contains("@") ? xmppId.substring(0, xmppId.indexOf("@")) : xmppId);
            call.putInt("ContactID", contactID);
            sendCommand(Command.XMPP_TALK_OUT, call);
        }
        // A nameInfo extra means the call came from the history page, which gets its own calling
        // screen (tag 24). Every other call uses the voice-only screen (tag 25), the one
        // onBackPressed and TALK_BUSY look for.
        if (data.containsKey("nameInfo")) {
            Callout_from_history_fragment historyFrag = new Callout_from_history_fragment();
            historyFrag.setHandler(mMainUIHandler);
            historyFrag.setContactName(data.getString("nameInfo"));
            historyFrag.setHouseNumber(contactID);
            historyFrag.setCalleeXmppID(xmppId);
            showOverlay(historyFrag, 24);
            return;
        }
        Callout_voice_only_fragment calloutFrag = new Callout_voice_only_fragment();
        calloutFrag.setHandler(mMainUIHandler);
        calloutFrag.setContactID(contactID);
        showOverlay(calloutFrag, 25);
    }

    private void showIncoming(Bundle data) {
        // Kept for TurnToTalking. The ring starts before the screen shows and stops on answer,
        // hang-up, or any other path through stopRing.
        talkingData = data;
        String callerID = data.getString("callerID", "");
        String machine = data.getString("machineType", "");
        startRing(R.raw.ringbell);
        // Door, building and (with G01VideoGuard) guard callers get the video screen (tag 43); any
        // other machine type, including none, gets the voice screen (tag 27).
        if (isVideoMachine(machine)) {
            IncommingWithVideoFragment incomingVideoFrag = new IncommingWithVideoFragment();
            incomingVideoFrag.setHandler(mMainUIHandler);
            incomingVideoFrag.setCallerID(callerID);
            // A missing videoStunPort reads as 0, the Bundle default for getInt.
            incomingVideoFrag.setIP(data.getString("videoStunIP"), data.getInt("videoStunPort"), data.getString("localIP"));
            showOverlay(incomingVideoFrag, 43);
        } else {
            IncomingTelecomFrag incomingFrag = new IncomingTelecomFrag();
            incomingFrag.setHandler(mMainUIHandler);
            incomingFrag.setCallerID(callerID);
            String incomingName = data.getString("incomingContactName");
            // A name sent with the call wins; otherwise contactName supplies the phonebook name or
            // the id's user part.
            incomingFrag.setCallerName(incomingName != null ? incomingName : contactName(callerID));
            showOverlay(incomingFrag, 27);
        }
    }

    private boolean isVideoMachine(String machine) {
        // && binds tighter than ||, so the G01VideoGuard setting gates only GUARD, and the door
        // and building types always count as video. machine must not be null; showIncoming passes
        // "" when the extra is absent.
        return machine.equals(SocketCommand.MachineTypeCode.DOOR.name()) ||
                machine.equals(SocketCommand.MachineTypeCode.BUILDING.name()) ||
                machine.equals(SocketCommand.MachineTypeCode.DOOR02.name()) ||
                machine.equals(SocketCommand.MachineTypeCode.DOOR02B.name()) ||
                machine.equals(SocketCommand.MachineTypeCode.DOOR02A.name()) ||
                machine.equals(SocketCommand.MachineTypeCode.DOOR05.name()) ||
                machine.equals(SocketCommand.MachineTypeCode.DOOR11C.name()) ||
                machine.equals(SocketCommand.MachineTypeCode.GUARD.name()) && MySettings.sharedInstance().getBoolean(MySettings.G01VideoGuard, false);
    }

    /**
     * The talking screen: with the door's picture (HaveVideo), with the guard's picture when the
     * guard answered a video call (CallGuardWithVideo, G01VideoGuard), else voice only.
     */
    private void showTalking(Bundle data) {
        // Stopping the ring and clearing the overlays first removes the incoming or calling screen
        // before the talking one is added.
        stopRing();
        removeOverlays();
        // CallGuardWithVideo is checked before HaveVideo, so a bundle with both shows the guard
        // screen (tag 38). HaveVideo gives tag 39, and everything else gives tag 28, the screen
        // that onBackPressed ends with EndCall.
        if (data.getBoolean("CallGuardWithVideo")) {
            CalloutWithVideoFragment guardFrag = new CalloutWithVideoFragment();
            guardFrag.setHandler(mMainUIHandler);
            guardFrag.setSystemStatus(systemStatus);
            guardFrag.setActivityContext(mActivityContext);
            guardFrag.setTalkingXmpp(data.getString("xmppAnswerID"));
            guardFrag.setCalleeName(data.getString("xmppAnswerer"));
            showOverlay(guardFrag, 38);
        } else if (data.getBoolean("HaveVideo")) {
            if (systemStatus != null) {
                // Only the door-video path sets TALK_TALKING_VIDEO here.
                systemStatus.setStatus(StatusTag.TALK_TALKING_VIDEO, 1);
            }
            TalkingWithVideoFragment talkingVideoFrag = new TalkingWithVideoFragment();
            talkingVideoFrag.setHandler(mMainUIHandler);
            talkingVideoFrag.setSystemStatus(systemStatus);
            talkingVideoFrag.setActivityContext(mActivityContext);
            talkingVideoFrag.setTalkingXmpp(data.getString("callerID"));
            showOverlay(talkingVideoFrag, 39);
        } else {
            TalkingFragment talkingFrag = new TalkingFragment();
            talkingFrag.setHandler(mMainUIHandler);
            talkingFrag.setActivityContext(mActivityContext);
            // isCaller is absent, and so false, for an answered incoming call; AnsweredCall sets
            // it true for this side's own call.
            talkingFrag.setCallerFlag(data.getBoolean("isCaller", false));
            talkingFrag.setBundle(data);
            showOverlay(talkingFrag, 28);
        }
    }

    /** Photos saved by the monitor, newest first, as PhotoAlbum_fragment lists them. */
    private ArrayList<File> loadPhotos() {
        mPhotos.clear();
        // listFiles gives null when the folder is missing, which leaves the list empty.
        // reverseOrder uses File.compareTo, so the files are ordered by path name, descending.
        File[] files = new File(getFilesDir(), "MonitorScreenShot").listFiles();
        if (files != null) {
            mPhotos.addAll(Arrays.asList(files));
            Collections.sort(mPhotos, Collections.<File>reverseOrder());
        }
        return mPhotos;
    }

    /** The device last picked on the monitor page, or null (XmppService then uses the door account). */
    private String lastMonitorXmpp() {
        String xmpp = MySettings.sharedInstance().getString(MySettings.currentMonitorXMPP);
        // An empty setting means no device was picked, and it becomes null.
        return xmpp.isEmpty() ? null : xmpp;
    }

    /**
     * Deletes the photo at index; the album and the full-screen photo (the one after it, or the
     * last) follow, and the full screen closes when no photo is left.
     */
    private void deletePhoto(int index) {
        // An index out of range deletes nothing, but the list is still reloaded and the screens
        // refreshed.
        if (index >= 0 && index < mPhotos.size()) {
            mPhotos.get(index).delete();
        }
        loadPhotos();
        // The album lives in MainFragment's child manager and is updated only when its view
        // exists.
        Fragment album = mainFrag != null ? mainFrag.getChildFragManager().findFragmentByTag(UIComm.FragmentTAG[41]) : null;
        if (album != null && album.getView() != null) {
            ((PhotoAlbum_fragment) album).setDeleteImageIndex(index);
            ((PhotoAlbum_fragment) album).notifyDataChange();
        }
        // The full-screen photo is an overlay of this activity, so it is found in the activity's
        // own manager.
        PhotoFullScreen_fragment fullFrag = (PhotoFullScreen_fragment) mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[42]);
        if (fullFrag == null) {
            return;
        }
        if (mPhotos.isEmpty()) {
            // With no photo left, the full screen is popped by its back-stack name.
            mFragmentManager.popBackStack(UIComm.FragmentTAG[42], FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        // Shows the photo now at the deleted position, or the new last one. For five photos,
        // deleting index 4 leaves four and gives min(4, 3) = 3; deleting index 1 keeps 1, the
        // photo that followed.
        int shown = Math.min(index, mPhotos.size() - 1);
        fullFrag.setImageResourceID(shown);
        fullFrag.convertFileToBitmap(shown);
        fullFrag.updatePhoto();
        fullFrag.updatePhotoInfo(shown);
    }

    /**
     * Old password, new password twice; empty fields and a confirmation that differs are caught
     * before XMPP_CHANGE_PASSWD goes to the CPMS.
     */
    private void showChangePasswordDialog() {
        View view = getLayoutInflater().inflate(R.layout.cpms_change_password_dialog, null);
        final EditText oldPasswd = (EditText) view.findViewById(R.id.old_passwd_edit);
        final EditText newPasswd = (EditText) view.findViewById(R.id.new_passwd_edit);
        final EditText newPasswdConfirm = (EditText) view.findViewById(R.id.new_passwd_confirm_edit);
        new AlertDialog.Builder(mActivityContext)
                .setTitle(R.string.change_password)
                .setView(view)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String oldText = oldPasswd.getText().toString();
                        String newText = newPasswd.getText().toString();
                        // Only the old and new fields are tested for empty; an empty confirmation
                        // fails only when it differs from the new password. The dialog closes
                        // after a toast as well, so the user must open it again.
                        if (oldText.isEmpty() || newText.isEmpty()) {
                            Toast.makeText(mActivityContext, R.string.dialog_edit_not_empty, Toast.LENGTH_SHORT).show();
                        } else if (!newText.equals(newPasswdConfirm.getText().toString())) {
                            Toast.makeText(mActivityContext, R.string.dialog_edit_passwd_is_different, Toast.LENGTH_SHORT).show();
                        } else {
                            Bundle data = new Bundle();
                            data.putString("oldPasswd", oldText);
                            data.putString("newPasswd", newText);
                            sendCommand(Command.XMPP_CHANGE_PASSWD, data);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Disarming asks for the account's password; a wrong one is refused and reported to the
     * gateway as a failed attempt.
     */
    private void showStopSafeModeDialog() {
        final EditText password = new EditText(mActivityContext);
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(mActivityContext)
                .setTitle(R.string.input_password)
                .setView(password)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is compared with the CPMSPassword kept in settings, which
                        // CHANGE_PASSWD_RESPONSE updates on an OK. On success the mode goes as
                        // SecurityModeCode.NONE in msg.obj, the trigger lists are reset and the
                        // stop page (tag 72) shows.
                        if (password.getText().toString().equals(MySettings.sharedInstance().getString(MySettings.CPMSPassword))) {
                            sendCommand(Command.XMPP_SECURITY_MODE, null, SocketCommand.SecurityModeCode.NONE);
                            MyFirebaseMessagingService.resetTrigger();
                            showSecurityPage(new SecurityStopSafeModeFragment(), 72);
                        } else {
                            // a wrong password while an alarm is on goes on record as such
                            sendCommand(triggeredDevices.isEmpty() ? Command.XMPP_SEND_STOP_SAFEMODE_FAIL_RECORD
                                    : Command.XMPP_SEND_TRIGGER_STOP_SAFEMODE_FAIL_RECORD, null);
                            Toast.makeText(mActivityContext, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** A security page of the home screen's content area (tag as MainFragment's), when shown. */
    private Fragment securityPage(int tag) {
        // Searches MainFragment's child manager, where showSecurityPage puts pages; the result is
        // null without a MainFragment or when the page is not visible.
        Fragment page = mainFrag == null ? null : mainFrag.getChildFragmentManager().findFragmentByTag(UIComm.FragmentTAG[tag]);
        return page != null && page.isVisible() ? page : null;
    }

    /** Shows a page in the home screen's content area under the security menu, back returning to the last one. */
    private void showSecurityPage(Fragment page, int tag) {
        if (mainFrag != null) {
            // The commit is not executed at once, so securityPage may not find the new page while
            // the same message is handled. Nothing happens without a MainFragment.
            mainFrag.getChildFragmentManager().beginTransaction().replace(R.id.fragmentframe, page, UIComm.FragmentTAG[tag])
                    .addToBackStack(UIComm.FragmentTAG[tag]).commitAllowingStateLoss();
        }
    }

    /**
     * Lays a gateway reply over the state kept so far (sensor maps key by key) and redraws the
     * overview and the sensor status when shown.
     */
    private void updateSecurity(JSONObject update) throws JSONException {
        // For example, kept {"DiDoName":{"1":"a","2":"b"}} and update {"DiDoName":{"2":"c"},"X":1}
        // give {"DiDoName":{"1":"a","2":"c"},"X":1}: object values merge id by id, and anything
        // else replaces the whole key.
        for (java.util.Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject known = securityInfo.optJSONObject(key);
            JSONObject value = update.optJSONObject(key);
            // The iterator is null unless both sides are objects, so the loop runs only for a
            // merge. known is the object stored in securityInfo and is changed in place.
            for (java.util.Iterator<String> ids = value != null && known != null ? value.keys() : null; ids != null && ids.hasNext(); ) {
                String id = ids.next();
                known.put(id, value.get(id));
            }
            // A new key, a non-object value, or a kept value that is not an object is stored
            // whole.
            if (known == null || value == null) {
                securityInfo.put(key, update.get(key));
            }
        }
        if (mainFrag != null) {
            // MainFragment gets this same object, which later merges keep changing.
            mainFrag.setSecurityInfo(securityInfo);
        }
        // Tag 6 is the overview and tag 64 the sensor status; each is redrawn only while it is
        // visible.
        if (securityPage(6) != null) {
            ((Security_fragment) securityPage(6)).UpdateScreen(securityInfo);
        }
        if (securityPage(64) != null) {
            ((SecurityStatusFragment) securityPage(64)).UpdateDeviceStatus(securityInfo);
        }
    }

    /** The CPMS's devices that take visitor codes (XMPP id to name), for the QR code page. */
    private void updateQRCodeDevices(String reply) throws JSONException {
        SocketCommand list = new SocketCommand();
        // A null reply parses nothing, and the two lists change only when the parsed deviceList is
        // non-null.
        if (reply != null) {
            list.parseJson(new JSONObject(reply));
        }
        if (mainFrag != null && list.deviceList != null) {
            // filled in place: the QR code page's spinner shows these very lists
            mainFrag.mQRCodeDeviceAddress.clear();
            mainFrag.mQRCodeDeviceName.clear();
            for (java.util.Iterator<String> ids = list.deviceList.keys(); ids.hasNext(); ) {
                String id = ids.next();
                mainFrag.mQRCodeDeviceAddress.add(id);
                mainFrag.mQRCodeDeviceName.add(list.deviceList.getString(id));
            }
        }
        // The visible QR code page is flagged whether or not the lists changed.
        if (securityPage(69) != null) {
            ((SecurityQRcodeFragment) securityPage(69)).deviceListUpdated = true;
        }
    }

    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connecting and reading each wait at most 5 s before an IOException, which propagates to
        // DownloadTask.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line;
            // Every line gets a '\n', so the text ends in one even when the body did not; the body
            // is decoded as UTF-8.
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * The CPMS's answer to CPMS_ASK_DOWNLOAD_INFO / CPMS_ASK_CONTACT: the contact file (into
     * filesDir/Contact, then ContactData.db) and the app configuration (kept as ParseConfig, its
     * keys written to the settings), each fetched again only when its modify date is new.
     */
    private class DownloadTask extends AsyncTask<Bundle, Void, Boolean> {

        /**
         * Runs on a worker thread. Each half runs only when its URL is given and its modify date
         * differs from the stored one. The date is stored only after that half succeeds, so a
         * failed download is tried again next time.
         */
        @Override
        protected Boolean doInBackground(Bundle... params) {
            Bundle data = params[0];
            MySettings settings = MySettings.sharedInstance();
            boolean configChanged = false;
            try {
                String contactURL = data.getString("ContactURL");
                String contactDate = data.getString("ContactModifyDate", "");
                // A missing ContactModifyDate reads as "" and is compared like any other date.
                if (contactURL != null && !contactDate.equals(settings.getString(MySettings.ContactModifyDate))) {
                    File folder = new File(getFilesDir(), "Contact");
                    folder.mkdirs();
                    // The file is written before the database is deleted and rebuilt from it.
                    try (FileOutputStream out = new FileOutputStream(new File(folder, "contact.xml"))) {
                        out.write(download(contactURL).getBytes("UTF-8"));
                    }
                    XmlHelper.contactDataDBHelper.deleteDatabase();
                    XmlHelper.readContactData(getApplicationContext());
                    settings.putString(MySettings.ContactURL, contactURL, true);
                    settings.putString(MySettings.ContactModifyDate, contactDate, true);
                }
                String configURL = data.getString("AppConfigURL");
                String configDate = data.getString("AppConfigModifyDate", "");
                if (configURL != null && !configDate.equals(settings.getString(MySettings.ConfigModifyDate))) {
                    String config = download(configURL);
                    JSONObject json = new JSONObject(config);
                    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = json.get(key);
                        // Booleans are stored as booleans; every other value, numbers and nested
                        // objects included, is stored as its toString text.
                        if (value instanceof Boolean) {
                            settings.putBoolean(key, (Boolean) value);
                        } else {
                            settings.putString(key, value.toString(), true);
                        }
                    }
                    // trim drops the '\n' that download appended.
                    settings.putString(MySettings.ParseConfig, config.trim(), true);
                    settings.putString(MySettings.ConfigURL, configURL, true);
                    settings.putString(MySettings.ConfigModifyDate, configDate, true);
                    configChanged = true;
                }
                // Reached only when neither half threw, so XMPP_LOGIN keeps asking for the
                // download info until one run completes. A failure in the contact half also skips
                // the config half.
                settings.putBoolean(MySettings.NeedAskContact, false);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            // True only when the config half finished; an update of the contacts alone returns
            // false.
            return configChanged;
        }

        @Override
        protected void onPostExecute(Boolean configChanged) {
            // Phonebook_Update also hides the home pages, so it goes only to a phonebook on screen
            Fragment phonebook = mainFrag != null && mainFrag.getChildFragManager() != null
                    ? mainFrag.getChildFragManager().findFragmentByTag(UIComm.FragmentTAG[31]) : null;
            if (phonebook != null && phonebook.isVisible()) {
                toMainFragment(UIComm.FragmentID.Phonebook_Update);
            }
            if (configChanged) {
                // the gateway and door accounts are read again, and the menus rebuilt
                MySettings.sharedInstance().putBoolean(MySettings.NeedRefreshButton, true);
                // The stored accounts are read again before the new login.
                sendCommand(Command.XMPP_RELOAD_SETTINGS, null);
                sendCommand(Command.XMPP_LOGIN, null);
                // only a shown index menu now, as MainFragment's own refreshes; other menus on their way home
                if (systemStatus != null && systemStatus.getStatus(StatusTag.INDEX_MENU) == 1) {
                    toMainFragment(UIComm.FragmentID.Button_Refresh_Index_Menu);
                }
            }
        }
    }

    /** Sets a lock's status (and its name, unless null) by its type, SBOX or DOOR, and hands the doors to MainFragment. */
    private void setYaleStatus(String type, String status, String name) {
        // An unseen type is appended with an empty name and status. A first "SBOX" report gets
        // position 0 and a later "DOOR" position 1; later reports update those positions.
        int index = yaleType.indexOf(type);
        if (index < 0) {
            yaleType.add(type);
            yaleName.add("");
            yaleStatus.add("");
            index = yaleType.size() - 1;
        }
        // A null name keeps the stored name; YaleLock_Page_Update and YALE_UNLOCK_NO_RESPONSE pass
        // null.
        if (name != null) {
            yaleName.set(index, name);
        }
        yaleStatus.set(index, status);
        if (mainFrag != null) {
            // MainFragment gets fresh arrays of all locks on each change.
            mainFrag.setYaleInfo(yaleName.toArray(new String[0]), yaleStatus.toArray(new String[0]), yaleType.toArray(new String[0]));
        }
    }

    /** Reads a device list of the gateway or the eHomeBox ({ID, Name, Status, EHomeDeviceType}) into the lists given. */
    private JSONArray readDevices(String json, ArrayList<String> name, ArrayList<Integer> status,
                                  ArrayList<Integer> type, ArrayList<String> id) {
        // Missing fields read as "" for strings and 0 for numbers. A string that is not a JSON
        // array returns an empty array with nothing added, and an error part way leaves the
        // devices read so far in the lists.
        JSONArray devices = new JSONArray();
        try {
            devices = new JSONArray(json);
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                name.add(device.optString("Name"));
                status.add(device.optInt("Status"));
                type.add(device.optInt("EHomeDeviceType"));
                id.add(device.optString("ID"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devices;
    }

    /** The SmartTalk devices with their three open/close timers, as setSmartTalkInfo takes them (type before ID). */
    private void showSmartTalkDevices(String json) {
        ArrayList<String> name = new ArrayList<>(), id = new ArrayList<>();
        ArrayList<Integer> status = new ArrayList<>(), type = new ArrayList<>();
        JSONArray devices = readDevices(json, name, status, type, id);
        // String.format fills the placeholder: "Open%s1" gives "OpenTime1" and "OpenEnable1".
        String[] slots = {"Open%s1", "Close%s1", "Open%s2", "Close%s2", "Open%s3", "Close%s3"};
        ArrayList<ArrayList<String>> times = new ArrayList<>();
        ArrayList<ArrayList<Integer>> enables = new ArrayList<>();
        for (String slot : slots) {
            ArrayList<String> time = new ArrayList<>();
            ArrayList<Integer> enable = new ArrayList<>();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                // There is one list per slot, with position i for device i; a missing time is null
                // and a missing enable is 0.
                time.add(device.optString(String.format(slot, "Time"), null));
                enable.add(device.optInt(String.format(slot, "Enable")));
            }
            times.add(time);
            enables.add(enable);
        }
        if (mainFrag != null) {
            // The lists go in slot order (open 1, close 1, open 2, close 2, open 3, close 3), each
            // time list before its enable list.
            mainFrag.setSmartTalkInfo(name, status, type, id, times.get(0), enables.get(0), times.get(1), enables.get(1),
                    times.get(2), enables.get(2), times.get(3), enables.get(3), times.get(4), enables.get(4), times.get(5), enables.get(5));
        }
        // Sent even without a MainFragment, in which case toMainFragment drops it.
        toMainFragment(UIComm.FragmentID.SmartHome_Update);
    }

    private void showEhomeBoxDevices(String json) {
        ArrayList<String> name = new ArrayList<>(), id = new ArrayList<>();
        ArrayList<Integer> status = new ArrayList<>(), type = new ArrayList<>();
        JSONArray devices = readDevices(json, name, status, type, id);
        if (mainFrag != null) {
            // The fragment gets both the raw array and the four lists read from it.
            mainFrag.setEhomeBoxDevice(devices);
            mainFrag.setEhomeBoxDeviceInfo(name, status, type, id);
        }
        toMainFragment(UIComm.FragmentID.EHomeBox_Update);
    }

    /**
     * The gateway's DI/DO status after a change: the water heater (DO4) on its visible page, and
     * as the light that the eHomeBox pages show.
     */
    private void showGatewayOutputs(String deviceStatus) {
        // With no MainFragment or no status there is nothing to update.
        if (mainFrag == null || deviceStatus == null) {
            return;
        }
        try {
            JSONObject info = new JSONObject(deviceStatus);
            SocketCommand recv = new SocketCommand();
            recv.parseJson(info);
            if (recv.didoStatus != null && recv.didoStatus.has("DO4")) {
                // DO4 1 shows as "ON" and any other number as "OFF"; a status without DO4 leaves
                // the light as it was.
                mainFrag.setWHeaterAsLightSwitchStatus(recv.didoStatus.getInt("DO4") == 1 ? "ON" : "OFF");
            }
            // Tags 55 and 76 both hold a WaterHeaterFragment, and each visible one gets the whole
            // status object.
            for (int tag : new int[] {55, 76}) {
                Fragment fragment = mainFrag.getChildFragManager().findFragmentByTag(UIComm.FragmentTAG[tag]);
                if (fragment != null && fragment.isVisible()) {
                    ((WaterHeaterFragment) fragment).setInformation(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back online after a time offline (XMPP_LOGIN is repeated every 10 s while online): the CPMS
     * is asked what came meanwhile once the offline messages have had 5 s to arrive.
     */
    private void askOfflineSummary() {
        if (!mXmppOnline) {
            MyFirebaseMessagingService.appContext = getApplicationContext();
            // Removing before reposting keeps a single pending count, so a second login within 5 s
            // restarts the wait instead of adding a second run.
            MyFirebaseMessagingService.waitOfflineHandler.removeCallbacks(MyFirebaseMessagingService.offlineCountDown);
            MyFirebaseMessagingService.waitOfflineHandler.postDelayed(MyFirebaseMessagingService.offlineCountDown, 5000);
        }
        mXmppOnline = true;
    }

    /** The missed calls, messages and alerts counted while the app was away; OK clears the counts. */
    private void showOfflineSummary() {
        int calls = MyFirebaseMessagingService.offlineMissedCall;
        int messages = MyFirebaseMessagingService.offlineMissedMessage;
        int alerts = MyFirebaseMessagingService.offlineMissedAlert;
        // The offline info on the home page refreshes even when every count is zero.
        toMainFragment(UIComm.FragmentID.Offline_Info_Refresh);
        // For example, 2 calls, 0 messages and 1 alert sum to 3, so the dialog shows those counts;
        // the counts clear only on OK.
        if (calls + messages + alerts > 0) {
            showNotifyDialog(R.string.offline_summery, getString(R.string.offline_summery_counts, calls, messages, alerts),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyFirebaseMessagingService.clearOfflineInfo();
                        }
                    });
        }
    }

    /** A security dialog; OK clears the triggers and their notification. */
    private void showTriggerDialog(int title, String text) {
        showNotifyDialog(title, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyFirebaseMessagingService.resetTrigger();
                MyFirebaseMessagingService.clearSecurityNotification();
            }
        });
    }

    private void showNotifyDialog(int title, String text, DialogInterface.OnClickListener onConfirm) {
        if (mNotifyDialog != null) {
            mNotifyDialog.dismiss();
        }
        // There is only a confirm button, so closing the dialog with back skips onConfirm and the
        // counts or triggers stay.
        mNotifyDialog = new AlertDialog.Builder(mActivityContext)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.confirm, onConfirm)
                .show();
    }

    /**
     * The screen that a notification's action means, by the notifyType that MyFirebaseMessagingService
     * and XmppService put on it; run once the home screen is up.
     */
    private void openNotification(Intent intent) {
        // The extras are read now and the switch is posted to the handler, so a launch intent is
        // handled after onCreate has returned.
        final String type = intent.getStringExtra("notifyType");
        final String deviceList = intent.getStringExtra("deviceList");
        // An intent without notifyType, such as a plain launch, does nothing.
        if (type == null) {
            return;
        }
        mMainUIHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case "offlineInfo":
                        MyFirebaseMessagingService.clearOfflineNotification();
                        showOfflineSummary();
                        break;
                    case "newMessage":
                        MyFirebaseMessagingService.clearMessageNotification();
                        toMainFragment(UIComm.FragmentID.Message_Web);
                        break;
                    case "callHistory":
                    case "doorbellNotify":
                        // the missed-call notification (123) and its count go with XMPP_CLEAN_NOTIFY
                        MyFirebaseMessagingService.cleanMissedCalls();
                        MyFirebaseMessagingService.clearDoorbellCallNotification();
                        sendCommand(Command.XMPP_CLEAN_NOTIFY, null);
                        toMainFragment(UIComm.FragmentID.CallHistory);
                        break;
                    case "normalTriggerDialog":
                        // deviceList comes from the notification's extras; when it is absent the
                        // dialog has no text.
                        showTriggerDialog(R.string.security_trigger, deviceList);
                        break;
                    case "sosDialog":
                        showTriggerDialog(R.string.sos, getString(R.string.receive_sos));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The page of one call record (a row of CallHistory_fragment, as its adapter holds it): its
     * name and unit, and the redial button.
     */
    public void showCallHistoryDial(Map<String, ?> record) {
        CallHistory_dial_fragment dialFrag = new CallHistory_dial_fragment();
        // The record's values are cast to String, so contactName, houseNumber and xmppID must be
        // Strings or null.
        dialFrag.setHandler(mMainUIHandler);
        dialFrag.setContactName((String) record.get("contactName"));
        dialFrag.setHouseNumber((String) record.get("houseNumber"));
        dialFrag.setXmppID((String) record.get("xmppID"));
        showOverlay(dialFrag, 33);
    }

    /** Opening the call history clears the missed-call count, its notification and notice icon. */
    private void clearMissedCallMarks() {
        MyFirebaseMessagingService.cleanMissedCalls();
        MyFirebaseMessagingService.clearCallHistoryNotification();
        if (systemStatus != null) {
            systemStatus.setStatus(StatusTag.OFFLINE_MISSED_CALL_NEW_TAG, 0);
        }
        // NeedRefreshButton is raised only when the new-call flag was on, so the menu is rebuilt
        // only when its notice changes.
        if (MySettings.sharedInstance().getBoolean(MySettings.offlineNewCallInfo)) {
            MySettings.sharedInstance().putBoolean(MySettings.offlineNewCallInfo, false);
            MySettings.sharedInstance().putBoolean(MySettings.NeedRefreshButton, true);
        }
    }

    /**
     * Routes the FragmentID ordinal in msg.what. Ids that MainFragment switches on go there as
     * they come; the others open a screen of this activity or become a Command of XmppService.
     */
    private class UIHandler extends Handler {

        /**
         * msg.what must be a valid FragmentID ordinal, because values()[msg.what] throws for any
         * other number. getData returns an empty Bundle when none was set, so data is never null,
         * and cases that add keys change this message's own bundle.
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            switch (UIComm.FragmentID.values()[msg.what]) {
                // ---- first run and login
                case Get_Domain: {
                    // Laid over the domain input screen, so back returns to it.
                    QRCode_scan_fragment qrFrag = new QRCode_scan_fragment();
                    qrFrag.setHandler(mMainUIHandler);
                    qrFrag.setContext(mActivityContext);
                    showOverlay(qrFrag, 58);
                    break;
                }
                case FirstTimeInfoSetting: {
                    // Replaces the first-run screen; the domain comes from CPMSServer and the
                    // building from the message, "" when absent.
                    IDInputFragment idInputFrag = new IDInputFragment();
                    idInputFrag.setHandler(mMainUIHandler);
                    idInputFrag.setContext(mActivityContext);
                    idInputFrag.setDomainName(MySettings.sharedInstance().getString(MySettings.CPMSServer));
                    idInputFrag.setBuildingName(data.getString("building", ""));
                    showScreen(idInputFrag, 53);
                    break;
                }
                case CreateXmppInfo: {
                    // xmppID is account@server as the CPMS gives it
                    String xmppID = data.getString("xmppID", "");
                    int at = xmppID.indexOf("@");
                    String account = at > 0 ? xmppID.substring(0, at) : xmppID;
                    String server = at > 0 ? xmppID.substring(at + 1) : "";
                    MySettings settings = MySettings.sharedInstance();
                    settings.putString(MySettings.CPMSAccount, data.getString("account", ""), true);
                    settings.putString(MySettings.CPMSPassword, data.getString("password", ""), true);
                    settings.putString(MySettings.CPMSDomain, data.getString("cpmsDomain", ""), true);
                    settings.putString(MySettings.UserNickname, data.getString("nickname", ""), true);
                    settings.putString(MySettings.buildingName, data.getString("buildingName", ""), true);
                    settings.putString(MySettings.XMPPAccount, account, true);
                    settings.putString(MySettings.XMPPPassWord, account, true);
                    settings.putString(MySettings.XMPPServer, server);
                    settings.putString(MySettings.domain, data.getString("domain", ""));
                    settings.putBoolean(MySettings.CPMSNeedResetPWD, data.getBoolean("needResetPwd"));
                    // The settings are written before both commands, so XmppService reads the new
                    // account on reload.
                    sendCommand(Command.XMPP_CREATE_LOGIN_INFO, null);
                    sendCommand(Command.XMPP_RELOAD_SETTINGS, null);
                    break;
                }
                case CPMS_Login_Success:
                    // Login is saved first, so a later start goes straight to the home screen.
                    MySettings.sharedInstance().putBoolean(MySettings.Login, true);
                    showMainFragment();
                    sendCommand(Command.XMPP_LOGIN, null);
                    // the CPMS login check, repeated by XmppService, starts again with the new account
                    sendCommand(Command.XMPP_CPMS_POLLING_RESTART, null);
                    break;
                case RestoreSettings:
                    MySettings.sharedInstance().restoreSetting();
                    // XmppService reads the emptied account, so it logs out and does not reconnect
                    sendCommand(Command.XMPP_RELOAD_SETTINGS, null);
                    // Cleared so that no message reaches the old home screen while the first-run
                    // screens show.
                    mainFrag = null;
                    showDomainInput();
                    break;
                case CPMS_Relogin: {
                    IDInputFragment idInputFrag = new IDInputFragment();
                    idInputFrag.setHandler(mMainUIHandler);
                    idInputFrag.setContext(mActivityContext);
                    idInputFrag.setDomainName(MySettings.sharedInstance().getString(MySettings.CPMSDomain));
                    idInputFrag.setBuildingName(MySettings.sharedInstance().getString(MySettings.buildingName));
                    idInputFrag.setAccount(MySettings.sharedInstance().getString(MySettings.CPMSAccount));
                    // Cleared as in RestoreSettings; the form opens filled with the stored domain,
                    // building and account.
                    mainFrag = null;
                    showScreen(idInputFrag, 53);
                    break;
                }
                case CPMS_ChangePassword:
                    showChangePasswordDialog();
                    break;
                case Save_settings:
                    // the account page saves and XmppService reads its settings again; then it logs in anew
                    toMainFragment(UIComm.FragmentID.Save_settings);
                    sendCommand(Command.XMPP_LOGIN, null);
                    break;

                // ---- calls
                case Callout_voice:
                case Callout_voice_history:
                    // While a call flow is running, Talking_Busy is posted back here and only a
                    // toast shows.
                    if (systemStatus != null && systemStatus.getStatus(StatusTag.TALK_FLOW_ONGOING) == 1) {
                        Message.obtain(mMainUIHandler, UIComm.FragmentID.Talking_Busy.ordinal()).sendToTarget();
                    } else {
                        callOut(data);
                    }
                    break;
                case Talking_Busy:
                    Toast.makeText(mActivityContext, resources.getString(R.string.talking_busy), Toast.LENGTH_SHORT).show();
                    break;
                case Cant_Block_Self:
                    Toast.makeText(mActivityContext, resources.getString(R.string.cant_block_self), Toast.LENGTH_SHORT).show();
                    break;
                case Quickdial_ID: {
                    QuickDailFragment quickDialFrag = new QuickDailFragment();
                    quickDialFrag.setHandler(mMainUIHandler);
                    showOverlay(quickDialFrag, 29);
                    break;
                }
                case Quickdial_Building_Floor: {
                    QuickDialBuildingFloorFragment floorFrag = new QuickDialBuildingFloorFragment();
                    floorFrag.setHandler(mMainUIHandler);
                    showOverlay(floorFrag, 30);
                    break;
                }
                case Search: {
                    AddressSearchFragment searchFrag = new AddressSearchFragment();
                    searchFrag.setHandler(mMainUIHandler);
                    showOverlay(searchFrag, 59);
                    break;
                }
                case SearchResult:
                    if (mainFrag != null) {
                        // The search values are set before the switch so the page can read them;
                        // missing keys become "".
                        mainFrag.setSearchBuildingNumber(data.getString("BuildingNumber", ""));
                        mainFrag.setSearchFloor(data.getString("Floor", ""));
                        mainFrag.setSearchID(data.getString("ID", ""));
                        mainFrag.switchFragmnetFrame(msg.what);
                    }
                    break;
                case UnitIDSearchResult:
                    if (mainFrag != null) {
                        mainFrag.setSearchID(data.getString("HouseNumber", ""));
                        mainFrag.switchFragmnetFrame(msg.what);
                    }
                    break;
                case Phonebook_dial: {
                    Phonebook_dial_fragment dialFrag = new Phonebook_dial_fragment();
                    dialFrag.setHandler(mMainUIHandler);
                    // A missing ContactID reads as 0, the getInt default.
                    dialFrag.setContactID(data.getInt("ContactID"));
                    showOverlay(dialFrag, 36);
                    break;
                }
                case Phonebook_unblock: {
                    Phonebook_unblock_fragment unblockFrag = new Phonebook_unblock_fragment();
                    unblockFrag.setHandler(mMainUIHandler);
                    unblockFrag.setContactID(data.getInt("ContactID"));
                    showOverlay(unblockFrag, 37);
                    break;
                }
                case SosButton:
                    // Nothing happens until setOpenButton has been called.
                    if (mOpenButton != null) {
                        mOpenButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case Incoming_voice:
                case Talk_Incoming_Call:
                    showIncoming(data);
                    break;
                case TurnToTalking: {
                    // the incoming screen answers: the talking screen of the call that rings
                    Bundle talk = new Bundle(talkingData != null ? talkingData : new Bundle());
                    // talk is a copy, so talkingData itself keeps the ringing call's extras. On a
                    // shared key the answer's value wins, and with no ringing call the answer's
                    // extras are used alone.
                    talk.putAll(data);
                    showTalking(talk);
                    break;
                }
                case AnsweredCall:
                    // the callee answered this side's call
                    data.putBoolean("isCaller", true);
                    // The message's own bundle gets isCaller, which showTalking passes to the
                    // voice talking screen.
                    showTalking(data);
                    break;
                case AnswerCall:
                    // posted by the talking screens once they show an incoming call
                    sendCommand(Command.XMPP_TALK_ANSWER_CALL, data);
                    stopRing();
                    break;
                case HangUpCall:
                    if (systemStatus != null && systemStatus.getStatus(StatusTag.TALK_INCOMING_VIDEO) == 1) {
                        // HasVideo is added only while TALK_INCOMING_VIDEO is 1; otherwise the
                        // bundle goes on as it came.
                        data.putBoolean("HasVideo", true);
                    }
                    sendCommand(Command.XMPP_TALK_HANGUP, data);
                    showEndCall();
                    break;
                case IgnoreCall:
                    // As with HangUpCall, ignoring also shows the end screen for two seconds.
                    sendCommand(Command.XMPP_TALK_HANGUP_IGNORE, data);
                    showEndCall();
                    break;
                case EndCall: {
                    // A new bundle with only these two keys; a missing HasVideo reads as false.
                    Bundle end = new Bundle();
                    end.putBoolean("IsMyEndCall", true);
                    end.putBoolean("HasVideo", data.getBoolean("HasVideo"));
                    sendCommand(Command.XMPP_TALK_END_TALKING, end);
                    showEndCall();
                    break;
                }
                case AnsweredHangUp:
                case AnsweredEndTalking:
                    showEndCall();
                    break;
                case HangUP_Lost_Focus:
                    // Only the ring stops; no end screen is shown.
                    sendCommand(Command.XMPP_HANGUP_LOST_FOCUS, data);
                    stopRing();
                    break;
                case Stop_Ringing:
                    stopRing();
                    break;
                case SpeakerON:
                    sendCommand(Command.TALK_SPEAKER_ON, data);
                    break;
                case SpeakerOff:
                    sendCommand(Command.TALK_SPEAKER_OFF, data);
                    break;
                case SetCallParam:
                    sendCommand(Command.XMPP_TALK_SET_PARAM, data);
                    break;
                case Opendoor_Videotalking:
                    sendCommand(Command.XMPP_OPENDOOR_VIDEOTALKING, data);
                    break;
                case CPMS_sos:
                    sendCommand(Command.XMPP_SOS, data);
                    break;
                case LetOutDoorCall:
                    sendCommand(Command.XMPP_LETOUTDOOR_CALL, data);
                    break;
                case Sbox_doorbell_handup:
                    // closeByXmpp is true when the XMPP side has already hung up (from
                    // SBOX_XMPP_CALLOUT_HANGUP below), so no hang-up is sent back; the ring and
                    // the overlays go either way.
                    if (!data.getBoolean("closeByXmpp", false)) {
                        sendCommand(Command.SBOX_XMPP_CALLOUT_HANGUP, data);
                    }
                    stopRing();
                    removeOverlays();
                    break;

                // ---- phonebook and call history
                case CallHistory:
                    // The missed-call marks are cleared before the page opens.
                    clearMissedCallMarks();
                    toMainFragment(UIComm.FragmentID.CallHistory);
                    break;

                // ---- monitor and photos
                case Monitor:
                    // Monitor_fragment asks for the monitor list itself; the last device picked is
                    // the one a new monitor page starts with and the one stopped from home.
                    if (mainFrag != null) {
                        // lastMonitorXmpp turns an empty setting into null.
                        mainFrag.setCurrentMonitorXmpp(lastMonitorXmpp());
                    }
                    toMainFragment(UIComm.FragmentID.Monitor);
                    break;
                case Security_Opendoor:
                    // Unlike Monitor, the raw setting goes on, so with no device picked the target
                    // is "".
                    data.putString("targetDevice", MySettings.sharedInstance().getString(MySettings.currentMonitorXMPP));
                    sendCommand(Command.XMPP_OPENDOOR, data);
                    break;
                case PhotoAlbum:
                case PhotoAlbum_Reload:
                    if (mainFrag != null) {
                        // Both ids reload the list into MainFragment, but only PhotoAlbum switches
                        // to the album, so PhotoAlbum_Reload refreshes without changing pages.
                        mainFrag.setPhotos(loadPhotos());
                        if (msg.what == UIComm.FragmentID.PhotoAlbum.ordinal()) {
                            mainFrag.switchFragmnetFrame(msg.what);
                        }
                    }
                    break;
                case PhotoFullScreen: {
                    PhotoFullScreen_fragment fullFrag = new PhotoFullScreen_fragment();
                    fullFrag.setHandler(mMainUIHandler);
                    fullFrag.setPhotoResource(mPhotos);
                    // INDEX is a position in mPhotos as the last loadPhotos left it; a missing
                    // INDEX reads as 0.
                    fullFrag.setImageResourceID(data.getInt("INDEX"));
                    showOverlay(fullFrag, 42);
                    break;
                }
                case PhotoFullScreen_Photo_Info: {
                    PhotoInfo_fragment infoFrag = new PhotoInfo_fragment();
                    infoFrag.setHandler(mMainUIHandler);
                    infoFrag.setPhotoResource(mPhotos);
                    infoFrag.setImageResourceID(data.getInt("INDEX"));
                    showOverlay(infoFrag, 13);
                    break;
                }
                case PhotoFullScreen_Delete_Photo: {
                    PhotoDelete_fragment deleteFrag = new PhotoDelete_fragment();
                    deleteFrag.setHandler(mMainUIHandler);
                    deleteFrag.setPhotoResource(mPhotos);
                    deleteFrag.setImageResourceID(data.getInt("INDEX"));
                    showOverlay(deleteFrag, 14);
                    break;
                }
                case PhotoFullScreen_Image_Deleted:
                    // A missing deleteIndex reads as 0.
                    deletePhoto(data.getInt("deleteIndex"));
                    break;
                case Notify_ScreenShot:
                    showOverlay(new SnapShotFragment(), 68);
                    break;

                // ---- security
                case Security_Home_Mode:
                    // The mode travels as the message's obj, not in a Bundle, and its page is
                    // shown under the security menu.
                    sendCommand(Command.XMPP_SECURITY_MODE, null, SocketCommand.SecurityModeCode.HOME);
                    showSecurityPage(new SecurityHomeModeFragment(), 70);
                    break;
                case Security_Away_Mode:
                    sendCommand(Command.XMPP_SECURITY_MODE, null, SocketCommand.SecurityModeCode.LEAVE);
                    showSecurityPage(new SecurityAwayModeFragment(), 71);
                    break;
                case Security_Stop_Safe_Mode_Passwd_Check:
                    showStopSafeModeDialog();
                    break;
                case SecurityRecord_Query:
                    sendCommand(Command.XMPP_SECURITY_RECORD, null);
                    toMainFragment(UIComm.FragmentID.Security_Trigger_Goto_Record);
                    break;
                case Security_DIDO_Detection:
                    sendCommand(Command.XMPP_DIDO_DETECTION, data);
                    break;
                case Security_Send_Home_Setting:
                    // Home and away settings share one command, and only the securityMode text,
                    // "Home" or "Leave", tells them apart.
                    data.putString("securityMode", "Home");
                    sendCommand(Command.XMPP_SEND_DI_SETTING, data);
                    break;
                case Security_Send_Away_Setting:
                    data.putString("securityMode", "Leave");
                    sendCommand(Command.XMPP_SEND_DI_SETTING, data);
                    break;
                case Save_Toast:
                    Toast.makeText(mActivityContext, resources.getString(R.string.save_toast), Toast.LENGTH_SHORT).show();
                    break;
                case Cancel_Toast:
                    Toast.makeText(mActivityContext, resources.getString(R.string.cancel_toast), Toast.LENGTH_SHORT).show();
                    break;
                case Security_No_Save_Alert:
                case Leave_Warning:
                    Toast.makeText(mActivityContext, resources.getString(R.string.security_no_save_alert), Toast.LENGTH_SHORT).show();
                    break;
                case Security_Info_Not_Get:
                    Toast.makeText(mActivityContext, resources.getString(R.string.security_info_not_get), Toast.LENGTH_SHORT).show();
                    break;
                case SecurityQRC_GetDevice:
                    sendCommand(Command.SECURITY_GET_QRCOD_DEVICELIST, null);
                    break;
                case Security_Ask_CPMS_QRCode:
                    sendCommand(Command.SECURITY_ASK_CPMS_QRCODE, data);
                    break;
                case Security_Add_QRCode:
                case Security_delete_QRCode:
                    // Nothing is sent without a code or while the QR page is not visible. Add
                    // sends the code and delete sends "", and sentQRCode keeps that value for the
                    // SECURITY_GENERATE_QRCODE_ACK report.
                    if (!SecurityQRcodeFragment.QRCodeContent.isEmpty() && securityPage(69) != null) {
                        sentQRCode = msg.what == UIComm.FragmentID.Security_Add_QRCode.ordinal() ? SecurityQRcodeFragment.QRCodeContent : "";
                        Bundle qrCode = new Bundle();
                        qrCode.putString("sendAddress", ((SecurityQRcodeFragment) securityPage(69)).getCurrentDeviceAddress());
                        qrCode.putString("QRCode", sentQRCode);
                        sendCommand(Command.SECURITY_SEND_QRCODE_TO_CPMS, qrCode);
                    }
                    break;

                // ---- smart home, locks, gas, elevator
                case EHome_Ask_DI_Status:
                    sendCommand(Command.XMPP_EHOME_ASK_STATUS, null);
                    break;
                case Button_Refresh_SmartHome:
                    if (mainFrag != null) {
                        // arg1 carries the index; the EHOME acks in MyReceiver send 1.
                        mainFrag.seteHomeButtonIndex(msg.arg1);
                        mainFrag.switchFragmnetFrame(msg.what);
                    }
                    break;
                case Wait_Config:
                    Toast.makeText(mActivityContext, resources.getString(R.string.wait_config), Toast.LENGTH_SHORT).show();
                    break;
                case Ask_YaleLock_Status:
                    // the page opens with the doors known so far; each answer updates it
                    if (mainFrag != null) {
                        // The arrays are set before the page switch, so the page opens with the
                        // locks known so far; the status request and the polling follow.
                        mainFrag.setYaleInfo(yaleName.toArray(new String[0]), yaleStatus.toArray(new String[0]), yaleType.toArray(new String[0]));
                    }
                    toMainFragment(UIComm.FragmentID.YaleLock);
                    sendCommand(Command.XMPP_ASK_YALELOCK_STATUS, null);
                    sendCommand(Command.XMPP_START_YALE_POLLING, null);
                    break;
                case YaleLock_Page_Update:
                    setYaleStatus(data.getString("doorType", ""), data.getString("doorStatus", ""), null);
                    if (mainFrag != null) {
                        // setYaleStatus has just added any unseen type, so indexOf finds it.
                        mainFrag.setYaleUpdatePosition(yaleType.indexOf(data.getString("doorType", "")));
                        mainFrag.setYaleUpdateString(data.getString("doorStatus", ""));
                        mainFrag.setHideText(false);
                    }
                    // Both updates go out: one for the list and one for the page of the changed
                    // lock.
                    toMainFragment(UIComm.FragmentID.YaleLock_Update);
                    toMainFragment(UIComm.FragmentID.YaleLock_Page_Update);
                    break;
                case Ask_SmartHome_Status:
                    toMainFragment(UIComm.FragmentID.SmartHome);
                    sendCommand(Command.XMPP_ASK_SMARTHOME_STATUS, null);
                    sendCommand(Command.XMPP_START_SMARTHOME_POLLING, null);
                    break;
                case Ask_EhomeBoxDevice_status:
                    toMainFragment(UIComm.FragmentID.EHomeBox);
                    sendCommand(Command.XMPP_GET_EHOMEBOX_STATUS, null);
                    break;
                case Ask_Smart_Meter_Status:
                    toMainFragment(UIComm.FragmentID.Smart_Meter);
                    // arg1 1: read the meter (2 and 3 switch it on and off)
                    if (XmppService.mCommandHandler != null) {
                        // Message.obtain is used directly because sendCommand sets no arg1.
                        Message.obtain(XmppService.mCommandHandler, Command.XMPP_GET_SMART_METER_STATUS.ordinal(), 1, 0).sendToTarget();
                    }
                    break;
                case SceneSetting_page:
                    if (mainFrag != null) {
                        // A missing id reads as 0.
                        mainFrag.setEhomeDeviceDataList(data.getLong("dataListID", 0));
                        mainFrag.switchFragmnetFrame(msg.what);
                    }
                    sendCommand(Command.XMPP_GET_EHOMEBOX_STATUS, null);
                    break;
                case ScheduleSetting_page:
                    if (mainFrag != null) {
                        mainFrag.setEhomeDeviceScheduleDataList(data.getLong("scheduleDataListID", 0));
                        if (msg.obj != null) {
                            // msg.obj must be a List of ScheduleData; the cast checks only that it
                            // is a List.
                            mainFrag.setEhomeDeviceScheduleData((java.util.List<ScheduleData>) msg.obj);
                        }
                        mainFrag.switchFragmnetFrame(msg.what);
                    }
                    sendCommand(Command.XMPP_GET_EHOMEBOX_STATUS, null);
                    break;
                case SetEhomeBoxDeviceStatus:
                    // The Bundle and obj go to XmppService unchanged.
                    sendCommand(Command.XMPP_SET_EHOMEBOX_STATUS, data, msg.obj);
                    break;
                case Water_Heater_Switch:
                    // {"DO4": 0|1}, an output of the home gateway
                    sendCommand(Command.XMPP_UPDATE_DIDO_STATUS, data, msg.obj);
                    break;
                case GetEhomeBoxSchedule:
                    sendCommand(Command.XMPP_GET_EHOMEBOX_SCHEDULE, data);
                    break;
                case SetEhomeBoxSchedule:
                    sendCommand(Command.XMPP_SET_EHOMEBOX_SCHEDULE, data, msg.obj);
                    break;
                case DeleteEhomeSchedule:
                    sendCommand(Command.XMPP_DELETE_EHOMEBOX_SCHEDULE, data, msg.obj);
                    break;
                case Elevator_call:
                    sendCommand(Command.XMPP_CALL_ELEVATOR, data);
                    break;
                case OneShot_call:
                    sendCommand(Command.XMPP_ONESHOT_PRESSED, data);
                    break;
                case set_gas_status:
                    sendCommand(Command.SBOX_XMPP_SET_GAS_VALVE_STATUS, data);
                    break;
                case Gas_Valve_control:
                    toMainFragment(UIComm.FragmentID.Gas_Valve_control);
                    sendCommand(Command.SBOX_XMPP_GET_GAS_VALVE_STATUS, null);
                    break;
                case Gas_Ctrl_Msg_confirm:
                    // The gas message overlay closes together with its ring.
                    stopRing();
                    removeOverlays();
                    break;
                case SBOX_DISCONNECTED:
                    Toast.makeText(mActivityContext, resources.getString(R.string.sbox_disconnect), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    // Ids listed in MAIN_FRAGMENT_CASES go to MainFragment, or nowhere when there
                    // is none; any other id is dropped.
                    if (Arrays.binarySearch(MAIN_FRAGMENT_CASES, msg.what) >= 0) {
                        if (mainFrag != null) {
                            mainFrag.switchFragmnetFrame(msg.what);
                        }
                    } else if (Debug) {
                        Log.e(TAG, "no route for " + UIComm.FragmentID.values()[msg.what]);
                    }
                    break;
            }
        }
    }

    /**
     * Turns the broadcasts of the services into the messages of the handler above.
     */
    private class MyReceiver extends BroadcastReceiver {

        /**
         * Every action handled here must also be added in registerBroadcast, or its case never
         * runs. A broadcast without extras gets an empty Bundle, so the getString defaults below
         * apply.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            Message msg;

            switch (action) {
                case "GET_MAINUI_HANDLER": {
                    // The domain input (tag 52) gets this activity's handler again, if that screen
                    // exists.
                    Fragment fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[52]);
                    if (fragment != null) {
                        ((DomainInputSelectFragment) fragment).setHandler(mMainUIHandler);
                    }
                    break;
                }
                case "XMPP_LOGIN":
                    toMainFragment(UIComm.FragmentID.XMPP_Online);
                    askOfflineSummary();
                    // NeedAskContact stays true until a DownloadTask completes, so each login asks
                    // again until then.
                    if (MySettings.sharedInstance().getBoolean(MySettings.NeedAskContact, true)) {
                        sendCommand(Command.XMPP_ASK_DOWNLOAD_INFO, null);
                    }
                    String token = MySettings.sharedInstance().getString(MySettings.token);
                    // The token is sent on every login while it is non-empty and NeedUpdateToken
                    // is true; XMPP_REGISTER_OK below clears the flag.
                    if (!token.isEmpty() && MySettings.sharedInstance().getBoolean(MySettings.NeedUpdateToken, true)) {
                        Bundle tokenData = new Bundle();
                        tokenData.putString("token", token);
                        tokenData.putString("CPMSAccount", MySettings.sharedInstance().getString(MySettings.CPMSAccount));
                        sendCommand(Command.XMPP_REGISTER_TOKEN, tokenData);
                    }
                    break;
                case "XMPP_OFFLINE":
                    mXmppOnline = false;
                    if (mainFrag != null) {
                        // The reason is set before the offline page reads it.
                        mainFrag.setXmppDisconnectReason(data.getString("reason", ""));
                    }
                    toMainFragment(UIComm.FragmentID.XMPP_Offline);
                    break;
                case "CPMS_CHECK_FAIL":
                case "CPMS_NETWORK_FAIL":
                    toMainFragment(UIComm.FragmentID.CPMS_Offline);
                    break;
                case "REFRESH_SETTING_BUTTON_MENU":
                    // The flag is raised before the refresh so that MainFragment rebuilds the
                    // menu.
                    MySettings.sharedInstance().putBoolean(MySettings.NeedRefreshButton, true);
                    toMainFragment(UIComm.FragmentID.Button_Refresh_Index_Menu);
                    break;
                case "CPMS_NEW_MESSAGE":
                    toMainFragment(UIComm.FragmentID.CPMS_New_Message);
                    break;
                case "SHOW_OFFLINE_SUMMERY":
                    showOfflineSummary();
                    break;
                case "UPDATE_LOCATION":
                    toMainFragment(UIComm.FragmentID.Location_Update);
                    break;
                case "UPDATE_CALLHISTORY":
                    toMainFragment(UIComm.FragmentID.Update_CallHistory);
                    break;
                case "DOWNLOAD_CONTACT":
                case "DOWNLOAD_CONTACT_OLD":
                    // The broadcast's extras, with ContactURL, AppConfigURL and their modify
                    // dates, go whole to a new task each time.
                    new DownloadTask().execute(data);
                    break;
                case "XMPP_REGISTER_OK":
                    MySettings.sharedInstance().putBoolean(MySettings.NeedUpdateToken, false);
                    break;
                case "XMPP_REGISTER_FAIL":
                    Toast.makeText(mActivityContext, data.getString("xmppRegisterFailComment", ""), Toast.LENGTH_SHORT).show();
                    break;
                case "CHANGE_PASSWD_RESPONSE":
                    // The stored password changes only on an "OK" ack; the stop-safe-mode dialog
                    // checks against it.
                    if ("OK".equals(data.getString("ack"))) {
                        MySettings.sharedInstance().putString(MySettings.CPMSPassword, data.getString("newPassword", ""), true);
                        MySettings.sharedInstance().putBoolean(MySettings.CPMSNeedResetPWD, false);
                        MySettings.sharedInstance().putBoolean(MySettings.NeedRefreshButton, true);
                        Toast.makeText(mActivityContext, resources.getString(R.string.passwd_changed_alert), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivityContext, resources.getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "TALK_INCOMING_CALL":
                    // Passed through the handler so the call screens are chosen there.
                    msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Talk_Incoming_Call.ordinal());
                    msg.setData(data);
                    msg.sendToTarget();
                    break;
                case "TALK_CALL_ANSWERED":
                    msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.AnsweredCall.ordinal());
                    msg.setData(data);
                    msg.sendToTarget();
                    break;
                case "ANSWERED_TALK_HANGUP":
                case "CALLOUT_AUTO_HANGUP":
                case "TALK_TIMEUP":
                    Message.obtain(mMainUIHandler, UIComm.FragmentID.AnsweredHangUp.ordinal()).sendToTarget();
                    break;
                case "TALK_END_TALKING":
                    Message.obtain(mMainUIHandler, UIComm.FragmentID.AnsweredEndTalking.ordinal()).sendToTarget();
                    break;
                case "TALK_BUSY": {
                    // The voice-only calling screen (tag 25) in the activity's manager; nothing
                    // happens when it is gone.
                    Fragment fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[25]);
                    if (fragment != null) {
                        ((Callout_voice_only_fragment) fragment).setBusyInfo(data.getString("busyDevice", ""));
                    }
                    break;
                }
                case "TALK_FORWARDING": {
                    Fragment fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[25]);
                    if (fragment != null) {
                        ((Callout_voice_only_fragment) fragment).setTransferInfo();
                    }
                    // A copy of the extras with isForwarding added goes out as a guard call.
                    Bundle forward = new Bundle(data);
                    forward.putBoolean("isForwarding", true);
                    sendCommand(Command.XMPP_CALL_TO_POLICE, forward);
                    break;
                }
                case "SBOX_UI_CALL_INCOMING": {
                    Doorbell_rings_fragment doorbellFrag = new Doorbell_rings_fragment();
                    doorbellFrag.setHandler(mMainUIHandler);
                    doorbellFrag.setCallerName(data.getString("incomingContactName", ""));
                    // The ring starts before the doorbell screen (tag 51) shows, and
                    // Sbox_doorbell_handup stops it.
                    startRing(R.raw.ringbell);
                    showOverlay(doorbellFrag, 51);
                    break;
                }
                case "SBOX_XMPP_CALLOUT_HANGUP":
                    msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Sbox_doorbell_handup.ordinal());
                    Bundle close = new Bundle();
                    // closeByXmpp keeps the handler from sending the hang-up back.
                    close.putBoolean("closeByXmpp", true);
                    msg.setData(close);
                    msg.sendToTarget();
                    break;
                case "NOTIFY_CALLHISTORY":
                    // back through the missed-call notification: the call history, as its button opens it
                    Message.obtain(mMainUIHandler, UIComm.FragmentID.CallHistory.ordinal(), 0, 0).sendToTarget();
                    break;
                case "MONITOR_AUTO_STOP":
                    if (mainFrag != null) {
                        // The stopped device is the last one picked, or null when none was.
                        mainFrag.setStopMonitorXmpp(lastMonitorXmpp());
                    }
                    toMainFragment(UIComm.FragmentID.Monitor_Stop);
                    Toast.makeText(mActivityContext, resources.getString(R.string.monitor_timeup), Toast.LENGTH_SHORT).show();
                    break;
                case "MONITOR_LIST":
                    // Overwritten by every list, including the one USE_OLD_DEVICELIST sends back,
                    // which this receiver also gets.
                    mMonitorList = data.getString("monitorList");
                    break;
                case "USE_OLD_DEVICELIST":
                    // the CPMS did not answer: the monitor page gets the list it had before
                    if (mMonitorList != null) {
                        // The kept list goes out as a new MONITOR_LIST broadcast; nothing is sent
                        // before a first list has come.
                        Intent oldList = new Intent("MONITOR_LIST");
                        oldList.putExtra("monitorList", mMonitorList);
                        sendBroadcast(oldList);
                    }
                    break;
                case "OPEN_DOOR":
                    Toast.makeText(mActivityContext, resources.getString(data.getBoolean("doorOpen")
                            ? R.string.unlocked : R.string.door_not_opened), Toast.LENGTH_SHORT).show();
                    break;
                case "UPDATE_SECURITY":
                case "UPDATE_SECURITY_MODE":
                case "SECURITY_TRIGGER":
                case "SECURITY_UPDATE_STATUS":
                case "SECURITY_UPDATE_NAME":
                    try {
                        // A missing DeviceStatus parses as an empty object, which changes nothing
                        // but still redraws.
                        JSONObject update = new JSONObject(data.getString("DeviceStatus", "{}"));
                        updateSecurity(update);
                        if (action.equals("SECURITY_TRIGGER")) {
                            // on the list the push service also keeps, by id and with the name it shows
                            String id = update.optString(SocketCommand.Tag.TriggerDiDoID.name());
                            // The name comes from the merged state, so an unknown id shows as the
                            // id itself, and a missing TriggerDiDoID is recorded as "".
                            JSONObject names = securityInfo.optJSONObject(SocketCommand.Tag.DiDoName.name());
                            triggeredDevices.put(id, true);
                            MyFirebaseMessagingService.triggeredDevicesName.put(id, names != null ? names.optString(id, id) : id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even when parsing above failed, with the raw status text.
                    if (action.equals("SECURITY_UPDATE_STATUS")) {
                        // the water heater pages and the light status follow the gateway's outputs
                        showGatewayOutputs(data.getString("DeviceStatus"));
                    }
                    break;
                case "SECURITY_OFFLINE":
                    toMainFragment(UIComm.FragmentID.Security_Update);
                    break;
                case "SECURITY_RECORD":
                    // Set before the page switch so the record page reads it.
                    if (mainFrag != null) {
                        mainFrag.setSecurityRecordString(data.getString("securityRecord", ""));
                    }
                    toMainFragment(UIComm.FragmentID.Security_Record_Update);
                    break;
                case "DIDO_RESPONSE":
                    if (mainFrag != null) {
                        mainFrag.setDIDOSettingInfo(data.getString("data", ""));
                    }
                    toMainFragment(UIComm.FragmentID.Security_Mode_Setting);
                    break;
                case "SECURITY_QRCODE_DEVICE_LIST":
                case "SECURITY_OLD_DEVICE_LIST":
                    try {
                        updateQRCodeDevices(data.getString("QRCDeviceList"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case "SECURITY_ASK_CPMS_QRCODE_ACK":
                case "SECURITY_GENERATE_QRCODE_ACK":
                case "SECURITY_QRCODE_TIMEOUT":
                    // ACK comes as text and is parsed, with "3" when absent. The generate ack
                    // reports the code this side sent; the others report the QRCode extra.
                    if (securityPage(69) != null) {
                        ((SecurityQRcodeFragment) securityPage(69)).processAck(Integer.parseInt(data.getString("ACK", "3")),
                                action.equals("SECURITY_GENERATE_QRCODE_ACK") ? sentQRCode : data.getString("QRCode", ""));
                    }
                    break;
                case "YALE_STATUS_UPDATE":
                    setYaleStatus(data.getString("doorType", ""), data.getString("doorStatus", ""), data.getString("doorName", ""));
                    toMainFragment(UIComm.FragmentID.YaleLock_Update);
                    break;
                case "YALE_UNLOCK_NO_RESPONSE":
                    // no answer within 10 s of an unlock: the lock is offline (the lock page tells
                    // the user itself), and no later update shows it unlocking again
                    if (yaleType.contains(data.getString("doorType", ""))) {
                        // Only for known types: the status is cleared and the name is kept.
                        setYaleStatus(data.getString("doorType", ""), "", null);
                    }
                    break;
                case "SMART_TALK_UPDATE":
                    // "[]" when absent, giving no devices.
                    showSmartTalkDevices(data.getString("deviceStatus", "[]"));
                    break;
                case "EHOME_GET_ACK":
                case "EHOME_WAIT_ACK_TIMEOUT":
                    // the smart-home menu, whether or not the gateway answered
                    msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                    // arg1 is 1 for both the ack and the timeout.
                    msg.arg1 = 1;
                    msg.sendToTarget();
                    break;
                case "GET_EHOMEBOX_DEVICE_ACK":
                    showEhomeBoxDevices(data.getString("EhomeBoxDeviceStatus", "[]"));
                    break;
                case "GET_SMART_METER_RESPONSE":
                    try {
                        if (mainFrag != null) {
                            String info = data.getString("info");
                            // A missing info goes as null, and the update page switches even when
                            // parsing failed.
                            mainFrag.setSmartMeterInfo(info != null ? new JSONObject(info) : null,
                                    data.getString("Message", ""), data.getString("Result", ""));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    toMainFragment(UIComm.FragmentID.Smart_Meter_Update);
                    break;
                case "GET_EHOMEBOX_SCHEDULE":
                    try {
                        if (mainFrag != null) {
                            // The schedule list is "[]" when absent.
                            mainFrag.setEhomeboxSchedule(new JSONArray(data.getString("scheduleList", "[]")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    toMainFragment(UIComm.FragmentID.Ehome_Schedule_Update);
                    break;
                case "SET_EHOME_SCHEDULE":
                case "DELETE_EHOME_SCHEDULE":
                    // the devices the box took the schedule for, or removed it from
                    try {
                        if (mainFrag != null) {
                            // scheduleIDList is used when present, else deleteScheduleIDList, else
                            // "[]"; a missing timestamp reads as 0.
                            mainFrag.setScheduleResult(new JSONArray(data.getString("scheduleIDList", data.getString("deleteScheduleIDList", "[]"))));
                            mainFrag.setScheduleTimestampResult(data.getLong("scheduleTimeStamp"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    toMainFragment(UIComm.FragmentID.Ehome_Schedule_Result);
                    break;
                case "ELEVATOR_CALL":
                case "ONE_SHOT_PRESSED":
                    // A missing ack reads as false and shows the failure text.
                    Toast.makeText(mActivityContext, resources.getString(data.getBoolean("ack") ? R.string.result_success : R.string.result_failure), Toast.LENGTH_SHORT).show();
                    break;
                case "GAS_VALVE_STATUS":
                    if (mainFrag != null) {
                        // Tag 81 lives in MainFragment's child manager and is updated only while
                        // visible; a missing status reads as 0.
                        Fragment gasFrag = mainFrag.getChildFragManager().findFragmentByTag(UIComm.FragmentTAG[81]);
                        if (gasFrag != null && gasFrag.isVisible()) {
                            ((GasValveControlFragment) gasFrag).UpdateDeviceStatus(data.getInt("status"));
                        }
                    }
                    break;
                case "GAS_CTRL_MSG_ACK":
                    // during a call or an alarm the message is only shown as a toast
                    if (data.getBoolean("toast")) {
                        Toast.makeText(mActivityContext, data.getString("msg", ""), Toast.LENGTH_LONG).show();
                    }
                    break;
                case "GAS_CTRL_MSG_RINGING": {
                    // A stop request only silences the ring and leaves any message screen that is
                    // shown.
                    if (data.getBoolean("stopRing", false)) {
                        stopRing();
                        break;
                    }
                    GasCtrlMessageFragment gasFrag = new GasCtrlMessageFragment();
                    gasFrag.setHandler(mMainUIHandler);
                    gasFrag.setMsgID(data.getString("id", ""));
                    // The gas alarm loops until stopRing runs, for example through
                    // Gas_Ctrl_Msg_confirm.
                    startRing(R.raw.alarm_gas);
                    showOverlay(gasFrag, 65);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void registerBroadcast() {
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        // first run, login and settings
        filter.addAction("GET_MAINUI_HANDLER");
        filter.addAction("XMPP_LOGIN");
        filter.addAction("XMPP_OFFLINE");
        filter.addAction("CPMS_CHECK_FAIL");
        filter.addAction("CPMS_NETWORK_FAIL");
        filter.addAction("REFRESH_SETTING_BUTTON_MENU");
        filter.addAction("CHANGE_PASSWD_RESPONSE");
        filter.addAction("XMPP_REGISTER_OK");
        filter.addAction("XMPP_REGISTER_FAIL");
        filter.addAction("DOWNLOAD_CONTACT");
        filter.addAction("DOWNLOAD_CONTACT_OLD");
        filter.addAction("UPDATE_LOCATION");
        // calls
        filter.addAction("UPDATE_CALLHISTORY");
        filter.addAction("TALK_INCOMING_CALL");
        filter.addAction("TALK_CALL_ANSWERED");
        filter.addAction("ANSWERED_TALK_HANGUP");
        filter.addAction("CALLOUT_AUTO_HANGUP");
        filter.addAction("TALK_TIMEUP");
        filter.addAction("TALK_END_TALKING");
        filter.addAction("TALK_BUSY");
        filter.addAction("TALK_FORWARDING");
        filter.addAction("SBOX_UI_CALL_INCOMING");
        filter.addAction("SBOX_XMPP_CALLOUT_HANGUP");
        // phonebook and call history
        filter.addAction("NOTIFY_CALLHISTORY");
        // monitor and photos
        filter.addAction("MONITOR_AUTO_STOP");
        filter.addAction("MONITOR_LIST");
        filter.addAction("USE_OLD_DEVICELIST");
        filter.addAction("OPEN_DOOR");
        // security
        filter.addAction("UPDATE_SECURITY");
        filter.addAction("UPDATE_SECURITY_MODE");
        filter.addAction("SECURITY_TRIGGER");
        filter.addAction("SECURITY_RECORD");
        filter.addAction("DIDO_RESPONSE");
        filter.addAction("SECURITY_UPDATE_STATUS");
        filter.addAction("SECURITY_UPDATE_NAME");
        filter.addAction("SECURITY_OFFLINE");
        filter.addAction("SECURITY_QRCODE_DEVICE_LIST");
        filter.addAction("SECURITY_OLD_DEVICE_LIST");
        filter.addAction("SECURITY_ASK_CPMS_QRCODE_ACK");
        filter.addAction("SECURITY_GENERATE_QRCODE_ACK");
        filter.addAction("SECURITY_QRCODE_TIMEOUT");
        // smart home, locks, gas, elevator
        filter.addAction("YALE_STATUS_UPDATE");
        filter.addAction("YALE_UNLOCK_NO_RESPONSE");
        filter.addAction("SMART_TALK_UPDATE");
        filter.addAction("EHOME_GET_ACK");
        filter.addAction("EHOME_WAIT_ACK_TIMEOUT");
        filter.addAction("GET_EHOMEBOX_DEVICE_ACK");
        filter.addAction("GET_SMART_METER_RESPONSE");
        filter.addAction("GET_EHOMEBOX_SCHEDULE");
        filter.addAction("SET_EHOME_SCHEDULE");
        filter.addAction("DELETE_EHOME_SCHEDULE");
        filter.addAction("ELEVATOR_CALL");
        filter.addAction("ONE_SHOT_PRESSED");
        filter.addAction("GAS_VALVE_STATUS");
        filter.addAction("GAS_CTRL_MSG_ACK");
        filter.addAction("GAS_CTRL_MSG_RINGING");
        // messages
        filter.addAction("CPMS_NEW_MESSAGE");
        filter.addAction("SHOW_OFFLINE_SUMMERY");
        // From API 33 the receiver is registered as not exported, so other apps' broadcasts do not
        // reach it; earlier versions register without the flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onBackPressed() {
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            // A visible voice-only calling screen (tag 25) hangs up and a visible talking screen
            // (tag 28) ends the call, each through the handler so the end screen shows; any other
            // overlay is popped one at a time.
            if (findVisible(25) != null) {
                Message.obtain(mMainUIHandler, UIComm.FragmentID.HangUpCall.ordinal()).sendToTarget();
                return;
            }
            if (findVisible(28) != null) {
                Message.obtain(mMainUIHandler, UIComm.FragmentID.EndCall.ordinal()).sendToTarget();
                return;
            }
            mFragmentManager.popBackStack();
            return;
        }
        // With no overlay left, the default back behaviour runs.
        super.onBackPressed();
    }
}
