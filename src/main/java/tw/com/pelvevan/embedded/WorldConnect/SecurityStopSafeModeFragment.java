/*
 * Builds the screen shown when security is deactivated. It holds an information text, a ring that
 * spins without end, and an icon with the text placed below it. Every size is a fraction of
 * UIComm.ScreenWidth, so the layout scales with the width of the device.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SecurityStopSafeModeFragment extends Fragment 
{
	
    private Resources resources;
    private ImageView mStopModeIcon;
    private RelativeLayout mRingBase;
    private ImageView mRingStopMode;
    TextView mInfo;
    private TextView mText ;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resources= getActivity().getResources();
        
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		
		// Inflate the layout for this fragment
    	View view;
        view = inflater.inflate(R.layout.security_stoppedsafemode_fragment, container, false);
		mInfo = (TextView) view.findViewById(R.id.stopmodeinfo);
		mInfo.setText(resources.getString(R.string.security_deactive));
		
		mRingBase = (RelativeLayout) view.findViewById(R.id.ringbase_stopmode);
        // The ring container and the ring image get the same square, 70% of the screen width; with
        // a width of 1080 px that is 756 px.
        android.view.ViewGroup.LayoutParams params = mRingBase.getLayoutParams();
        params.width = (int) (UIComm.ScreenWidth * 0.7);
        params.height = (int) (UIComm.ScreenWidth * 0.7);
        mRingBase.setLayoutParams(params);
        
        mRingStopMode = (ImageView) view.findViewById(R.id.ring_stopmode);
        params = mRingStopMode.getLayoutParams();
        params.width = (int) (UIComm.ScreenWidth * 0.7);
        params.height = (int) (UIComm.ScreenWidth * 0.7);
        mRingStopMode.setLayoutParams(params);
        
        // The pivot is at half of the view's own width and height, so the ring turns around its
        // centre. It runs from 0 to 359 degrees, so the last frame differs from the first at each
        // repeat.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 359,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// One turn takes 2000 ms and repeats forever, and the linear interpolator keeps the speed
		// constant.
		rotateAnimation.setDuration(2000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		mRingStopMode.startAnimation(rotateAnimation);
		
		mStopModeIcon = (ImageView) view.findViewById(R.id.stopmodeicon);
		// The icon is a square 20% of the screen width, centred horizontally, with a top margin of
		// the same 20%; a width of 1080 px gives 216 px for each.
		int width = (int) (UIComm.ScreenWidth * 0.2);
		int height = (int) (UIComm.ScreenWidth * 0.2);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.setMargins(0, (int) (UIComm.ScreenWidth * 0.2), 0, 0);
		mStopModeIcon.setLayoutParams(layoutParams);
		
		// This is the same view as mInfo. The new params replace those from the layout file and
		// centre the text below the icon.
		mText = (TextView) view.findViewById(R.id.stopmodeinfo);
		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams3.addRule(RelativeLayout.BELOW, R.id.stopmodeicon);
		
		mText.setLayoutParams(layoutParams3);
		

        return view;
    }
}
