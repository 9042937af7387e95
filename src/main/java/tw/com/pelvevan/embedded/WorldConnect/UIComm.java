/*
 * Holds static state that any screen reads or writes directly: screen sizes, a table of fragment
 * tags built once when the class loads, and the FragmentID enum whose ordinals serve as Handler
 * message codes. Senders pass ordinal() as msg.what; for example, Home_Button gives 45. Sender and
 * receiver agree only through the enum order.
 */
package tw.com.pelvevan.embedded.WorldConnect;

/**
 * UI globals shared by the activities and fragments: the screen metrics measured at start, the
 * fragment transaction tags, and the message codes the screens post to the main UI handler.
 */
public class UIComm {

    /**
     * These are static and unset here, so each reads 0 until some startup code assigns it.
     */
    public static int ScreenWidth;
    public static int ScreenHeight;
    public static int ScreenDpi;
    public static float ScreenDensity;
    public static int fragmentWidth;
    public static int fragmentHeight;
    public static int buttonBarWidth;
    public static int buttonBarHeight;
    public static boolean bHighResolution = false;

    /**
     * Fragment transaction tags, looked up by fixed index (0 to 84).
     */
    public static String[] FragmentTAG = new String[85];

    static {
        // Fills the table when the class is first loaded, so FragmentTAG[i] is "FRAGMENT_TAG_"
        // followed by i; index 7 gives FRAGMENT_TAG_7, and every index gets a distinct tag.
        for (int i = 0; i < FragmentTAG.length; i++) {
            FragmentTAG[i] = "FRAGMENT_TAG_" + i;
        }
    }

    /**
     * Message codes (msg.what = ordinal). MainFragment.switchFragmnetFrame maps each ordinal back
     * to its constant, so the order must not change; Reserved_N only keep a number free.
     */
    public enum FragmentID {
            /**
             * Ordinals run one per constant, from AnswerCall at 0 to OneShot at 200, 201 in all,
             * so msg.what for this enum ranges from 0 to 200. Adding a constant mid-list renumbers
             * every later one, while renaming a Reserved_N slot keeps all the others where they
             * are.
             */
            AnswerCall,     // 0
            Setting,
            AnsweredCall,
            AnsweredEndTalking,
            AnsweredHangUp,
            Ask_EhomeBoxDevice_status,
            Ask_SmartHome_Status,
            Ask_Smart_Meter_Status,
            Ask_YaleLock_Status,
            CPMS_ChangePassword,
            CPMS_Login_Success,     // 10
            CPMS_Relogin,
            CPMS_sos,
            Callout_voice,
            Callout_voice_history,
            Cancel_Toast,
            Phonebook,
            CallHistory,
            Cant_Block_Self,
            Update_CallHistory,
            CreateXmppInfo,     // 20
            DebugShowStatus,
            DeleteEhomeSchedule,
            BlockList,
            EHome_Ask_DI_Status,
            Phonebook_Update,
            UnitIDSearchResult,
            Show_Home_Page,
            SearchResult,
            BlockList_Update,
            Button_Refresh_Callmenu,     // 30
            Button_Refresh_Phonebook_Menu,
            Button_Refresh_CallRecord_Menu,
            Monitor_Stop_Show_Home,
            Button_Refresh_Monitor_Menu,
            Button_Refresh_Monitor_PhotoAlbum,
            Button_Refresh_Security_Setting,
            Button_Refresh_Security_Record,
            Button_Refresh_Security_HomeMode,
            Button_Refresh_Security_AwayMode,
            Button_Refresh_AccountSetting_Menu,     // 40
            Button_Refresh_Index_Community,
            Button_Refresh_Index_Message,
            Button_Refresh_SmartHome,
            Button_Refresh_Setting_Menu,
            /**
             * Ordinal 45 is the code that WaterHeaterFragment's home button sends.
             */
            Home_Button,
            Home_Button_Index,
            Elevator_call,
            EndCall,
            EngineerSettings,
            FirstTimeInfoSetting,     // 50
            Frame_Timeout,
            Monitor,
            Gas_Ctrl_Msg_confirm,
            GetEhomeBoxSchedule,
            Get_Domain,
            Monitor_Start,
            Monitor_Stop,
            HangUP_Lost_Focus,
            Monitor_Take_Photo,
            HangUpCall,     // 60
            PhotoAlbum,
            IgnoreCall,
            Incoming_voice,
            Leave_Warning,
            LetOutDoorCall,
            Notify_ScreenShot,
            OneShot_call,
            Opendoor_Videotalking,
            Phonebook_dial,
            Phonebook_unblock,     // 70
            PhotoAlbum_Data_Complete,
            Security,
            SecuritySetting_Alarm,
            SecuritySetting_System,
            PhotoAlbum_Reload,
            Security_Record_Update,
            Security_Trigger_Goto_Record,
            PhotoFullScreen,
            PhotoFullScreen_Delete_Photo,
            PhotoFullScreen_Image_Deleted,     // 80
            PhotoFullScreen_Photo_Info,
            Photo_Show_Path,
            Quickdial_Building_Floor,
            Quickdial_ID,
            RestoreSettings,
            /**
             * Ordinal 86 is sent instead of a switch request while the gateway is not registered.
             */
            SBOX_DISCONNECTED,
            Save_Toast,
            Sbox_doorbell_handup,
            Search,
            SecurityQRC_GetDevice,     // 90
            SecurityRecord_Query,
            Security_Add_QRCode,
            Security_Ask_CPMS_QRCode,
            Security_Update,
            Security_Away_Mode,
            Security_Mode_Setting,
            Security_DIDO_Detection,
            Security_Save_Home_Mode_Setting,
            Security_Save_Away_Mode_Setting,
            Security_Home_Mode,     // 100
            Security_Info_Not_Get,
            Security_No_Save_Alert,
            Security_Status,
            Security_QRCode,
            Save_settings,
            Security_Opendoor,
            Security_Send_Away_Setting,
            LanguageSetting,
            EMPSetting,
            DoorBellSetting,     // 110
            AccountSetting,
            Security_Send_Home_Setting,
            Security_Stop_Safe_Mode_Passwd_Check,
            Security_delete_QRCode,
            SetCallParam,
            XMPP_Online,
            XMPP_Offline,
            Location_Update,
            SetEhomeBoxDeviceStatus,
            SetEhomeBoxSchedule,     // 120
            SosButton,
            SpeakerON,
            SpeakerOff,
            Stop_Ringing,
            Talk_Incoming_Call,
            Talking_Busy,
            Button_Refresh_Index_Menu,
            TurnToTalking,
            CPMS_Web,
            Wait_Config,     // 130
            CPMS_New_Message,
            CPMS_Offline,
            /**
             * Ordinal 133. WaterHeaterFragment attaches a JSONObject holding the requested DO4
             * value as msg.obj.
             */
            Water_Heater_Switch,
            set_gas_status,
            /**
             * This constant is literally named values, at ordinal 135. Java keeps it apart from
             * the implicit values() method, so FragmentID.values is this constant and
             * FragmentID.values() is the array of all 201.
             */
            values,
            Button_Refresh_Index_Setting,
            Water_Heater,
            WHeater_As_Light,
            /**
             * Reserved slots like this one hold the ordinals of the named constants after them;
             * for example, Gas_Valve_control stays at 140.
             */
            Reserved_139,
            Gas_Valve_control,     // 140
            Reserved_141,
            Reserved_142,
            Elevator,
            Reserved_144,
            Reserved_145,
            Reserved_146,
            Reserved_147,
            Reserved_148,
            Message_Web,
            Reserved_150,     // 150
            Reserved_151,
            Reserved_152,
            Reserved_153,
            Reserved_154,
            Reserved_155,
            Reserved_156,
            Reserved_157,
            Reserved_158,
            YaleLock,
            Reserved_160,     // 160
            YaleLock_Update,
            YaleLock_Page_Update,
            SmartHome,
            SmartHome_Update,
            Reserved_165,
            Reserved_166,
            Reserved_167,
            Reserved_168,
            Reserved_169,
            Reserved_170,     // 170
            Reserved_171,
            Reserved_172,
            Reserved_173,
            Reserved_174,
            Reserved_175,
            Reserved_176,
            Reserved_177,
            Reserved_178,
            Offline_Info_Refresh,
            Reserved_180,     // 180
            EHomeBox,
            Smart_Meter,
            EHomeBox_Update,
            Smart_Meter_Update,
            SenarioManager_page,
            ScheduleManager_page,
            Ehome_Schedule_Update,
            Ehome_Schedule_Result,
            SceneSetting_page,
            SceneSaveSetting,     // 190
            SceneDeleteSetting,
            SceneCancel,
            ScheduleSetting_page,
            ScheduleSaveSetting,
            ScheduleDeleteSetting,
            Reserved_196,
            Reserved_197,
            Reserved_198,
            Reserved_199,
            /**
             * This is the last constant, at ordinal 200; a new one appended after it would take
             * 201.
             */
            OneShot         // 200
    }
}
