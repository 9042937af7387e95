/*
 * Drives a list of e-home box devices for editing one schedule, with one light or curtain button
 * per row whose tapped status lives in mTempDeviceStatus. updateData loads the device lists. When
 * setScheduleDataListID gave a schedule timestamp, it copies that schedule's stored statuses onto
 * matching rows; otherwise it resets every row. saveData builds the command to send and deleteData
 * asks the main UI handler to delete; both first record which device IDs await confirmation, and
 * receiveScheduleID ticks them off as replies arrive. A once-per-second runnable then shows a
 * non-cancelable result dialog, either once nothing is pending or after a timeout, and its confirm
 * button sends the main UI back to the schedule manager page.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSettingEhomeboxDeviceAdapter extends BaseAdapter {
    private final String TAG = "ScheduleDeviceAdapter";

    private final boolean Debug = false;
    private static final String WATER_HEATER_DO = "DO4";
    LayoutInflater inflater;
    ViewHolder viewHolder;
    JSONObject jObj;
    private ArrayList<String> mDeviceName;
    private ArrayList<Integer> mDeviceStatus;
    /**
     * Per-row status ordinals that taps edit and that getView, saveData and deleteData read. After
     * updateData it is the very list passed in as mDeviceStatus, so edits here also change the
     * caller's list.
     */
    private ArrayList<Integer> mTempDeviceStatus = new ArrayList<>();
    private ArrayList<Integer> mDeviceType;
    private ArrayList<String> mDeviceID;
    private Context context;
    private Resources resources;
    GregorianCalendar calendar = new GregorianCalendar();
    TimePickerDialog openTimePicker;
    TimePickerDialog closeTimePicker;
    /**
     * Row count that getCount reports, taken from the device-ID list size in the constructor and
     * in updateData.
     */
    private int activeCount;
    private Handler mMainUIHandler;
    /**
     * Timestamp of the schedule being edited, matched against ScheduleData.timeStamp in
     * updateData; 0 means a new schedule with no stored statuses.
     */
    private Long scheduleDataListId = 0L;
    private List<ScheduleData> scheduleList;
    private String repeatDay = null;
    private String time = null;
    private ScheduleData scheduleData;
    private Runnable showResultRunnable;
    private boolean addNewItem;
    /**
     * Timestamp of the last save or delete; receiveScheduleID ignores replies that carry any other
     * timestamp.
     */
    private long saveTimeStamp;
    /**
     * Device IDs still waiting for the box to confirm; the polling runnable stops waiting as soon
     * as this becomes empty.
     */
    private List<String> saveSchedueIDList = new ArrayList<>();
    private Set<String> saveSuccessSchedueleIDSet = new HashSet<>();// 下載成功的ID
    private Activity myActivity;
    private Dialog myDialog;
    public Set<SceneDataManager.EHomeDevice> eHomeDeviceHashSet = new HashSet<>();
    private SceneDataManager sceneDataManager = SceneDataManager.getInstance();
    private List<SceneDataManager.EHomeDevice> eHomeDevices = new ArrayList<>();
    private String mWheaterAsLightSwitchStatus;
    private SceneDataManager.SceneData sceneData;
    /**
     * Created with the adapter, so it posts to the looper of the constructing thread; both polling
     * runnables run on it.
     */
    private Handler showResultHandler = new Handler();

    public ScheduleSettingEhomeboxDeviceAdapter() {
        mDeviceName = null;
        mDeviceStatus = null;
        mDeviceType = null;
        mDeviceID = null;
    }

    public ScheduleSettingEhomeboxDeviceAdapter(Context context, Activity myActivity, ArrayList<String> mDeviceName, ArrayList<Integer> mDeviceStatus,
            ArrayList<Integer> mDeviceType, ArrayList<String> mDeviceID, List<ScheduleData> scheduleList, Handler mMainUIHandler) {
        this.context = context;
        this.myActivity = myActivity;
        this.mDeviceName = mDeviceName;
        this.mDeviceStatus = mDeviceStatus;
        this.mDeviceType = mDeviceType;
        this.mDeviceID = mDeviceID;
        this.scheduleList = scheduleList;
        this.mMainUIHandler = mMainUIHandler;
        this.resources = context.getResources();

        inflater = LayoutInflater.from(this.context);
        activeCount = this.mDeviceID.size();
    }

    public void setAddNewItem(boolean addNewItem) {
        this.addNewItem = addNewItem;
    }

    public void updateData(ArrayList<String> mDeviceName, ArrayList<Integer> mDeviceStatus, ArrayList<Integer> mDeviceType, ArrayList<String> mDeviceID) {
        this.mDeviceName = mDeviceName;
        this.mDeviceStatus = mDeviceStatus;
        this.mDeviceType = mDeviceType;
        this.mDeviceID = mDeviceID;
        // From here mTempDeviceStatus and mDeviceStatus are one list, so the stored or reset
        // statuses below overwrite the caller's statuses too.
        mTempDeviceStatus = mDeviceStatus;
        // setScheduleDataListID must be called before updateData for an existing schedule to be
        // picked; if no timestamp matches, scheduleData keeps whatever it held before.
        if (scheduleDataListId != 0) {
            for (ScheduleData scheduleData : scheduleList) {
                if (scheduleData.timeStamp == scheduleDataListId)
                    this.scheduleData = scheduleData;
            }
            for (ScheduleData.ScheduleDeviceData scheduleDeviceData : scheduleData.scheduleDeviceDataList) {
                try {
                    // indexOf returns -1 for a stored device ID that is not in the current list,
                    // so set(-1, ...) throws and the catch skips that device; e.g. IDs [A,B] with
                    // stored entries for B and C update only row 1.
                    mTempDeviceStatus.set(mDeviceID.indexOf(scheduleDeviceData.id), scheduleDeviceData.status.ordinal());
                } catch (IndexOutOfBoundsException e) {

                }
            }
        } else {
            for (int i = 0; i < mDeviceStatus.size(); i++) {
                // A new schedule starts every row at ordinal 0, the first STATUS constant.
                mTempDeviceStatus.set(i, 0);
            }
        }
        activeCount = this.mDeviceID.size();
    }
    public void setWheaterAsLightSwitchStatus(String WheaterAsLightSwitchStatus){
        this.mWheaterAsLightSwitchStatus = WheaterAsLightSwitchStatus;
    }

    @Override
    public Object getItem(int location) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return activeCount;
    }

    public void setScheduleDataListID(Long id) {
        this.scheduleDataListId = id;
    }

    public void setRepeatString(String repeatString) {
        this.repeatDay = repeatString;
    }

    public void setTime(String time) {
        this.time = time;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView already carries its ViewHolder in its tag, so only new views run
        // the findViewById and sizing work.
        viewHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_scene_setting_device, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.base = (LinearLayout) convertView.findViewById(R.id.base_scene_setting_device_list);
            viewHolder.pageTopLayout = (RelativeLayout) convertView.findViewById(R.id.scene_setting_pageTop);
            ViewGroup.LayoutParams lp;
            lp = viewHolder.base.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Each row is 40% of the screen height and its button a square 35% of that; e.g.
            // ScreenHeight 2000 gives an 800 px row and a 280 by 280 px button.
            lp.height = (int) (UIComm.ScreenHeight * 0.4);
            viewHolder.base.requestLayout();

            viewHolder.deviceImageButton = (ImageButton) convertView.findViewById(R.id.switch_scene_setting_device_list);
            RelativeLayout.LayoutParams switchlp;
            switchlp =
                    new RelativeLayout.LayoutParams((int) (UIComm.ScreenHeight * 0.4 * 0.35), (int) (UIComm.ScreenHeight * 0.4 * 0.35));
            switchlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            viewHolder.deviceImageButton.setLayoutParams(switchlp);
            viewHolder.deviceName = (TextView) convertView.findViewById(R.id.devicename_scene_setting_device_list);
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams((int) (UIComm.ScreenHeight * 0.4 * 0.35), (int) (UIComm.ScreenHeight * 0.4 * 0.35));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The row position goes into the button's tag so the one shared click listener can tell
        // which row was tapped.
        viewHolder.deviceImageButton.setTag(position);
        if (mDeviceID.size() > 0) {
            // Types compare against EHOMEDeviceType ordinals because mDeviceType holds plain
            // integers.
            if (mDeviceType.get(position).equals(SocketCommand.EHOMEDeviceType.LIGHT.ordinal())) {
                viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_control_noactive);
                // For lights, UNKNOWN shows the inactive image, ON the lit image, and any other
                // value the off image.
                if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.UNKNOWN.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_control_noactive);
                } else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_on);
                } else {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_off);
                }
                viewHolder.deviceImageButton.setOnClickListener(lightClickListener);
                viewHolder.deviceName.setText(mDeviceName.get(position));
                viewHolder.deviceName.setTextSize(20);
            } else if (mDeviceType.get(position).equals(SocketCommand.EHOMEDeviceType.Curtain.ordinal())) {
                viewHolder.deviceImageButton.setBackgroundResource(R.drawable.curtain_control_noactive);
                // For curtains only UNKNOWN, ON and OFF change the image; any other value keeps
                // the inactive image set just above.
                if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.UNKNOWN.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.curtain_control_noactive);
                } else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.curtain_control_open);
                } else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.OFF.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.curtain_control_close);
                }
                viewHolder.deviceImageButton.setOnClickListener(lightClickListener);
                viewHolder.deviceName.setText(mDeviceName.get(position));
                viewHolder.deviceName.setTextSize(20);
            } else {
                // Rows of other types clear the image, listener and name, since a recycled view
                // may still hold a light or curtain row's settings.
                viewHolder.deviceImageButton.setBackgroundResource(0);
                viewHolder.deviceImageButton.setOnClickListener(null);
                viewHolder.deviceName.setText("");
            }
        }
        return convertView;
    }

    // Cycles the device status: UNKNOWN -> ON -> OFF -> UNKNOWN
    private View.OnClickListener lightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in getView gives the row; lights and curtains both use this listener and
            // so share the same cycle.
            int position = (Integer) v.getTag();
            if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.UNKNOWN.ordinal())) {

                mTempDeviceStatus.set(position, SocketCommand.STATUS.ON.ordinal());
            } else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal())) {

                mTempDeviceStatus.set(position, SocketCommand.STATUS.OFF.ordinal());
            } else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.OFF.ordinal())) {

                mTempDeviceStatus.set(position, SocketCommand.STATUS.UNKNOWN.ordinal());
            }
            // Redraws the rows so the tapped button shows its new image.
            notifyDataSetChanged();
        }
    };

    static class ViewHolder {
        LinearLayout base;
        RelativeLayout pageTopLayout;
        ImageButton deviceImageButton;
        TextView deviceName;
    }

    /**
     * Returns a SET_EHOME_SCHEDULE command built from the current rows; the caller sends it.
     * Before returning it resets the confirmation state and starts the polling runnable that shows
     * the result.
     */
    public SocketCommand saveData() {
        saveSchedueIDList.clear();// 先清空儲存ID的List
        saveSuccessSchedueleIDSet.clear();// 先清空下載成功的ID
        eHomeDevices.clear();
        for (int i = 0; i < mDeviceID.size(); i++) {
            // The stored integers turn back into enums by ordinal, so every type and status value
            // must be a valid ordinal of its enum.
            eHomeDevices.add(new SceneDataManager.EHomeDevice(mDeviceID.get(i), mDeviceName.get(i),
                    SocketCommand.EHOMEDeviceType.values()[mDeviceType.get(i)], SocketCommand.STATUS.values()[mTempDeviceStatus.get(i)]));
        }
        SocketCommand msg = new SocketCommand();
        msg.command = SocketCommand.CommandCode.SET_EHOME_SCHEDULE;
        if (scheduleData != null) {
            msg.timeStamp = scheduleData.timeStamp;// 如果是修改原本有的List，要使用原本的timeStamp
        } else {
            // A new schedule gets the current time in seconds as its timestamp.
            msg.timeStamp = System.currentTimeMillis() / 1000;
        }
        msg.time = time;
        msg.repeatDay = repeatDay;
        JSONArray ID_JSONArray = new JSONArray();
        for (SceneDataManager.EHomeDevice eHomeDevice : eHomeDevices) {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("ID", eHomeDevice.id);
                object.put("Status", eHomeDevice.status.ordinal());
                ID_JSONArray.put(object);
                // Only IDs that made it into the JSON array count as pending, so a device whose
                // entry failed to build never shows as failed.
                saveSchedueIDList.add(eHomeDevice.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        msg.EHomeBoxStatus = ID_JSONArray;
        // Replies to this save are matched by this timestamp in receiveScheduleID.
        saveTimeStamp = msg.timeStamp;
        showResultRunnable = new Runnable() {
            int timeout = 0;

            @Override
            public void run() {
                // The next tick is posted before the check, and removeCallbacks cancels it once
                // the dialog is shown, so the dialog appears only once.
                showResultHandler.postDelayed(showResultRunnable, 1000);
                // The first run comes 1 s after saving with timeout 0, so timeout reaches 10 on
                // the 11th run, about 11 s in, if some IDs stay unconfirmed.
                if (saveSchedueIDList.size() == 0 || timeout == 10) {
                    showResultDialog(context.getResources().getString(R.string.save));
                    showResultHandler.removeCallbacks(showResultRunnable);
                }
                timeout++;
            }
        };
        showResultHandler.postDelayed(showResultRunnable, 1000);
        return msg;
    }

    /**
     * Confirms device IDs for the current save or delete; replies whose timestamp differs from
     * saveTimeStamp are dropped.
     */
    public void receiveScheduleID(long timeStamp, JSONArray array) {
        if (saveTimeStamp == timeStamp) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject object = array.getJSONObject(i);
                    // Moving the ID from the pending list to the success set is what lets the
                    // polling runnable finish early.
                    saveSchedueIDList.remove(object.getString("ID"));// 接收到的時候要移除
                    saveSuccessSchedueleIDSet.add(object.getString("ID"));// 接收到下載成功ID的時候要儲存
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * IDs still pending are listed as failures and confirmed IDs as successes, with names looked
     * up in eHomeDevices.
     */
    private void showResultDialog(String title) {
        List<ScheduleResultData> scheduleResultDataList = new ArrayList<>();
        for (String id : saveSchedueIDList) {
            scheduleResultDataList.add(new ScheduleResultData(getEHomeDeivceName(id), false));
        }
        for (String id : saveSuccessSchedueleIDSet) {
            scheduleResultDataList.add(new ScheduleResultData(getEHomeDeivceName(id), true));
        }
        final View myView = myActivity.getLayoutInflater().inflate(R.layout.schedule_result_notification, null);
        TextView myTextView = (TextView) myView.findViewById(R.id.title);
        myTextView.setText(title);
        ListView listView = (ListView) myView.findViewById(R.id.list);
        listView.setAdapter(new ListAdapter(myActivity, scheduleResultDataList));

        // Building and showing the Dialog runs on the activity's UI thread.
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                myDialog = new Dialog(myActivity, R.style.LowBatteryDialogFragment);
                Window window = myDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                myDialog.setContentView(myView);
                myDialog.setCancelable(false);
                ImageView imageView_confirm = (ImageView) myView.findViewById(R.id.low_battery_notification_confirm);
                imageView_confirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                        // After the user confirms, the main UI handler is told to show the
                        // schedule manager page.
                        Message.obtain(mMainUIHandler, UIComm.FragmentID.ScheduleManager_page.ordinal()).sendToTarget();
                    }
                });
                myDialog.show();
            }
        });
    }

    /**
     * Linear search by ID; an ID not in eHomeDevices, such as a stored schedule device that is no
     * longer listed, gets an empty name.
     */
    private String getEHomeDeivceName(String id) {
        for (int i = 0; i < eHomeDevices.size(); i++) {
            if (eHomeDevices.get(i).id.equals(id)) {
                return eHomeDevices.get(i).name;
            }
        }
        return "";
    }

    /**
     * Does nothing unless updateData found a stored schedule. The pending IDs come from that
     * schedule's stored devices, not from the current rows.
     */
    public void deleteData() {
        if (scheduleData != null) {
            saveSchedueIDList.clear();// 先清空儲存ID的List
            saveSuccessSchedueleIDSet.clear();// 先清空儲存已刪除ID的Set
            eHomeDevices.clear();
            for (int i = 0; i < mDeviceID.size(); i++) {
                eHomeDevices.add(new SceneDataManager.EHomeDevice(mDeviceID.get(i), mDeviceName.get(i),
                        SocketCommand.EHOMEDeviceType.values()[mDeviceType.get(i)], SocketCommand.STATUS.values()[mTempDeviceStatus.get(i)]));
            }
            for (ScheduleData.ScheduleDeviceData scheduleDeviceData : scheduleData.scheduleDeviceDataList) {
                saveSchedueIDList.add(scheduleDeviceData.id);
            }
            saveTimeStamp = scheduleData.timeStamp;
            // The main UI handler performs the delete and gets the schedule timestamp as the
            // message object.
            Message.obtain(mMainUIHandler, UIComm.FragmentID.DeleteEhomeSchedule.ordinal(), scheduleData.timeStamp).sendToTarget();
            // Uses the same 1 s polling and 10-tick timeout as saveData, but titles the dialog
            // with the delete string.
            showResultRunnable = new Runnable() {
                int timeout = 0;

                @Override
                public void run() {
                    showResultHandler.postDelayed(showResultRunnable, 1000);
                    if (saveSchedueIDList.size() == 0 || timeout == 10) {
                        showResultDialog(context.getResources().getString(R.string.scenario_delete));
                        showResultHandler.removeCallbacks(showResultRunnable);
                    }
                    timeout++;
                }
            };
            showResultHandler.postDelayed(showResultRunnable, 1000);
        }
    }

    /**
     * One result row: a device name and whether the box confirmed it.
     */
    public class ScheduleResultData {
        String name;
        boolean result;

        public ScheduleResultData(String name, boolean result) {
            this.name = name;
            this.result = result;
        }
    }

    /**
     * Fills the result dialog's list with one name and result label per device.
     */
    public class ListAdapter extends BaseAdapter {
        List<ScheduleResultData> scheduleResultDataList;
        private LayoutInflater mLayInf;

        public ListAdapter(Context context, List<ScheduleResultData> scheduleResultDataList) {
            mLayInf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.scheduleResultDataList = scheduleResultDataList;
        }

        @Override
        public int getCount() {
            return scheduleResultDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return scheduleResultDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = mLayInf.inflate(R.layout.schedule_result_item, parent, false);
            }
            TextView textView_name = (TextView) convertView.findViewById(R.id.name);
            TextView textView_result = (TextView) convertView.findViewById(R.id.result);
            textView_name.setText(scheduleResultDataList.get(position).name);
            if (scheduleResultDataList.get(position).result) {
                textView_result.setText(R.string.result_success);
                // Success and failure get different colors from the outer adapter's context.
                textView_result.setTextColor(context.getResources().getColor(R.color.settingitem_status));
            } else {
                textView_result.setText(R.string.result_failure);
                textView_result.setTextColor(context.getResources().getColor(R.color.settingitem_status_off));
            }

            return convertView;
        }
    }
}
