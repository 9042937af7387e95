/*
 * Shows a gas-control notice in a centred panel: an image, a message looked up by ID and a confirm
 * button, over a mask that swallows taps. The caller sets the handler, message ID and caller name
 * before the view is built, and onCreateView reads the ID once to fill in the text. Confirming
 * sends two messages to the UI handler in a fixed order: first stop the ringing, then report the
 * confirmation. If the fragment pauses while an SOS dialog is showing, it dismisses the dialog,
 * cancels its countdown and posts an SOS message.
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

import tw.com.pelvevan.embedded.WorldConnect.xmpp.GasCtrlMessage;

public class GasCtrlMessageFragment extends Fragment{
	private final String TAG = "gas_ctrl_msg_fragment";
	private boolean Debug = false;

	private TextView mCallerInfo;
	private LinearLayout mButtonList;
	private RelativeLayout mBase;
	private ImageButton mLeave;
	private ImageButton mPolice;
	private ImageButton mSos;

	private ImageButton mEndCallBtn;
	private boolean mSosVisiable;
	private RelativeLayout mSosBase;
	private RelativeLayout mGasCtrlBase;
	private FrameLayout mSosCircle;
	private ImageView mInsideRing;
	private ImageView mIncomingIcon;
	private TextView mIncomingInfo;
	private ImageView mIncomingRing;
	private FrameLayout mMask;
	private ImageButton mConfirmBtn;
	private ImageButton mEmergencyBtn;
	private ImageButton mIgnoreBtn;
	private ImageButton mEndCall;
	private TextView mGasCtrlMsg;
	private ImageView mGasCtrlImage;
	/**
	 * Read only in onCreateView, so a value set after the view is built does not change the shown
	 * text; a null ID becomes "".
	 */
	public String mMsgID;
	private Resources resources;
	String callerName;
	String policeName;
	String buildingName;

	AlertDialog sosDialog;
	AlertDialog.Builder sosConfirm;
	CountDownTimer sosCountDown;
	/**
	 * Used by onPause for the SOS message; the click handlers build their own local messages.
	 */
	Message msg;
	private Handler mUIHandler;
	
	public void setHandler(Handler h)
	{
		mUIHandler = h;
	}
	
	public void setMsgID(String s)
	{
		mMsgID = s;
	}
	
	public void setCallerName(String s)
	{
		callerName = s;
	}	
	
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		if(Debug) Log.e(TAG, "onCreate");		
		resources = getActivity().getResources();
		
	}
	
	public void onPause()
	{
		super.onPause();
		if(Debug) Log.e(TAG, "main fragment onPause");
		
		// The countdown is cancelled together with the dialog so its callbacks stop once the
		// fragment pauses. The message sent carries alertType 4 in its data bundle.
		if(sosDialog!=null && sosDialog.isShowing())
		{
			sosDialog.dismiss();
			sosCountDown.cancel();
			Bundle b = new Bundle();
			b.putInt("alertType", 4);
			msg = Message.obtain(mUIHandler, UIComm.FragmentID.CPMS_sos.ordinal());
			msg.setData(b);
			msg.sendToTarget();
		}
	}
	
	public View onCreateView(LayoutInflater Inflator, ViewGroup container, Bundle savedInstanceState)
    {
		final View mMainFrag = Inflator.inflate(R.layout.gas_ctrl_msg_fragment, container, false);		
		
		mGasCtrlBase=(RelativeLayout)mMainFrag.findViewById(R.id.gas_ctrl_msg_bg);
		// The panel is 80% of the screen width by 70% of its height, centred in the parent.
		RelativeLayout.LayoutParams lp_mGasCtrlBase = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth * 0.8),(int)(UIComm.ScreenHeight * 0.7));
		lp_mGasCtrlBase.addRule(RelativeLayout.CENTER_IN_PARENT);
		mGasCtrlBase.setLayoutParams(lp_mGasCtrlBase);
		
		mGasCtrlImage=(ImageView)mMainFrag.findViewById(R.id.gas_ctrl_msg_img);
		RelativeLayout.LayoutParams lp_gasMsgImg = new RelativeLayout.LayoutParams((int)(UIComm.ScreenHeight * 0.31),(int)(UIComm.ScreenHeight * 0.31));
		lp_gasMsgImg.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp_gasMsgImg.setMargins(0, (int)(UIComm.ScreenHeight * 0.04), 0, 0);
		mGasCtrlImage.setLayoutParams(lp_gasMsgImg);

		mGasCtrlMsg=(TextView)mMainFrag.findViewById(R.id.gas_ctrl_msg);
		mGasCtrlMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		// The message box is 95% of the panel's width, which is 76% of the screen width. It sits
		// below the image with a gap of 7% of the screen height.
		RelativeLayout.LayoutParams lp_gasMsg = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth * 0.8 * 0.95),(int)(UIComm.ScreenHeight * 0.1));
		lp_gasMsg.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp_gasMsg.addRule(RelativeLayout.BELOW, R.id.gas_ctrl_msg_img);
		lp_gasMsg.setMargins(0, (int)(UIComm.ScreenHeight * 0.07), 0, 0);
		mGasCtrlMsg.setLayoutParams(lp_gasMsg);
	    if(mMsgID!=null)
	    {    mGasCtrlMsg.setText(GasCtrlMessage.sharedInstance().gasCtrlMsgSelector(mMsgID));
	    }
	     else
	     { mMsgID = "";
	     }
		// adjust text size
		float tempScreenDpi = (float) (UIComm.ScreenDpi / 160.0 / 2.0);
		// The dpi is divided by 320 and clamped at 1 from below, so densities under 320 keep the
		// raw size. At 480 dpi the factor is 1.5.
		if (tempScreenDpi < 1) {
			tempScreenDpi = 1;
		}

		int big_text = UIComm.ScreenWidth / 35;
		// The integer division happens first. A 1080-pixel-wide screen gives 1080/35 = 30, which
		// at 480 dpi becomes 30/1.5 = 20, passed to setTextSize in sp.
		float textSizeGasMsg = big_text / tempScreenDpi;

		mGasCtrlMsg.setTextSize(textSizeGasMsg);		
		
		mConfirmBtn = (ImageButton) mMainFrag.findViewById(R.id.gas_ctrl_msg_confirm);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{				
				// Stop_Ringing is sent before Gas_Ctrl_Msg_confirm on the same handler, so the
				// handler receives them in that order.
				Message msg=Message.obtain(mUIHandler, UIComm.FragmentID.Stop_Ringing.ordinal());
				msg.sendToTarget();
				
				msg = Message.obtain(mUIHandler,UIComm.FragmentID.Gas_Ctrl_Msg_confirm.ordinal());
				msg.sendToTarget();
			}
		});

		RelativeLayout.LayoutParams lp_1 = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth * 0.2),(int)(UIComm.ScreenWidth * 0.2));
		lp_1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The confirm button is a square one fifth of the screen width, placed 53% of the screen
		// height down from the top.
		lp_1.setMargins(0, (int)(UIComm.ScreenHeight * 0.53), 0, 0);
		mConfirmBtn.setLayoutParams(lp_1);		

		mMask = (FrameLayout) mMainFrag.findViewById(R.id.backgroundmask_gas_ctrl_msg);								
		mMask.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				return;
			}
        });		
		
		return mMainFrag;
    }
}
