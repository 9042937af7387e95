/*
 * Hosts the lock control page: a header with title, home button and a ticking clock, and a
 * ListView whose YaleLockAdapter shows the door arrays. The owner passes the handler and the three
 * parallel arrays through the setters before the view is created, because onCreateView hands them
 * to the adapter; later it changes the arrays and calls updateScreen to redraw. updateScreen also
 * starts a ten second timer for the SBOX lock or a non-SBOX lock whenever one reports "UNLOCK" or
 * "UNLOCKING". When a timer runs out, a door still unlocking is marked offline with an empty
 * status and a toast, and otherwise is set back to "LOCK".
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class YaleLockFragment extends Fragment {
	private final String TAG = YaleLockFragment.class.getSimpleName();
	private boolean Debug = false;
	public int updatePosition = -1;
	public String updateText = null;
	public boolean hideText = true;
	/**
	 * True from an "UNLOCKING" report for the SBOX lock until "UNLOCK" arrives or its timer ends;
	 * at timeout it decides whether the lock is treated as offline.
	 */
	public boolean isSboxUnlocking = false;
	/**
	 * Same role for non-SBOX locks, read by HideOutdoorTextCountDown.
	 */
	public boolean isOutdoorUnlocking = false;
	
	Resources resources;
	
	private LinearLayout mBase;
	private ImageButton mHomeButton;
	private TextView mTitle;
	private TextView mTime;
	private TextView mDate;
	
	private TextView mLocation;
	private TextView mTemperature;
	private ProgressBar loading;
	private ImageButton mSwitch;
	private Handler mMainUIHandler;
	
	private TextView mYaleLockTitle;	
	private ListView doorList;
	private YaleLockAdapter yaleLockAdapter;
	
	String[] mDoorName;
	String[] mDoorStatus;
	String[] mDoorType;
	
	public void setYaleUpdatePosition(int position){
		this.updatePosition = position;
	}
	
	public void setYaleUpdateString(String text){
		this.updateText = text;
	}
	
	public void setHideText(boolean hide){
		this.hideText = hide;
	}
	
	public void setHandler(Handler handler){
		mMainUIHandler = handler;
	}
	
	/**
	 * Kept by reference; updateScreen and both timers read and write these same arrays, and the
	 * adapter receives them too.
	 */
	public void setDoorName(String[] doorName) {
		mDoorName = doorName;
	}

	public void setDoorStatus(String[] doorStatus) {
		mDoorStatus = doorStatus;
	}

	public void setDoorType(String[] doorType) {
		mDoorType = doorType;
	}
	
	public void updateScreen(){
		if (Debug) Log.e(TAG, "updatescreen");
		// Null statuses are skipped, and "LOCK" starts no timer.
		for(int i=0; i<mDoorStatus.length; i++){	
			if (mDoorStatus[i] == null) continue;
			if (!mDoorStatus[i].equals("LOCK")){

				if (mDoorType[i].equals(SocketCommand.MachineTypeCode.SBOX.name())){
					if (Debug) Log.e(TAG, "updatescreen, mDoorStatus[i] = " + mDoorStatus[i]);
					if(mDoorStatus[i].equals("UNLOCKING")){
						isSboxUnlocking = true;
						// Cancel then start restarts the full ten second window, so each new
						// report pushes the timeout back.
						HideSBOXTextCountDown.cancel();
						HideSBOXTextCountDown.start();
					}else if(mDoorStatus[i].equals("UNLOCK")){
						// "UNLOCK" clears the flag but still restarts the timer, so ten seconds
						// later the lock shows "LOCK" again.
						isSboxUnlocking = false;
						HideSBOXTextCountDown.cancel();
						HideSBOXTextCountDown.start();
					}
					if (Debug) Log.e(TAG, "updatescreen, isSboxUnlocking = " + isSboxUnlocking);
				}else{
					if(mDoorStatus[i].equals("UNLOCKING")){
						isOutdoorUnlocking = true;
						HideOutdoorTextCountDown.cancel();
						HideOutdoorTextCountDown.start();
					}else if(mDoorStatus[i].equals("UNLOCK")){
						isOutdoorUnlocking = false;
						HideOutdoorTextCountDown.cancel();
						HideOutdoorTextCountDown.start();
					}
				}
			}
		}
		
		// Before onCreateView there is no adapter, so only the flags and timers change here.
		if (yaleLockAdapter != null){
			yaleLockAdapter.updateData(mDoorName, mDoorStatus, mDoorType);
			yaleLockAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Debug) Log.e(TAG, "onCreate");
		
		// Cached for the page texts and for the toasts shown when a timer ends.
		resources = getActivity().getResources();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.yale_lock_fragment, container, false);
		

		mBase = (LinearLayout)v.findViewById(R.id.base_yalelock);
		// Swallow clicks so they do not reach views underneath
		mBase.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		mTitle = (TextView)v.findViewById(R.id.smarthometitle_yalelock);
		mTitle.setText(resources.getString(R.string.smarthome_name));
		
		mHomeButton = (ImageButton)v.findViewById(R.id.homebutton_yalelock);
		mHomeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Home taps reach the main UI handler as a message whose what is the ordinal of
				// Home_Button, so setHandler must have been called first.
				Message homeMsg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal());
				homeMsg.sendToTarget();
			}
		});

		mTime = (TextView)v.findViewById(R.id.timetext_yalelock);
		mDate = (TextView)v.findViewById(R.id.datetext_yalelock);
		
		mYaleLockTitle = (TextView)v.findViewById(R.id.yalelocktext);
		mYaleLockTitle.setText(resources.getString(R.string.lock_control_yale));

		// Writes each tick's time and date into the header; stopped again in onDestroyView.
		mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener(){
			@Override
			public void OnTick(String time, String date) {
				mTime.setText(time);
				mDate.setText(date);
			}	
		});
		mTimeDateTicker.start();
		doorList = (ListView) v.findViewById(R.id.yalelock_listview);
		// The adapter takes the arrays and handler as they stand at this moment, so the setters
		// must have run before the view is built.
		yaleLockAdapter = new YaleLockAdapter(getActivity(), mDoorName, mDoorStatus, mDoorType, mMainUIHandler);
		doorList.setAdapter(yaleLockAdapter);
		return v;
	}
	
	/**
	 * Ten seconds with one-second ticks; onTick does nothing, only onFinish acts.
	 */
	CountDownTimer HideSBOXTextCountDown = new CountDownTimer(10000, 1000){
		@Override
		public void onFinish() {
			if (Debug) Log.e(TAG,"Hide SBOX Text");
			
			if (yaleLockAdapter!=null){
				for(int i=0;i < mDoorType.length; i++){
					// Only the first SBOX entry is changed, because the loop breaks after it.
					if (mDoorType[i].equals(SocketCommand.MachineTypeCode.SBOX.name())){
						if (Debug) Log.e(TAG,"Hide SBOX Text, mDoorStatus[i] = " + mDoorStatus[i]);
						if (Debug) Log.e(TAG,"Hide SBOX Text, isSboxUnlocking = " + isSboxUnlocking);
						if (isSboxUnlocking){
							// A lock still "UNLOCKING" after ten seconds counts as no reply: its
							// status becomes "", which the adapter draws as disabled, and the flag
							// is cleared.
							mDoorStatus[i] = "";
							isSboxUnlocking = false;
							if (getActivity()!=null){
								if (getActivity().getResources()!=null){
									String tips = mDoorName[i] + resources.getString(R.string.device_offline);
									Toast.makeText(getActivity(),tips , Toast.LENGTH_SHORT).show();
								}
							}
						}else{
							// Otherwise the door is shown as locked again.
							mDoorStatus[i] = "LOCK";
						}
						break;
					}
				}
				
				// The arrays were changed in place, so the adapter recounts its rows and is told
				// to redraw.
				yaleLockAdapter.updateData(mDoorName, mDoorStatus, mDoorType);
				yaleLockAdapter.notifyDataSetChanged();
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	};
	
	CountDownTimer HideOutdoorTextCountDown = new CountDownTimer(10000, 1000){
		@Override
		public void onFinish() {
			if (Debug) Log.e(TAG,"Hide Outdoor Text");
			if (yaleLockAdapter!=null){
				for(int i=0;i < mDoorType.length; i++){
					// Matches DOOR entries only, and only the first one found is changed.
					if (mDoorType[i].equals(SocketCommand.MachineTypeCode.DOOR.name())){
						if (isOutdoorUnlocking){
							mDoorStatus[i] = "";
							isOutdoorUnlocking = false;
							if (getActivity()!=null){
								if (getActivity().getResources()!=null){
									String tips = mDoorName[i] + resources.getString(R.string.device_offline);
									Toast.makeText(getActivity(),tips , Toast.LENGTH_SHORT).show();
								}
							}
						}else{
							mDoorStatus[i] = "LOCK";
						}
						break;
					}
				}
				yaleLockAdapter.updateData(mDoorName, mDoorStatus, mDoorType);
				yaleLockAdapter.notifyDataSetChanged();
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	};

	/** The clock ticks started in onCreateView stop with the view. */
	private TimeDateHandler mTimeDateTicker;

	@Override
	public void onDestroyView() {
		// Null only when onCreateView never ran; stopping here ends the ticks along with the text
		// views they write to.
		if (mTimeDateTicker != null) mTimeDateTicker.stop();
		super.onDestroyView();
	}
}
