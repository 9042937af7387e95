/*
 * Runs the home screen and the frame where each sub-page appears. The host activity writes data
 * through the public setters, then calls switchFragmnetFrame with a FragmentID ordinal. Each case
 * hides or shows the home widgets, creates or revisits a child fragment in the frame through the
 * child fragment manager, passes it the stored data, and rebuilds the horizontal button menu with
 * a chosen button. Most values are read only by the dispatch that uses them, so the setter must
 * run first. The fragment also updates the clock from time broadcasts, runs the SOS overlay, and
 * turns location fixes into a city name that is broadcast and pushed into visible settings pages.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.function.MyTimeDate;
import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;
import tw.com.pelvevan.embedded.WorldConnect.settings.MyMenuSettings;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * Extends the framework android.app.Fragment, so getChildFragmentManager and every transaction
 * below belong to the framework fragment API. Shared state lives in plain fields. The host writes
 * them through setters and switchFragmnetFrame reads them later, so the order of calls, not the
 * constructor, decides what each child page receives.
 */
public class MainFragment extends android.app.Fragment {

    private final String TAG = "[MainFragment]";

    /**
     * Index of the page shown in the view pager. The radio buttons, both arrow buttons and the
     * page-change listener keep it current. The arrows compare it against 0 and against
     * mTotalPageSize - 1 to decide whether they may move.
     */
    private int mViewPagerPosition = 0;
    /**
     * Copied from the adapter's count once, right after the adapter is created in onCreateView. It
     * is not refreshed, so a later change in the adapter's page count is not seen by the right
     * arrow check.
     */
    private int mTotalPageSize = 0;
    private int mCurrentAlbumIndex = 0;
    /**
     * Overlay frame that holds the police and SOS buttons. The emergency button and the overlay's
     * own click handler toggle it, and mSosVisiable records whether it is shown.
     */
    private FrameLayout mSosCircle;
    private RelativeLayout mSosBase;
    private ImageButton mPolice;
    private ImageButton mSos;
    private PercentRelativeLayout mOverlayBackground;
    private ViewPager mViewPager;
    private ImageButton mRightArrow;
    private ImageButton mLeftArrow;
    private FrameLayout mFragment;
    private RadioGroup mRadio;
	private RadioButton mButtonOne;
	private RadioButton mButtonTwo;
	private RadioButton mButtonThree;
    private RadioButton mButtonFour;
	private RadioButton mButtonFive;
    /**
     * Hint text view. It is passed to every horizontalScrollView.init call and to every factory
     * that is built, so all menus write into the same view.
     */
    TextView textView;

	/**
	 * Builds the button lists for each menu type. A new factory is built only when a case needs
	 * the lists generated again, for example after a settings flag changed. Every other case
	 * reuses the current factory, so its lists reflect the state at the time it was built.
	 */
	private HorizontalScrollViewButtonListFactory horizontalScrollViewButtonListFactory;

    /**
     * Page adapter created in onCreateView from the application context and the mResources
     * drawables.
     */
    private ViewPagerAdapter adapter;
    /**
     * Drawables handed to the pager adapter. One entry is given here.
     */
    int[] mResources = {R.drawable.otherpage_bg_upper};
    ArrayList<File> mPhotosResource;
    String[] mDeviceName;
    int[] mDeviceStatus;

    /**
     * Each of these holds the last instance that a case created. Later cases call into them
     * directly, so a field can point to a fragment that is no longer shown or was never attached.
     * This is why most update cases check isVisible before pushing data.
     */
    private Monitor_fragment monitorFrag;
    private Security_fragment securityFrag;
    private Phonebook_fragment phonebookFrag;
    private SecurityRecordFragment securityRecordFrag;
    private PhotoAlbum_fragment photoAlbumFrag;
    private SettingFragment settingFrag;
    private WaterHeaterFragment waterHeaterFrag;
    private WaterHeaterAsLightFragment wHeaterAsLightFrag;
    private ElevatorFragment elevatorFrag;
    SosHandleUtil sosHandle;

    private GasValveControlFragment gasValveControlFrag;
    private DoorBellSettingFragment doorBellSettingFrag;
    private SecurityAlarmSettingFragment securityAlarmSettingFrag;
    private SecuritySystemStartSettingFragment securitySystemStartSettingFrag;
    private EMPSettingFragment empSettingFrag;
    private LanguageSettingFragment languageSettingFrag;
    private AccountSettingFragment accountSettingFrag;
    private SecurityStatusFragment securityStatusFrag;
    private SecurityHomeModeSettingFragment securityHomeModeSettingFrag;
    private SecurityAwayModeSettingFragment securityAwayModeSettingFrag;
    private ScenarioManagerFragment scenarioManagerFrag;
    private SceneSettingFragment sceneSettingFrag;
    private ScheduleSettingFragment scheduleSettingFrag;
    private ScheduleManagerFragment scheduleManagerFrag;
    private CallHistory_fragment callHistoryFrag;
    private BlockListFragment blockListFrag;
    private OneShotFragment oneShotFrag;
    private CPMSWeb_fragment cpmsWebFrag;
    private MessageWeb_fragment messageWeb_frag;
    private YaleLockFragment yaleLockFrag;
    private SmartHomeFragment smartHomeFrag;
    private SecurityQRcodeFragment securityQRcodeFrag;
    private SmartMeterFragment smartMeterFrag;
    private EhomeBoxFragment eHomeBoxFrag;

    /**
     * Time text, refreshed by onTimeChanged on every time broadcast. The date text below is
     * refreshed by the TimeDateHandler ticker instead.
     */
    private TextView timeText;
    private TextView mDate;
    private ImageButton mEmergencyBtn;
    /**
     * True while the SOS overlay is visible. It starts false in onCreateView, and both click
     * handlers keep it in step with the overlay's visibility.
     */
    private boolean mSosVisiable;
    private TextView networkStateText;
    private Fragment f;
    private Calendar mTime;
    private MyHorizontalScrollView horizontalScrollView;

    /**
     * Child fragment manager taken in onCreate. Cases Home_Button and getChildFragManager read it,
     * and every case that swaps pages uses it for tag lookups and back-stack pops.
     */
    FragmentManager mChildFragManager;
    /**
     * Holds whichever transaction the current case is building. Each case begins a new one before
     * using it, so no case depends on the value left by an earlier one.
     */
    FragmentTransaction transaction_setting;

    /**
     * Default criteria. With no requirements set, the choice of provider is left to
     * getBestProvider.
     */
    Criteria criteria;
    private LocationListener mLocationListenerGPS;
    /**
     * Taken in onCreate. getLocationInfo uses it for the last known fix and for update requests,
     * and onDestroy uses it to remove the listener.
     */
    LocationManager locationManager;
    /**
     * Last fix read by the location listener. Case Location_Update reads it later, so a null here
     * makes that case fall back to the fixed city.
     */
    Location locationNow;
    /**
     * Provider name chosen in onCreate. Because enabledOnly is true, it is null when no provider
     * is enabled, and getLocationInfo then skips straight to the fallback.
     */
    String provider;

    /**
     * Taken from the activity in onCreate, so it reflects the activity's configuration at that
     * moment.
     */
    private Resources resources;
    private int hour;
    private int minute;

    ImageView mWeatherImg;
    TextView mTemperature;

    /**
     * Last city name resolved by locationChanged, or the fallback city. Settings, water heater,
     * gas valve and elevator fragments receive it only when their case creates them. It stays null
     * until the first location result and keeps its old value when a lookup fails.
     */
    private String finalCity;
    /**
     * Set as "(lat,lng)" by locationChanged. For lat 25.03 and lng 121.56 it becomes
     * "(25.03,121.56)", and it is sent as the "latlng" extra of UPDATE_WEATHER.
     */
    private String finalLatLng;
    /**
     * Locale for Geocoder lookups. setLocale sets it right before each lookup, so a language
     * change takes effect on the next fix.
     */
    private Locale locale_TZ;

    private TextView locationText;
    private String mSearchID;
    private String mSearchBuildingNumber;
    private String mSearchFloor;
    private Message msg;
    private Context mActivityContext;
    private List<SceneDataManager.SceneData> dataList;
    private Long dataListId;
    private Long scheduleDataListId;
    private List<ScheduleData> scheduleData;
    /**
     * Last record object parsed from securityRecordString. A parse error leaves the previous
     * object in place, and the record fragment is then given that older object.
     */
    JSONObject securityRecord;
    JSONObject securityInfo;
    String securityRecordString;
    /**
     * Raw JSON text set by setDIDOSettingInfo. Case Security_Mode_Setting parses it into
     * DIDOSettingNow on every dispatch.
     */
    String DIDOSettingInfo;
    /**
     * Parsed form of DIDOSettingInfo. It is handed to the home or away mode fragment as its
     * information.
     */
    JSONObject DIDOSettingNow;

    private final int ACTIVITY_STATUS_ONCREATE = 1;
    private final int ACTIVITY_STATUS_ONSTART = 2;
    private final int ACTIVITY_STATUS_ONRESUME = 3;
    private final int ACTIVITY_STATUS_ONPAUSE = 4;
    private final int ACTIVITY_STATUS_ONSTOP = 5;
    private final int ACTIVITY_STATUS_ONDESTROY = 6;

    /**
     * Kept by reference. Security, water heater and mode-setting fragments receive it when they
     * are created. In case Security_Mode_Setting a null value sends Security_Info_Not_Get instead
     * of opening a page.
     */
    public void setSecurityInfo(JSONObject securityInfo){
        this.securityInfo = securityInfo;
    }

    /**
     * Passed on to the monitor, SOS, CPMS web and message web fragments, and used as the Toast
     * context in case Smart_Meter_Update.
     */
    public void setContext(Context context) {
        mActivityContext = context;
    }

    public String[] mYaleDeviceName;
    public String[] mYaleDeviceStatus;
    public String[] mYaleMachineType;
    /**
     * The three arrays are handed on unchanged to the lock fragment in cases YaleLock and
     * YaleLock_Update. Call this before dispatching either case.
     */
    public void setYaleInfo(String[] deviceName, String[] deviceStatus, String[] machineType) {
        mYaleDeviceName = deviceName;
        mYaleDeviceStatus = deviceStatus;
        mYaleMachineType = machineType;
    }

    /**
     * These lists start empty so that case SmartHome_Update has something to pass before the first
     * setSmartTalkInfo call.
     */
    public ArrayList<String> mSmartHomeDeviceName = new ArrayList<>();
    public ArrayList<Integer> mSmartHomeDeviceStatus = new ArrayList<>();
    public ArrayList<String> mSmartHomeDeviceID = new ArrayList<>();
    public ArrayList<Integer> mSmartHomeDeviceType = new ArrayList<>();
    public ArrayList<String> mSmartHomeDeviceOpenTime1 = new ArrayList<>();
    public ArrayList<Integer> mSmartHomeDeviceOpenEnable1 = new ArrayList<>();
    public ArrayList<String> mSmartHomeDeviceCloseTime1 = new ArrayList<>();
    public ArrayList<Integer> mSmartHomeDeviceCloseEnable1 = new ArrayList<>();
    public ArrayList<String> mSmartHomeDeviceOpenTime2 = new ArrayList<>();
    public ArrayList<Integer> mSmartHomeDeviceOpenEnable2 = new ArrayList<>();
    public ArrayList<String> mSmartHomeDeviceCloseTime2 = new ArrayList<>();
    public ArrayList<Integer> mSmartHomeDeviceCloseEnable2 = new ArrayList<>();
    public ArrayList<String> mSmartHomeDeviceOpenTime3 = new ArrayList<>();
    public ArrayList<Integer> mSmartHomeDeviceOpenEnable3 = new ArrayList<>();
    public ArrayList<String> mSmartHomeDeviceCloseTime3 = new ArrayList<>();
    public ArrayList<Integer> mSmartHomeDeviceCloseEnable3 = new ArrayList<>();
    /**
     * Replaces all sixteen smart-home lists at once. In the parameter order, type comes before ID,
     * unlike the field order, so callers must pass them in this order. Case SmartHome_Update
     * forwards them to the smart-home fragment only while it is visible.
     */
    public void setSmartTalkInfo(
            ArrayList<String> smartHomeDeviceName,
            ArrayList<Integer> smartHomeDeviceStatus,
            ArrayList<Integer> smartHomeDeviceType,
            ArrayList<String> smartHomeDeviceID,
            ArrayList<String> smartHomeDeviceOpenTime1,
            ArrayList<Integer> smartHomeDeviceOpenEnable1,
            ArrayList<String> smartHomeDeviceCloseTime1,
            ArrayList<Integer> smartHomeDeviceCloseEnable1,
            ArrayList<String> smartHomeDeviceOpenTime2,
            ArrayList<Integer> smartHomeDeviceOpenEnable2,
            ArrayList<String> smartHomeDeviceCloseTime2,
            ArrayList<Integer> smartHomeDeviceCloseEnable2,
            ArrayList<String> smartHomeDeviceOpenTime3,
            ArrayList<Integer> smartHomeDeviceOpenEnable3,
            ArrayList<String> smartHomeDeviceCloseTime3,
            ArrayList<Integer> smartHomeDeviceCloseEnable3)
    {
        // Each field now refers to the caller's list rather than a copy. Changes the caller makes
        // to those lists afterwards are seen at the next SmartHome_Update dispatch.
        mSmartHomeDeviceName = smartHomeDeviceName;
        mSmartHomeDeviceStatus = smartHomeDeviceStatus;
        mSmartHomeDeviceType = smartHomeDeviceType;
        mSmartHomeDeviceID = smartHomeDeviceID;
        mSmartHomeDeviceOpenTime1 = smartHomeDeviceOpenTime1;
        mSmartHomeDeviceOpenEnable1 = smartHomeDeviceOpenEnable1;
        mSmartHomeDeviceCloseTime1 = smartHomeDeviceCloseTime1;
        mSmartHomeDeviceCloseEnable1 = smartHomeDeviceCloseEnable1;
        mSmartHomeDeviceOpenTime2 = smartHomeDeviceOpenTime2;
        mSmartHomeDeviceOpenEnable2 = smartHomeDeviceOpenEnable2;
        mSmartHomeDeviceCloseTime2 = smartHomeDeviceCloseTime2;
        mSmartHomeDeviceCloseEnable2 = smartHomeDeviceCloseEnable2;
        mSmartHomeDeviceOpenTime3 = smartHomeDeviceOpenTime3;
        mSmartHomeDeviceOpenEnable3 = smartHomeDeviceOpenEnable3;
        mSmartHomeDeviceCloseTime3 = smartHomeDeviceCloseTime3;
        mSmartHomeDeviceCloseEnable3 = smartHomeDeviceCloseEnable3;
    }

    /**
     * These lists start empty so that case EHomeBox_Update has something to pass before the first
     * setEhomeBoxDeviceInfo call.
     */
    public ArrayList<String> mEHomeBoxDeviceID = new ArrayList<>();
    public ArrayList<Integer> mEHomeBoxDeviceType = new ArrayList<>();
    public ArrayList<String> mEHomeBoxDeviceName = new ArrayList<>();
    public ArrayList<Integer> mEHomeBoxDeviceStatus = new ArrayList<>();
    /**
     * Parameter order is name, status, type, ID. Case EHomeBox_Update forwards all four lists
     * together to whichever eHome fragment is visible.
     */
    public void setEhomeBoxDeviceInfo(ArrayList<String> eHomeBoxDeviceName,
                                      ArrayList<Integer> eHomeBoxDeviceStatus,
                                      ArrayList<Integer> eHomeBoxDeviceType,
                                      ArrayList<String> eHomeBoxDeviceID)
    {
        mEHomeBoxDeviceName = eHomeBoxDeviceName;
        mEHomeBoxDeviceStatus = eHomeBoxDeviceStatus;
        mEHomeBoxDeviceType = eHomeBoxDeviceType;
        mEHomeBoxDeviceID = eHomeBoxDeviceID;
    }

    /**
     * Passed to the meter fragment together with message and result, but only when the result
     * equals the OK ack name.
     */
    public JSONObject mSmartMeterDeviceInfo;
    /**
     * Message and result start as empty strings so that case Smart_Meter_Update can call equals on
     * the result before any reply has arrived. Any result other than the OK ack name is treated as
     * a failure.
     */
    public String mSmartMeterMessage = "";
    public String mSmartMeterResult = "";
    /**
     * A null result would make case Smart_Meter_Update fail when a meter page is visible, because
     * equals is called on it. Pass an empty string rather than null.
     */
    public void setSmartMeterInfo(JSONObject smartMeterDeviceInfo, String msg, String result) {
        mSmartMeterDeviceInfo = smartMeterDeviceInfo;
        mSmartMeterMessage = msg;
        mSmartMeterResult = result;
    }

    public JSONArray eHomeBoxInfoArray;
    /**
     * Stores the array by reference. None of the dispatch cases shown here read it.
     */
    public void setEhomeBoxDevice(JSONArray eHomeBoxInfoArray) {
        this.eHomeBoxInfoArray = eHomeBoxInfoArray;
        // Logs the whole array at error level on every call, whatever the Debug flag. toString is
        // called on the argument, so it must not be null.
        Log.e(TAG, eHomeBoxInfoArray.toString());
    }

    /**
     * Passed to the lock fragment as is in case YaleLock_Page_Update. -1 is only the starting
     * value.
     */
    public int updatePosition = -1;
    public void setYaleUpdatePosition(int position) {
        updatePosition = position;
    }

    /**
     * Passed as is to the lock fragment in case YaleLock_Page_Update, together with updatePosition
     * and hideText. It starts as null.
     */
    public String updateText = null;
    public void setYaleUpdateString(String string) {
        updateText = string;
    }

    /**
     * Case YaleLock_Page_Update forwards this with updatePosition and updateText, so set all three
     * before that dispatch.
     */
    public boolean hideText = true;
    public void setHideText(boolean hideText) {
        this.hideText = hideText;
    }

    /**
     * Case UnitIDSearchResult searches by this ID alone. Case SearchResult combines it with
     * building number and floor.
     */
    public void setSearchID(String mSearchID) {
        this.mSearchID = mSearchID;
    }

    public void setSearchBuildingNumber(String mSearchBuildingNumber){
        this.mSearchBuildingNumber = mSearchBuildingNumber;
    }

    public void setSearchFloor(String mSearchFloor){
        this.mSearchFloor = mSearchFloor;
    }

    private Handler mUIHandler;
    /**
     * Every Message.obtain call in this fragment targets this handler, and nearly every child
     * fragment and the SOS helper receive it. It must be set before the first dispatch or click. A
     * fragment created earlier keeps the handler it was given.
     */
    public void setHandler(Handler handler){
        mUIHandler = handler;
    }

    /**
     * Read only when the album fragment is first created in case PhotoAlbum. An album fragment that
     * already exists does not see later calls.
     */
    public void setPhotos(ArrayList<File> photos) {
        mPhotosResource = photos;
    }

    public void setDeviceName(String[] deviceName) {
        mDeviceName = deviceName;
    }

    public void setDeviceStatus(int[] deviceStatus) {
        mDeviceStatus = deviceStatus;
    }

    /**
     * Returns null until onCreate has run, because that is where the manager is captured.
     */
    public FragmentManager getChildFragManager() {
        return mChildFragManager;
    }

    /**
     * Read on every case Monitor_Start dispatch, so a new URL takes effect on the next start of the
     * monitor.
     */
    public void setMonitorSource(String sourceUrl) {
        mMonitorRtspUrl = sourceUrl;
    }
    public String mMonitorRtspUrl;

    /**
     * -1 means no preselected button. Case Button_Refresh_Callmenu then builds the call menu
     * without an index, and case Security falls back to index 0.
     */
    private int buttonIndex;

    public void setButtonIndex(int index) {
        buttonIndex = index;
    }

    /**
     * Preselected button of the smart-home menu in case Button_Refresh_SmartHome.
     */
    int eHomeButtonIndex;

    public void seteHomeButtonIndex(int index){
        eHomeButtonIndex = index;
    }

    /**
     * Preselected button of the call menu in case CallHistory.
     */
    int callHistoryButtonIndex;

    public void setCallHistoryButtonIndex(int index) {
        callHistoryButtonIndex = index;
    }

    /**
     * Static, so a value written through any instance is seen by all instances. The dispatch cases
     * shown here do not read it.
     */
    public static int activityStatus;

    public void setActivityStatus(int activityStatus) {
        MainFragment.activityStatus = activityStatus;
    }

    private String xmppDisconnectReason;

    public void setXmppDisconnectReason(String xmppDisconnectReason) {
        this.xmppDisconnectReason = xmppDisconnectReason;
    }

    /**
     * Given to the monitor fragment only when case Monitor creates it. An existing monitor fragment
     * keeps the location it was created with.
     */
    String monitorLocation;

    public void setMonitorLocation(String monitorLocation) {
        this.monitorLocation = monitorLocation;
    }

    /**
     * Preselected button of the index menu when case Home_Button_Index returns home.
     */
    int homeButtonIndex;

    public void setHomeButtonIndex(int index) {
        homeButtonIndex = index;
    }

    /**
     * Parsed in case Security_Mode_Setting. It must be a JSON object with a "SecurityMode" key.
     * Parse errors are swallowed and no page opens.
     */
    public void setDIDOSettingInfo(String settingInfo) {
        DIDOSettingInfo = settingInfo;
    }

    /**
     * Case Security_Record_Update calls isEmpty on this without a null check, so it must be set
     * before that dispatch.
     */
    public void setSecurityRecordString(String securityRecordString) {
        this.securityRecordString = securityRecordString;
    }

    /**
     * The police button and case Home_Button_Index read this without a null check, so it must be
     * set before either of them runs. Other cases skip their status update when it is null.
     */
    SystemStatus systemStatus;

    public void setSystemStatus(SystemStatus systemStatus) {
        this.systemStatus = systemStatus;
    }

    /**
     * Given to a new monitor fragment in case Monitor, and used as the stop target in cases
     * Home_Button and Home_Button_Index.
     */
    String currentMonitorXmpp;

    public void setCurrentMonitorXmpp(String xmppId) {
        this.currentMonitorXmpp = xmppId;
    }

    /**
     * Stop target used only by case Monitor_Stop. Cases Home_Button and Home_Button_Index use
     * currentMonitorXmpp instead.
     */
    String stopMonitorXmpp;

    public void setStopMonitorXmpp(String monitorXmpp) {
        this.stopMonitorXmpp = monitorXmpp;
    }

    /**
     * Forwarded to the eHome, scene and schedule setting fragments in case EHomeBox_Update, and to
     * both manager fragments when they are created. A new value reaches an existing manager only
     * when its case creates it again.
     */
    String wheaterAsLightSwitchStatus;
    public void setWHeaterAsLightSwitchStatus(String status){
        this.wheaterAsLightSwitchStatus = status;
    }

    /**
     * Case SceneSetting_page calls longValue on this, so it must not be null. 0 opens the scene
     * page with the add menu, and any other value opens it with the setting menu.
     */
    public void setEhomeDeviceDataList(Long dataListId){
        this.dataListId = dataListId;
    }

    /**
     * Case ScheduleSetting_page calls longValue on this, so it must not be null. 0 means a new
     * schedule, and only a non-zero ID also passes scheduleData along.
     */
    public void setEhomeDeviceScheduleDataList(Long dataListId){
        this.scheduleDataListId = dataListId;
    }

    public void setEhomeDeviceScheduleData(List<ScheduleData> data){
        this.scheduleData = data;
    }

    /**
     * Consumed once by case Ehome_Schedule_Update, then cleared. If the manager is not visible at
     * that moment, the schedule waits for the next case Ehome_Schedule_Update.
     */
    public JSONArray ehomeSchedule = null;
    public void setEhomeboxSchedule(JSONArray schedule){
        this.ehomeSchedule = schedule;
    }

    /**
     * Passed with ehomeScheduleTimestamp to the visible schedule setting fragment in case
     * Ehome_Schedule_Result.
     */
    public JSONArray ehomeScheduleResult = null;
    public void setScheduleResult(JSONArray scheduleResult){
        this.ehomeScheduleResult = scheduleResult;
    }

    /**
     * Sent with ehomeScheduleResult to the visible schedule setting page in case
     * Ehome_Schedule_Result. Neither value is cleared afterwards, so a later result dispatch
     * without new setter calls sends the same pair again.
     */
    public Long ehomeScheduleTimestamp = null;
    public void setScheduleTimestampResult(Long scheduleTimestamp){
        this.ehomeScheduleTimestamp = scheduleTimestamp;
    }

    /**
     * Holds the result of the last save in case ScheduleSaveSetting. Null means that save failed.
     */
    public SocketCommand saveScheduleSocketCommand = null;

    /**
     * Both lists start empty and are replaced by reference in setQrcodeDeviceResource. A QR code
     * page created before that call receives the empty lists.
     */
    public ArrayList<String> mQRCodeDeviceAddress = new ArrayList<>();
    public ArrayList<String> mQRCodeDeviceName = new ArrayList<>();
    /**
     * Case Security_QRCode assigns both lists directly to the QR code fragment's fields.
     */
    public void setQrcodeDeviceResource(ArrayList<String> QRCodeDeviceAddress, ArrayList<String> QRCodeDeviceName){
        this.mQRCodeDeviceAddress = QRCodeDeviceAddress;
        this.mQRCodeDeviceName = QRCodeDeviceName;
    }

    /**
     * Gates the debug logging throughout the fragment. Some Log.e calls are not behind this flag:
     * the scene and schedule save and delete results, the Geocoder error and the eHome box array
     * log.
     */
    private boolean Debug = false;

    /**
     * The framework can rebuild fragments through this argument-free constructor, so no data may
     * be passed in here. Everything arrives through the setters instead.
     */
    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Debug == true){
            Log.e(TAG,"MainFragment onCreate");
        }

        // Captured once here. Case Home_Button fetches it again if it is still null, and
        // updateFragmentLocation does nothing while it is null.
        mChildFragManager = getChildFragmentManager();

        resources = getActivity().getResources();

        // getActivity must be non-null here, which holds during onCreate of an attached fragment.
        locationManager = (LocationManager)  getActivity().getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        // With enabledOnly set to true, a provider that is switched off is not chosen. The chosen
        // name is fixed until the next onCreate, even if providers are later enabled.
        provider = locationManager.getBestProvider(criteria, true);
    }


    /**
     * Called on each time broadcast and once at the end of onCreateView, so the clock shows the
     * current time before the first minute tick arrives.
     */
    private void onTimeChanged() {
        timeText.setText(MyTimeDate.genTime());
    }

    /**
     * Pushes a new city only into a settings fragment that is visible now. A hidden one gets
     * finalCity through setLocation the next time its case creates it. The tags 1 and 46 to 49
     * match the tags used by cases Setting, LanguageSetting, EMPSetting, DoorBellSetting and
     * AccountSetting, and each cast relies on that pairing.
     */
    public void updateFragmentLocation(String city){
        // Before onCreate has captured the child manager, no lookup is possible, so the city is
        // not pushed anywhere.
        if(mChildFragManager != null){
            if(Debug == true) Log.e(TAG, "update fragment location info");

            f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[1]);
            if (f != null && f.isVisible() == true) {
                ((SettingFragment) f).setLocation(city);
                ((SettingFragment) f).updateLocation();
            }

            f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[46]);
            if (f != null && f.isVisible() == true) {
                ((LanguageSettingFragment) f).setLocation(city);
                ((LanguageSettingFragment) f).updateLocation();
            }

            f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[47]);
            if (f != null && f.isVisible() == true) {
                ((EMPSettingFragment) f).setLocation(city);
                ((EMPSettingFragment) f).updateLocation();
            }

            f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[48]);
            if (f != null && f.isVisible() == true) {
                ((DoorBellSettingFragment) f).setLocation(city);
                ((DoorBellSettingFragment) f).updateLocation();
            }

            f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[49]);
            if (f != null && f.isVisible() == true) {
                ((AccountSettingFragment) f).setLocation(city);
                ((AccountSettingFragment) f).updateLocation();
            }
        }
    }

    /**
     * Sets the circle's city text when that view exists, then passes the city on to any visible
     * settings page.
     */
    public void updateLocationInCircle(String city) {
        if(locationText != null){
            locationText.setText(city);
        }
        updateFragmentLocation(city);
    }

    /**
     * Reacts to the minute tick, a manual time change and a time zone change. In each case it
     * redraws the time text.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
             onTimeChanged();
        }
    };

    /**
     * The time tick broadcast is only delivered to receivers registered at run time, which is why
     * this is done in code and not in a manifest. With a null scheduler, onReceive runs on the
     * main thread.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        // Registered each time onCreateView runs, and unregistered in onDestroy.
        getActivity().registerReceiver(mIntentReceiver, filter, null, null);
    }

    /**
     * Leaving the foreground does not cancel an SOS. A countdown that is still running is cut
     * short and sent at once.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(Debug == true)
            Log.e(TAG,"main fragment onPause");

        // isCountDown is a static flag on SosHandleUtil. The call happens only if the SOS button
        // was pressed at least once, since that is what creates sosHandle.
        if(sosHandle != null && SosHandleUtil.isCountDown == true)
            sosHandle.sendSosImmediately();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (Debug == true) {
            Log.e(TAG, "MainFragment onCreateView");
            Log.e(TAG, "savedInstanceState = " + savedInstanceState);
        }

        // Inflated without attaching to the container. The framework adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.main_fragment, container, false);

        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the full display size, including areas used by system bars. The
        // static UIComm values below are therefore shared by every screen that reads them.
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        UIComm.ScreenDpi = dm.densityDpi;
        UIComm.ScreenWidth = dm.widthPixels;
        UIComm.ScreenHeight = dm.heightPixels;
        UIComm.ScreenDensity = dm.density;

        // Integer arithmetic in pixels. On a 1920 x 1080 screen the fragment area is 1536 x 961
        // (1080 * 89 / 100 = 961.2, truncated), and the button bar height is 961 / 8 = 120. The
        // bar width is a fixed 1040 pixels whatever the screen.
        UIComm.fragmentWidth = UIComm.ScreenWidth * 8 / 10;
        UIComm.fragmentHeight = UIComm.ScreenHeight * 89 / 100;
        UIComm.buttonBarWidth = 1040;
        UIComm.buttonBarHeight = UIComm.fragmentHeight / 8;

        // Only ever set to true here, so a value left true by an earlier, wider screen stays true
        // on a narrower one.
        if (UIComm.ScreenWidth >= 1920) {
            UIComm.bHighResolution = true;
        }

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mLeftArrow = (ImageButton) view.findViewById(R.id.leftArrow);
        mRightArrow = (ImageButton) view.findViewById(R.id.rightArrow);
        mFragment = (FrameLayout) view.findViewById(R.id.fragmentframe);
        timeText = (TextView) view.findViewById(R.id.timezone);
        mDate = (TextView) view.findViewById(R.id.datezone);
        networkStateText = (TextView) view.findViewById(R.id.networkstate);
        // Placeholder text until case XMPP_Online or XMPP_Offline sets the "XMPP: " form.
        networkStateText.setText("XMPP Offline");
        mTime = Calendar.getInstance();

        // The arrows call setCurrentItem, which fires onPageSelected, and that listener updates
        // mViewPagerPosition. The arrows start hidden, and no code shown here makes them visible
        // again.
        mLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At page 0 the left arrow does nothing, so the index never goes below zero.
                if (mViewPagerPosition != 0)
                    mViewPager.setCurrentItem(mViewPagerPosition - 1);
            }
        });
        mLeftArrow.setVisibility(View.INVISIBLE);
        mRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the last page (index mTotalPageSize - 1) the right arrow does nothing. With a
                // single page, both arrows are inert.
                if (mViewPagerPosition != mTotalPageSize - 1)
                    mViewPager.setCurrentItem(mViewPagerPosition + 1);
            }
        });
        mRightArrow.setVisibility(View.INVISIBLE);
        mEmergencyBtn = (ImageButton)view.findViewById(R.id.emergencybtn_mainfrag);

        ((MainActivity)getActivity()).setOpenButton(mEmergencyBtn);

        // Lays out the police and SOS buttons each time it is pressed, then toggles the overlay.
        // The stored CallGuard setting decides whether the police button is shown.
        mEmergencyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comList;

                comList = MySettings.sharedInstance().getString("ParseConfig");

                // Nothing happens while the stored ParseConfig string is empty, so the overlay
                // cannot open before that configuration exists.
                if (!comList.isEmpty()) {
                    RelativeLayout.LayoutParams lpleft;
                    RelativeLayout.LayoutParams lp;

                    // CallGuard defaults to true. When it is true, the police button is a square
                    // one fifth of the screen width on the left. When it is false, the button gets
                    // a 0 x 0 size, which hides it. On a 1920-pixel screen the button is 384
                    // pixels square with a 192-pixel left margin.
                    if(MySettings.sharedInstance().getBoolean("CallGuard", true) == true) {
                        lp = new RelativeLayout.LayoutParams((int) (UIComm.ScreenWidth * 0.2), (int) (UIComm.ScreenWidth * 0.2));
                    } else{
                        lp = new RelativeLayout.LayoutParams(0, 0);
                    }
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.setMargins((int) (UIComm.ScreenWidth * 0.1), 0, 0, 0);
                    mPolice.setLayoutParams(lp);
                    mPolice.setLayoutParams(lp);

                    // The SOS button is always one fifth of the screen width. With CallGuard it
                    // sits on the right with a matching margin. Without CallGuard it is centred,
                    // taking the place of the hidden police button.
                    lpleft = new RelativeLayout.LayoutParams((int) (UIComm.ScreenWidth * 0.2), (int) (UIComm.ScreenWidth * 0.2));

		    if(MySettings.sharedInstance().getBoolean("CallGuard", true) == true) {
                        lpleft.addRule(RelativeLayout.CENTER_VERTICAL);
                        lpleft.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lpleft.setMargins(0, 0, (int) (UIComm.ScreenWidth * 0.1), 0);
                    }else{
                        lpleft.addRule(RelativeLayout.CENTER_IN_PARENT);
                    }
            
                    mSos.setLayoutParams(lpleft);

                    // Opening the overlay also hides the emergency button, so while it is open,
                    // only a tap on the overlay itself can close it.
                    if (mSosVisiable == true) {
                        mSosCircle.setVisibility(View.INVISIBLE);
                        mSosVisiable = false;
                    } else {
                        mSosCircle.setVisibility(View.VISIBLE);
                        mSosVisiable = true;
                        mEmergencyBtn.setVisibility(View.INVISIBLE);
                    }
                }
            }

        });
        mSosCircle = (FrameLayout) view.findViewById(R.id.frame_sos_mainfrag);
        // Tapping anywhere on the overlay closes it and brings back the emergency button. When the
        // overlay is already hidden, the tap does nothing.
        mSosCircle.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View view){
                if(mSosVisiable == true) {
                    mSosCircle.setVisibility(View.INVISIBLE);
                    mSosVisiable = false;
                    mEmergencyBtn.setVisibility(View.VISIBLE);
                }
            }

        });

        // Starts hidden. mSosVisiable is reset with it, so the two never disagree after the view
        // is created.
        mSosCircle.setVisibility(View.INVISIBLE);
        mSosVisiable = false;

        mSosBase = (RelativeLayout)view.findViewById(R.id.sos_circle_mainfrag);
        // The SOS base is a centred square three quarters of the screen width on each side. On a
        // 1920-pixel screen it is 1440 x 1440.
        FrameLayout.LayoutParams lpSos = new FrameLayout.LayoutParams((int)(UIComm.ScreenWidth*0.75),(int)(UIComm.ScreenWidth*0.75));
        lpSos.gravity = Gravity.CENTER;
        mSosBase.setLayoutParams(lpSos);

        mPolice = (ImageButton) view.findViewById(R.id.leftPolice_mainfrag);
        mPolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // systemStatus must already be set, since this reads it without a null check.
                // While a monitor session is active, a busy message is sent instead of a voice
                // call-out. The call-out carries a fixed ContactID in its data bundle.
                if(systemStatus.getStatus(StatusTag.MONITORING) == 1){
                    Message.obtain(mUIHandler, UIComm.FragmentID.Talking_Busy.ordinal()).sendToTarget();
                } else {
                    Bundle data = new Bundle();
                    data.putInt("ContactID", 110110);
                    Message message = Message.obtain(mUIHandler, UIComm.FragmentID.Callout_voice.ordinal());
                    message.setData(data);

                    message.sendToTarget();
                }
            }
        });

        mSos = (ImageButton) view.findViewById(R.id.rightSos_mainfrag);
        mSos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Created on first use and kept, so onPause can find a countdown that is still
                // running.
                if(sosHandle == null) {
                    sosHandle = new SosHandleUtil();
                }

                // Activity, context and handler are set again on every tap, so the helper always
                // uses the current ones before it builds its dialog.
                sosHandle.setActivity(getActivity());
                sosHandle.setContext(mActivityContext);
                sosHandle.setUIHandler(mUIHandler);
                sosHandle.createDialog();
            }
        });

        mRadio = (RadioGroup) view.findViewById(R.id.radiogroup);

        // Maps the five radio buttons to pages 0 to 4 with smooth scrolling. Any other checked id
        // changes nothing.
        mRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButton:
                        mViewPagerPosition = 0;
                        mViewPager.setCurrentItem(0, true);
                        break;
                    case R.id.radioButton2:
                        mViewPagerPosition = 1;
                        mViewPager.setCurrentItem(1, true);
                        break;
                    case R.id.radioButton3:
                        mViewPagerPosition = 2;
                        mViewPager.setCurrentItem(2, true);
                        break;
                    case R.id.radioButton4:
                        mViewPagerPosition = 3;
                        mViewPager.setCurrentItem(3, true);
                        break;
                    case R.id.radioButton5:
                        mViewPagerPosition = 4;
                        mViewPager.setCurrentItem(4, true);
                        break;
                }
            }
        });

        // The radio group starts hidden. Page-swapping cases hide it again, and none of the cases
        // shown here make it visible.
        mRadio.setVisibility(View.INVISIBLE);

        // The adapter receives the application context, not the activity, so it does not keep the
        // activity alive.
        adapter = new ViewPagerAdapter(getActivity().getApplicationContext(), mResources);
        mViewPager.setAdapter(adapter);
        mTotalPageSize = adapter.getCount();
        mViewPager.setCurrentItem(mViewPagerPosition);

        // Records the selected page for positions 0 to 4. A position beyond 4 leaves
        // mViewPagerPosition unchanged.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mViewPagerPosition = position;
                        break;
                    case 1:
                        mViewPagerPosition = position;
                        break;
                    case 2:
                        mViewPagerPosition = position;
                        break;
                    case 3:
                        mViewPagerPosition = position;
                        break;
                    case 4:
                        mViewPagerPosition = position;
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

         horizontalScrollView = (MyHorizontalScrollView)view.findViewById(R.id.horizontalScrollView);

        textView = (TextView)view.findViewById(R.id.textView);
        // The size is in raw pixels: 4 percent of the screen height. On a 1080-pixel screen that
        // is 43.2 pixels. The view starts hidden.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (UIComm.ScreenHeight * 0.2 * 0.2));
        textView.setVisibility(View.INVISIBLE);

        // Cleared at view creation. Cases Button_Refresh_Index_Community,
        // Button_Refresh_Index_Message and Home_Button rebuild the button factory only while this
        // flag is true.
        MySettings.sharedInstance().putBoolean("CPMSNewMessage", false);
        // First factory, built after CPMSNewMessage has been cleared, so the first index menu is
        // generated with that flag false.
        horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView,textView,this.getActivity().getBaseContext());
        horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()),textView,true);
        horizontalScrollViewButtonListFactory.setActivity(getActivity());
        horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);

        // Registration comes before the first onTimeChanged call, so no tick can be missed between
        // filling the clock and listening for changes.
        registerReceiver();
        onTimeChanged();

        // Ticks update only the date text. The time text comes from the broadcast receiver. The
        // handler is kept so onDestroyView can stop it.
        mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener() {
            @Override
            public void OnTick(String time, String date) {
                mDate.setText(date);
            }
        },60*60*1000).start();

        return view;

    }

    @Override
    public void onResume() {
        if(Debug == true) Log.e(TAG,"Onresume");
        super.onResume();
    }

    /**
     * Static and independent of any instance. It draws into a new ARGB_8888 bitmap of the given
     * size.
     */
    public static Bitmap drawCircle(int width, int height, int radius) {

        Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setARGB(88, 0, 0, 0);

        Canvas canvas = new Canvas(circleBitmap);
        // The centre is (width/2, width/2) for both axes, so the circle is centred only in a
        // square bitmap. For width 400: centre (200,200), filled radius 165, drawn with alpha 88
        // out of 255 in black.
        canvas.drawCircle(width / 2, width / 2, width / 2 - 35, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        // A 3-pixel white ring two pixels inside the fill. For width 400 its radius is 163.
        canvas.drawCircle(width / 2, width / 2, width / 2 - 37, paint);

        return circleBitmap;

    }

    /**
     * values()[id] throws for an id outside the enum, and a valid id selects the constant with
     * that ordinal. Adding or reordering enum entries shifts which constant every id selects.
     * Ids without a case fall through to default and do nothing.
     */
    public void switchFragmnetFrame(int id) {
        // id is a UIComm.FragmentID ordinal; the case labels are the constants it selects
        switch (UIComm.FragmentID.values()[id]) {
            // Each page case first hides the pager, arrows and radio group, so only the child
            // frame shows.
            case Phonebook:
                mViewPager.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                mRadio.setVisibility(View.INVISIBLE);

                // Most page cases follow this pattern. If a fragment with the tag exists and is
                // hidden, its back-stack entry is popped back to the top. If it is visible, it
                // stays. Otherwise a new fragment is added under that tag.
                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[31]);

                if(f != null){
                    if(!f.isVisible()){
                        // A pop with flag 0 removes every entry above the named one and leaves the
                        // named entry on top, so the earlier phonebook instance reappears with its
                        // state.
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[31], 0);
                    } else {
                        phonebookFrag.UpdatePhoneBook();
                    }
                }else{
                    phonebookFrag = new Phonebook_fragment();
                    phonebookFrag.setHandler(mUIHandler);
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, phonebookFrag,UIComm.FragmentTAG[31]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[31]);
                    transaction_setting.commit();
                    // Runs the commit at once, so the fragment is attached before the menu below
                    // is built and before another case looks up its tag.
                    mChildFragManager.executePendingTransactions();
                }

                // Call menu with button 2 preselected.
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.CALL_MENU.ordinal()),textView,true,2);
                break;

            case Phonebook_Update:
                mViewPager.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                mRadio.setVisibility(View.INVISIBLE);

                if(phonebookFrag != null)
                    phonebookFrag.UpdatePhoneBook();
                break;

            // Always builds a new history fragment without a tag lookup, so repeated dispatches
            // stack several history entries on the back stack.
            case CallHistory:
                mViewPager.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                mRadio.setVisibility(View.INVISIBLE);
                callHistoryFrag = new CallHistory_fragment();
                callHistoryFrag.setHandler(mUIHandler);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, callHistoryFrag,UIComm.FragmentTAG[32]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[32]);
                // No executePendingTransactions follows, so the commit runs later. A tag lookup
                // made right after this case may not find the new fragment yet.
                transaction_setting.commit();

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.CALL_MENU.ordinal()),textView,true,callHistoryButtonIndex);
                // An INDEX_MENU status of 0 marks that the index menu is no longer shown. Cases
                // CPMS_New_Message and Offline_Info_Refresh refresh that menu only while the status
                // is 1.
                if(systemStatus != null) {
                    systemStatus.setStatus(StatusTag.INDEX_MENU,0);
                }
                break;

            // The button position comes from MyMenuSettings by button type, so it follows the
            // configured menu layout instead of a fixed number.
            case Button_Refresh_CallRecord_Menu:
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.CALL_MENU.ordinal()),textView,true,
                        MyMenuSettings.sharedInstance().getOrdinal(HorizontalScrollViewButtonListFactory.ButtonListType.CALL_MENU,
                                HorizontalScrollViewButtonListFactory.ButtonType.callRecordButton));
                break;

            // Refreshes only when the tagged history page is visible. It calls the field, which
            // holds the last instance this class created.
            case Update_CallHistory:
                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[32]);
                if(f != null && f.isVisible()){
                    mViewPager.setVisibility(View.INVISIBLE);
                    mLeftArrow.setVisibility(View.INVISIBLE);
                    mRightArrow.setVisibility(View.INVISIBLE);
                    mRadio.setVisibility(View.INVISIBLE);
                    callHistoryFrag.updateCallHistory();
                }
                break;

            // Like CallHistory, this adds a new instance on every dispatch and does not run
            // pending transactions.
            case BlockList:
                mViewPager.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                mRadio.setVisibility(View.INVISIBLE);
                blockListFrag = new BlockListFragment();
                blockListFrag.setHandler(mUIHandler);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, blockListFrag,UIComm.FragmentTAG[35]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[35]);
                transaction_setting.commit();
                break;

            case UnitIDSearchResult:
                if(phonebookFrag != null)
                    phonebookFrag.UpdatePhoneBookByIDSearch(mSearchID);
                break;

            // Shows the pager and emergency button but leaves the arrows, the radio group and the
            // child back stack as they are.
            case Show_Home_Page:
                mViewPager.setVisibility(View.VISIBLE);
                mEmergencyBtn.setVisibility(View.VISIBLE);
                break;

            case SearchResult:
                if(phonebookFrag != null)
                    phonebookFrag.UpdatePhoneBookBySearch(mSearchBuildingNumber, mSearchFloor, mSearchID);
                break;

            // Refreshes both lists that exist, so a change to the block list also shows in the
            // phonebook.
            case BlockList_Update:
                mViewPager.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                mRadio.setVisibility(View.INVISIBLE);
                if(blockListFrag != null)
                    blockListFrag.UpdateBlacklist();
                if(phonebookFrag != null)
                    phonebookFrag.UpdatePhoneBook();
                break;

            case Button_Refresh_Callmenu:
                if(buttonIndex != -1){
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.CALL_MENU.ordinal()),textView,true,buttonIndex);
                }else{
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.CALL_MENU.ordinal()),textView,true);
                }
                break;

            case Button_Refresh_Phonebook_Menu:
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.PHONEBOOK_MENU.ordinal()),textView,true);
                break;

            // The trailing number picks which button is preselected. These cases use fixed
            // positions, so reordering a list in the factory changes which button they highlight.
            case Button_Refresh_Monitor_Menu:
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.MONITOR_MENU.ordinal()),textView,true,0);
                break;

            case Button_Refresh_Monitor_PhotoAlbum:
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.ALBUM_MENU.ordinal()),textView,true);
                break;

            case Button_Refresh_Security_Setting:
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_MENU.ordinal()),textView,true,1);
                break;

            case Button_Refresh_Security_Record:
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_MENU.ordinal()),textView,true,6);
                break;

            case Button_Refresh_Security_HomeMode:
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_SETTING_MENU.ordinal()),textView,true,1);
                break;

            case Button_Refresh_Security_AwayMode:
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_SETTING_MENU.ordinal()),textView,true,2);
                break;

            // Stops the monitor without setting a stop target, so the monitor keeps the target it
            // had before.
            case Monitor_Stop_Show_Home:
                if (monitorFrag != null) {
                    monitorFrag.stopMonitor();
                }
                mViewPager.setVisibility(View.VISIBLE);
                mEmergencyBtn.setVisibility(View.VISIBLE);
                break;

            case Button_Refresh_AccountSetting_Menu:
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.ACCOUNT_SETTING_MENU.ordinal()),textView,true);
                break;

            // Builds the factory again only while CPMSNewMessage is true. The community button is
            // then preselected at position 5, and case Button_Refresh_Index_Message uses position
            // 3.
            case Button_Refresh_Index_Community:
                if (MySettings.sharedInstance().getBoolean("CPMSNewMessage") == true) {
                    horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView, textView, this.getActivity().getBaseContext());
                    horizontalScrollViewButtonListFactory.setActivity(getActivity());
                    horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                }
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()),textView,true,5);
                break;

            case Button_Refresh_Index_Message:
                if (MySettings.sharedInstance().getBoolean("CPMSNewMessage") == true) {
                    horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView, textView, this.getActivity().getBaseContext());
                    horizontalScrollViewButtonListFactory.setActivity(getActivity());
                    horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                }
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()),textView,true,3);
                break;

            // The locale values are only logged when debugging. The factory is always built again
            // here, so the smart-home list reflects the current settings.
            case Button_Refresh_SmartHome:
                String temp = Locale.getDefault().toString();
                String temp2 = Locale.getDefault().getLanguage();
                if(Debug == true){
                    Log.e("1111", "temp = " + temp);
                    Log.e("1111", "temp2 = " + temp2);

                    Log.e("1111", "locales = " + getActivity().getResources().getConfiguration().locale);
                }
                horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView,textView,this.getActivity().getBaseContext());
                horizontalScrollViewButtonListFactory.setActivity(getActivity());
                horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SMART_HOME_MENU.ordinal()),textView,true,eHomeButtonIndex);
                break;

            case Button_Refresh_Setting_Menu:
                horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView,textView,this.getActivity().getBaseContext());
                horizontalScrollViewButtonListFactory.setActivity(getActivity());
                horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SETTING_MENU.ordinal()),textView,true);
                break;

            // Stops any monitor using currentMonitorXmpp, then clears the whole child back stack.
            case Home_Button:
                mViewPager.setVisibility(View.VISIBLE);
                mEmergencyBtn.setVisibility(View.VISIBLE);
                if (monitorFrag != null) {
                    monitorFrag.setStopMonitorXmpp(currentMonitorXmpp);
                    monitorFrag.stopMonitor();
                }

                if (mChildFragManager == null) {
                    mChildFragManager = getChildFragmentManager();
                }
                // A null name with the INCLUSIVE flag pops every entry, so all child pages are
                // removed and the home layout underneath shows.
                mChildFragManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // The factory may be built up to twice in this case: once for a new message and
                // once for the refresh flag below. The index menu uses whichever factory was built
                // last.
                if (MySettings.sharedInstance().getBoolean("CPMSNewMessage") == true) {
                    horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView, textView, this.getActivity().getBaseContext());
                    horizontalScrollViewButtonListFactory.setActivity(getActivity());
                    horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                }

                String comList;

                comList = MySettings.sharedInstance().getString("ParseConfig");

                // Both a non-empty ParseConfig and a true NeedRefreshButton are needed. The flag
                // is cleared here, so the next Home_Button reuses this factory.
                if(!comList.isEmpty() && MySettings.sharedInstance().getBoolean("NeedRefreshButton") == true){
                    horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView,textView,this.getActivity().getBaseContext());
                    horizontalScrollViewButtonListFactory.setActivity(getActivity());
                    horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                    MySettings.sharedInstance().putBoolean("NeedRefreshButton", false);
                }

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()), textView, true);
                break;

            // Unlike Home_Button, this reads systemStatus without a null check, and it ends by
            // marking the index menu as shown.
            case Home_Button_Index:
                mViewPager.setVisibility(View.VISIBLE);
                mEmergencyBtn.setVisibility(View.VISIBLE);

                // Stops the monitor either while a monitoring session is active or while its page
                // is visible. Otherwise the monitor is left alone.
                if (monitorFrag != null && systemStatus.getStatus(StatusTag.MONITORING) == 1) {
                    monitorFrag.setStopMonitorXmpp(currentMonitorXmpp);
                    monitorFrag.stopMonitor();
                } else if (monitorFrag != null && monitorFrag.isVisible()) {
                    monitorFrag.setStopMonitorXmpp(currentMonitorXmpp);
                    monitorFrag.stopMonitor();
                }

                // The phonebook's cursor is closed before the pop removes that fragment.
                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[31]);
                if (f != null) {
                    ((Phonebook_fragment) f).closeCursor();
                }
                mChildFragManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // Keeps the message button's new tag in step with CPMS_NEW_MESSAGE. For new
                // message 1 and tag 0, the factory is built again and the tag set to 1. For new
                // message 0 and tag 1, it is built again and the tag set to 0. When they already
                // agree, the existing factory is reused.
                if (systemStatus.getStatus(StatusTag.CPMS_NEW_MESSAGE) == 1) {
                    if (systemStatus.getStatus(StatusTag.MESSAGEBTN_NEW_TAG) != 1) {
                        if(Debug == true) Log.e(TAG, "Home_button_index update message button to new");
                        horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView, textView, this.getActivity().getBaseContext());
                        horizontalScrollViewButtonListFactory.setActivity(getActivity());
                        horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                        systemStatus.setStatus(StatusTag.MESSAGEBTN_NEW_TAG, 1);
                    }
                } else if (systemStatus.getStatus(StatusTag.MESSAGEBTN_NEW_TAG) == 1) {
                    if(Debug == true) Log.e(TAG, "Home_button_index update message button to clean");
                    horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView, textView, this.getActivity().getBaseContext());
                    horizontalScrollViewButtonListFactory.setActivity(getActivity());
                    horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                    systemStatus.setStatus(StatusTag.MESSAGEBTN_NEW_TAG, 0);
                }

                // Clears the refresh flag after building again, so only the first return home
                // after the flag is set pays for a new factory.
                if (MySettings.sharedInstance().getBoolean("NeedRefreshButton") == true) {
                    horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView, textView, this.getActivity().getBaseContext());
                    horizontalScrollViewButtonListFactory.setActivity(getActivity());
                    horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                    MySettings.sharedInstance().putBoolean("NeedRefreshButton", false);
                }

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()), textView, true, homeButtonIndex);

                // Marks the index menu as shown, which cases CPMS_New_Message and
                // Offline_Info_Refresh rely on.
                if (systemStatus != null) {
                    systemStatus.setStatus(StatusTag.INDEX_MENU, 1);
                }
                break;

            // An existing monitor fragment is revisited. Only a new one receives the context,
            // handler, location, status and current target.
            case Monitor:
                mViewPager.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                mRadio.setVisibility(View.INVISIBLE);

                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[40]);

                if (f != null) {
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[40], 0);
                    }
                }else {
                    // The field is replaced only when no tagged monitor exists, so Monitor_Start
                    // and Monitor_Stop always reach the instance that was actually added.
                    monitorFrag = new Monitor_fragment();
                    monitorFrag.setActivityContext(mActivityContext);
                    monitorFrag.setHandler(mUIHandler);
                    monitorFrag.setMonitorLocation(monitorLocation);
                    monitorFrag.setSystemStatus(systemStatus);
                    monitorFrag.setCurrentMonitorXmpp(currentMonitorXmpp);
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, monitorFrag,UIComm.FragmentTAG[40]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[40]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.MONITOR_MENU.ordinal()),textView,true,0);

                if(systemStatus != null) {
                    systemStatus.setStatus(StatusTag.INDEX_MENU,0);
                }
                break;

            // Does nothing until case Monitor has created the monitor.
            case Monitor_Start:
                if (monitorFrag != null) {
                    monitorFrag.startMonitor(mMonitorRtspUrl);
                }
                break;

            case Monitor_Stop:
                if (Debug == true) {
                    Log.e("!!!!!!!!!!!!","");
                }
                if (monitorFrag != null) {
                    monitorFrag.setStopMonitorXmpp(stopMonitorXmpp);
                    monitorFrag.stopMonitor();
                }
                break;

            // Does nothing until case Monitor has created the monitor fragment.
            case Monitor_Take_Photo:
                if (monitorFrag != null) {
                    monitorFrag.takePhoto();
                }
                break;

            // Follows the tag pattern. A revisited album keeps the photo list it was created with,
            // and the album menu starts at button 0.
            case PhotoAlbum:
                mViewPager.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                mRadio.setVisibility(View.INVISIBLE);

                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[41]);

                if (f != null) {
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[41], 0);
                    }
                }else {
                    photoAlbumFrag = new PhotoAlbum_fragment();
                    photoAlbumFrag.setHandler(mUIHandler);
                    photoAlbumFrag.setPhotoResource(mPhotosResource);
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, photoAlbumFrag,UIComm.FragmentTAG[41]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[41]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.ALBUM_MENU.ordinal()),textView,true,0);
                break;

            // The security page receives securityInfo only when it is created. A revisited page
            // keeps its earlier information.
            case Security:
                mViewPager.setVisibility(View.INVISIBLE);
                mLeftArrow.setVisibility(View.INVISIBLE);
                mRightArrow.setVisibility(View.INVISIBLE);
                mRadio.setVisibility(View.INVISIBLE);

                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[6]);

                if (f != null) {
                    if(f.isVisible() == false){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[6], 0);
                    }
                }else {
                    securityFrag = new Security_fragment();
                    securityFrag.setInformation(securityInfo);
                    securityFrag.setHandler(mUIHandler);
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, securityFrag,UIComm.FragmentTAG[6]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[6]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }

                if(buttonIndex == -1){
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_MENU.ordinal()),textView,true,0);
                }else{
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_MENU.ordinal()),textView,true,buttonIndex);
                }

                if(systemStatus != null) {
                    systemStatus.setStatus(StatusTag.INDEX_MENU,0);
                }
                break;

            case Security_Record_Update:
                // The text is parsed into the fragment last created by case
                // Security_Trigger_Goto_Record. That fragment is used without a null check, so case
                // Security_Trigger_Goto_Record must have run before this one. On a parse error the
                // previous record is kept.
                try {
                    if(securityRecordString.isEmpty() == false) {
                        securityRecord = new JSONObject(securityRecordString);
                        securityRecordFrag.setRecordJson(securityRecord);
                    }
                }catch (JSONException e){

                }

                // A tagged record page gets the current record even when hidden. When visible, the
                // text is parsed again and the page is detached and attached, so its view is
                // rebuilt with the new record.
                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[62]);

                transaction_setting = mChildFragManager.beginTransaction();
                if (f != null) {
                    ((SecurityRecordFragment) f).setRecordJson(securityRecord);
                    // A transaction has already begun above whether or not the record page exists.
                    // It is used only on this visible path.
                    if(f.isVisible() == true) {
                        try {
                            if (securityRecordString.isEmpty() == false) {
                                securityRecord = new JSONObject(securityRecordString);

                                ((SecurityRecordFragment) f).setRecordJson(securityRecord);

                                // Above API level 25, detach and attach are committed as two
                                // separate synchronous transactions. At level 25 and below, both
                                // steps go into one transaction, committed even if state has
                                // already been saved.
                                int sdk = Build.VERSION.SDK_INT;
                                if (sdk > 25) {
                                    // a transaction can only be committed once
                                    transaction_setting.detach(f).commitNow();
                                    mChildFragManager.beginTransaction().attach(f).commitNow();
                                } else {
                                    transaction_setting.detach(f);
                                    transaction_setting.attach(f);
                                    transaction_setting.commitAllowingStateLoss();
                                }
                            }
                        }catch (JSONException e){

                        }
                    }
                }
                break;

            case Security_Trigger_Goto_Record:
                // Stored in securityRecordFrag, which case Security_Record_Update writes records
                // into.
                securityRecordFrag = new SecurityRecordFragment();
                securityRecordFrag.setHandler(mUIHandler);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, securityRecordFrag,UIComm.FragmentTAG[62]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[62]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();

                // Same security menu position 6 as case Button_Refresh_Security_Record, so the
                // record button stays highlighted.
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_MENU.ordinal()),textView,true,6);
                break;

            case Security_Status:
                // A new instance is built and stored before the tag lookup. It is added only when
                // no fragment with this tag exists, so otherwise the field points to an instance
                // that was never attached. Cases SecuritySetting_Alarm, SecuritySetting_System,
                // Setting, LanguageSetting, EMPSetting and DoorBellSetting follow the same order.
                securityStatusFrag = new SecurityStatusFragment();
                securityStatusFrag.setHandler(mUIHandler);
                securityStatusFrag.setInformation(securityInfo);
                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[64]);
                if (f != null) {
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[64], 0);
                    }
                }else {
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, securityStatusFrag,UIComm.FragmentTAG[64]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[64]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }
                break;

            case SecuritySetting_Alarm:
                securityAlarmSettingFrag= new SecurityAlarmSettingFragment();
                securityAlarmSettingFrag.setHandler(mUIHandler);
                securityAlarmSettingFrag.setInformation(securityInfo);
                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[12]);
                if (f != null) {
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[12], 0);
                    }
                }else {
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, securityAlarmSettingFrag,UIComm.FragmentTAG[12]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[12]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }
                break;

            case SecuritySetting_System:
                securitySystemStartSettingFrag= new SecuritySystemStartSettingFragment();
                securitySystemStartSettingFrag.setHandler(mUIHandler);
                securitySystemStartSettingFrag.setInformation(securityInfo);
                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[45]);
                if (f != null) {
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[45], 0);
                    }
                }else {
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, securitySystemStartSettingFrag,UIComm.FragmentTAG[45]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[45]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }
                break;

            // Calls securityOffline on the last security fragment created, whether or not it is on
            // screen. Nothing happens before case Security has run.
            case Security_Update:
                if (securityFrag != null) {
                    securityFrag.securityOffline();
                }
                break;

            // The city given here is finalCity at the time of the dispatch. Later changes reach
            // the page only through updateFragmentLocation while it is visible.
            case Setting:
                settingFrag = new SettingFragment();
                settingFrag.setHandler(mUIHandler);
                settingFrag.setLocation(finalCity);

                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[1]);

                if(f != null){
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[1], 0);
                    }
                }else{
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, settingFrag,UIComm.FragmentTAG[1]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[1]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }

                // The factory is built again after the page change, so the setting menu reflects
                // current settings, with button 0 preselected.
                horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView,
                        textView, this.getActivity().getBaseContext());
                horizontalScrollViewButtonListFactory.setActivity(getActivity());
                horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SETTING_MENU.ordinal()), textView, true,0);

                if(systemStatus != null) {
                    systemStatus.setStatus(StatusTag.INDEX_MENU,0);
                }
                break;

            case LanguageSetting:
                languageSettingFrag = new LanguageSettingFragment();
                languageSettingFrag.setHandler(mUIHandler);
                languageSettingFrag.setLocation(finalCity);

                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[46]);

                if(f != null){
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[46], 0);
                    }
                }else{
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, languageSettingFrag,UIComm.FragmentTAG[46]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[46]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }
                break;

            case EMPSetting:
                empSettingFrag = new EMPSettingFragment();
                empSettingFrag.setHandler(mUIHandler);
                empSettingFrag.setLocation(finalCity);

                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[47]);

                if(f != null){
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[47], 0);
                    }
                }else{
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, empSettingFrag,UIComm.FragmentTAG[47]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[47]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }
                break;

            case DoorBellSetting:
                doorBellSettingFrag = new DoorBellSettingFragment();
                doorBellSettingFrag.setHandler(mUIHandler);
                doorBellSettingFrag.setLocation(finalCity);

                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[48]);

                if(f != null){
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[48], 0);
                    }
                }else{
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, doorBellSettingFrag,UIComm.FragmentTAG[48]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[48]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }
                break;

            // No handler is given to this fragment, unlike the other settings pages.
            case AccountSetting:
                accountSettingFrag = new AccountSettingFragment();
                accountSettingFrag.setLocation(finalCity);

                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[49]);

                if(f != null){
                    // When the tagged page exists, the field is pointed at it instead of the new
                    // instance. Case Save_settings then saves through the fragment that is
                    // actually on the back stack.
                    accountSettingFrag = (AccountSettingFragment) f;
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[49], 0);
                    }
                }else{
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, accountSettingFrag,UIComm.FragmentTAG[49]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[49]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }
                break;

            case Save_settings:
                // Saves through the account settings instance kept by case AccountSetting.
                if(accountSettingFrag != null) {
                    accountSettingFrag.saveSettings();
                }

                // After saving, the setting menu is shown again without a preselected button.
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SETTING_MENU.ordinal()), textView, true);
                break;

            // These three cases share one text view, so whichever status arrives last is what the
            // screen shows.
            case XMPP_Online:
                networkStateText.setText("XMPP: Online");
                break;

            case XMPP_Offline:
                networkStateText.setText("XMPP: Offline");
                break;

            // Overwrites any XMPP status text with the CPMS status.
            case CPMS_Offline:
                networkStateText.setText("CPMS: Offline");
                break;

            // The index menu is built again here and the emergency button is hidden.
            case Button_Refresh_Index_Setting:
                horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView,textView,this.getActivity().getBaseContext());
                horizontalScrollViewButtonListFactory.setActivity(getActivity());
                horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                // With both the WaterHeater and Elevator flags false, button 5 is preselected.
                // With either flag true, button 6 is preselected, one place further along the
                // index menu.
                if (!MySettings.sharedInstance().getBoolean("WaterHeater") && !MySettings.sharedInstance().getBoolean("Elevator")) {
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()),textView,true,5);
                } else {
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()),textView,true,6);
                }
                if (mEmergencyBtn != null) {
                    mEmergencyBtn.setVisibility(View.INVISIBLE);
                }
                break;

            // Uses the fix stored by the location listener. If no fix has arrived yet, locationNow
            // is null and the fallback city is used.
            case Location_Update:
                locationChanged(locationNow);
                break;

            case Button_Refresh_Index_Menu:
                horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView,textView,this.getActivity().getBaseContext());
                horizontalScrollViewButtonListFactory.setActivity(getActivity());
                horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()),textView,true);
                break;

            // Follows the tag pattern, then shows the community menu with button 0 and marks the
            // index menu as no longer shown.
            case CPMS_Web:
                cpmsWebFrag = new CPMSWeb_fragment();
                cpmsWebFrag.setContext(mActivityContext);
                cpmsWebFrag.setHandler(mUIHandler);

                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[54]);

                if(f != null){
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[54], 0);
                    }
                }else{
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, cpmsWebFrag,UIComm.FragmentTAG[54]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[54]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.COMMUNITY_MENU.ordinal()),textView,true,0);

                if(systemStatus != null) {
                    systemStatus.setStatus(StatusTag.INDEX_MENU,0);
                }
                break;

            case Water_Heater:
                // Cases Water_Heater, WHeater_As_Light, Gas_Valve_control, Elevator and OneShot add
                // a new fragment on every dispatch without a tag lookup.
                waterHeaterFrag = new WaterHeaterFragment();
                waterHeaterFrag.setHandler(mUIHandler);
                waterHeaterFrag.setInformation(securityInfo);
                waterHeaterFrag.setLocation(finalCity);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, waterHeaterFrag,UIComm.FragmentTAG[55]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[55]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SMART_HOME_MENU.ordinal()),textView,true,1);

                if(systemStatus != null) {
                    systemStatus.setStatus(StatusTag.INDEX_MENU,0);
                }
                break;

            case WHeater_As_Light:
                wHeaterAsLightFrag = new WaterHeaterAsLightFragment();
                wHeaterAsLightFrag.setHandler(mUIHandler);
                wHeaterAsLightFrag.setInformation(securityInfo);
                wHeaterAsLightFrag.setLocation(finalCity);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, wHeaterAsLightFrag,UIComm.FragmentTAG[76]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[76]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SMART_HOME_MENU.ordinal()),textView,true,1);
                if(systemStatus != null) {
                    systemStatus.setStatus(StatusTag.INDEX_MENU,0);
                }
                break;

            // Gas valve, elevator and one-shot pages leave the button menu and the index menu
            // status unchanged.
            case Gas_Valve_control:
                gasValveControlFrag = new GasValveControlFragment();
                gasValveControlFrag.setHandler(mUIHandler);
                gasValveControlFrag.setLocation(finalCity);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, gasValveControlFrag,UIComm.FragmentTAG[81]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[81]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();
                break;

            case Elevator:
                elevatorFrag = new ElevatorFragment();
                elevatorFrag.setHandler(mUIHandler);
                elevatorFrag.setLocation(finalCity);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, elevatorFrag,UIComm.FragmentTAG[63]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[63]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();
                break;

            case OneShot:
                oneShotFrag = new OneShotFragment();
                oneShotFrag.setHandler(mUIHandler);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, oneShotFrag,UIComm.FragmentTAG[84]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[84]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();
                break;

            // The message page receives a context but no handler. It follows the tag pattern.
            case Message_Web:
                messageWeb_frag = new MessageWeb_fragment();
                messageWeb_frag.setContext(mActivityContext);
                f = mChildFragManager.findFragmentByTag(UIComm.FragmentTAG[57]);

                if (f != null) {
                    if(!f.isVisible()){
                        mChildFragManager.popBackStackImmediate(UIComm.FragmentTAG[57], 0);
                    }
                }else {
                    transaction_setting = mChildFragManager.beginTransaction();
                    transaction_setting.replace(R.id.fragmentframe, messageWeb_frag,UIComm.FragmentTAG[57]);
                    transaction_setting.addToBackStack(UIComm.FragmentTAG[57]);
                    transaction_setting.commit();
                    mChildFragManager.executePendingTransactions();
                }

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.MESSAGE_MENU.ordinal()),textView,true,0);

                if(systemStatus != null) {
                    systemStatus.setStatus(StatusTag.INDEX_MENU,0);
                }
                break;

            // Updates the index menu's message button only while the index menu is on screen. For
            // new message 1, tag 0 and index menu 1, the factory is built again and the tag set to
            // 1, so a repeat with the same state does nothing. If the index menu is 0, the change
            // waits for case Home_Button_Index.
            case CPMS_New_Message:
                if(Debug == true) Log.e(TAG,"CPMS new message");

                if (systemStatus != null) {
                    if (systemStatus.getStatus(StatusTag.CPMS_NEW_MESSAGE) == 1) {
                        if (systemStatus.getStatus(StatusTag.MESSAGEBTN_NEW_TAG) != 1
                                && systemStatus.getStatus(StatusTag.INDEX_MENU) == 1) {
                            if(Debug == true) Log.e(TAG, "Update message button");
                            horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView, textView, this.getActivity().getBaseContext());
                            horizontalScrollViewButtonListFactory.setActivity(getActivity());
                            horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                            horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()),textView,true);
                            systemStatus.setStatus(StatusTag.MESSAGEBTN_NEW_TAG, 1);
                        }
                    } else if (systemStatus.getStatus(StatusTag.MESSAGEBTN_NEW_TAG) == 1
                            && systemStatus.getStatus(StatusTag.INDEX_MENU) == 1) {
                        if(Debug == true) Log.e(TAG, "Update message button");
                        horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView, textView, this.getActivity().getBaseContext());
                        horizontalScrollViewButtonListFactory.setActivity(getActivity());
                        horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                        horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()),textView,true);
                        systemStatus.setStatus(StatusTag.MESSAGEBTN_NEW_TAG, 0);
                    }
                }
                break;

            // DIDOSettingInfo must be valid JSON with a SecurityMode key, or the parse or get
            // throws and nothing opens. A null string also ends up in the catch, since the
            // JSONObject constructor reports it as a parse error.
            case Security_Mode_Setting:
                try {
                    DIDOSettingNow = new JSONObject(DIDOSettingInfo);
                    // get returns the parsed value as an Object, and equals against the boxed
                    // ordinal matches only an Integer of the same value. A mode stored as a string
                    // matches neither branch, and nothing opens.
                    if (DIDOSettingNow.get("SecurityMode").equals(SocketCommand.SecurityModeCode.HOME.ordinal())) {
                        securityHomeModeSettingFrag = new SecurityHomeModeSettingFragment();
                        securityHomeModeSettingFrag.setInformation(DIDOSettingNow);
                        securityHomeModeSettingFrag.setHandler(mUIHandler);
                        // The mode page is added only when the status info is known. Otherwise a
                        // Security_Info_Not_Get message is sent through the handler and the page
                        // is not shown.
                        if (securityInfo != null) {
                            securityHomeModeSettingFrag.setStatusInfo(securityInfo);
                            transaction_setting = mChildFragManager.beginTransaction();
                            transaction_setting.replace(R.id.fragmentframe, securityHomeModeSettingFrag,UIComm.FragmentTAG[60]);
                            transaction_setting.addToBackStack(UIComm.FragmentTAG[60]);
                            transaction_setting.commit();
                            mChildFragManager.executePendingTransactions();
                            horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.HOME_MODE_SETTING_MENU.ordinal()),textView,true,0);
                        } else {
                            Message.obtain(mUIHandler, UIComm.FragmentID.Security_Info_Not_Get.ordinal()).sendToTarget();
                        }
                    } else if (DIDOSettingNow.get("SecurityMode").equals(SocketCommand.SecurityModeCode.LEAVE.ordinal())) {
                        securityAwayModeSettingFrag = new SecurityAwayModeSettingFragment();
                        securityAwayModeSettingFrag.setInformation(DIDOSettingNow);
                        securityAwayModeSettingFrag.setHandler(mUIHandler);
                        if (securityInfo != null) {
                            securityAwayModeSettingFrag.setStatusInfo(securityInfo);
                            transaction_setting = mChildFragManager.beginTransaction();
                            transaction_setting.replace(R.id.fragmentframe, securityAwayModeSettingFrag,UIComm.FragmentTAG[61]);
                            transaction_setting.addToBackStack(UIComm.FragmentTAG[61]);
                            transaction_setting.commit();
                            mChildFragManager.executePendingTransactions();
                            horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.AWAY_MODE_SETTING_MENU.ordinal()),textView,true,0);
                        } else {
                            Message.obtain(mUIHandler, UIComm.FragmentID.Security_Info_Not_Get.ordinal()).sendToTarget();
                        }
                    }
                } catch (JSONException e) {

                }
                break;

            // Both save cases end on the security menu with button 0, whether or not a mode page
            // existed to save.
            case Security_Save_Home_Mode_Setting:
                if (securityHomeModeSettingFrag != null) {
                    securityHomeModeSettingFrag.saveSettings();
                }
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_MENU.ordinal()),textView,true,0);
                break;

            case Security_Save_Away_Mode_Setting:
                if (securityAwayModeSettingFrag != null) {
                    securityAwayModeSettingFrag.saveSettings();
                }
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_MENU.ordinal()),textView,true,0);
                break;

            // Builds a new lock page on each dispatch with the arrays from setYaleInfo. These are
            // given by reference, and setYaleInfo must have run first so they are not null.
            case YaleLock:
                yaleLockFrag = new YaleLockFragment();
                yaleLockFrag.setHandler(mUIHandler);
                yaleLockFrag.setDoorName(mYaleDeviceName);
                yaleLockFrag.setDoorStatus(mYaleDeviceStatus);
                yaleLockFrag.setDoorType(mYaleMachineType);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, yaleLockFrag,UIComm.FragmentTAG[66]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[66]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();
                break;

            case YaleLock_Update:
                // Updates only a lock page that is visible. Otherwise the stored values wait for
                // the next case YaleLock.
                if(yaleLockFrag != null && yaleLockFrag.isVisible() == true) {
                    yaleLockFrag.setDoorName(mYaleDeviceName);
                    yaleLockFrag.setDoorStatus(mYaleDeviceStatus);
                    yaleLockFrag.setDoorType(mYaleMachineType);
                    yaleLockFrag.updateScreen();
                }
                break;

            case YaleLock_Page_Update:
                if(yaleLockFrag != null && yaleLockFrag.isVisible() == true) {
                    yaleLockFrag.setYaleUpdatePosition(updatePosition);
                    yaleLockFrag.setYaleUpdateString(updateText);
                    yaleLockFrag.setHideText(hideText);
                    yaleLockFrag.updateScreen();
                }
                break;

            // The smart-home page starts without device data. Its lists arrive only through case
            // SmartHome_Update while it is visible.
            case SmartHome:
                smartHomeFrag = new SmartHomeFragment();
                smartHomeFrag.setHandler(mUIHandler);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, smartHomeFrag,UIComm.FragmentTAG[67]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[67]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();
                break;

            case SmartHome_Update:
                if(smartHomeFrag != null && smartHomeFrag.isVisible() == true) {
                    smartHomeFrag.setDeviceName(mSmartHomeDeviceName);
                    smartHomeFrag.setDeviceStatus(mSmartHomeDeviceStatus);
                    smartHomeFrag.setDeviceType(mSmartHomeDeviceType);
                    smartHomeFrag.setDeviceID(mSmartHomeDeviceID);
                    smartHomeFrag.setDeviceOpenTime1(mSmartHomeDeviceOpenTime1);
                    smartHomeFrag.setDeviceOpenEnable1(mSmartHomeDeviceOpenEnable1);
                    smartHomeFrag.setDeviceCloseTime1(mSmartHomeDeviceCloseTime1);
                    smartHomeFrag.setDeviceCloseEnable1(mSmartHomeDeviceCloseEnable1);
                    smartHomeFrag.setDeviceOpenTime2(mSmartHomeDeviceOpenTime2);
                    smartHomeFrag.setDeviceOpenEnable2(mSmartHomeDeviceOpenEnable2);
                    smartHomeFrag.setDeviceCloseTime2(mSmartHomeDeviceCloseTime2);
                    smartHomeFrag.setDeviceCloseEnable2(mSmartHomeDeviceCloseEnable2);
                    smartHomeFrag.setDeviceOpenTime3(mSmartHomeDeviceOpenTime3);
                    smartHomeFrag.setDeviceOpenEnable3(mSmartHomeDeviceOpenEnable3);
                    smartHomeFrag.setDeviceCloseTime3(mSmartHomeDeviceCloseTime3);
                    smartHomeFrag.setDeviceCloseEnable3(mSmartHomeDeviceCloseEnable3);
                    smartHomeFrag.updateScreen();
                }
                break;

            // The account ID is read from the stored CPMSAccount setting at creation, and the QR
            // code menu starts on button 1.
            case Security_QRCode:
                securityQRcodeFrag = new SecurityQRcodeFragment();
                securityQRcodeFrag.setHandler(mUIHandler);
                securityQRcodeFrag.qrcodeDeviceAddress = mQRCodeDeviceAddress;
                securityQRcodeFrag.qrcodeDeviceName = mQRCodeDeviceName;
                securityQRcodeFrag.mAccountId = MySettings.sharedInstance().getString("CPMSAccount");
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, securityQRcodeFrag,UIComm.FragmentTAG[69]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[69]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SECURITY_QRCODE_MENU.ordinal()),textView,true,1);
                break;

            // Builds the index menu again only while it is on screen and at least one of the three
            // offline tags is 1. For example, with index menu 1 and only the missed-call tag set,
            // it builds again. With index menu 0, it does nothing.
            case Offline_Info_Refresh:
                if(systemStatus != null && systemStatus.getStatus(StatusTag.INDEX_MENU) == 1 && (systemStatus.getStatus(StatusTag.OFFLINE_SECURITY_NEW_TAG) == 1 ||
                        systemStatus.getStatus(StatusTag.OFFLINE_MESSAGE_NEW_TAG) == 1 || systemStatus.getStatus(StatusTag.OFFLINE_MISSED_CALL_NEW_TAG) == 1)){
                    horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView,textView,this.getActivity().getBaseContext());
                    horizontalScrollViewButtonListFactory.setActivity(getActivity());
                    horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.INDEX_MENU.ordinal()),textView,true);
                }
                break;

            // The eHome box page starts empty. Device lists reach it through case EHomeBox_Update.
            case EHomeBox:
                eHomeBoxFrag = new EhomeBoxFragment();
                eHomeBoxFrag.setHandler(mUIHandler);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, eHomeBoxFrag,UIComm.FragmentTAG[75]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[75]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();
                break;

            // The smart-meter button position comes from MyMenuSettings, so it follows the
            // configured menu.
            case Smart_Meter:
                smartMeterFrag = new SmartMeterFragment();
                smartMeterFrag.setHandler(mUIHandler);
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, smartMeterFrag,UIComm.FragmentTAG[83]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[83]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SMART_HOME_MENU.ordinal()),textView,true,
                        MyMenuSettings.sharedInstance().getOrdinal(HorizontalScrollViewButtonListFactory.ButtonListType.SMART_HOME_MENU,
                                HorizontalScrollViewButtonListFactory.ButtonType.smartMeterButton));
                break;

            case SceneSetting_page:
                sceneSettingFrag = new SceneSettingFragment();
                sceneSettingFrag.setHandler(mUIHandler);
                sceneSettingFrag.setDataListID(dataListId);

                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, sceneSettingFrag,UIComm.FragmentTAG[78]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[78]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();

                // Both the setting menu and the add menu preselect button 1. Only the menu type
                // depends on dataListId.
                if(dataListId.longValue() != 0) {
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SCENARIO_SETTING_MENU.ordinal()), textView, true, 1);
                }else{
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SCENARIO_ADD_MENU.ordinal()), textView, true, 1);
                }
                break;

            // If no scene page was created yet, a new unattached instance is asked to save. On
            // success, a SenarioManager_page message is posted through the handler rather than
            // switching pages directly.
            case SceneSaveSetting:
                if(sceneSettingFrag == null)
                    sceneSettingFrag = new SceneSettingFragment();

                // The result is logged at error level whatever the Debug flag.
                if(sceneSettingFrag.saveData() == true) {
                    Log.e(TAG, "save Data Success");
                    Message.obtain(mUIHandler, UIComm.FragmentID.SenarioManager_page.ordinal()).sendToTarget();
                } else {
                    Log.e(TAG, "save Data Fail");
                }
                break;

            case SceneDeleteSetting:
                if(sceneSettingFrag == null)
                    sceneSettingFrag = new SceneSettingFragment();

                if(sceneSettingFrag.deleteData() == true){
                    Log.e(TAG, "delete Data Success");
                    Message.obtain(mUIHandler, UIComm.FragmentID.SenarioManager_page.ordinal()).sendToTarget();
                } else {
                    Log.e(TAG, "delete Data Fail");
                }
                break;

            // Posts the manager page through the handler, and in the same dispatch sets the
            // smart-home menu with the eHome box button preselected.
            case SceneCancel:
                Message.obtain(mUIHandler, UIComm.FragmentID.SenarioManager_page.ordinal()).sendToTarget();
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SMART_HOME_MENU.ordinal()),textView,true,
                        MyMenuSettings.sharedInstance().getOrdinal(HorizontalScrollViewButtonListFactory.ButtonListType.SMART_HOME_MENU,
                                HorizontalScrollViewButtonListFactory.ButtonType.eHomeBoxButton));
                break;

            case ScheduleSetting_page:
                scheduleSettingFrag = new ScheduleSettingFragment();
                scheduleSettingFrag.setHandler(mUIHandler);
                scheduleSettingFrag.setScheduleDataListID(scheduleDataListId);

                if(scheduleDataListId.longValue() != 0){
                    scheduleSettingFrag.setScheduleData(scheduleData);
                }

                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, scheduleSettingFrag,UIComm.FragmentTAG[80]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[80]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();

                if(scheduleDataListId.longValue() != 0) {
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SCHEDULE_SETTING_MENU.ordinal()), textView, true, 1);
                }else{
                    horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SCHEDULE_ADD_MENU.ordinal()), textView, true, 1);
                }
                break;

            // saveData returns the command to send, or null. A non-null command is posted to the
            // handler as the object of a SetEhomeBoxSchedule message, and it also stays in
            // saveScheduleSocketCommand.
            case ScheduleSaveSetting:
                if(scheduleSettingFrag == null)
                    scheduleSettingFrag = new ScheduleSettingFragment();

                saveScheduleSocketCommand = scheduleSettingFrag.saveData();
                if(saveScheduleSocketCommand != null) {
                    Log.e(TAG, "save Data Success");
                    Message.obtain(mUIHandler, UIComm.FragmentID.SetEhomeBoxSchedule.ordinal(),saveScheduleSocketCommand).sendToTarget();
                } else {
                    Log.e(TAG, "save Data Fail");
                }
                break;

            // The delete result is not checked, and no message follows.
            case ScheduleDeleteSetting:
                if(scheduleSettingFrag == null)
                    scheduleSettingFrag = new ScheduleSettingFragment();

                scheduleSettingFrag.deleteData();
                break;

            // Only one page receives the update, in this order: eHome box, scene setting, then
            // schedule setting. The first one that is visible wins, and hidden pages get nothing.
            case EHomeBox_Update:
                if(eHomeBoxFrag != null && eHomeBoxFrag.isVisible() == true) {
                    eHomeBoxFrag.setDeviceName(mEHomeBoxDeviceName);
                    eHomeBoxFrag.setDeviceStatus(mEHomeBoxDeviceStatus);
                    eHomeBoxFrag.setDeviceType(mEHomeBoxDeviceType);
                    eHomeBoxFrag.setDeviceID(mEHomeBoxDeviceID);
                    eHomeBoxFrag.setWheaterAsLightSwitchStatus(wheaterAsLightSwitchStatus);
                    eHomeBoxFrag.updateScreen();
                } else if(sceneSettingFrag != null && sceneSettingFrag.isVisible() == true){
                    sceneSettingFrag.setDeviceName(mEHomeBoxDeviceName);
                    sceneSettingFrag.setDeviceType(mEHomeBoxDeviceType);
                    sceneSettingFrag.setDeviceID(mEHomeBoxDeviceID);
                    sceneSettingFrag.setDeviceStatus(mEHomeBoxDeviceStatus);
                    sceneSettingFrag.setWheaterAsLightSwitchStatus(wheaterAsLightSwitchStatus);
                    sceneSettingFrag.updateScreen();
                } else if (scheduleSettingFrag != null && scheduleSettingFrag.isVisible() == true) {
                    scheduleSettingFrag.setDeviceName(mEHomeBoxDeviceName);
                    scheduleSettingFrag.setDeviceType(mEHomeBoxDeviceType);
                    scheduleSettingFrag.setDeviceID(mEHomeBoxDeviceID);
                    scheduleSettingFrag.setDeviceStatus(mEHomeBoxDeviceStatus);
                    scheduleSettingFrag.setWheaterAsLightSwitchStatus(wheaterAsLightSwitchStatus);
                    scheduleSettingFrag.updateScreen();
                }
                break;

            // On a failure result, the page's loading state is stopped and the stored message is
            // shown as a long Toast in the activity context. Nothing happens unless the meter page
            // is visible.
            case Smart_Meter_Update:
                if(smartMeterFrag != null && smartMeterFrag.isVisible() == true) {
                    if(mSmartMeterResult.equals(SocketCommand.AckCode.OK.name())) {
                        smartMeterFrag.setSmartMeterInfo(mSmartMeterDeviceInfo, mSmartMeterMessage, mSmartMeterResult);
                        smartMeterFrag.updateScreen();
                    }else{
                        smartMeterFrag.stopLoading();
                        Toast.makeText(mActivityContext, mSmartMeterMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Builds a new manager page on every dispatch and passes systemStatus only when it is
            // set. The factory is also built again before the manager menu is shown.
            case SenarioManager_page:
                scenarioManagerFrag = new ScenarioManagerFragment();
                scenarioManagerFrag.setHandler(mUIHandler);
                scenarioManagerFrag.setWheaterAsLightSwitchStatus(wheaterAsLightSwitchStatus);
                if(systemStatus != null) {
                    scenarioManagerFrag.setSystemStatus(systemStatus);
                }
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, scenarioManagerFrag,UIComm.FragmentTAG[77]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[77]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();

                horizontalScrollViewButtonListFactory = new HorizontalScrollViewButtonListFactory(horizontalScrollView,
                        textView, this.getActivity().getBaseContext());
                horizontalScrollViewButtonListFactory.setActivity(getActivity());
                horizontalScrollViewButtonListFactory.setOverlayBackground(mOverlayBackground);
                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SCENARIO_MANAGER_MENU.ordinal()), textView, true, 1);
                break;

            // Like the scenario manager, but the current factory is reused instead of building a
            // new one.
            case ScheduleManager_page:
                scheduleManagerFrag = new ScheduleManagerFragment();
                scheduleManagerFrag.setHandler(mUIHandler);
                scheduleManagerFrag.setWheaterAsLightSwitchStatus(wheaterAsLightSwitchStatus);
                if(systemStatus != null) {
                    scheduleManagerFrag.setSystemStatus(systemStatus);
                }
                transaction_setting = mChildFragManager.beginTransaction();
                transaction_setting.replace(R.id.fragmentframe, scheduleManagerFrag,UIComm.FragmentTAG[79]);
                transaction_setting.addToBackStack(UIComm.FragmentTAG[79]);
                transaction_setting.commit();
                mChildFragManager.executePendingTransactions();

                horizontalScrollView.init(horizontalScrollViewButtonListFactory.getButtonList(HorizontalScrollViewButtonListFactory.ButtonListType.SCHEDULE_MANAGER_MENU.ordinal()), textView, true, 1);
                break;

            case Ehome_Schedule_Update:
                if(scheduleManagerFrag != null && scheduleManagerFrag.isVisible() == true){
                    if(ehomeSchedule != null) {
                        scheduleManagerFrag.update(ehomeSchedule);
                        ehomeSchedule = null;
                    }
                }
                break;

            // When the setting page is visible, it gets the ID result. Otherwise, if the manager
            // is visible, this method calls itself with ScheduleManager_page, which replaces the
            // manager with a newly loaded instance.
            case Ehome_Schedule_Result:
                if(scheduleSettingFrag != null && scheduleSettingFrag.isVisible() == true){
                    scheduleSettingFrag.receiveScheduleID(ehomeScheduleTimestamp, ehomeScheduleResult);
                }else if(scheduleManagerFrag != null && scheduleManagerFrag.isVisible() == true){
                    // The recursion happens at most once per dispatch, because the
                    // ScheduleManager_page case does not dispatch again.
                    switchFragmnetFrame(UIComm.FragmentID.ScheduleManager_page.ordinal());
                }
                break;

            default:
                break;
        }

    }

    /**
     * Turns a fix into a city and coordinate string, broadcasts the coordinates for weather, and
     * updates the circle text and visible settings pages. A null fix takes the fallback branch.
     */
    public void locationChanged(Location location) {
        if (location != null) {

            double lat;

            double lng = location.getLongitude();
            lat = location.getLatitude();

            if(Debug == true) {
                Log.e(TAG, "lat:" + lat);
                Log.e(TAG, "lng:" + lng);
            }

            // Sets locale_TZ right before the Geocoder is built, so the city name comes back in
            // the configured language.
            setLocale();

            Geocoder gcdLocate = new Geocoder(getActivity(), locale_TZ);
            List<Address> listAddress = null;
            try {
                // Asks for at most one address. The admin area of the first address becomes the
                // city. An empty list leaves finalCity unchanged.
                listAddress = gcdLocate.getFromLocation(lat, lng, 1);
                if (listAddress.size() > 0) {

                    finalCity = listAddress.get(0).getAdminArea();
                }
            } catch (IOException e) {
                // A failed lookup is logged and a null address list is ignored, so in both cases
                // finalCity keeps its previous value. That value can still be null on the very
                // first fix.
                Log.e(TAG, "Geocoder lookup failed: " + e.getMessage());
            } catch (NullPointerException e) {
            }
                // Built from the raw doubles. Latitude 24.5 and longitude 121.25 give
                // "(24.5,121.25)".
                finalLatLng = "(" + lat + "," + lng + ")";

                if(Debug == true) {
                    Log.e(TAG, "fnialAddress:" + finalCity);
                    Log.e(TAG, "finalLatLng:" + finalLatLng);
                }

                Intent intent = new Intent("UPDATE_WEATHER");
                Bundle bundle = new Bundle();
                bundle.putString("latlng", finalLatLng);
                // The broadcast is skipped when the fragment is detached. The city updates below
                // still run.
                if(getActivity() != null) {
                    intent.putExtras(bundle);
                    getActivity().sendBroadcast(intent);
                }

                updateLocationInCircle(finalCity);
                updateFragmentLocation(finalCity);

        } else {
            // Fixed fallback city and coordinates, used when no fix is available. They are
            // broadcast the same way as a real result.
            finalCity = "New Taipei City";
            finalLatLng = "(" + 24.985504 + "," + 121.533551 + ")";

            if(Debug == true) {
                Log.e(TAG, "fnialAddress:" + finalCity);
                Log.e(TAG, "finalLatLng:" + finalLatLng);
            }

            Intent intent = new Intent("UPDATE_WEATHER");
            Bundle bundle = new Bundle();
            bundle.putString("latlng", finalLatLng);
            if(getActivity() != null) {
                intent.putExtras(bundle);
                getActivity().sendBroadcast(intent);
            }

            updateLocationInCircle(finalCity);
            updateFragmentLocation(finalCity);
        }
    }

    /**
     * Reports the last known fix right away, then registers a listener for later fixes. Call it
     * after onCreate, since it needs the provider and location manager set there.
     */
    public void getLocationInfo() {

        // With no enabled provider, only the fallback city is reported and no listener is
        // registered.
        if (provider == null) {
            locationChanged(null);
            return;
        }

        // The last known fix can be null, for example on a device that has never had a fix.
        // locationChanged then uses the fallback.
        Location locationGet = locationManager.getLastKnownLocation(provider);

        if(Debug == true) {
            Log.e(TAG, "Provider = " + provider);
            Log.e(TAG, "locationGet = " + locationGet);
        }

        locationChanged(locationGet);

        // Any earlier listener is removed first, so repeated calls leave exactly one listener
        // registered.
        if (mLocationListenerGPS != null) {
            locationManager.removeUpdates(mLocationListenerGPS);
        }

        // The listener does not use the fix it is given. It reads the provider's last known
        // location again and stores that in locationNow.
        mLocationListenerGPS = new LocationListener() {
            @Override
            public void onLocationChanged(Location arg0) {

                // Only a non-null fix triggers the UPDATE_LOCATION broadcast. A null one is only
                // logged.
                locationNow = locationManager.getLastKnownLocation(provider);
                if (locationNow != null) {

                    if(Debug == true)
                        Log.e(TAG, "=======Provider " + provider + " has been selected." + "=======");

                    // Carries no extras. The position is left in locationNow for case
                    // Location_Update to read.
                    Intent intent = new Intent("UPDATE_LOCATION");
                    if(getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                } else {
                    if(Debug == true)
                        Log.e(TAG, "=======don't get location information.=======");
                }

            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (Debug == true)
                    Log.e(TAG, "AAA");
            }

            @Override
            public void onProviderEnabled(String provider) {
                if (Debug == true)
                    Log.e(TAG, "BBB");
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (Debug == true)
                    Log.e(TAG, "CCC");
            }
        };

        // The minimum time is 600000 milliseconds (ten minutes) and the minimum distance is 0, so
        // updates are limited by time alone.
        locationManager.requestLocationUpdates(provider, 600000, 0, mLocationListenerGPS);
    }

    /**
     * Maps the stored Language setting to a Locale for the Geocoder.
     */
    public void setLocale(){
        String temp = MySettings.sharedInstance().getString("Language");
        if(temp.equals("English")){
            locale_TZ = Locale.US;
        }else if(temp.equals("Traditional_Chinese")){
            locale_TZ = Locale.TAIWAN;
        }else if(temp.equals("Simplified_Chinese")){
            locale_TZ = Locale.CHINA;
        }else{
            // Any value other than the three listed names uses the same locale as
            // Traditional_Chinese.
            locale_TZ = Locale.TAIWAN;
        }
    }

    /**
     * Releases the time receiver and the location listener registered in this fragment.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The receiver is set to null after unregistering, so a second onDestroy skips it.
        if(mIntentReceiver != null){
            getActivity().unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }
        // Removes the listener so location updates stop reaching a destroyed fragment. The field
        // is cleared so getLocationInfo starts fresh.
        if(mLocationListenerGPS != null){
            locationManager.removeUpdates(mLocationListenerGPS);
            mLocationListenerGPS = null;
        }
    }


    /** The clock ticks started in onCreateView stop with the view. */
    private TimeDateHandler mTimeDateTicker;

    @Override
    public void onDestroyView() {
        // The ticker is stopped before the view is torn down, so no tick writes into mDate after
        // that.
        if (mTimeDateTicker != null) mTimeDateTicker.stop();
        super.onDestroyView();
    }
}
