/*
 * Shows an intercom call screen over the lock screen: it rings and vibrates, binds to TalkService,
 * and swaps fragments in R.id.fragmentframe_locktalking as the call moves from incoming to talking
 * to ended. Once the window has focus, the activity is resumed and SystemStatus reports
 * TALK_TALKING as 0, it sends TALK_LOCK_TALKING_OK to the talk service's handler with the
 * launching intent's extras and itself as msg.obj. UIHandler serializes every UI event on the main
 * thread. It turns FragmentID messages into fragment transactions and forwards user actions as
 * Command messages to XmppService.mCommandHandler. Every end path shows the end-call fragment,
 * clears fragments after 2000 ms, broadcasts UPDATE_CALLHISTORY and calls closeActivity, which
 * sends TALK_LOCK_TALKING_OVER and finishes. SystemStatus is the static instance held by
 * XmppService, so status flags written here are shared with that service.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

    /**
     * Implements Observer so that SystemStatus changes, such as audio or video frame timeouts,
     * reach this screen through update().
     */
    public class LockTalkingActivity extends Activity implements Observer {

    private final String TAG = LockTalkingActivity.class.getSimpleName();
    private final boolean Debug = false;
    private Handler mMainUIHandler;
    private Handler talkHandler;
    private FragmentManager mFragmentManager;
    FragmentTransaction fragmentTransaction;
    private Context mActivityContext;

    /**
     * Taken from XmppService.systemStatus in onCreate rather than created here, so setStatus calls
     * in this class change the service-wide state.
     */
    public SystemStatus systemStatus;

    private IncomingTelecomFrag incomingFrag;
    private EndCallFragment endCallFrag;
    private TalkingFragment talkingFrag;
    TalkingWithVideoFragment talkingWithVideoFrag;
    private Intent updateHistory;
    private Resources resources;
    Bundle talkingData;
    FragmentTransaction transaction_setting;

    /**
     * Set to null after each stop and release, so the null checks before later stop calls keep a
     * released player from being touched again.
     */
    private MediaPlayer mPlayRing = null;
    private Vibrator mVibrator;
    private BroadcastReceiver mReceiver = null;
    /**
     * True only between onResume and onPause; fragment commits in TurnToTalking and Incoming_voice
     * are skipped while it is false.
     */
    private boolean isResumed = false;
    /**
     * Mirrors window focus; onCreate also sets it when the keyguard is not locked, so an unlocked
     * device can bind in onResume without waiting for a focus callback.
     */
    private boolean isFocused = false;
    /**
     * Set once instance state is saved and cleared again in onResume; the EndCall delayed cleanup
     * checks it so it does not commit fragment transactions after the state has been saved.
     */
    boolean onSaveInstanceExecute = false;

    /**
     * Runs after the framework has stored state; the flag it sets tells the delayed EndCall
     * cleanup to skip fragment removal and only reset TALK_ENDING.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate){
        super.onSaveInstanceState(outstate);
        onSaveInstanceExecute=true;
    }

    /**
     * Sets up a lock-screen window and global screen sizes, starts the ringtone and vibration, and
     * marks door-type callers as video calls. It needs extras with a "machineType" string in the
     * launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivityContext = this;

        resources = this.getResources();

        mMainUIHandler = new UIHandler();
        mFragmentManager = getFragmentManager();

        setContentView(R.layout.lock_talking_activity_main);

        //Window setting
        Window w = getWindow();
        // These three flags let the call screen appear above the keyguard, wake the display and
        // keep it on while the call is pending.
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setFlags with the same value as mask turns FULLSCREEN on without touching any other
        // window flag.
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().hide();

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display, including areas used by system bars,
        // so the sizes below cover the whole screen.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        UIComm.ScreenDpi = metrics.densityDpi;
        UIComm.ScreenWidth = metrics.widthPixels;
        UIComm.ScreenHeight = metrics.heightPixels;
        UIComm.ScreenDensity = metrics.density;
        // Integer math multiplies before dividing to keep precision; a 1080x1920 screen gives
        // fragmentWidth 864 and fragmentHeight 1920*89/100 = 1708, truncated from 1708.8.
        UIComm.fragmentWidth = UIComm.ScreenWidth*80/100;
        UIComm.fragmentHeight = UIComm.ScreenHeight*89/100;
        // With fragmentHeight 1708 this is 1708/8 = 213, truncated.
        UIComm.buttonBarHeight = UIComm.fragmentHeight/8;
        // Fixed pixel width that does not scale with the screen metrics read above.
        UIComm.buttonBarWidth = 1040;


        // This Bundle becomes the payload of TALK_LOCK_TALKING_OK and of TurnToTalking, so keys
        // added to it here, such as HaveVideo, reach both.
        talkingData = getIntent().getExtras();
        String machine = talkingData.getString("machineType");

        // Registers for change callbacks only when the service has already created the status
        // object.
        systemStatus = XmppService.systemStatus;
        if(systemStatus != null)
            systemStatus.addObserver(this);

        if (mPlayRing == null) {
            // MediaPlayer.create returns null if the resource cannot be prepared; the calls on it
            // below would then throw inside the try, be logged, and leave the call silent.
            mPlayRing = MediaPlayer.create(mActivityContext, R.raw.ringbell);
        }

        mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Because && binds tighter than ||, GUARD counts as a video caller only when the
        // G01VideoGuard setting is true; every other listed type counts as video on its own.
        // Non-video callers take this first branch, which only rings and vibrates.
        if (!machine.equals(SocketCommand.MachineTypeCode.DOOR.name()) &&
                !machine.equals(SocketCommand.MachineTypeCode.BUILDING.name()) &&
                !machine.equals(SocketCommand.MachineTypeCode.DOOR02.name()) &&
                !machine.equals(SocketCommand.MachineTypeCode.DOOR02B.name()) &&
                !machine.equals(SocketCommand.MachineTypeCode.DOOR02A.name()) &&
                !machine.equals(SocketCommand.MachineTypeCode.DOOR05.name()) &&
                !machine.equals(SocketCommand.MachineTypeCode.DOOR11C.name()) &&
                !(machine.equals(SocketCommand.MachineTypeCode.GUARD.name()) && MySettings.sharedInstance().getBoolean("G01VideoGuard", false))) {
            try {
                // Loops the ringtone until a hang-up, answer, lost-focus or Stop_Ringing path
                // stops and releases it.
                mPlayRing.setLooping(true);
                // Returning true marks the error as handled, so no completion callback follows;
                // reset puts the player back into its idle state.
                mPlayRing.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.reset();
                        return true;
                    }
                });
                mPlayRing.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Vibrator
            long[] pattern = {0, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000};
            // The first value is the start delay and the rest alternate on and off times in
            // milliseconds: ten 2000 ms pulses with 1000 ms gaps, about 30 s in all. A repeat
            // index of -1 plays the pattern once.
            mVibrator.vibrate(pattern, -1);
        }
        else
        {
            // Uses the key HaveVideo, which TurnToTalking reads. The hang-up bundles elsewhere use
            // HasVideo instead.
            talkingData.putBoolean("HaveVideo", true);
            // HangUpCall and IgnoreCall read this flag to add HasVideo=true to the message they
            // forward to XmppService.
            systemStatus.setStatus(StatusTag.TALK_INCOMING_VIDEO, 1);
            try {
                mPlayRing.setLooping(true);
                mPlayRing.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.reset();
                        return true;
                    }
                });
                mPlayRing.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Vibrator
            long[] pattern = {0, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000};
            mVibrator.vibrate(pattern, -1);
        }

        KeyguardManager km = (KeyguardManager) mActivityContext.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing; only then does the activity wait for
        // onWindowFocusChanged before it binds the talk service.
        boolean locked = km.inKeyguardRestrictedInputMode();
        if (!locked) {
            isFocused = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Observable.deleteObservers removes every observer on the shared SystemStatus, not only
        // this activity.
        if(systemStatus != null)
            systemStatus.deleteObservers();
        // Only unbinds after bindTalkService has actually called bindService, because unbinding a
        // connection that was never bound throws IllegalArgumentException.
        if (isTalkServiceBound)
            unbindService(mTalkConnection);


    }

    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;
        onSaveInstanceExecute=false;
        // Resuming is one of the conditions bindTalkService checks, so the talk service is
        // contacted here or later from onWindowFocusChanged, whichever comes last.
        bindTalkService();
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Skips the hang-up work when onPause runs without a matching onResume.
        if(!isResumed) {
            isResumed = false;
            return;
        }
        Fragment fragment = null;
        if (mFragmentManager != null)
            fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[39]);
        if (fragment != null) {
            Bundle data = new Bundle();
            data.putBoolean("HasVideo", true);
            // The message is queued, so UIHandler forwards XMPP_HANGUP_LOST_FOCUS and stops the
            // ringer only after onPause returns. HasVideo is true only for the video talking
            // fragment.
            Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.HangUP_Lost_Focus.ordinal());
            msg.setData(data);
            msg.sendToTarget();
        }
        if (mFragmentManager != null)
            fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[28]);
        if (fragment != null) {
            Bundle data = new Bundle();
            data.putBoolean("HasVideo", false);
            Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.HangUP_Lost_Focus.ordinal());
            msg.setData(data);
            msg.sendToTarget();
        }
        if (mFragmentManager != null)
            fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[27]);
        if (fragment != null) {
            Bundle data = new Bundle();
            data.putBoolean("HasVideo", false);
            Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.HangUP_Lost_Focus.ordinal());
            msg.setData(data);
            msg.sendToTarget();
        }
        if (mFragmentManager != null)
            fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[25]);
        if (fragment != null) {
            Bundle data = new Bundle();
            data.putBoolean("HasVideo", false);
            Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.HangUP_Lost_Focus.ordinal());
            msg.setData(data);
            msg.sendToTarget();
        }

        // Leaving the screen ends the pending incoming call, so this flag is cleared before the
        // activity closes.
        MyFirebaseMessagingService.processCallIncoming = false;
        // Closes the screen whenever it loses the foreground, so the call does not stay open in
        // the background.
        closeActivity();
        isResumed = false;

    }

    @Override
    public void update(Observable o, Object arg) {

        // Frame timeout
        if (systemStatus.getStatus(StatusTag.TALK_VIDEO_FRAME_TIMEOUT) == 1 || systemStatus.getStatus(StatusTag.TALK_AUDIO_FRAME_TIMEOUT) == 1) {
            // Observable calls update on whichever thread notified it; posting Frame_Timeout moves
            // the reaction onto the main-thread handler.
            Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Frame_Timeout.ordinal());
            msg.sendToTarget();
        }
    }

    /**
     * Holds the talk service's handler once bound, and tracks connection state so bindTalkService
     * and closeActivity can check it without binding again.
     */
    private class MyServiceConnection implements ServiceConnection {

        private boolean isConnected = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to TalkService.TalkBinder, so TalkService must return that binder
            // type from onBind.
            TalkService.TalkBinder binder = (TalkService.TalkBinder)service;
            talkHandler = binder.getHandler();

            isConnected = true;

            // The first bind delivers the OK from here; later calls to bindTalkService send it
            // directly once isConnected is true.
            sendTalkingOk();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isConnected = false;
        }

        public boolean isServiceConnected() {
            return isConnected;
        }

        /**
         * talkHandler must already be set by onServiceConnected, so this is called only from there
         * or after isServiceConnected returns true.
         */
        public void sendTalkingOk() {
            Message msg = Message.obtain(talkHandler, Command.TALK_LOCK_TALKING_OK.ordinal());
            // Passes this activity to the talk service so it can reach the activity, for example
            // through getMainUIHandler.
            msg.obj = LockTalkingActivity.this;
            msg.setData(talkingData);
            msg.sendToTarget();
        }
    }
    /**
     * Created with the activity and reused for every bind, so its connected state survives
     * repeated calls to bindTalkService.
     */
    private MyServiceConnection mTalkConnection = new MyServiceConnection();
    /**
     * Set right after bindService is requested; onDestroy uses it to decide whether to unbind.
     */
    private boolean isTalkServiceBound = false;
    /**
     * Contacts the talk service only when the window is focused, the activity is resumed and
     * SystemStatus reports TALK_TALKING as 0.
     */
    private void bindTalkService() {
        if (isFocused && isResumed && systemStatus.getStatus(StatusTag.TALK_TALKING) == 0) {
            // Sends the OK again on an existing connection instead of binding a second time when
            // focus or resume changes.
            if (mTalkConnection.isServiceConnected())
                mTalkConnection.sendTalkingOk();
            else {
                // BIND_AUTO_CREATE starts TalkService if it is not running; the OK is sent later
                // from onServiceConnected.
                bindService(new Intent(this, TalkService.class), mTalkConnection, Context.BIND_AUTO_CREATE);
                isTalkServiceBound = true;
            }
        }
    }

    /**
     * Lets holders of this activity, such as the talk service that receives it as msg.obj, post
     * FragmentID messages onto the UI thread.
     */
    public Handler getMainUIHandler() {
        return mMainUIHandler;
    }

    /*** Override Android back button ***/
    @Override
    public void onBackPressed() {

        // Checks tags in a fixed order. Some branches return after popping the back stack; others
        // post messages and keep checking. Only when no branch returns does the chain close the
        // activity at the end.
        Fragment fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[39]);
        if (fragment != null) {
            Bundle data = new Bundle();
            data.putBoolean("HasVideo", true);
            Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.HangUP_Lost_Focus.ordinal());
            msg.setData(data);
            msg.sendToTarget();

            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            // Index 0 is never visited, so a fragment added under FragmentTAG[0] is kept while
            // every other tagged fragment is removed in one transaction.
            for(int i = 1; i < UIComm.FragmentTAG.length; i++) {
                if(mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[i])!=null)
                    transaction.remove(mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[i]));
            }
            transaction.commit();
        }
        // The tags checked from here on are not added anywhere in this class; each branch reacts
        // only when its fragment is visible.
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[37]);
        if (fragment != null && fragment.isVisible()) {
            mFragmentManager.popBackStack();
            Message.obtain(mMainUIHandler, UIComm.FragmentID.SosButton.ordinal()).sendToTarget();

            return;
        }
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[30]);
        if (fragment != null && fragment.isVisible()) {
            mFragmentManager.popBackStack();
            return;
        }
        // Back is ignored while either of these two tagged fragments is visible.
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[53]);
        if (fragment != null && fragment.isVisible()) {
            return;
        }
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[52]);
        if (fragment != null && fragment.isVisible()) {
            return;
        }
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[29]);
        if (fragment != null && fragment.isVisible()) {
            mFragmentManager.popBackStack();
            return;
        }
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[33]);
        if (fragment != null && fragment.isVisible()) {
            mFragmentManager.popBackStack();
            return;
        }
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[36]);
        if (fragment != null && fragment.isVisible()) {
            mFragmentManager.popBackStack();
            Message.obtain(mMainUIHandler, UIComm.FragmentID.SosButton.ordinal()).sendToTarget();
            Bundle  data = new Bundle();
            data.putInt("buttonIndex", 2);
            Message refresh = Message.obtain(mMainUIHandler, UIComm.FragmentID.Button_Refresh_Callmenu.ordinal());
            refresh.setData(data);
            refresh.sendToTarget();

            return;
        }

        // While the incoming-call fragment exists, Back works as a hang-up: XmppService is told
        // without video, all tagged fragments are removed and the ringer and vibration stop. The
        // checks that follow still run.
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[27]);
        if (fragment != null) {
            Bundle data_hangup = new Bundle();
            Bundle data = new Bundle();
            data.putBoolean("HasVideo", false);
            Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.HangUP_Lost_Focus.ordinal());
            msg.setData(data);
            msg.sendToTarget();

            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            for(int i = 1; i < UIComm.FragmentTAG.length; i++) {
                if(mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[i])!=null)
                    transaction.remove(mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[i]));
            }
            transaction.commit();

            // The ringtone is released here directly, so the queued HangUP_Lost_Focus finds
            // mPlayRing already null and only cancels the vibrator.
            if (mPlayRing != null) {
                mPlayRing.stop();
                mPlayRing.release();
                mPlayRing = null;
            }
            if (mVibrator != null) {
                mVibrator.cancel();
            }
        }

        // Back on the voice talking fragment ends the call through the EndCall path, which closes
        // the activity after its 2000 ms delay.
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[28]);
        if (fragment != null && fragment.isVisible()) {
            Message.obtain(mMainUIHandler, UIComm.FragmentID.EndCall.ordinal()).sendToTarget();
            return;
        }
        // Posts three messages without returning, so the checks below and the final close still
        // run.
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[25]);
        if (fragment != null && fragment.isVisible()) {
            Message.obtain(mMainUIHandler, UIComm.FragmentID.SosButton.ordinal()).sendToTarget();
            Message.obtain(mMainUIHandler, UIComm.FragmentID.Button_Refresh_Callmenu.ordinal()).sendToTarget();
            Message.obtain(mMainUIHandler, UIComm.FragmentID.HangUpCall.ordinal()).sendToTarget();
        }
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[50]);
        if (fragment != null && fragment.isVisible()) {
            mFragmentManager.popBackStack();
            Message.obtain(mMainUIHandler, UIComm.FragmentID.SosButton.ordinal()).sendToTarget();

            return;
        }

        // Only posts a refresh message; later checks and the final close still run.
        fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[42]);
        if (fragment != null && fragment.isVisible()) {
            Message.obtain(mMainUIHandler, UIComm.FragmentID.Button_Refresh_Monitor_PhotoAlbum.ordinal()).sendToTarget();

        }
        // From here on each lookup is guarded against a null manager, but a failed lookup keeps
        // the fragment found by the previous check.
        if (mFragmentManager != null)
            fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[13]);
        if (fragment != null && fragment.isVisible()) {
            mFragmentManager.popBackStack();
            return;
        }

        if (mFragmentManager != null)
            fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[14]);
        if (fragment != null && fragment.isVisible()) {
            mFragmentManager.popBackStack();
            return;
        }
        if (mFragmentManager != null)
            fragment = mFragmentManager.findFragmentByTag(UIComm.FragmentTAG[56]);
        if (fragment != null && fragment.isVisible()){
            mFragmentManager.popBackStack();
            return;
        }

        //Talking Activity close
        closeActivity();
        // closeActivity returns without finishing while the talk service is unbound, so this call
        // is what ends the activity in that case.
        super.onBackPressed();

    }

    /**
     * Focus is the second condition for contacting the talk service; on a locked device the OK
     * waits for this callback.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus clears the flag, so a later onResume does not rebind until focus returns.
        isFocused = hasFocus;

        bindTalkService();
    }

    /**
     * Tells the talk service the screen is over, then ends the activity. It is called from the
     * back chain, onPause, the SOS path and each delayed end-call cleanup.
     */
    public void closeActivity() {

        // Nothing to close until the talk service is connected
        if (!mTalkConnection.isServiceConnected())
            return;
        // The early return above means this check always passes here.
        if (mTalkConnection.isServiceConnected()) {
            Message msg = Message.obtain(talkHandler, Command.TALK_LOCK_TALKING_OVER.ordinal());
            msg.sendToTarget();
        }
        // finishAndRemoveTask, available from API 21, also removes the task from Recents; older
        // versions can only finish the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Created in onCreate on the main thread, so every message it receives, from the fragments,
     * the receiver, the observer or the talk service, runs on that thread in arrival order.
     */
    private class UIHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            int id = msg.what;
            Message message;
            // Read for every message but used only by Talk_Incoming_Call, which needs machineType
            // in the message data.
            String machine = msg.getData().getString("machineType");

            // msg.what must be a valid ordinal of UIComm.FragmentID; a value outside the enum
            // range throws ArrayIndexOutOfBoundsException.
            switch (UIComm.FragmentID.values()[msg.what]) {
                case Talk_Incoming_Call:
                    // Same caller test as in onCreate: listed door types, and GUARD when
                    // G01VideoGuard is true, go straight to talking; any other caller gets the
                    // incoming-call screen.
                    if (machine.equals(SocketCommand.MachineTypeCode.DOOR.name()) ||
                            machine.equals(SocketCommand.MachineTypeCode.BUILDING.name()) ||
                            machine.equals(SocketCommand.MachineTypeCode.DOOR02.name()) ||
                            machine.equals(SocketCommand.MachineTypeCode.DOOR02B.name()) ||
                            machine.equals(SocketCommand.MachineTypeCode.DOOR02A.name()) ||
                            machine.equals(SocketCommand.MachineTypeCode.DOOR05.name()) ||
                            machine.equals(SocketCommand.MachineTypeCode.DOOR11C.name()) ||
                            machine.equals(SocketCommand.MachineTypeCode.GUARD.name()) && MySettings.sharedInstance().getBoolean("G01VideoGuard", false)) {
                        // Posts the activity's own talkingData, not this message's bundle, so the
                        // HaveVideo flag set in onCreate decides the video layout.
                        message = Message.obtain(mMainUIHandler, UIComm.FragmentID.TurnToTalking.ordinal());
                        message.setData(talkingData);
                        message.sendToTarget();
                    } else {
                        message = Message.obtain(mMainUIHandler, UIComm.FragmentID.Incoming_voice.ordinal());
                        message.setData(talkingData);
                        message.sendToTarget();
                    }
                        // Clears the incoming-call flag on both branches once the call has been
                        // routed to a screen.
                        MyFirebaseMessagingService.setCallIncomingFalse();
                    break;
                case TurnToTalking:
                    //talkingFrag
                    Bundle endData = msg.getData();
                    // Resets the video flag first; it returns to 1 only if a video talking
                    // fragment is actually shown.
                    systemStatus.setStatus(StatusTag.TALK_TALKING_VIDEO, 0);
                    // While paused no fragment is committed. The status reset above still applies,
                    // and the message is not retried later.
                    if(isResumed) {
                        // Reads HaveVideo, which onCreate sets only for door-type callers; a
                        // bundle without the key yields false and the voice fragment.
                        if (endData.getBoolean("HaveVideo")) {
                            systemStatus.setStatus(StatusTag.TALK_TALKING_VIDEO, 1);
                            talkingWithVideoFrag = new TalkingWithVideoFragment();
                            talkingWithVideoFrag.setHandler(mMainUIHandler);
                            talkingWithVideoFrag.setSystemStatus(systemStatus);
                            talkingWithVideoFrag.setActivityContext(mActivityContext);
                            talkingWithVideoFrag.setTalkingXmpp(endData.getString("callerID"));


                            transaction_setting = mFragmentManager.beginTransaction();
                            // replace swaps whatever occupies the frame, and addToBackStack under
                            // the same tag lets Back or onPause find this fragment by
                            // FragmentTAG[39].
                            transaction_setting.replace(R.id.fragmentframe_locktalking, talkingWithVideoFrag, UIComm.FragmentTAG[39]);
                            transaction_setting.addToBackStack(UIComm.FragmentTAG[39]);
                            transaction_setting.commit();
                        } else {
                            talkingFrag = new TalkingFragment();
                            talkingFrag.setHandler(mMainUIHandler);
                            talkingFrag.setActivityContext(mActivityContext);

                            transaction_setting = mFragmentManager.beginTransaction();
                            // Tag 28 is the one onPause and onBackPressed look up to hang up a
                            // voice call.
                            transaction_setting.replace(R.id.fragmentframe_locktalking, talkingFrag, UIComm.FragmentTAG[28]);
                            transaction_setting.addToBackStack(UIComm.FragmentTAG[28]);
                            transaction_setting.commit();

                        }
                    }

                    break;
                case Incoming_voice:
                    Bundle data = msg.getData();
                    String incomingID = data.getString("callerID");

                    incomingFrag = new IncomingTelecomFrag();
                    incomingFrag.setHandler(mMainUIHandler);
                    incomingFrag.setCallerID(incomingID);

                    // callerID must contain an "@"; the text before it is the account name, so
                    // "door1@server" compares as "door1". Without "@" indexOf returns -1 and
                    // substring throws.
                    if (incomingID.substring(0, incomingID.indexOf("@")).equals(MySettings.sharedInstance().getString("XMPPAccount"))) {
                        // A call from the user's own XMPP account is labelled by machine type; a
                        // type that is neither a listed door nor INDOOR leaves the caller name
                        // unset.
                        if (data.getString("machineType").equals(SocketCommand.MachineTypeCode.DOOR.name()) ||
                                data.getString("machineType").equals(SocketCommand.MachineTypeCode.DOOR02.name()) ||
                                data.getString("machineType").equals(SocketCommand.MachineTypeCode.DOOR02B.name()) ||
                                data.getString("machineType").equals(SocketCommand.MachineTypeCode.DOOR02A.name()) ||
                                data.getString("machineType").equals(SocketCommand.MachineTypeCode.DOOR05.name()) ||
                                data.getString("machineType").equals(SocketCommand.MachineTypeCode.DOOR11C.name())) {
                            incomingFrag.setCallerName(resources.getString(R.string.door_intercom));
                        } else if (data.getString("machineType").equals(SocketCommand.MachineTypeCode.INDOOR.name())) {
                            incomingFrag.setCallerName(resources.getString(R.string.indoor_intercom));
                        }
                    } else if (incomingID.substring(0, incomingID.indexOf("@")).equals(MySettings.sharedInstance().getString("PoliceName"))) {
                        incomingFrag.setCallerName(resources.getString(R.string.guard_station));
                    } else if (incomingID.substring(0, incomingID.indexOf("@")).equals(MySettings.sharedInstance().getString("BuildingName"))) {
                        incomingFrag.setCallerName(resources.getString(R.string.building_door));
                    } else if (incomingID.substring(0, incomingID.indexOf("@")).equals(MySettings.sharedInstance().getString("NewBuildingName"))) {
                        incomingFrag.setCallerName(resources.getString(R.string.building_door));
                    } else if (incomingID.substring(0, incomingID.indexOf("@")).equals(MySettings.sharedInstance().getString("EmergencyIntercomName"))) {
                        incomingFrag.setCallerName(resources.getString(R.string.emergency_intercom));
                    } else if (incomingID.substring(0, incomingID.indexOf("@")).equals(MySettings.sharedInstance().getString("BuildingIntercomName"))) {
                        incomingFrag.setCallerName(resources.getString(R.string.building_door));
                    }else {
                        // Any caller that matches no configured account shows the contact name
                        // supplied with the message.
                        incomingFrag.setCallerName(data.getString("incomingContactName"));
                    }
                    // The fragment is built and named even when paused, but it is only committed
                    // while resumed.
                    if(isResumed) {
                        transaction_setting = mFragmentManager.beginTransaction();
                        transaction_setting.replace(R.id.fragmentframe_locktalking, incomingFrag, UIComm.FragmentTAG[27]);
                        transaction_setting.addToBackStack(UIComm.FragmentTAG[27]);
                        transaction_setting.commit();
                    }

                    break;
                case EndCall:
                    // IsMyEndCall=true marks this as a local hang-up of a talking call; HasVideo
                    // is copied from the sender's message and defaults to false when absent.
                    Message end_msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_TALK_END_TALKING.ordinal());
                    Bundle data_hangup = new Bundle();
                    data_hangup.putBoolean("IsMyEndCall", true);
                    data_hangup.putBoolean("HasVideo", msg.getData().getBoolean("HasVideo"));
                    end_msg.setData(data_hangup);
                    end_msg.sendToTarget();

                    // Only the ringtone is stopped here; the vibrator keeps running unless another
                    // path cancels it.
                    if(mPlayRing != null) {
                        mPlayRing.stop();
                        mPlayRing.release();
                        mPlayRing = null;
                    }

                    endCallFrag = new EndCallFragment();

                    // TALK_ENDING stays 1 for the 2000 ms the end-call fragment is shown, and each
                    // delayed cleanup resets it to 0.
                    systemStatus.setStatus(StatusTag.TALK_ENDING, 1);

                    transaction_setting = mFragmentManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe_locktalking, endCallFrag, UIComm.FragmentTAG[26]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[26]);
                    transaction_setting.commit();

                    // The delay keeps the end-call fragment on screen for two seconds before the
                    // fragments are cleared and the activity closes.
                    mMainUIHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Skips every fragment change once state is saved, because a
                                    // commit after onSaveInstanceState throws
                                    // IllegalStateException; the status reset and close still
                                    // happen.
                                    if(!onSaveInstanceExecute) {

                                        // The activity may be destroyed within the two seconds,
                                        // and then its fragment manager must not be touched.
                                        if (!isDestroyed()) {
                                            FragmentManager fm = getFragmentManager();
                                            FragmentTransaction fragtran = fm.beginTransaction();
                                            // Removes every tagged fragment except index 0 in one
                                            // transaction, the same sweep onBackPressed uses.
                                            for (int i = 1; i < UIComm.FragmentTAG.length; i++) {
                                                if (fm.findFragmentByTag(UIComm.FragmentTAG[i]) != null)
                                                    fragtran.remove(fm.findFragmentByTag(UIComm.FragmentTAG[i]));
                                            }
                                            fragtran.commit();
                                            // A null name with POP_BACK_STACK_INCLUSIVE pops every
                                            // back-stack entry, and doing it immediately empties
                                            // the stack before closeActivity runs.
                                            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }


                                        systemStatus.setStatus(StatusTag.TALK_ENDING, 0);
                                        updateHistory = new Intent("UPDATE_CALLHISTORY");
                                        sendBroadcast(updateHistory);
                                    }else
                                        systemStatus.setStatus(StatusTag.TALK_ENDING, 0);
                                    // Runs on both branches, so the activity closes even when the
                                    // fragment cleanup was skipped.
                                    closeActivity();
                                }
                            }, 2000);

                    break;
                case HangUpCall:
                    Bundle refresh_data = msg.getData();
                    // TALK_INCOMING_VIDEO is 1 only when onCreate classed the caller as video, so
                    // only then does the hang-up carry HasVideo=true; otherwise the sender's
                    // bundle is forwarded as is.
                    if (systemStatus.getStatus(StatusTag.TALK_INCOMING_VIDEO) == 1) {
                        refresh_data.putBoolean("HasVideo", true);
                    }

                    // The bundle from the incoming message is forwarded directly, with the added
                    // HasVideo flag.
                    Message hang_msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_TALK_HANGUP.ordinal());
                    hang_msg.setData(refresh_data);
                    hang_msg.sendToTarget();

                    // Unlike EndCall, this stops the ringtone only while it is playing, and it
                    // always cancels vibration.
                    if (mPlayRing != null && mPlayRing.isPlaying()) {
                        mPlayRing.stop();
                        mPlayRing.release();
                        mPlayRing = null;
                    }
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }

                    endCallFrag = new EndCallFragment();

                    systemStatus.setStatus(StatusTag.TALK_ENDING, 1);

                        transaction_setting = mFragmentManager.beginTransaction();
                        transaction_setting.replace(R.id.fragmentframe_locktalking, endCallFrag, UIComm.FragmentTAG[26]);
                        transaction_setting.addToBackStack(UIComm.FragmentTAG[26]);
                        transaction_setting.commit();

                    // Same two-second cleanup as EndCall, but without the onSaveInstanceExecute
                    // check: it only tests isDestroyed before touching fragments.
                    mMainUIHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!isDestroyed()) {
                                        FragmentManager fm = getFragmentManager();
                                        FragmentTransaction fragtran = fm.beginTransaction();
                                        for (int i = 1; i < UIComm.FragmentTAG.length; i++) {
                                            if (fm.findFragmentByTag(UIComm.FragmentTAG[i]) != null)
                                                fragtran.remove(fm.findFragmentByTag(UIComm.FragmentTAG[i]));
                                        }
                                        fragtran.commit();
                                        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }

                                    systemStatus.setStatus(StatusTag.TALK_ENDING, 0);
                                    updateHistory = new Intent("UPDATE_CALLHISTORY");
                                    sendBroadcast(updateHistory);

                                    closeActivity();

                                }
                            }, 2000);
                    break;
                case IgnoreCall:
                    Bundle ignore_data = msg.getData();
                    if (systemStatus.getStatus(StatusTag.TALK_INCOMING_VIDEO) == 1) {
                        ignore_data.putBoolean("HasVideo", true);
                    }
                    // Differs from HangUpCall only in the command sent, XMPP_TALK_HANGUP_IGNORE,
                    // which lets XmppService tell a declined call from a hung-up one.
                    Message ignore_msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_TALK_HANGUP_IGNORE.ordinal());
                    ignore_msg.setData(ignore_data);
                    ignore_msg.sendToTarget();

                    if (mPlayRing != null && mPlayRing.isPlaying()) {
                        mPlayRing.stop();
                        mPlayRing.release();
                        mPlayRing = null;
                    }
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }

                    endCallFrag = new EndCallFragment();

                    systemStatus.setStatus(StatusTag.TALK_ENDING, 1);

                        transaction_setting = mFragmentManager.beginTransaction();
                        transaction_setting.replace(R.id.fragmentframe_locktalking, endCallFrag, UIComm.FragmentTAG[26]);
                        transaction_setting.addToBackStack(UIComm.FragmentTAG[26]);
                        transaction_setting.commit();

                    mMainUIHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    if (!isDestroyed()) {
                                        FragmentManager fm = getFragmentManager();
                                        FragmentTransaction fragtran = fm.beginTransaction();
                                        for (int i = 1; i < UIComm.FragmentTAG.length; i++) {
                                            if (fm.findFragmentByTag(UIComm.FragmentTAG[i]) != null)
                                                fragtran.remove(fm.findFragmentByTag(UIComm.FragmentTAG[i]));
                                        }
                                        fragtran.commit();
                                        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }

                                    systemStatus.setStatus(StatusTag.TALK_ENDING, 0);
                                    updateHistory = new Intent("UPDATE_CALLHISTORY");
                                    sendBroadcast(updateHistory);

                                    closeActivity();
                                }
                            }, 2000);

                    break;
                case AnswerCall:
                    Message answer_msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_TALK_ANSWER_CALL.ordinal());
                    answer_msg.setData(msg.getData());
                    answer_msg.sendToTarget();

                    // Without braces this if governs only the ringtone block: the ringtone is
                    // released only for video answers, while vibration below is always cancelled.
                    if(msg.getData().getBoolean("HasVideo"))
                        if (mPlayRing != null) {
                            mPlayRing.stop();
                            mPlayRing.release();
                            mPlayRing = null;
                        }
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }

                    // Answering ends the pending incoming state that onPause and
                    // Talk_Incoming_Call also clear.
                    MyFirebaseMessagingService.processCallIncoming = false;
                    break;
                case CPMS_sos:
                    // Forwards the sender's bundle as the SOS payload, then closes the call screen
                    // at once with no end-call fragment.
                    Message cpms_sos = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SOS.ordinal());
                    cpms_sos.setData(msg.getData());
                    cpms_sos.sendToTarget();

                    // No delay here, so the SOS command is queued to XmppService before the
                    // activity is told to finish.
                    closeActivity();
                    break;
                case HangUP_Lost_Focus:
                    // Forwards the HasVideo flag chosen by onPause or onBackPressed, then silences
                    // the ringer and vibration.
                    Message backMessage = Message.obtain(XmppService.mCommandHandler, Command.XMPP_HANGUP_LOST_FOCUS.ordinal());
                    backMessage.setData(msg.getData());
                    backMessage.sendToTarget();

                    if (mPlayRing != null) {
                        mPlayRing.stop();
                        mPlayRing.release();
                        mPlayRing = null;
                    }
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }
                    break;
                case Opendoor_Videotalking:
                    // Carries no data; the command alone asks XmppService to open the door during
                    // a video talk.
                    Message changevp = Message.obtain(XmppService.mCommandHandler, Command.XMPP_OPENDOOR_VIDEOTALKING.ordinal());
                    changevp.sendToTarget();
                    break;
                case AnsweredHangUp:
                    // Shows the end screen without sending any command, since this comes from the
                    // remote-hangup broadcast rather than from a local action.
                    endCallFrag = new EndCallFragment();

                    systemStatus.setStatus(StatusTag.TALK_ENDING, 1);

                        transaction_setting = mFragmentManager.beginTransaction();
                        transaction_setting.replace(R.id.fragmentframe_locktalking, endCallFrag, UIComm.FragmentTAG[26]);
                        transaction_setting.addToBackStack(UIComm.FragmentTAG[26]);
                        transaction_setting.commit();

                    if (mPlayRing != null && mPlayRing.isPlaying()) {
                        mPlayRing.stop();
                        mPlayRing.release();
                        mPlayRing = null;
                    }
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }


                    // After clearing the fragments, a pending TRIGGER_GOTO_RECORD flag is turned
                    // into two queued UI messages and reset to 0 so it fires only once.
                    // closeActivity then runs before those messages are handled.
                    mMainUIHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    if (!isDestroyed()) {
                                        FragmentManager fm = getFragmentManager();
                                        FragmentTransaction fragtran = fm.beginTransaction();
                                        for (int i = 1; i < UIComm.FragmentTAG.length; i++) {
                                            if (fm.findFragmentByTag(UIComm.FragmentTAG[i]) != null)
                                                fragtran.remove(fm.findFragmentByTag(UIComm.FragmentTAG[i]));
                                        }
                                        fragtran.commit();
                                        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }

                                    systemStatus.setStatus(StatusTag.TALK_ENDING, 0);
                                    updateHistory = new Intent("UPDATE_CALLHISTORY");
                                    sendBroadcast(updateHistory);

                                    if(systemStatus.getStatus(StatusTag.TRIGGER_GOTO_RECORD) == 1) {

                                            Message recordMsg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Security_Trigger_Goto_Record.ordinal());
                                            recordMsg.sendToTarget();

                                            Message.obtain(mMainUIHandler, UIComm.FragmentID.Button_Refresh_Security_Record.ordinal()).sendToTarget();

                                        systemStatus.setStatus(StatusTag.TRIGGER_GOTO_RECORD, 0);
                                    }

                                    closeActivity();
                                }
                            }, 2000);

                    break;

                // Reacts to a remote TALK_END_TALKING broadcast the same way as AnsweredHangUp,
                // but leaves the ringtone and vibrator untouched.
                case AnsweredEndTalking:
                    endCallFrag = new EndCallFragment();


                    systemStatus.setStatus(StatusTag.TALK_ENDING, 1);

                    transaction_setting = mFragmentManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe_locktalking, endCallFrag, UIComm.FragmentTAG[26]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[26]);
                    transaction_setting.commit();

                    mMainUIHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    if (!isDestroyed()) {
                                        FragmentManager fm = getFragmentManager();
                                        FragmentTransaction fragtran = fm.beginTransaction();
                                        for (int i = 1; i < UIComm.FragmentTAG.length; i++) {
                                            if (fm.findFragmentByTag(UIComm.FragmentTAG[i]) != null)
                                                fragtran.remove(fm.findFragmentByTag(UIComm.FragmentTAG[i]));
                                        }
                                        fragtran.commit();
                                        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }

                                    systemStatus.setStatus(StatusTag.TALK_ENDING, 0);
                                    updateHistory = new Intent("UPDATE_CALLHISTORY");
                                    sendBroadcast(updateHistory);

                                    if(systemStatus.getStatus(StatusTag.TRIGGER_GOTO_RECORD) == 1) {

                                        Message recordMsg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Security_Trigger_Goto_Record.ordinal());
                                        recordMsg.sendToTarget();

                                        Message.obtain(mMainUIHandler, UIComm.FragmentID.Button_Refresh_Security_Record.ordinal()).sendToTarget();

                                        systemStatus.setStatus(StatusTag.TRIGGER_GOTO_RECORD, 0);
                                    }

                                    closeActivity();
                                }
                            }, 2000);


                    break;
                // Stops ringing without changing any fragment or sending a command; the null check
                // makes a second Stop_Ringing harmless.
                case Stop_Ringing:
                    if (mPlayRing != null) {
                        mPlayRing.stop();
                        mPlayRing.release();
                        mPlayRing = null;
                    }
                    if (mVibrator != null) {
                        mVibrator.cancel();
                    }
                    break;
            }
        }
    }

    /**
     * Broadcast receiver class for receive the message from Receiver
     */
    public class MyReceiver extends BroadcastReceiver {

        /**
         * Turns broadcasts into UIHandler messages so every fragment change happens on the main
         * thread in one order.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // intent.getAction() must be non-null; an Intent without an action throws on the
            // equals calls here.
            if(intent.getAction().equals("RECEIVE_MESSAGE"))
            {
                Bundle data = intent.getExtras();
                String dataString = data.getString("Message");

                Toast.makeText(LockTalkingActivity.this.mActivityContext, dataString, Toast.LENGTH_LONG).show();
            }
            else if(intent.getAction().equals("TALK_CALL_ANSWERED"))
            {
                Bundle data = intent.getExtras();

                // Posts AnsweredCall only when the extras have no VideoStunIP string; answers that
                // carry one are ignored here.
                if (data.getString("VideoStunIP") == null) {
                    Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.AnsweredCall.ordinal());
                    msg.setData(data);
                    msg.sendToTarget();
                }
            }
            else if(intent.getAction().equals("LOCKTALKINGACTIVITY_TALK_INCOMING_CALL"))
            {
                Bundle data = intent.getExtras();

                String machine = data.getString("machineType");

                // Unlike onCreate, this test uses the literal "OUTDOOR" and BUILDING: those go
                // straight to talking and every other type goes to the incoming screen.
                if(machine.equals("OUTDOOR") || machine.equals(SocketCommand.MachineTypeCode.BUILDING.name()) )
                {
                    Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.TurnToTalking.ordinal());
                    msg.setData(data);
                    msg.sendToTarget();
                }
                else
                {
                    Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Incoming_voice.ordinal());
                    msg.setData(data);
                    msg.sendToTarget();
                }
            }
            else if (intent.getAction().equals("LOCKTALKINGACTIVITY_ANSWERED_TALK_HANGUP")) {
                // Broadcasts carry no payload for these two actions, so the handler messages are
                // sent without data.
                Message.obtain(mMainUIHandler, UIComm.FragmentID.AnsweredHangUp.ordinal()).sendToTarget();
            }
            else if(intent.getAction().equals("TALK_END_TALKING")) {
                Message.obtain(mMainUIHandler, UIComm.FragmentID.AnsweredEndTalking.ordinal()).sendToTarget();
            }
        }
    }

    /**
     * The filter lists only two of the actions MyReceiver checks, so this registration delivers
     * only the incoming-call and answered-hang-up broadcasts.
     */
    private void RegisterBroadcast() {
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        // These action strings must match the actions the broadcast senders use exactly, or the
        // receiver is never called.
        filter.addAction("LOCKTALKINGACTIVITY_TALK_INCOMING_CALL");
        filter.addAction("LOCKTALKINGACTIVITY_ANSWERED_TALK_HANGUP");
        registerReceiver(mReceiver, filter);
    }
}
