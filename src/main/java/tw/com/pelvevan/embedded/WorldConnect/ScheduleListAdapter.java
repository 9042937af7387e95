/*
 * Shows one grid cell per ScheduleData with its time and a summary of the days it repeats, and
 * turns a tap on a cell's settings button into a message for the main UI handler. The list given
 * to the constructor is kept by reference, so the owner changes it in place and then calls
 * notifyDataSetChanged to redraw. setHandler has to be called before any button is tapped, because
 * the click listener sends through the stored handler.
 */
package tw.com.pelvevan.embedded.WorldConnect;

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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class ScheduleListAdapter extends BaseAdapter {
	private final String TAG = "ScenceListAdapter";
	private final boolean Debug = false;

	private Context context;
	private Resources resources;
	LayoutInflater inflater;

	private Handler mMainUIHandler;

	JSONObject jObj;
    
    int[] mDeviceStatus;
    private String mWheaterAsLightSwitchStatus;
    private SystemStatus systemStatus;

	/**
	 * Stays null only when the no-argument constructor is used, and getCount then reports 0 rows.
	 */
	private List<ScheduleData> dataList = null;
	
    private static final String WATER_HEATER_DO = "DO4";
    
    public ScheduleListAdapter(){};
	/**
	 * Resources and the inflater are looked up once here so that getView can reuse them for every
	 * row.
	 */
	public ScheduleListAdapter(Context context, List<ScheduleData> dataList) {
		this.context = context;
		this.dataList = dataList;
		resources = context.getResources();
		inflater = LayoutInflater.from(this.context);
	}
	public int getCount() {
		if (dataList != null) {
			return dataList.size();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void setHandler(Handler handler) {
        mMainUIHandler = handler;
    }
	
    public void setWheaterAsLightSwitchStatus(String status) {
        mWheaterAsLightSwitchStatus = status;
    }
    
    public void setSystemStatus(SystemStatus sm)
    {
        systemStatus = sm;
    }

	/**
	 * Holds the four child views found once per inflated cell; it is stored as the cell's tag so a
	 * recycled cell skips findViewById.
	 */
	static class ViewHolder {
		FrameLayout scheduleBase;
		TextView scheduleTime;
		TextView scheduleDuration;
		ImageButton scheduleSetting;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		// A null convertView means there is no recycled cell, so a new one is inflated and its
		// holder is built; otherwise the holder is read back from the tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.gridview_schedule_record, parent, false);
			holder = new ViewHolder();
			holder.scheduleBase = (FrameLayout) view.findViewById(R.id.scheduleBase);
			holder.scheduleTime = (TextView) view.findViewById(R.id.scheduleTime);
			holder.scheduleDuration = (TextView) view.findViewById(R.id.schedule_duration);
			holder.scheduleSetting = (ImageButton) view.findViewById(R.id.scheduleSettingButton);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		// Setting the row index on every bind matters because a recycled cell may still carry an
		// earlier position, and the shared click listener reads this tag to find the tapped row.
		holder.scheduleSetting.setTag(position);
		holder.scheduleTime.setText(dataList.get(position).time);
		
		String duration = "";
		// repeatDay is read as seven flags, with index 0 for Sunday through index 6 for Saturday.
		// For example, "0100010" gives "Monday Friday " (each name followed by a space). "1111111"
		// gives the single everyday label, and all zeros gives empty text. Any other string
		// shorter than seven characters makes charAt throw.
		String repeatDay = dataList.get(position).repeatDay;
		if(repeatDay.equals("1111111"))
		{
			duration = resources.getString(R.string.everyday);
		}
		else
		{
			if(repeatDay.charAt(0) == '1')
				duration += resources.getString(R.string.ehomebox_schedule_sunday)+ " ";
			if(repeatDay.charAt(1) == '1')
				duration += resources.getString(R.string.ehomebox_schedule_monday)+ " ";
			if(repeatDay.charAt(2) == '1')
				duration += resources.getString(R.string.ehomebox_schedule_tuesday)+ " ";
			if(repeatDay.charAt(3) == '1')
				duration += resources.getString(R.string.ehomebox_schedule_wednesday)+ " ";
			if(repeatDay.charAt(4) == '1')
				duration += resources.getString(R.string.ehomebox_schedule_thursday)+ " ";
			if(repeatDay.charAt(5) == '1')
				duration += resources.getString(R.string.ehomebox_schedule_friday)+ " ";
			if(repeatDay.charAt(6) == '1')
				duration += resources.getString(R.string.ehomebox_schedule_saturday)+ " ";
		}
		holder.scheduleDuration.setText(duration);
		// All cells share one listener instance; the tag set above is what tells one row from
		// another.
		holder.scheduleSetting.setOnClickListener(ScheduleSettingClickListener);
		return view;
	}
	
	/**
	 * Sends a message whose what is the ScheduleSetting_page ordinal and whose obj is the whole
	 * list. The bundle carries the tapped entry's timeStamp under "scheduleDataListID", so the
	 * receiver finds the entry by timestamp rather than by position.
	 */
	private View.OnClickListener ScheduleSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	int position = (Integer) view.getTag();
            Log.e(TAG, "Edit:"+position);
        	Message msg = Message.obtain(mMainUIHandler,
					UIComm.FragmentID.ScheduleSetting_page.ordinal(), dataList);
        	Bundle bd = new Bundle();
        	bd.putLong("scheduleDataListID", dataList.get(position).timeStamp);
        	msg.setData(bd);
        	msg.sendToTarget();
        }
    };
}
