package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

/**
 * Water heater screen of the smart-home UI. It shows the heater's output (DO4 of the home
 * gateway's DI/DO status, 1 = ON) and its switch asks for the opposite state with
 * Water_Heater_Switch, the message the eHome list sends for the same device.
 */
public class WaterHeaterFragment extends Fragment {

    private static final String WATER_HEATER_DO = "DO4";

    // Layout, view ids, title and the ON/OFF icons of this screen.
    private final int mLayout, mHomeId, mTimeId, mDateId, mTitleId, mIconId, mSwitchId, mTitle, mIconOn, mIconOff;

    private Handler mMainUIHandler;
    private JSONObject mInfo;
    private String currentCity;
    private TextView mTime;
    private TextView mDate;
    private ImageView mIcon;
    private ImageButton mSwitch;
    /** "ON" or "OFF" as shown, null while the status holds no DO4. */
    private String waterHeaterStatus;

    public WaterHeaterFragment() {
        this(R.layout.water_heater_fragment, R.id.homebutton_waterheater, R.id.timetext_waterheater,
                R.id.datetext_waterheater, R.id.title_waterheater, R.id.waterheatericon_waterheater,
                R.id.switch_waterheater, R.string.water_heater,
                R.drawable.waterheater_status_on, R.drawable.waterheater_status_off);
    }

    WaterHeaterFragment(int layout, int homeId, int timeId, int dateId, int titleId, int iconId, int switchId,
                        int title, int iconOn, int iconOff) {
        mLayout = layout;
        mHomeId = homeId;
        mTimeId = timeId;
        mDateId = dateId;
        mTitleId = titleId;
        mIconId = iconId;
        mSwitchId = switchId;
        mTitle = title;
        mIconOn = iconOn;
        mIconOff = iconOff;
    }

    public void setHandler(Handler h) {
        mMainUIHandler = h;
    }

    public void setLocation(String s) {
        currentCity = s;
    }

    /**
     * The gateway status (a SocketCommand JSON with "DiDoStatus"). Shown at once when the view
     * exists, else when it is created.
     */
    public void setInformation(JSONObject info) {
        mInfo = info;
        if (mSwitch != null) {
            updateScreen();
        }
    }

    private void updateScreen() {
        waterHeaterStatus = null;
        SocketCommand recv = new SocketCommand();
        if (mInfo != null) {
            try {
                recv.parseJson(mInfo);
            } catch (JSONException e) {
            }
        }
        if (recv.didoStatus != null && recv.didoStatus.has(WATER_HEATER_DO)) {
            waterHeaterStatus = recv.didoStatus.optInt(WATER_HEATER_DO) == 1 ? "ON" : "OFF";
        }
        boolean on = "ON".equals(waterHeaterStatus);
        mIcon.setImageResource(on ? mIconOn : mIconOff);
        mSwitch.setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayout, container, false);

        view.findViewById(mHomeId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            }
        });
        mTime = (TextView) view.findViewById(mTimeId);
        mDate = (TextView) view.findViewById(mDateId);
        ((TextView) view.findViewById(mTitleId)).setText(mTitle);
        mIcon = (ImageView) view.findViewById(mIconId);

        mSwitch = (ImageButton) view.findViewById(mSwitchId);
        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (XmppService.systemStatus.getStatus(StatusTag.SBOX_REGISTERED) == 0) {
                    Message.obtain(mMainUIHandler, UIComm.FragmentID.SBOX_DISCONNECTED.ordinal()).sendToTarget();
                    return;
                }
                // Nothing is sent while the state is unknown.
                if (waterHeaterStatus == null)
                    return;
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put(WATER_HEATER_DO, "ON".equals(waterHeaterStatus) ? 0 : 1);
                } catch (JSONException e) {
                }
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Water_Heater_Switch.ordinal(), jObj).sendToTarget();
            }
        });

        mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener() {
            public void OnTick(String time, String date) {
                mTime.setText(time);
                mDate.setText(date);
            }
        }).start();

        updateScreen();
        return view;
    }

    /** The clock ticks started in onCreateView stop with the view. */
    private TimeDateHandler mTimeDateTicker;

    @Override
    public void onDestroyView() {
        if (mTimeDateTicker != null) mTimeDateTicker.stop();
        super.onDestroyView();
    }
}
