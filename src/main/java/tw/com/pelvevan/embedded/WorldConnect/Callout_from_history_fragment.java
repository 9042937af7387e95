/*
 * Shows the outgoing-call screen for a call placed from history: a spinning ring, the callee name,
 * an end-call button and a panel for SOS and police actions. The owner calls setHandler and
 * setContactName before the view is created. onCreate caches Resources. onCreateView inflates the
 * layout, sizes each view as a fraction of UIComm.ScreenWidth and wires the buttons. Each button
 * posts a UIComm.FragmentID ordinal as the message code to the shared handler, or opens an SOS
 * dialog through a lazily built SosHandleUtil. onPause sends the SOS at once if its countdown is
 * still running.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Callout_from_history_fragment extends Fragment{
	
	private final String TAG = "HistoryCalloutFrag";
	private boolean Debug = false;
	
	/**
	 * Receives every message this fragment posts, so it must be set through setHandler before any
	 * button is tapped.
	 */
	private Handler mUIHandler;
	
	private FrameLayout mMask;
	private RelativeLayout mRingBase;
	private ImageView mRing;
	private ImageView mInsideRing;
	private ImageView mCalloutIcon;
	private ImageButton mLeave;
	private ImageButton mEndCall;
	private ImageButton mEmergencyBtn;
	private FrameLayout mSosCircle;
	private RelativeLayout mBase;
	private RelativeLayout mSosBase;
	private TextView mCalleeInfo;
	private TextView mDialing;
	/**
	 * Mirrors whether mSosCircle is shown; both click listeners change this flag and the circle's
	 * visibility together.
	 */
	private boolean mSosVisiable;
	private ImageButton mPolice;
	private ImageButton mSos;
	
	private Resources resources;
	private SosHandleUtil sosHandle;
	
	/**
	 * Read only once, in onCreateView, so it must be set before the view is created; later calls
	 * do not change the text already shown.
	 */
	private String mContactName;
	private int mHouseNumber;
	private String mCalleeXmppID;
	
	public void setHandler(Handler Handler) {
		mUIHandler = Handler;
	}
	
	public void setContactName(String callee) {
		mContactName = callee;
	}
	
	public void setHouseNumber(int number) {
		mHouseNumber = number;
	}
	
	public void setCalleeXmppID(String xmppID) {
		mCalleeXmppID = xmppID;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Cached here because onCreateView reads the dialing string from it; this needs the
	    // fragment to be attached to an activity.
	    resources = getActivity().getResources();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(Debug) Log.e(TAG,"onPause");
		// sosHandle stays null until the SOS button is tapped once. When the static
		// SosHandleUtil.isCountDown flag is set at pause time, the SOS is sent now rather than
		// waiting for the countdown to finish.
		if(sosHandle!=null)
			if(SosHandleUtil.isCountDown)
				sosHandle.sendSosImmediately();			

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.callout_from_history_fragment, container,false);
        
        mMask = (FrameLayout)view.findViewById(R.id.backgroundmask_fromhistory);
        // The empty listener makes the mask clickable, so it takes taps instead of letting them
        // reach views underneath.
        mMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        
        mRingBase = (RelativeLayout)view.findViewById(R.id.ringbase_from_history);
        ViewGroup.LayoutParams AnimationLayoutParams = mRingBase.getLayoutParams();
        // The ring base is a square 90% of screen width on each side; for a width of 1080 px that
        // is 972 px.
        AnimationLayoutParams.width = (int)(UIComm.ScreenWidth*0.9);
        AnimationLayoutParams.height = (int)(UIComm.ScreenWidth*0.9);
        mRingBase.setLayoutParams(AnimationLayoutParams);
        
        mRing = (ImageView)view.findViewById(R.id.callout_ring_fromhistory);
        // Rotates from 0 to 359 degrees about the view's own centre, once every 2 s, at constant
        // speed and without end.
        RotateAnimation ra=new RotateAnimation(0,359,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        ra.setDuration(2000);
        ra.setRepeatCount(Animation.INFINITE);
        ra.setInterpolator(new LinearInterpolator());
        mRing.startAnimation(ra);
        
        // The outer ring (88%) and the inner ring (75%, below) are centred inside the 90% base; at
        // 1080 px they measure 950 and 810 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.88), (int)(UIComm.ScreenWidth*0.88));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRing.setLayoutParams(layoutParams);
        
        
        mInsideRing = (ImageView)view.findViewById(R.id.callout_ring_inside_fromhistory);
        RelativeLayout.LayoutParams calloutringparam = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.75), (int)(UIComm.ScreenWidth*0.75));
        calloutringparam.addRule(RelativeLayout.CENTER_IN_PARENT);
        mInsideRing.setLayoutParams(calloutringparam);
        
        mCalloutIcon = (ImageView)view.findViewById(R.id.dialicon_fromhistory);
        // The icon is 20% by 10% of screen width and sits 15% of width below the top of its
        // parent, centred horizontally.
        RelativeLayout.LayoutParams calloutIconParam = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2), (int)(UIComm.ScreenWidth*0.1));
        calloutIconParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        calloutIconParam.setMargins(0, (int)(UIComm.ScreenWidth*0.15), 0, 0);
        mCalloutIcon.setLayoutParams(calloutIconParam);
        
        mCalleeInfo = (TextView)view.findViewById(R.id.calleeInfo_voice_fromhistory);
        mCalleeInfo.setText(mContactName);
        
        
        mDialing = (TextView)view.findViewById(R.id.dialing_voice_fromhistory);
        mDialing.setText(resources.getString(R.string.dialing));

        
        mEndCall = (ImageButton)view.findViewById(R.id.endcallbtn_fromhistory);
        mEndCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The handler decides what HangUpCall does; this fragment only posts the ordinal
				// as the message code.
				Message.obtain(mUIHandler, UIComm.FragmentID.HangUpCall.ordinal()).sendToTarget();
			}
		});
        
        // At 1080 px the end-call button is 216 px square, with its top 637 px (59%) below the top
        // of its parent.
        RelativeLayout.LayoutParams calloutLayoutParam = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2), (int)(UIComm.ScreenWidth*0.2));
        calloutLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        calloutLayoutParam.setMargins(0, (int)(UIComm.ScreenWidth*0.59), 0, 0);
        mEndCall.setLayoutParams(calloutLayoutParam);
        
        mEmergencyBtn = (ImageButton)view.findViewById(R.id.emergencybtn_fromhistory);
        mEmergencyBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opening the panel also hides the emergency button. The panel is closed, and the
				// button brought back, by tapping mSosCircle.
				if (mSosVisiable) {
					//hidden sos;
					mSosCircle.setVisibility(View.INVISIBLE);
					mSosVisiable = false;
				}
				else {
		             //open sos
					mSosCircle.setVisibility(View.VISIBLE);
					mSosVisiable = true;
					mEmergencyBtn.setVisibility(View.INVISIBLE);
				}

			}
		});
        
        mSosCircle = (FrameLayout)view.findViewById(R.id.frame_sos_fromhistory);
        // A tap on the open SOS circle closes it and shows the emergency button again.
        mSosCircle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSosVisiable) {
					//hidden sos
					mSosCircle.setVisibility(View.INVISIBLE);
					mSosVisiable = false;
					mEmergencyBtn.setVisibility(View.VISIBLE);
				}
			}
		});
        // Each new view starts with the panel hidden, and the flag is reset to match.
        mSosCircle.setVisibility(View.INVISIBLE);
        mSosVisiable = false;
        
        
        mSosBase = (RelativeLayout)view.findViewById(R.id.sos_circle_fromhistory);
        // The SOS panel is a 75% square centred in its FrameLayout parent.
        android.widget.FrameLayout.LayoutParams layout = new android.widget.FrameLayout.LayoutParams((int)(UIComm.ScreenWidth*0.75), (int)(UIComm.ScreenWidth*0.75));
        layout.gravity = Gravity.CENTER;
        mSosBase.setLayoutParams(layout);
        
        mPolice = (ImageButton)view.findViewById(R.id.leftPolice_fromhistory);
        // The police button (left) and the SOS button (right) are each 20% squares, vertically
        // centred and inset 10% of width from their own edge.
        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2), (int)(UIComm.ScreenWidth*0.2));
        buttonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonLayout.setMargins((int)(UIComm.ScreenWidth*0.1), 0, 0, 0);
        mPolice.setLayoutParams(buttonLayout);
        
        mSos = (ImageButton)view.findViewById(R.id.rightSos_fromhistory);
        buttonLayout = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2), (int)(UIComm.ScreenWidth*0.2));
        buttonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayout.setMargins(0, 0, (int)(UIComm.ScreenWidth*0.1), 0);
        mSos.setLayoutParams(buttonLayout);
        
        mPolice.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Police posts Talking_Busy to the handler.
				Message.obtain(mUIHandler, UIComm.FragmentID.Talking_Busy.ordinal()).sendToTarget();
			}
		});
        mSos.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // One SosHandleUtil is built on the first tap and reused after that. Its activity,
                // context and handler are refreshed on every tap before createDialog, and onPause
                // checks this same instance.
                if (sosHandle == null)
                	sosHandle = new SosHandleUtil();
                sosHandle.setActivity(getActivity());
                sosHandle.setContext(getActivity());
                sosHandle.setUIHandler(mUIHandler);
                sosHandle.createDialog();
			}
		});
        
        mBase = (RelativeLayout)view.findViewById(R.id.callout_fromhistory_base);
        // The slide-in animation is attached to the whole base.
        Animation slide_in_down = AnimationUtils.loadAnimation(getActivity(),R.anim.anim_slide_in_down);
        mBase.setAnimation(slide_in_down);
        
        mLeave = (ImageButton)view.findViewById(R.id.arrowicon_voice_only_fromhistory);
        mLeave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // Leaving sets the slide-out animation and then posts EndCall. The end-call button
		        // posts HangUpCall instead.
		        Animation slide_out_up = AnimationUtils.loadAnimation(getActivity(),R.anim.anim_slide_out_up);
		        mBase.setAnimation(slide_out_up);
		        Message.obtain(mUIHandler, UIComm.FragmentID.EndCall.ordinal()).sendToTarget();
			}
		});
        return view;

    }
    	
}
