/*
 * Shows an incoming or active video call. It inflates the call screen, sends each button press to
 * the host's UI handler as a message whose "what" is a UIComm.FragmentID ordinal, and hands the
 * video TextureView's Surface to XmppService's command handler. The host must call setHandler and
 * setTalkingXmpp before the view is created, because onCreateView reads talkingXmpp and sends
 * messages straight away. Once the surface is available, a chain of delayed captures saves up to
 * six scaled JPEG snapshots into the app's files directory. Screen handling near the ear is split
 * by maker: Samsung devices read the proximity sensor here, and other devices hold a proximity
 * wake lock from onResume to onPause.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.percent.PercentRelativeLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import tw.com.pelvevan.embedded.WorldConnect.function.MyTimeDate;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The fragment itself serves as the listener for both the video texture's lifecycle and the
 * proximity sensor readings.
 */
public class TalkingWithVideoFragment extends Fragment implements TextureView.SurfaceTextureListener, SensorEventListener {
    private Context activityContext;
    private final String TAG = "TalkingVideoFrag";
    private int INCOMING_MODE = 1, TALKING_MODE = 2;
    private int mMode;
    PercentRelativeLayout mBase;
    private TextView mModeText;
    private TextView mTimeText;
    private ZoomableTextureView mSurfaceView;
    private ImageButton mAnswerButton, mEndButton, mEndButtonTalking, mIgnoreButton, mOpen;
    private LinearLayout mButtonLayout, mButtonAnsweredLayout;
    private DrawBlack mBlack;
    private Bitmap mBitmap, mResizedBitmap;
    private Switch mAudioMode, mDTDFunction;
    private TextView mAudioModeText, mDTDText;
    private Handler mMainUIHandler;
    /**
     * Bound to the looper of the thread that builds the fragment. The screenshot chain posts its
     * delayed captures here. onPause sets it to null, so later chain steps find no handler and
     * stop scheduling.
     */
    Handler h = new Handler();
    private Handler mTimeHandler;
    private AudioManager am;
    private boolean mSpeakerMode, mDTDStatus;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    int originalControlStream;
    /**
     * Counts the snapshots still to take. onCreate sets it to 6 and each takePictures run
     * decrements it. At 0, a new surface triggers an album reload instead of captures.
     */
    public int screenShotCount;
    private Resources resources;
    private ImageButton mEmergencyBtn, mPolice, mSos, mOpendoorButton, mHanupBtn, mCancleBtn;
    private ImageView mCircleView;
    private FrameLayout mSosCircle, mFrameLayout, mFrame_endtalk;
    private boolean mSosVisiable;
    private RelativeLayout mSosBase;
    private TextView mStableInfo;
    /**
     * Wraps the TextureView's SurfaceTexture and is passed to XmppService as the talking surface.
     */
    Surface s;
    public takePictures mTakePictures;
    private int surfaceWidth, surfaceHeight;
    /**
     * A failed SaveImage clears it. While it is false, takePictures skips saving and stops
     * scheduling further captures.
     */
    boolean saveSuccess = true;
    SystemStatus systemStatus;
    private SosHandleUtil sosHandle;

    /**
     * Gates every Log.e call in this class.
     */
    private boolean Debug = false;

    /**
     * Every message this fragment sends to the UI goes to this handler, so it must be set before
     * onCreateView runs.
     */
    public void setHandler(Handler H) {
        mMainUIHandler = H;
    }

    public void setActivityContext(Context mContext) {
        activityContext = mContext;
    }

    public void setSystemStatus(SystemStatus mStatus) {
        systemStatus = mStatus;
    }

    String talkingXmpp;

    public void setTalkingXmpp(String id) {
        talkingXmpp = id;
    }

    /**
     * true hides the warning. false shows it: a stored NatType of 4 picks the unsupported-NAT
     * text, and any other value picks the unstable-network text.
     */
    public void showStableInfo(boolean state) {
        if(state)
            mStableInfo.setVisibility(View.INVISIBLE);
        else {
            int nat = MySettings.sharedInstance().getInt("NatType");
            if (nat == 4) {
                mStableInfo.setText(resources.getString(R.string.nat_type_not_support));
            } else {
                mStableInfo.setText(resources.getString(R.string.network_unstable));
            }
            mStableInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches audio between loudspeaker and earpiece and keeps the switch in step. setChecked
     * fires the switch listener only when the state really changes. That listener calls back here
     * with the same value, so the nested call finds the switch already set and the recursion ends
     * after one extra round.
     */
    public void setSpeakerOn(boolean on) {
        if (on) {
            // On Sony models whose name contains C69 or D66 the audio mode is left as it is, and
            // only the speakerphone flag changes.
            if (!(Build.MANUFACTURER.equals("Sony") && (Build.MODEL.contains("C69") || Build.MODEL.contains("D66")))) {
                am.setMode(AudioManager.MODE_NORMAL);
                if (Debug)
                    Log.e(TAG, "MODE_NORMAL");
            }
            // The host is told before the speakerphone flag flips. msg and b are shared fields,
            // reused by every sender in this class.
            msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.SpeakerON.ordinal());
            b = new Bundle();
            b.putBoolean("isDoor", false);
            msg.setData(b);
            msg.sendToTarget();
            am.setSpeakerphoneOn(true);
            mAudioMode.setChecked(true);
        } else {
            if (!(Build.MANUFACTURER.equals("Sony") && (Build.MODEL.contains("C69") || Build.MODEL.contains("D66")))) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Debug)
                    Log.e(TAG, "MODE_IN_COMMUNICATION");
            }
            msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.SpeakerOff.ordinal());
            b = new Bundle();
            b.putBoolean("isDoor", false);
            msg.setData(b);
            msg.sendToTarget();
            am.setSpeakerphoneOn(false);
            mAudioMode.setChecked(false);
        }
    }

    @Override
    public void onResume() {
        if (Debug)
            Log.e(TAG, "OnResume");
        super.onResume();
        // The wake lock built in onCreate is not recreated here; what onPause released is taken
        // again.
        mSensorManager = (SensorManager) activityContext.getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) activityContext.getSystemService(Context.POWER_SERVICE);
        // Samsung devices get the proximity listener (see onSensorChanged), and other makers rely
        // on the wake lock. The isHeld check avoids taking a second hold on a reference-counted
        // lock.
        if (Build.MANUFACTURER.equals("samsung") || Build.MANUFACTURER.equals("SAMSUNG")) {
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (!wakeLock.isHeld()) wakeLock.acquire();

        // Mirrors onPause, which hides these views.
        if (mSurfaceView != null)
            mSurfaceView.setVisibility(View.VISIBLE);
        mBase.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        if (Debug)
            Log.e(TAG, "OnPause");
        super.onPause();
        // Only the reference is dropped here; the Surface itself is released in
        // onSurfaceTextureDestroyed.
        if (s != null) {
            if (Debug)
                Log.e(TAG, "OnPause, delete surface");
            s = null;
        }
        if (mSurfaceView != null) {
            if (Debug)
                Log.e(TAG, "OnPause, surfaceview set to GONE");
            mSurfaceView.setVisibility(View.GONE);
        }
        mBase.setVisibility(View.GONE);
        // Restores the stream saved in onCreateView, so the hardware volume keys stop adjusting
        // call volume once the fragment pauses.
        getActivity().setVolumeControlStream(originalControlStream);
        h = null;
        // Asks the host to reload the album so that snapshots saved during the call appear.
        Message.obtain(mMainUIHandler, UIComm.FragmentID.PhotoAlbum_Reload.ordinal()).sendToTarget();
        // This must mirror the branch in onResume. Samsung registered the proximity listener, and
        // every other device acquired the wake lock.
        if(Build.MANUFACTURER.equals("samsung") || Build.MANUFACTURER.equals("SAMSUNG")){
            mSensorManager.unregisterListener(this);
        }else{
            if(wakeLock.isHeld())
                wakeLock.release();
        }
        // A running SOS countdown is not abandoned when the screen goes away; the alert is sent at
        // once.
        if (sosHandle != null && SosHandleUtil.isCountDown) {
            sosHandle.sendSosImmediately();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (Debug)
            Log.e(TAG, "onCreate");
        // Must be set here, because onCreateView reads these resources for its texts.
        resources = getActivity().getResources();
        if (activityContext != null) {
            am = (AudioManager) activityContext.getSystemService(Context.AUDIO_SERVICE);
        } else {
            am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
        // Allows six snapshots per fragment instance; see takePictures.
        screenShotCount = 6;
        // A fragment that Android recreates has had no setActivityContext call: its activity serves.
        if (activityContext == null)
            activityContext = getActivity();
        mSensorManager = (SensorManager) activityContext.getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) activityContext.getSystemService(Context.POWER_SERVICE);
        // While something is near the sensor, this lock turns the screen off. onResume acquires it
        // and onPause releases it, and only on non-Samsung devices.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getActivity().getLocalClassName());
    }

    /**
     * Shared by the click listeners and setSpeakerOn. Each sender obtains a fresh Message before
     * sending, so no message is sent twice.
     */
    Message msg;
    Bundle b;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.talking_fragment, container, false);

        mBase = (PercentRelativeLayout) rootView.findViewById(R.id.base_videotalking);
        mBase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks so they don't reach the views underneath
            }
        });

        // The screen starts in incoming mode: the ringing buttons are visible, while the answered
        // buttons and the speaker switch stay hidden until Answer is pressed.
        mMode = INCOMING_MODE;
        mModeText = (TextView) rootView.findViewById(R.id.talkinging_txt);
        mModeText.setText(resources.getString(R.string.incoming_video));

        mAudioModeText = (TextView) rootView.findViewById(R.id.audiomodetext_videotalking);
        mAudioModeText.setText(resources.getString(R.string.speaker_mode));
        mAudioModeText.setVisibility(View.INVISIBLE);
        mAudioMode = (Switch) rootView.findViewById(R.id.audiomode_btn_videotalking);
        // The switch is checked before its listener is attached, so this does not call
        // setSpeakerOn; the explicit call later in setup does.
        mAudioMode.setChecked(true);
        mAudioMode.setTextOn(resources.getString(R.string.status_on));
        mAudioMode.setTextOff(resources.getString(R.string.status_off));
        mAudioMode.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    setSpeakerOn(true);
                else
                    setSpeakerOn(false);
            }

        });
        mAudioMode.setVisibility(View.INVISIBLE);
        mButtonLayout = (LinearLayout) rootView.findViewById(R.id.button_layout_videotalking);
        mButtonAnsweredLayout = (LinearLayout) rootView.findViewById(R.id.button_answered_layout_videotalking);
        mButtonAnsweredLayout.setVisibility(View.INVISIBLE);
        mEndButtonTalking = (ImageButton) rootView.findViewById(R.id.endcallbtn_videotalking);
        // Ends a call that is already answered. mEndButton on the ringing layout sends HangUpCall
        // instead.
        mEndButtonTalking.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.EndCall.ordinal());
                Bundle b = new Bundle();
                b.putBoolean("HasVideo", true);
                msg.setData(b);
                msg.sendToTarget();
            }
        });
        mOpendoorButton = (ImageButton) rootView.findViewById(R.id.opendoorbtn_videotalking);
        // talkingXmpp must already be set here. With G01VideoGuard on, a peer id containing "119"
        // gets no open-door button. Otherwise TalkOpenDoor, which defaults to true, decides.
        if (talkingXmpp.contains("119") &&
                MySettings.sharedInstance().getBoolean("G01VideoGuard", false)) {
            mOpendoorButton.setVisibility(View.INVISIBLE);
        } else {
            if (MySettings.sharedInstance().getBoolean("TalkOpenDoor", true)) {
                mOpendoorButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Opendoor_Videotalking.ordinal());
                        msg.sendToTarget();
                    }
                });
            } else {
                // The button gets zero size as well as being invisible, so it takes no room in its
                // LinearLayout row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                mOpendoorButton.setLayoutParams(lp);
                mOpendoorButton.setVisibility(View.INVISIBLE);
            }
        }
        mAnswerButton = (ImageButton) rootView.findViewById(R.id.answer_btn_videotalking);
        // Stays disabled until onSurfaceTextureAvailable, so a call cannot be answered before
        // there is a surface to draw the video on.
        mAnswerButton.setEnabled(false);
        mAnswerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mModeText.setText(resources.getString(R.string.talking_video));
                b = new Bundle();
                b.putBoolean("HasVideo", true);
                msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.AnswerCall.ordinal());
                msg.setData(b);
                msg.sendToTarget();
                mButtonLayout.setVisibility(View.INVISIBLE);
                mButtonAnsweredLayout.setVisibility(View.VISIBLE);
                // On the asus ASUS_T00P model, the speaker switch and its label stay hidden after
                // answering.
                if(Build.MANUFACTURER.equals("asus") && Build.MODEL.equals("ASUS_T00P")){

                }else{
                    mAudioMode.setVisibility(View.VISIBLE);
                    mAudioModeText.setVisibility(View.VISIBLE);
                }
            }
        });
        mEndButton = (ImageButton) rootView.findViewById(R.id.cancel_btn_videotalking);
        mEndButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                b = new Bundle();
                b.putBoolean("HasVideo", true);
                Message message = Message.obtain(mMainUIHandler, UIComm.FragmentID.HangUpCall.ordinal());
                message.setData(b);
                message.sendToTarget();
            }
        });
        mIgnoreButton = (ImageButton) rootView.findViewById(R.id.ignore_btn_videotalking);
        mIgnoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                b = new Bundle();
                b.putBoolean("HasVideo", true);
                Message message = Message.obtain(mMainUIHandler, UIComm.FragmentID.IgnoreCall.ordinal());
                message.setData(b);
                message.sendToTarget();
            }
        });
        mTimeText = (TextView) rootView.findViewById(R.id.timetxt_videotalking);
        // Updates the clock once a second by reposting itself. onDestroyView removes its
        // callbacks, which ends the loop.
        final Handler timeHandler = new Handler();
        mTimeHandler = timeHandler;
        timeHandler.post(new Runnable() {

            @Override
            public void run() {
                mTimeText.setText(MyTimeDate.genDateTime());
                timeHandler.postDelayed(this, 1000);
            }
        });
        mSurfaceView = (ZoomableTextureView) rootView.findViewById(R.id.surfaceview_videotalking);
        mSurfaceView.setSurfaceTextureListener(this);
        // Calls start on the loudspeaker, and the host gets a SpeakerON message right away.
        setSpeakerOn(true);
        // Saved so that onPause can restore it. Until then, the volume keys act on the voice-call
        // stream.
        originalControlStream = getActivity().getVolumeControlStream();
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        mEmergencyBtn = (ImageButton) rootView.findViewById(R.id.emergency_btn_videotalking);
        mEmergencyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emergency panel works only when a non-empty ParseConfig string is stored;
                // otherwise the press does nothing.
                if (!MySettings.sharedInstance().getString("ParseConfig").isEmpty()) {
                    int biger;
                    RelativeLayout.LayoutParams lParam1;
                    // With CallGuard on (the default), the police and SOS buttons are each 20% of
                    // the screen width, e.g. 216 px on a 1080 px screen, placed left and right
                    // with 108 px margins. With it off, the police button has zero size and SOS is
                    // centred.
                    if(MySettings.sharedInstance().getBoolean("CallGuard",true)){
                        biger = (int) (UIComm.ScreenWidth * 0.2);
                        lParam1 = new RelativeLayout.LayoutParams(biger, biger);
                    }else{
                        biger = (int) (UIComm.ScreenWidth * 0.0);
                        lParam1 = new RelativeLayout.LayoutParams(biger, biger);
                    }
                    lParam1.addRule(RelativeLayout.CENTER_VERTICAL);
                    lParam1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lParam1.setMargins((int) (UIComm.ScreenWidth * 0.1), 0, 0, 0);
                    mPolice.setLayoutParams(lParam1);
                    mPolice.setLayoutParams(lParam1);

                    RelativeLayout.LayoutParams lParam3 = new RelativeLayout.LayoutParams((int) (UIComm.ScreenWidth * 0.2), (int) (UIComm.ScreenWidth * 0.2));
                    if(MySettings.sharedInstance().getBoolean("CallGuard",true)){
                        lParam3.addRule(RelativeLayout.CENTER_VERTICAL);
                        lParam3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lParam3.setMargins(0, 0, (int) (UIComm.ScreenWidth * 0.1), 0);
                    }else{
                        lParam3.addRule(RelativeLayout.CENTER_IN_PARENT);
                    }
                    mSos.setLayoutParams(lParam3);
                    // Toggles the SOS circle. Showing it also hides this button, and the circle's
                    // own click listener brings the button back.
                    if (mSosVisiable) {
                        mSosCircle.setVisibility(View.INVISIBLE);
                        mSosVisiable = false;
                    } else {
                        mSosCircle.setVisibility(View.VISIBLE);
                        mSosVisiable = true;
                        mEmergencyBtn.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        mSosCircle = (FrameLayout) rootView.findViewById(R.id.frame_sos_videotalking);
        mSosCircle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSosVisiable) {
                    mSosCircle.setVisibility(View.INVISIBLE);
                    mSosVisiable = false;
                    mEmergencyBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        mSosCircle.setVisibility(View.INVISIBLE);
        mSosVisiable = false;
        mSosBase = (RelativeLayout) rootView.findViewById(R.id.sos_circle_videotalking);
        // The SOS panel is a square of 75% of the screen width (810 px on a 1080 px screen),
        // centred in its frame.
        FrameLayout.LayoutParams fAltParams;
        fAltParams = new FrameLayout.LayoutParams((int) (UIComm.ScreenWidth * 0.75), (int) (UIComm.ScreenWidth * 0.75));
        fAltParams.gravity = Gravity.CENTER;
        mSosBase.setLayoutParams(fAltParams);
        mPolice = (ImageButton) rootView.findViewById(R.id.leftPolice_videotalking);
        mPolice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Talking_Busy.ordinal()).sendToTarget();
            }
        });
        mSos = (ImageButton) rootView.findViewById(R.id.rightSos_videotalking);
        mSos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One SosHandleUtil is created lazily and reused; onPause checks it so that a
                // running countdown is sent.
                if (sosHandle == null)
                    sosHandle = new SosHandleUtil();
                sosHandle.setActivity(getActivity());
                sosHandle.setContext(getActivity());
                sosHandle.setUIHandler(mMainUIHandler);
                sosHandle.createDialog();
            }
        });

        mStableInfo = (TextView) rootView.findViewById(R.id.stableinfo_videotalking);
        mStableInfo.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops the clock loop so that it no longer touches mTimeText after the view is gone.
        if (mTimeHandler != null)
            mTimeHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Drives call setup: the surface goes to XmppService's command handler, preview is
        // started, and the answer and end buttons become usable.
        s = new Surface(surface);
        mAnswerButton.setEnabled(true);
        mEndButton.setEnabled(true);
        if (Debug)
            Log.e(TAG, "TextureAvailable");
        surfaceWidth = width;
        surfaceHeight = height;
        if (mSurfaceView != null) {
            if (Debug)
                Log.e("@@@", "!!!!!!!!!!");
            mSurfaceView.setDeviceData(talkingXmpp, width, height);
        }
        Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_TALKING_SURFACE.ordinal(), s).sendToTarget();
        Message.obtain(XmppService.mCommandHandler, Command.XMPP_TALK_PREVIEW_START.ordinal()).sendToTarget();
        Message.obtain(mMainUIHandler, UIComm.FragmentID.Notify_ScreenShot.ordinal()).sendToTarget();

        // Once all snapshots are used up, a later surface only asks for an album reload. Otherwise
        // the first capture runs 1 s later on handler h.
        if (screenShotCount == 0) {
            Message.obtain(mMainUIHandler, UIComm.FragmentID.PhotoAlbum_Reload.ordinal()).sendToTarget();
        } else {
            if (mSurfaceView != null) {
                // The thread only posts to h, so takePhoto runs on h's looper. Copying h into a
                // local means onPause clearing the field between the check and the post cannot
                // cause a null call.
                thread = new Thread(new Runnable() {
                    public void run() {
                        Handler handler = h;
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() { //実際の処理
                                    takePhoto();
                                }
                            }, 1000);
                        }
                    }
                });
                thread.start();
            }
        }
    }

    Thread thread;

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself; the Surface that
        // wraps it is released here.
        if (s != null)
            s.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Copies the current frame of the texture view, or returns null when there is no view.
     */
    public Bitmap getBitmap() {
        if (mSurfaceView != null)
            return mSurfaceView.getBitmap();
        return null;
    }

    /**
     * Scales the current frame towards 640x480 and starts a save task. Example with a 1280x720
     * surface and a bitmap of the same size: re_w = 960, so the first x scale is 960/1280 = 0.75
     * and y stays 1. fixedScale = 1.5, so the second scale is 1/1.5 each way, giving 640x480.
     */
    public void takePhoto() {
        if (mSurfaceView != null){
            mBitmap = getBitmap();
            int new_w = 0, new_h = 0;
            if (mBitmap != null) {
                new_w = mBitmap.getWidth();
                new_h = mBitmap.getHeight();
            }
            int re_w = (int) (surfaceHeight / 0.75); // keep 640*480
            Matrix matrix = new Matrix();
            // The y factor is height over height, which is always 1, so only x changes in this
            // step.
            matrix.postScale((float) re_w / (float) surfaceWidth, (float) surfaceHeight / (float) surfaceHeight);
            float fixedScale = surfaceHeight / 480.0f;// Keep 640*480
            matrix.postScale(1.0f / fixedScale, 1.0f / fixedScale);
            // Only a non-empty frame replaces mResizedBitmap.
            if (new_w > 0 && new_h > 0)
                mResizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, new_w, new_h, matrix, true);
            mTakePictures = new takePictures();
            mTakePictures.execute();
        }
    }

    /**
     * Each run saves one snapshot on a background thread. While shots remain and saving succeeds,
     * it schedules the next capture 2 s later on h.
     */
    public class takePictures extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            String name = MyTimeDate.genDateTimeSecond();
            if (saveSuccess)
                SaveImage(mResizedBitmap, name);
            // Decremented even when saving was skipped, so a failed save still uses up a shot.
            screenShotCount--;
            if (Debug)
                Log.e(TAG, "count = " + screenShotCount);
            if (screenShotCount != 0 && saveSuccess) {
                if (mSurfaceView != null) {
                    // This thread only posts to h, so takePhoto, which reads the texture view,
                    // runs on h's looper and not on the background thread.
                    new Thread(new Runnable() {
                        public void run() {
                            Handler handler = h;
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    public void run() { //実際の処理
                                        takePhoto();
                                    }
                                }, 2000);
                            }
                        }
                    }).start();
                }
            }
            return 1L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the main thread. Dropping the frame reference leaves only mResizedBitmap
            // holding image data.
            mBitmap = null;
        }
    }


    /**
     * Writes the bitmap as a quality-40 JPEG named name.jpg under files/MonitorScreenShot and sets
     * saveSuccess from the outcome.
     */
    void SaveImage(Bitmap finalBitmap, String name) {
        String root = getContext().getFilesDir().getAbsolutePath();
        String fname = name + ".jpg";
        File myDir = new File(root + "/MonitorScreenShot");
        myDir.mkdirs();
        File[] files = myDir.listFiles();
        // Files are sorted by path, so files[0] has the lexicographically smallest name. With 200
        // or more files, that one is deleted before each save, keeping the folder near 200 files.
        Arrays.sort(files);
        if (files.length > 199) {
            files[0].delete();
        }
        File file = new File(myDir, fname);
        try {
            OutputStream fOut = null;
            // A null bitmap returns before the file is opened, and saveSuccess is left unchanged.
            if (finalBitmap == null) {
                return;
            }
            fOut = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 40, fOut);
            try {
                fOut.flush();
                fOut.close();
                saveSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
                saveSuccess = false;
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            saveSuccess = false;
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // A reading of 0 is treated as near, and any other reading as far.
        float distance = event.values[0];
        if (Debug)
            Log.e(TAG, "face distance = " + distance);
        // Near: brightness 0 darkens the window, and the call buttons are disabled so that touches
        // from a face or ear are ignored. Far: -1 hands brightness back to the user's setting and
        // re-enables the buttons.
        if(distance == 0){
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            params.screenBrightness = 0;
            getActivity().getWindow().setAttributes(params);
            mEndButton.setEnabled(false);
            mEmergencyBtn.setEnabled(false);
            mEndButtonTalking.setEnabled(false);
            mAudioMode.setEnabled(false);
        }else{
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            params.screenBrightness = -1;
            getActivity().getWindow().setAttributes(params);
            mEndButton.setEnabled(true);
            mEmergencyBtn.setEnabled(true);
            mEndButtonTalking.setEnabled(true);
            mAudioMode.setEnabled(true);
        }
    }
}
