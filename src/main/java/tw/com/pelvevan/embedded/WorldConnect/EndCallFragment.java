/*
 * Shows the end-of-call screen: a ring that spins forever around its centre, an icon and a text
 * line, all sized from the screen dimensions held in UIComm. No messages are sent. A full-screen
 * mask swallows taps so the views beneath it do not react while this screen is up.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EndCallFragment extends Fragment{
	private RelativeLayout mRingBase;
	private ImageView mEndcallRing;
	private ImageView mEndcallIcon;
	private TextView mEndcallInfo;
	FrameLayout mMask;
	/**
	 * Read in onCreate and used in onCreateView for the end-call string, so it relies on onCreate
	 * running first.
	 */
	private Resources resources;
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		resources = getActivity().getResources();
	}
	
	public View onCreateView(LayoutInflater Inflator, ViewGroup container, Bundle savedInstanceState)
	{
		View mMainFrag = Inflator.inflate(R.layout.end_call_fragment, container, false);
		mRingBase = (RelativeLayout)mMainFrag.findViewById(R.id.ringbase_endcall);
		ViewGroup.LayoutParams endcall_ringbase= mRingBase.getLayoutParams();
		// The ring base is a square 90% of the screen width, and the ring inside it is 88%,
		// centred, leaving a 1% gap on each side. At 1000 pixels wide those are 900 and 880
		// pixels.
		endcall_ringbase.width = (int)(UIComm.ScreenWidth *0.9);
		endcall_ringbase.height = (int)(UIComm.ScreenWidth *0.9);
		mRingBase.setLayoutParams(endcall_ringbase);
		mEndcallRing = (ImageView)(mMainFrag.findViewById(R.id.endcall_ring));
		RelativeLayout.LayoutParams endcall_ring= new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth *0.88),(int)(UIComm.ScreenWidth *0.88));
		endcall_ring.addRule(RelativeLayout.CENTER_IN_PARENT);
		mEndcallRing.setLayoutParams(endcall_ring);
		// Pivots at half the view's own width and height turn the ring about its centre. With a
		// 2000 ms duration, endless repeats and a linear interpolator, it turns at a steady speed
		// with no easing between loops.
		RotateAnimation ringrotate = new RotateAnimation(0, 359,  Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f );
		ringrotate.setDuration(2000);
		ringrotate.setRepeatCount(Animation.INFINITE);
		ringrotate.setInterpolator(new LinearInterpolator());
		mEndcallRing.startAnimation(ringrotate);
		
		mEndcallIcon = (ImageView)(mMainFrag.findViewById(R.id.endcallicon));
		RelativeLayout.LayoutParams endcall_icon= new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth *0.2),(int)(UIComm.ScreenWidth *0.2));
		endcall_icon.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Icon and text are placed by top margins of 12% and 25% of the screen height; at 1920
		// pixels high those are 230 and 480 pixels.
		endcall_icon.setMargins(0, (int)(UIComm.ScreenHeight *0.12), 0, 0);
		mEndcallIcon.setLayoutParams(endcall_icon);
		
		mEndcallInfo = (TextView)(mMainFrag.findViewById(R.id.endcallinfo));
		RelativeLayout.LayoutParams endcall_info= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		endcall_info.addRule(RelativeLayout.CENTER_HORIZONTAL);
		endcall_info.setMargins(0, (int)(UIComm.ScreenHeight *0.25), 0, 0);
		mEndcallInfo.setLayoutParams(endcall_info);	
		mEndcallInfo.setText(resources.getString(R.string.endcall));
		
		mMask = (FrameLayout) mMainFrag.findViewById(R.id.backgroundmask_endcall);								
		// An empty click handler makes the mask clickable, so taps on it are consumed here and do
		// nothing.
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
