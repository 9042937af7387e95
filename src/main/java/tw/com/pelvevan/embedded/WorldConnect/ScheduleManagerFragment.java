/*
 * Shows the schedule list with a live clock and a home button. On each resume it empties the
 * shared list, redraws the grid and asks the main UI handler for schedules (GetEhomeBoxSchedule);
 * the reply is expected through update, which merges entries by timestamp, hides the spinner,
 * sorts the list and redraws. The handler and system status are handed to the adapter in
 * onCreateView, so setHandler and setSystemStatus must be called before the view is created.
 * onResume and update use views and the adapter created in onCreateView. The clock ticker starts
 * with the view and stops in onDestroyView.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class ScheduleManagerFragment extends Fragment {
    private final String TAG = "ScenarioManagerFragment";
    private boolean Debug = false;

    private MainActivity mActivity;
    private Handler mMainUIHandler;

    Resources resources;
    ArrayList<String> mSceneName = new ArrayList<String>();
    ArrayList<Integer> mDeviceStatus = new ArrayList<Integer>();
    ArrayList<Integer> mDeviceType = new ArrayList<Integer>();
    ArrayList<String> mDeviceID = new ArrayList<String>();

    private ScheduleListAdapter scheduleListAdapter;

    private LinearLayout mBase;
    private TextView mTime;
    private TextView mDate;
    private TextView mSmartHomeTitle;
    private ProgressBar loading;
    private ImageButton mHomeButton;
    private GridView scheduleGridView;
    JSONObject jObj;

    private static final String WATER_HEATER_DO = "DO4";
    private String mWheaterAsLightSwitchStatus;
    private SystemStatus systemStatus;

    private List<ScheduleData> dataList;

    public ScheduleManagerFragment() {; };

    public void setHandler(Handler handler) {
        mMainUIHandler = handler;
    }

    public void setDeviceName(ArrayList<String> deviceName) {
        mSceneName = deviceName;
    }

    public void setDeviceStatus(ArrayList<Integer> deviceStatus) {
        mDeviceStatus = deviceStatus;
    }

    public void setDeviceType(ArrayList<Integer> deviceType) {
        mDeviceType = deviceType;
    }

    public void setDeviceID(ArrayList<String> deviceID) {
        mDeviceID = deviceID;
    }

    public void setWheaterAsLightSwitchStatus(String status){
        mWheaterAsLightSwitchStatus = status;
    }

    public void setSystemStatus(SystemStatus sm)
    {
        systemStatus = sm;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Debug) Log.e(TAG, "onCreate");
        mActivity = (MainActivity) getActivity();
        resources = mActivity.getResources();
        
        // The list is created once and handed to the adapter in onCreateView. Later clear, add and
        // sort calls change what the grid shows as soon as the adapter is notified.
        dataList = new ArrayList<ScheduleData>();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");
        // Clearing first makes update rebuild the list from the fresh reply instead of merging
        // into stale entries. The adapter already exists here because onCreateView runs before
        // onResume.
        dataList.clear();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scheduleListAdapter.notifyDataSetChanged();
            }
        });
        // Asks the handler to fetch the schedules; the result comes back later through update.
        Message.obtain(mMainUIHandler,UIComm.FragmentID.GetEhomeBoxSchedule.ordinal()).sendToTarget();
    }
    
    /**
     * Each element must have a long TimeStamp, a Time and a RepeatDay string, and an
     * EHomeBoxStatus array. If a key is missing, the JSONException is caught for that element
     * only, so that entry is skipped and the rest are still read.
     */
    public void update(JSONArray jsonArray)
    {
        for(int i=0; i<jsonArray.length(); i++)
        {
            try {
                JSONObject sch = jsonArray.getJSONObject(i);
                ScheduleData data = new ScheduleData(sch.getLong("TimeStamp"),
                        sch.getString("Time"), sch.getString("RepeatDay"), sch.getJSONArray("EHomeBoxStatus"));

                // If an existing entry has the same timeStamp, its time and repeatDay are
                // overwritten and its device entries are appended rather than replaced. The
                // incoming copy is then dropped. Repeated updates for one timestamp between
                // resumes therefore add up device entries.
                boolean added = true;
                for(int j=0; j<dataList.size(); j++) {
                    if(dataList.get(j).timeStamp == data.timeStamp){
                        dataList.get(j).time = data.time;
                        dataList.get(j).repeatDay = data.repeatDay;
                        dataList.get(j).scheduleDeviceDataList.addAll(data.scheduleDeviceDataList);
                        added = false;
                    }
                }
                if(added){
                    dataList.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        if(dataList != null) {
            // The spinner is hidden once a reply has been handled, even when the reply held no
            // entries.
            loading.setVisibility(View.INVISIBLE);
        }
        // Sorts oldest timestamp first, so entries with timestamps 200 and 100 are shown as 100,
        // 200.
        Collections.sort(dataList, new ScheduleComparator());
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scheduleListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_manager_fragment,
                container, false);
        
        mBase = (LinearLayout) view.findViewById(R.id.base_schedule);
        mBase.setOnClickListener(new View.OnClickListener() { // Empty listener: clicks on the base do nothing
                    public void onClick(View view) {
                    }
                });

        mHomeButton = (ImageButton) view.findViewById(R.id.homebutton_schedule);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal())
                        .sendToTarget();
            }
        });
        mTime = (TextView) view.findViewById(R.id.timetext_schedule);
        mDate = (TextView) view.findViewById(R.id.datetext_schedule);

        mSmartHomeTitle = (TextView) view.findViewById(R.id.ehomeboxtitle_schedule);
        mSmartHomeTitle.setText(resources.getString(R.string.smart_home));

        loading = (ProgressBar) view.findViewById(R.id.loading_schedule);

        scheduleGridView = (GridView) view.findViewById(R.id.schedule_view);
        
        // The adapter gets the same list instance, plus the handler and system status as they
        // stand at this moment.
        scheduleListAdapter = new ScheduleListAdapter(getActivity(), dataList);
        scheduleListAdapter.setHandler(mMainUIHandler);
        scheduleListAdapter.setSystemStatus(systemStatus);
        scheduleGridView.setAdapter(scheduleListAdapter);

        // Each tick writes the formatted time and date into the two header views. The ticker is
        // kept so onDestroyView can stop it.
        mTimeDateTicker = new TimeDateHandler(getActivity(),
                new TimeDateHandler.TimeDateTickListener() {
                    @Override
                    public void OnTick(String time, String date) {
                        mTime.setText(time);
                        mDate.setText(date);
                    }
                });
        mTimeDateTicker.start();

        setFullScreen();
        
        return view;
    }

    /**
     * Asks for immersive sticky mode: the status and navigation bars are hidden, and the layout is
     * drawn as if they were absent. Because it runs on every view creation, the mode is applied
     * again when the fragment comes back.
     */
    public void setFullScreen() {
        getActivity()
                .getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    
    /**
     * Returns -1 when the left timestamp is smaller and 1 otherwise, which gives ascending order.
     */
    class ScheduleComparator implements Comparator<ScheduleData>
    {
        @Override
        public int compare(ScheduleData lhs, ScheduleData rhs) {
             if(lhs.timeStamp<rhs.timeStamp)
                 return -1;
             else
                 return 1;
        } 
    }

    /** The clock ticks started in onCreateView stop with the view. */
    private TimeDateHandler mTimeDateTicker;

    @Override
    public void onDestroyView() {
        // The ticker is stopped before the view is torn down so its ticks no longer write into the
        // removed text views. The null check covers a view that was never created.
        if (mTimeDateTicker != null) mTimeDateTicker.stop();
        super.onDestroyView();
    }
}
