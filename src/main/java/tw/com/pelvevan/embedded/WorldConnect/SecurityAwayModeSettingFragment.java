/*
 * Shows the away-mode settings as a list of DI inputs, each with an on/off state, lets the user
 * toggle them, and hands the chosen states back through a Handler. The host calls setStatusInfo,
 * setInformation and setHandler before the view is built, since onCreateView parses the first
 * object into device names and the second into DI keys and states. Both are sorted with the same
 * key order, so index i in the name and state arrays refers to the same sorted position. Taps flip
 * mDeviceStatus in place and set the shared "modified" flag, and saveSettings turns the arrays
 * into JSON and posts it to the handler.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class SecurityAwayModeSettingFragment extends Fragment{

	TextView mTitle;
	ListView mSettingItemList;
	public LinkedHashMap<String, String> devices = new LinkedHashMap<String, String>(); 
	/**
	 * DI key to state, rebuilt from scratch on each ParseJsonDIDOStatus call because that method
	 * clears it first.
	 */
	public LinkedHashMap<String, Integer> status = new LinkedHashMap<String, Integer>(); 
	JSONObject statusInfo; 
	JSONObject info; 
	JSONObject settingsJson;
	Iterator<String> keys;
	SocketCommand recv;
	/**
	 * mDeviceName, DIs and mDeviceStatus are parallel by index in sorted key order; mDeviceStatus
	 * is the same array the adapter reads and the click handler edits.
	 */
	String[] mDeviceName; 
	String[] DIs;
	int[] mDeviceStatus; 
	public void setStatusInfo(JSONObject Info) {
		statusInfo = Info;
		
	}
	
	public void setInformation(JSONObject Info) {
		info = Info;
	}
	
	public void setHandler(android.os.Handler h) {
		mUIHandler = h;
	}
	
	private Handler mUIHandler;
	private ImageButton mHomeButton;
	
	private Resources resources;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getActivity().getResources();
		// "modified" starts false here and in onCreateView, and only an item tap sets it true, so
		// it records whether the user changed anything since the view was built.
		MySettings.sharedInstance().putBoolean("modified", false);
	}
	
	public void saveSettings() {
		// No DIDODetection in the reply: the list was empty, so there is nothing to send.
		if (mDeviceStatus == null || DIs == null) return;
		// Each DI key maps to its state, e.g. DIs {"DI1","DI2"} with states {1,0} give
		// {"DI1":1,"DI2":0}.
		settingsJson =  new JSONObject();
		for(int i=0;i<mDeviceStatus.length;i++) {
			try {
				settingsJson.put(DIs[i], mDeviceStatus[i]);
			} catch (JSONException e) {
			}
			
		}
		
		Bundle data = new Bundle();
		data.putString("settingData",settingsJson.toString());
		// obtain sets both the target handler and the what code, so sendToTarget queues the
		// message on mUIHandler; setHandler must have been called first.
		Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Security_Send_Away_Setting.ordinal());		
		msg.setData(data);
		msg.sendToTarget();
	}

	public void ParseJsonDIDOName(JSONObject json) {
		// A fresh SocketCommand is parsed on each call; a JSONException from parseJson is ignored
		// and the method goes on with whatever recv holds.
		recv = new SocketCommand();
	
		if (json != null) {
		    try {
				recv.parseJson(json);
			} catch (JSONException e) {
			}
		}
		
		if (recv.didoName != null) {
	    	if (recv.didoName != null) {
	    		keys  = recv.didoName.keys();
	    		// The name array has one slot per entry in didoName and is filled below in sorted
	    		// order, not in the JSON's iteration order.
	    		mDeviceName = new String[recv.didoName .length()];
	    		
	    		while (keys.hasNext()) {
	    			String key = keys.next();
					try {
						devices.put(key, recv.didoName.get(key).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    			
	    		}
			  }
		 }
	
		// Shorter keys first, keys of equal length in natural order
		List<String> sortedKeys=new ArrayList<String>(devices.keySet());
		Collections.sort(sortedKeys, new Comparator<String>(){
			public int compare(String s, String t1) {
		        if (s.length()<t1.length())
		            return -1;
		        if (s.length()>t1.length())
		            return 1;
		        return s.compareTo(t1);
		    }			
		});
		
		if (recv.didoName != null) {
	    	// Slot i gets the name under the i-th sorted key, e.g. keys "DI10","DI2","DI1" give
	    	// names for DI1, DI2, DI10 in that order, matching the order ParseJsonDIDOStatus uses
	    	// for DIs.
	    	for(int i=0;i<recv.didoName.length();i++) {   
	    		try {
					mDeviceName[i] = recv.didoName.get(sortedKeys.get(i)).toString();
				} catch (JSONException e) {
				}
			}
	    }
	}

	public void ParseJsonDIDOStatus(JSONObject json) {
		recv = new SocketCommand();
		status.clear();
		
		if (json != null) {
		    try {
				recv.parseJson(json);
			} catch (JSONException e) {
			}
		}
		
	    if (recv.DIDODetection != null) {
	    	keys = recv.DIDODetection.keys();
	    	// Both arrays are reallocated to the number of detection entries on each call, so they
	    	// always match the latest reply's size.
	    	mDeviceStatus = new int[recv.DIDODetection.length()];
	    	DIs = new String[recv.DIDODetection.length()];
	    	while (keys.hasNext()) {
	    		String key = keys.next();
				try {
					if (status.get(key) != null) {
						status.get(key);
						recv.DIDODetection.get(key);
					}
					// Each detection value is stored as an Integer under its DI key.
					status.put(key, (Integer) recv.DIDODetection.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    
				// Shorter keys first, keys of equal length in natural order
				List<String> sortedKeys=new ArrayList<String>(status.keySet());
				// Sorting by length first keeps numbered keys in numeric order: plain string order
				// would put "DI10" before "DI2", this puts it after.
				Collections.sort(sortedKeys, new Comparator<String>(){
					public int compare(String s, String t1) {
				        if (s.length()<t1.length())
				            return -1;
				        if (s.length()>t1.length())
				            return 1;
				        return s.compareTo(t1);
				    }			
				});
		
				if (recv.DIDODetection != null) {
			    	for(int i=0;i<recv.DIDODetection.length();i++) {       	
			    		try {
			    			// Key and state are written at the same index, e.g. {"DI2":0,"DI1":1}
			    			// gives DIs {"DI1","DI2"} and mDeviceStatus {1,0}.
			    			DIs[i] = sortedKeys.get(i);
							mDeviceStatus[i] = (Integer) recv.DIDODetection.get(sortedKeys.get(i));
						} catch (JSONException e) {
						}
					}
			    }		
	}
	
	public void UpdateScreen(JSONObject json) {
		recv = new SocketCommand();
		
		if (json != null) {
		    try {
				recv.parseJson(json);
			} catch (JSONException e) {
			}
		}
		
	}
	
	@Override
	public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState) {


		View root = inflater.inflate(R.layout.security_away_mode_setting_fragment, container, false);
		
		mTitle = (TextView)root.findViewById(R.id.awaymodesetting_title);
		mTitle.setText(resources.getString(R.string.away_mode_setting_title));
		
		mSettingItemList = (ListView)root.findViewById(R.id.awaymodesetting_listview);

		MySettings.sharedInstance().putBoolean("modified", false);

		ParseJsonDIDOName(statusInfo);
		ParseJsonDIDOStatus(info);
		
		
		if( status != null ) {
			// The adapter is handed the fragment's own array references, so changes made by the
			// click handler are what it draws.
			mAdapter = new DIDOSettingAwayModeAdapter(getActivity(), mDeviceName, mDeviceStatus );

    		mSettingItemList.setAdapter(mAdapter);

    		mSettingItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MySettings.sharedInstance().putBoolean("modified", true);
				// A state of 1 becomes 0 and any other value becomes 1, so a state outside 0 and 1
				// turns on at the first tap.
				if (mDeviceStatus[position] == 1) {
					mDeviceStatus[position] = 0;
				} else {
					mDeviceStatus[position] = 1;
				}
				// The same array is passed back, and notifyDataSetChanged makes the ListView call
				// getView again to show the new ON/OFF text.
				mAdapter.updateStatus(mDeviceStatus);
				mAdapter.notifyDataSetChanged();
				
			}
		});
		}
    		
    		
    		mHomeButton = (ImageButton)root.findViewById(R.id.homeButton_awaymodesetting);
    		mHomeButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The Home_Button ordinal is sent with no data; the handler decides what to do
    				// with it.
    				Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Home_Button.ordinal());
    				msg.sendToTarget();
    			}
    		});
		
		return root;
	}
	
	
	/**
	 * ListView Adapter
	 *
	 */
	private DIDOSettingAwayModeAdapter mAdapter;
	/**
	 * Draws one row per device with its name and an ON or OFF label coloured by state, reading
	 * from the arrays it was given or set through updateStatus.
	 */
	public class DIDOSettingAwayModeAdapter extends BaseAdapter {
		private final String TAG = "DeviceStatusAdapter";
		private final boolean Debug = false;

		private Context context;
		LayoutInflater inflater;
		private Resources resources;
		
		int[] mDeviceStatus = null; 
		String[] mDeviceName = null; 

		public DIDOSettingAwayModeAdapter() {
		}
		
		public DIDOSettingAwayModeAdapter(Context context, String[] Name, int[] Status ) {
			this.context = context;
			mDeviceStatus = Status;
			mDeviceName = Name;
			resources  = context.getResources();
			this.inflater = LayoutInflater.from(this.context);
		}
		
		public void updateStatus( int[] status ) {
			this.mDeviceStatus = status;
		}
		
		/**
		 * The count is taken from the shorter of the name and status arrays, so getView stays
		 * within both.
		 */
		public int getCount() {
			
			if( mDeviceName != null && mDeviceStatus != null ) {
				return Math.min(mDeviceName.length, mDeviceStatus.length);	
			} else {
				return 0;
			}			
		}

		/**
		 * Rows are addressed only by position; no item object is exposed, and the id is simply the
		 * position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			
			// A new row is inflated only when there is no recycled view; the ViewHolder kept in
			// the view's tag saves repeated findViewById lookups on reuse.
			if (convertView == null) {
				view = this.inflater.inflate(R.layout.listview_homemodesetting, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.devicename_homemodesetting);
		        holder.status = (TextView) view.findViewById(R.id.devicestatus_homemodesetting);
		        view.setTag(holder);
			} else {
		        view = convertView;
		        holder = (ViewHolder) view.getTag();
			}
						
			// Only the value 1 shows as ON with the deviceon colour; any other value shows OFF
			// with the deviceoff colour.
			if( mDeviceStatus[position] == 1) {
		    	holder.name.setText(mDeviceName[position]);
				holder.status.setText(R.string.status_on_uppercase_notranslation);
				holder.status.setTextColor(resources.getColor(R.color.deviceon));
		    } else {
		    	holder.name.setText(mDeviceName[position]);
				holder.status.setText(R.string.status_off_uppercase_notranslaton);
				holder.status.setTextColor(resources.getColor(R.color.deviceoff));
		    }			

		
			return view;
		}
		class ViewHolder {
			TextView name;
			TextView status;			
			}
		}
}
