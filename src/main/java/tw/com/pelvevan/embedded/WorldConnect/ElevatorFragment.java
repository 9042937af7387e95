/*
 * Builds the elevator control screen: a home button, a call switch sized from the screen width,
 * and a clock and date line refreshed by a ticker. Taps are not acted on here. Each one becomes a
 * Message whose what is a UIComm.FragmentID ordinal, sent to the Handler given through setHandler,
 * so setHandler must be called before the user can tap. The ticker starts when the view is built
 * and stops in onDestroyView. The city is kept in a field, so it can be set before the view exists
 * and applied later.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class ElevatorFragment extends Fragment{
	
	private final String TAG = "ElevatorFragment";
	private boolean Debug = false;
	
	LinearLayout mBase;
	private ImageButton mHomeButton;
	private ImageButton mSwitch;
	private TextView mTitle;
	private TextView mTime;
	private TextView mDate;
    private TextView mLocation;
    private TextView mTemperature;
    private ImageView mWeatherIcon;
    private ImageView mTemperatureFormat;
    private TextView mElevatorText;
    private ImageView mElevatorIcon;
    private String currentCity;
	/**
	 * Loaded in onCreate, which the fragment lifecycle runs before onCreateView reads it for the
	 * title strings.
	 */
	Resources resources;
	private Handler mMainUIHandler;
	
	public void setHandler(Handler h)
	{
		mMainUIHandler = h;
	}
	
	public void setLocation(String s)
	{		
		currentCity = s;
	}
	
	/**
	 * Applies the stored city only when the text view exists, so a call made before the view is
	 * built does nothing.
	 */
	public void updateLocation()
	{	
		if (mLocation != null)
		{
			mLocation.setText(currentCity);
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(Debug) Log.e(TAG, "onCreate");
		resources = getActivity().getResources();
	}
	
	public View onCreateView(LayoutInflater Inflator, ViewGroup container, Bundle savedInstanceState)
	{
		final View mMainFrag = Inflator.inflate(R.layout.elevator_fragment, container, false);
		mBase = (LinearLayout)mMainFrag.findViewById(R.id.base_elevator);
		// A listener that does nothing still makes the base clickable, so taps on empty areas stop
		// here.
		mBase.setOnClickListener(new View.OnClickListener()
		{ @Override public void onClick(View v) { } } );
		
		mHomeButton = (ImageButton) mMainFrag.findViewById(R.id.homebutton_elevator);
		mHomeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal());
				msg.sendToTarget();
			}
		});
		
		mTime = (TextView) mMainFrag.findViewById(R.id.timetext_elevator);
        mDate = (TextView) mMainFrag.findViewById(R.id.datetext_elevator);
        
        mTitle = (TextView) mMainFrag.findViewById(R.id.smarthometitle_elevator);
        mTitle.setText(resources.getString(R.string.smart_home));
        
        mElevatorText = ((TextView) mMainFrag.findViewById(R.id.title_elevator));
        mElevatorText.setText(resources.getString(R.string.elevator));
        
        mElevatorIcon = (ImageView) mMainFrag.findViewById(R.id.elevatoricon_elevator);
        
        mSwitch = (ImageButton) mMainFrag.findViewById(R.id.switch_elevator);
        ViewGroup.LayoutParams lp_switch = mSwitch.getLayoutParams();
        // The switch is a square one fifth of the screen width; on a 1080-pixel-wide screen that
        // is 216 by 216 pixels.
        lp_switch.width = (int)(UIComm.ScreenWidth * 0.2);
        lp_switch.height = (int)(UIComm.ScreenWidth * 0.2);
        mSwitch.setLayoutParams(lp_switch);
        mSwitch.setBackgroundResource(R.drawable.elevator_switchbtn_click);
        mSwitch.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				//if connection with sbox is close, show sbox_disconnected message
				if(XmppService.systemStatus.getStatus(StatusTag.SBOX_REGISTERED)==0)					
				{
				// Reached when SBOX_REGISTERED reads 0; the receiver is told about the lost
				// connection instead of getting a call request.
				Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.SBOX_DISCONNECTED.ordinal());
				msg.sendToTarget();
				}
				else
				{
				// Any other status value sends the elevator call request to the main UI handler.
				Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Elevator_call.ordinal());
	            msg.sendToTarget();
				}
			}
        });
        
        // The listener writes straight into the two text views, so the ticker must stop before
        // those views are discarded, which onDestroyView does.
        mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener()
		{
			public void OnTick(String time, String date)
			{
				mTime.setText(time);
				mDate.setText(date);
			}
		});
		mTimeDateTicker.start();
		return mMainFrag;
	}


	/** The clock ticks started in onCreateView stop with the view. */
	private TimeDateHandler mTimeDateTicker;

	@Override
	public void onDestroyView() {
		if (mTimeDateTicker != null) mTimeDateTicker.stop();
		super.onDestroyView();
	}
}
