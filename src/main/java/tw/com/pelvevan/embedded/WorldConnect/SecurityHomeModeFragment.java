/*
 * Builds the home-mode screen: it inflates a layout, shows the home_mode_active string, sizes a
 * ring and its base from UIComm.ScreenWidth, and keeps the ring rotating. The Resources used for
 * the text are cached in onCreate, so that has to run before onCreateView. Sizes are set in code
 * and follow the stored screen width, not the sizes in the layout file.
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

public class SecurityHomeModeFragment extends Fragment{

	private ImageView mRingHomeMode;
	private ImageView mHomeModeIcon;
	private RelativeLayout mRingBase;
	TextView mInfo;
	
	
	private Resources resources;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getActivity().getResources();
	}
	
	@Override
	public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState) {


		View root = inflater.inflate(R.layout.security_homemode_fragment, container, false);
		
		mInfo = (TextView)root.findViewById(R.id.homemodeinfo);
		mInfo.setText(resources.getString(R.string.home_mode_active));
		
		int widthandheight;
		mRingBase = (RelativeLayout)root.findViewById(R.id.ringbase_homemode);
		ViewGroup.LayoutParams layoutParams = mRingBase.getLayoutParams();
		// The base and the ring are squares of 70% of the stored screen width; a width of 720
		// gives (int) 504.0 = 504 px for both, so the ring matches its base.
		widthandheight = (int) (UIComm.ScreenWidth * 0.7);
		layoutParams.width = widthandheight;
		widthandheight = (int) (UIComm.ScreenWidth * 0.7);
		layoutParams.height = widthandheight;
		mRingBase.setLayoutParams(layoutParams);
			
		mRingHomeMode = (ImageView)root.findViewById(R.id.ring_homemode);
		ViewGroup.LayoutParams ringLayoutParams = mRingHomeMode.getLayoutParams();
		widthandheight = (int) (UIComm.ScreenWidth * 0.7);
		ringLayoutParams.width = widthandheight;
		widthandheight = (int) (UIComm.ScreenWidth * 0.7);
		ringLayoutParams.height = widthandheight;
		mRingHomeMode.setLayoutParams(ringLayoutParams);
		// Pivot values of 0.5f relative to self turn the ring about its own centre, one turn per
		// 2000 ms. A repeat count of -1 means Animation.INFINITE, and the linear interpolator
		// gives an even speed with no slowdown at each loop.
		RotateAnimation rotation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(2000);
		rotation.setRepeatCount(-1);
		rotation.setInterpolator(new LinearInterpolator());
		mRingHomeMode.startAnimation(rotation); 


		
		mHomeModeIcon = (ImageView)root.findViewById(R.id.homemodeicon);
		// The icon side and its top margin are both 20% of the screen width, e.g. 144 px each at
		// 720, and the icon is centred across. These params replace the ones from the layout file.
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2),(int)(UIComm.ScreenWidth*0.2));
		relativeParams.setMargins(0, (int)(UIComm.ScreenWidth*0.2), 0, 0);
		relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mHomeModeIcon.setLayoutParams(relativeParams);

		mInfo = (TextView)root.findViewById(R.id.homemodeinfo);
		// The info text wraps its content and sits centred below the icon; the BELOW rule names
		// the icon by id, so both must share the same RelativeLayout parent.
		RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relativeParams2.addRule(RelativeLayout.BELOW, R.id.homemodeicon );
		mInfo.setLayoutParams(relativeParams2);



		
		return root;
	}

}
