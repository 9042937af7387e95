/*
 * Shows a full-screen redial panel for one call-history entry, built once in onCreateView from
 * values stored earlier by the setters. The contact name and unit number are read when the view is
 * created, so setContactName and setHouseNumber must be called before the fragment is shown;
 * xmppID is read only when the dial button is clicked. Most sizes are fractions of
 * UIComm.ScreenWidth, so the ring and buttons scale with the screen. The dial button posts a
 * Callout_voice_history message with the call details. The leave arrow navigates back and then
 * posts a SosButton message to the same handler.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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

public class CallHistory_dial_fragment extends Fragment {

	/**
	 * Receives every message this fragment sends; a message's what field is the ordinal of a
	 * UIComm.FragmentID value.
	 */
	private Handler mUIHandler;
	private RelativeLayout mRingBase;
	private FrameLayout mMask;							// 半透明背景
	private ImageButton mLeave,mDialBtn;				// 離開鍵、呼叫
	private TextView mContactName, mContactUnitID,mFloorInfo;
	private ImageView mRing, mFloorIcon;
	private ImageButton mEmergencyBtn, mSos, mPolice,mBlockBtn;
	private FrameLayout mSosCircle;
	/**
	 * Tracks whether the SOS circle is showing; both the emergency button and the circle's own
	 * click listener read and flip it.
	 */
	private boolean mSosVisiable;
	private RelativeLayout mBase;
	private SosHandleUtil sosHandle;
	private String xmppID;
	private String mName, mUnitID, mFloor;
	private String contactName;
	private boolean Debug = false;

	public CallHistory_dial_fragment() {

	}

	public void setHandler(Handler handler){
		mUIHandler = handler;
	}

	public void setContactName(String Name){
		contactName = Name;
	}

	public void setHouseNumber(String Number){
		mUnitID = Number;
	}

	public void setXmppID(String id){ xmppID = id;}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.callout_voice_history_dial, container, false);

		// 圓形 ringbase
		mRingBase = (RelativeLayout) view
				.findViewById(R.id.ringbase_history_dial);
		// The ring base is forced square at 90% of the screen width; for example, a 1080 px wide
		// screen gives 972 x 972 px.
		ViewGroup.LayoutParams params = mRingBase.getLayoutParams();
		params.width = (int) (UIComm.ScreenWidth * 0.9);
		params.height = (int) (UIComm.ScreenWidth * 0.9);
		mRingBase.setLayoutParams(params);

		// 點擊範圍外無動作
		mMask = (FrameLayout) view.findViewById(R.id.backgroundmask_callout_history_dial);
		mMask.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { }
		});

		mContactName = (TextView) view.findViewById(R.id.contactname_history_dial);
		mContactUnitID = (TextView) view.findViewById(R.id.contactunitid_history_dial);
		// The display name gets two leading spaces; an unset name shows as "  null" because of
		// string concatenation.
		mContactName.setText("  "+contactName);
		mContactUnitID.setText(mUnitID);

		mDialBtn = (ImageButton) view.findViewById(R.id.dialbtn_history_dial);
		mDialBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Bundle bundle = new Bundle();
				// Only the part before the first "@" is sent, so "1203@host" becomes "1203"; an id
				// without "@" is sent whole.
				if (xmppID.contains("@")) {
					bundle.putString( "contactName", xmppID.substring(0, xmppID.indexOf("@")));
				} else{
					bundle.putString( "contactName", xmppID);
				}
				// mUnitID must hold a decimal integer; otherwise Integer.valueOf throws
				// NumberFormatException and no message is sent.
				bundle.putInt("ContactID", Integer.valueOf(mUnitID));
				bundle.putString("nameInfo", contactName);

				//fragment切換
				Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Callout_voice_history.ordinal());
				msg.setData(bundle);
				msg.sendToTarget();

			}
		});

		// 設定旋轉動畫
		mRing = (ImageView) view.findViewById(R.id.callout_history_dial_ring);
		// Rotates about the image's own centre (0.5, 0.5 relative to itself), and repeats forever
		// at a steady speed of one turn every 2 s.
		Animation anim = new RotateAnimation(0.0f, 359.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setDuration(2000);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
		mRing.startAnimation(anim);
		// At 88% of the width the ring is slightly smaller than the 90% base and is centred in it,
		// so it stays inside the circle.
		RelativeLayout.LayoutParams ringLp = new RelativeLayout.LayoutParams(
				(int) (UIComm.ScreenWidth * 0.88),
				(int) (UIComm.ScreenWidth * 0.88));
		ringLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRing.setLayoutParams(ringLp);

		// 樓層icon
		mFloorIcon = (ImageView) view.findViewById(R.id.flooricon_history_dial);
		RelativeLayout.LayoutParams floorLP = new RelativeLayout.LayoutParams(
				(int) (UIComm.ScreenWidth * 0.15),
				(int) (UIComm.ScreenWidth * 0.15));
		floorLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The floor icon is a square 15% of the width, centred horizontally and pushed down by
		// another 15% of the width.
		floorLP.setMargins(0, (int) (UIComm.ScreenWidth * 0.15), 0, 0);
		mFloorIcon.setLayoutParams(floorLP);

		// 緊急撥號鈕
		mEmergencyBtn = (ImageButton) view.findViewById(R.id.emergencybtn_history_dial);
		// Opening the SOS circle also hides this button, and closing the circle through its own
		// listener shows the button again. The listener reads mSosCircle at click time, so
		// assigning that field a few lines later is enough.
		mEmergencyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSosVisiable) {
					mSosCircle.setVisibility(View.INVISIBLE);
					mSosVisiable = false;
				} else {
					mSosCircle.setVisibility(View.VISIBLE);
					mSosVisiable = true;
					mEmergencyBtn.setVisibility(View.INVISIBLE);
				}
			}
		});

		// SOS
		mSosCircle = (FrameLayout) view.findViewById(R.id.frame_sos_history_dial);
		mSosCircle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSosVisiable) {
					mSosCircle.setVisibility(View.INVISIBLE);
					mSosVisiable = false;
					mEmergencyBtn.setVisibility(View.VISIBLE);
				}
			}
		});
		// The panel starts with the SOS circle hidden and the flag matching that state.
		mSosCircle.setVisibility(View.INVISIBLE);
		mSosVisiable = false;
		mPolice = (ImageButton) view.findViewById(R.id.leftPolice_history_dial);
		// The police and SOS buttons are squares 20% of the width, vertically centred and inset
		// 10% of the width from the left and right edges respectively.
		RelativeLayout.LayoutParams pLP = new RelativeLayout.LayoutParams(
				(int) (UIComm.ScreenWidth * 0.2),
				(int) (UIComm.ScreenWidth * 0.2));
		pLP.addRule(RelativeLayout.CENTER_VERTICAL);
		pLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		pLP.setMargins((int) (UIComm.ScreenWidth * 0.1), 0, 0, 0);
		mPolice.setLayoutParams(pLP);

		mSos = (ImageButton) view.findViewById(R.id.rightSos_history_dial);
		RelativeLayout.LayoutParams sLP = new RelativeLayout.LayoutParams(
				(int) (UIComm.ScreenWidth * 0.2),
				(int) (UIComm.ScreenWidth * 0.2));
		sLP.addRule(RelativeLayout.CENTER_VERTICAL);
		sLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sLP.setMargins(0, 0, (int) (UIComm.ScreenWidth * 0.1), 0);
		mSos.setLayoutParams(sLP);

		//pull down
		mBase = (RelativeLayout) view.findViewById(R.id.callout_base_history_dial);
		Animation pulldownAnim = AnimationUtils.loadAnimation(
				getActivity(), R.anim.anim_slide_in_down);
		// The slide-in animation is attached to the base layout here, so it plays when the layout
		// is first drawn.
		mBase.setAnimation(pulldownAnim);
		//離開
		mLeave = (ImageButton) view.findViewById(R.id.arrowicon_history_dial);
		mLeave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The slide-up animation is attached just before the back navigation. The
				// SosButton message is sent only after onBackPressed returns.
				Animation pullupAnim = AnimationUtils.loadAnimation(
						getActivity(), R.anim.anim_slide_out_up);
				mBase.setAnimation(pullupAnim);
				//fragment切換
				getActivity().onBackPressed();

				//UI Update
				Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.SosButton.ordinal());
				msg.sendToTarget();
			}
		});

		return view;
	}
}
