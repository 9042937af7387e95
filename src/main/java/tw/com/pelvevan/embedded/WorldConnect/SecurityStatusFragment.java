/*
 * Lists security devices, each with an active or inactive icon, built from a JSON status message
 * passed in through setInformation. ParseJson has SocketCommand parse the message and records each
 * device's status in the status map. It then sorts the map's keys and fills parallel name and
 * status arrays in that sorted order. onCreateView runs ParseJson and hands the two arrays to the
 * adapter. UpdateDeviceStatus later applies a newer message to devices that are already known,
 * rewrites the status array in the same sorted order and refreshes the list, so it needs the
 * adapter that onCreateView creates.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class SecurityStatusFragment extends Fragment 
{
	private ImageButton mHomeButton;
    private Handler mUIHandler;
    private Resources resources;
    public LinkedHashMap<String, String> devices = new LinkedHashMap<String, String>();
    /**
     * Keyed by the device keys in didoStatus. The map lives as long as the fragment, so keys from
     * earlier messages stay in it.
     */
    public LinkedHashMap<String, Integer> status = new LinkedHashMap<String, Integer>();
    SocketCommand recv;
    Iterator<String> keys;
    TextView mTitle;
    ListView mStatusList;
    SecurityStatusAdapter mAdapter;
    JSONObject info;
    int[] mDeviceStatus;
    String[] mDeviceName;
    private boolean Debug = false;
    public void setHandler(Handler handler)
    {
        this.mUIHandler = handler;
    } 
    public void setInformation(JSONObject inform)
    {
    	this.info = inform;
    }
    /**
     * The name and status arrays are sized by the number of keys in this message, while the row
     * order comes from the sorted keys of the status map.
     */
    public void ParseJson(JSONObject name)
    {
    	recv = new SocketCommand();
    	if (name != null)
    	{
    		try 
        	{
        		recv.parseJson(name);
        		
        	}
        	catch (JSONException e) 
        	{
        		e.printStackTrace();
        	} 
        	// didoStatus is null when the message carries no statuses. No arrays are built then,
        	// and a null name array gives the adapter zero rows.
        	if (recv.didoStatus != null)
        	{
        		keys = recv.didoStatus.keys();
        		mDeviceStatus = new int[recv.didoStatus.length()];
        		mDeviceName = new String[recv.didoStatus.length()];
        		while( keys.hasNext() )
        		{
        			String key = keys.next();

        			try 
        			{
        				if (status.get(key) != null)
        				{
        					status.get(key);
        					recv.didoStatus.get(key);
        				}
        				// The cast requires each status to be an integer JSON value, and it
        				// overwrites any earlier status for the same key.
        				status.put(key, (Integer) recv.didoStatus.get(key));
        				
        			} 
        			catch 
					(JSONException e1) 
					{
        				e1.printStackTrace();
        			}
        		}
        	}
			List mapKeys = new ArrayList(status.keySet());

			// Keys are sorted with String.compareTo, which compares character by character. For
			// example, "DI10" comes before "DI2".
			Collections.sort(mapKeys, new Comparator<String>()
			{
				@Override
				public int compare(String lhs, String rhs) 
				{
					return lhs.compareTo(rhs);
				}
			});
			if (recv.didoStatus != null)
			{
				for (int i = 0; i < recv.didoStatus.length(); i++)
				{
					try 
					{
						// Row i takes the status of the i-th sorted key from didoStatus and its
						// name from didoName.
						mDeviceStatus[i] = (Integer) recv.didoStatus.get((String) mapKeys.get(i));
						mDeviceName[i] = recv.didoName.get((String) mapKeys.get(i)).toString();
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
			}
    	}
    }
    /**
     * Only keys that are already in the status map are updated, and new keys in the message are
     * ignored. The name array is not rebuilt, so the row count stays the same.
     */
    public void UpdateDeviceStatus(JSONObject source)
    {
    	recv = new SocketCommand();
    	if (source != null)
    	{
    		try 
        	{
        		recv.parseJson(source);
        		
        	}
        	catch (JSONException e) 
        	{
        		
        	} 
        	if (recv.didoStatus != null)
        	{
        		keys = recv.didoStatus.keys();
        		while( keys.hasNext() )
        		{
        			String key = keys.next();

        			try 
        			{
        				// getInt also converts a numeric string; a value that is not numeric
        				// throws, and that key is skipped.
        				int update_status = recv.didoStatus.getInt(key);
        				if (status.containsKey(key))
        					status.put(key, update_status);
        				
        			} 
        			catch 
					(JSONException e1) 
					{
        				e1.printStackTrace();
        			}
        		}
        	}
			List mapKeys = new ArrayList(status.keySet());

			Collections.sort(mapKeys, new Comparator<String>()
			{
				@Override
				public int compare(String lhs, String rhs) 
				{
					return lhs.compareTo(rhs);
				}
			});
			// The loop is bounded by both the number of sorted keys and the array length, so it
			// never writes past the array built by ParseJson.
			if (recv.didoStatus != null && mDeviceStatus != null)
			{
				for (int i = 0; i < mapKeys.size() && i < mDeviceStatus.length; i++)
				{
					try 
					{
						// Keys missing from this message keep the status they already had in their
						// row.
						if (recv.didoStatus.has((String) mapKeys.get(i)))
							mDeviceStatus[i] = recv.didoStatus.getInt((String) mapKeys.get(i));
						
					} 
					catch (JSONException e) 
					{
						
					}
				}
			}
    	}
    	if (Debug) Log.e("AAA", "Update Status");
    	// notifyDataSetChanged redraws the visible rows. mAdapter is only set in onCreateView, so
    	// calling this method before the view exists throws NullPointerException.
    	mAdapter.updateData(mDeviceName, mDeviceStatus);
		mAdapter.notifyDataSetChanged();
    }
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
        view = inflater.inflate(R.layout.security_status_fragment, container, false);

        mTitle = (TextView) view.findViewById(R.id.securitystatus_title);
        mTitle.setText(resources.getString(R.string.security_status_title));
        mStatusList = (ListView) view.findViewById(R.id.securitystatus_listview);
        
		mHomeButton = (ImageButton) view.findViewById(R.id.homeButton_securitystatus);
		mHomeButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) 
			{
				Message.obtain(mUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
			}
		});
		
		// info can be null; on a first build no arrays exist then, and the list shows zero rows.
		ParseJson(info);
			
		mAdapter = new SecurityStatusAdapter(getActivity(), mDeviceName, mDeviceStatus);
		mStatusList.setAdapter(mAdapter);
        return view;
    }
	public class SecurityStatusAdapter extends BaseAdapter
    {
    	private final String TAG = "SecurityStatusAdapter";
    	private final boolean Debug = false;
    	private Context context;
    	private Resources resources;
    	LayoutInflater inflater;
        String mDeviceName[] = null;
        int mDeviceStatus[] = null;
        public SecurityStatusAdapter()
    	{
    		
    	}
    	public SecurityStatusAdapter(Context context, String[] name, int[] status)
    	{
    		this.context = context;
    		this.mDeviceName = name;
    		this.mDeviceStatus = status;
    		resources = context.getResources();
    		inflater = LayoutInflater.from(this.context);
    	}
    	/**
    	 * Replaces the array references without copying them, so the caller must then call
    	 * notifyDataSetChanged.
    	 */
    	public void updateData(String[] name, int[] status)
    	{
    		this.mDeviceName = name;
    		this.mDeviceStatus = status;
    	}
    	@Override
        public int getCount() {
            if (mDeviceName != null)
            	return mDeviceName.length;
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
        class ViewHolder {
        	TextView nameText;
        	ImageView statusicon;
        }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
			if (convertView == null)
			{
				/* Inflate the layout */
				convertView = inflater.inflate(R.layout.listview_securitystatus, parent, false);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.devicename_securitystatus);
				holder.statusicon = (ImageView) convertView.findViewById(R.id.statusicon_securitystatus);
				// The icon is a square 15% of the screen width; a screen 1080 px wide gives 162
				// px.
				ViewGroup.LayoutParams aa = holder.statusicon.getLayoutParams();
				aa.width = (int) (UIComm.ScreenWidth * 0.15);
				aa.height = (int) (UIComm.ScreenWidth * 0.15);
				holder.statusicon.setLayoutParams(aa);
				convertView.setTag(holder);
			}
			/* Reuse the holder of a recycled view */
			else 
			{
				
				holder = (ViewHolder) convertView.getTag();
				
			}
			
			
			holder.nameText.setText(mDeviceName[position]);
			// A status of 1 shows the active icon, and any other value shows the inactive icon.
			if (mDeviceStatus[position] == 1)
				holder.statusicon.setImageResource(R.drawable.light_gpio_active);
			else
				holder.statusicon.setImageResource(R.drawable.light_gpio_noactive);
			return convertView;
		}
    }
}
