/*
 * Hosts the scene editing screen: a clock header, a home button, a scene name field and a device
 * list driven by SceneSettingEhomeboxDeviceAdapter. The owner passes the device lists, the handler
 * and dataListId through setters before the view is created. onCreateView reads dataListId to
 * prefill the name and choose add or update mode, then builds the adapter from those lists.
 * updateScreen later pushes the current lists into the adapter, and saveData and deleteData
 * forward to it. A TimeDateHandler updates the clock from onCreateView until onDestroyView stops
 * it.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class SceneSettingFragment extends Fragment
{
	private final String TAG = "EhomeBoxFragment";
    private LinearLayout mBase;
    private ImageButton mHomeButton;
    private TextView mTime;
    private TextView mDate;
    private TextView mSmartHomeTitle;
    Resources resources;

    private ProgressBar loading;
    private ListView deviceList;

    private List<SceneDataManager.EHomeDevice> eHomeDevices = new ArrayList<SceneDataManager.EHomeDevice>();

    private Handler mMainUIHandler;
    private String mWheaterAsLightSwitchStatus;
    private EhomeBoxDeviceAdapter ehomeBoxAdapter;
    private SceneSettingEhomeboxDeviceAdapter sceneSettingEhomeboxDeviceAdapter;
    private final boolean Debug = false;

    private SceneDataManager sceneDataManager = SceneDataManager.getInstance();
    private boolean addNewItem;
    private static String sceneNameGlobal;
    private EditText sceneName;
    private SceneDataManager.SceneData sceneData;
    private int sceneCount = 0;

    /**
     * 0 means a new scene; it must be set before onCreateView, which reads it once.
     */
    private Long dataListId = 0L;

    ArrayList<String> mDeviceName = new ArrayList<>();
    ArrayList<Integer> mDeviceStatus = new ArrayList<>();
    ArrayList<Integer> mDeviceType = new ArrayList<>();
    ArrayList<String> mDeviceID = new ArrayList<>();

    public void setHandler(Handler handler)
    {
        mMainUIHandler = handler;
    }

    public void setDeviceName(ArrayList<String> list)
    {
        mDeviceName = list;
    }

    public void setDeviceStatus(ArrayList<Integer> list)
    {
        mDeviceStatus = list;
    }

    public void setDeviceType(ArrayList<Integer> list)
    {
        mDeviceType = list;
    }

    public void setDeviceID(ArrayList<String> list)
    {
        mDeviceID = list;
    }

    public void setWheaterAsLightSwitchStatus(String status)
    {
        mWheaterAsLightSwitchStatus = status;
    }

    public void setDataListID (Long id) {
        dataListId = id;
    }


    /**
     * Does nothing until onCreateView has built the adapter. After that, it hides the spinner and
     * reruns the adapter's status setup from the current lists.
     */
    public void updateScreen() {
        if (sceneSettingEhomeboxDeviceAdapter != null) {
            loading.setVisibility(View.INVISIBLE);
            sceneSettingEhomeboxDeviceAdapter.updateData(mDeviceName, mDeviceStatus, mDeviceType, mDeviceID);
            sceneSettingEhomeboxDeviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	if(Debug) Log.e(TAG, "onCreate");
        resources = getActivity().getResources();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View currentView= inflater.inflate(R.layout.scene_setting_fragment, container, false);

        mBase = (LinearLayout) currentView.findViewById(R.id.base_scenesetting);
        // A click listener, even an empty one, makes the base clickable, so it consumes taps.
        mBase.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                return;
            }
        });

        mHomeButton = (ImageButton) currentView.findViewById(R.id.homebutton_scenesetting);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Sends the Home_Button ordinal as the message's what to the main UI handler, so
                // setHandler must have been called first.
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            }
        });
        mTime = (TextView) currentView.findViewById(R.id.timetext_scenesetting);
        mDate = (TextView) currentView.findViewById(R.id.datetext_scenesetting);
        mSmartHomeTitle = (TextView) currentView.findViewById(R.id.ehomeboxtitle_scenesetting);
        mSmartHomeTitle.setText(resources.getString(R.string.smart_home));

        loading = (ProgressBar) currentView.findViewById(R.id.loading_scenesetting);
        sceneName = (EditText) currentView.findViewById(R.id.sceneName_scenesetting);


        mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener()
        {
            @Override
            public void OnTick(String time, String date)
            {
                mTime.setText(time);
                mDate.setText(date);
            }
        }).start();

        // When editing an existing scene, its stored name is copied into the field.
        if(dataListId != 0)
        {
            for (SceneDataManager.SceneData scene :sceneDataManager.getDataList()) {
                if(scene.id == dataListId){
                    sceneName.setText(scene.name);
                    break;
                }
            }
            addNewItem = false;
        } else {
            // A new scene gets a default name one past the stored count; for example, 2 saved
            // scenes give "Scene 3".
            sceneCount = sceneDataManager.getDataList().size()+1;
            sceneName.setText("Scene " + sceneCount);
            addNewItem = true;
        }

        // The adapter holds these same list objects, so lists replaced through the setters
        // afterwards reach it only through updateScreen.
        sceneSettingEhomeboxDeviceAdapter = new SceneSettingEhomeboxDeviceAdapter(getActivity(), mDeviceName, mDeviceStatus, mDeviceType, mDeviceID, mMainUIHandler);
        sceneSettingEhomeboxDeviceAdapter.setWheaterAsLightSwitchStatus(mWheaterAsLightSwitchStatus);
        sceneSettingEhomeboxDeviceAdapter.setDataListID(dataListId);

        deviceList = (ListView) currentView.findViewById(R.id.scenesetting_listview);
        deviceList.setAdapter(sceneSettingEhomeboxDeviceAdapter);

        return currentView;
    }

    public boolean saveData(){

        // The mode chosen in onCreateView goes to the adapter first, because the adapter's
        // saveData branches on it.
        sceneSettingEhomeboxDeviceAdapter.setAddNewItem(addNewItem);
        if (sceneSettingEhomeboxDeviceAdapter.saveData(sceneName.getText().toString())) {
            return true;
        } else {
            // The adapter returns false only when adding a scene whose name already exists, so the
            // error goes on the name field.
            sceneName.setError("名稱已存在");
            return false;
        }
    }

    public boolean deleteData(){

        // Returns false when the adapter holds no stored scene, as for a new scene or before
        // updateScreen has run.
        if (sceneSettingEhomeboxDeviceAdapter.deleteData()) {
            return true;
        } else {
            return false;
        }
    }

	/** The clock ticks started in onCreateView stop with the view. */
	private TimeDateHandler mTimeDateTicker;

	@Override
	public void onDestroyView() {
		// The ticker is null when onCreateView never ran.
		if (mTimeDateTicker != null) mTimeDateTicker.stop();
		super.onDestroyView();
	}
}
