/*
 * Shows a list of smart-home devices under a clock and date header, with a home button. The caller
 * hands over device names, statuses, types and IDs, plus a switch status string, through setters,
 * then calls updateScreen. updateScreen hides the loading spinner and pushes that data into the
 * EhomeBoxDeviceAdapter. The adapter also gets mMainUIHandler, and the home button posts
 * Home_Button to it, so setHandler should come before the view is built.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class EhomeBoxFragment extends Fragment{
	
	private final String TAG="EhomeBoxFragment";
	private boolean Debug=false;
	Resources resources;
	private Handler mMainUIHandler;
	private LinearLayout mBase;
	private ImageButton mHomeButton;
	private TextView mSmartHomeTitle;
	private TextView mTime;
	private TextView mDate;
	private ListView deviceList;
	private ProgressBar loading;
	
	private EhomeBoxDeviceAdapter ehomeBoxAdapter;
	
	/**
	 * The lists start empty so the adapter built in onCreateView has lists to show when no setter
	 * has run.
	 */
	ArrayList<String> mDeviceName=new ArrayList<String>();
	ArrayList<Integer> mDeviceStatus=new ArrayList<Integer>();
	ArrayList<Integer> mDeviceType=new ArrayList<Integer>();
	ArrayList<String> mDeviceID=new ArrayList<String>();
	
	private String mWheaterAsLightSwitchStatus;
	JSONArray mDeviceList;
	
	public void setHandler(Handler handler)
	{
		mMainUIHandler = handler;
	}
	
	/**
	 * Setters replace the list reference without copying. The adapter sees the new lists only
	 * after updateScreen passes them on.
	 */
	public void setDeviceName(ArrayList<String> deviceName)
	{
		mDeviceName = deviceName;
	}
	
	public void setDeviceStatus(ArrayList<Integer> deviceStatus)
	{
		mDeviceStatus = deviceStatus;
	}
	
	public void setDeviceType(ArrayList<Integer> deviceType)
	{
		mDeviceType = deviceType;
	}
	
	public void setDeviceID(ArrayList<String> deviceID)
	{
		mDeviceID = deviceID;
	}	
	
	public void setEhomeDeviceList(JSONArray _mDeviceList)
	{
		mDeviceList = _mDeviceList;
	}	
	
	public void setWheaterAsLightSwitchStatus(String status)
	{
		mWheaterAsLightSwitchStatus = status;
	}
	
	public void updateScreen()
	{
		// Before onCreateView the adapter is null and nothing happens here; the stored values are
		// used later, when the adapter is created.
		if(ehomeBoxAdapter!=null)
		{
			loading.setVisibility(View.INVISIBLE);
			ehomeBoxAdapter.updateData(mDeviceName, mDeviceStatus, mDeviceType, mDeviceID);
			ehomeBoxAdapter.setWheaterAsLightSwitchStatus(mWheaterAsLightSwitchStatus);
			// Makes the ListView rebuild its rows from the adapter's new data.
			ehomeBoxAdapter.notifyDataSetChanged();			
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Debug)Log.e(TAG, "onCreate");
		resources = getActivity().getResources();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.ehomebox_fragment, container,false); 
		mBase = (LinearLayout)view.findViewById(R.id.base_ehomebox);
		mBase.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//prevent back ground button clickable
			}
		});
		
		mHomeButton = (ImageButton)view.findViewById(R.id.homebutton_ehomebox);
		mHomeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The what value is the ordinal of Home_Button. The handler given to setHandler
				// must not be null, or sendToTarget fails.
				Message.obtain(mMainUIHandler,UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
			}
		});
		
		mTime = (TextView)view.findViewById(R.id.timetext_ehomebox);
		mDate = (TextView)view.findViewById(R.id.datetext_ehomebox);

		mSmartHomeTitle = (TextView)view.findViewById(R.id.ehomeboxtitle_ehomebox);
		mSmartHomeTitle.setText(resources.getString(R.string.smart_home));
		
		loading = (ProgressBar)view.findViewById(R.id.loading_ehomebox);
		
		// The returned handler is kept so onDestroyView can stop the ticks. Each tick writes the
		// time and date strings.
		mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener() {
			
			@Override
			public void OnTick(String Time, String Date) {
				mTime.setText(Time);
				mDate.setText(Date);
			}
		}).start();
		
		// The adapter is built from the current field values, so data set before the view exists
		// shows without another updateScreen.
		ehomeBoxAdapter = new EhomeBoxDeviceAdapter(getActivity(), mDeviceName, mDeviceStatus, mDeviceType, mDeviceID, mMainUIHandler);
		ehomeBoxAdapter.setWheaterAsLightSwitchStatus(mWheaterAsLightSwitchStatus);

		deviceList = (ListView)view.findViewById(R.id.ehomebox_listview);
		deviceList.setAdapter(ehomeBoxAdapter);

		return view;
	}

	/** The clock ticks started in onCreateView stop with the view. */
	private TimeDateHandler mTimeDateTicker;

	@Override
	public void onDestroyView() {
		// Stops the ticker when the view goes away; a rebuilt view starts its own ticker in
		// onCreateView.
		if (mTimeDateTicker != null) mTimeDateTicker.stop();
		super.onDestroyView();
	}
}
