/*
 * Shows a summary of the security system: a mode icon, the alarm and start delays, and a grid of
 * device names with their monitoring values. UpdateScreen does the main work; onCreateView calls
 * it with the object from setInformation, and securityOffline calls it too. It parses the JSON
 * with SocketCommand, rebuilds the name and status arrays in a stable key order, and hands them to
 * a new DeviceStatusAdapter. The devices and status maps persist between calls. UpdateDeviceName
 * and UpdateDeviceStatus overwrite only keys those maps already hold, so they rely on UpdateScreen
 * having filled them first.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Security_fragment extends Fragment {
	// Data
	JSONObject info;
	SocketCommand recv;
	Iterator<String> keys;
	
	// Screen elements
	TextView mAlarmTime, mStartTime, mDeviceNumber;
	TextView mTitle, mAlarmText, mAlarmDelay, mSecTextAlarm, mSystemStartText, mStartDelay, mSecTextStart, mDeviceLoopStatus;
	ImageView mSecurityMode;
	String[] mDeviceName;
	int[] mDeviceStatus;
	/**
	 * Device key to name, in insertion order; this class only adds or overwrites entries and never
	 * removes them.
	 */
	public LinkedHashMap<String, String> devices = new LinkedHashMap<String, String>();
	/**
	 * Device key to status value; UpdateScreen adds the keys listed in monitoringDIDO, and
	 * UpdateDeviceStatus changes only existing keys.
	 */
	public LinkedHashMap<String, Integer> status = new LinkedHashMap<String, Integer>();
	public LinkedHashMap<String, Integer> isMonitoring;
	private GridView mStatusGrid;
	private DeviceStatusAdapter mAdapter;
	private ImageButton mHomeButton;
	
	// Handler
	private Handler mUIHandler;
	
	// View properties
	private Resources resources;

	public void setHandler(Handler handler) {
		mUIHandler = handler;
	}
	
	public void setInformation(JSONObject info) {
		this.info = info;
	}
	
	/**
	 * Replaced again by UpdateScreen whenever it receives a non-null object.
	 */
	public void setDeviceName(String[] name) {
		mDeviceName = name;
	}
	
	/**
	 * Replaced again by UpdateScreen whenever the parsed object carries monitoringDIDO.
	 */
	public void setDeviceStatus(int[] status) {
		mDeviceStatus = status;
	}
	
	/**
	 * Redraws the screen from an object holding only an empty Security Mode value, so the icon
	 * follows whatever parseJson makes of it; a null securityMode gives the offline image. It
	 * needs the view to exist, since UpdateScreen writes to the views.
	 */
	public void securityOffline(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("Security Mode", "");
		} catch (JSONException e) {}
		
		UpdateScreen(obj);
	}
	
	/**
	 * Changes only the devices map; the grid takes its names from mDeviceName, so the new names
	 * appear only after the next UpdateScreen.
	 */
	public void UpdateDeviceName(JSONObject obj){
		recv = new SocketCommand();
		if(obj != null){
			try {
				recv.parseJson(obj);
			} catch (JSONException e) {
			}
			if (recv.didoName != null) {
				keys = recv.didoName.keys();
				while (keys.hasNext()) {
					String key = keys.next();

					try {
						String value = recv.didoName.get(key).toString();
						// Keys that UpdateScreen has not seen are dropped rather than added.
						if (devices.containsKey(key)) {
							devices.put(key, value);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	/**
	 * Like UpdateDeviceName, this changes only the status map and does not redraw the grid.
	 */
	public void UpdateDeviceStatus(JSONObject obj){
		recv = new SocketCommand();
		if(obj != null){
			try {
				recv.parseJson(obj);
			} catch (JSONException e) {
			}
			if (recv.didoStatus != null) {
				keys = recv.didoStatus.keys();
				while (keys.hasNext()) {
					String key = keys.next();

					try {
						// getInt throws JSONException for a value it cannot read as a number; that
						// key is logged and skipped, and the loop continues.
						int value = recv.didoStatus.getInt(key);
						if (status.containsKey(key)) {
							status.put(key, value);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	/**
	 * Uses the same icon mapping as UpdateScreen: the alert variants share their base mode's
	 * image, and any other code leaves the icon unchanged. mSecurityMode is set only in
	 * onCreateView, so this needs the view to exist.
	 */
	public void setSecurityMode(SocketCommand.SecurityModeCode mode) {
		switch (mode) {
		case NONE:
			mSecurityMode.setImageResource(R.drawable.safemode_stop);
			break;
		case HOME:
		case HOME_ALERT:
			mSecurityMode.setImageResource(R.drawable.homemode_start);
			break;
		case LEAVE:
		case LEAVE_ALERT:
			mSecurityMode.setImageResource(R.drawable.awaymode_start);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getActivity().getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.security_fragment, container, false);
		
		mStatusGrid = (GridView) view.findViewById(R.id.devicestatus_security);
		mSecurityMode = (ImageView) view.findViewById(R.id.securitymode_security);
		mAlarmTime = (TextView) view.findViewById(R.id.alarmtime_security);
		mStartTime = (TextView) view.findViewById(R.id.starttime_security);
		mDeviceNumber = (TextView) view.findViewById(R.id.devicenumber_security);
		
		mTitle = (TextView) view.findViewById(R.id.securitytitle_security);
		mTitle.setText(resources.getString(R.string.security_system));
		mAlarmText = (TextView) view.findViewById(R.id.alarmtext_security);
		mAlarmText.setText(resources.getString(R.string.security_alert));
		mAlarmDelay = (TextView) view.findViewById(R.id.alarmdelay_security);
		mAlarmDelay.setText(resources.getString(R.string.delay_time));
		mSecTextAlarm = (TextView) view.findViewById(R.id.sectext_alarm);
		mSecTextAlarm.setText(resources.getString(R.string.sec));
		mSystemStartText = (TextView) view.findViewById(R.id.systemstarttext_security);
		mSystemStartText.setText(resources.getString(R.string.security_start));
		mStartDelay = (TextView) view.findViewById(R.id.startdelay_security);
		mStartDelay.setText(resources.getString(R.string.delay_time));
		mSecTextStart = (TextView) view.findViewById(R.id.sectext_start);
		mSecTextStart.setText(resources.getString(R.string.sec));
		mDeviceLoopStatus = (TextView) view.findViewById(R.id.deviceloopstatus);
		mDeviceLoopStatus.setText(resources.getString(R.string.device_loop_status));
		
		mHomeButton = (ImageButton) view.findViewById(R.id.homeButton_security);
		mHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// To Home page
				Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Home_Button.ordinal());
				msg.sendToTarget();
			}
		});
		
		// Initialize the screen
		UpdateScreen(info);

        return view;
	}
    
	public void UpdateScreen(JSONObject obj) {
		// The obj from SocketCmd to JSON
		recv = new SocketCommand();
		// A null object, for example when setInformation was never called, leaves every view as
		// the layout inflated it.
		if(obj != null){
			try {
				recv.parseJson(obj);
			} catch (JSONException e) {
			}
			if (recv.didoName != null) {
				keys = recv.didoName.keys();
				// Sized to the current didoName count, so each call can change the number of grid
				// slots.
				mDeviceName = new String[recv.didoName.length()];
				while (keys.hasNext()) {
					String key = keys.next();

					try {
						String value = recv.didoName.get(key).toString();
						devices.put(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			//Get the device keys by order from 1 to number of devices
			List<String> keys1 = new ArrayList<>(devices.keySet());
			if (recv.didoName != null)
				for (Iterator<String> it = keys1.iterator(); it.hasNext();)
					if (!recv.didoName.has(it.next()))
						it.remove();
			// Orders by length and then lexicographically, which puts digit keys in numeric order:
			// "10", "2", "1" sort to "1", "2", "10", while plain compareTo gives "1", "10", "2".
			Collections.sort(keys1, new Comparator<String>() {
			    @Override
			    public int compare(final String object1, final String object2) {
			    	if(object1.length()<object2.length()){
			    		return -1;
			    	}else if(object1.length()>object2.length()){
			    		return 1;
			    	}else{
			    		return object1.compareTo(object2);
			    	}
			    }
			});
			if (recv.didoName != null) {
				// Slot i uses the i-th sorted key of the devices map that is also in didoName.
				for(int i=0;i<recv.didoName.length();i++){
					String value;
					try {
						// With didoName {"2":"Door","1":"Window"}, keys1 becomes ["1","2"] and the
						// names become ["Window","Door"]; a slot whose lookup fails stays null.
						value = recv.didoName.get(keys1.get(i)).toString();
						mDeviceName[i] = value;
					} catch (JSONException e) {
					}
				}
			}
			else
				mDeviceName = null;


			if (recv.monitoringDIDO != null) {
				keys = recv.monitoringDIDO.keys();
				
				// A fresh int array starts at 0, so any slot the loop below does not reach shows
				// 0.
				mDeviceStatus = new int[recv.monitoringDIDO.length()];
				while (keys.hasNext()) {
					String key = keys.next();

					try {
						int value;
						if(status.get(key) != null){
							value = status.get(key);
							if(recv.didoStatus.get(key) != null)
								value = (Integer) recv.didoStatus.get(key);
						}
						// Every key listed in monitoringDIDO gets a status entry, taken from
						// didoStatus.
						status.put(key, (Integer) recv.didoStatus.get(key));				
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			//Get the device keys by order from 1 to number of devices
			List<String> keys2 = new ArrayList<>(status.keySet());
			Collections.sort(keys2, new Comparator<String>() {
			    @Override
			    public int compare(final String object1, final String object2) {
			    	if(object1.length()<object2.length()){
			    		return -1;
			    	}else if(object1.length()>object2.length()){
			    		return 1;
			    	}else{
			    		return object1.compareTo(object2);
			    	}
			    }
			});
			if (recv.monitoringDIDO != null) {
				int value;
				// Bounded by both sizes; each slot takes its value from monitoringDIDO under the
				// i-th sorted key, not from the status map.
				for(int i=0;i<recv.monitoringDIDO.length() && i<keys2.size();i++){
					try {
						value = (Integer) recv.monitoringDIDO.get(keys2.get(i));
						mDeviceStatus[i] = value;
					} catch (JSONException e) {
					}
				}
			}
			// Set item
			if(mDeviceName!=null)
				mDeviceNumber.setText(Integer.toString(mDeviceName.length));
			else
				mDeviceNumber.setText(Integer.toString(0));
			
			// Without names the grid keeps whichever adapter it already had.
			if(mDeviceName != null){
				mAdapter = new DeviceStatusAdapter(getActivity(), mDeviceName, mDeviceStatus);
				mStatusGrid.setAdapter(mAdapter);
			}
			
			// Security and start
			if (recv.securityAlarmDelayTime != -1 && recv.activateSecurityDelayTime != -1) {
				mAlarmTime.setText(Integer.toString(recv.securityAlarmDelayTime));
				mStartTime.setText(Integer.toString(recv.activateSecurityDelayTime));
			} else {
				mAlarmTime.setText(Integer.toString(0));
				mStartTime.setText(Integer.toString(0));
			}
			
			// A null mode is shown with the offline image.
			if(recv.securityMode != null){
				switch (recv.securityMode) {
				case NONE:
					mSecurityMode.setImageResource(R.drawable.safemode_stop);
					break;
				case HOME:
				case HOME_ALERT:
					mSecurityMode.setImageResource(R.drawable.homemode_start);
					break;
				case LEAVE:
				case LEAVE_ALERT:
					mSecurityMode.setImageResource(R.drawable.awaymode_start);
					break;
				default:
					break;
				}
			}
			else
				mSecurityMode.setImageResource(R.drawable.igateway_offline_phone);
		}
	}
}
