/*
 * Shows the gas valve screen: a status icon and a switch whose images follow the valve state, a
 * home button, and a clock and date line driven by a ticker. The state arrives as an int through
 * UpdateDeviceStatus. updateInfo maps 1 to "ON" and anything else to "OFF", and updateScreen swaps
 * both images and records the switch state that the click handler checks. Taps become Messages
 * whose what is a UIComm.FragmentID ordinal, sent to the handler set through setHandler. The
 * ticker starts with the view and stops in onDestroyView.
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

import java.util.Iterator;

import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class GasValveControlFragment extends Fragment {
	private final String TAG = "GasValveControlFragment";
	private boolean Debug = false;
	//for control gas valve
	private final static String GAS_VALVE_CTR_DO = "DO2";
	private final static String GAS_VALVE_CTR_DI = "DI2";
	private final static String GAS_VALVE_CTR_DO_DI = "DI4";
	
	Iterator<String > keys;
    JSONObject jObj;
    
	private LinearLayout mBase;
	private ImageButton mHomeButton;
	private TextView mWaterHeaterText;
	private ImageButton mSwitch;
	private TextView mTitle;
	private TextView mTime;
	private TextView mDate;
	private TextView mGasValveCtrTitle;
	private ImageView mGasValveCtrIcon;
    private TextView mLocation;
    private TextView mTemperature;
    private ImageView mTemperatureFormat;
    private String currentCity;
    private String gasValveSwitchStatus;
    private String gasValveStatus;
	Resources resources;
	private Handler mMainUIHandler;
	
	SocketCommand recv;
	/**
	 * Holds the last status received so onCreateView can redraw it. It starts at 0, which shows
	 * the valve as off.
	 */
	int mStatus;
	String[] mDeviceName;
	int[] mDeviceStatus;
	
	public void setHandler(Handler h)
	{
		mMainUIHandler = h;
	}
	
	public void setLocation(String s)
	{		
		currentCity = s;
	}
	
	/**
	 * Calls through to updateScreen, which touches the views, so onCreateView must have run first.
	 */
	public void UpdateDeviceStatus(int status) {
		mStatus = status;
		updateInfo(mStatus);
	}
	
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
	
	//----------gas valve control-------------------	
	public void updateScreen(){
		// Any value other than "ON" takes the off branch.
		if(gasValveStatus.equals("ON")){
			mGasValveCtrIcon.setBackgroundResource(R.drawable.gasstatus_m_on);					
			mSwitch.setBackgroundResource(R.drawable.gasbtn_on);
			// The click handler checks this copy, and it changes only together with the images.
			gasValveSwitchStatus = "ON";
		}
		else{
			mGasValveCtrIcon.setBackgroundResource(R.drawable.gasstatus_m_off);
			mSwitch.setBackgroundResource(R.drawable.gasbtn_off);
			gasValveSwitchStatus = "OFF";
		}
	}
	
	public void updateInfo(int gas_status) {
		
		recv = new SocketCommand();		
		// Only 1 means on; 0, 2 and -1 all show "OFF".
		if( gas_status == 1 )
			gasValveStatus = "ON";
		else
			gasValveStatus = "OFF";
		
		updateScreen();					
	}
	
	//----------gas valve control end-------------------	
	
	public View onCreateView(LayoutInflater Inflator, ViewGroup container, Bundle savedInstanceState)
	{
		final View mMainFrag = Inflator.inflate(R.layout.gas_valve_control_fragment, container, false);
		mBase = (LinearLayout)mMainFrag.findViewById(R.id.base_gasvalvectr);
		mBase.setOnClickListener(new View.OnClickListener()
		{ @Override public void onClick(View v) { } } );
		
		mHomeButton = (ImageButton) mMainFrag.findViewById(R.id.homebutton_gasvalvectr);
		mHomeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal());
				msg.sendToTarget();
			}
		});
		
		mTime = (TextView) mMainFrag.findViewById(R.id.timetext_gasvalvectr);
        mDate = (TextView) mMainFrag.findViewById(R.id.datetext_gasvalvectr);
        
        mTitle = (TextView) mMainFrag.findViewById(R.id.smarthometitle_gasvalvectr);
        mTitle.setText(R.string.smart_home);
        
        mGasValveCtrTitle = ((TextView) mMainFrag.findViewById(R.id.title_gasvalvectr));
        mGasValveCtrTitle.setText(resources.getString(R.string.gas_valve_control_long));
        
        mGasValveCtrIcon = (ImageView) mMainFrag.findViewById(R.id.gasvalvectricon_gasvalvectr);
		
		mSwitch = (ImageButton) mMainFrag.findViewById(R.id.switch_gasvalvectr);
        mSwitch.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				//if connection with sbox is close, show sbox_disconnected message		 					
				if(XmppService.systemStatus.getStatus(StatusTag.SBOX_REGISTERED)==0)					
				{
				Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.SBOX_DISCONNECTED.ordinal());
				msg.sendToTarget();
				return;
				}
				// Null until updateScreen has run once, so a tap before any status is drawn does
				// nothing.
				if(gasValveSwitchStatus==null)
					return;
				// Only an "ON" state sends set_gas_status, carrying jObj as the message object; a
				// tap while "OFF" sends nothing.
				if(gasValveSwitchStatus.equals("ON")){
					Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.set_gas_status.ordinal(), jObj);
					msg.sendToTarget();
				}
			}
        });
        
        mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener()
		{
			public void OnTick(String time, String date)
			{
				mTime.setText(time);
				mDate.setText(date);
			}
		});
		// Starts the clock. The call after it redraws the stored status, so a status received
		// before the view existed appears once the views are found.
		mTimeDateTicker.start();
		
		//gas valve control
		updateInfo(mStatus);
		
		return mMainFrag;
	}

	/** The clock ticks started in onCreateView stop with the view. */
	private TimeDateHandler mTimeDateTicker;

	@Override
	public void onDestroyView() {
		// Stops the ticker before the views go away, since its listener writes to the time and
		// date views.
		if (mTimeDateTicker != null) mTimeDateTicker.stop();
		super.onDestroyView();
	}
}
