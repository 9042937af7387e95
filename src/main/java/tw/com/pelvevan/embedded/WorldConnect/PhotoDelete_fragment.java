/*
 * Shows a confirmation panel for deleting one photo, with a spinning ring, sliding in over a mask
 * that swallows clicks. The owner must call setHandler and setImageResourceID before the confirm
 * button is pressed. Confirming only posts a message carrying that index to the handler; this
 * fragment never touches the files itself. The close, confirm and leave buttons all set the
 * slide-out animation on the panel and then dismiss the fragment through the activity's back
 * handling.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import java.io.File;
import java.util.ArrayList;

public class PhotoDelete_fragment extends Fragment {
	private final String TAG = "PhotoDeleteFrag";
	private boolean Debug = false;
	
	private FrameLayout mMask;
	
	private RelativeLayout mBase;
	private ImageButton mLeave;
	private ImageView mRing;
	private TextView mDeleteInfo;
	private ImageButton mClosebtn;
	private ImageButton mConfirmbtn;
	
	/**
	 * Position of the photo to delete, sent as "deleteIndex" on confirm. It stays 0 if
	 * setImageResourceID is never called.
	 */
	private int imageResourceIndex;
	Resources resources;
	
	private Handler mUIHandler;
	
	private ArrayList<File> photoFiles;
	
	public void setHandler(Handler handler){
		mUIHandler = handler;
	}
	
	public void setImageResourceID(int index){
		imageResourceIndex = index;
	}
	
	public void setPhotoResource(ArrayList<File> photoFiles){
		this.photoFiles = photoFiles;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Debug) Log.e(TAG,"onCreate");
		// Resources are cached here because onCreate runs before onCreateView, which reads them
		// for the info text.
		resources = getActivity().getResources();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.photodelete_fragment, 
				container, false);
		
		mClosebtn = (ImageButton) rootView.findViewById(R.id.closebtn_photodelete);
		mClosebtn.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
			public void onClick(View v) {
				mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_out_up));
				getActivity().onBackPressed();
			}
		});

		mConfirmbtn = (ImageButton) rootView.findViewById(R.id.confirmbtn_photodelete);
		mConfirmbtn.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Disabling the button first means a second tap before the fragment leaves cannot
				// post a second delete for the same index.
				mConfirmbtn.setEnabled(false);
				
				// Let the UI handler perform the deletion of the selected photo
				Bundle bundle = new Bundle();
				bundle.putInt("deleteIndex", imageResourceIndex);
				// The message's what is the enum constant's ordinal, so the handler must compare
				// against that same ordinal. Obtaining with mUIHandler sets it as the target, so
				// it must be set before this runs.
				Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.PhotoFullScreen_Image_Deleted.ordinal());
				msg.setData(bundle);
				msg.sendToTarget();
				
				mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_out_up));
				getActivity().onBackPressed();
			}
		});
		
		mMask = (FrameLayout) rootView.findViewById(R.id.backgroundmask_photodelete);
		// Swallow clicks so they don't reach the views behind the mask
		mMask.setOnClickListener(new FrameLayout.OnClickListener(){
			@Override
			public void onClick(View v) {}
		});

		mBase = (RelativeLayout) rootView.findViewById(R.id.base_photodelete);
		// Setting the animation here makes the panel slide in when the view is first drawn.
		mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_in_down));

		mLeave = (ImageButton) rootView.findViewById(R.id.leave_photodelete);
		mLeave.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
			public void onClick(View v) {
				mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_out_up));
				getActivity().onBackPressed();
			}
		});

		mRing = (ImageView) rootView.findViewById(R.id.ring_photodelete);
		
		// Pivot at half the ring's own width and height, so it spins about its centre. A linear
		// interpolator with infinite repeats gives a steady turn every 2000 ms.
		RotateAnimation rotate = new RotateAnimation(
								0, 359, 
								RotateAnimation.RELATIVE_TO_SELF, 0.5f,
								RotateAnimation.RELATIVE_TO_SELF, 0.5f
								);			
		rotate.setDuration(2000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		mRing.startAnimation(rotate);
        
        mDeleteInfo = (TextView) rootView.findViewById(R.id.deleteinfo_photodelete);
        mDeleteInfo.setText(resources.getString(R.string.delete_picture));
		return rootView;
	}

	private Handler handler = new Handler();
}
