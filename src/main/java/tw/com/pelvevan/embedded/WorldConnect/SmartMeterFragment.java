/*
 * Shows smart meter readings and one on/off switch, along with a clock and a loading spinner.
 * setSmartMeterInfo splits an incoming JSON object: keys whose value is ON or OFF fill the switch
 * name and status views, and the rest become name and value pairs for the list. updateScreen then
 * hides the spinner, refreshes the adapter and shows the stored message as the update time. The
 * switch button sends the XMPP service a command chosen from the status text on screen, and the
 * clock started with the view stops in onDestroyView.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class SmartMeterFragment extends Fragment {
    private final String TAG = "SmartMeterFragment";
    private boolean Debug = false;

    private SmartMeterAdapter smartMeterAdapter;
    /**
     * Shared with the adapter by reference: the constructor and updateData both receive these same
     * list objects, so clearing and refilling them changes the adapter's data directly.
     */
    private ArrayList<String> mDeviceName = new ArrayList<String>();
    private ArrayList<String> mDeviceValue = new ArrayList<String>();
    //Switch
    private String mMessage = "";
    private String mResult = "";

    private LinearLayout mBase;
    private ImageButton mHomeButton;
    private TextView mTime;
    private TextView mDate;
    private TextView mSmartHomeTitle;
    private ListView deviceList;
    private ProgressBar loading;
    Resources resources;
    private Handler mMainUIHandler;
    //Switch
    private Button mSwitchBtn;
    private TextView mSwitchName, mSwitchStatus;
    private TextView mUpdateTime;
    public void setHandler(Handler mainUIHandler) {
        mMainUIHandler = mainUIHandler;
    }

    /**
     * Writes to the switch views when a value is ON or OFF, so onCreateView must have run first;
     * if several such keys are present the last one iterated wins, and JSONObject key order is not
     * fixed.
     */
    public void setSmartMeterInfo(JSONObject jsonObj, String message, String result) {
        // The lists are emptied even when jsonObj is null, which leaves an empty list while the
        // previous message stays in place.
        mDeviceName.clear();
        mDeviceValue.clear();
        if (jsonObj != null) {
            try {
                Log.d("","json : " + jsonObj);
                Iterator<String> keyIter = jsonObj.keys();
                while(keyIter.hasNext()){
                    String key = keyIter.next();
                    // Example: {"IrmsA":"30","S1":"ON"} puts IrmsA with 30 in the list and shows
                    // S1 as the switch with status ON.
                    if (jsonObj.getString(key).equals("ON") || jsonObj.getString(key).equals("OFF")){
                        mSwitchName.setText(key);
                        mSwitchStatus.setText(jsonObj.getString(key));
                    }else{
                        mDeviceName.add(key);
                        mDeviceValue.add(jsonObj.getString(key));
                    }
                }
            } catch (JSONException e) {
                // A failed read stops the loop and keeps the pairs collected so far; the message
                // and result are still stored below.
                e.printStackTrace();
            }

            mMessage = message;
            mResult = result;
        }
    }

    public void updateScreen() {
        // The adapter check allows a call before onCreateView, but mUpdateTime is written in every
        // case, so the view must exist by then.
        if (null != smartMeterAdapter) {
            loading.setVisibility(View.INVISIBLE);
            smartMeterAdapter.updateData(mDeviceName, mDeviceValue);
            smartMeterAdapter.notifyDataSetChanged();
        }
        mUpdateTime.setText(mMessage);

    }

    public void stopLoading() {
        // Does nothing until onCreateView has found the progress bar.
        if (null != loading) {
            loading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Debug) Log.e(TAG, "onCreate");
        resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.smart_meter_fragment, container, false);
        mBase = (LinearLayout) layout.findViewById(R.id.base_smartMeter);
        // An empty listener makes the base clickable, so taps on blank areas stop here instead of
        // reaching views behind.
        mBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mHomeButton = (ImageButton) layout.findViewById(R.id.homebutton_smartMeter);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            }
        });

        mTime = (TextView) layout.findViewById(R.id.timetext_smartMeter);
        mDate = (TextView) layout.findViewById(R.id.datetext_smartMeter);

        mSmartHomeTitle = (TextView) layout.findViewById(R.id.smartMetertitle_smartMeter);
        mSmartHomeTitle.setText(resources.getString(R.string.smart_home));

        loading = (ProgressBar) layout.findViewById(R.id.loading_smartMeter);

        TimeDateHandler.TimeDateTickListener myTimeDateTick = new TimeDateHandler.TimeDateTickListener() {
            @Override
            public void OnTick(String time, String date) {
                mTime.setText(time);
                mDate.setText(date);
            }
        };
        // Kept so onDestroyView can stop the ticks that write into mTime and mDate.
        mTimeDateTicker = (new TimeDateHandler(getActivity(), myTimeDateTick)).start();

        //Switch
        mSwitchName = (TextView) layout.findViewById(R.id.smartMeterDo);
        mSwitchStatus = (TextView) layout.findViewById(R.id.smartMeterCurrentStatus);
        mUpdateTime = (TextView) layout.findViewById(R.id.smartMeterUpdateTime);
        mSwitchBtn = (Button) layout.findViewById(R.id.smartMeterSwitchBtn);
        mSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Send the command
                Message message = Message.obtain(XmppService.mCommandHandler, Command.XMPP_GET_SMART_METER_STATUS.ordinal());
                //1 : get info
                //2 : switch on
                //3 : switch off
                if (mSwitchStatus.getText().toString().equals("ON"))
                    message.arg1 = 3;
                else if (mSwitchStatus.getText().toString().equals("OFF"))
                    message.arg1 = 2;
                else
                    message.arg1 = 1;

                message.sendToTarget();
            }
        });

        // create adapter and give default value
        smartMeterAdapter = new SmartMeterAdapter(getActivity(), mDeviceName, mDeviceValue);
        //update device list
        deviceList = (ListView) layout.findViewById(R.id.smartMeter_listview);
        deviceList.setAdapter(smartMeterAdapter);
        return layout;
    }

    /** The clock ticks started in onCreateView stop with the view. */
    private TimeDateHandler mTimeDateTicker;

    @Override
    public void onDestroyView() {
        // Ends the ticks before the view hierarchy is torn down, so OnTick stops touching its text
        // views.
        if (mTimeDateTicker != null) mTimeDateTicker.stop();
        super.onDestroyView();
    }
}
