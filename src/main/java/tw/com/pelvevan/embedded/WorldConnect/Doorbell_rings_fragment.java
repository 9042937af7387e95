/*
 * Shows a doorbell-ringing card over a mask layer and reports the user's answer to the main screen
 * through a Handler. onCreateView sizes each piece as a fraction of UIComm.ScreenWidth and
 * UIComm.ScreenHeight, so those values must be set before the view is built. The confirm button
 * posts Stop_Ringing and then Sbox_doorbell_handup. onPause posts CPMS_sos when an SOS dialog is
 * still open. Each message's what value is the ordinal of a UIComm.FragmentID entry, so setHandler
 * must be called before any of them can be sent.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Doorbell_rings_fragment extends Fragment{
	
	public  String mCallerID;
	private final String TAG="doorbell_rings_frag";
	private boolean Debug=false;
	
	private RelativeLayout mBase;
	private RelativeLayout mSosBase;
	private FrameLayout mSosCircle;
	private LinearLayout mButtonList;
	private TextView mIncomingInfo;
	private ImageView mIncomingIcon;
	private ImageView mIncomingRing;
	private TextView mCallerInfo;
	private ImageButton mEndCallBtn;
	private ImageButton mEndCall;
	private Handler mUIHandler;
	
	
	private RelativeLayout mDoorRingBase;
	private ImageView mDoorbellImage;
	private TextView mDoorbellRingsMsg;
	private ImageButton mConfirmBtn;
	
	private FrameLayout mMask;
	
	
	AlertDialog.Builder sosConfirm;
	AlertDialog sosDialog;
	CountDownTimer sosCountDown;
	private ImageButton mSos;
	private ImageButton mEmergencyBtn;
	private ImageButton mLeave;
	private ImageButton mPolice;
	private ImageButton mIgnoreBtn;
	String buildingName;
	String callerName;
	String policeName;
	private ImageView mInsideRing;
	
	private boolean mSosVisiable;
	private Resources resources;
	
	Message msg;

	
	
	public void setHandler(Handler handler)
	{
		mUIHandler=handler;
	}
	
	public void setCallerID(String id)
	{
		// Keeps the text before the first '@', so "1001@host" gives "1001". An id without '@'
		// makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		mCallerID=id.substring(0,id.indexOf("@"));
	}

	public void setCallerName(String Name)
	{
		callerName = Name;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Debug)Log.e(TAG, "onCreate");	
		// The resources are cached once, so the fragment must already be attached to an activity
		// when onCreate runs.
		resources=getActivity().getResources();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(Debug)Log.e(TAG, "main fragment onPause");
		// Closes an SOS dialog left open when the fragment pauses and cancels its countdown so the
		// timer does not run on after the screen goes. It then reports this under CPMS_sos with
		// alertType 4.
		if(sosDialog!=null){
			if(sosDialog.isShowing()){
				sosDialog.dismiss();
				sosCountDown.cancel();
				
				Bundle b=new Bundle();
				b.putInt("alertType", 4);
				
				msg=Message.obtain(mUIHandler, UIComm.FragmentID.CPMS_sos.ordinal());
				msg.setData(b);
				msg.sendToTarget();
		       }
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.doorbell_rings_fragment, container,false); 
		
		RelativeLayout.LayoutParams params;
		
		mDoorRingBase=(RelativeLayout)view.findViewById(R.id.doorbell_rings_bg);
		// The card is 80% of screen width by 70% of screen height, centred; on a 1280x800 screen
		// that is 1024x560 px.
		params = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.8),(int)(UIComm.ScreenHeight*0.7));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mDoorRingBase.setLayoutParams(params);
		
		mDoorbellImage=(ImageView)view.findViewById(R.id.doorbell_rings_img);
		// The image is a square 31% of screen height on a side, with a top margin of 4% of screen
		// height; at 800 px high that is 248 px with a 32 px margin.
		params = new RelativeLayout.LayoutParams((int)(UIComm.ScreenHeight*0.31), (int)(UIComm.ScreenHeight*0.31));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, (int)(UIComm.ScreenHeight*0.04), 0, 0);
		mDoorbellImage.setLayoutParams(params);
		
		mDoorbellRingsMsg=(TextView)view.findViewById(R.id.doorbell_rings_msg);
		mDoorbellRingsMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		params = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.8), (int)(UIComm.ScreenHeight*0.1));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The message sits below the image with a gap of 7% of screen height, in a box as wide as
		// the card.
		params.addRule(RelativeLayout.BELOW,R.id.doorbell_rings_img);
		params.setMargins(0, (int)(UIComm.ScreenHeight*0.07), 0, 0);
		mDoorbellRingsMsg.setLayoutParams(params);
		
		mConfirmBtn=(ImageButton)view.findViewById(R.id.doorbellbtn_confirm);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Message msg;
				// Ringing is stopped first, then the hang-up is posted, with closeByXmpp set to
				// false for this button-driven hang-up.
				msg=Message.obtain(mUIHandler, UIComm.FragmentID.Stop_Ringing.ordinal());				
				msg.sendToTarget();			
				
				Bundle b=new Bundle();
				b.putBoolean("closeByXmpp", false);			
				msg=Message.obtain(mUIHandler, UIComm.FragmentID.Sbox_doorbell_handup.ordinal());
				msg.setData(b);			
				msg.sendToTarget();
			
			}
		});
		// The button is a square 20% of screen width on a side, pushed down 53% of screen height
		// from its parent's top because it has no BELOW rule; 1280x800 gives 256 px at 424 px
		// down.
		params = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2), (int)(UIComm.ScreenWidth*0.2));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, (int)(UIComm.ScreenHeight*0.53), 0, 0);
		mConfirmBtn.setLayoutParams(params);
	
		mMask=(FrameLayout)view.findViewById(R.id.backgroundmask_doorbell_rings);
		// Setting any click listener makes the mask clickable, so taps on it are consumed and do
		// not reach views underneath.
		mMask.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//back ground mask
			}
		});
		
		return view;
	}

}
