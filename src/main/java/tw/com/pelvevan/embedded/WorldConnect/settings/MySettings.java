/*
 * A process-wide settings store over two private Android preference files: "DefaultSetting",
 * seeded once with fallback values, and "UserSetting", which every getter and putter reads and
 * writes. setContext must run before anything else, because each file lookup goes through the
 * stored context. initDefaultSetting and initUserSetting fill their file only while the Language
 * key is empty. restoreSetting rewrites the user file, copying account and server values from the
 * default file. Writing "domain" or "XMPPServer" through the two-argument putString runs
 * initDevices, which rebuilds device names and addresses from the domain, the server and the
 * numbers in MyStrings.
 */
package tw.com.pelvevan.embedded.WorldConnect.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class MySettings {

    /**
     * Created by the first sharedInstance call and kept for the life of the process, so every
     * caller shares the same context and the same fields.
     */
    private static MySettings _sharedInstance;
    /**
     * Set by initDefaultSetting and initUserSetting to the file they seed. The getters and putters
     * never read it; they open the user file on each call.
     */
    private SharedPreferences settings;
    /**
     * Holds the editor used by the init and restore methods between their puts and the final apply
     * or commit. The put methods create their own local editors instead.
     */
    private SharedPreferences.Editor editor;

    /**
     * Stays null until setContext runs. Until then, any method that opens a preference file calls
     * getSharedPreferences on null and throws NullPointerException.
     */
    private Context context = null;

    private static final String STitle = "STitle";
    private static final String TTitle = "TTitle";
    private static final String ETitle = "ETitle";
    /**
     * Preference keys. The stored string is what is persisted, not the constant's name, so
     * changing a value makes data saved under the old string unreachable.
     */
    public static final String CPMSTitle = "CPMSTitle";
    public static final String CPMTTitle = "CPMTTitle";
    public static final String CPMETitle = "CPMETitle";
    public static final String DoorAccount = "DoorAccount";    // doorbell account
    public static final String SBOXAccount = "SBOXAccount";    // eHomeBox account
    public static final String SBOXWeb = "SBOXWeb";    // eHomeBox web
    public static final String XMPPAccount = "XMPPAccount";    //home account
    public static final String XMPPResource = "XMPPResource";    //home XMPPResource
    public static final String XMPPPassWord = "XMPPPassWord";  //password for home account
    public static final String XMPPServer = "XMPPServer";  //xmpp server
    public static final String ContactURL = "ContactURL";  // ContactURL
    public static final String ContactModifyDate = "ContactModifyDate";  // ContactModifyDate
    public static final String ConfigURL = "ConfigURL";  // ConfigURL
    public static final String ConfigModifyDate = "ConfigModifyDate";  // ConfigModifyDate
    public static final String ParseConfig = "ParseConfig";  // Parsed Config string
    public static final String NatType = "NatType";    // NatType
    public static final String Login = "Login";  // Login state
    public static final String Language = "Language";  // app language
    public static final String CPM = "CPM";
    public static final String Contact = "Contact"; //Show Contact tab
    public static final String Elevator = "Elevator"; //show elevator tab
    public static final String CPMChangeTitle = "CPMChangeTitle";
    public static final String Yale = "Yale";//show Yale door lock
    public static final String SmartTalk = "SmartTalk";//show smart talk tab
	public static final String G01VideoGuard = "G01VideoGuard";
	public static final String GasValveCtr = "GasValveCtr";
    public static final String SmartMeter = "SmartMeter";//show smart meter tab
    public static final String eHomeBox = "eHomeBox";
    public static final String eHome = "eHome";
    public static final String Message = "Message";//show Message tab
    public static final String Monitor = "Monitor";//show Monitor tab
    public static final String WaterHeater = "WaterHeater";
    public static final String CPMSPassword = "CPMSPassword";
    public static final String CPMSServer = "CPMSServer";
    public static final String QRCodeSecurity = "QRCodeSecurity";
    public static final String QRCodeScanned = "QRCodeScanned";
    public static final String CPMSNewMessage = "CPMSNewMessage";
    public static final String CPMSFail = "CPMSFail";
    public static final String CPMSNeedResetPWD = "CPMSNeedResetPWD";
    public static final String Security = "Security";
    public static final String CPMSAccount = "CPMSAccount";
    public static final String CPMSDomain = "CPMSDomain";
    public static final String UserNickname = "UserNickname";
    public static final String MonitorOpenDoor = "MonitorOpenDoor";
    public static final String TalkOpenDoor = "TalkOpenDoor";
    public static final String NonExistDevice = "NonExistDevice";
    public static final String modified = "modified";
    public static final String DomainInputShown = "DomainInputShown";
    public static final String NeedAskContact = "NeedAskContact";
    public static final String NeedAskMonitorList = "NeedAskMonitorList";
    public static final String offlineNewCallInfo = "offlineNewCallInfo";
    public static final String offlineNewMessageInfo = "offlineNewMessageInfo";
    public static final String NeedUpdateToken = "NeedUpdateToken";
    public static final String offlineNewSecurityInfo = "offlineNewSecurityInfo";
    public static final String NeedRefreshButton = "NeedRefreshButton";
    public static final String CallGuard = "CallGuard";
    public static final String buildingName = "buildingName";
    public static final String token = "token";
    public static final String unReadMessage = "unReadMessage";
    public static final String domain = "domain";
    public static final String WHeaterAsLight = "WHeaterAsLight";
    public static final String BuildingName = "BuildingName";
    public static final String NewBuildingName = "NewBuildingName";
    public static final String EmergencyIntercomName = "EmergencyIntercomName";
    public static final String BuildingIntercomName = "BuildingIntercomName";
    public static final String PoliceName = "PoliceName";
    public static final String PoliceAddress = "PoliceAddress";
    public static final String BuildingAddress = "BuildingAddress";
    public static final String SceneDataList = "SceneDataList";
    public static final String DelayCall = "DelayCall";
	public static final String YaleOutdoorName = "YaleOutdoorName";
	public static final String YaleOUTDOOR = "YaleOUTDOOR";
	public static final String YaleSboxName = "YaleSboxName";
	public static final String YaleSBOX = "YaleSBOX";

    /**
     * These two values are preference file names, not keys: the default file and the user file
     * that all getters and putters use.
     */
    public static final String DefaultSetting = "DefaultSetting";
    public static final String UserSetting = "UserSetting";
    public static final String currentMonitorXMPP = "currentMonitorXMPP";
    /**
     * These keys contain spaces, and they are stored exactly as written, spaces included.
     */
    public static final String DoorBell = "Door Bell";
    public static final String SecurityAlarm = "Security Alarm";
    public static final String OneShot = "OneShot";
    public static final String EnvironmentalProtection = "Environmental Protection";



    /**
     * Creates the instance lazily on first use. Later calls return the same object.
     */
    static public MySettings sharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new MySettings();
        }
        return _sharedInstance;
    }

    /**
     * The context is stored as given and used for every later preference file lookup.
     */
    public void setContext(Context c) {
        context = c;
    }

    /**
     * Seeds the default file, but only when its Language entry is absent or empty. The writes go
     * through apply, so the method returns before the disk write finishes, although the new values
     * can be read at once.
     */
    public void initDefaultSetting() {
        settings = getDefaultSettings();
        Locale preLoc = Locale.getDefault();
        String pre = preLoc.toString();

        // Language serves as the "already initialised" marker. Once it holds any non-empty value,
        // no other default is written again, even for keys that are still missing.
        if (settings.getString(this.Language, "").equals("")) {
            editor = settings.edit();

            // Matches on Locale.toString, and the Traditional test runs first. For example,
            // "zh_TW" or "zh_HK_#Hant" gives Traditional_Chinese, "zh_CN_#Hans" gives
            // Simplified_Chinese, and "en_US" gives English.
            if (pre.contains("zh_TW") || pre.contains("Hant")) {
                editor.putString(this.Language, "Traditional_Chinese");
            } else if (pre.contains("zh_CN") || pre.contains("Hans")) {
                editor.putString(this.Language, "Simplified_Chinese");
            } else {
                editor.putString(this.Language, "English");
            }

            editor.putBoolean(this.EnvironmentalProtection, false);
            editor.putBoolean(DoorBell, true);
            editor.putBoolean(SecurityAlarm, true);
            editor.putString(XMPPAccount, "");
            editor.putString(XMPPPassWord, "");
            editor.putString(DoorAccount, "");
            editor.putString(SBOXAccount, "");
            editor.putString(XMPPServer, "");
            editor.putBoolean(Login, false);
            editor.putString(ContactModifyDate, "");
            editor.putString(ContactURL, "");
            editor.putString(ConfigModifyDate, "");
            editor.putString(ConfigURL, "");
            editor.putString(ParseConfig, "");
            editor.putBoolean(Message, true);
            editor.putBoolean(eHome, true);
            editor.putBoolean(Monitor, true);
            editor.putBoolean(Security, true);
            editor.putBoolean(CPM, true);
            editor.putBoolean(CPMChangeTitle, false);
            editor.putBoolean(WaterHeater, true);
            editor.putBoolean(Elevator, true);
            editor.putBoolean(Yale, false);
            editor.putBoolean(SmartTalk, false);
            editor.putBoolean(eHomeBox, false);
            editor.putBoolean(SmartMeter, false);
            editor.putBoolean(CPMSNewMessage, false);
            editor.putBoolean(modified, false);
            editor.putBoolean(CPMSFail, false);
            editor.putBoolean(CPMSNeedResetPWD, false);
            editor.putBoolean(NeedAskContact, true);
            editor.putBoolean(QRCodeScanned, false);
            editor.putBoolean(MonitorOpenDoor, true);
            editor.putBoolean(TalkOpenDoor, true);
            editor.putBoolean(CallGuard, true);
            editor.putBoolean(Contact, true);
            editor.putBoolean(QRCodeSecurity, false);
            editor.putBoolean(DomainInputShown, false);
            editor.putBoolean(NeedAskMonitorList, true);
            editor.putBoolean(NeedUpdateToken, true);
            editor.putString(CPMSAccount, "");
            editor.putString(CPMSPassword, "");
            editor.putString(UserNickname, "");
            editor.putString(domain, "");
            editor.putString(CPMSDomain, "");
            editor.putString(buildingName, "");
            editor.putBoolean(offlineNewCallInfo, false);
            editor.putBoolean(WHeaterAsLight, false);
            editor.putString(SceneDataList, "");
            editor.putBoolean(DelayCall, false);
            editor.putBoolean(G01VideoGuard, false);
            editor.putBoolean(GasValveCtr, false);
            editor.apply();
        }
    }

    /**
     * Does the same seeding for the user file, using the same empty-Language test, but writes with
     * commit, which blocks until the data is on disk. On every later call, it only resets three
     * flags.
     */
    public void initUserSetting() {
        Locale preLoc = Locale.getDefault();
        String pre = preLoc.toString();
        settings = getUserSettings();

        if (settings.getString(this.Language, "").equals("")) {
            editor = settings.edit();

            if (pre.contains("zh_TW") || pre.contains("Hant")) {
                editor.putString(this.Language, "Traditional_Chinese");
            } else if (pre.contains("zh_CN") || pre.contains("Hans")) {
                editor.putString(this.Language, "Simplified_Chinese");
            } else {
                editor.putString(this.Language, "English");
            }

            editor.putBoolean(this.EnvironmentalProtection, false);
            editor.putBoolean(DoorBell, true);
            editor.putBoolean(SecurityAlarm, true);
            editor.putString(XMPPAccount, "");
            editor.putString(XMPPPassWord, "");
            editor.putString(DoorAccount, "");
            editor.putString(SBOXAccount, "");
            editor.putString(XMPPServer, "");
            editor.putBoolean(Login, false);
            editor.putString(ContactModifyDate, "");
            editor.putString(ContactURL, "");
            editor.putString(ConfigModifyDate, "");
            editor.putString(ConfigURL, "");
            editor.putString(ParseConfig, "");
            editor.putBoolean(Message, true);
            editor.putBoolean(eHome, true);
            editor.putBoolean(Monitor, true);
            editor.putBoolean(Security, true);
            editor.putBoolean(CPM, true);
            editor.putBoolean(CPMChangeTitle, false);
            editor.putBoolean(WaterHeater, true);
            editor.putBoolean(Elevator, true);
            editor.putBoolean(Yale, false);
            editor.putBoolean(SmartTalk, false);
            editor.putBoolean(eHomeBox, false);
            editor.putBoolean(SmartMeter, false);
            editor.putBoolean(CPMSNewMessage, false);
            editor.putBoolean(modified, false);
            editor.putBoolean(CPMSFail, false);
            editor.putBoolean(CPMSNeedResetPWD, false);
            editor.putBoolean(NeedAskContact, true);
            editor.putBoolean(QRCodeScanned, false);
            editor.putBoolean(MonitorOpenDoor, true);
            editor.putBoolean(TalkOpenDoor, true);
            editor.putBoolean(CallGuard, true);
            editor.putBoolean(Contact, true);
            editor.putBoolean(QRCodeSecurity, false);
            editor.putBoolean(DomainInputShown, false);
            editor.putBoolean(NeedAskMonitorList, true);
            editor.putBoolean(NeedUpdateToken, true);
            editor.putString(CPMSAccount, "");
            editor.putString(CPMSPassword, "");
            editor.putString(UserNickname, "");
            editor.putString(domain, "");
            editor.putString(CPMSDomain, "");
            editor.putString(buildingName, "");
            editor.putString(SceneDataList, "");
            editor.putBoolean(DelayCall, false);
            editor.putBoolean(G01VideoGuard, false);
            editor.putBoolean(GasValveCtr, false);
            editor.commit();

        } else {
            // This branch runs on each call once Language is set. It clears CPMSFail and sets
            // NeedAskContact and NeedAskMonitorList to true, so those flags start fresh after each
            // init.
            editor = settings.edit();
            editor.putBoolean(CPMSFail, false);
            editor.putBoolean(NeedAskContact, true);
            editor.putBoolean(NeedAskMonitorList, true);
            editor.commit();
        }
    }

    /**
     * Overwrites the user file with reset values. It always writes, with no Language check, and it
     * commits synchronously at the end.
     */
    public void restoreSetting() {
        Locale preLoc = Locale.getDefault();
        String pre = preLoc.toString();
        SharedPreferences ds = getDefaultSettings();
        SharedPreferences us = getUserSettings();
        editor = us.edit();

        // The language is chosen again from the current locale rather than copied. A user-chosen
        // language is therefore replaced, for example by English on an "en_US" device.
        if (pre.contains("zh_TW") || pre.contains("Hant")) {
            editor.putString(this.Language, "Traditional_Chinese");
        } else if (pre.contains("zh_CN") || pre.contains("Hans")) {
            editor.putString(this.Language, "Simplified_Chinese");
        } else {
            editor.putString(this.Language, "English");
        }

        // These seven entries come from the default file, using the same fallbacks that
        // initDefaultSetting writes, so account and server values there survive a restore.
        editor.putBoolean(EnvironmentalProtection, ds.getBoolean(EnvironmentalProtection, false));
        editor.putBoolean(DoorBell, ds.getBoolean(DoorBell, true));
        editor.putBoolean(SecurityAlarm, ds.getBoolean(SecurityAlarm, true));
        editor.putString(XMPPAccount, ds.getString(XMPPAccount, ""));
        editor.putString(XMPPPassWord, ds.getString(XMPPPassWord, ""));
        editor.putString(DoorAccount, ds.getString(DoorAccount, ""));
        editor.putString(SBOXAccount, ds.getString(SBOXAccount, ""));
        editor.putString(XMPPServer, ds.getString(XMPPServer, ""));
        // The remaining keys are forced to fixed values. Keys not written here, such as
        // ContactURL, ConfigURL, SBOXWeb and the names built by initDevices, keep their current
        // user values.
        editor.putBoolean(Login, false);
        editor.putString(ContactModifyDate, "");
        editor.putString(ConfigModifyDate, "");
        editor.putString(ParseConfig, "");
        editor.putBoolean(Message, true);
        editor.putBoolean(eHome, true);
        editor.putBoolean(Monitor, true);
        editor.putBoolean(Security, true);
        editor.putBoolean(CPM, true);
        editor.putBoolean(CPMChangeTitle, false);
        editor.putBoolean(WaterHeater, true);
        editor.putBoolean(Elevator, true);
        editor.putBoolean(Yale, false);
        editor.putBoolean(SmartTalk, false);
        editor.putBoolean(eHomeBox, false);
        editor.putBoolean(SmartMeter, false);
        editor.putBoolean(CPMSNewMessage, false);
        editor.putBoolean(modified, false);
        editor.putBoolean(CPMSFail, false);
        editor.putBoolean(NeedAskContact, true);
        editor.putBoolean(QRCodeScanned, false);
        editor.putBoolean(MonitorOpenDoor, true);
        editor.putBoolean(TalkOpenDoor, true);
        editor.putBoolean(CallGuard, true);
        editor.putBoolean(Contact, true);
        editor.putBoolean(QRCodeSecurity, false);
        editor.putBoolean(DomainInputShown, false);
        editor.putBoolean(NeedUpdateToken, true);
        editor.putBoolean(NeedAskMonitorList, true);
        editor.putString(CPMSAccount, "");
        editor.putString(CPMSPassword, "");
        editor.putString(UserNickname, "");
        editor.putString(domain, "");
        editor.putString(CPMSDomain, "");
        editor.putString(buildingName, "");
        editor.putBoolean(offlineNewCallInfo, false);
        editor.putBoolean(offlineNewSecurityInfo, false);
        editor.putBoolean(WHeaterAsLight, false);
        editor.putString(SceneDataList, "");
        editor.putBoolean(DelayCall, false);
        editor.putBoolean(G01VideoGuard, false);
        editor.putBoolean(GasValveCtr, false);

        editor.commit();
    }

    public void init() {

    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getDefaultSettings() {
        return context.getSharedPreferences(DefaultSetting, 0);
    }

    private SharedPreferences getUserSettings() {
        return context.getSharedPreferences(UserSetting, 0);
    }

    /**
     * Returns "" both when the key is missing and when an empty string was stored; callers cannot
     * tell the two apart.
     */
    public String getString(String TAG) {
        return getString(TAG, "");
    }

    public String getString(String TAG, String DEFAULT) {
        return getUserSettings().getString(TAG, DEFAULT);
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(String TAG) {
        return getBoolean(TAG, false);
    }

    public boolean getBoolean(String TAG, boolean DEFAULT) {
        return getUserSettings().getBoolean(TAG, DEFAULT);
    }

    /**
     * A missing key reads as 0.
     */
    public int getInt(String TAG) {
        return getInt(TAG, 0);
    }

    /**
     * As with the other getters, a key stored under a different type makes SharedPreferences throw
     * ClassCastException instead of returning the default.
     */
    public int getInt(String TAG, int DEFAULT) {
        return getUserSettings().getInt(TAG, DEFAULT);
    }

    /**
     * Writes only; unlike the two-argument form, it never triggers the domain and XMPPServer
     * follow-up. Each write has its own editor, as services write from their own threads.
     */
    public void putString(String TAG, String STR, boolean commit) {
        SharedPreferences.Editor editor = getUserSettings().edit();
        editor.putString(TAG, STR);

        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Writes with apply and then runs the follow-up. apply updates the in-memory values at once,
     * so initDevices already sees the new domain or server.
     */
    public void putString(String TAG, String STR) {
        putString(TAG, STR, false);
        notifyDataChanged(TAG);
    }

    /**
     * Never triggers the domain follow-up. A null value throws NullPointerException when it is
     * unboxed for Editor.putBoolean.
     */
    public void putBoolean(String TAG, Boolean value) {
        SharedPreferences.Editor editor = getUserSettings().edit();
        editor.putBoolean(TAG, value);
        editor.apply();
    }

    /**
     * Writes with apply and never triggers the follow-up.
     */
    public void putInt(String Tag, int i) {
        SharedPreferences.Editor editor = getUserSettings().edit();
        editor.putInt(Tag, i);
        editor.apply();
    }

    private void notifyDataChanged(String TAG) {
        notifyDataChanged(TAG, null);
    }

    /**
     * Skips the follow-up when "skipKey" equals TAG; the one-argument form passes null, so it
     * never skips. TAG must not be null.
     */
    private void notifyDataChanged(String TAG, String skipKey) {
        if (skipKey != null && skipKey.equals(TAG)) {
            return;
        }

        // Only these two keys rebuild the device entries. The keys initDevices writes are neither
        // of them, so its own putString calls do not come back here.
        if (TAG.equals(domain) || TAG.equals(XMPPServer)) {
            initDevices();
        }
    }

    /**
     * Reads the current user values. For example, with domain "D" and XMPPServer "S", PoliceName
     * becomes "D1191", PoliceAddress becomes "D1191@S", BuildingName becomes "D110" and
     * BuildingAddress becomes "D110@S".
     */
    private void initDevices() {
        // The first branch needs both values. If only the domain is set, the else branch writes
        // the five names and leaves PoliceAddress and BuildingAddress unchanged. An empty domain
        // writes nothing.
        if (!getString(domain).isEmpty() && !getString(XMPPServer).isEmpty()) {
            // Auto fill device names
            putString(PoliceName, getString(domain) + MyStrings.Police_HouseNumber);
            putString(PoliceAddress, getString(domain) + MyStrings.Police_HouseNumber + "@" + getString(XMPPServer));
            putString(BuildingName, getString(domain) + MyStrings.Building_HouseNumber);
            putString(BuildingAddress, getString(domain) + MyStrings.Building_HouseNumber + "@" + getString(XMPPServer));
            putString(NewBuildingName, getString(domain) + MyStrings.NewBuilding_HouseNumber);
            putString(EmergencyIntercomName, getString(domain) + MyStrings.EmergencyIntercom_HouseNumber);
            putString(BuildingIntercomName, getString(domain) + MyStrings.BuildingIntercom_HouseNumber);
        } else if (!getString(domain).isEmpty()) {
            putString(PoliceName, getString(domain) + MyStrings.Police_HouseNumber);
            putString(BuildingName, getString(domain) + MyStrings.Building_HouseNumber);
            putString(NewBuildingName, getString(domain) + MyStrings.NewBuilding_HouseNumber);
            putString(EmergencyIntercomName, getString(domain) + MyStrings.EmergencyIntercom_HouseNumber);
            putString(BuildingIntercomName, getString(domain) + MyStrings.BuildingIntercom_HouseNumber);
        }
    }
}
