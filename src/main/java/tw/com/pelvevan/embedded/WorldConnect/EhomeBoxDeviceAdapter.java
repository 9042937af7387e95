/*
 * Binds a list of home-box devices to list rows and turns taps on those rows into control
 * messages. Row data comes from four parallel lists (names, statuses, types, IDs) indexed by
 * position. getView draws either a light row with one toggle image or a curtain row with open,
 * stop and close buttons, and stores the position in each button's tag. The two click listeners
 * read that tag back, look the device up in the same lists, and post a JSON command either to the
 * main UI handler (water heater) or to XmppService.mCommandHandler. The caller replaces the data
 * through updateData or updateData2.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.TimePickerDialog;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EhomeBoxDeviceAdapter extends BaseAdapter {
	private final String TAG = "EhomeBoxDeviceAdapter";
	private final boolean Debug = false;
	
	private Resources resources;
	private Context context;
	TimePickerDialog openTimePicker, closeTimePicker;
	private Handler mMainUIHandler;
	/**
	 * Last known water heater state, compared against exactly "ON" and "OFF" in
	 * lightClickListener; null or any other value makes taps on a DI5 row send nothing.
	 */
	private String mWheaterAsLightSwitchStatus;
	/**
	 * Row count reported by getCount, taken from the ID list size or the JSON array length at
	 * construction or update, so it must match the lists that getView indexes.
	 */
	private int activeCount;
	
	GregorianCalendar calendar = new GregorianCalendar();
	LayoutInflater inflater;	//Xml to View
	private ArrayList<String> mDeviceName = new ArrayList<String>();
	private ArrayList<Integer> mDeviceStatus = new ArrayList<Integer>();
	private ArrayList<Integer> mDeviceType = new ArrayList<Integer>();
	private ArrayList<String> mDeviceID = new ArrayList<String>();
	
	/**
	 * Shared JSON payload, rebuilt on each water heater tap and handed to the handler as the
	 * message object.
	 */
	JSONObject jObj;
	JSONArray mEhomeDeviceList;
	ViewHolder viewHolder;
	
	/**
	 * Output key written into the water heater command; its value is the new state, 0 or 1.
	 */
	private static final String WATER_HEATER_DO = "DO4";
	
	public EhomeBoxDeviceAdapter(){
		mDeviceName = null;
		mDeviceStatus = null;
		mDeviceType = null;
		mDeviceID = null;	
	}
	
	/**
	 * The four lists must be the same length and aligned by index, since getView reads all of them
	 * at one position while the row count comes from deviceID alone.
	 */
	public EhomeBoxDeviceAdapter(Context context, ArrayList<String> deviceName, ArrayList<Integer> deviceStatus, ArrayList<Integer> deviceType, ArrayList<String> deviceID, Handler mainUIHandler) {
		this.context = context;
		mDeviceName = deviceName;
		mDeviceStatus = deviceStatus;
		mDeviceType = deviceType;
		mDeviceID = deviceID;
		mMainUIHandler = mainUIHandler;
		resources = context.getResources();
		inflater = LayoutInflater.from(this.context);
		activeCount = mDeviceID.size();
	}
	
	/**
	 * Only the JSON array and its length are stored; the parallel lists stay the empty ones from
	 * their initializers, so getView inflates rows but binds no data to them.
	 */
	public EhomeBoxDeviceAdapter(Context context, JSONArray deviceList, Handler mainUIHandler) {
		this.context = context;
		mEhomeDeviceList = deviceList;
		mMainUIHandler = mainUIHandler;
		resources = context.getResources();
		inflater = LayoutInflater.from(this.context);
		activeCount = mEhomeDeviceList.length();
	}
	
	/**
	 * Swaps the list references and recomputes the count; it does not call notifyDataSetChanged,
	 * so the caller must do so for the list to redraw.
	 */
	public void updateData(ArrayList<String> deviceName, ArrayList<Integer> deviceStatus, ArrayList<Integer> deviceType, ArrayList<String> deviceID) {
	    mDeviceName = deviceName;
	    mDeviceStatus = deviceStatus;
	    mDeviceType = deviceType;
	    mDeviceID = deviceID;
	    activeCount = mDeviceID.size();
	}
	
	/**
	 * Replaces the JSON list and its count only; the parallel lists that getView reads are not
	 * touched.
	 */
	public void updateData2(JSONArray deviceList) {
		mEhomeDeviceList = deviceList;
		activeCount = mEhomeDeviceList.length();
	}
	
	public void setWheaterAsLightSwitchStatus(String status) {
		mWheaterAsLightSwitchStatus = status;
	}

	public int getCount() {
		return activeCount;
	}

	/**
	 * No item object is exposed; callers work with positions, which getItemId returns as the ID.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder = null;
		if (convertView == null) {
			// Views are looked up and sized only on a fresh inflate; recycled rows reuse the
			// ViewHolder saved in the tag at the end of this branch.
			convertView = inflater.inflate(R.layout.listview_ehomebox_device, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.base = (LinearLayout)convertView.findViewById(R.id.base_ehomebox_device_list);
			viewHolder.pageTopLayout = (RelativeLayout)convertView.findViewById(R.id.pageTop);
			viewHolder.optionParentLayout = (RelativeLayout)convertView.findViewById(R.id.v_linearLayout_option);
			ViewGroup.LayoutParams params2 = viewHolder.base.getLayoutParams();
			
			params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
			// Each row is 40% of the screen height, e.g. a 2000 px screen gives 800 px rows.
			params2.height = (int) (UIComm.ScreenHeight * 0.40);
			viewHolder.base.requestLayout();

			viewHolder.deviceImageButton = (ImageButton)convertView.findViewById(R.id.switch_ehomebox_device_list);
            // The toggle image is a centered square 35% of the row height: on a 2000 px screen,
            // 0.40 × 0.35 × 2000 = 280 px a side.
            RelativeLayout.LayoutParams deviceImageButtonParams = new RelativeLayout.LayoutParams((int) (UIComm.ScreenHeight * 0.40 * 0.35),(int) (UIComm.ScreenHeight * 0.40 * 0.35));
            deviceImageButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            viewHolder.deviceImageButton.setLayoutParams(deviceImageButtonParams);
            viewHolder.deviceName = (TextView)convertView.findViewById(R.id.devicename_ehomebox_device_list);
			viewHolder.deviceStatusText = (TextView)convertView.findViewById(R.id.deviceStatusText_ehomebox_device_list);
			// Status texts start hidden and are never made visible below, so only the image and
			// the button selection show state.
			viewHolder.deviceStatusText.setVisibility(View.INVISIBLE);
			viewHolder.deviceNameBottom = (TextView)convertView.findViewById(R.id.devicename_ehomebox_device_list_bottom);
			viewHolder.deviceStatusTextBottom = (TextView)convertView.findViewById(R.id.deviceStatusText_ehomebox_device_list_bottom);
			viewHolder.deviceStatusTextBottom.setVisibility(View.INVISIBLE);
			viewHolder.openBtnText = (TextView)convertView.findViewById(R.id.curtainopentext);
			viewHolder.stopBtnText = (TextView)convertView.findViewById(R.id.curtainstoptext);
			viewHolder.closeBtnText = (TextView)convertView.findViewById(R.id.curtainclosetext);

	        // Option buttons share one square size, a quarter of the screen width, e.g. 270 px on
	        // a 1080 px wide screen; they start hidden and disabled until a curtain row enables
	        // them.
	        LinearLayout.LayoutParams optionBtnParams = new LinearLayout.LayoutParams((int) (UIComm.ScreenWidth * 0.25),(int) (UIComm.ScreenWidth * 0.25));
            viewHolder.deviceOptionButton1 = (ImageButton)convertView.findViewById(R.id.option1_ehomebox_device_list);
            viewHolder.deviceOptionButton1.setLayoutParams(optionBtnParams);
            viewHolder.deviceOptionButton1.setVisibility(View.INVISIBLE);
            viewHolder.deviceOptionButton1.setEnabled(false);
			viewHolder.deviceOptionButton2 = (ImageButton)convertView.findViewById(R.id.option2_ehomebox_device_list);
            viewHolder.deviceOptionButton2.setLayoutParams(optionBtnParams);
			viewHolder.deviceOptionButton2.setVisibility(View.INVISIBLE);
			viewHolder.deviceOptionButton2.setEnabled(false);
			viewHolder.deviceOptionButton3 = (ImageButton)convertView.findViewById(R.id.option3_ehomebox_device_list);
			viewHolder.deviceOptionButton3.setLayoutParams(optionBtnParams);
			viewHolder.deviceOptionButton3.setVisibility(View.INVISIBLE);
			viewHolder.deviceOptionButton3.setEnabled(false);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// the row position is passed to the click listeners through the tag
		viewHolder.deviceImageButton.setTag(position);
		viewHolder.deviceOptionButton1.setTag(position);
		viewHolder.deviceOptionButton2.setTag(position);
		viewHolder.deviceOptionButton3.setTag(position);
		// Debug is a constant false, so only the list size decides. Rows of types other than LIGHT
		// and Curtain are only cleared.
		if(mDeviceID.size() > 0 && Debug == false) {
			// Type and status are stored as enum ordinals, so each boxed Integer is compared with
			// equals against the matching ordinal.
			if(mDeviceType.get(position).equals(SocketCommand.EHOMEDeviceType.LIGHT.ordinal())){
				// Unknown status only swaps the image; on and off also set the hidden status text.
				if(mDeviceStatus.get(position).equals(SocketCommand.STATUS.UNKNOWN.ordinal())){
					viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_unknown);
				}else if(mDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal())){
					viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_on);
					viewHolder.deviceStatusText.setText("On");

				}else{
					viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_off);
					viewHolder.deviceStatusText.setText("Off");
				}
				viewHolder.deviceImageButton.setOnClickListener(lightClickListener);
				viewHolder.deviceName.setText(mDeviceName.get(position));
				viewHolder.deviceName.setTextSize(20f);
                
                // Light rows hide and disable the option buttons so a recycled curtain row cannot
                // still send curtain commands.
                viewHolder.deviceOptionButton1.setBackgroundResource(R.drawable.ic_curtain_open_selector);
                viewHolder.deviceOptionButton1.setVisibility(View.INVISIBLE);
                viewHolder.deviceOptionButton1.setEnabled(false);
                viewHolder.deviceOptionButton2.setBackgroundResource(R.drawable.ic_curtain_stop_selector);
                viewHolder.deviceOptionButton2.setVisibility(View.INVISIBLE);
                viewHolder.deviceOptionButton2.setEnabled(false);
                viewHolder.deviceOptionButton3.setBackgroundResource(R.drawable.ic_curtain_close_selector);
                viewHolder.deviceOptionButton3.setVisibility(View.INVISIBLE);
                viewHolder.deviceOptionButton3.setEnabled(false);

				// Removing before adding keeps exactly one copy of pageTopLayout attached, last in
				// base: removeView does nothing when the view is not a child, and addView would
				// throw if the view already had a parent. The option area is then detached so only
				// the toggle shows.
				viewHolder.base.removeView(viewHolder.pageTopLayout);
				viewHolder.base.addView(viewHolder.pageTopLayout);
				viewHolder.base.removeView(viewHolder.optionParentLayout);
			}
			else if(mDeviceType.get(position).equals(SocketCommand.EHOMEDeviceType.Curtain.ordinal())){
                viewHolder.deviceOptionButton1.setEnabled(true);
                viewHolder.deviceOptionButton2.setEnabled(true);
                viewHolder.deviceOptionButton3.setEnabled(true);

                viewHolder.deviceOptionButton1.setBackgroundResource(R.drawable.curtainbtn_open_selector);
                viewHolder.deviceOptionButton2.setBackgroundResource(R.drawable.curtainbtn_stop_selector);
                viewHolder.deviceOptionButton3.setBackgroundResource(R.drawable.curtainbtn_close_selector);

                // a recycled row may still carry the selection of an earlier status
                viewHolder.deviceOptionButton1.setSelected(false);
                viewHolder.deviceOptionButton2.setSelected(false);
                viewHolder.deviceOptionButton3.setSelected(false);

                // The one button matching the current status is marked selected: on marks open,
                // off marks close and stop marks stop, while unknown selects none.
                if(mDeviceStatus.get(position).equals(SocketCommand.STATUS.UNKNOWN.ordinal())){
                    viewHolder.deviceStatusTextBottom.setText(context.getResources().getString(R.string.unknow));
                }else if(mDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal())){
					viewHolder.deviceOptionButton1.setSelected(true);
					viewHolder.deviceStatusTextBottom.setText(context.getResources().getString(R.string.open));
				}else if(mDeviceStatus.get(position).equals(SocketCommand.STATUS.OFF.ordinal())){
					viewHolder.deviceOptionButton3.setSelected(true);
					viewHolder.deviceStatusTextBottom.setText(context.getResources().getString(R.string.close));
				}else if(mDeviceStatus.get(position).equals(SocketCommand.STATUS.STOP.ordinal())){
					viewHolder.deviceOptionButton2.setSelected(true);
					viewHolder.deviceStatusTextBottom.setText(context.getResources().getString(R.string.stop));
				}
				viewHolder.deviceNameBottom.setText(mDeviceName.get(position));
				viewHolder.deviceNameBottom.setTextSize(20f);
				
				// Mirror of the light layout: the option area is attached once and the top area
				// holding the toggle image is detached.
				viewHolder.base.removeView(viewHolder.optionParentLayout);
				viewHolder.base.addView(viewHolder.optionParentLayout);
				viewHolder.base.removeView(viewHolder.pageTopLayout);
				viewHolder.deviceOptionButton1.setOnClickListener(curtainClickListener);
				viewHolder.deviceOptionButton1.setVisibility(View.VISIBLE);
                viewHolder.openBtnText.setText(context.getResources().getString(R.string.open));
				viewHolder.deviceOptionButton2.setOnClickListener(curtainClickListener);
				viewHolder.deviceOptionButton2.setVisibility(View.VISIBLE);
                viewHolder.stopBtnText.setText(context.getResources().getString(R.string.stop));
				viewHolder.deviceOptionButton3.setOnClickListener(curtainClickListener);
				viewHolder.deviceOptionButton3.setVisibility(View.VISIBLE);
                viewHolder.closeBtnText.setText(context.getResources().getString(R.string.close));
			} else {
				// other types: a recycled row must not keep another device's name, image or listeners
				viewHolder.base.removeView(viewHolder.optionParentLayout);
				viewHolder.base.removeView(viewHolder.pageTopLayout);
				viewHolder.base.addView(viewHolder.pageTopLayout);
				viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_unknown);
				viewHolder.deviceImageButton.setOnClickListener(null);
				viewHolder.deviceName.setText("");
			}
		}
		return convertView;
	}

	/**
	 * View references are found once per inflated row and cached in its tag, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder{//基礎元件
		LinearLayout base;

		RelativeLayout pageTopLayout;
		ImageButton deviceImageButton;
		TextView deviceName, deviceStatusText;
		
		RelativeLayout optionParentLayout;
		ImageButton deviceOptionButton1, deviceOptionButton2, deviceOptionButton3;
		TextView deviceNameBottom, deviceStatusTextBottom;
		TextView openBtnText;
		TextView stopBtnText;
		TextView closeBtnText;
	}
	
	/**
	 * Toggles a light, or drives the water heater for IDs containing DI5. The labeled block lets
	 * break auto leave without sending anything when the state is not usable.
	 */
	private View.OnClickListener lightClickListener = new View.OnClickListener() {	//切換燈的狀態後回傳
		public void onClick(View v) {
			auto:
			{				
				// The tag is the row position set in getView, used to index the parallel lists.
				int deviceID = (Integer)v.getTag();
			
			if(mDeviceID.get(deviceID).contains("DI5")) {	//If the DI5 is a water heater
					
				if(mWheaterAsLightSwitchStatus == null)
					break auto;
					
				// The new output is the opposite of the last known state: "ON" writes 0 to DO4 and
				// "OFF" writes 1.
				if(mWheaterAsLightSwitchStatus.equals("ON")) {
					jObj = new JSONObject();
					try {
						jObj.put(WATER_HEATER_DO, 0);
					} catch (JSONException e) {
						// ignored
					}
				}else if(mWheaterAsLightSwitchStatus.equals("OFF")) {
					jObj = new JSONObject();
					try {
						jObj.put(WATER_HEATER_DO, 1);
					} catch (JSONException e) {
						// ignored
					}
				}
				else break auto;
				
				// The message's what is the Water_Heater_Switch ordinal and its obj is the JSON
				// payload; it goes to the main UI handler rather than to the XMPP service.
				Message.obtain(mMainUIHandler, UIComm.FragmentID.Water_Heater_Switch.ordinal(), jObj).sendToTarget();
			}
			else {	//Boxed iHome light
                
                Bundle eHomeBoxCommand = new Bundle();
                JSONObject jObject; 
                JSONArray array = new JSONArray();
                jObject = new JSONObject();
                try {
                    jObject.put("ID", mDeviceID.get(deviceID));
                    // Only on and off can be toggled, e.g. a stored OFF sends ON; any other
                    // status, such as unknown, breaks out and sends no command.
                    if(mDeviceStatus.get(deviceID).equals(SocketCommand.STATUS.OFF.ordinal())){
                        jObject.put("Status", SocketCommand.STATUS.ON.ordinal());
                    }else if(mDeviceStatus.get(deviceID).equals(SocketCommand.STATUS.ON.ordinal())){
                        jObject.put("Status", SocketCommand.STATUS.OFF.ordinal());
                    }
                    else
                        break auto;
                    
                    array.put(jObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The command is a JSON array holding one object with ID and Status keys, posted
                // to the XMPP service handler.
                Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_EHOMEBOX_STATUS.ordinal(), array).sendToTarget();
            }
			}
		}
	};
	
	/**
	 * Sends a curtain command for the tapped row; the pressed button decides the status, and no
	 * local status is read or changed.
	 */
	private View.OnClickListener curtainClickListener = new View.OnClickListener() {	//窗簾控制
		public void onClick(View v) {
			
			int deviceID = (Integer)v.getTag();
            JSONObject jObject; 
            JSONArray array = new JSONArray();
            jObject = new JSONObject();
			try {
				jObject.put("ID", mDeviceID.get(deviceID));
                
				// Open maps to ON, stop to STOP and close to OFF, the same ordinals getView uses
				// to select the matching button.
				switch (v.getId()) {
				case R.id.option1_ehomebox_device_list:	// on
					Log.e(TAG, "option = open");
					jObject.put("Status", SocketCommand.STATUS.ON.ordinal());
					break;
				case R.id.option2_ehomebox_device_list:	// stop
					Log.e(TAG, "option = stop");
					jObject.put("Status", SocketCommand.STATUS.STOP.ordinal());
					break;
				case R.id.option3_ehomebox_device_list:
					Log.e(TAG, "option = close");
					jObject.put("Status", SocketCommand.STATUS.OFF.ordinal());
					break;
				default:
					break;
				}
               
                array.put(jObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
           // Same one-element array format as the light command, sent on every tap, even when the
           // view ID matched no case and the object holds only ID.
           Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_EHOMEBOX_STATUS.ordinal(), array).sendToTarget();
		}
	};
}
