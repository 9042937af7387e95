/*
 * Shows an incoming voice-only call screen and hands each user choice back to the host through a
 * Handler. The host must call setHandler, setCallerID and setCallerName before the view is built,
 * because onCreateView reads the caller ID and name. onCreateView sizes the rings, buttons and
 * emergency panel as fractions of UIComm.ScreenWidth and UIComm.ScreenHeight. It also picks the
 * caller label by comparing the caller ID with the PoliceName and BuildingName settings. An
 * emergency button toggles an SOS panel whose layout depends on the CallGuard setting, and onPause
 * sends any SOS still counting down at once.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class IncomingTelecomFrag extends Fragment
{
    private final String TAG = "incomingTelFrag";
    private TextView mCallerInfo, mIncomingInfo;
    private ImageButton mAnswerCallBtn, mIgnoreBtn, mEndCallBtn, mEndCall,mEmergencyBtn,mSos,mPolice,mLeave;
    private ImageView mIncomingIcon,mIncomingRing,mInsideRing;
    private LinearLayout mButtonList;
    private RelativeLayout mRingBase,mBase,mSosBase;
    private FrameLayout mSosCircle,mMask;
    
    public String mCallerID;
    //for getting resources
    private Resources resources;
    /**
     * Target of every message the buttons post, so setHandler must be called before any button is
     * pressed.
     */
    private Handler mUIHandler;
    private boolean Debug = false;

    /**
     * Used only by the leave button, which overwrites it on each press.
     */
    Message msg;
    String buildingName,policeName,callerName;
    
    private SosHandleUtil sosHandle;
    /**
     * Tracks whether mSosCircle is shown; every place that changes the circle's visibility updates
     * this flag in the same step.
     */
    private boolean mSosVisiable;
    
    public void setHandler(Handler mPassedHandler)
    {
        mUIHandler = mPassedHandler;
    }
    public void setCallerID(String caller)
    {
        mCallerID = caller.substring(0, caller.indexOf("@"));
    }
    public void setCallerName(String name)
    {
        callerName = name;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(Debug){
            Log.e("incomingTelFrag", "onCreate");
        }
        // Cached here so onCreateView can look up the label strings.
        resources = getActivity().getResources();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        if(Debug){
            Log.e("incomingTelFrag", "onPause");
        }
        // If the SOS dialog is still counting down when the screen leaves the foreground, the SOS
        // is sent now instead of being left pending. Nothing happens if the SOS button was never
        // pressed.
        if(sosHandle!=null){
        	if(sosHandle.isCountDown){
        		sosHandle.sendSosImmediately();
        	}
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.call_incoming_voice_only_fragment, container,
                false);

        // init
        mRingBase = (RelativeLayout) view.findViewById(R.id.ringbase_incoming);
        // Square ring area at 90% of screen width, e.g. 1080 px wide gives 972 x 972.
        android.view.ViewGroup.LayoutParams mLayoutParams = mRingBase.getLayoutParams();
        mLayoutParams.width = (int) (UIComm.ScreenWidth * 0.9);
        mLayoutParams.height = (int) (UIComm.ScreenWidth * 0.9);
        mRingBase.setLayoutParams(mLayoutParams);
        
        mIncomingRing = (ImageView)view.findViewById(R.id.incoming_ring);
        // The outer ring (88%) and the inner ring (75%) are both centred in the ring area, so they
        // sit concentrically inside it.
        RelativeLayout.LayoutParams ringLayoutParams = 
        		new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth * 0.88), (int)(UIComm.ScreenWidth * 0.88));
        ringLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mIncomingRing.setLayoutParams(ringLayoutParams);

        mInsideRing = (ImageView)view.findViewById(R.id.incoming_ring_inside);
        RelativeLayout.LayoutParams insideRingLayoutParams = 
        		new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth * 0.75), (int)(UIComm.ScreenWidth * 0.75));
        insideRingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mInsideRing.setLayoutParams(insideRingLayoutParams);
        
        mButtonList = (LinearLayout) view.findViewById(R.id.buttonlist_voice);
        // The button row spans the full width, is 18% of the width tall and starts 70% of the
        // screen height down.
        FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(UIComm.ScreenWidth,
                (int) (UIComm.ScreenWidth * 0.18));
        mParams.setMargins(0, (int) (UIComm.ScreenHeight * 0.7), 0, 0);
        mButtonList.setLayoutParams(mParams);
    
        mAnswerCallBtn = (ImageButton) view.findViewById(R.id.answerbtn_voice);
        mAnswerCallBtn.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
            	// Stop_Ringing is queued before TurnToTalking on the same handler, so the host
            	// handles them in that order. The Bundle flag marks this as a voice-only answer.
            	Message stopRing = Message.obtain(mUIHandler, UIComm.FragmentID.Stop_Ringing.ordinal());
                stopRing.sendToTarget();
                Message mMessage = Message.obtain(mUIHandler,
                        UIComm.FragmentID.TurnToTalking.ordinal());
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("HaveVideo", false);
                mMessage.setData(mBundle);

                mMessage.sendToTarget();
            }
        });

        // Each of the three call buttons gets its own 18% square LayoutParams instance, so later
        // changes to one button's params cannot move the others.
        RelativeLayout.LayoutParams mRelativeLayoutParams = new RelativeLayout.LayoutParams(
        		(int) (UIComm.ScreenWidth * 0.18), (int) (UIComm.ScreenWidth * 0.18));
        mRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mAnswerCallBtn.setLayoutParams(mRelativeLayoutParams);
        mEndCallBtn = (ImageButton) view.findViewById(R.id.endcallbtn_voice);
        mEndCallBtn.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Message mMsg = Message.obtain(mUIHandler, UIComm.FragmentID.HangUpCall.ordinal());
                mMsg.sendToTarget();
            }

        });
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(
        		(int) (UIComm.ScreenWidth * 0.18), (int) (UIComm.ScreenWidth * 0.18));
        mRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mEndCallBtn.setLayoutParams(mRelativeLayoutParams);
        
        mIgnoreBtn = (ImageButton) view.findViewById(R.id.ignorebtn_voice);
        mIgnoreBtn.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Message mMsg = Message.obtain(mUIHandler, UIComm.FragmentID.IgnoreCall.ordinal());
                mMsg.sendToTarget();
            }
        });
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(
        		(int) (UIComm.ScreenWidth * 0.18), (int) (UIComm.ScreenWidth * 0.18));
        mRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mIgnoreBtn.setLayoutParams(mRelativeLayoutParams);
        
        
        mIncomingIcon = (ImageView) view.findViewById(R.id.incomingicon_voice);
        mRelativeLayoutParams = new RelativeLayout.LayoutParams(
        		(int)(UIComm.ScreenWidth * 0.2), (int)(UIComm.ScreenWidth * 0.1));
        mRelativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mRelativeLayoutParams.setMargins(0, (int)(UIComm.ScreenWidth * 0.17),0, 0);
        
        mIncomingIcon.setLayoutParams(mRelativeLayoutParams);
        mCallerInfo = (TextView) view.findViewById(R.id.callerInfo_voice);
        if(Debug)Log.e("IncomingVoice", mCallerID);
        
        policeName = MySettings.sharedInstance().getString("PoliceName");
        buildingName = MySettings.sharedInstance().getString("BuildingName");
        // The police name is checked before the building name, so a caller ID matching both shows
        // the guard-station label. Any other ID falls back to callerName, which stays null if
        // setCallerName was never called.
        if(mCallerID.equals(policeName)){
        	mCallerInfo.setText(resources.getString(R.string.guard_station));
        }else if(mCallerID.equals(buildingName)){
        	mCallerInfo.setText(resources.getString(R.string.building_door));
        }else{
        	mCallerInfo.setText(callerName);
        }
        
        mIncomingInfo = (TextView) view.findViewById(R.id.incomingInfo_voice);
        mIncomingInfo.setText(resources.getString(R.string.incoming));

        mMask = (FrameLayout)view.findViewById(R.id.backgroundmask_incoming);
        // An empty listener still makes the mask clickable, so taps on it are consumed instead of
        // reaching the views underneath.
        mMask.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
            	
            }});
    
        mBase = (RelativeLayout)view.findViewById(R.id.incomingbase_voice_only);
		mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.anim_slide_in_down));
		
		
        mLeave = (ImageButton)view.findViewById(R.id.arrowicon_incoming_voice);
        // Leaving plays the slide-out animation, triggers a back press and then posts HangUpCall,
        // so dismissing the screen also ends the call.
        mLeave.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
    			mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.anim_slide_out_up));
            	getActivity().onBackPressed();
                msg = Message.obtain(mUIHandler, UIComm.FragmentID.HangUpCall.ordinal());
                msg.sendToTarget();
            }});
        
		//EmergencyBtn
		
		mEmergencyBtn = (ImageButton)view.findViewById(R.id.emergencybtn_incoming_voice);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int)(UIComm.ScreenHeight * 0.09), (int)(UIComm.ScreenHeight * 0.09));
		 params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		 params.setMargins(0, 0, (int)(UIComm.ScreenHeight*0.02), (int)(UIComm.ScreenHeight*0.02));
		 mEmergencyBtn.setLayoutParams(params);
		 mEmergencyBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The emergency button does nothing while the ParseConfig setting is empty.
				if (!MySettings.sharedInstance().getString("ParseConfig").isEmpty()) {
				        	   RelativeLayout.LayoutParams policeParams;
				     			// With CallGuard on (the default when unset), the police button is
				     			// 20% square with a 10% left margin. With it off, the police
				     			// button shrinks to 0x0, which hides it.
				     			if(MySettings.sharedInstance().getBoolean("CallGuard",true)){
				     					policeParams = new RelativeLayout.LayoutParams( (int) (UIComm.ScreenWidth * 0.2),
				     					(int) (UIComm.ScreenWidth * 0.2));
				     			}else{
				     				policeParams = new RelativeLayout.LayoutParams(0, 0);
				     			}
				        	   policeParams.addRule(RelativeLayout.CENTER_VERTICAL);
				        	   policeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				        	   policeParams.setMargins((int)(UIComm.ScreenWidth * 0.1), 0, 0, 0);
				        	   mPolice.setLayoutParams(policeParams);
				        	   mPolice.setLayoutParams(policeParams);
				        	   
				        	   RelativeLayout.LayoutParams sosParams;
				        	   sosParams = new RelativeLayout.LayoutParams( (int) (UIComm.ScreenWidth * 0.2),
				           	 			     					(int) (UIComm.ScreenWidth * 0.2));
				        	   // With CallGuard on, SOS sits on the right opposite the police
				        	   // button; otherwise it is centred alone in the panel.
				        	   if (MySettings.sharedInstance().getBoolean("CallGuard", true))
				        	      {
				        	        sosParams.addRule(RelativeLayout.CENTER_VERTICAL);
				        	        sosParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				        	        sosParams.setMargins(0, 0, (int)(UIComm.ScreenWidth * 0.1), 0);
				        	      }else{
						        	sosParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				        	      }
				        	   
				        	   mSos.setLayoutParams(sosParams);

				            // Showing the panel hides the emergency button. The panel is then
				            // closed by tapping the circle, which restores the emergency button.
				            if(mSosVisiable){
				            	mSosCircle.setVisibility(View.INVISIBLE);
				            	mSosVisiable = false;
				            }else{
				            	mSosCircle.setVisibility(View.VISIBLE);
				            	mSosVisiable = true;
				            	mEmergencyBtn.setVisibility(View.INVISIBLE);
				            }
				}
			}});
		 
		 //mSosCircle
		 mSosCircle = (FrameLayout)view.findViewById(R.id.frame_sos_incoming_voice);
		 // Tapping the circle closes the panel and brings back the emergency button.
		 mSosCircle.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
		            if(mSosVisiable){
		            	mSosCircle.setVisibility(View.INVISIBLE);
		            	mSosVisiable = false;
		            	mEmergencyBtn.setVisibility(View.VISIBLE);
		            }
			}});
		 // The panel starts hidden, with its flag kept in step.
		 mSosCircle.setVisibility(View.INVISIBLE);
		 mSosVisiable = false;

		 mSosBase = (RelativeLayout)view.findViewById(R.id.sos_circle_incoming_voice); 
		 // The SOS panel is a centred square at 75% of screen width, matching the inner ring's
		 // size.
		 params = new FrameLayout.LayoutParams(
					(int)(UIComm.ScreenWidth * 0.75), (int)(UIComm.ScreenWidth * 0.75));
		 params.gravity = Gravity.CENTER;
		 mSosBase.setLayoutParams(params);
		 
        mPolice = (ImageButton)view.findViewById(R.id.leftPolice_incoming_voice);
        mPolice.setOnClickListener(
        		new OnClickListener(){
					@Override
					public void onClick(View v) {
						// The police button posts Talking_Busy to the host rather than placing a
						// call itself.
						Message mMessage = Message.obtain(mUIHandler, UIComm.FragmentID.Talking_Busy.ordinal());
						mMessage.sendToTarget();
					}});
        
		 mSos= (ImageButton)view.findViewById(R.id.rightSos_incoming_voice);
		 mSos.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Created once and reused on later presses, so onPause can see whether a
					// countdown is running. Activity, context and handler are set again on each
					// press before the dialog is built.
					if(sosHandle == null){
						sosHandle = new SosHandleUtil();
					}
					sosHandle.setActivity(getActivity());
					sosHandle.setContext(getActivity());
					sosHandle.setUIHandler(mUIHandler);
					sosHandle.createDialog();
				}});

        return view;
    }

}
