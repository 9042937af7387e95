/*
 * Shows the saved scenes as a grid with a home button and a ticking clock, and reports user
 * actions to the main UI handler as messages. The owner passes in the handler, system status and
 * device lists through setters before the view is built. onCreateView reads the scene list from
 * the shared SceneDataManager instance and, when it is not empty, wraps it in a SceneListAdapter
 * that gets the same handler and status. updateScreen rebuilds that adapter once the view exists,
 * and the clock ticker started with the view is stopped in onDestroyView.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.annotation.SuppressLint;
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
import java.util.List;

import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

/*Scenario Manager*/
public class ScenarioManagerFragment extends Fragment {

    private final String TAG = "ScenarioManagerFragment";

    private LinearLayout mBase;                         /*Base view*/

    /**
     * Passed on to each adapter built here; the adapter reads it on every scene tap, so it has to
     * be set before a scene can be tapped.
     */
    private SystemStatus systemStatus;
    private ImageButton mHomeButton;
    private TextView mTime, mDate, mSmartHomeTitle;
    /**
     * Target of every message sent by this fragment and its adapter; setHandler should run before
     * onCreateView, because the adapter keeps the reference it is given when it is built.
     */
    private Handler mMainUIHandler;
    /**
     * Handed to the adapter constructor; setDeviceName replaces the list object itself, so an
     * adapter built earlier keeps the old list.
     */
    ArrayList<String> mDeviceName;/*Device Name*/
    private GridView sceneList;
    private ProgressBar loading;
    Resources resources; /*use for localize string*/

    private List<SceneDataManager.SceneData> dataList;

    private static final String WATER_HEATER_DO = "DO4";
    JSONObject jObj;
    private String mWheaterAsLightSwitchStatus;

    /**
     * Fetched when the fragment is constructed; the first call anywhere in the process loads the
     * scenes from settings.
     */
    private SceneDataManager sceneDataManager = SceneDataManager.getInstance();
    private boolean Debug = false;

    /**
     * Starts with an empty name list so the adapter still gets a non-null list if setDeviceName is
     * never called.
     */
    public ScenarioManagerFragment() {
        mDeviceName = new ArrayList<String>();
    }

    public void setHandler(Handler mHandler) {
        mMainUIHandler = mHandler;
    }

    public void setDeviceName(ArrayList<String> mName) {
        mDeviceName = mName;
    }

    @SuppressLint("UseSparseArrays")
    ArrayList<Integer> mDeviceStatus = new ArrayList<>();   /*Device Status*/

    public void setDeviceStatus(ArrayList<Integer> mStatus) {
        mDeviceStatus = mStatus;
    }


    @SuppressLint("UseSparseArrays")
    ArrayList<Integer> mDeviceType = new ArrayList<>();           /*Device Type*/

    public void setDeviceType(ArrayList<Integer> mType) {
        mDeviceType = mType;
    }


    @SuppressLint("UseSparseArrays")
    ArrayList<String> mDeviceID = new ArrayList<>();

    public void setDeviceID(ArrayList<String> mID) {
        mDeviceID = mID;
    }

    public void setWheaterAsLightSwitchStatus(String mStatus) {
        mWheaterAsLightSwitchStatus = mStatus;
    }

    public void setSystemStatus(SystemStatus systemStatus) {
        this.systemStatus = systemStatus;
    }

    /**
     * Builds a fresh adapter over the current list and attaches it to the grid in the live view,
     * so onCreateView must have run, since this uses getView() and the loading bar. Nothing
     * happens while dataList is null, as it is before onCreateView.
     */
    public void updateScreen() {
        if (dataList != null) {
            loading.setVisibility(View.INVISIBLE);
            sceneListAdapter = new SceneListAdapter(getActivity(), mDeviceName, dataList);
            sceneListAdapter.setHandler(mMainUIHandler);
            sceneListAdapter.setSystemStatus(systemStatus);
            sceneList = (GridView) getView().findViewById(R.id.senario_view);
            sceneList.setAdapter(sceneListAdapter);
            sceneListAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Debug) {
            Log.e(TAG, "onCreate");
        }
        // Taken here because onCreateView uses it to set the localized title.
        resources = getActivity().getResources();
    }

    /* The part of lifecycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.scenario_manager_fragment, container, false);

        mBase = (LinearLayout) rootView.findViewById(R.id.base_scenario);
        // An empty listener makes the base view clickable, so taps on empty areas are consumed by
        // it.
        mBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

            }
        });

        mHomeButton = (ImageButton) rootView.findViewById(R.id.homebutton_scenario);
        mHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends only the message code, the ordinal of Home_Button, with no data attached.
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            }
        });
        mTime = (TextView) rootView.findViewById(R.id.timetext_scenario);
        mDate = (TextView) rootView.findViewById(R.id.datetext_scenario);

        mSmartHomeTitle = (TextView) rootView.findViewById(R.id.ehomeboxtitle_scenario);
        mSmartHomeTitle.setText(resources.getString(R.string.smart_home));

        loading = (ProgressBar) rootView.findViewById(R.id.loading_scenario);


        // Each tick delivers preformatted time and date strings that go straight into the two
        // labels.
        mTimeDateTicker = new TimeDateHandler(getActivity(),
                new TimeDateHandler.TimeDateTickListener() {
                    @Override
                    public void OnTick(String time, String date) {
                        mTime.setText(time);
                        mDate.setText(date);
                    }
                });
        mTimeDateTicker.start();

        // This is the manager's own list, not a copy, so scenes added later show once the adapter
        // is rebuilt or notified.
        dataList = sceneDataManager.getDataList();
        // An empty list leaves the grid without an adapter; the spinner is hidden in both branches
        // so it does not stay on screen.
        if (dataList != null && dataList.size() > 0) {
            loading.setVisibility(View.INVISIBLE);
            sceneListAdapter = new SceneListAdapter(getActivity(), mDeviceName, dataList);
            // The click listeners read the handler and system status when a scene is tapped, so
            // these are set before the grid is shown.
            sceneListAdapter.setHandler(mMainUIHandler);
            sceneListAdapter.setWheaterAsLightSwitchStatus(mWheaterAsLightSwitchStatus);
            sceneListAdapter.setSystemStatus(systemStatus);

            sceneList = (GridView) rootView
                    .findViewById(R.id.senario_view);
            sceneList.setAdapter(sceneListAdapter);
            sceneListAdapter.notifyDataSetChanged();
        } else {
            loading.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }
    private SceneListAdapter sceneListAdapter;


    /** The clock ticks started in onCreateView stop with the view. */
    private TimeDateHandler mTimeDateTicker;

    @Override
    public void onDestroyView() {
        if (mTimeDateTicker != null) mTimeDateTicker.stop();
        super.onDestroyView();
    }
}
