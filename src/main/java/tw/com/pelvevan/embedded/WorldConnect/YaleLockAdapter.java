/*
 * Feeds a ListView with one row per lock, built from three parallel arrays of name, status and
 * type, and turns taps on a row's switch into messages. getView maps each status string ("LOCK",
 * "UNLOCK", "UNLOCKING" or empty) to an icon, a caption and whether the switch can be pressed. A
 * tap sends a lock or unlock command to XmppService's command handler and tells the main UI
 * handler that the door is now unlocking, so the page can redraw before any reply. After
 * updateData swaps in new arrays, the caller must call notifyDataSetChanged for the list to
 * redraw.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class YaleLockAdapter extends BaseAdapter {
	private final String TAG = YaleLockAdapter.class.getSimpleName();
	private final boolean Debug = false;
	
	private Context context;
	private Resources resources;
	LayoutInflater inflater;
	private Handler mMainUIHandler;
	/**
	 * Count of non-null names, returned by getCount; rows are read by position, so the counted
	 * names are expected at the front, e.g. {"Front","Back",null} gives 2 rows for indexes 0 and
	 * 1.
	 */
	private int activeCount;
	
	//下列三個必須同步
	private String[] mDoorName;
	private String[] mDoorStatus;
	private String[] mDoorType;
	
	private int updatePosition = -1;
	private String updateText = "";
	private boolean hideText = true;
	
	public YaleLockAdapter() {

	}
	
	/**
	 * The arrays themselves are stored, not copied, so later writes to them by the caller show up
	 * on the next redraw.
	 */
	public YaleLockAdapter(Context context, String[] doorName, String[] doorStatus, String[] doorType, Handler handler){
		this.context = context;
		mDoorName = doorName;
		mDoorStatus = doorStatus;
		mDoorType = doorType;
		mMainUIHandler = handler;
		resources = context.getResources();
		
		inflater = LayoutInflater.from(this.context);
		
		activeCount = 0;
		// A null name array leaves the count at zero, so the list shows no rows.
		if (mDoorName !=  null){
			for(int i=0 ;i < mDoorName.length; i++){
				if (mDoorName[i] != null) activeCount++;
			}
		}
	}
	
	public void updateText(int position, String text){
		updatePosition = position;
		updateText = text;
	}
	
	public void setHideText(boolean hide){
		hideText = hide;
	}
	
	public void updateData(String[] doorName, String[] doorStatus, String[] doorType){
		mDoorName = doorName;
		mDoorStatus = doorStatus;
		mDoorType = doorType;
		
		activeCount=0;
		// The count is rebuilt from scratch, so arrays of a different length change the number of
		// rows.
		for(int i=0 ;i < mDoorName.length; i++){
			if (mDoorName[i] != null) activeCount++;
		}
	}
	
	@Override
	public int getCount() {
		return activeCount;	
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
		// Recycled rows already carry their ViewHolder in the tag, so view lookups and the click
		// listener are set up only once per inflated row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_yalelock, parent, false);
			holder = new ViewHolder();
			holder.base = (LinearLayout)convertView.findViewById(R.id.base_yalelist);
			
			// Each row is 34% of UIComm.ScreenHeight, e.g. a height of 1920 gives (int) 652.8 =
			// 652 pixels.
			android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (UIComm.ScreenHeight*0.34));
			holder.base.setLayoutParams(lp);
			
			holder.doorName = (TextView)convertView.findViewById(R.id.doorname_yalelist);
			holder.doorStatus = (ImageView)convertView.findViewById(R.id.doorstatus_yalelist);
			holder.doorSwitch = (ImageButton)convertView.findViewById(R.id.lockswitch_yalelist);
			// One listener serves every row; it finds the tapped row from the position tag set on
			// each bind.
			holder.doorSwitch.setOnClickListener(mMyButtonClickListener);
			holder.switchStatus = (TextView)convertView.findViewById(R.id.switchstatus_yalelist);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set on every bind, recycled views included, because a reused button would otherwise keep
		// the position of the row it showed before.
		holder.doorSwitch.setTag(Integer.valueOf(position));
		if ((mDoorName!=null) && (mDoorName[position] != null)){
			holder.doorName.setText(mDoorName[position]);
			// An empty status shows the disabled icon and hides the caption; any other status
			// except "UNLOCK", "UNLOCKING" included, shows the locked icon.
			if("".equals(mDoorStatus[position])){
				holder.doorStatus.setImageResource(R.drawable.lock_disable);
				holder.switchStatus.setVisibility(View.INVISIBLE);
			}else{
				if ("UNLOCK".equals(mDoorStatus[position])){
					holder.doorStatus.setImageResource(R.drawable.unlock);
				}else{
					holder.doorStatus.setImageResource(R.drawable.lock);
				}
			}
			holder.doorSwitch.setBackgroundResource(R.drawable.switchbtn_click);
			
			// "UNLOCK" and "UNLOCKING" make the switch unpressable and show a caption, so no
			// second command can be sent while the door is open or opening; "LOCK" and "" leave it
			// pressable.
			if (mDoorStatus[position].equals("LOCK")){
				holder.switchStatus.setVisibility(View.INVISIBLE);
				holder.doorSwitch.setClickable(true);
			} else if (mDoorStatus[position].equals("UNLOCK")){
				holder.switchStatus.setVisibility(View.VISIBLE);
				holder.switchStatus.setText(resources.getString(R.string.unlocked));
				holder.doorSwitch.setClickable(false);
			} else if (mDoorStatus[position].equals("UNLOCKING")){
				holder.switchStatus.setVisibility(View.VISIBLE);
				holder.switchStatus.setText(resources.getString(R.string.unlocking));
				holder.doorSwitch.setClickable(false);
			} else if (mDoorStatus[position].equals("")){
				holder.doorSwitch.setClickable(true);
			}
			holder.switchStatus.setTextColor(resources.getColor(R.color.yale_lock_color));
		} 

		return convertView;
	}
	
	static class ViewHolder {
		LinearLayout base;
		TextView doorName;
		ImageView doorStatus;
		ImageButton doorSwitch;
		TextView switchStatus;
	}
	
	private View.OnClickListener mMyButtonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The position comes from the tag that getView sets on the button.
			int position = (Integer) v.getTag();	
			
			// Taps are ignored while the door is open or opening, matching the clickability chosen
			// in getView.
			if (!mDoorStatus[position].equals("UNLOCK")&&!mDoorStatus[position].equals("UNLOCKING")){
				// An empty name is treated as an offline device: only a toast is shown and no
				// command is sent.
				if("".equals(mDoorName[position])){
					Toast.makeText(context, resources.getString(R.string.device_offline), Toast.LENGTH_SHORT).show();
					return;
				}
					
				// The message's what is the ordinal of XMPP_YALELOCK_SWITCH, so the receiver
				// decodes it by that enum order.
				Message yaleMsg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_YALELOCK_SWITCH.ordinal());
				Bundle data = new Bundle();
				// The requested action is the opposite of the current state: "LOCK" asks for
				// "UNLOCK", while "" or any other status asks for "LOCK".
				if ("LOCK".equals(mDoorStatus[position])){
					data.putString("action", "UNLOCK");
				}else{
					data.putString("action", "LOCK");
				}
				data.putString("doorType", mDoorType[position]);
				yaleMsg.setData(data);
				yaleMsg.sendToTarget();
				
				// The same bundle is reused for the page update, so that message carries action,
				// doorType and a doorStatus of "UNLOCKING".
				data.putString("doorStatus", "UNLOCKING");
				Message FragmentMsg = Message.obtain(mMainUIHandler,UIComm.FragmentID.YaleLock_Page_Update.ordinal());
				FragmentMsg.setData(data);
				FragmentMsg.sendToTarget();
			}
		}
	};

}
