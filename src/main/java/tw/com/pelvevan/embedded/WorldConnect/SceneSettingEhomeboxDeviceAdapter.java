/*
 * Backs a scene-editing list in which each row shows a light or curtain device's name and an icon
 * for the status it will have in the scene, and tapping the icon cycles that status. Device data
 * arrives as four parallel lists indexed by row: names, live statuses, type ordinals and IDs.
 * updateData takes them in and fills mTempDeviceStatus either from the stored scene matching
 * dataListId or with zeros. saveData turns the rows into EHomeDevice objects and adds or updates a
 * scene in the SceneDataManager singleton. deleteData removes the scene that updateData found.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SceneSettingEhomeboxDeviceAdapter extends BaseAdapter
{
    private ArrayList<String> mDeviceName = new ArrayList<>();
    private ArrayList<Integer> mDeviceStatus = new ArrayList<>();
    /**
     * Per-row scene status ordinals, changed by taps and read by getView and saveData.
     */
    private ArrayList<Integer> mTempDeviceStatus = new ArrayList<>();
    private ArrayList<Integer> mDeviceType = new ArrayList<>();
    private ArrayList<String> mDeviceID = new ArrayList<>();
    private Context context;
    private Resources resources;
    private Handler mMainUIHandler;
    /**
     * Row count reported to the ListView, refreshed from mDeviceID's size in the constructor and
     * in updateData.
     */
    private int activeCount;
    private final String TAG = "EhomeBoxDeviceAdapter";
    private final boolean Debug = false;
    private static final String WATER_HEATER_DO = "DO4";
    private String mWheaterAsLightSwitchStatus;
    JSONObject jObj;
    TimePickerDialog openTimePicker;
    TimePickerDialog closeTimePicker;
    /**
     * ID of the scene being edited; 0 means a new scene, and it decides which branch updateData
     * takes.
     */
    private Long dataListId = 0L;
    GregorianCalendar calendar = new GregorianCalendar();

    /**
     * Views of one row, kept in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder
    {
        LinearLayout base;
        RelativeLayout pageTopLayout;
        ImageButton deviceImageButton;
        TextView deviceName;

    }

    ViewHolder viewHolder;
    LayoutInflater inflater;
    /**
     * When true, saveData adds a scene and refuses a name that already exists; when false, it
     * updates the scene with dataListId.
     */
    private boolean addNewItem;

    public void setAddNewItem(boolean addNewItem) {
        this.addNewItem = addNewItem;
    }


    /**
     * Stored scene matched by dataListId in updateData; it stays null for a new scene, which makes
     * deleteData return false.
     */
    private SceneDataManager.SceneData sceneData;
    public Set<SceneDataManager.EHomeDevice> eHomeDeviceHashSet = new HashSet<>();
    private SceneDataManager sceneDataManager = SceneDataManager.getInstance();
    private List<SceneDataManager.EHomeDevice> eHomeDevices = new ArrayList<SceneDataManager.EHomeDevice>();

    /**
     * Leaves the four device lists null and sets no context or inflater.
     */
    public SceneSettingEhomeboxDeviceAdapter()
    {
        mDeviceName = null;
        mDeviceStatus = null;
        mDeviceType = null;
        mDeviceID = null;
    }

    /**
     * Stores the lists by reference, so the caller's later edits to them show in the rows after
     * notifyDataSetChanged.
     */
    public SceneSettingEhomeboxDeviceAdapter(Context c, ArrayList<String> name, ArrayList<Integer> status
                                             , ArrayList<Integer> type, ArrayList<String> id, Handler handle) {
        super();
        context = c;

        mDeviceName = name;
        mDeviceStatus = status;
        mDeviceType = type;
        mDeviceID = id;
        mMainUIHandler = handle;

        resources = context.getResources();
        inflater = LayoutInflater.from(context);

        activeCount = mDeviceID.size();
    }

    public void updateData (ArrayList<String> name, ArrayList<Integer> status, ArrayList<Integer> type, ArrayList<String> id)
    {
        mDeviceName = name;
        mDeviceStatus = status;
        mDeviceType = type;
        mDeviceID = id;
        // mTempDeviceStatus becomes the same list object as status, so the writes below also
        // change the caller's status list.
        mTempDeviceStatus = status;

        // A non-zero ID means an existing scene is being edited, so its saved statuses override
        // the live ones.
        if(dataListId != 0) { //Old Data
            for (SceneDataManager.SceneData scene : SceneDataManager.getInstance().getDataList()) { //Find Data
                if(scene.id == dataListId) {
                    sceneData = scene;
                }
            }
            for(SceneDataManager.EHomeDevice eHomeDevice : sceneData.eHomeDeviceHashSet) { //Write Data
                try {
                    // indexOf returns -1 for a saved device that is no longer listed, and set(-1,
                    // ...) then throws IndexOutOfBoundsException, which the catch skips.
                    int index = mDeviceID.indexOf(eHomeDevice.id);
                    mTempDeviceStatus.set(index, eHomeDevice.status.ordinal());
                } catch (IndexOutOfBoundsException e) {
                    //Old devices is deleted
                }
            }
        } else {                //New Data
            // For a new scene, every row starts at status ordinal 0.
            for (int index = 0; index < status.size(); index++) {
                mTempDeviceStatus.set(index, 0);
            }
        }
        activeCount = mDeviceID.size();
    }

    public void setWheaterAsLightSwitchStatus(String status)
    {
        mWheaterAsLightSwitchStatus = status;
    }

    @Override
    public int getCount()
    {
        return activeCount;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Must be called before updateData, which reads this ID to find the stored scene.
     */
    public void setDataListID (Long id) {
        dataListId = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_scene_setting_device, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.base = (LinearLayout) convertView.findViewById(R.id.base_scene_setting_device_list);
            viewHolder.pageTopLayout = (RelativeLayout) convertView.findViewById(R.id.scene_setting_pageTop);

            ViewGroup.LayoutParams imageViewParams = viewHolder.base.getLayoutParams();
            imageViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Each row is 40% of the screen height and its icon is a square 35% of that. For
            // example, a ScreenHeight of 1920 gives a 768 px row and a 268 px icon, since (int)
            // 268.8 is 268.
            imageViewParams.height = (int) (UIComm.ScreenHeight * 0.4);
            viewHolder.base.requestLayout();

            viewHolder.deviceImageButton = (ImageButton) convertView.findViewById(R.id.switch_scene_setting_device_list);
            RelativeLayout.LayoutParams imageViewParams2 = new RelativeLayout.LayoutParams(
                    (int) (UIComm.ScreenHeight * 0.4 * 0.35),
                    (int) (UIComm.ScreenHeight * 0.4 * 0.35));
            imageViewParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
            viewHolder.deviceImageButton.setLayoutParams(imageViewParams2);

            viewHolder.deviceName = (TextView) convertView.findViewById(R.id.devicename_scene_setting_device_list);
            LinearLayout.LayoutParams imageViewParams3 = new LinearLayout.LayoutParams(
                    (int) (UIComm.ScreenHeight * 0.4 * 0.35),
                    (int) (UIComm.ScreenHeight * 0.4 * 0.35));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The row index travels on the button so the shared lightClickListener knows which entry
        // to change.
        viewHolder.deviceImageButton.setTag(position);

        if (mDeviceID.size() > 0) {
            // mDeviceType holds enum ordinals, so it is compared against EHOMEDeviceType ordinals;
            // any type other than light or curtain gets an empty row with no click handler.
            if (mDeviceType.get(position).equals(SocketCommand.EHOMEDeviceType.LIGHT.ordinal())) {
                //Set Light Icon
                viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_control_noactive);
                // Any status other than UNKNOWN or ON, OFF included, shows the off icon.
                if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.UNKNOWN.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_control_noactive);
                } else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_on);
                } else {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.light_off);
                }
                viewHolder.deviceImageButton.setOnClickListener(lightClickListener);
                //Set Light Name
                viewHolder.deviceName.setText(mDeviceName.get(position));
                viewHolder.deviceName.setTextSize(20);
            } else if (mDeviceType.get(position).equals(SocketCommand.EHOMEDeviceType.Curtain.ordinal())) {
                //Set Curtain Icon
                viewHolder.deviceImageButton.setBackgroundResource(R.drawable.curtain_control_noactive);
                // A status outside these three leaves the no-active icon that was set just above.
                if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.UNKNOWN.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.curtain_control_noactive);
                } else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.curtain_control_open);
                } else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.OFF.ordinal())) {
                    viewHolder.deviceImageButton.setBackgroundResource(R.drawable.curtain_control_close);
                }
                // Curtains share the light listener, so they cycle through the same three
                // statuses.
                viewHolder.deviceImageButton.setOnClickListener(lightClickListener);
                //Set Curtain Name
                viewHolder.deviceName.setText(mDeviceName.get(position));
                viewHolder.deviceName.setTextSize(20);
            } else {
                // These are cleared explicitly because a recycled view may still carry another
                // row's icon, listener and name.
                viewHolder.deviceImageButton.setBackgroundResource(0);
                viewHolder.deviceImageButton.setOnClickListener(null);
                viewHolder.deviceName.setText("");
            }
        }
        return convertView;
    }
    
    // Cycles the scene status of the tapped device: UNKNOWN -> ON -> OFF -> UNKNOWN
    private View.OnClickListener lightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            // A status ordinal outside the three handled ones is left unchanged;
            // notifyDataSetChanged makes getView redraw the icon.
            if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.UNKNOWN.ordinal())) {
                mTempDeviceStatus.set(position, SocketCommand.STATUS.ON.ordinal());
            }
            else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.ON.ordinal())) {
                mTempDeviceStatus.set(position, SocketCommand.STATUS.OFF.ordinal());
            }
            else if (mTempDeviceStatus.get(position).equals(SocketCommand.STATUS.OFF.ordinal())) {
                mTempDeviceStatus.set(position, SocketCommand.STATUS.UNKNOWN.ordinal());
            }
            notifyDataSetChanged();
        }
    };

    public boolean saveData(String loginName) {
        eHomeDevices.clear();
        // Rows are rebuilt from the parallel lists by index; values()[...] turns the stored
        // ordinals back into enums, so an ordinal out of range throws.
        for (int i =0; i<mDeviceID.size(); i++) {
            eHomeDevices.add(new SceneDataManager
                    .EHomeDevice(mDeviceID.get(i),mDeviceName.get(i),
                    SocketCommand.EHOMEDeviceType.values()[mDeviceType.get(i)],
                    SocketCommand.STATUS.values()[mTempDeviceStatus.get(i)]));
        }

        // Duplicate names are rejected only when adding, so an update may keep its own name.
        if ((addNewItem)&&(sceneDataManager.isExistData(loginName))) {
            return false;
        }
        else {

            // Each device is copied into a fresh set for the manager, separate from eHomeDevices,
            // which the next save clears.
            Set<SceneDataManager.EHomeDevice> newEHomeDeviceHashSet = new HashSet<>();
            for (SceneDataManager.EHomeDevice hashSet: eHomeDevices) {
                newEHomeDeviceHashSet.add(new SceneDataManager.EHomeDevice(hashSet.id,hashSet.name,hashSet.type,hashSet.status));
            }
            if (!addNewItem) {
                sceneDataManager.updateData(dataListId, loginName, newEHomeDeviceHashSet);
            } else {
                sceneDataManager.addData(loginName, newEHomeDeviceHashSet);
            }
            // The flag is cleared after a successful save, so a later call on this adapter takes
            // the update branch unless setAddNewItem is called again.
            addNewItem = false;
            return true;
        }

    }

    public boolean deleteData() {
        // sceneData is set only by updateData for an existing scene, so a scene that was never
        // loaded cannot be deleted here.
        if (sceneData != null) {
            sceneDataManager.deleteData(sceneData.id);
            return true;
        } else {
            return false;
        }
    }
}
