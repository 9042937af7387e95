/*
 * Runs the voice-only call screen: it inflates the layout, sizes its views in pixels from
 * UIComm.ScreenWidth and ScreenHeight, and reports user actions as Messages to mUIHandler, with a
 * UIComm.FragmentID ordinal as the what code. The host must call setHandler, setActivityContext,
 * setCallerFlag and setBundle before the fragment is created, because onCreate reads
 * activityContext and onCreateView sends AnswerCall or SetCallParam at once. Speakerphone changes
 * go through setSpeakerOn, which also keeps the switch in step. While the fragment is resumed, the
 * screen is darkened near the face either by a proximity listener or by a wake lock, depending on
 * the manufacturer. An SOS overlay opens from the emergency button, and its dialog is run by a
 * lazily created SosHandleUtil.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class TalkingFragment extends Fragment implements SensorEventListener{
  
  private final String TAG = "TalkingFrag" ;
  private RelativeLayout mRingBase ;
  private ImageView mTalkingRing ;
  private ImageView mInsideRing ;
  private ImageView mTalkingIcon ;
  private ImageView mAvatar ;
  private TextView mTalkingInfo ;
  private ImageButton mEndCall ;
  private ImageButton mPolice ;
  private ImageButton mSos ;
  private ImageButton mLeave ;
  private ImageButton mEmergencyBtn ;
  private Switch mAudioMode ;
  private TextView mAudioModeText ;
  private FrameLayout mMask ;
  private FrameLayout mSosCircle ;
  private RelativeLayout mSosBase ;
  private TextView mStableInfo ;
  private AudioManager audioManager ;
  private boolean mSpeakerMode ;
  /**
   * Read once in onCreateView: false sends AnswerCall, true sends SetCallParam with talkingData.
   */
  private boolean isCaller = false ;
  /**
   * True while the SOS overlay is shown; the emergency button and the overlay's own click listener
   * both toggle it.
   */
  private boolean mSosVisiable ;
  private Resources resources ;
  private Handler mUIHandler ;
  private SensorManager mSensorManager ;
  private Sensor mProximity ;
  /**
   * Created on the first SOS tap and reused afterwards; onPause checks it for a running countdown.
   */
  private SosHandleUtil sosHandle ;
  private Thread thread ;
  
  private PowerManager powerManager ;
  private PowerManager.WakeLock wakeLock ;
  /**
   * Starts at a built-in default and is replaced only when the reflective lookup in onCreate
   * succeeds.
   */
  private int proximityWakeLockFlag = 32 ;
  
  /**
   * Gates every Log.e call in this class; while false, nothing is logged.
   */
  private boolean Debug = false ;
  
  /**
   * Every Message this fragment sends targets this handler, so it must be set before onCreateView.
   */
  public void setHandler(Handler hd) {
    mUIHandler = hd ;
  }

  public void setCallerFlag(boolean flag) {
    isCaller = flag ;
  }
  
  
  /**
   * Shared scratch fields reused by setSpeakerOn and the click handlers; each send builds a fresh
   * Bundle, so no data carries over between messages.
   */
  Bundle extras ;
  Message msg ;
  
  /**
   * true hides the warning and false shows the network-unstable text; mStableInfo only exists
   * after onCreateView, so calls must come after it.
   */
  public void showStableInfo(boolean flag) {
    if (flag)
      mStableInfo.setVisibility(View.INVISIBLE);
    else {
      mStableInfo.setText(resources.getString(R.string.network_unstable));
      mStableInfo.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Sets the audio mode, tells the handler with SpeakerON or SpeakerOff (isDoor=false), routes
   * audio, then syncs the switch. CompoundButton.setChecked only notifies its listener when the
   * state actually changes, so a call from that listener does not recurse.
   */
  public void setSpeakerOn(boolean flag){
    if(flag){
      // On the matching manufacturer and model combinations the audio mode is left alone, and only
      // speakerphone routing changes.
      if (!(Build.MANUFACTURER.equals("Sony") && (Build.MODEL.contains("C69") || Build.MODEL.contains("D66")) )) {
        audioManager.setMode (AudioManager.MODE_NORMAL) ;
        if (Debug) Log.e(TAG, "MODE_NORMAL") ;
      }
      msg = Message.obtain(mUIHandler, UIComm.FragmentID.SpeakerON.ordinal());
      extras = new Bundle();
      extras.putBoolean("isDoor",false);
      msg.setData(extras);
      msg.sendToTarget();
      audioManager.setSpeakerphoneOn(true);
      mAudioMode.setChecked(true);
    }
    else{
      if (!(Build.MANUFACTURER.equals("Sony") && (Build.MODEL.contains("C69") || Build.MODEL.contains("D66")) )) {
        audioManager.setMode (AudioManager.MODE_IN_COMMUNICATION) ;
        if (Debug) Log.e(TAG, "MODE_IN_COMMUNICATION") ;
      }
      msg = Message.obtain(mUIHandler, UIComm.FragmentID.SpeakerOff.ordinal());
      extras = new Bundle();
      extras.putBoolean("isDoor",false);
      msg.setData(extras);
      msg.sendToTarget();
      audioManager.setSpeakerphoneOn(false);
      mAudioMode.setChecked(false) ;
    }
  }
  
  /**
   * System services are fetched from this context in onCreate, so it must be set before the
   * fragment is created.
   */
  private Context activityContext;
  public void setActivityContext(Context context){
    this.activityContext = context;
  }
  
  /**
   * Forwarded unchanged as the data of the SetCallParam message when this side placed the call.
   */
  private Bundle talkingData;
  
  public void setBundle(Bundle bundle){
    this.talkingData = bundle;
  }
  
  private boolean mDTDStatus ;
  private TextView mDTDText ;
  private Switch mDTDFunction ;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Debug) Log.e(TAG, "onCreate") ;
    
    // Resources from the hosting activity; onCreateView and showStableInfo read their strings from
    // it.
    resources = getActivity().getResources();
    
    audioManager = (AudioManager) activityContext.getSystemService(Context.AUDIO_SERVICE);
    mSensorManager = (SensorManager)activityContext.getSystemService(Context.SENSOR_SERVICE);
    mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    
    // look up the proximity wake lock flag by reflection; keep the default on failure
    try {
      Field proximity_screen_off_wake_lock = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
      proximityWakeLockFlag = proximity_screen_off_wake_lock.getInt(null);
    } catch (Throwable ignored) {
    }
    
    powerManager = (PowerManager) activityContext.getSystemService(Context.POWER_SERVICE);
    // The tag is the activity's local class name; the lock is acquired in onResume and released in
    // onPause, only on the non-matching manufacturer branch.
    wakeLock = powerManager.newWakeLock (32, getActivity().getLocalClassName()) ;
    
  }
  
  @Override
  public void onResume() {
    
    if (Debug) Log.e(TAG, "OnResume") ;
    
    super.onResume();
    
    // Matching devices get a sensor listener that darkens the window by hand, and other devices
    // hold the wake lock while resumed.
    if ( Build.MANUFACTURER.equals("samsung") || Build.MANUFACTURER.equals("SAMSUNG") ) {
      mSensorManager.registerListener (this, 
                                       mProximity, 
                                       SensorManager.SENSOR_DELAY_NORMAL) ;
    } else {
      // Wake locks are reference-counted by default, so the isHeld guard keeps a repeat resume
      // from needing two releases.
      if (!wakeLock.isHeld()) wakeLock.acquire() ;
    }
    
    
  }
  
  /**
   * Volume stream the activity used before this fragment; saved in onCreateView and restored in
   * onPause.
   */
  int originalControlStream ;
  
  @Override
  public void onPause() {
    
    if (Debug) Log.e(TAG, "OnPause") ;
    getActivity().setVolumeControlStream(originalControlStream);
    
    super.onPause();
    
    
    // Besides removing the listener, this clears the keep-screen-on flag and the brightness
    // override that onSensorChanged may have left, so the activity does not stay dark.
    if ( Build.MANUFACTURER.equals("samsung") || Build.MANUFACTURER.equals("SAMSUNG") || Build.MANUFACTURER.equals("Samsung") ) {
      mSensorManager.unregisterListener(this);
      android.view.WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
      params.flags &= ~android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      // -1 lets the window follow the user's brightness setting again.
      params.screenBrightness = -1f ;
      getActivity().getWindow().setAttributes(params);
    } else {
      if (wakeLock.isHeld()) wakeLock.release() ;
    }
    
    // A running SOS countdown is cut short by sending the SOS now, as the fragment leaves the
    // foreground.
    if ( sosHandle != null && SosHandleUtil.isCountDown ) {
      sosHandle.sendSosImmediately();
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    
    if (Debug) Log.e(TAG, "onCreateView") ;
    
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    final View rootView = inflater.inflate(R.layout.talking_voice_only_fragment, container, false);
    

    mRingBase = (RelativeLayout) rootView.findViewById(R.id.ringbase_talking);
    ViewGroup.LayoutParams params = mRingBase.getLayoutParams();
    // Sizes are fractions of the screen width, for example at 1080 px: ring base 972, outer ring
    // 950, inner ring 810, icon 162 with a 162 px top margin.
    params.width = (int)((double) UIComm.ScreenWidth*0.9);
    params.height = (int)((double) UIComm.ScreenWidth*0.9);
    mRingBase.setLayoutParams(params);
    
    mTalkingRing = (ImageView) rootView.findViewById(R.id.talking_ring);
    RelativeLayout.LayoutParams params1 = 
        new RelativeLayout.LayoutParams((int)((double) UIComm.ScreenWidth*0.88),(int)((double) UIComm.ScreenWidth*0.88));
    params1.addRule(RelativeLayout.CENTER_IN_PARENT);
    mTalkingRing.setLayoutParams(params1);
    
    mInsideRing = (ImageView) rootView.findViewById(R.id.talking_ring_inside);
    RelativeLayout.LayoutParams params2 = 
        new RelativeLayout.LayoutParams((int)((double) UIComm.ScreenWidth*0.75),(int)((double) UIComm.ScreenWidth*0.75));
    params2.addRule(RelativeLayout.CENTER_IN_PARENT);
    mInsideRing.setLayoutParams(params2);
    
    mTalkingIcon = (ImageView) rootView.findViewById(R.id.talkingicon);
    RelativeLayout.LayoutParams params3 = 
        new RelativeLayout.LayoutParams((int)((double)UIComm.ScreenWidth*0.15), (int)((double)UIComm.ScreenWidth*0.15));
    params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params3.setMargins(0, (int)((double)UIComm.ScreenWidth*0.15), 0, 0);
    mTalkingIcon.setLayoutParams(params3);
    
    mTalkingInfo = (TextView) rootView.findViewById(R.id.talkingInfo);
    mTalkingInfo.setText(resources.getString(R.string.talking_voice));
    
    // End-call button sends EndCall with HasVideo=false, so the handler knows it is ending a
    // voice-only call.
    mEndCall = (ImageButton) rootView.findViewById(R.id.endcallbtn_voice);
    mEndCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Message message = Message.obtain(mUIHandler, UIComm.FragmentID.EndCall.ordinal());
        extras = new Bundle();
        extras.putBoolean("HasVideo",false);
        message.setData(extras);
        message.sendToTarget();
      }
    });
    
    // At a 1080 px width the end button is 216 px square, with a 637 px top margin that places it
    // low in the ring.
    RelativeLayout.LayoutParams params4 = 
        new RelativeLayout.LayoutParams((int)((double)UIComm.ScreenWidth*0.2), (int)((double)UIComm.ScreenWidth*0.2));
    params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params4.setMargins(0, (int)((double)UIComm.ScreenWidth*0.59), 0, 0);
    mEndCall.setLayoutParams(params4);
    
    mAvatar = (ImageView) rootView.findViewById(R.id.avatar);
    RelativeLayout.LayoutParams params5 = 
        new RelativeLayout.LayoutParams((int)((double)UIComm.ScreenWidth*0.23), (int)((double)UIComm.ScreenWidth*0.23));
    params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    // The avatar's top and right margins come from the screen height, for example 57 px at a
    // height of 1920.
    params5.setMargins(0, (int)((double)UIComm.ScreenHeight*0.03), (int)((double)UIComm.ScreenHeight*0.03), 0);
    mAvatar.setLayoutParams(params5);
    
    mAudioModeText = (TextView) rootView.findViewById(R.id.audiomodetext_talking) ;
    mAudioModeText.setText(resources.getString(R.string.speaker_mode));
    mAudioMode = (Switch) rootView.findViewById(R.id.audiomode_btn_talking);
    mAudioMode.setChecked(false);
    mAudioMode.setTextOn(resources.getString(R.string.status_on));
    mAudioMode.setTextOff(resources.getString(R.string.status_off));
    // The switch is the user-facing way into setSpeakerOn, and it only acts when the AudioManager
    // is available.
    mAudioMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
          if (audioManager == null) {
            mAudioMode.setChecked(false);
            return;
          }
          setSpeakerOn(true);
        }
        else{
          if (audioManager == null) {
            mAudioMode.setChecked(true);
            return;
          }
          setSpeakerOn(false);
        }
      }
    });

    // On this one manufacturer and model pair the speaker toggle and its label are hidden.
    if (Build.MANUFACTURER.equals("asus") && Build.MODEL.equals("ASUS_T00P")) {
      mAudioMode.setVisibility(View.INVISIBLE) ;
      mAudioModeText.setVisibility(View.INVISIBLE) ;
    }
    
    mMask = (FrameLayout) rootView.findViewById(R.id.backgroundmask_talking);
    mMask.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // swallows clicks so views beneath the mask don't receive them
      }
    });
    
    // Each call starts in earpiece mode: setSpeakerOn(false) sets in-communication mode and sends
    // SpeakerOff, and the switch is already off, so its listener does not fire.
    mSpeakerMode = false;
    setSpeakerOn(false);
        
     // Saving the current stream first lets onPause restore it; meanwhile the volume keys adjust
     // call volume.
     originalControlStream = getActivity().getVolumeControlStream();
     getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    
    if(!isCaller){
      msg = Message.obtain(mUIHandler, UIComm.FragmentID.AnswerCall.ordinal());
      msg.sendToTarget();
    } else {
      msg = Message.obtain(mUIHandler, UIComm.FragmentID.SetCallParam.ordinal());
      msg.setData(talkingData);
      msg.sendToTarget();
    }
    
    
    // The back arrow ends the call like the end button, but sends EndCall with no data bundle.
    mLeave = (ImageButton) rootView.findViewById(R.id.arrowicon_talking);
    mLeave.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
          Message.obtain(mUIHandler, UIComm.FragmentID.EndCall.ordinal()).sendToTarget();
       
      }
    });
    
    mEmergencyBtn = (ImageButton) rootView.findViewById(R.id.emergencybtn_talking) ;
    
    // mPolice, mSos and mSosCircle are assigned later in this method, and any click comes after
    // that, so they are set by then.
    mEmergencyBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        
        // The button does nothing until a non-empty ParseConfig string is stored in MySettings.
        if (!MySettings.sharedInstance().getString("ParseConfig").isEmpty()) {
          RelativeLayout.LayoutParams params01 ;
          // CallGuard defaults to true. When it is on, the police button takes the left 20% slot
          // and SOS sits on the right. When it is off, police shrinks to 0×0 and SOS is centered
          // alone.
          if (MySettings.sharedInstance().getBoolean("CallGuard", true) == true)
            params01 = new RelativeLayout.LayoutParams((int)((double)UIComm.ScreenWidth*0.2), (int)((double)UIComm.ScreenWidth*0.2));   
          else
            params01 = new RelativeLayout.LayoutParams(0, 0);
          params01.addRule(RelativeLayout.CENTER_VERTICAL);
          params01.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          params01.setMargins((int)((double)UIComm.ScreenWidth* 0.1), 0, 0, 0);
          mPolice.setLayoutParams(params01);
          
          mPolice.setLayoutParams(params01);
          RelativeLayout.LayoutParams params02 = new RelativeLayout.LayoutParams((int)((double)UIComm.ScreenWidth*0.2), (int)((double)UIComm.ScreenWidth*0.2));
          if (MySettings.sharedInstance().getBoolean("CallGuard", true) == true) {
            params02.addRule(RelativeLayout.CENTER_VERTICAL);
            params02.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params02.setMargins(0, 0,(int)((double)UIComm.ScreenWidth*0.1), 0);
          } else {
            params02.addRule(RelativeLayout.CENTER_IN_PARENT);
          }
          mSos.setLayoutParams(params02);
          // Opening the overlay hides the emergency button, and the overlay's click listener shows
          // it again when the overlay closes.
          if(mSosVisiable){
            mSosCircle.setVisibility(View.INVISIBLE);
            mSosVisiable = false;
          }
          else{
            mSosCircle.setVisibility(View.VISIBLE);
            mSosVisiable = true;
            mEmergencyBtn.setVisibility(View.INVISIBLE);
          }
        }
      }
    });
    
    mSosCircle = (FrameLayout) rootView.findViewById(R.id.frame_sos_talking);
    // A tap anywhere on the open overlay closes it and restores the emergency button.
    mSosCircle.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
          if(mSosVisiable){
            mSosCircle.setVisibility(View.INVISIBLE);
            mSosVisiable = false;
            mEmergencyBtn.setVisibility(View.VISIBLE);
          }
      }
    });
    // The overlay starts hidden, so mSosVisiable must start false to match.
    mSosCircle.setVisibility(View.INVISIBLE);
    mSosVisiable = false;
    
    mSosBase = (RelativeLayout) rootView.findViewById(R.id.sos_circle_talking);
    // The SOS circle is 75% of the screen width, centered inside its frame.
    android.widget.FrameLayout.LayoutParams params01 = new android.widget.FrameLayout.LayoutParams((int)((double)UIComm.ScreenWidth*0.75), (int)((double)UIComm.ScreenWidth*0.75));
    params01.gravity = Gravity.CENTER;
    mSosBase.setLayoutParams(params01);
    
    mPolice = (ImageButton) rootView.findViewById(R.id.leftPolice_talking);
    mPolice.setOnClickListener(new View.OnClickListener(){

      @Override
      public void onClick(View v) {
        
        // The police button sends Talking_Busy to the handler.
        Message.obtain(mUIHandler, UIComm.FragmentID.Talking_Busy.ordinal()).sendToTarget();
       
      }
      });
    
    mSos = (ImageButton) rootView.findViewById(R.id.rightSos_talking);
    mSos.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        // Each tap rebinds the helper to the current activity and handler before the dialog is
        // built.
        if (sosHandle == null)
          sosHandle = new SosHandleUtil() ;
        sosHandle.setActivity(getActivity());
        sosHandle.setContext(getActivity());
        sosHandle.setUIHandler(mUIHandler);
        sosHandle.createDialog(); 
      }
    });    
    
    mStableInfo = (TextView) rootView.findViewById(R.id.stableinfo_talking) ;
    // Hidden until showStableInfo(false) reports an unstable network.
    mStableInfo.setVisibility(View.INVISIBLE) ;
    
    return rootView;
  }
  
  
  /**
   * Only the Samsung branch of onResume registers this listener. A reading of 0 counts as near.
   * The screen is then blanked and the call buttons are disabled so the cheek cannot press them.
   * Any other reading sets screenBrightness to -1 to hand brightness back to the user setting.
   */
  @Override
  public final void onSensorChanged(SensorEvent event) {
    
    android.view.WindowManager.LayoutParams params ; 
    float distance = event.values[0];
    
    if (Debug) Log.e(TAG, "face distance = " + distance) ;
    
    if (distance == 0) {

      params = getActivity().getWindow().getAttributes();
      // FLAG_KEEP_SCREEN_ON is set in both branches so the window does not time out mid-call; only
      // onPause clears it.
      params.flags |= android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      params.screenBrightness = 0 ;
      getActivity().getWindow().setAttributes(params);
      
      mEndCall.setEnabled(false);
      mEmergencyBtn.setEnabled(false);
      mLeave.setEnabled(false);
      mAudioMode.setEnabled(false);
      
    }
    else {
      
      params = getActivity().getWindow().getAttributes();
      params.flags |= android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      // -1 restores the user's brightness setting, and re-enabling the buttons undoes the
      // near-face lockout.
      params.screenBrightness = -1f ;
      getActivity().getWindow().setAttributes(params);
      
      mEndCall.setEnabled(true);
      mEmergencyBtn.setEnabled(true);
      mLeave.setEnabled(true);
      mAudioMode.setEnabled(true);

    }
  }
  
  /**
   * Required by SensorEventListener; accuracy changes are ignored.
   */
  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
  
}
