/*
 * Shows the smart home screen: a clock, a loading spinner and a device list fed by sixteen lists
 * that the owner hands in through setters. The lists are kept here and passed together to the list
 * adapter, once when the view is created and again on each updateScreen call, which also hides the
 * spinner. The main UI handler must be set before onCreateView, because the adapter receives it at
 * construction; the home button also posts to it. The clock listener starts with the view and is
 * stopped in onDestroyView.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class SmartHomeFragment extends Fragment {
    private final String TAG = "SmartHomeFragment";
    private boolean Debug = false;

    private SmartHomeAdapter smartHomeAdapter;
    /**
     * Device data, one list per attribute, with open and close times and enable flags for three
     * schedules; the setters replace these references, and the adapter receives them in this same
     * order.
     */
    ArrayList<String> mDeviceName = new ArrayList<String>();
    ArrayList<Integer> mDeviceStatus = new ArrayList<Integer>();
    ArrayList<Integer> mDeviceType = new ArrayList<Integer>();
    ArrayList<String> mDeviceID = new ArrayList<String>();
    ArrayList<String> mDeviceOpenTime1 = new ArrayList<String>();
    ArrayList<Integer> mDeviceOpenEnable1 = new ArrayList<Integer>();
    ArrayList<String> mDeviceCloseTime1 = new ArrayList<String>();
    ArrayList<Integer> mDeviceCloseEnable1 = new ArrayList<Integer>();
    ArrayList<String> mDeviceOpenTime2 = new ArrayList<String>();
    ArrayList<Integer> mDeviceOpenEnable2 = new ArrayList<Integer>();
    ArrayList<String> mDeviceCloseTime2 = new ArrayList<String>();
    ArrayList<Integer> mDeviceCloseEnable2 = new ArrayList<Integer>();
    ArrayList<String> mDeviceOpenTime3 = new ArrayList<String>();
    ArrayList<Integer> mDeviceOpenEnable3 = new ArrayList<Integer>();
    ArrayList<String> mDeviceCloseTime3 = new ArrayList<String>();
    ArrayList<Integer> mDeviceCloseEnable3 = new ArrayList<Integer>();

    private LinearLayout mBase;
    private ImageButton mHomeButton;
    private TextView mTime;
    private TextView mDate;
    private TextView mSmartHomeTitle;
    private ListView deviceList;
    private ProgressBar loading;
    Resources resources;
    private Handler mMainUIHandler;

    /**
     * Stores the handler that the home button posts to and that onCreateView hands to the adapter,
     * so it should be set before the view is created.
     */
    public void setHandler(Handler mainUIHandler) {
        mMainUIHandler = mainUIHandler;
    }

    /**
     * Each setter swaps in the caller's list reference; the change reaches the screen only on the
     * next updateScreen, or at onCreateView if the view does not exist yet.
     */
    public void setDeviceName(ArrayList<String> deviceName) {
        mDeviceName = deviceName;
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

    public void setDeviceOpenTime1(ArrayList<String> openTime) {
        mDeviceOpenTime1 = openTime;
    }

    public void setDeviceOpenEnable1(ArrayList<Integer> openEnable) {
        mDeviceOpenEnable1 = openEnable;
    }

    public void setDeviceCloseTime1(ArrayList<String> closeTime) {
        mDeviceCloseTime1 = closeTime;
    }

    public void setDeviceCloseEnable1(ArrayList<Integer> closeEnable) {
        mDeviceCloseEnable1 = closeEnable;
    }

    public void setDeviceOpenTime2(ArrayList<String> openTime) {
        mDeviceOpenTime2 = openTime;
    }

    public void setDeviceOpenEnable2(ArrayList<Integer> openEnable) {
        mDeviceOpenEnable2 = openEnable;
    }

    public void setDeviceCloseTime2(ArrayList<String> closeTime) {
        mDeviceCloseTime2 = closeTime;
    }

    public void setDeviceCloseEnable2(ArrayList<Integer> closeEnable) {
        mDeviceCloseEnable2 = closeEnable;
    }

    public void setDeviceOpenTime3(ArrayList<String> openTime) {
        mDeviceOpenTime3 = openTime;
    }

    public void setDeviceOpenEnable3(ArrayList<Integer> openEnable) {
        mDeviceOpenEnable3 = openEnable;
    }

    public void setDeviceCloseTime3(ArrayList<String> closeTime) {
        mDeviceCloseTime3 = closeTime;
    }

    public void setDeviceCloseEnable3(ArrayList<Integer> closeEnable) {
        mDeviceCloseEnable3 = closeEnable;
    }

    public void updateScreen() {
        // The adapter exists only after onCreateView, so data set earlier waits in the fields and
        // goes into the adapter's constructor instead of being applied here.
        if (null != smartHomeAdapter) {
            // update loading
            loading.setVisibility(View.INVISIBLE);
            // update list
            smartHomeAdapter.updateData(mDeviceName, mDeviceStatus, mDeviceType, mDeviceID, mDeviceOpenTime1, mDeviceOpenEnable1, mDeviceCloseTime1, mDeviceCloseEnable1, mDeviceOpenTime2, mDeviceOpenEnable2, mDeviceCloseTime2, mDeviceCloseEnable2, mDeviceOpenTime3, mDeviceOpenEnable3, mDeviceCloseTime3, mDeviceCloseEnable3);
            // Makes the list re-bind its rows against the lists just passed in.
            smartHomeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Debug) Log.e(TAG, "onCreate");
        // Read here because onCreate runs before onCreateView, where the title string is looked
        // up.
        resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.smart_home_fragment, container, false);
        mBase = (LinearLayout) layout.findViewById(R.id.base_smarthome);
        // An empty listener makes the base view clickable, so taps on blank areas are consumed by
        // it instead of reaching views behind the fragment.
        mBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mHomeButton = (ImageButton) layout.findViewById(R.id.homebutton_smarthome);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts a message whose what is the Home_Button ordinal; mMainUIHandler is read at
                // click time, so a handler set after the view was built is still used.
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            }
        });

        mTime = (TextView) layout.findViewById(R.id.timetext_smarthome);
        mDate = (TextView) layout.findViewById(R.id.datetext_smarthome);

        mSmartHomeTitle = (TextView) layout.findViewById(R.id.smarthometitle_smarthome);
        mSmartHomeTitle.setText(resources.getString(R.string.smart_home));

        loading = (ProgressBar) layout.findViewById(R.id.loading_smarthome);

        TimeDateHandler.TimeDateTickListener myTimeDateTick = new TimeDateHandler.TimeDateTickListener() {
            @Override
            public void OnTick(String time, String date) {
                mTime.setText(time);
                mDate.setText(date);
            }
        };
        // start returns the handler object, which is kept so onDestroyView can stop the ticks;
        // each tick writes the time and date strings into the two text views.
        mTimeDateTicker = (new TimeDateHandler(getActivity(), myTimeDateTick)).start();

        // create adapter and give default value
        smartHomeAdapter = new SmartHomeAdapter(getActivity(), mDeviceName, mDeviceStatus, mDeviceType, mDeviceID, mDeviceOpenTime1, mDeviceOpenEnable1, mDeviceCloseTime1, mDeviceCloseEnable1, mDeviceOpenTime2, mDeviceOpenEnable2, mDeviceCloseTime2, mDeviceCloseEnable2, mDeviceOpenTime3, mDeviceOpenEnable3, mDeviceCloseTime3, mDeviceCloseEnable3, mMainUIHandler);
        //update device list
        deviceList = (ListView) layout.findViewById(R.id.smarthome_listview);
        deviceList.setAdapter(smartHomeAdapter);

        return layout;
    }

    /** The clock ticks started in onCreateView stop with the view. */
    private TimeDateHandler mTimeDateTicker;

    @Override
    public void onDestroyView() {
        // Stopping here ends the ticks before the view hierarchy is torn down, so OnTick no longer
        // writes into its text views.
        if (mTimeDateTicker != null) mTimeDateTicker.stop();
        super.onDestroyView();
    }
}
