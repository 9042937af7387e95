/*
 * Supplies device rows from two parallel arrays, names and status codes, showing status 1 as ON
 * and any other value as OFF. The row count follows the name array, so the status array needs at
 * least as many entries. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeviceStatusAdapter extends BaseAdapter {
	private final String TAG = "DeviceStatusAdapter";
	private final boolean Debug = false;
	
	private Context context;
	private Resources resources;
	LayoutInflater inflater;
	
	/**
	 * Parallel arrays indexed by row position.
	 */
	int[] mDeviceStatus = null;
	String[] mDeviceName = null;
	
	static class ViewHolder{
		TextView name;
		TextView status;
		ImageView icon;
		LinearLayout background;
	}
	
	/**
	 * Leaves both arrays null, so getCount reports 0 rows.
	 */
	public DeviceStatusAdapter() {
		
	}
	
	public DeviceStatusAdapter(Context context, String[] mdevicename, int[] mdevicestatus) {
		this.context = context;
		this.mDeviceStatus = mdevicestatus;
		this.mDeviceName = mdevicename;
		resources = context.getResources();
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		if(mDeviceName != null) {
			return mDeviceName.length;
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object; the item id is simply the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflate and look up the child views only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_devicestatus, parent, false);
			holder = new ViewHolder();
			holder.background = (LinearLayout)convertView.findViewById(R.id.background_deviceinfo_security);
			holder.icon = (ImageView)convertView.findViewById(R.id.devicestatusicon_security);
			holder.name = (TextView)convertView.findViewById(R.id.devicename_security);
			holder.status = (TextView)convertView.findViewById(R.id.devicestatus_security);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Only status 1 counts as on; 0, negative or any other code renders the off background,
		// icon, text and colour.
		if(mDeviceStatus[position] == 1) {
			holder.background.setBackgroundResource(R.drawable.devinfobg_on);
			holder.icon.setImageResource(R.drawable.devon);
			holder.name.setText(mDeviceName[position]);
			holder.status.setText("ON");
			holder.status.setTextColor(resources.getColor(R.color.deviceon));
		} else {
			holder.background.setBackgroundResource(R.drawable.devinfobg_off);
			holder.icon.setImageResource(R.drawable.devoff);
			holder.name.setText(mDeviceName[position]);
			holder.status.setText("OFF");
			holder.status.setTextColor(resources.getColor(R.color.deviceoff));
		}
		
		return convertView;
	}

}
