/*
 * Edits one timed schedule: a clock time, a seven-day repeat mask and, through
 * ScheduleSettingEhomeboxDeviceAdapter, the device actions listed under them. The host fills the
 * device lists, the schedule list and the selected schedule id through the setters. updateScreen
 * pushes these into the adapter and, for an existing schedule, into the time text and day buttons.
 * Every time or day change goes to the adapter at once, and saveData pushes everything again
 * before the adapter builds the SocketCommand to send. The loading spinner shows while a save or
 * delete is pending and is hidden by updateScreen or receiveScheduleID.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class ScheduleSettingFragment extends Fragment
{
	private final String TAG = "ScheduleSettingFragment";
	
	private TextView mSmartHomeTitle;
	private ProgressBar loading;
	private ImageButton mHomeButton;	
	private LinearLayout mBase;	
	private Handler mMainUIHandler;	
    private TextView mTime;
    private TextView mDate;	
	private EhomeBoxDeviceAdapter ehomeBoxAdapter;		
	Resources resources;
	private TextView time_setting_text;
	private ScheduleSettingEhomeboxDeviceAdapter scheduleSettingEhomeboxDeviceAdapter;
	private SocketCommand saveScheduleSocketCommand;
	private Button all_select;
	private Button check_monday;
	private Button check_tuesday;
	private Button check_wednesday;
	private Button check_thursday;
	private Button check_friday;
	private Button check_saturday;
	private Button check_sunday;
	private ListView deviceList;  
	private static EditText sceneName;
	private static String sceneNameGlobal;
	
	/**
	 * Start time for the picker when no stored schedule is loaded, 08:00 in 24-hour form;
	 * updateScreen and the picker overwrite both values.
	 */
	private int hour = 8;
	private int min = 0;
	private boolean addNewItem;
	private List<SceneDataManager.EHomeDevice> eHomeDevices = new ArrayList<SceneDataManager.EHomeDevice>();
	private boolean Debug = false;
	private SceneDataManager.SceneData sceneData;
	private SceneDataManager sceneDataManager = SceneDataManager.getInstance();
	private int sceneCount = 0;
	
	/**
	 * Timestamp of the schedule being edited; 0 means none is selected, so updateScreen skips
	 * loading stored values.
	 */
	private Long scheduleDataListId = (long) 0;
	private List<ScheduleData> scheduleData = null;
	
	/**
	 * These four lists run in parallel, one device per index, and are handed by reference to the
	 * adapter built in onCreateView; lists set later reach the adapter only through updateScreen.
	 */
	ArrayList<String> mDeviceName = new ArrayList<String>();
	ArrayList<Integer> mDeviceStatus = new ArrayList<Integer>();	
	ArrayList<Integer> mDeviceType = new ArrayList<Integer>();	
	ArrayList<String> mDeviceID = new ArrayList<String>();	
	private String mWheaterAsLightSwitchStatus;		
	
	public void setHandler(Handler handler)
	{
		mMainUIHandler = handler;
	}
	public void setDeviceName(ArrayList<String> mData) {
		mDeviceName = mData;		
	}
	public void setDeviceStatus(ArrayList<Integer> mData) {
		mDeviceStatus = mData;		        		
	}	
	public void setDeviceType(ArrayList<Integer> mData) {
		mDeviceType = mData;		        		
	}	
	public void setDeviceID(ArrayList<String> mData) {
		mDeviceID = mData;		        		
	}	
	public void setWheaterAsLightSwitchStatus(String mData) {
		mWheaterAsLightSwitchStatus = mData;		        		
	}
	public void setScheduleDataListID(Long mData) {
		scheduleDataListId = mData;		        		
	}		
	public void setScheduleData(List<ScheduleData> mData) {
		scheduleData = mData;		        		
	}	
	/**
	 * Needs onCreateView to have run, since the time text and day buttons are used without null
	 * checks once a schedule matches. The stored schedule is found by comparing scheduleDataListId
	 * with each entry's timeStamp. Its time must be "HH:mm": "07:30" gives hour 7 from characters
	 * 0–1 and min 30 from characters 3–4.
	 */
	public void updateScreen() {
		if (scheduleSettingEhomeboxDeviceAdapter != null)
		{
			loading.setVisibility(View.INVISIBLE);
			scheduleSettingEhomeboxDeviceAdapter.updateData(mDeviceName, mDeviceStatus, mDeviceType, mDeviceID);
			scheduleSettingEhomeboxDeviceAdapter.notifyDataSetChanged();
		}
		if (scheduleData != null && scheduleDataListId.longValue() != 0L) {
			for (ScheduleData mData : scheduleData)
			{
	    		if (scheduleDataListId.longValue() == mData.timeStamp)
	    		{
	    			time_setting_text.setText(mData.time);
	    			hour = Integer.valueOf(mData.time.substring(0,2));
	    			min = Integer.valueOf(mData.time.substring(3,5));
	    			
	    			// repeatDay runs from index 0 for Sunday to index 6 for Saturday, the same
	    			// order getRepeatDayString writes. A '0' leaves that button as it is, so
	    			// "0100010" turns on Monday and Friday only.
	    			if (mData.repeatDay.charAt(0) == '1')
	    			{
	    				check_sunday.setSelected(true);	 
	    			}
					if (mData.repeatDay.charAt(1) == '1')
					{
						check_monday.setSelected(true);	 
					}
					if (mData.repeatDay.charAt(2) == '1')
					{
						check_tuesday.setSelected(true);	 
					}		
					if (mData.repeatDay.charAt(3) == '1')
					{
						check_wednesday.setSelected(true);	 
					}		
					if (mData.repeatDay.charAt(4) == '1')
					{
						check_thursday.setSelected(true);	 
					}		
					if (mData.repeatDay.charAt(5) == '1')
					{
						check_friday.setSelected(true);	 
					}		
					if (mData.repeatDay.charAt(6) == '1')
					{
						check_saturday.setSelected(true);	 
					}	
	        	}
	        }
		}
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {		
        super.onCreate(savedInstanceState);
        
        if(Debug) Log.e(TAG, "onCreate");      
    
        // Loaded here because onCreateView reads its strings through this field.
        resources = getActivity().getResources();        
    }

    @Override
	public void onResume() {
		super.onResume();
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  	
    	//Top Base
    	View mView = inflater.inflate(R.layout.schedule_setting_fragment, container, false);
    	mBase = (LinearLayout) mView.findViewById(R.id.base_schedulesetting);
    	// An empty listener still makes the base clickable, so taps on its blank area are consumed
    	// there rather than passing to views behind it.
    	mBase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
            }
        });  
    	
    	//HomeButton
    	mHomeButton = (ImageButton) mView.findViewById(R.id.homebutton_schedulesetting);
    	mHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
            	// The message carries only this id; setHandler must have been called before the
            	// first tap.
            	Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            }
        });  
       
        //EhomeBox title
    	mSmartHomeTitle = (TextView) mView.findViewById(R.id.ehomeboxtitle_schedulesetting);   	      	
    	mSmartHomeTitle.setText(resources.getString(R.string.smart_home));
    	
    	mTime = (TextView) mView.findViewById(R.id.timetext_schedulesetting);
    	mDate = (TextView) mView.findViewById(R.id.datetext_schedulesetting);
    	//loading
    	loading = (ProgressBar) mView.findViewById(R.id.loading_schedulesetting);  
    	
    	time_setting_text = (TextView) mView.findViewById(R.id.schedule_edit_time);
        time_setting_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The picker opens in 24-hour mode on the last chosen or loaded hour and min. The
            // chosen value updates the label and the adapter through setTimeText and becomes the
            // starting point for the next opening.
            TimePickerDialog time = new TimePickerDialog(getActivity(),
                                                         android.R.style.Theme_DeviceDefault_Light_Dialog,
                                                         new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    setTimeText(time_setting_text, hourOfDay, minute);
                    hour = hourOfDay;
                    min = minute;
                }
            }, hour, min, true);
            time.show();
            }
        });

        Button.OnClickListener selectListener = new Button.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Each day button acts as a toggle kept in its selected state, which
                // getRepeatDayString reads back; the adapter gets the new mask on every tap.
                button.setSelected(!button.isSelected());
                scheduleSettingEhomeboxDeviceAdapter.setRepeatString(getRepeatDayString());
            }
        };
        check_monday = (Button) mView.findViewById(R.id.check_monday);
        check_monday.setOnClickListener(selectListener);
        check_tuesday = (Button) mView.findViewById(R.id.check_tuesday);
        check_tuesday.setOnClickListener(selectListener);
        check_wednesday = (Button) mView.findViewById(R.id.check_wednesday);
        check_wednesday.setOnClickListener(selectListener);
        check_thursday = (Button) mView.findViewById(R.id.check_thursday);
        check_thursday.setOnClickListener(selectListener);
        check_friday = (Button) mView.findViewById(R.id.check_friday);
        check_friday.setOnClickListener(selectListener);
        check_saturday = (Button) mView.findViewById(R.id.check_saturday);
        check_saturday.setOnClickListener(selectListener);
        check_sunday = (Button) mView.findViewById(R.id.check_sunday);
        check_sunday.setOnClickListener(selectListener);
        all_select = (Button) mView.findViewById(R.id.all_select);
        all_select.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the day buttons this one only selects, so pressing it twice still gives
                // "1111111".
                check_sunday.setSelected(true);
                check_monday.setSelected(true);
                check_tuesday.setSelected(true);
                check_wednesday.setSelected(true);
                check_thursday.setSelected(true);
                check_friday.setSelected(true);
                check_saturday.setSelected(true);
                if (scheduleSettingEhomeboxDeviceAdapter != null) {
                    scheduleSettingEhomeboxDeviceAdapter.setRepeatString(getRepeatDayString());
                }
            }

        });
        mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener() {
		    @Override
		    public void OnTick(String AMPM, String mDateData) {
		    	mTime.setText(AMPM);
		        mDate.setText(mDateData);	
		    }	    	            
		});
		mTimeDateTicker.start();
		// The adapter takes the current lists and schedule data, plus the switch status and
		// schedule id set before the view was created; values changed afterwards reach it through
		// updateScreen or its own setters.
		scheduleSettingEhomeboxDeviceAdapter =  new ScheduleSettingEhomeboxDeviceAdapter(
                getActivity(), (MainActivity) getActivity(), mDeviceName, mDeviceStatus,
                mDeviceType, mDeviceID, scheduleData, mMainUIHandler);
        scheduleSettingEhomeboxDeviceAdapter.setWheaterAsLightSwitchStatus(mWheaterAsLightSwitchStatus);
        scheduleSettingEhomeboxDeviceAdapter.setScheduleDataListID(scheduleDataListId);
		deviceList = (ListView) mView.findViewById(R.id.schedulesetting_listview); 
		deviceList.setAdapter(scheduleSettingEhomeboxDeviceAdapter); 
    	return mView;
    }    
    
    /**
     * Rebuilds the time in zero-padded form: hour 8 and minute 5 give "8:5", which parses and
     * formats back as "08:05". If parsing fails, TimeText stays empty, so the label is cleared and
     * the adapter gets an empty time.
     */
    private void setTimeText(TextView timeText, int hourOfDay, int minute) {
        String DATE_FORMAT = "HH:mm";
        String timeString = String.valueOf(hourOfDay) +":"+String.valueOf(minute);
        SimpleDateFormat timeFormat = new SimpleDateFormat(DATE_FORMAT);
        String TimeText = "";
        try {
            Date date = timeFormat.parse(timeString);
            TimeText = timeFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        timeText.setText(TimeText);
        if (scheduleSettingEhomeboxDeviceAdapter != null) {
            scheduleSettingEhomeboxDeviceAdapter.setTime(TimeText);
        }
        // The picker dialog can bring the system bars back, so the full-screen flags are set again
        // after each pick.
        setFullScreen();
    }
        
	/**
	 * Pushes the new-item flag, the shown time and the current day mask into the adapter before it
	 * builds the command, so the command matches the screen even with no edits since loading.
	 * Returns whatever the adapter gives, null included; the spinner stays visible until
	 * receiveScheduleID or updateScreen hides it.
	 */
	public SocketCommand saveData()
	{		
		scheduleSettingEhomeboxDeviceAdapter.setAddNewItem(addNewItem);	
		scheduleSettingEhomeboxDeviceAdapter.setTime(time_setting_text.getText().toString());
		scheduleSettingEhomeboxDeviceAdapter.setRepeatString(getRepeatDayString());
		loading.setVisibility(View.VISIBLE);	
		saveScheduleSocketCommand = scheduleSettingEhomeboxDeviceAdapter.saveData();
		if (saveScheduleSocketCommand != null)
			return saveScheduleSocketCommand;
		else return null;
	}
	/**
	 * Reply to a save: hides the spinner and hands the returned id and JSON array to the adapter.
	 */
	public void receiveScheduleID(long mData, JSONArray mJSONArray)
	{
		loading.setVisibility(View.INVISIBLE);	
		scheduleSettingEhomeboxDeviceAdapter.receiveScheduleID(mData, mJSONArray);	   				
	}
	/**
	 * Shows the spinner and leaves the delete itself to the adapter.
	 */
	public void deleteData()
	{			
		loading.setVisibility(View.VISIBLE);	
		scheduleSettingEhomeboxDeviceAdapter.deleteData();		
	}
	
	 public void setFullScreen()
	 {
	     // Content is laid out full screen and both system bars are hidden; with the sticky
	     // immersive flag they show only briefly after a swipe from the screen edge.
	     int mUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                 | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                 | View.SYSTEM_UI_FLAG_FULLSCREEN;
	     getActivity().getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
	 }

    /**
     * Builds a seven-character mask, Sunday first, with '1' for each selected day: Monday and
     * Friday give "0100010". updateScreen reads stored masks in the same order.
     */
    private String getRepeatDayString() {
        String repeatString = "";
        if (check_sunday.isSelected())
            repeatString += "1";
        else
            repeatString += "0";
        if (check_monday.isSelected())
            repeatString += "1";
        else
            repeatString += "0";
        if (check_tuesday.isSelected())
            repeatString += "1";
        else
            repeatString += "0";
        if (check_wednesday.isSelected())
            repeatString += "1";
        else
            repeatString += "0";
        if (check_thursday.isSelected())
            repeatString += "1";
        else
            repeatString += "0";
        if (check_friday.isSelected())
            repeatString += "1";
        else
            repeatString += "0";
        if (check_saturday.isSelected())
            repeatString += "1";
        else
            repeatString += "0";
        return repeatString;
    }

    /** The clock ticks started in onCreateView stop with the view. */
    private TimeDateHandler mTimeDateTicker;

    @Override
    public void onDestroyView() {
        // The ticker is null if no view was ever created.
        if (mTimeDateTicker != null) mTimeDateTicker.stop();
        super.onDestroyView();
    }
}
