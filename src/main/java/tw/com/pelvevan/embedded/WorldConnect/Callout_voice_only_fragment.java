/*
 * Shows the outgoing voice-call screen: a spinning ring, the callee name, an end-call button, an
 * SOS/police panel and up to three busy notices. setHandler and setContactID must be called before
 * the view is created. The name comes from the guard_station string when the ID is 110110, and
 * otherwise from a ContactDBHelper cursor. setBusyInfo and setTransferInfo change text views that
 * exist only after onCreateView has run. Whether the emergency button does anything, and whether
 * the police button is shown, depends on MySettings values read on each tap.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.database.Cursor;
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

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class Callout_voice_only_fragment extends Fragment{
	
	private final String TAG = "calloutvoiceFrag";
	private boolean Debug = false;
	
	private Handler mUIHandler;
	
	private FrameLayout mMask;
	private RelativeLayout mRingBase;
	private ImageView mRing;
	private ImageView mCalloutRing;
	private ImageView mInsideRing;
	private ImageView mCalloutIcon;
	private RelativeLayout mButtonList;
	private ImageButton mLeave;
	private ImageButton mEndCall;
	private ImageButton mEmergencyBtn;
	private FrameLayout mSosCircle;
	private RelativeLayout mBase;
	private RelativeLayout mSosBase;
	private TextView mCalleeInfo;
	private TextView mDialingText;
	private boolean mSosVisiable;
	private ImageButton mPolice;
	private ImageButton mSos;
		
	private Resources resources;
	private SosHandleUtil sosHandle;
	
	/**
	 * These three lines are filled in order by setBusyInfo.
	 */
	private TextView mBusyInfoOne;
	private TextView mBusyInfoTwo;
	private TextView mBusyInfoThree;
	
	/**
	 * Each slot's flag is only ever set to true in this class, so once all three are used, further
	 * setBusyInfo calls change nothing.
	 */
	private boolean infoOneInUse = false;
	private boolean infoTwoInUse = false;
	private boolean infoThreeInUse = false;
		
	/**
	 * The value 110110 skips the database lookup and shows the guard_station string instead.
	 */
	private int mContactID;
	
	public void setHandler(Handler Handler) {
		mUIHandler = Handler;
	}
	
	public void setContactID(int contactid) {
		mContactID = contactid;
	}
	
	/**
	 * Builds alias + " " + talk_busy and puts it in the first free slot. Before using slot two or
	 * three it skips the text if it matches an earlier slot. Example: calls with A, A, B give slot
	 * one "A …", then the second A matches slot one and is dropped, then B goes into slot two.
	 * Slot one is filled without any check.
	 */
	public void setBusyInfo(String aliasName) {
		if (infoOneInUse == false) {
			infoOneInUse = true;
			mBusyInfoOne.setText(aliasName + " " + resources.getString(R.string.talk_busy));
		}
		else if (infoTwoInUse == false) {
			if (mBusyInfoOne.getText().toString().equals(aliasName + " " + resources.getString(R.string.talk_busy)) == false) {
				infoTwoInUse = true;
				mBusyInfoTwo.setText(aliasName + " " + resources.getString(R.string.talk_busy));				
			}
		}
		else if (infoThreeInUse == false) {
			if (mBusyInfoOne.getText().toString().equals(aliasName + " " + resources.getString(R.string.talk_busy)) == false &&
				mBusyInfoTwo.getText().toString().equals(aliasName + " " + resources.getString(R.string.talk_busy)) == false) {
					infoThreeInUse = true;
					mBusyInfoThree.setText(aliasName + " " + resources.getString(R.string.talk_busy));				
			}
		}
	}
	
	/**
	 * Replaces the dialing text with the talk_transfer string. This needs the view to exist.
	 */
	public void setTransferInfo() {
		mDialingText.setText(resources.getString(R.string.talk_transfer));
	}
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    resources = getActivity().getResources();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(Debug) Log.e(TAG,"onPause");
		// As in the history screen, a running SOS countdown is sent at once when the fragment
		// pauses.
		if(sosHandle!=null)
			if(SosHandleUtil.isCountDown)
				sosHandle.sendSosImmediately();			
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.callout_voice_only_fragment, container,false);        
        
        // The ring base is a 90% square; for a width of 1080 px that is 972 px.
        mRingBase = (RelativeLayout)view.findViewById(R.id.ringbase_callout_voice);
        ViewGroup.LayoutParams AnimationLayoutParams = mRingBase.getLayoutParams();
        AnimationLayoutParams.width = (int)(UIComm.ScreenWidth*0.9);
        AnimationLayoutParams.height = (int)(UIComm.ScreenWidth*0.9);
        mRingBase.setLayoutParams(AnimationLayoutParams);
        
        // This view is fetched again as mRing below, so the spinning ring is this same view at 88%
        // size.
        mCalloutRing = (ImageView)view.findViewById(R.id.callout_ring_callout_voice);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.88), (int)(UIComm.ScreenWidth*0.88));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mCalloutRing.setLayoutParams(layoutParams);
        
        mInsideRing = (ImageView)view.findViewById(R.id.callout_ring_inside_callout_voice);
        RelativeLayout.LayoutParams calloutringparam = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.75), (int)(UIComm.ScreenWidth*0.75));
        calloutringparam.addRule(RelativeLayout.CENTER_IN_PARENT);
        mInsideRing.setLayoutParams(calloutringparam);
        
        mCalleeInfo = (TextView)view.findViewById(R.id.calleeInfo_voice);
        
        // Any other ID is looked up in the contacts database. The name is read only when the
        // cursor has at least one row; otherwise the text keeps its layout default. The cursor is
        // closed on both paths.
        if (mContactID == 110110){
        	mName = resources.getString(R.string.guard_station);
            mCalleeInfo.setText(mName);

        } else {
        
        	mContactDB = new ContactDBHelper(getActivity());
        	mContactDetail = mContactDB.getContactDataCursorById(mContactID);
	    	if (mContactDetail.getCount() > 0) {
	    		
	    		mName = mContactDetail.getString(mContactDetail.getColumnIndexOrThrow("CONTACT_NAME"));
	            mCalleeInfo.setText(mName);
	    	}
	    	mContactDetail.close();
        }
        
        mMask = (FrameLayout)view.findViewById(R.id.backgroundmask);
        // The clickable mask takes taps so they do not reach the views beneath.
        mMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        
        mRing = (ImageView)view.findViewById(R.id.callout_ring_callout_voice);
        RotateAnimation ra=new RotateAnimation(0,359,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        ra.setDuration(2000);
        ra.setRepeatCount(Animation.INFINITE);
        ra.setInterpolator(new LinearInterpolator());
        mRing.startAnimation(ra);
        
        mCalloutIcon = (ImageView)view.findViewById(R.id.dialicon_voice);
        RelativeLayout.LayoutParams calloutIconParam = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2), (int)(UIComm.ScreenWidth*0.1));
        calloutIconParam.addRule(RelativeLayout.CENTER_HORIZONTAL);     
        calloutIconParam.setMargins(0, (int)(UIComm.ScreenWidth*0.15), 0, 0);
        mCalloutIcon.setLayoutParams(calloutIconParam);
        
        mDialingText = (TextView)view.findViewById(R.id.dialingtext_voice);
        mDialingText.setText(resources.getString(R.string.dialing));
                
        mButtonList = (RelativeLayout)view.findViewById(R.id.buttonlist_callout);
        // The button row is full width and 18% of width tall, with its top at 70% of screen
        // height; on 1080×1920 it is 194 px tall at 1344 px.
        FrameLayout.LayoutParams buttonListLayout = new FrameLayout.LayoutParams(UIComm.ScreenWidth, (int)(UIComm.ScreenWidth*0.18));
        buttonListLayout.setMargins(0,(int)(UIComm.ScreenHeight*0.7),0, 0);
        mButtonList.setLayoutParams(buttonListLayout);
        
        mEndCall = (ImageButton)view.findViewById(R.id.endcallbtn);
        mEndCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message.obtain(mUIHandler, UIComm.FragmentID.HangUpCall.ordinal()).sendToTarget();
			}
		});
        
        // The end-call button is a 20% square centred horizontally in the row.
        RelativeLayout.LayoutParams calloutLayoutParam = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2), (int)(UIComm.ScreenWidth*0.2));
        calloutLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mEndCall.setLayoutParams(calloutLayoutParam);
        
        mEmergencyBtn = (ImageButton)view.findViewById(R.id.emergencybtn_voice);
        mEmergencyBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// If the ParseConfig setting is empty, the tap does nothing. Otherwise both
				// buttons are laid out again on every tap before the panel toggles. mPolice and
				// mSos are assigned later in onCreateView; this works because taps can only come
				// after the view is built.
				String ParseUsername = MySettings.sharedInstance().getString("ParseConfig");				
				if (!ParseUsername.isEmpty()) {
				
					// CallGuard defaults to true. When it is false, the police button gets a 0×0
					// size and the SOS button is centred in the panel.
					boolean enable_call_guard = MySettings.sharedInstance().getBoolean("CallGuard", true);
					RelativeLayout.LayoutParams buttonLayout;
					if (enable_call_guard) {
				        buttonLayout = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2), (int)(UIComm.ScreenWidth*0.2));
					}
					else {
				        buttonLayout = new RelativeLayout.LayoutParams(0, 0);
					}
			        buttonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			        buttonLayout.setMargins((int)(UIComm.ScreenWidth*0.1), 0, 0, 0);
			        mPolice.setLayoutParams(buttonLayout);
			        mPolice.setLayoutParams(buttonLayout);
			        
			        buttonLayout = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2), (int)(UIComm.ScreenWidth*0.2));
					if (enable_call_guard) {
				        buttonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
				        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				        buttonLayout.setMargins(0, 0, (int)(UIComm.ScreenWidth*0.1), 0);						
					}
					else {
				        buttonLayout.addRule(RelativeLayout.CENTER_IN_PARENT);						
					}
			        mSos.setLayoutParams(buttonLayout);

			        // Opening the panel also hides the emergency button; tapping mSosCircle closes
			        // the panel and shows the button again.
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
			}
		});
        
        mSosCircle = (FrameLayout)view.findViewById(R.id.frame_sos_callout_voice);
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
        
        
        mSosBase = (RelativeLayout)view.findViewById(R.id.sos_circle_callout_voice);
        // The SOS panel is a 75% square centred in its frame.
        android.widget.FrameLayout.LayoutParams layout = new android.widget.FrameLayout.LayoutParams((int)(UIComm.ScreenWidth*0.75), (int)(UIComm.ScreenWidth*0.75));
        layout.gravity = Gravity.CENTER;
        mSosBase.setLayoutParams(layout);
        
        mPolice = (ImageButton)view.findViewById(R.id.leftPolice_callout_voice);
        mPolice.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Police posts Talking_Busy to the handler.
				Message.obtain(mUIHandler, UIComm.FragmentID.Talking_Busy.ordinal()).sendToTarget();
			}
		});
        mSos = (ImageButton)view.findViewById(R.id.rightSos_callout_voice);
        mSos.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // One SosHandleUtil is built on first use and reused; its activity, context and
                // handler are refreshed on every tap before the dialog opens.
                if (sosHandle == null)
                	sosHandle = new SosHandleUtil();
                sosHandle.setActivity(getActivity());
                sosHandle.setContext(getActivity());
                sosHandle.setUIHandler(mUIHandler);
                sosHandle.createDialog();
			}
		});
        
        
        mBase = (RelativeLayout)view.findViewById(R.id.callout_voice_only_base);
        // The slide-in animation is attached to the whole base.
        Animation slide_in_down = AnimationUtils.loadAnimation(getActivity(),R.anim.anim_slide_in_down);
        mBase.setAnimation(slide_in_down);
        
        mLeave = (ImageButton)view.findViewById(R.id.arrowicon_voice_only);
        // end the call
        mLeave.setOnClickListener(new OnClickListener() {
		      
			@Override
			public void onClick(View v) {
			    Animation slide_out_up = AnimationUtils.loadAnimation(getActivity(),R.anim.anim_slide_out_up);
			    // The slide-out animation is set just before HangUpCall is posted.
			    mBase.setAnimation(slide_out_up);      
			    Message.obtain(mUIHandler, UIComm.FragmentID.HangUpCall.ordinal()).sendToTarget();
			}
		});
        
        // The three busy lines are assigned here, so setBusyInfo only works after this point.
        mBusyInfoOne = (TextView)view.findViewById(R.id.busyinfoone_voice);
        
        mBusyInfoTwo = (TextView)view.findViewById(R.id.busyinfotwo_voice);
        
        mBusyInfoThree = (TextView)view.findViewById(R.id.busyinfothree_voice);
        
        return view;

    }
    
    /**
     * mContactDB, mContactDetail and mName hold the callee lookup done in onCreateView.
     */
    ContactDBHelper mContactDB;
    private Cursor mContactDetail;
    private String mName;
   
    Message msg;
}
