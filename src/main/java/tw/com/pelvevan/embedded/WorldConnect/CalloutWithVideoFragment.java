/*
 * Android fragment that shows a video call screen. It renders the remote video into a zoomable
 * TextureView, hands that surface to the XMPP service's command handler and asks it to start the
 * video talk. It reports user actions (end call, speaker on/off, police, album reload) to the host
 * as messages on mMainUIHandler. Audio starts on the speakerphone with the voice-call volume
 * stream, and the earlier volume stream is restored on pause. While the call runs, a chain of
 * delayed captures saves up to six scaled JPEG snapshots into a capped folder. An SOS overlay, a
 * once-a-second clock and either a proximity sensor or a dim wake lock complete the screen.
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
 * The setters below only store fields. activityContext falls back to the activity in onCreate, but
 * the handler and the peer string are only ever taken from the setters.
 */
public class CalloutWithVideoFragment extends Fragment implements TextureView.SurfaceTextureListener, android.hardware.SensorEventListener {

    private final String TAG = "TalkingVideoFrag";
    private Bitmap mResizedBitmap;
    /**
     * The latest save task started by takePhoto; each capture creates and runs a new one.
     */
    public takePictures mTakePictures;


    /**
     * SaveImage sets this false when a file cannot be opened or closed. While it is false,
     * takePictures skips saving and schedules no further capture.
     */
    boolean saveSuccess = true;


    private Resources resources;

    PercentRelativeLayout mBase;

    private TextView mModeText;
    private TextView mAudioModeText;
    private Switch mAudioMode;
    private Switch mDTDFunction;
    private TextView mDTDText;
    private boolean mDTDStatus;


    private boolean mSpeakerMode;

    /**
     * Whether the SOS overlay is showing; the emergency button and the overlay's own click both
     * flip it.
     */
    private boolean mSosVisiable;

    /**
     * Set to INCOMING_MODE in onCreateView; no other assignment appears in this class.
     */
    private int mMode;
    private int INCOMING_MODE = 1;
    private int TALKING_MODE = 2;

    private Bitmap mBitmap;
    private TextView mTimeText;
    private ZoomableTextureView mSurfaceView;
    private ImageButton mAnswerButton;
    private ImageButton mIgnoreButton;
    private ImageButton mRefreshButton;

    private ImageButton mEndButton;
    private ImageButton mEndButtonTalking;

    private ImageButton mEmergencyBtn;
    private ImageButton mHanupBtn;
    private ImageButton mCancleBtn;

    private ImageButton mOpen;
    private ImageButton mOpendoorButton;

    private ImageView mCircleView;

    private TextView mStableInfo;

    private LinearLayout mButtonLayout;
    private LinearLayout mButtonAnsweredLayout;

    private SensorManager mSensorManager;
    private Sensor mProximity;
    private AudioManager am;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Size reported by onSurfaceTextureAvailable; takePhoto derives the snapshot scaling from it.
     */
    private int surfaceWidth, surfaceHeight;

    /**
     * Volume-control stream of the activity before the call, saved in onCreateView and restored in
     * onPause.
     */
    int originalControlStream;

    private Handler mMainUIHandler;
    private Context activityContext;
    SystemStatus systemStatus;
    /**
     * Peer string passed to the zoomable view together with the surface size.
     */
    String talkingXmpp;

    Message msg;
    Bundle b;
    /**
     * Surface wrapping the video texture; it is sent to the XMPP command handler and released when
     * the texture is destroyed.
     */
    Surface s;

    private DrawBlack mBlack;
    private FrameLayout mFrameLayout, mFrame_endtalk;

    private FrameLayout mSosCircle;
    private RelativeLayout mSosBase;

    private ImageButton mPolice;
    private ImageButton mSos;

    Thread thread;

    /**
     * Snapshots still to take. onCreate sets it to 6, each save task lowers it by one, and the
     * capture chain stops at 0.
     */
    public int screenShotCount;

    private boolean Debug = false;
    /**
     * Handler bound to the thread that constructs the fragment, so capture runnables run on that
     * looper. onPause nulls it, so no new capture is posted after pause, although a runnable
     * already queued still runs.
     */
    Handler h = new Handler();
    /**
     * Drives the once-a-second clock; onDestroyView clears its queue.
     */
    private Handler mTimeHandler;

    /**
     * Created on the first SOS tap and reused; onPause fires a running countdown at once.
     */
    private SosHandleUtil sosHandle;

    int calleeID;
    String calleeName;


    // 設定 Handler
    public void setHandler(Handler h) {
        mMainUIHandler = h;
    }

    // 設定 Context
    public void setActivityContext(Context c) {
        activityContext = c;
    }

    public void setSystemStatus(SystemStatus sy) {
        systemStatus = sy;
    }

    public void setTalkingXmpp(String talkingXmpp) {
        this.talkingXmpp = talkingXmpp;
    }

    public void setCalleeName(String calleeName) { this.calleeName = calleeName; }

    public void setCalleeID(int id) { this.calleeID = id; }


    /**
     * true hides the warning. false shows it, with the unsupported-NAT text when the stored
     * NatType is 4 and the unstable-network text otherwise.
     */
    public void showStableInfo(boolean bool) {
        if (bool) {
            mStableInfo.setVisibility(View.INVISIBLE);
        } else {
            if (MySettings.sharedInstance().getInt("NatType") == 4) {
                mStableInfo.setText(resources.getString(R.string.nat_type_not_support));
            } else {
                mStableInfo.setText(resources.getString(R.string.network_unstable));
            }
            mStableInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes audio to the loudspeaker (true) or the earpiece (false) and reports it to the host as
     * SpeakerON or SpeakerOff with isDoor false. For the model codes checked for one manufacturer,
     * the audio mode is left alone and only setSpeakerphoneOn changes the route.
     */
    public void setSpeakerOn(boolean bool) {

        if (bool) {
            if (!(Build.MANUFACTURER.equals("Sony") && (Build.MODEL.contains("C69") || Build.MODEL.contains("D66")))) {
                am.setMode(AudioManager.MODE_NORMAL);
                if (Debug) Log.e("TalkingVideoFrag", "MODE_NORMAL");
            }


            msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.SpeakerON.ordinal());
            b = new Bundle();
            b.putBoolean("isDoor", false);
            msg.setData(b);
            msg.sendToTarget();

            am.setSpeakerphoneOn(true);
            // Keeps the switch in step when called from code. setChecked with the value the switch
            // already has fires no listener, so the switch's own callback does not loop back here.
            mAudioMode.setChecked(true);
        } else {

            if (!(Build.MANUFACTURER.equals("Sony") && (Build.MODEL.contains("C69") || Build.MODEL.contains("D66")))) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Debug) Log.e("TalkingVideoFrag", "MODE_IN_COMMUNICATION");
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
        if (Debug) Log.e(TAG, "OnResume");
        super.onResume();

        // The services are fetched again on each resume; onCreate has already filled in
        // activityContext if the host did not.
        mSensorManager = (SensorManager) activityContext.getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) activityContext.getSystemService(Context.POWER_SERVICE);
        // For the matching manufacturer string, the proximity sensor dims the screen during the
        // call. Every other device holds the dim wake lock made in onCreate instead, and onPause
        // must undo the same branch.
        if (android.os.Build.MANUFACTURER.equals("samsung") || android.os.Build.MANUFACTURER.equals("SAMSUNG")) {
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (!wakeLock.isHeld()) wakeLock.acquire();

        if (mSurfaceView != null)
            mSurfaceView.setVisibility(View.VISIBLE);
        mBase.setVisibility(View.VISIBLE);
    }

    // 釋放 WakeLock
    @Override
    public void onPause() {
        if (Debug) Log.e(TAG, "OnPause");
        super.onPause();
        if (s != null) {
            if (Debug) Log.e("TalkingVideoFrag", "OnPause, delete surface");
            s = null;
        }
        if (mSurfaceView != null) {
            if (Debug) Log.e("TalkingVideoFrag", "OnPause, surfaceview set to GONE");
            mSurfaceView.setVisibility(View.GONE);
        }

        mBase.setVisibility(View.GONE);
        // Gives the hardware volume keys back the stream they controlled before the call.
        getActivity().setVolumeControlStream(originalControlStream);
        // Stops any capture chain from posting a new shot once the screen is paused.
        h = null;

        // Lets the host reload the album so that snapshots saved during the call appear.
        Message.obtain(mMainUIHandler, UIComm.FragmentID.PhotoAlbum_Reload.ordinal()).sendToTarget();
        // Mirrors onResume. This maker uses the proximity listener, and every other maker holds
        // the wake lock.
        if (android.os.Build.MANUFACTURER.equals("samsung") || android.os.Build.MANUFACTURER.equals("SAMSUNG")) {
            mSensorManager.unregisterListener(this);
        } else if (wakeLock.isHeld())
            wakeLock.release();

        // A pending SOS countdown is sent immediately rather than left running after the screen
        // goes away.
        if (sosHandle != null && SosHandleUtil.isCountDown)
            sosHandle.sendSosImmediately();
    }

    // 抓 AudioManager
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Debug)
            Log.e("TalkingVideoFrag", "onCreate");
        resources = getActivity().getResources();

        // Uses the injected context when the host supplied one, otherwise the activity.
        if (activityContext != null) {
            am = (AudioManager) activityContext.getSystemService(Context.AUDIO_SERVICE);
        } else {
            am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }

        // Caps the capture chain at six snapshots per fragment instance.
        screenShotCount = 6;


        // A fragment that Android recreates has had no setActivityContext call: its activity serves.
        if (activityContext == null)
            activityContext = getActivity();
        mSensorManager = (SensorManager) activityContext.getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) activityContext.getSystemService(Context.POWER_SERVICE);
        // Created here but only acquired in onResume, on devices that do not use the proximity
        // path; its tag is the activity's class name.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getActivity().getLocalClassName());
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.talking_fragment, container, false);

        mBase = (PercentRelativeLayout) rootView.findViewById(R.id.base_videotalking);
        mBase.setOnClickListener(new View.OnClickListener() {  // 阻擋下方層的click event

            @Override
            public void onClick(View v) {

            }
        });
        // 通話模式
        mMode = INCOMING_MODE;
        mModeText = (TextView) rootView.findViewById(R.id.talkinging_txt);
        mModeText.setText(resources.getString(R.string.incoming_video));
        // 語音模式
        mAudioModeText = (TextView) rootView.findViewById(R.id.audiomodetext_videotalking);
        mAudioModeText.setText(resources.getString(R.string.speaker_mode));
        mAudioModeText.setVisibility(View.INVISIBLE);
        mAudioMode = (Switch) rootView.findViewById(R.id.audiomode_btn_videotalking);
        // Starts checked to match setSpeakerOn(true) below. The listener set next turns each
        // toggle into a setSpeakerOn call.
        mAudioMode.setChecked(true);
        mAudioMode.setTextOn(resources.getString(R.string.status_on));
        mAudioMode.setTextOff(resources.getString(R.string.status_off));
        mAudioMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    setSpeakerOn(true);
                else
                    setSpeakerOn(false);
            }
        });
        mAudioMode.setVisibility(View.VISIBLE);

        // 通話中按鈕
        mButtonLayout = (LinearLayout) rootView.findViewById(R.id.button_layout_videotalking);
        mButtonAnsweredLayout = (LinearLayout) rootView.findViewById(R.id.button_answered_layout_videotalking);
        mEndButtonTalking = (ImageButton) rootView.findViewById(R.id.endcallbtn_videotalking);

        // The button only asks the host to end the call, sending EndCall with HasVideo true; the
        // teardown happens elsewhere.
        mEndButtonTalking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 通話結束
                msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.EndCall.ordinal());
                Bundle bundle = new Bundle();
                bundle.putBoolean("HasVideo", true);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        });

        // The fragment opens in the answered layout, with the incoming-call buttons and the door
        // button hidden.
        mButtonLayout.setVisibility(View.INVISIBLE);
        mButtonAnsweredLayout.setVisibility(View.VISIBLE);

        mOpendoorButton = (ImageButton) rootView.findViewById(R.id.opendoorbtn_videotalking);
        mOpendoorButton.setVisibility(View.INVISIBLE);


        // 顯示日期
        mTimeText = (TextView) rootView.findViewById(R.id.timetxt_videotalking);
        // 透過 Runnable 每秒更新一次, 直到 onDestroyView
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
        // The video pipeline and the snapshot chain both start from onSurfaceTextureAvailable,
        // which this listener receives.
        mSurfaceView.setSurfaceTextureListener(this);

        // The call opens on the loudspeaker, which also reports SpeakerON to the host.
        setSpeakerOn(true);

        // Saved so that onPause can restore it. The voice-call stream makes the volume keys adjust
        // call volume.
        originalControlStream = getActivity().getVolumeControlStream();
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        mEmergencyBtn = (ImageButton) rootView.findViewById(R.id.emergency_btn_videotalking);
        mEmergencyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The overlay only opens when a ParseConfig string is stored. With CallGuard on
                // (the default), the police and SOS buttons are squares 20% of the screen width,
                // 10% in from each side: a 1080 px width gives 216 px squares with a 108 px
                // margin. With CallGuard off, the police button is 0×0 and SOS is centred.
                if (!MySettings.sharedInstance().getString("ParseConfig").isEmpty()) {
                    RelativeLayout.LayoutParams mPoliceParams;
                    if (MySettings.sharedInstance().getBoolean("CallGuard", true))
                        mPoliceParams = new RelativeLayout.LayoutParams(
                                (int) (UIComm.ScreenWidth * 0.2), (int) (UIComm.ScreenWidth * 0.2));
                    else
                        mPoliceParams = new RelativeLayout.LayoutParams(0, 0);
                    mPoliceParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    mPoliceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mPoliceParams.setMargins((int) (UIComm.ScreenWidth * 0.1), 0, 0, 0);
                    mPolice.setLayoutParams(mPoliceParams);
                    mPolice.setLayoutParams(mPoliceParams);

                    RelativeLayout.LayoutParams mSosParams = new RelativeLayout.LayoutParams(
                            (int) (UIComm.ScreenWidth * 0.2), (int) (UIComm.ScreenWidth * 0.2));
                    if (MySettings.sharedInstance().getBoolean("CallGuard", true)) {
                        mSosParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        mSosParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        mSosParams.setMargins(0, 0, (int) (UIComm.ScreenWidth * 0.1), 0);
                    } else mSosParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mSos.setLayoutParams(mSosParams);

                    // Toggles the overlay. Showing it hides the emergency button, which only the
                    // overlay's own tap makes visible again.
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
        mSosCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSosVisiable) {
                    mSosCircle.setVisibility(View.INVISIBLE);
                    mSosVisiable = false;
                    mEmergencyBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // The overlay starts hidden, with its flag in step.
        mSosCircle.setVisibility(View.INVISIBLE);
        mSosVisiable = false;

        mSosBase = (RelativeLayout) rootView.findViewById(R.id.sos_circle_videotalking);
        // The circle base is a centred square 75% of the screen width, for example 810 px on a
        // 1080 px screen.
        FrameLayout.LayoutParams mSosBaseParams = new FrameLayout.LayoutParams(
            (int) (UIComm.ScreenWidth * 0.75), (int) (UIComm.ScreenWidth * 0.75));
        mSosBaseParams.gravity = Gravity.CENTER;
        mSosBase.setLayoutParams(mSosBaseParams);

        mPolice = (ImageButton) rootView.findViewById(R.id.leftPolice_videotalking);
        mPolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The police button hands the call to the host as Talking_Busy.
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Talking_Busy.ordinal()).sendToTarget();
            }
        });

        mSos = (ImageButton) rootView.findViewById(R.id.rightSos_videotalking);
        mSos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // One SosHandleUtil is kept across taps so that onPause can see a running
                // countdown. Its activity, context and handler are refreshed on every tap before
                // the dialog opens.
                if (sosHandle == null) {
                    sosHandle = new SosHandleUtil();
                }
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
        // Removes every pending post on the clock handler, which ends the self-reposting clock
        // runnable.
        if (mTimeHandler != null)
            mTimeHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int wid, int hei) {
        // Sets up video playback and starts the snapshot chain, in that order.
        s = new Surface(texture);
        if (Debug) Log.e("TalkingVideoFrag", "TextureAvailable");
        surfaceWidth = wid;
        surfaceHeight = hei;


        if (mSurfaceView != null) {
            if (Debug) Log.e("@@@", "!!!!!!!!!!");
            // Gives the zoomable view the peer and the surface size.
            mSurfaceView.setDeviceData(talkingXmpp, wid, hei);
        }


        // The surface and the start command go to the same handler in this order, so the service
        // receives the surface before it is told to start the video talk.
        Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_TALKING_SURFACE.ordinal(), s).sendToTarget();
        Message.obtain(XmppService.mCommandHandler, Command.XMPP_START_TALK_TO_GUARD_WITH_VIDEO.ordinal()).sendToTarget();
        // Tells the host that snapshots are about to be taken.
        Message.obtain(mMainUIHandler, UIComm.FragmentID.Notify_ScreenShot.ordinal()).sendToTarget();
        // The first snapshot comes 1 s after the surface appears, and takePictures chains the
        // rest. The worker thread only posts to h, so takePhoto runs on h's thread, and a null h
        // after onPause skips the shot. With no shots left, the host just reloads the album.
        if (screenShotCount != 0) {
            if (mSurfaceView != null) {
                thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Handler handler = h;
                        if (handler != null)
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    takePhoto();
                                }
                            }, 1000);
                    }
                });
                thread.start();
            }
        } else
        {
            Message.obtain(mMainUIHandler, UIComm.FragmentID.PhotoAlbum_Reload.ordinal()).sendToTarget();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the TextureView release the SurfaceTexture itself once the wrapping
        // surface is released.
        if (s != null)
            s.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Current video frame copied from the TextureView, or null while the view has not been bound.
     */
    public Bitmap getBitmap() {
        if (mSurfaceView != null)
            return mSurfaceView.getBitmap();
        else
            return null;
    }

    /**
     * Grabs a frame, scales it to a 480 px height and hands the saving to a background task. The
     * first postScale widens by (height / 0.75) / width and leaves the height as it is; the second
     * scales both axes by 480 / height. For a 1280×720 frame: 960 / 1280 = 0.75, then 480 / 720 ≈
     * 0.667, giving 640×480, a 4:3 image. If the frame is empty, mResizedBitmap keeps its previous
     * value.
     */
    public void takePhoto() {
        if (mSurfaceView != null) {
            mBitmap = getBitmap();
            int mBitmapWidth = 0;
            int mBitmapHeight = 0;
            if (mBitmap != null) {
                mBitmapWidth = mBitmap.getWidth();
                mBitmapHeight = mBitmap.getHeight();
            }

            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            int extraPaddingX = (int) (surfaceHeight / 0.75);
            float scaleWidth = (extraPaddingX) / (float) surfaceWidth;
            float scaleHeight = surfaceHeight / (float) surfaceHeight;
            matrix.postScale(scaleWidth, scaleHeight);

            int targetheight = surfaceHeight;
            float scaleSize = targetheight / 480f;
            scaleWidth = 1.0f / scaleSize;
            scaleHeight = 1.0f / scaleSize;
            matrix.postScale(scaleWidth, scaleHeight);
            if (mBitmapWidth > 0 && mBitmapHeight > 0) {
                mResizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmapWidth, mBitmapHeight, matrix, true);
            }
            mTakePictures = new takePictures();
            mTakePictures.execute();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 40 into files/MonitorScreenShot under the given name.
     * If the folder holds more than 199 files, only the first file in name order is deleted, so a
     * full folder stays at 200 after each save. A null bitmap returns before writing and leaves
     * saveSuccess unchanged.
     */
    void SaveImage(Bitmap finalBitmap, String name) {

        String root = getContext().getFilesDir().getAbsolutePath();
        String fname = name + ".jpg";

        File myDir = new File(root + "/MonitorScreenShot");
        myDir.mkdirs();
        File[] files = myDir.listFiles();
        Arrays.sort(files);
        if (files.length > 199) {
            File f = files[0];
            f.delete();
        }
        File file = new File(myDir, fname);
        try {
            if (finalBitmap == null)
                return;
            OutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
            try {
                out.flush();
                out.close();
                saveSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
                saveSuccess = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            saveSuccess = false;

        }
    }

    /**
     * Runs one save off the UI thread, then decides whether to chain the next capture.
     * screenShotCount drops after every attempt, and while shots remain and saving still succeeds,
     * takePhoto is scheduled again 2 s later through h. Starting from 6, shots fall at roughly 1,
     * 3, 5, 7, 9 and 11 s after the surface appears, plus processing time.
     */
    public class takePictures extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            String dateTimeString = MyTimeDate.genDateTimeSecond();
            if (saveSuccess == true)
                SaveImage(mResizedBitmap, dateTimeString);
            screenShotCount--;

            if (Debug) Log.e(TAG, "count = " + screenShotCount);
            if (screenShotCount != 0) {
                if (saveSuccess == true) {
                    if (mSurfaceView != null) {
                        Thread t = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Handler handler = h;
                                if (handler != null)
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            takePhoto();
                                        }
                                    }, 2000);
                            }
                        });
                        t.start();
                    }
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
            // Drops the grabbed frame once the save has run; mResizedBitmap is kept for the next
            // capture.
            mBitmap = null;
        }
    }


    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only registered on the proximity path in onResume. A reading of 0 (something close to the
     * sensor) sets brightness 0 and disables the call controls, so they cannot be pressed by
     * contact. Any other reading sets brightness -1, which hands brightness back to the system
     * setting, and re-enables the controls. Both branches keep the screen on.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        if (Debug) Log.e("TalkingVideoFrag", "face distance = " + distance);
        if (distance == 0.0f) {
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            params.screenBrightness = 0;
            getActivity().getWindow().setAttributes(params);
            if (mEndButton != null) mEndButton.setEnabled(false);
            mEmergencyBtn.setEnabled(false);
            mEndButtonTalking.setEnabled(false);
            mAudioMode.setEnabled(false);
        } else {
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            params.screenBrightness = -1;
            getActivity().getWindow().setAttributes(params);

            if (mEndButton != null) mEndButton.setEnabled(true);
            mEmergencyBtn.setEnabled(true);
            mEndButtonTalking.setEnabled(true);
            mAudioMode.setEnabled(true);
        }
    }



}
