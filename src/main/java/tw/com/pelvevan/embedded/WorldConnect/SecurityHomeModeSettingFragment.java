/*
 * Shows a list of digital inputs with ON/OFF home-mode settings, lets the user flip each one, and
 * hands the result to the hosting UI handler. Before the view is created, setHandler,
 * setStatusInfo and setInformation must be called. onCreateView parses the name JSON into
 * mDeviceName and the status JSON into DIs and mDeviceStatus, each in key-length-then-alphabetical
 * order, and binds them to DIDOSettingAdapter. A tap toggles mDeviceStatus in place and sets the
 * shared "modified" flag in MySettings, and the home button reads that flag to pick its message.
 * saveSettings packs DIs and mDeviceStatus into JSON and sends it as a Security_Send_Home_Setting
 * message.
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

public class SecurityHomeModeSettingFragment extends Fragment {
	TextView mTitle;
	ListView mSettingItemList;
	
	/**
	 * Collects key-to-name pairs and is never cleared, so names from earlier parses stay in the
	 * map and in the sort.
	 */
	public LinkedHashMap<String, String> devices = new LinkedHashMap<String, String>();
	/**
	 * Cleared at the start of each ParseJsonDIDOStatus call, so its keys match only the latest
	 * DIDODetection object.
	 */
	public LinkedHashMap<String, Integer> status = new LinkedHashMap<String, Integer>();

	JSONObject statusInfo;
	JSONObject info;
	JSONObject settingsJson;
	
	private DIDOSettingAdapter mAdapter;
	
	/**
	 * Holds the result of the most recent parse; each parse method replaces it with a new
	 * SocketCommand.
	 */
	SocketCommand recv;
	/**
	 * mDeviceName, mDeviceStatus and DIs are parallel by index: row i shows mDeviceName[i] with
	 * mDeviceStatus[i], and saveSettings stores mDeviceStatus[i] under DIs[i].
	 */
	String[] mDeviceName;
	int[] mDeviceStatus;
	String[] DIs;
	
	private ImageButton mHomeButton;
	
	Iterator<String> keys ;
	
	private Resources resources;
	
	private Handler mUIHandler;
	
	public void setHandler(Handler handler){
		mUIHandler = handler;
	}
	
	public void setStatusInfo(JSONObject j){
		statusInfo = j;
	}
	public void setInformation(JSONObject j){
		info = j;
	}
	
	public void saveSettings(){
		// No DIDODetection in the reply: the list was empty, so there is nothing to send.
		if (mDeviceStatus == null || DIs == null) return;
		// Builds one JSON field per row, with key DIs[i] and value mDeviceStatus[i]; for example,
		// two rows with statuses 1 and 0 give an object whose two keys map to 1 and 0. A failed
		// put skips that row silently.
		settingsJson = new JSONObject();
		for(int i=0; i<mDeviceStatus.length; i++){
				try {
					settingsJson.put(DIs[i], mDeviceStatus[i]);
				} catch (JSONException e) {
				}
		}
		Bundle b = new Bundle();
		b.putString("settingData", settingsJson.toString());
		
		// The handler gets the JSON text under "settingData", and the message's what is the
		// Security_Send_Home_Setting ordinal.
		Message mFragmentAttributeMsg = Message.obtain(mUIHandler, UIComm.FragmentID.Security_Send_Home_Setting.ordinal());
		mFragmentAttributeMsg.setData(b);
		mFragmentAttributeMsg.sendToTarget();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getActivity().getResources();
		// Resets the shared edit flag so a new screen starts unmodified; onCreateView resets it
		// again each time the view is rebuilt.
		MySettings.sharedInstance().putBoolean("modified",false);
	}

	/**
	 * Parses the name reply into recv, copies the didoName entries into devices, then fills
	 * mDeviceName in sorted key order. If recv.didoName is null after parsing, mDeviceName is left
	 * as it was.
	 */
	public void ParseJsonDIDOName(JSONObject deviceDIDOName){
		recv = new SocketCommand();
		
		if(deviceDIDOName != null){
			try {
				recv.parseJson(deviceDIDOName);
			} catch (JSONException e) {
			}
		}
		
		if(recv.didoName != null){
			
			if(recv.didoName != null){
				keys = recv.didoName.keys();
					
				// Sized from didoName rather than from devices, so only the first
				// didoName.length() sorted keys get a slot.
				mDeviceName = new String[recv.didoName.length()];
				
				while (keys.hasNext()) {
					Object nextKey = keys.next();
					try {
						devices.put(nextKey.toString(),recv.didoName.get(nextKey.toString()).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
			
		// Sort keys by length first, then alphabetically
		List<String> keys = new ArrayList<String>(devices.keySet());
		// Comparing length first keeps numbered keys in numeric order: "A2" (2 characters) sorts
		// before "A10" (3 characters), whereas plain compareTo would put "A10" first.
		Collections.sort(keys, new Comparator<String>(){
		@Override
		public int compare(String lhs, String rhs) { 
		      return lhs.length() < rhs.length() ? -1  
		      : lhs.length() > rhs.length() ? 1
		      : lhs.compareTo(rhs);  
		}});
		
		if(recv.didoName != null){
		for(int i=0; i< recv.didoName.length();i++){
							
			try {
				// Looks the name up in didoName by the i-th sorted key; a key missing from
				// didoName throws JSONException, which is swallowed and leaves that slot null.
				mDeviceName[i] = recv.didoName.get(keys.get(i)).toString();
			} catch (JSONException e) {}
		
		}
		}
	}
	
	/**
	 * Parses the status reply and rebuilds status, DIs and mDeviceStatus in the same order used
	 * for names, so index i lines up with mDeviceName[i] when both replies carry the same keys.
	 */
	public void ParseJsonDIDOStatus(JSONObject deviceDIDOStatus){
		recv = new SocketCommand();
		status.clear();
		
		if(deviceDIDOStatus != null){
			try {
				recv.parseJson(deviceDIDOStatus);
			} catch (JSONException e) {
			}
		}
		
		if(recv.DIDODetection != null){			
			if(recv.DIDODetection != null ){
				keys = recv.DIDODetection.keys();
			
				// Both arrays are allocated fresh here; when DIDODetection is null they keep their
				// previous contents, or stay null on the first call, which saveSettings checks
				// for.
				mDeviceStatus = new int[recv.DIDODetection.length()];
				DIs = new String[recv.DIDODetection.length()];
				
				while (keys.hasNext()) {
					Object nextKey = keys.next();
					try {
						if(status.get(nextKey.toString()) !=null){
							status.get(nextKey.toString());
							recv.DIDODetection.get(nextKey.toString());
						}
						
						// The cast needs each DIDODetection value to be an Integer; any other type
						// throws ClassCastException, which the JSONException catch does not
						// handle.
						status.put(nextKey.toString(), (Integer) recv.DIDODetection.get(nextKey.toString()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
			
		// Sort keys by length first, then alphabetically
		List<String> keys = new ArrayList<String>(status.keySet());
		Collections.sort(keys, new Comparator<String>(){
		@Override
		public int compare(String lhs, String rhs) { 
		      return lhs.length() < rhs.length() ? -1  
		      : lhs.length() > rhs.length() ? 1
		      : lhs.compareTo(rhs);  
		}});
		
		if(recv.DIDODetection != null){
		for(int i=0; i< recv.DIDODetection.length();i++){			
			try {
							
				DIs[i] = keys.get(i);
				mDeviceStatus[i] = (Integer) recv.DIDODetection.get(keys.get(i));
			} catch (JSONException e) {}
		
		}
		}
	}
	
	/**
	 * Only refreshes recv from p; the arrays, the maps and the list adapter are left as they are.
	 */
	public void UpdateScreen(JSONObject p){
		recv = new SocketCommand();
		
		if(p != null){
			try {
				recv.parseJson(p);
					
			} catch (JSONException e) {
			}
			
		}	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.security_homemode_setting_fragment, container, false);
		
		mTitle = (TextView) v.findViewById(R.id.homemodesetting_title);
		mTitle.setText(resources.getString(R.string.home_mode_setting_title));
		
		mSettingItemList = (ListView) v.findViewById(R.id.homemodesetting_listview);
		MySettings.sharedInstance().putBoolean("modified",false);
		// Parse
		ParseJsonDIDOName(statusInfo);	
		ParseJsonDIDOStatus(info);
		
		if(status != null){
		// The adapter keeps the same array objects, so in-place toggles show after
		// notifyDataSetChanged; if either array is null, the adapter reports zero rows.
		mAdapter = new DIDOSettingAdapter(getActivity(), mDeviceName, mDeviceStatus);
		mSettingItemList.setAdapter(mAdapter); 
		
		mSettingItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				
				// Marks the screen as edited so the home button sends a leave warning instead of
				// navigating.
				MySettings.sharedInstance().putBoolean("modified",true);

				// Toggles 1 to 0 and any other value to 1, so a stored 0 or 2 both become 1.
				if (mDeviceStatus[arg2] == 1){
			    	mDeviceStatus[arg2] = 0;
			    }
			    else{
			    	mDeviceStatus[arg2] = 1;
			    }
				
				mAdapter.updateStatus(mDeviceStatus);
				mAdapter.notifyDataSetChanged();
				
			}
		});	
		}
		
		mHomeButton = (ImageButton) v.findViewById(R.id.homeButton_homemodesetting);
		mHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With unsaved edits the handler gets Leave_Warning rather than Home_Button; this
				// fragment never navigates by itself.
				if(MySettings.sharedInstance().getBoolean("modified")== true){
						
					Message mFragmentAttributeMsg = Message
							.obtain(mUIHandler,
									UIComm.FragmentID.Leave_Warning
											.ordinal());
					mFragmentAttributeMsg.sendToTarget();
					
				}else{
				
				Message mFragmentAttributeMsg = Message
						.obtain(mUIHandler,
								UIComm.FragmentID.Home_Button
										.ordinal());
				mFragmentAttributeMsg.sendToTarget();
				}
				
				
			}});
		
		return v;
	}
	
	
	/**
	 * Binds the parallel name and status arrays to rows of listview_homemodesetting, reusing row
	 * views through a ViewHolder kept in the view's tag.
	 */
	public class DIDOSettingAdapter extends BaseAdapter {
		private final String TAG = "DeviceStatusAdapter";
		private final boolean Debug = false;
		
		int[] mDeviceStatus = null;
		String[] mDeviceName =null;
		private Context context;
		LayoutInflater inflater;
		private Resources resources;
		
		public DIDOSettingAdapter() {}
		
		public DIDOSettingAdapter(Context context,String[] names ,int[] statu) {
			this.context = context;
			mDeviceStatus = statu;
			mDeviceName  = names;
			this.resources = this.context.getResources();
			inflater=LayoutInflater.from(this.context);
		}
		
		public void updateStatus(int[] statu) {
			this.mDeviceStatus = statu; 
		}
		
		@Override
		public int getCount() {
			if(mDeviceName != null && mDeviceStatus != null){
			// Uses the shorter array so getView never reads past either one; for example, 5 names
			// and 4 statuses give 4 rows.
			return Math.min(mDeviceName.length, mDeviceStatus.length);
			}
			else
				return 0;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_homemodesetting, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.devicename_homemodesetting);
				holder.status = (TextView)convertView.findViewById(R.id.devicestatus_homemodesetting);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			// Status 1 shows the ON text in the deviceon colour; every other value shows OFF in
			// deviceoff.
			if(mDeviceStatus[position] == 1){
				holder.name.setText(mDeviceName[position]);
				holder.status.setText(R.string.status_on_uppercase_notranslation);
				holder.status.setTextColor(resources.getColor(R.color.deviceon));
			}
			else{
				holder.name.setText(mDeviceName[position]);
				holder.status.setText(R.string.status_off_uppercase_notranslaton);
				holder.status.setTextColor(resources.getColor(R.color.deviceoff));
			}
			
			return convertView;
		}
		
		class ViewHolder {
			TextView name;
			TextView status;
		}
	}

}
