/*
 * Turns a set of parallel lists, one entry per device index, into list rows that show a device's
 * name, an on/off switch button and three schedule slots, each with an open time and a close time.
 * getView fills each row from the lists at its position and stores that position in the tag of
 * every control. The click listeners read the tag back to find which device they act on. The
 * switch button asks XmppService.mCommandHandler to flip the device state. Ticking a schedule box,
 * or picking a time in a TimePickerDialog, sends a schedule message carrying all twelve slot
 * values for that device. The lists are held by reference and must each have at least getCount()
 * entries; updateData swaps them and resets the row count.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SmartHomeAdapter extends BaseAdapter{
	private final String TAG = "SmartHomeAdapter";
	private final boolean Debug = false;
	
	private Context context;
	private Resources resources; 
	
	/**
	 * Row count returned by getCount, taken from mDeviceID.size() in the full constructor and in
	 * updateData. No other list's size is checked, so every other list must be at least this long
	 * or getView and the listeners go out of range.
	 */
	private int activeCount;
	
	/**
	 * Holder of the row bound most recently; getView overwrites it on every call. The listeners
	 * therefore find their row through the clicked view's tag, never through this field.
	 */
	ViewHolder viewHolder;
	
	/**
	 * Each tap on a time text builds a new dialog and stores it here, so these fields only ever
	 * hold the latest open and close pickers.
	 */
	TimePickerDialog openTimePicker;
	TimePickerDialog closeTimePicker;
	
	/**
	 * Created with the current time when the adapter is built; its hour and minute are the
	 * starting values of every time picker.
	 */
	GregorianCalendar calendar = new GregorianCalendar();
	
	LayoutInflater inflater;
	
	/**
	 * Parallel per-device lists indexed by row position. Status and type hold enum ordinals, which
	 * getView and the status listener compare against SocketCommand.STATUS and
	 * SocketCommand.EHOMEDeviceType ordinals.
	 */
	private ArrayList<String> mDeviceName = new ArrayList<String>();
	private ArrayList<Integer> mDeviceStatus = new ArrayList<Integer>();
	private ArrayList<Integer> mDeviceType = new ArrayList<Integer>();
	private ArrayList<String> mDeviceID = new ArrayList<String>();
	
	/**
	 * Schedule slot 1 for each device: open and close times as strings, as produced by the
	 * pickers, such as "07:30", plus enable flags. getView treats exactly 1 as enabled, and the
	 * checkbox listeners write only 1 or 0.
	 */
	ArrayList<String> mDeviceOpenTime1 = new ArrayList<String>();
	ArrayList<Integer> mDeviceOpenEnable1 = new ArrayList<Integer>();
	ArrayList<String> mDeviceCloseTime1 = new ArrayList<String>();
	ArrayList<Integer> mDeviceCloseEnable1 = new ArrayList<Integer>();
	
	/**
	 * Schedule slot 2, laid out the same way as slot 1.
	 */
	ArrayList<String> mDeviceOpenTime2 = new ArrayList<String>();
	ArrayList<Integer> mDeviceOpenEnable2 = new ArrayList<Integer>();
	ArrayList<String> mDeviceCloseTime2 = new ArrayList<String>();
	ArrayList<Integer> mDeviceCloseEnable2 = new ArrayList<Integer>();
    
	/**
	 * Schedule slot 3, laid out the same way as slot 1.
	 */
	ArrayList<String> mDeviceOpenTime3 = new ArrayList<String>();
	ArrayList<Integer> mDeviceOpenEnable3 = new ArrayList<Integer>();
	ArrayList<String> mDeviceCloseTime3 = new ArrayList<String>();
	ArrayList<Integer> mDeviceCloseEnable3 = new ArrayList<Integer>();
	
	/**
	 * Handler passed to the full constructor; the listeners in this class send their messages to
	 * XmppService.mCommandHandler instead.
	 */
	private Handler mMainUIHandler;
	
	/**
	 * Nulls every list and leaves context, inflater and handler null and activeCount at 0.
	 * getCount then reports no rows, so the list never calls getView on an adapter built this way.
	 */
	public SmartHomeAdapter(){
		mDeviceName = null;
		mDeviceStatus = null;
		mDeviceType = null;
		mDeviceID = null;
	
    	mDeviceOpenTime1 = null;
        mDeviceOpenEnable1 = null;	
	    mDeviceCloseTime1 = null;
	    mDeviceCloseEnable1 = null;
	
	    mDeviceOpenTime2 = null;
	    mDeviceOpenEnable2 = null;
	    mDeviceCloseTime2 = null;
	    mDeviceCloseEnable2 = null;
    
	    mDeviceOpenTime3 = null;
	    mDeviceOpenEnable3 = null;
	    mDeviceCloseTime3 = null;
	    mDeviceCloseEnable3 = null;		
	}
	
	/**
	 * Stores the caller's list objects themselves, not copies, so the set() calls made by the
	 * checkbox listeners change the same lists the caller holds. _context and _deviceID must be
	 * non-null, because resources, inflater and the row count are read from them at the end.
	 */
	public SmartHomeAdapter(Context _context, 
			ArrayList<String> _deviceName,
			ArrayList<Integer> _deviceStatus,
			ArrayList<Integer> _deviceType,
			ArrayList<String> _deviceID,
			
			ArrayList<String> _deviceOpenTime1,
			ArrayList<Integer> _deviceOpenEnable1,
			ArrayList<String> _deviceCloseTime1,
			ArrayList<Integer> _deviceCloseEnable1,
			
			ArrayList<String> _deviceOpenTime2,
			ArrayList<Integer> _deviceOpenEnable2,
			ArrayList<String> _deviceCloseTime2,
			ArrayList<Integer> _deviceCloseEnable2,
			
			ArrayList<String> _deviceOpenTime3,
			ArrayList<Integer> _deviceOpenEnable3,
			ArrayList<String> _deviceCloseTime3,
			ArrayList<Integer> _deviceCloseEnable3,
			
			Handler _mHandler){
		context = _context;
		mDeviceName = _deviceName;
		mDeviceStatus = _deviceStatus;
		mDeviceType = _deviceType;
		mDeviceID = _deviceID;
		mDeviceOpenTime1 = _deviceOpenTime1;
		mDeviceOpenEnable1 = _deviceOpenEnable1;
		mDeviceCloseTime1 = _deviceCloseTime1;
		mDeviceCloseEnable1 = _deviceCloseEnable1;
		mDeviceOpenTime2 = _deviceOpenTime2;
	    mDeviceOpenEnable2 = _deviceOpenEnable2;
	    mDeviceCloseTime2 = _deviceCloseTime2;
	    mDeviceCloseEnable2 = _deviceCloseEnable2;
	    mDeviceOpenTime3 = _deviceOpenTime3;
	    mDeviceOpenEnable3 = _deviceOpenEnable3;
	    mDeviceCloseTime3 = _deviceCloseTime3;
	    mDeviceCloseEnable3 = _deviceCloseEnable3;
	    mMainUIHandler = _mHandler;
	    
	    // Kept so getView can fetch the gray background for the time texts without going back to
	    // the context.
	    resources = context.getResources();
		
		inflater = LayoutInflater.from(context);
		// The row count follows the ID list only; for example, five IDs give five rows whatever
		// the other lists contain.
		activeCount = mDeviceID.size();
	}

	/**
	 * Replaces all sixteen list references at once and recomputes the row count. No change
	 * notification is raised here, so the rows reflect the new lists only when the list view next
	 * asks for views. The new lists must meet the same length rule as the constructor's.
	 */
	public void updateData(	ArrayList<String> _deviceName,
			ArrayList<Integer> _deviceStatus,
			ArrayList<Integer> _deviceType,
			ArrayList<String> _deviceID,
			
			ArrayList<String> _deviceOpenTime1,
			ArrayList<Integer> _deviceOpenEnable1,
			ArrayList<String> _deviceCloseTime1,
			ArrayList<Integer> _deviceCloseEnable1,
			
			ArrayList<String> _deviceOpenTime2,
			ArrayList<Integer> _deviceOpenEnable2,
			ArrayList<String> _deviceCloseTime2,
			ArrayList<Integer> _deviceCloseEnable2,
			
			ArrayList<String> _deviceOpenTime3,
			ArrayList<Integer> _deviceOpenEnable3,
			ArrayList<String> _deviceCloseTime3,
			ArrayList<Integer> _deviceCloseEnable3
			){
		mDeviceName = _deviceName;
		mDeviceStatus = _deviceStatus;
		mDeviceType = _deviceType;
		mDeviceID = _deviceID;
		mDeviceOpenTime1 = _deviceOpenTime1;
		mDeviceOpenEnable1 = _deviceOpenEnable1;
		mDeviceCloseTime1 = _deviceCloseTime1;
		mDeviceCloseEnable1 = _deviceCloseEnable1;
		mDeviceOpenTime2 = _deviceOpenTime2;
	    mDeviceOpenEnable2 = _deviceOpenEnable2;
	    mDeviceCloseTime2 = _deviceCloseTime2;
	    mDeviceCloseEnable2 = _deviceCloseEnable2;
	    mDeviceOpenTime3 = _deviceOpenTime3;
	    mDeviceOpenEnable3 = _deviceOpenEnable3;
	    mDeviceCloseTime3 = _deviceCloseTime3;
	    mDeviceCloseEnable3 = _deviceCloseEnable3;
	    // _deviceID must be non-null, or this size call throws.
	    activeCount = mDeviceID.size(); 
	}
	
	@Override
	public int getCount(){
		return activeCount;
	}

	@Override
	public Object getItem(int position){
		return null;
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		viewHolder = null;
		// Sizing, listener wiring and the gray backgrounds happen only for a newly inflated row; a
		// recycled row keeps them and receives only new tags and contents below.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.listview_smarthome, parent, false);
			viewHolder = new ViewHolder();		
			
			viewHolder.base = (LinearLayout)convertView.findViewById(R.id.base_smarthomelist);
			// Sets each row to full width and 40% of UIComm.ScreenHeight in height; for example, a
			// ScreenHeight of 1920 gives a row height of 768.
			ViewGroup.LayoutParams param = viewHolder.base.getLayoutParams();
			param.width = ViewGroup.LayoutParams.MATCH_PARENT;
			param.height = (int)(UIComm.ScreenHeight * 0.4);
			viewHolder.base.requestLayout();
			
			viewHolder.switchButton = (ImageButton)convertView.findViewById(R.id.switch_smarthomelist);
			// Makes the switch button square, 35% of the row height, and centers it; with
			// ScreenHeight 1920 the side is (int)(1920 × 0.4 × 0.35) = (int)268.8 = 268.
			RelativeLayout.LayoutParams paramImage = new RelativeLayout.LayoutParams((int)(UIComm.ScreenHeight * 0.4 * 0.35), (int)(UIComm.ScreenHeight * 0.4 * 0.35));
			paramImage.addRule(RelativeLayout.CENTER_IN_PARENT);
			viewHolder.switchButton.setLayoutParams(paramImage);
			
			viewHolder.deviceName = (TextView)convertView.findViewById(R.id.devicename_smarthomelist);	
			
			viewHolder.startTimeSwitch1 = (CheckBox)convertView.findViewById(R.id.starttimeswitchone_smartlist);
			// All twelve schedule listeners are shared field instances that hold no position of
			// their own, so one instance serves every row and works out its row from the clicked
			// view's tag.
			viewHolder.startTimeSwitch1.setOnClickListener(startTimeSwitchOneClickListener);
			
			viewHolder.startTimeText1 = (TextView)convertView.findViewById(R.id.starttimetextone_smartlist);
			viewHolder.startTimeText1.setOnClickListener(startTimeTextOneClickListener);
			// Gray background marks the time text as a tappable field, set once when the view is
			// created.
			viewHolder.startTimeText1.setBackgroundColor(resources.getColor(R.color.gray));
			
			viewHolder.startTimeSwitch2 = (CheckBox)convertView.findViewById(R.id.starttimeswitchtwo_smartlist);
			viewHolder.startTimeSwitch2.setOnClickListener(startTimeSwitchTwoClickListener);
			
			viewHolder.startTimeText2 = (TextView)convertView.findViewById(R.id.starttimetexttwo_smartlist);
			viewHolder.startTimeText2.setOnClickListener(startTimeTextTwoClickListener);
			viewHolder.startTimeText2.setBackgroundColor(resources.getColor(R.color.gray));
			
			viewHolder.startTimeSwitch3 = (CheckBox)convertView.findViewById(R.id.starttimeswitchthree_smartlist);
			viewHolder.startTimeSwitch3.setOnClickListener(startTimeSwitchThreeClickListener);
			
			viewHolder.startTimeText3 = (TextView)convertView.findViewById(R.id.starttimetextthree_smartlist);
			viewHolder.startTimeText3.setOnClickListener(startTimeTextThreeClickListener);
			viewHolder.startTimeText3.setBackgroundColor(resources.getColor(R.color.gray));
			
			viewHolder.closeTimeSwitch1 = (CheckBox)convertView.findViewById(R.id.closetimeswitchone_smartlist);
			viewHolder.closeTimeSwitch1.setOnClickListener(closeTimeSwitchOneClickListener);
			
			viewHolder.closeTimeText1 = (TextView)convertView.findViewById(R.id.closetimetextone_smartlist);
			viewHolder.closeTimeText1.setOnClickListener(closeTimeTextOneClickListener);
			viewHolder.closeTimeText1.setBackgroundColor(resources.getColor(R.color.gray));
			
			viewHolder.closeTimeSwitch2 = (CheckBox)convertView.findViewById(R.id.closetimeswitchtwo_smartlist);
			viewHolder.closeTimeSwitch2.setOnClickListener(closeTimeSwitchTwoClickListener);
			
			viewHolder.closeTimeText2 = (TextView)convertView.findViewById(R.id.closetimetexttwo_smartlist);
			viewHolder.closeTimeText2.setOnClickListener(closeTimeTextTwoClickListener);
			viewHolder.closeTimeText2.setBackgroundColor(resources.getColor(R.color.gray));
			
			viewHolder.closeTimeSwitch3 = (CheckBox)convertView.findViewById(R.id.closetimeswitchthree_smartlist);
			viewHolder.closeTimeSwitch3.setOnClickListener(closeTimeSwitchThreeClickListener);
			
			viewHolder.closeTimeText3 = (TextView)convertView.findViewById(R.id.closetimetextthree_smartlist);
			viewHolder.closeTimeText3.setOnClickListener(closeTimeTextThreeClickListener);
			viewHolder.closeTimeText3.setBackgroundColor(resources.getColor(R.color.gray));
			
			// Keeps the holder on the row view so a recycled row can skip the findViewById
			// lookups.
			convertView.setTag(viewHolder);		
		}else{
			// A recycled view always holds a ViewHolder, because every new view gets one through
			// setTag above.
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Tags are set again on every bind because a recycled view may have shown another
		// position. A stale tag would send a click to the wrong device's list entries.
		viewHolder.switchButton.setTag(position);
		viewHolder.startTimeSwitch1.setTag(position);
		viewHolder.startTimeText1.setTag(position);
		viewHolder.startTimeSwitch2.setTag(position);
		viewHolder.startTimeText2.setTag(position);
		viewHolder.startTimeSwitch3.setTag(position);
		viewHolder.startTimeText3.setTag(position);
		viewHolder.closeTimeSwitch1.setTag(position);
		viewHolder.closeTimeText1.setTag(position);
		
		viewHolder.closeTimeSwitch2.setTag(position);
		viewHolder.closeTimeText2.setTag(position);
		viewHolder.closeTimeSwitch3.setTag(position);
		viewHolder.closeTimeText3.setTag(position);
		
		// With an empty ID list the row is returned without being filled, so it keeps whatever a
		// recycled view last showed.
		if (mDeviceID.size()>0){
		
			// Only LIGHT, Curtain and TV rows get a live switch and a name; every other type gets
			// the inactive image, no click listener and an empty name. The listener is set or
			// cleared on each bind, because a recycled view may come from a row of the other kind.
			if (mDeviceType.get(position).equals(SocketCommand.EHOMEDeviceType.LIGHT.ordinal())||
					mDeviceType.get(position).equals(SocketCommand.EHOMEDeviceType.Curtain.ordinal()) ||
					mDeviceType.get(position).equals(SocketCommand.EHOMEDeviceType.TV.ordinal())){
					// Image choice by status ordinal: UNKNOWN shows the error image, ON the on
					// image, and any other value, OFF included, the off image.
					if (mDeviceStatus.get(position).equals(SocketCommand.STATUS.UNKNOWN.ordinal()))
					{
						viewHolder.switchButton.setBackgroundResource(R.drawable.light_control_error);
					}else if (mDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal()))
					{
					    viewHolder.switchButton.setBackgroundResource(R.drawable.light_control_on);
					}else
				    {
						viewHolder.switchButton.setBackgroundResource(R.drawable.light_control_off);	
				    }
					viewHolder.switchButton.setOnClickListener(mMyButtonClickListener);
					viewHolder.deviceName.setText(mDeviceName.get(position));
					viewHolder.deviceName.setTextSize(20.0F);
			}else{
					viewHolder.switchButton.setBackgroundResource(R.drawable.light_control_noactive);
					viewHolder.switchButton.setOnClickListener(null);
					viewHolder.deviceName.setText("");
			}		
		
			// A slot flag of exactly 1 ticks the box and shows the stored time. Any other flag
			// leaves the box unticked and still shows the time, with a null time shown as " 00:00
			// ". The surrounding spaces pad the text inside its gray background. The same pattern
			// repeats for open slots 2 and 3 and close slots 1 to 3.
			if (mDeviceOpenEnable1.get(position)==1){
				viewHolder.startTimeSwitch1.setChecked(true);
				viewHolder.startTimeText1.setText(" " + mDeviceOpenTime1.get(position) + " ");
			}
			else{
				viewHolder.startTimeSwitch1.setChecked(false);
				if (mDeviceOpenTime1.get(position)!=null)
					viewHolder.startTimeText1.setText(" " + mDeviceOpenTime1.get(position) + " ");
				else
					viewHolder.startTimeText1.setText(" 00:00 ");
			}
				
			if (mDeviceOpenEnable2.get(position)==1){
				viewHolder.startTimeSwitch2.setChecked(true);
				viewHolder.startTimeText2.setText(" " + mDeviceOpenTime2.get(position) + " ");
			}
			else{
				viewHolder.startTimeSwitch2.setChecked(false);
				if (mDeviceOpenTime2.get(position)!=null)
					viewHolder.startTimeText2.setText(" " + mDeviceOpenTime2.get(position) + " ");
				else
					viewHolder.startTimeText2.setText(" 00:00 ");
			}

			if (mDeviceOpenEnable3.get(position)==1){
				viewHolder.startTimeSwitch3.setChecked(true);
				viewHolder.startTimeText3.setText(" " + mDeviceOpenTime3.get(position) + " ");
			}
			else{
				viewHolder.startTimeSwitch3.setChecked(false);
				if (mDeviceOpenTime3.get(position)!=null)
					viewHolder.startTimeText3.setText(" " + mDeviceOpenTime3.get(position) + " ");
				else
					viewHolder.startTimeText3.setText(" 00:00 ");
			}
				
			// Close slots use the same rule as the open slots above: a flag of 1 ticks the box,
			// any other flag leaves it unticked, and a null time reads " 00:00 ".
			if (mDeviceCloseEnable1.get(position)==1){
				viewHolder.closeTimeSwitch1.setChecked(true);
				viewHolder.closeTimeText1.setText(" " + mDeviceCloseTime1.get(position) + " ");
			}
			else{
				viewHolder.closeTimeSwitch1.setChecked(false);
				if (mDeviceCloseTime1.get(position)!=null)
					viewHolder.closeTimeText1.setText(" " + mDeviceCloseTime1.get(position) + " ");
				else
					viewHolder.closeTimeText1.setText(" 00:00 ");
			}
				
			if (mDeviceCloseEnable2.get(position)==1){
				viewHolder.closeTimeSwitch2.setChecked(true);
				viewHolder.closeTimeText2.setText(" " + mDeviceCloseTime2.get(position) + " ");
			}
			else{
				viewHolder.closeTimeSwitch2.setChecked(false);
				if (mDeviceCloseTime2.get(position)!=null)
					viewHolder.closeTimeText2.setText(" " + mDeviceCloseTime2.get(position) + " ");
				else
					viewHolder.closeTimeText2.setText(" 00:00 ");
			}
				
			if (mDeviceCloseEnable3.get(position)==1){
				viewHolder.closeTimeSwitch3.setChecked(true);
				viewHolder.closeTimeText3.setText(" " + mDeviceCloseTime3.get(position) + " ");
			}
			else{
				viewHolder.closeTimeSwitch3.setChecked(false);
				if (mDeviceCloseTime3.get(position)!=null)
					viewHolder.closeTimeText3.setText(" " + mDeviceCloseTime3.get(position) + " ");
				else
					viewHolder.closeTimeText3.setText(" 00:00 ");
			}
			
	    }
			
		return convertView;
	}
	
	/**
	 * Sends a request to flip the device's power state, based on the status last given to the
	 * adapter. The local status list is left unchanged, so the image updates only when new status
	 * data comes in.
	 */
	private View.OnClickListener mMyButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {	
			int position = (Integer)v.getTag(); 
			
			// Message.obtain sets XmppService.mCommandHandler as the target and the Command
			// ordinal as the what code; sendToTarget below queues the message on that handler.
			Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_STATUS.ordinal());
			Bundle bundle = new Bundle();
    		bundle.putString("deviceID", mDeviceID.get(position));					
			
			// OFF maps to a request for ON and ON to a request for OFF. For any other status, such
			// as UNKNOWN, no deviceStatus key is added and the message carries only deviceID.
			if (mDeviceStatus.get(position).equals(SocketCommand.STATUS.OFF.ordinal())) {
				bundle.putInt("deviceStatus", SocketCommand.STATUS.ON.ordinal());
			}else if (mDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal())) {
				bundle.putInt("deviceStatus", SocketCommand.STATUS.OFF.ordinal());
			}
			
    		msg.setData(bundle);
    		msg.sendToTarget();
		}
	};
	
	/*
	 * start time selected 
	 */
	private View.OnClickListener startTimeSwitchOneClickListener = new View.OnClickListener() {
		// Handles a tap on the open-slot-1 checkbox. The new tick state is saved into the list,
		// then the device's full schedule is sent, so the receiver always gets all twelve slot
		// values together.
		public void onClick(View v) {
			
			// The tag holds the row position that getView stored as an Integer; it is unboxed here
			// to index every list.
			int position = (Integer)v.getTag(); 
			
			Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
			Bundle bundle = new Bundle();
			bundle.putString("deviceID", mDeviceID.get(position));		
			bundle.putString("openTime1", mDeviceOpenTime1.get(position));
			
			// the clicked check box, not the last bound row's one
			if (((CheckBox)v).isChecked()==true){
			    // The flag is written into the list before the message is built. Later messages
			    // from other controls of the same row then carry the updated value; for example,
			    // after ticking open slot 1 on row 2, a close-time change on row 2 sends
			    // openEnable1 = 1.
			    mDeviceOpenEnable1.set(position, 1);				
				bundle.putInt("openEnable1", 1);
			}else{
				mDeviceOpenEnable1.set(position, 0);
				bundle.putInt("openEnable1", 0);
			}	
			
    		// The remaining keys are copied unchanged from the lists, completing the set of twelve
    		// slot values: open time, open flag, close time and close flag for each of the three
    		// slots.
    		bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));    		
			bundle.putString("openTime2", mDeviceOpenTime2.get(position));
    		bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));
    		bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
    		bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));
    		bundle.putString("openTime3", mDeviceOpenTime3.get(position));
    		bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));    		
			bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
			bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));
    		
    		msg.setData(bundle);
    		msg.sendToTarget();
			
		}
	};	
	private View.OnClickListener startTimeSwitchTwoClickListener = new View.OnClickListener() {
		// Same flow as the open-slot-1 checkbox, applied to open slot 2: the new tick state is
		// saved to mDeviceOpenEnable2, then all twelve slot values are sent.
		public void onClick(View v) {
			
			int position = (Integer)v.getTag(); 
			
			Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
			Bundle bundle = new Bundle();
			bundle.putString("deviceID", mDeviceID.get(position));		

			bundle.putString("openTime2", mDeviceOpenTime2.get(position));
			
			if (((CheckBox)v).isChecked()==true){
			    mDeviceOpenEnable2.set(position, 1);				
				bundle.putInt("openEnable2", 1);
			}else{
				mDeviceOpenEnable2.set(position, 0);
				bundle.putInt("openEnable2", 0);
			}	
			
    		bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
    		bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));    		
			bundle.putString("openTime1", mDeviceOpenTime1.get(position));
    		bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
    		bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));
    		bundle.putString("openTime3", mDeviceOpenTime3.get(position));
    		bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));    		
			bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
			bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));

    		msg.setData(bundle);
    		msg.sendToTarget();
			
		}
	};
	private View.OnClickListener startTimeSwitchThreeClickListener = new View.OnClickListener() {
		// Same flow for open slot 3, saving the tick state to mDeviceOpenEnable3 before the full
		// schedule is sent.
		public void onClick(View v) {
			
			int position = (Integer)v.getTag(); 
			
			Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
			Bundle bundle = new Bundle();
			bundle.putString("deviceID", mDeviceID.get(position));		

			bundle.putString("openTime3", mDeviceOpenTime3.get(position));
			
			if (((CheckBox)v).isChecked()==true){
			    mDeviceOpenEnable3.set(position, 1);				
				bundle.putInt("openEnable3", 1);
			}else{
				mDeviceOpenEnable3.set(position, 0);
				bundle.putInt("openEnable3", 0);
			}	

			bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
    		bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));   		
			bundle.putString("openTime1", mDeviceOpenTime1.get(position));
    		bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
    		bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));    		
    		bundle.putString("openTime2", mDeviceOpenTime2.get(position));
    		bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));
    		bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
    		bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));
    		
    		msg.setData(bundle);
    		msg.sendToTarget();
			
		}
	};
	private View.OnClickListener startTimeTextOneClickListener = new View.OnClickListener() {
		// Opens a time picker for open slot 1. When a time is set, it sends the full schedule with
		// that time in place of the stored openTime1.
		public void onClick(View v) {
			
			// Declared final so the OnTimeSetListener created below can capture the row position;
			// the callback runs later, after this method has returned.
			final int position = (Integer)v.getTag(); 
			
			// The picker starts at the hour and minute held in calendar. The false argument
			// selects the 12-hour display, but onTimeSet still delivers hourOfDay in the range 0
			// to 23.
			openTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {								
									
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
						Bundle bundle = new Bundle();
						bundle.putString("deviceID", mDeviceID.get(position));

						String hour, min;
						// Pads each part to two digits. For example, 7:03 PM arrives as hourOfDay
						// 19 and minute 3 and becomes "19:03"; 12:00 AM arrives as hour 0 and
						// becomes "00:00".
						if (hourOfDay < 10) {
							hour = "0" + Integer.toString(hourOfDay);
						} else {
							hour = Integer.toString(hourOfDay);
						}
						if (minute < 10) {
							min = "0" + Integer.toString(minute);
						} else {
							min = Integer.toString(minute);
						}
						
						// Only the message carries the picked time; mDeviceOpenTime1 is not
						// updated here, so the row text changes only when new lists are supplied.
						bundle.putString("openTime1", hour + ":" + min);
						bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
						bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
			    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));    		
			    		bundle.putString("openTime2", mDeviceOpenTime2.get(position));
			    		bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));
			    		bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
			    		bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));
			    		bundle.putString("openTime3", mDeviceOpenTime3.get(position));
			    		bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));    		
						bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
						bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));
						
			    		msg.setData(bundle);
			    		msg.sendToTarget(); 
						
						} 
					},
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), false);
			// show() is called after the picker is stored in openTimePicker, so that field always
			// refers to the dialog currently on screen.
			openTimePicker.show();
			
		}
	};
	private View.OnClickListener startTimeTextTwoClickListener = new View.OnClickListener() {
		// Same picker flow as the open-slot-1 text, placing the picked time in openTime2 and
		// copying every other value from the lists.
		public void onClick(View v) {
			
			final int position = (Integer)v.getTag(); 
			
			openTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {								
									
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
						Bundle bundle = new Bundle();
						bundle.putString("deviceID", mDeviceID.get(position));

						String hour, min;
						if (hourOfDay < 10) {
							hour = "0" + Integer.toString(hourOfDay);
						} else {
							hour = Integer.toString(hourOfDay);
						}
						if (minute < 10) {
							min = "0" + Integer.toString(minute);
						} else {
							min = Integer.toString(minute);
						}
						
						bundle.putString("openTime2", hour + ":" + min);
						bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));
						bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
			    		bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));    		
			    		bundle.putString("openTime1", mDeviceOpenTime1.get(position));
			    		bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
			    		bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
			    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));
			    		bundle.putString("openTime3", mDeviceOpenTime3.get(position));
			    		bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));    		
						bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
						bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));
						
			    		msg.setData(bundle);
			    		msg.sendToTarget(); 
						
						} 
					},
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), false);
			openTimePicker.show();
			
		}
	};
	private View.OnClickListener startTimeTextThreeClickListener = new View.OnClickListener() {
		// Same picker flow, placing the picked time in openTime3 and copying every other value
		// from the lists.
		public void onClick(View v) {
			
			final int position = (Integer)v.getTag(); 
			
			openTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {								
									
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
						Bundle bundle = new Bundle();
						bundle.putString("deviceID", mDeviceID.get(position));

						String hour, min;
						if (hourOfDay < 10) {
							hour = "0" + Integer.toString(hourOfDay);
						} else {
							hour = Integer.toString(hourOfDay);
						}
						if (minute < 10) {
							min = "0" + Integer.toString(minute);
						} else {
							min = Integer.toString(minute);
						}
						
						bundle.putString("openTime3", hour + ":" + min);
						bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));
						bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
			    		bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));    		
			    		bundle.putString("openTime1", mDeviceOpenTime1.get(position));
			    		bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
			    		bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
			    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));
			    		bundle.putString("openTime2", mDeviceOpenTime2.get(position));
			    		bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));    		
						bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
						bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));
						
			    		msg.setData(bundle);
			    		msg.sendToTarget(); 
						
						} 
					},
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), false);
			openTimePicker.show();
			
		}
	};
	
	private View.OnClickListener closeTimeSwitchOneClickListener = new View.OnClickListener() {
		// Handles a tap on the close-slot-1 checkbox: the new tick state is saved into
		// mDeviceCloseEnable1 and the full schedule is sent, mirroring the open-slot checkboxes.
		public void onClick(View v) {
			
			int position = (Integer)v.getTag(); 
			
			Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
			Bundle bundle = new Bundle();
			bundle.putString("deviceID", mDeviceID.get(position));		
		    // A Bundle stores values by key, so the put order, which differs from one listener to
		    // another, does not change the message contents.
		    bundle.putString("openTime1", mDeviceOpenTime1.get(position));
		    bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
			bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
			
			if (((CheckBox)v).isChecked()==true){
			    // As with the open slots, the list is updated first, so later messages from this
			    // row carry the new close flag.
			    mDeviceCloseEnable1.set(position, 1);				
				bundle.putInt("closeEnable1", 1);
			}else{
				mDeviceCloseEnable1.set(position, 0);
				bundle.putInt("closeEnable1", 0);
			}	
			
			bundle.putString("openTime2", mDeviceOpenTime2.get(position));
    		bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));
    		bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
    		bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));
    		bundle.putString("openTime3", mDeviceOpenTime3.get(position));
    		bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));    		
			bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
			bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));
			
    		msg.setData(bundle);
    		msg.sendToTarget();
		}
	};
	private View.OnClickListener closeTimeSwitchTwoClickListener = new View.OnClickListener() {
		// Same close-checkbox flow for slot 2, saving the tick state into mDeviceCloseEnable2
		// before sending all twelve values.
		public void onClick(View v) {
			
			int position = (Integer)v.getTag(); 
			
			Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
			Bundle bundle = new Bundle();
			bundle.putString("deviceID", mDeviceID.get(position));		
		    bundle.putString("openTime2", mDeviceOpenTime2.get(position));
		    bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));
			bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
			
			if (((CheckBox)v).isChecked()==true){
			    mDeviceCloseEnable2.set(position, 1);				
				bundle.putInt("closeEnable2", 1);
			}else{
				mDeviceCloseEnable2.set(position, 0);
				bundle.putInt("closeEnable2", 0);
			}	
			
			bundle.putString("openTime1", mDeviceOpenTime1.get(position));
    		bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
    		bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));
    		bundle.putString("openTime3", mDeviceOpenTime3.get(position));
    		bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));    		
			bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
			bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));
			
    		msg.setData(bundle);
    		msg.sendToTarget();
		}
	};
	
	private View.OnClickListener closeTimeSwitchThreeClickListener = new View.OnClickListener() {
		// Same close-checkbox flow for slot 3, saving the tick state into mDeviceCloseEnable3
		// before sending all twelve values.
		public void onClick(View v) {
			
			int position = (Integer)v.getTag(); 
			
			Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
			Bundle bundle = new Bundle();
			bundle.putString("deviceID", mDeviceID.get(position));		
		    bundle.putString("openTime3", mDeviceOpenTime3.get(position));
		    bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));
			bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
			
			if (((CheckBox)v).isChecked()==true){
			    mDeviceCloseEnable3.set(position, 1);				
				bundle.putInt("closeEnable3", 1);
			}else{
				mDeviceCloseEnable3.set(position, 0);
				bundle.putInt("closeEnable3", 0);
			}	
			
			bundle.putString("openTime1", mDeviceOpenTime1.get(position));
    		bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
    		bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));   		
    		bundle.putString("openTime2", mDeviceOpenTime2.get(position));
    		bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));
    		bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
    		bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));
			
    		msg.setData(bundle);
    		msg.sendToTarget();
			
		}
	};	
	
	
	private View.OnClickListener closeTimeTextOneClickListener = new View.OnClickListener() {
		// Opens a time picker for close slot 1 and, once a time is set, sends the full schedule
		// with that time as closeTime1. It uses the same start time, 12-hour display and
		// zero-padding as the open-time pickers.
		public void onClick(View v) {
			
			final int position = (Integer)v.getTag(); 
			
			closeTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {								
									
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
						Bundle bundle = new Bundle();
						bundle.putString("deviceID", mDeviceID.get(position));

						String hour, min;
						if (hourOfDay < 10) {
							hour = "0" + Integer.toString(hourOfDay);
						} else {
							hour = Integer.toString(hourOfDay);
						}
						if (minute < 10) {
							min = "0" + Integer.toString(minute);
						} else {
							min = Integer.toString(minute);
						}
						
						// The picked close time goes only into the message; mDeviceCloseTime1
						// keeps its old value.
						bundle.putString("closeTime1", hour + ":" + min);
						
			    		bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
			    		bundle.putString("openTime1", mDeviceOpenTime1.get(position));
			    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));    		
			    		bundle.putString("openTime2", mDeviceOpenTime2.get(position));
			    		bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));
			    		bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
			    		bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));
			    		bundle.putString("openTime3", mDeviceOpenTime3.get(position));
			    		bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));    		
						bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
						bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));
						
			    		msg.setData(bundle);
			    		msg.sendToTarget();
						} 
					},
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), false);
			// Stored in closeTimePicker before it is shown, so that field always refers to the
			// latest close-time dialog.
			closeTimePicker.show();
			
		}
	};
	private View.OnClickListener closeTimeTextTwoClickListener = new View.OnClickListener() {
		// Same close-time picker flow, placing the picked time in closeTime2 and copying every
		// other value from the lists.
		public void onClick(View v) {
			
			final int position = (Integer)v.getTag(); 
			
			closeTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {								
									
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
						Bundle bundle = new Bundle();
						bundle.putString("deviceID", mDeviceID.get(position));

						String hour, min;
						if (hourOfDay < 10) {
							hour = "0" + Integer.toString(hourOfDay);
						} else {
							hour = Integer.toString(hourOfDay);
						}
						if (minute < 10) {
							min = "0" + Integer.toString(minute);
						} else {
							min = Integer.toString(minute);
						}
						
						bundle.putString("closeTime2", hour + ":" + min);
						
			    		bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));
			    		bundle.putString("openTime2", mDeviceOpenTime2.get(position));
			    		bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));    		
			    		bundle.putString("openTime1", mDeviceOpenTime1.get(position));
			    		bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
			    		bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
			    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));
			    		bundle.putString("openTime3", mDeviceOpenTime3.get(position));
			    		bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));    		
						bundle.putString("closeTime3", mDeviceCloseTime3.get(position));
						bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));
						
			    		msg.setData(bundle);
			    		msg.sendToTarget();
						} 
					},
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), false);
			closeTimePicker.show();
			
		}
	};	
	private View.OnClickListener closeTimeTextThreeClickListener = new View.OnClickListener() {
		// Same close-time picker flow, placing the picked time in closeTime3 and copying every
		// other value from the lists.
		public void onClick(View v) {
			
			final int position = (Integer)v.getTag(); 
			
			closeTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {								
									
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_SMARTHOME_SCHEDULE.ordinal());
						Bundle bundle = new Bundle();
						bundle.putString("deviceID", mDeviceID.get(position));

						String hour, min;
						if (hourOfDay < 10) {
							hour = "0" + Integer.toString(hourOfDay);
						} else {
							hour = Integer.toString(hourOfDay);
						}
						if (minute < 10) {
							min = "0" + Integer.toString(minute);
						} else {
							min = Integer.toString(minute);
						}
						
						bundle.putString("closeTime3", hour + ":" + min);
						
			    		bundle.putInt("openEnable3", mDeviceOpenEnable3.get(position));
			    		bundle.putString("openTime3", mDeviceOpenTime3.get(position));
			    		bundle.putInt("closeEnable3", mDeviceCloseEnable3.get(position));    		
			    		bundle.putString("openTime1", mDeviceOpenTime1.get(position));
			    		bundle.putInt("openEnable1", mDeviceOpenEnable1.get(position));
			    		bundle.putString("closeTime1", mDeviceCloseTime1.get(position));
			    		bundle.putInt("closeEnable1", mDeviceCloseEnable1.get(position));
			    		bundle.putString("openTime2", mDeviceOpenTime2.get(position));
			    		bundle.putInt("openEnable2", mDeviceOpenEnable2.get(position));    		
						bundle.putString("closeTime2", mDeviceCloseTime2.get(position));
						bundle.putInt("closeEnable2", mDeviceCloseEnable2.get(position));
						
			    		msg.setData(bundle);
			    		msg.sendToTarget();
				
						} 
					},
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), false);
			closeTimePicker.show();
			
		}
	};
	
	/**
	 * Caches the views of one row so a recycled row can be refilled without repeated lookups.
	 * Every field except base is refreshed or re-tagged on each bind; base is used only to set the
	 * row size when the view is inflated.
	 */
	static class ViewHolder{
		LinearLayout base;
		ImageButton switchButton;
		TextView deviceName;
		CheckBox startTimeSwitch1;
		TextView startTimeText1;
		CheckBox startTimeSwitch2;
		TextView startTimeText2;
		CheckBox startTimeSwitch3;
		TextView startTimeText3;
		
		CheckBox closeTimeSwitch1;
		TextView closeTimeText1;
		CheckBox closeTimeSwitch2;
		TextView closeTimeText2;
		CheckBox closeTimeSwitch3;
		TextView closeTimeText3;
	}
}
