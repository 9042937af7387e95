/*
 * Builds every button of a horizontally scrolling menu bar in the constructor and hands out
 * menu-specific lists of them through getButtonList. getButtonList picks buttons by ButtonListType
 * and by per-button enable checks in MyMenuSettings. Each button pairs a drawable, a label and an
 * optional notice icon with a click listener. Most listeners post a Message, whose what is a
 * UIComm.FragmentID ordinal, to the MainActivity UI handler; some instead rebuild the bar in place
 * through MyHorizontalScrollView.init. MySettings flags read during construction fix each button's
 * look, and several listeners read or rewrite those same flags at click time.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.pelvevan.embedded.WorldConnect.settings.MyMenuSettings;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * Holds one instance of each button and listener for the whole life of the factory. The buttons
 * are shared between menus rather than recreated per menu, so a change made to a button object
 * shows up in every list that contains it.
 */
public class HorizontalScrollViewButtonListFactory {

    public void setSystemStatus(SystemStatus status) {
        this.systemStatus = status;
    }

    /**
     * Call this with a MainActivity before any button is clicked. Listeners read mActivity only at
     * click time and cast it to MainActivity to reach getMainUIHandler, so a null value or another
     * Activity subclass fails on the first click, not at construction.
     */
    public void setActivity(Activity a) {
        mActivity = a;
    }

    public void setOverlayBackground(PercentRelativeLayout layout){
        this.mOverlayBase = layout;
    }

    /**
     * getButtonList receives these constants as ordinals and converts them back with values()[n],
     * so the declaration order is the numeric contract shared with every caller. Inserting a
     * constant anywhere but the end renumbers every later menu. Each of the 22 constants has its
     * own case in getButtonList.
     */
    public enum ButtonListType {
        INDEX_MENU, MESSAGE_MENU, SETTING_MENU, CALL_MENU, PHONEBOOK_MENU,
        MONITOR_MENU, SECURITY_MENU, ALBUM_MENU, SECURITY_SETTING_MENU,
        ACCOUNT_SETTING_MENU, COMMUNITY_MENU, SMART_HOME_MENU, SECURITY_RECORD_MENU
        , HOME_MODE_SETTING_MENU, AWAY_MODE_SETTING_MENU, SECURITY_QRCODE_MENU
        , SCENARIO_MANAGER_MENU, SCENARIO_SETTING_MENU, SCENARIO_ADD_MENU
        , SCHEDULE_MANAGER_MENU, SCHEDULE_SETTING_MENU, SCHEDULE_ADD_MENU }

    /**
     * The constructor does not touch this field; only listener bodies read it. That is why the
     * factory can be created before setActivity is called.
     */
    private Activity mActivity;
    private PercentRelativeLayout mOverlayBase;
    /**
     * Taken from the constructor's context and used for some back-button names and labels. Other
     * lines call context.getResources() again, which returns the same kind of Resources for that
     * context.
     */
    private Resources resources;

    /**
     * Each CustomButton field that the constructor assigns is built exactly once and reused.
     * getButtonList adds these same instances to every new list. For example,
     * backButton_EHomeBoxSetting appears in both SCENARIO_MANAGER_MENU and SCHEDULE_MANAGER_MENU,
     * and backButton_backToScenario appears in both scenario setting menus.
     */
    private CustomButton weatherButton, communityPortalButton, clearButton;
    private CustomButton messageButton;
    private CustomButton callButton;
    private CustomButton smartHomeButton;
    private CustomButton securitySystemButton;
    private CustomButton settingButton;
    private CustomButton monitorButton;
    private CustomButton backButton;
    private CustomButton callRecordButton;
    private CustomButton contactButton;
    private CustomButton callFloorButton;
    private CustomButton callIDButton;
    private CustomButton blockListButton;
    private CustomButton backButton_Index_call;
    private CustomButton phonebookButton;
    private CustomButton backButton_CallMenu;
    private CustomButton searchButton;
    private CustomButton openDoorButton, takePhotoButton, backButton_Index_monitor, reviewPhotoButton;
    private CustomButton securitySettingButton, homeModeStartButton, awayModeStartButton,
            backButton_Monitor, saveButton, saveSettingsButton, cancelButton
            , cancelSettingsButton, backButton_SecurityMenu, backButton_Index_setting, backButton_Index_security;
    private CustomButton engineerSettingButton, restoreSettingButton,
                        backButton_SettingMenu, backButton_Index_community, backButton_Index_smarthome,
                        waterHeaterButton, waterHeaterAsLightButton, gasControlButton;
    private CustomButton stopSafeModeButton, backButton_Index_message, securityRecordButton, backButton_SecurityMenu_Record,
                        securityDelaySettingButton, awayModeSettingButton, saveAwayModeSettingButton,
                        cancelAwayModeSettingButton, backButton_SecurityMenu_AwaySetting;
    private CustomButton homeModeSettingButton, saveHomeModeSettingButton,
                        cancelHomeModeSettingButton, backButton_SecurityMenu_HomeSetting;
    private CustomButton elevatorButton;
    private CustomButton oneShotButton;
    private CustomButton securityStatusButton;
    private CustomButton changePasswdButton, scanQRCodeButton;
    private CustomButton yaleControlButton;
    private CustomButton smartTalkButton;
    private CustomButton eHomeBoxButton;
    private CustomButton smartMeterButton;
    private CustomButton scenarioManageButton;
    private CustomButton scheduleManageButton;
    private CustomButton QRCodeSecurityButton, backButtonSecurityQRCode, QRCodeSecurityAddButton, QRCodeSecurityDelButton;
    private CustomButton debugShowStatusButton;
    private CustomButton debugCallButton;
    private CustomButton backButton_EHomeBoxSetting;

    private CustomButton scenarioAddButton;
    private CustomButton scenarioSaveButton;
    private CustomButton scenarioCancelButton;
    private CustomButton scenarioDeleteButton;
    private CustomButton backButton_backToScenario;

    private CustomButton scheduleAddButton;
    private CustomButton scheduleSaveButton;
    private CustomButton scheduleCancelButton;
    private CustomButton scheduleDeleteButton;
    private CustomButton backButton_backToSchedule;

    /**
     * Assigned only through setSystemStatus.
     */
    private SystemStatus systemStatus;
    
    /**
     * Listeners are kept in fields so that one listener can serve several buttons.
     * messageMenuBtnClick backs weatherButton and clearButton, indexMenuBtnClick backs backButton,
     * and callMenuBtnClick also backs backButton_CallMenu.
     */
    private View.OnClickListener messageMenuBtnClick, indexMenuBtnClick;
    private View.OnClickListener callBtnClick, callMenuBtnClick;
    private View.OnClickListener monitorBtnClick;
    private View.OnClickListener smartHomeBtnClick;
    private View.OnClickListener securitySystemBtnClick;
    private View.OnClickListener communityBtnClick;
    private View.OnClickListener settingClick;
    private View.OnClickListener messageBtnClick;
    private View.OnClickListener backButton_IndexClick_call;
    private View.OnClickListener callRecordBtnClick;
    private View.OnClickListener phonebookBtnClick, callFloorBtnClick, callIDBtnClick, blockListBtnClick;
    private View.OnClickListener backButton_IndexClick_smarthome;
    private View.OnClickListener waterHeaterBtnClick;
    private View.OnClickListener waterHeaterAsLightBtnClick;
    private View.OnClickListener gasControlBtnClick;
    private View.OnClickListener elevatorButtonClick;
    private View.OnClickListener oneShotButtonClick;
    private View.OnClickListener yaleControlBtnClick;
    private View.OnClickListener smartTalkBtnClick, eHomeBoxBtnClick;
    private View.OnClickListener smartMeterBtnClick;
    private View.OnClickListener scenarioManageBtnClick;
    private View.OnClickListener scheduleManageBtnClick;
    private View.OnClickListener backButton_IndexClick_monitor;
    private View.OnClickListener openDoorBtnClick, takePhotoBtnClick, reviewPhotoBtnClick;
    private View.OnClickListener securitySettingBtnClick;
    private View.OnClickListener homeModeStartBtnClick, awayModeStartBtnClick, stopSafeModeBtnClick
            , securityRecordBtnClick, backButton_IndexClick_security, securityStatusBtnClick;
    private View.OnClickListener QRCodeSecurityBtnClick, QRCodeSecurityAddBtnClick, QRCodeSecurityDelBtnClick;
    private View.OnClickListener backButton_IndexClick_setting;
    private View.OnClickListener  engineerSettingsButtonClick;
    private View.OnClickListener  restoreSettingsButtonClick;
    private View.OnClickListener  scanQRCodeBtnClick;
    private View.OnClickListener backButton_IndexClick_community;
    private View.OnClickListener  changePasswdBtnClick;
    private View.OnClickListener backButton_IndexClick_message;
    private View.OnClickListener  searchBtnClick;
    private View.OnClickListener backButton_MonitorClick;
    private View.OnClickListener backButton_SecurityClick;
    private View.OnClickListener securityDelaySettingClick, backButton_AwaySettingClick;
    private View.OnClickListener awayModeSettingClick, saveAwayModeSettingClick, cancelAwayModeSettingClick,
                                backButton_HomeSettingClick, backButton_SecurityClick_Record;
    private View.OnClickListener homeModeSettingClick, saveHomeModeSettingClick, cancelHomeModeSettingClick;
    private View.OnClickListener saveButtonClick, cancelButtonClick;
    private View.OnClickListener backButton_ToSettingMenu;
    private View.OnClickListener saveSettingsButtonClick;
    private View.OnClickListener  cancelSettingsButtonClick;
    private View.OnClickListener backButton_IndexClick_SecurityQRCode;
    private View.OnClickListener debugShowStatusButtonClick;
    private View.OnClickListener debugCallButtonClick;
    private View.OnClickListener backButton_EHomeBoxSettingBtnClick;

    private View.OnClickListener scenarioAddBtnClick;
    private View.OnClickListener scenarioSaveBtnClick;
    private View.OnClickListener scenarioCancelBtnClick;
    private View.OnClickListener scenarioDeleteBtnClick;
    private View.OnClickListener backButton_backToScenarioBtnClick;

    private View.OnClickListener scheduleAddBtnClick;
    private View.OnClickListener scheduleSaveBtnClick;
    private View.OnClickListener scheduleCancelBtnClick;
    private View.OnClickListener scheduleDeleteBtnClick;
    private View.OnClickListener backButton_backToScheduleBtnClick;

    /**
     * Creates every listener and button in one pass. myHorizontalScrollView and textView are final
     * so that the anonymous listeners can capture them; every later in-place rebuild therefore
     * targets these two views. MySettings flags are read here to choose drawables, labels and
     * notice icons. A button built here keeps its look even if those flags change later.
     */
    public HorizontalScrollViewButtonListFactory(
            final MyHorizontalScrollView myHorizontalScrollView,
            final TextView textView, Context context) {
        // Cached before any button is built, because several back buttons below read it for their
        // name and label.
        resources = context.getResources();
        // Rebuilds the bar with the MESSAGE_MENU list. It uses the three-argument form of init,
        // whereas other rebuilding listeners pass a fourth trailing integer.
        messageMenuBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(
                        getButtonList(ButtonListType.MESSAGE_MENU.ordinal()),
                        textView, true);
            }
        };

        // Rebuilds the bar with INDEX_MENU. Because getButtonList re-evaluates the MyMenuSettings
        // enable checks on each call, the index shows whatever is enabled at click time.
        indexMenuBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(
                        getButtonList(ButtonListType.INDEX_MENU.ordinal()),
                        textView, true);
            }
        };

        // Rebuilds CALL_MENU and passes 2 as the trailing init argument. Position 2 of CALL_MENU
        // holds phonebookButton when that button is enabled. The same listener is attached to
        // backButton_CallMenu in PHONEBOOK_MENU.
        callMenuBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(
                        getButtonList(ButtonListType.CALL_MENU.ordinal()),
                        textView, true,2);
            }
        };

        // While CPMSFail or CPMSNeedResetPWD is true, a click does nothing. This matches the
        // disabled drawable chosen for this button below, and the guard is what makes that button
        // inert, since all three variants share this one listener. Otherwise the listener posts
        // the Security page with arg1 0.
        securitySystemBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MySettings.sharedInstance().getBoolean("CPMSFail") && !MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")){
                    // Message.obtain returns a pooled message whose target is the handler and
                    // whose what is the FragmentID ordinal. arg1 has to be set before sendToTarget
                    // queues the message, because the handler reads it later on its own thread.
                    Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security.ordinal());
                    msg.arg1 = 0;
                    msg.sendToTarget();

                    //refresh button list
                    if(MySettings.sharedInstance().getBoolean("offlineNewSecurityInfo")){
                        // Clears the one-shot offlineNewSecurityInfo flag and raises
                        // NeedRefreshButton. The notice icon on this button was fixed when the
                        // button was built, so clearing the flag does not remove it from the
                        // existing object; only a button built afterwards will lack the icon.
                        MySettings.sharedInstance().putBoolean("offlineNewSecurityInfo", false);
                        MySettings.sharedInstance().putBoolean("NeedRefreshButton", true);
                    }
                }

            }
        };

        // The first matching branch wins. If CPMSFail or CPMSNeedResetPWD is set, the button gets
        // the disabled drawable and no icon; otherwise, if offlineNewSecurityInfo is set, it adds
        // noticeicon; otherwise it is plain. Example: both CPMS flags false and
        // offlineNewSecurityInfo true selects the middle branch. All three branches give the same
        // listener.
        if (MySettings.sharedInstance().getBoolean("CPMSFail") || MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")) {
            securitySystemButton = new CustomButton(context);
            // The data values are, in order: a fixed name string, the selector drawable, the label
            // from resources, either 0 or R.drawable.noticeicon, and the listener. init also
            // receives the scroll view the button belongs to.
            securitySystemButton.init(new CustomButtonData(
                            "Security System",
                            R.drawable.asecuritysystembtn_disable_selector,
                            context.getResources().getString(R.string.security_name),
                            0, securitySystemBtnClick
                    ),
                    myHorizontalScrollView);
        } else if(MySettings.sharedInstance().getBoolean("offlineNewSecurityInfo")){
            securitySystemButton = new CustomButton(context);
            securitySystemButton.init(new CustomButtonData(
                            "Security System",
                            R.drawable.securitysystembtn_selector,
                            context.getResources().getString(R.string.security_name),
                            R.drawable.noticeicon, securitySystemBtnClick
                    ),
                    myHorizontalScrollView);
        }else{
            securitySystemButton = new CustomButton(context);
            securitySystemButton.init(new CustomButtonData(
                    "Security System",
                    R.drawable.securitysystembtn_selector,
                    context.getResources().getString(R.string.security_name),
                    0, securitySystemBtnClick
            ),
            myHorizontalScrollView);
        }

        // Uses the same CPMS guard as the security button but sets no arg1 and touches no notice
        // flag.
        monitorBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MySettings.sharedInstance().getBoolean("CPMSFail") && !MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")){
                    Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Monitor.ordinal()).sendToTarget();
                }

            }
        };

        // Has two visual states only: the disabled drawable while either CPMS flag is true, the
        // normal drawable otherwise. No notice icon is ever set for the monitor button.
        if (MySettings.sharedInstance().getBoolean("CPMSFail") || MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")) {
            monitorButton = new CustomButton(context);
            monitorButton.init(
                    new CustomButtonData(
                            "Monitor",
                            R.drawable.amonitorbtn_disable_selector,
                            context.getResources().getString(R.string.spy_view),
                            0,
                            monitorBtnClick
                    ),
                    myHorizontalScrollView);
        }else{
            monitorButton = new CustomButton(context);
            monitorButton.init(
                    new CustomButtonData(
                            "Monitor",
                            R.drawable.amonitorbtn_selector,
                            context.getResources().getString(R.string.spy_view),
                            0,
                            monitorBtnClick
                    ),
                    myHorizontalScrollView);
        }
        
        // Posts CallHistory with arg1 0, while callRecordBtnClick posts the same FragmentID with
        // arg1 1, so arg1 is the only difference between the two messages. The same CPMS guard as
        // the other index buttons applies.
        callBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MySettings.sharedInstance().getBoolean("CPMSFail") && !MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")){
                    Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.CallHistory.ordinal());
                    msg.arg1 = 0;
                    msg.sendToTarget();

                    //refresh button list
                    if(MySettings.sharedInstance().getBoolean("offlineNewCallInfo")){
                        // As with the security button, this clears the call notice flag and
                        // requests a button refresh. It only runs when the CPMS guard passed.
                        MySettings.sharedInstance().putBoolean("offlineNewCallInfo", false);
                        MySettings.sharedInstance().putBoolean("NeedRefreshButton", true);
                    }
                }

            }
        };

        // Uses the same three-state choice as the security button, keyed on offlineNewCallInfo
        // instead. A CPMS failure hides the notice icon even when offlineNewCallInfo is set,
        // because the disabled branch is tested first.
        if (MySettings.sharedInstance().getBoolean("CPMSFail") || MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")) {
            callButton = new CustomButton(context);
            callButton.init(
                    new CustomButtonData(
                            "Call",
                            R.drawable.acallhistorybtn_disable_selector,
                            context.getResources().getString(R.string.callhistory),
                            0,
                            callBtnClick
                    ),
                    myHorizontalScrollView);
        }else if(MySettings.sharedInstance().getBoolean("offlineNewCallInfo")){
            callButton = new CustomButton(context);
            callButton.init(
                    new CustomButtonData(
                            "Call",
                            R.drawable.callhistorybtn_selector,
                            context.getResources().getString(R.string.callhistory),
                            R.drawable.noticeicon,
                            callBtnClick
                    ),
                    myHorizontalScrollView);
        }else{
            callButton = new CustomButton(context);
            callButton.init(
                    new CustomButtonData(
                            "Call",
                            R.drawable.callhistorybtn_selector,
                            context.getResources().getString(R.string.callhistory),
                            0,
                            callBtnClick
                    ),
                    myHorizontalScrollView);
        }

        // Posts Message_Web without arg1. Only when the guard passes does it clear
        // offlineNewMessageInfo and raise NeedRefreshButton.
        messageBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MySettings.sharedInstance().getBoolean("CPMSFail") && !MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")){
                    Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Message_Web.ordinal()).sendToTarget();
                    //refresh button list
                    if(MySettings.sharedInstance().getBoolean("offlineNewMessageInfo")){
                        MySettings.sharedInstance().putBoolean("offlineNewMessageInfo", false);
                        MySettings.sharedInstance().putBoolean("NeedRefreshButton", true);
                    }
                }

            }
        };

        // When CPMS is usable, the notice icon shows if CPMSNewMessage or offlineNewMessageInfo is
        // true. The listeners clear only offlineNewMessageInfo, so a button built later still gets
        // the icon while CPMSNewMessage stays true.
        if (MySettings.sharedInstance().getBoolean("CPMSFail") || MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")) {
            messageButton = new CustomButton(context);
            messageButton.init(
                    new CustomButtonData(
                            "Message",
                            R.drawable.amessagebtn_disable_selector,
                            context.getResources().getString(R.string.message_name),
                            0,
                            messageBtnClick
                    ),
                    myHorizontalScrollView);
        }else{
            // Created before the inner choice because both inner branches call init on this one
            // instance.
            messageButton = new CustomButton(context);
            if(MySettings.sharedInstance().getBoolean("CPMSNewMessage") || MySettings.sharedInstance().getBoolean("offlineNewMessageInfo")){
                messageButton.init(
                        new CustomButtonData(
                                "Message",
                                R.drawable.messagebtn_selector,
                                context.getResources().getString(R.string.message_name),
                                R.drawable.noticeicon,
                                messageBtnClick
                        ),
                        myHorizontalScrollView);
            }else{
                messageButton.init(
                        new CustomButtonData(
                                "Message",
                                R.drawable.messagebtn_selector,
                                context.getResources().getString(R.string.message_name),
                                0,
                                messageBtnClick
                        ),
                        myHorizontalScrollView);
            }
        }
        
        // ParseConfig is tested before the CPMS flags. An empty config posts Wait_Config
        // regardless of CPMS state. Example: ParseConfig empty and CPMSFail true still posts
        // Wait_Config. Only with a non-empty config does the CPMS guard decide whether
        // EHome_Ask_DI_Status is posted.
        smartHomeBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MySettings.sharedInstance().getString("ParseConfig").isEmpty()){
                    Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Wait_Config.ordinal()).sendToTarget();
                }else{
                    if(!MySettings.sharedInstance().getBoolean("CPMSFail") && !MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")){
                        Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.EHome_Ask_DI_Status.ordinal()).sendToTarget();
                    }
                }

            }
        };

        // Has two visual states like the monitor button. The drawable depends only on the CPMS
        // flags, not on ParseConfig, so a button can look enabled and still lead to Wait_Config.
        if (MySettings.sharedInstance().getBoolean("CPMSFail") || MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")) {
            smartHomeButton = new CustomButton(context);
            smartHomeButton.init(
                    new CustomButtonData(
                            "Smart Home",
                            R.drawable.asmarthomebtn_disable_selector,
                            context.getResources().getString(R.string.smarthome_name),
                            0,
                            smartHomeBtnClick
                    ),
                    myHorizontalScrollView);
        }else{
            smartHomeButton = new CustomButton(context);
            smartHomeButton.init(
                    new CustomButtonData(
                            "Smart Home",
                            R.drawable.smarthomebtn_selector,
                            context.getResources().getString(R.string.smarthome_name),
                            0,
                            smartHomeBtnClick
                    ),
                    myHorizontalScrollView);
        }

        // Posts CPMS_Web only when neither CPMS flag is set; otherwise the click is ignored.
        communityBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MySettings.sharedInstance().getBoolean("CPMSFail") && !MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")){
                    Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.CPMS_Web.ordinal()).sendToTarget();
                }

            }
        };

        // The CPMS flags choose only the drawable, so the two outer branches mirror each other.
        // Without CPMChangeTitle the label is the community_name resource. With CPMChangeTitle,
        // the Language setting selects the stored title: CPMTTitle for Traditional_Chinese,
        // CPMSTitle for Simplified_Chinese, CPMETitle for English.
        if (MySettings.sharedInstance().getBoolean("CPMSFail") || MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")) {
            communityPortalButton = new CustomButton(context);
            if(!MySettings.sharedInstance().getBoolean("CPMChangeTitle")){
                communityPortalButton.init(
                        new CustomButtonData(
                                "Community Portal",
                                R.drawable.acommunityportalbtn_disable_selector,
                                context.getResources().getString(R.string.community_name),
                                0,
                                communityBtnClick
                        ),
                        myHorizontalScrollView);
            }else{
                // The comparison is String.equals on the stored language value, so it is an exact,
                // case-sensitive match against these literal names.
                if (MySettings.sharedInstance().getString("Language").equals("Traditional_Chinese")) {
                    communityPortalButton.init(
                            new CustomButtonData(
                                    "Community Portal",
                                    R.drawable.acommunityportalbtn_disable_selector,
                                    MySettings.sharedInstance().getString("CPMTTitle"),
                                    0,
                                    communityBtnClick
                            ),
                            myHorizontalScrollView);
                }else if(MySettings.sharedInstance().getString("Language").equals("Simplified_Chinese")){
                    communityPortalButton.init(
                            new CustomButtonData(
                                    "Community Portal",
                                    R.drawable.acommunityportalbtn_disable_selector,
                                    MySettings.sharedInstance().getString("CPMSTitle"),
                                    0,
                                    communityBtnClick
                            ),
                            myHorizontalScrollView);
                }else if(MySettings.sharedInstance().getString("Language").equals("English")){
                    communityPortalButton.init(
                            new CustomButtonData(
                                    "Community Portal",
                                    R.drawable.acommunityportalbtn_disable_selector,
                                    MySettings.sharedInstance().getString("CPMETitle"),
                                    0,
                                    communityBtnClick
                            ),
                            myHorizontalScrollView);
                }
            }
            
        }else{
            communityPortalButton = new CustomButton(context);
            // Same title selection as the disabled branch, with the normal drawable.
            if(!MySettings.sharedInstance().getBoolean("CPMChangeTitle")){
                communityPortalButton.init(
                        new CustomButtonData(
                                "Community Portal",
                                R.drawable.communityportalbtn_selector,
                                context.getResources().getString(R.string.community_name),
                                0,
                                communityBtnClick
                        ),
                        myHorizontalScrollView);
            }else{
                if (MySettings.sharedInstance().getString("Language").equals("Traditional_Chinese")) {
                    communityPortalButton.init(
                            new CustomButtonData(
                                    "Community Portal",
                                    R.drawable.communityportalbtn_selector,
                                    MySettings.sharedInstance().getString("CPMTTitle"),
                                    0,
                                    communityBtnClick
                            ),
                            myHorizontalScrollView);
                }else if(MySettings.sharedInstance().getString("Language").equals("Simplified_Chinese")){
                    communityPortalButton.init(
                            new CustomButtonData(
                                    "Community Portal",
                                    R.drawable.communityportalbtn_selector,
                                    MySettings.sharedInstance().getString("CPMSTitle"),
                                    0,
                                    communityBtnClick
                            ),
                            myHorizontalScrollView);
                }else if(MySettings.sharedInstance().getString("Language").equals("English")){
                    communityPortalButton.init(
                            new CustomButtonData(
                                    "Community Portal",
                                    R.drawable.communityportalbtn_selector,
                                    MySettings.sharedInstance().getString("CPMETitle"),
                                    0,
                                    communityBtnClick
                            ),
                            myHorizontalScrollView);
                }
            }
            
        }

        // Has no CPMS guard, and settingButton has no disabled drawable. Settings therefore open
        // even while CPMSFail or CPMSNeedResetPWD is set.
        settingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Setting.ordinal()).sendToTarget();
            }
        };

        // Built once with no state-dependent variants. In INDEX_MENU it is added without an enable
        // check, as the last entry.
        settingButton = new CustomButton(context);
        settingButton.init(
                new CustomButtonData(
                        "Setting",
                        R.drawable.settingbtn_selector,
                        context.getResources().getString(R.string.setting_name),
                        0,
                        settingClick
                ),
                myHorizontalScrollView);

        // Returns to the index page with arg1 set to the value MyMenuSettings.getOrdinal gives for
        // the pair INDEX_MENU and callButton. That value is read at click time. Some other back
        // buttons to the index use a constant arg1 instead.
        backButton_IndexClick_call = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Home_Button_Index.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.INDEX_MENU, ButtonType.callButton);
                msg.sendToTarget();
            }
        };

        // The same previous_page string is used for both the name and the label. This button is
        // the first entry of CALL_MENU.
        backButton_Index_call = new CustomButton(context);
        backButton_Index_call.init(
                new CustomButtonData(
                        resources
                                .getString(R.string.previous_page),
                        R.drawable.backbtn_selector,
                        context.getResources().getString(R.string.previous_page),
                        0, backButton_IndexClick_call
                ),
                myHorizontalScrollView);

        // Posts CallHistory with arg1 1, which distinguishes this entry from the index call
        // button's arg1 0. It has no CPMS guard because it is reached from inside CALL_MENU.
        callRecordBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.CallHistory.ordinal());
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        };

        // Second entry of CALL_MENU, always present after the back button.
        callRecordButton = new CustomButton(context);
        callRecordButton.init(
                new CustomButtonData(
                        "Call History",
                        R.drawable.callhistorybtn_selector,
                        context.getResources().getString(R.string.callhistory),
                        0,
                        callRecordBtnClick
                ),
                myHorizontalScrollView);

        // Opens the Phonebook page. phonebookButton joins CALL_MENU only when MyMenuSettings
        // enables it.
        phonebookBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Phonebook.ordinal()).sendToTarget();
            }
        };

        phonebookButton = new CustomButton(context);
        phonebookButton.init(
                new CustomButtonData(
                        "Phonebook",
                        R.drawable.phonebookbtn_selector,
                        context.getResources().getString(R.string.phonebook),
                        0,
                        phonebookBtnClick
                ),
                myHorizontalScrollView);

        // Posts Quickdial_Building_Floor. The matching button is built and held for other code;
        // getButtonList adds it to no menu.
        callFloorBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Quickdial_Building_Floor.ordinal()).sendToTarget();
            }
        };

        callFloorButton = new CustomButton(context);
        callFloorButton.init(
                new CustomButtonData(
                        "Call Building/Floor",
                        R.drawable.addressdialbtn_selector,
                        context.getResources().getString(R.string.addressdial),
                        0,
                        callFloorBtnClick
                ),
                myHorizontalScrollView);

        // Posts Quickdial_ID and carries no arg1.
        callIDBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Quickdial_ID.ordinal()).sendToTarget();
            }
        };

        callIDButton = new CustomButton(context);
        callIDButton.init(
                new CustomButtonData(
                        "Call Floor",
                        R.drawable.quickdialbtn_selector,
                        context.getResources().getString(R.string.quickdial),
                        0,
                        callIDBtnClick
                ),
                myHorizontalScrollView);

        // Posts BlockList and carries no arg1.
        blockListBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.BlockList.ordinal()).sendToTarget();
            }
        };

        blockListButton = new CustomButton(context);
        blockListButton.init(
                new CustomButtonData(
                        "Black List",
                        R.drawable.blocklistbtn_selector,
                        context.getResources().getString(R.string.blocklist),
                        0,
                        blockListBtnClick
                ),
                myHorizontalScrollView);




        // Back to the index with arg1 from getOrdinal for smartHomeButton in INDEX_MENU, computed
        // at click time like the call back button.
        backButton_IndexClick_smarthome = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Home_Button_Index.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.INDEX_MENU, ButtonType.smartHomeButton);
                msg.sendToTarget();
            }
        };


        // First entry of SMART_HOME_MENU, added there without an enable check.
        backButton_Index_smarthome = new CustomButton(context);
        backButton_Index_smarthome.init(
                new CustomButtonData(
                        "Back",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(
                                R.string.previous_page),
                        0,
                        backButton_IndexClick_smarthome
                ),
                myHorizontalScrollView);

        // Queues two messages in order: Water_Heater, then Button_Refresh_SmartHome with arg1 1.
        // Messages sent to one handler with no delay are handled in the order they were sent, so
        // the page message runs before the refresh. Other smart-home listeners compute their
        // refresh arg1 with getOrdinal; this one uses the constant 1.
        waterHeaterBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Water_Heater.ordinal()).sendToTarget();
                Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        };

        waterHeaterButton = new CustomButton(context);
        waterHeaterButton.init(
                new CustomButtonData(
                        "Water Heater Switch",
                        R.drawable.waterheaterbtn_selector,
                        context.getResources().getString(R.string.water_heater),
                        0,
                        waterHeaterBtnClick
                ),
                myHorizontalScrollView);

        // Same two-message sequence as waterHeaterBtnClick, with WHeater_As_Light as the first
        // message. getButtonList puts only one of these two buttons into SMART_HOME_MENU, chosen
        // by the WHeaterAsLight setting.
        waterHeaterAsLightBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.WHeater_As_Light.ordinal()).sendToTarget();
                Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        };

        waterHeaterAsLightButton = new CustomButton(context);
        waterHeaterAsLightButton.init(
                new CustomButtonData(
                        "WH as Light Switch",
                        R.drawable.p_lightsbtn_click,
                        context.getResources().getString(R.string.light_control),
                        0,
                        waterHeaterAsLightBtnClick
                ),
                myHorizontalScrollView);


        // Posts Gas_Valve_control, then Button_Refresh_SmartHome with arg1 from getOrdinal for
        // gasControlButton in SMART_HOME_MENU. That value is looked up on every click, so it
        // follows the current menu settings.
        gasControlBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity)mActivity).getMainUIHandler(), UIComm.FragmentID.Gas_Valve_control.ordinal()).sendToTarget();
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.SMART_HOME_MENU, ButtonType.gasControlButton);
                msg.sendToTarget();
            }
        };

        gasControlButton = new CustomButton(context);
        gasControlButton.init(
                new CustomButtonData(
                        "Gas Control",
                        R.drawable.gasbtn_click,
                        context.getResources().getString(R.string.gas_valve_control_short),
                        0,
                        gasControlBtnClick
                ),
                myHorizontalScrollView);

        // Same two-message pattern as gasControlBtnClick: Elevator first, then a smart-home
        // refresh keyed by elevatorButton's getOrdinal value.
        elevatorButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity)mActivity).getMainUIHandler(), UIComm.FragmentID.Elevator.ordinal()).sendToTarget();
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.SMART_HOME_MENU, ButtonType.elevatorButton);
                msg.sendToTarget();
            }
        };

        elevatorButton = new CustomButton(context);
        elevatorButton.init(
                new CustomButtonData(
                        "Elevator",
                        R.drawable.elevatorbtn_selector,
                        context.getResources().getString(R.string.elevator),
                        0,
                        elevatorButtonClick
                ),
                myHorizontalScrollView);

        // Posts OneShot, then the smart-home refresh with arg1 from getOrdinal for oneShotButton.
        // oneShotButton is the last conditional entry of SMART_HOME_MENU.
        oneShotButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.OneShot.ordinal()).sendToTarget();
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.SMART_HOME_MENU, ButtonType.oneShotButton);
                msg.sendToTarget();
            }
        };

        oneShotButton = new CustomButton(context);
        oneShotButton.init(
                new CustomButtonData(
                        "One Shot",
                        R.drawable.oneshotbtn_selector,
                        context.getResources().getString(R.string.oneshot),
                        0,
                        oneShotButtonClick
                ),
                myHorizontalScrollView);

        // Sends Ask_YaleLock_Status before the refresh, keyed by yaleControlButton's getOrdinal
        // value.
        yaleControlBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Ask_YaleLock_Status.ordinal()).sendToTarget();
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.SMART_HOME_MENU, ButtonType.yaleControlButton);
                msg.sendToTarget();
            }
        };

        yaleControlButton = new CustomButton(context);
        yaleControlButton.init(
                new CustomButtonData(
                        "Elevator",
                        R.drawable.unlockbtn_selector,
                        context.getResources().getString(R.string.yale_lock),
                        0,
                        yaleControlBtnClick
                ),
                myHorizontalScrollView);

        // Posts Ask_SmartHome_Status, then the refresh keyed by smartTalkButton. getButtonList
        // offers this button only when eHomeBoxButton is disabled.
        smartTalkBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Ask_SmartHome_Status.ordinal()).sendToTarget();
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.SMART_HOME_MENU, ButtonType.smartTalkButton);
                msg.sendToTarget();
            }
        };

        smartTalkButton = new CustomButton(context);
        // Uses the literal "eHome" as its label rather than a string resource, so the label is the
        // same for every locale.
        smartTalkButton.init(
                new CustomButtonData(
                        "eHome",
                        R.drawable.ehomebtn_selector,
                        "eHome",
                        0,
                        smartTalkBtnClick
                ),
                myHorizontalScrollView);

        // Posts Ask_EhomeBoxDevice_status, then the refresh keyed by eHomeBoxButton.
        // backButton_EHomeBoxSettingBtnClick further down repeats this exact sequence.
        eHomeBoxBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Ask_EhomeBoxDevice_status.ordinal()).sendToTarget();
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.SMART_HOME_MENU, ButtonType.eHomeBoxButton);
                msg.sendToTarget();
            }
        };

        eHomeBoxButton = new CustomButton(context);
        eHomeBoxButton.init(
                new CustomButtonData(
                        "auto control",
                        R.drawable.ehomebtn_selector,
                        context.getResources().getString(R.string.auto_control),
                        0,
                        eHomeBoxBtnClick
                ),
                myHorizontalScrollView);

        // Posts Ask_Smart_Meter_Status, then the refresh keyed by smartMeterButton.
        smartMeterBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Ask_Smart_Meter_Status.ordinal()).sendToTarget();
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.SMART_HOME_MENU, ButtonType.smartMeterButton);
                msg.sendToTarget();
            }
        };

        smartMeterButton = new CustomButton(context);
        smartMeterButton.init(
                new CustomButtonData(
                        "smart meter",
                        R.drawable.ehomebtn_selector,
                        context.getResources().getString(R.string.smart_meter),
                        0,
                        smartMeterBtnClick
                ),
                myHorizontalScrollView);

        // Opens SenarioManager_page with a single message and no refresh.
        // backButton_backToScenarioBtnClick posts the same FragmentID.
        scenarioManageBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.SenarioManager_page.ordinal()).sendToTarget();
            }
        };

        scenarioManageButton = new CustomButton(context);
        scenarioManageButton.init(
                new CustomButtonData(
                        "scenario Manager",
                        R.drawable.scenario_manage_selector,
                        context.getResources().getString(R.string.scenario_manage),
                        0,
                        scenarioManageBtnClick
                ),
                myHorizontalScrollView);

        // Opens ScheduleManager_page. scheduleCancelBtnClick and backButton_backToScheduleBtnClick
        // post this same FragmentID.
        scheduleManageBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.ScheduleManager_page.ordinal()).sendToTarget();
            }
        };

        scheduleManageButton = new CustomButton(context);
        scheduleManageButton.init(
                new CustomButtonData(
                        "schedule Manager",
                        R.drawable.schedule_manage_selector,
                        context.getResources().getString(R.string.schedule_manage),
                        0,
                        scheduleManageBtnClick
                ),
                myHorizontalScrollView);


        // Returns to the index with the constant arg1 1. In INDEX_MENU, monitorButton sits at
        // position 1 when securitySystemButton is enabled and ahead of it.
        backButton_IndexClick_monitor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Home_Button_Index.ordinal());
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        };

        // First entry of MONITOR_MENU.
        backButton_Index_monitor = new CustomButton(context);
        backButton_Index_monitor.init(
                new CustomButtonData(
                        "Back",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(
                                R.string.previous_page),
                        0,
                        backButton_IndexClick_monitor
                ),
                myHorizontalScrollView);


        // Posts Security_Opendoor. The button joins MONITOR_MENU only when MyMenuSettings enables
        // openDoorButton.
        openDoorBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity)mActivity).getMainUIHandler(), UIComm.FragmentID.Security_Opendoor.ordinal()).sendToTarget();
            }
        };


        openDoorButton = new CustomButton(context);
        openDoorButton.init(
                new CustomButtonData(
                        "OpenDoor",
                        R.drawable.opendoorbtn_selector,
                        context.getResources().getString(R.string.opendoor),
                        0,
                        openDoorBtnClick
                ),
                myHorizontalScrollView);

        // Posts Monitor_Take_Photo. takePhotoButton is always added to MONITOR_MENU.
        takePhotoBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Monitor_Take_Photo.ordinal()).sendToTarget();
            }
        };

        takePhotoButton = new CustomButton(context);
        takePhotoButton.init(
                new CustomButtonData(
                        "Screen Shot",
                        R.drawable.screenshotbtn_selector,
                        context.getResources().getString(
                                R.string.screenshot),
                        0,
                        takePhotoBtnClick
                ),
                myHorizontalScrollView);


        // Opens PhotoAlbum. From ALBUM_MENU, backButton_Monitor returns to the monitor bar.
        reviewPhotoBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.PhotoAlbum.ordinal()).sendToTarget();
            }
        };

        reviewPhotoButton = new CustomButton(context);
        reviewPhotoButton.init(
                new CustomButtonData(
                        "Photo Album",
                        R.drawable.reviewphotobtn_selector,
                        context.getResources().getString(R.string.photoalbum),
                        0,
                        reviewPhotoBtnClick
                ),
                myHorizontalScrollView);


        // Returns to the index with the constant arg1 0. securitySystemButton is at position 0 of
        // INDEX_MENU whenever it is enabled.
        backButton_IndexClick_security = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Home_Button_Index.ordinal());
                msg.arg1 = 0;
                msg.sendToTarget();
            }
        };

        // First entry of SECURITY_MENU.
        backButton_Index_security = new CustomButton(context);
        backButton_Index_security.init(
                new CustomButtonData(
                        "Back",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(
                                R.string.previous_page),
                        0,
                        backButton_IndexClick_security
                ),
                myHorizontalScrollView);


        // Switches only the bar, to SECURITY_SETTING_MENU with trailing argument 0, and posts no
        // message, so the displayed page is left as it was.
        securitySettingBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(getButtonList(ButtonListType.SECURITY_SETTING_MENU.ordinal()), textView, true,0);
            }
        };

        // Second entry of SECURITY_MENU, at position 1.
        securitySettingButton = new CustomButton(context);
        securitySettingButton.init(
                new CustomButtonData(
                        "SystemSetting",
                        R.drawable.securitysettingbtn_selector,
                        context.getResources().getString(
                                R.string.securitysetting),
                        0,
                        securitySettingBtnClick
                ),
                myHorizontalScrollView);

        // Posts Security_Home_Mode directly, with no confirmation step in this class.
        homeModeStartBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_Home_Mode.ordinal()).sendToTarget();
            }
        };

        homeModeStartButton = new CustomButton(context);
        homeModeStartButton.init(
                new CustomButtonData(
                        "Screen Shot",
                        R.drawable.homemodestartbtn_selector,
                        context.getResources().getString(R.string.homemodestart),
                        0,
                        homeModeStartBtnClick
                ),
                myHorizontalScrollView);

        // Posts Security_Away_Mode, mirroring homeModeStartBtnClick.
        awayModeStartBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity)mActivity).getMainUIHandler(), UIComm.FragmentID.Security_Away_Mode.ordinal()).sendToTarget();
            }
        };

        awayModeStartButton = new CustomButton(context);
        awayModeStartButton.init(
                new CustomButtonData(
                        "Photo Album",
                        R.drawable.awaymodestartbtn_selector,
                        context.getResources().getString(R.string.awaymodestart),
                        0,
                        awayModeStartBtnClick
                ),
                myHorizontalScrollView);

        // Routes through Security_Stop_Safe_Mode_Passwd_Check rather than a direct stop message,
        // so stopping goes through a password-check page.
        stopSafeModeBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_Stop_Safe_Mode_Passwd_Check.ordinal()).sendToTarget();
            }
        };

        stopSafeModeButton = new CustomButton(context);
        stopSafeModeButton.init(
                new CustomButtonData(
                        "Stop Security",
                        R.drawable.stopsafemodebtn_selector,
                        context.getResources().getString(R.string.safemodestop),
                        0,
                        stopSafeModeBtnClick
                ),
                myHorizontalScrollView);

        // Posts SecurityRecord_Query. The record screen's back button later rebuilds SECURITY_MENU
        // with trailing argument 6, and securityRecordButton is at position 6 of that list.
        securityRecordBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.SecurityRecord_Query.ordinal()).sendToTarget();
            }
        };

        securityRecordButton = new CustomButton(context);
        securityRecordButton.init(
                new CustomButtonData(
                        "Security Record",
                        R.drawable.securityrecordbtn_selector,
                        context.getResources().getString(R.string.security_record),
                        0,
                        securityRecordBtnClick
                ),
                myHorizontalScrollView);

        // Posts Security_Status with no arg1.
        securityStatusBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Security_Status.ordinal()).sendToTarget();
            }
        };

        securityStatusButton = new CustomButton(context);
        securityStatusButton.init(
                new CustomButtonData(
                        "Security Status",
                        R.drawable.securitystatusbtn_selector,
                        context.getResources().getString(R.string.security_status),
                        0,
                        securityStatusBtnClick
                ),
                myHorizontalScrollView);

        //debug button
        debugShowStatusButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity)mActivity).getMainUIHandler(), UIComm.FragmentID.DebugShowStatus.ordinal()).sendToTarget();
            }
        };

        // Reuses the monitor drawable; only the label resource tells this button apart. It is
        // added to none of the menus built by getButtonList.
        debugShowStatusButton = new CustomButton(context);
        debugShowStatusButton.init(
                new CustomButtonData(
                        "debugShowStatusButton",
                        R.drawable.monitorbtn_selector,
                        context.getResources().getString(R.string.debugShowStatus),
                        0,
                        debugShowStatusButtonClick
                ),
                myHorizontalScrollView);

        // Posts LetOutDoorCall.
        debugCallButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity)mActivity).getMainUIHandler(), UIComm.FragmentID.LetOutDoorCall.ordinal()).sendToTarget();
            }
        };

        debugCallButton = new CustomButton(context);
        debugCallButton.init(
                new CustomButtonData(
                        "debugCallButton",
                        R.drawable.monitorbtn_selector,
                        context.getResources().getString(R.string.debugCall),
                        0,
                        debugCallButtonClick
                ),
                myHorizontalScrollView);

        // This guard checks CPMSFail alone, so a pending password reset does not block it. It
        // posts Security_QRCode and then SecurityQRC_GetDevice in that order, so the page message
        // is handled before the device request.
        QRCodeSecurityBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!MySettings.sharedInstance().getBoolean("CPMSFail")){
                    Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Security_QRCode.ordinal()).sendToTarget();
                    Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.SecurityQRC_GetDevice.ordinal()).sendToTarget();
                }
            }
        };

        // Labelled with the literal "QR Code" instead of a resource. It is the last entry of
        // SECURITY_MENU and appears only when MyMenuSettings enables it.
        QRCodeSecurityButton = new CustomButton(context);
        QRCodeSecurityButton.init(
                new CustomButtonData(
                        "QRC Security",
                        R.drawable.qrcodescanbtn_selector,
                        "QR Code",
                        0,
                        QRCodeSecurityBtnClick
                ),
                myHorizontalScrollView);

        // Back to the index with arg1 from getOrdinal for settingButton in INDEX_MENU.
        backButton_IndexClick_setting= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Home_Button_Index.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.INDEX_MENU, ButtonType.settingButton);
                msg.sendToTarget();
            }
        };

        // First entry of SETTING_MENU.
        backButton_Index_setting = new CustomButton(context);
        backButton_Index_setting.init(
                new CustomButtonData(
                        resources
                                .getString(R.string.previous_page),
                        R.drawable.backbtn_selector,
                        context.getResources().getString(R.string.previous_page),
                        0, backButton_IndexClick_setting
                ),
                myHorizontalScrollView);



        // Posts EngineerSettings. This button does not appear in any list returned by
        // getButtonList.
        engineerSettingsButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity)mActivity).getMainUIHandler(), UIComm.FragmentID.EngineerSettings.ordinal()).sendToTarget();
            }
        };


        engineerSettingButton = new CustomButton(context);
        engineerSettingButton.init(
                new CustomButtonData(
                        "EngineerSetting",
                        R.drawable.engineeringbtn_selector,
                        context.getResources().getString(R.string.engineering),
                        0,
                        engineerSettingsButtonClick
                ),
                myHorizontalScrollView);


        // Posts RestoreSettings with no arg1.
        restoreSettingsButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity)mActivity).getMainUIHandler(), UIComm.FragmentID.RestoreSettings.ordinal()).sendToTarget();
            }
        };

        restoreSettingButton = new CustomButton(context);
        restoreSettingButton.init(
                new CustomButtonData(
                        "RestoreSetting",
                        R.drawable.restorebtn_selector,
                        context.getResources().getString(R.string.restore),
                        0,
                        restoreSettingsButtonClick
                ),
                myHorizontalScrollView);

        scanQRCodeBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity)mActivity).getMainUIHandler(), UIComm.FragmentID.RestoreSettings.ordinal()).sendToTarget();
            }
        };
        // Second entry of SETTING_MENU.
        scanQRCodeButton = new CustomButton(context);
        scanQRCodeButton.init(
                new CustomButtonData(
                        "RestoreSetting",
                        R.drawable.qrcodescanbtn_selector,
                        context.getResources().getString(R.string.restore),
                        0,
                        scanQRCodeBtnClick
                ),
                myHorizontalScrollView);

        // CPMSNeedResetPWD is read once here and picks one of two behaviours for the same field.
        // When set, the button opens CPMS_ChangePassword with the change-password drawable and
        // label; otherwise it opens CPMS_Relogin with the relogin ones. SETTING_MENU shows
        // whichever was chosen, and a later flag change does not swap it.
        if(MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")){
            changePasswdBtnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.CPMS_ChangePassword.ordinal()).sendToTarget();
                }
            };
            changePasswdButton = new CustomButton(context);
            changePasswdButton.init(
                    new CustomButtonData(
                            "ChangePasswordSetting",
                            R.drawable.changepwbtn_selector,
                            context.getResources().getString(R.string.change_password),
                            0,
                            changePasswdBtnClick
                    ),
                    myHorizontalScrollView);
        }else{
            changePasswdBtnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.CPMS_Relogin.ordinal()).sendToTarget();
                }
            };
            changePasswdButton = new CustomButton(context);
            changePasswdButton.init(
                    new CustomButtonData(
                            "RestoreSetting",
                            R.drawable.reloginbtn_selector,
                            context.getResources().getString(R.string.relogin),
                            0,
                            changePasswdBtnClick
                    ),
                    myHorizontalScrollView);
        }


        // Back to the index with arg1 from getOrdinal for communityPortalButton in INDEX_MENU.
        backButton_IndexClick_community= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Home_Button_Index.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.INDEX_MENU, ButtonType.communityPortalButton);
                msg.sendToTarget();
            }
        };

        // Sole entry of COMMUNITY_MENU.
        backButton_Index_community = new CustomButton(context);
        backButton_Index_community.init(
                new CustomButtonData(
                        resources
                                .getString(R.string.previous_page),
                        R.drawable.backbtn_selector,
                        context.getResources().getString(R.string.previous_page),
                        0, backButton_IndexClick_community
                ),
                myHorizontalScrollView);

        // Runs without the CPMS guard. It clears offlineNewMessageInfo and raises
        // NeedRefreshButton before queuing Home_Button_Index, so both flags are already written
        // when the handler processes the message.
        backButton_IndexClick_message= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //refresh button list
                if(MySettings.sharedInstance().getBoolean("offlineNewMessageInfo")){
                    MySettings.sharedInstance().putBoolean("offlineNewMessageInfo", false);
                    MySettings.sharedInstance().putBoolean("NeedRefreshButton", true);
                }

                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Home_Button_Index.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.INDEX_MENU, ButtonType.messageButton);
                msg.sendToTarget();
            }
        };

        // Sole entry of MESSAGE_MENU.
        backButton_Index_message = new CustomButton(context);
        backButton_Index_message.init(
                new CustomButtonData(
                        resources
                                .getString(R.string.previous_page),
                        R.drawable.backbtn_selector,
                        context.getResources().getString(R.string.previous_page),
                        0,backButton_IndexClick_message
                ),
                myHorizontalScrollView);


        // Reuses callMenuBtnClick instead of a listener of its own. Going back from PHONEBOOK_MENU
        // therefore rebuilds CALL_MENU with trailing argument 2 and posts nothing.
        backButton_CallMenu = new CustomButton(context);
        backButton_CallMenu.init(
                new CustomButtonData(
                        "Back",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(
                                R.string.previous_page),
                        0, callMenuBtnClick
                ),
                myHorizontalScrollView);

        // Posts the Search page. The button is built but added to no menu by getButtonList.
        searchBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Search.ordinal()).sendToTarget();
            }
        };

        searchButton = new CustomButton(context);
        searchButton.init(
                new CustomButtonData(
                        "Floor Search",
                        R.drawable.addresssearch_selector,
                        context.getResources().getString(
                                R.string.search),
                        0,
                        searchBtnClick
                ),
                myHorizontalScrollView);

        // Rebuilds MONITOR_MENU with trailing argument 0 before posting Monitor, so the bar is
        // already swapped when the page message runs. monitorBtnClick, by contrast, only posts the
        // message.
        backButton_MonitorClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(
                        getButtonList(ButtonListType.MONITOR_MENU.ordinal()),
                        textView, true,0);
                Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Monitor.ordinal());
                msg.sendToTarget();
            }
        };

        // Sole entry of ALBUM_MENU.
        backButton_Monitor = new CustomButton(context);
        backButton_Monitor.init(
                new CustomButtonData("Back", R.drawable.backbtn_selector,
                        context.getResources().getString(
                                R.string.previous_page),
                        0,
                        backButton_MonitorClick
                ),
                myHorizontalScrollView);


        // Posts Security with arg1 1. The index security button posts the same page with arg1 0,
        // so arg1 separates entering from the index from coming back from a sub-menu.
        backButton_SecurityClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Security.ordinal());
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        };

        // First entry of SECURITY_SETTING_MENU.
        backButton_SecurityMenu = new CustomButton(context);
        backButton_SecurityMenu.init(
                new CustomButtonData(
                        "Back",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(
                                R.string.previous_page),
                        0, backButton_SecurityClick
                ),
                myHorizontalScrollView);


        // Rebuilds SECURITY_MENU with trailing argument 1, which is securitySettingButton's
        // position in that list, then posts SecuritySetting_Alarm. The bar change happens
        // synchronously; the page change waits for the handler.
        securityDelaySettingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(
                        getButtonList(ButtonListType.SECURITY_MENU.ordinal()),
                        textView, true,1);
                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.SecuritySetting_Alarm.ordinal()).sendToTarget();
            }
        };

        // Last entry of SECURITY_SETTING_MENU. It reuses the security-setting drawable with its
        // own delay-time label.
        securityDelaySettingButton = new CustomButton(context);
        securityDelaySettingButton.init(
                new CustomButtonData(
                        "Delay Setting",
                        R.drawable.securitysettingbtn_selector,
                        context.getResources().getString(
                                R.string.delay_time_setting),
                        0, securityDelaySettingClick
                ),
                myHorizontalScrollView);


        // Always queues Security and then Button_Refresh_Security_AwayMode. Security_No_Save_Alert
        // is added third only when the modified flag is true. The flag is read but not cleared
        // here; awayModeSettingClick resets it the next time that page is opened.
        backButton_AwaySettingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security.ordinal()).sendToTarget();
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Button_Refresh_Security_AwayMode.ordinal()).sendToTarget();

                if(MySettings.sharedInstance().getBoolean("modified")){
                    Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_No_Save_Alert.ordinal()).sendToTarget();
                }
            }
        };

        // First entry of AWAY_MODE_SETTING_MENU.
        backButton_SecurityMenu_AwaySetting = new CustomButton(context);
        backButton_SecurityMenu_AwaySetting.init(
                new CustomButtonData(
                        "Back",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(
                                R.string.previous_page),
                        0, backButton_AwaySettingClick
                ),
                myHorizontalScrollView);

        awayModeSettingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The modified flag is reset before the setting page is requested. Save and back
                // checks then reflect only edits made after this point; a stale true from an
                // earlier session would otherwise trigger a save or an unsaved-changes alert.
                MySettings.sharedInstance().putBoolean("modified",false);

                // The Bundle travels with the message through setData under the key settingMode.
                // homeModeSettingClick sends "Home" under the same key to the same FragmentID, so
                // the string value is the only thing that tells the two modes apart.
                Bundle mBundle = new Bundle();
                mBundle.putString("settingMode","Leave"); //setting for leave mode
                Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_DIDO_Detection.ordinal());
                msg.setData(mBundle);
                msg.sendToTarget();
            }
        };

        awayModeSettingButton = new CustomButton(context);
        awayModeSettingButton.init(
                new CustomButtonData(
                        "Away Mode Setting",
                        R.drawable.awaymodestartbtn_selector,
                        context.getResources().getString(
                                R.string.away_mode_setting),
                        0, awayModeSettingClick
                ),
                myHorizontalScrollView);


        // If modified is true, it queues Security_Save_Away_Mode_Setting and then Security,
        // leaving the bar untouched. If not, it posts Security and rebuilds SECURITY_MENU itself
        // with trailing argument 0. Example: opening the page and pressing save with no edits
        // takes the else branch.
        saveAwayModeSettingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(MySettings.sharedInstance().getBoolean("modified")){
                    Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_Save_Away_Mode_Setting.ordinal()).sendToTarget();
                    Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security.ordinal()).sendToTarget();

                }else {
                    Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security.ordinal()).sendToTarget();

                    myHorizontalScrollView.init(getButtonList(ButtonListType.SECURITY_MENU.ordinal()),textView, true,0);
                }

                // Sent on both branches, so the save toast appears even when nothing was modified
                // and no save message was queued.
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Save_Toast.ordinal()).sendToTarget();
            }
        };

        // Second entry of AWAY_MODE_SETTING_MENU.
        saveAwayModeSettingButton = new CustomButton(context);
        saveAwayModeSettingButton.init(
                new CustomButtonData(
                        "Save",
                        R.drawable.savebtn_selector,
                        context.getResources().getString(
                                R.string.save),
                        0, saveAwayModeSettingClick
                ),
                myHorizontalScrollView);


        // Discards without looking at modified. It rebuilds SECURITY_MENU at position 0, then
        // queues Security and Cancel_Toast in that order. No save message is sent, and the flag is
        // left as it is.
        cancelAwayModeSettingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(getButtonList(ButtonListType.SECURITY_MENU.ordinal()), textView, true,0);
                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Security.ordinal()).sendToTarget();
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Cancel_Toast.ordinal()).sendToTarget();
            }
        };

        // Third entry of AWAY_MODE_SETTING_MENU.
        cancelAwayModeSettingButton = new CustomButton(context);
        cancelAwayModeSettingButton.init(
                new CustomButtonData(
                        "Cancel",
                        R.drawable.cancelbtn_selector,
                        context.getResources().getString(
                                R.string.cancel),
                        0, cancelAwayModeSettingClick
                ),
                myHorizontalScrollView);


        // Home-mode counterpart of backButton_AwaySettingClick. It queues Security, then
        // Button_Refresh_Security_HomeMode, and Security_No_Save_Alert only while modified is
        // true.
        backButton_HomeSettingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security.ordinal()).sendToTarget();
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Button_Refresh_Security_HomeMode.ordinal()).sendToTarget();

                if(MySettings.sharedInstance().getBoolean("modified")){
                    Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_No_Save_Alert.ordinal()).sendToTarget();
                }
            }
        };

        // First entry of HOME_MODE_SETTING_MENU.
        backButton_SecurityMenu_HomeSetting = new CustomButton(context);
        backButton_SecurityMenu_HomeSetting.init(
                new CustomButtonData(
                        "Back",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(
                                R.string.previous_page),
                        0, backButton_HomeSettingClick
                ),
                myHorizontalScrollView);

        backButton_SecurityClick_Record = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(
                        getButtonList(ButtonListType.SECURITY_MENU.ordinal()),
                        textView, true,6);

                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Security.ordinal()).sendToTarget();
            }
        };

        homeModeSettingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cleared for the same reason as in awayModeSettingClick: save and back read this
                // flag to detect edits made on this page.
                MySettings.sharedInstance().putBoolean("modified",false);

                Bundle mBundle = new Bundle();
                mBundle.putString("settingMode","Home"); //setting for home mode
                Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_DIDO_Detection.ordinal());
                msg.setData(mBundle);
                msg.sendToTarget();

            }

        };

        // Second entry of SECURITY_SETTING_MENU. It reuses the home-mode start drawable.
        homeModeSettingButton = new CustomButton(context);
        homeModeSettingButton.init(
                new CustomButtonData(
                        "Home Mode Setting",
                        R.drawable.homemodestartbtn_selector,
                        context.getResources().getString(
                                R.string.home_mode_setting),
                        0, homeModeSettingClick
                ),
                myHorizontalScrollView);


        // Same branching as saveAwayModeSettingClick, using Security_Save_Home_Mode_Setting. It
        // also posts Save_Toast on both branches.
        saveHomeModeSettingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(MySettings.sharedInstance().getBoolean("modified")){
                    Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_Save_Home_Mode_Setting.ordinal()).sendToTarget();
                    Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security.ordinal()).sendToTarget();
                }else {
                    Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security.ordinal()).sendToTarget();

                    myHorizontalScrollView.init(getButtonList(ButtonListType.SECURITY_MENU.ordinal()), textView, true,0);
                }

                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Save_Toast.ordinal()).sendToTarget();
            }
        };

        // Second entry of HOME_MODE_SETTING_MENU.
        saveHomeModeSettingButton = new CustomButton(context);
        saveHomeModeSettingButton.init(
                new CustomButtonData(
                        "Save",
                        R.drawable.savebtn_selector,
                        context.getResources().getString(
                                R.string.save),
                        0, saveHomeModeSettingClick
                ),
                myHorizontalScrollView);

        // Home-mode mirror of cancelAwayModeSettingClick: it rebuilds SECURITY_MENU, then queues
        // Security and Cancel_Toast without any save.
        cancelHomeModeSettingClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(getButtonList(ButtonListType.SECURITY_MENU.ordinal()), textView, true,0);
                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Security.ordinal()).sendToTarget();
                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Cancel_Toast.ordinal()).sendToTarget();
            }
        };

        // Third entry of HOME_MODE_SETTING_MENU.
        cancelHomeModeSettingButton = new CustomButton(context);
        cancelHomeModeSettingButton.init(
                new CustomButtonData(
                        "Cancel",
                        R.drawable.cancelbtn_selector,
                        context.getResources().getString(
                                R.string.cancel),
                        0, cancelHomeModeSettingClick
                ),
                myHorizontalScrollView);


        // Rebuilds SECURITY_MENU with trailing argument 6 before posting Security, so the bar is
        // already switched when the page message runs.
        backButton_SecurityClick_Record = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(
                        getButtonList(ButtonListType.SECURITY_MENU.ordinal()),
                        textView, true,6);

                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Security.ordinal()).sendToTarget();
            }
        };

        // Sole entry of SECURITY_RECORD_MENU.
        backButton_SecurityMenu_Record = new CustomButton(context);
        backButton_SecurityMenu_Record.init(
                new CustomButtonData(
                        "Back",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(
                                R.string.previous_page),
                        0, backButton_SecurityClick_Record
                ),
                myHorizontalScrollView);


        saveButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        saveButton = new CustomButton(context);
        saveButton.init(
                new CustomButtonData(
                        "Save",
                        R.drawable.savebtn_selector,
                        context.getResources().getString(R.string.save),
                        0, saveButtonClick
                ),
                myHorizontalScrollView);

        cancelButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        cancelButton = new CustomButton(context);
        cancelButton.init(
                new CustomButtonData(
                        "Cancel",
                        R.drawable.cancelbtn_selector,
                        context.getResources().getString(R.string.cancel),
                        0, cancelButtonClick
                ),
                myHorizontalScrollView);

        // Rebuilds SETTING_MENU with the three-argument init, then posts Setting. It backs
        // backButton_SettingMenu, the first entry of ACCOUNT_SETTING_MENU.
        backButton_ToSettingMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHorizontalScrollView.init(
                        getButtonList(ButtonListType.SETTING_MENU
                                .ordinal()), textView, true);

                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Setting.ordinal()).sendToTarget();

            }
        };

        // Both strings come from the cached resources field rather than a fresh
        // context.getResources() call.
        backButton_SettingMenu = new CustomButton(context);
        backButton_SettingMenu.init(
                new CustomButtonData(
                        resources.getString(R.string.previous_page),
                        R.drawable.backbtn_selector,
                        resources.getString(R.string.previous_page),
                        0, backButton_ToSettingMenu
                ),
                myHorizontalScrollView);

        // Posts Save_settings. The bar is not changed here, so ACCOUNT_SETTING_MENU stays shown
        // until something else rebuilds it.
        saveSettingsButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Save_settings.ordinal()).sendToTarget();
            }
        };


        saveSettingsButton = new CustomButton(context);
        saveSettingsButton.init(
                new CustomButtonData("Save", R.drawable.savebtn_selector,
                        context.getResources().getString(R.string.save),
                        0,
                        saveSettingsButtonClick
                ),
                myHorizontalScrollView);

        // Posts the Setting page without a save message, and the bar is not rebuilt here. In
        // contrast, backButton_ToSettingMenu rebuilds SETTING_MENU before posting the same page.
        cancelSettingsButtonClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Setting.ordinal()).sendToTarget();
            }
        };


        cancelSettingsButton = new CustomButton(context);
        cancelSettingsButton.init(
                new CustomButtonData("Cancel", R.drawable.cancelbtn_selector,
                        context.getResources().getString(R.string.cancel),
                        0, cancelSettingsButtonClick
                ),
                myHorizontalScrollView);


        // Posts Security with arg1 1, the same message backButton_SecurityClick sends. Leaving the
        // QR code screen and leaving the security settings lead to the same Security request.
        backButton_IndexClick_SecurityQRCode= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Security.ordinal());
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        };


        // First entry of SECURITY_QRCODE_MENU.
        backButtonSecurityQRCode = new CustomButton(context);
        backButtonSecurityQRCode.init(new CustomButtonData("Back", R.drawable.backbtn_selector,
                        context.getResources().getString(R.string.previous_page), 0, backButton_IndexClick_SecurityQRCode),
                myHorizontalScrollView);



        // Posts Security_Add_QRCode with arg1 1. The delete listener below uses the same arg1 with
        // its own FragmentID.
        QRCodeSecurityAddBtnClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_Add_QRCode.ordinal());
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        };

        // Second entry of SECURITY_QRCODE_MENU.
        QRCodeSecurityAddButton = new CustomButton(context);
        QRCodeSecurityAddButton.init(
                new CustomButtonData("Security_QRCode_Add", R.drawable.addqrcodebtn_selector,
                        context.getResources().getString(R.string.qrcode_generate),
                        0, QRCodeSecurityAddBtnClick
                ),
                myHorizontalScrollView);


        // Posts Security_delete_QRCode with arg1 1.
        QRCodeSecurityDelBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Security_delete_QRCode.ordinal());
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        };

        // Third entry of SECURITY_QRCODE_MENU.
        QRCodeSecurityDelButton = new CustomButton(context);
        QRCodeSecurityDelButton.init(
                new CustomButtonData("Security_QRCode_Del", R.drawable.delqrcodebtn_selector,
                        context.getResources().getString(R.string.qrcode_delete),
                        0, QRCodeSecurityDelBtnClick
                ),
                myHorizontalScrollView);


        // for eHomeBox Setting
        backButton_EHomeBoxSettingBtnClick = new View.OnClickListener() {
            // Repeats eHomeBoxBtnClick exactly: Ask_EhomeBoxDevice_status, then the smart-home
            // refresh keyed by eHomeBoxButton. Backing out of either manager page therefore
            // behaves like pressing the eHomeBox button again.
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.Ask_EhomeBoxDevice_status.ordinal()).sendToTarget();
                Message msg = Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.Button_Refresh_SmartHome.ordinal());
                msg.arg1 = MyMenuSettings.sharedInstance().getOrdinal(ButtonListType.SMART_HOME_MENU, ButtonType.eHomeBoxButton);
                msg.sendToTarget();
            }
        };

        // One instance serves both SCENARIO_MANAGER_MENU and SCHEDULE_MANAGER_MENU, since both
        // lists add this same field.
        backButton_EHomeBoxSetting = new CustomButton(context);
        backButton_EHomeBoxSetting.init(
                new CustomButtonData(
                        "backButton scenario Manager",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(R.string.previous_page),
                        0,
                        backButton_EHomeBoxSettingBtnClick
                ),
                myHorizontalScrollView);

        //scenario add/edit menu
        scenarioAddBtnClick = new View.OnClickListener() {
            // Opens SceneSetting_page. It is the second entry of SCENARIO_MANAGER_MENU, after the
            // shared eHomeBox back button.
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.SceneSetting_page.ordinal()).sendToTarget();
            }
        };

        scenarioAddButton = new CustomButton(context);
        scenarioAddButton.init(
                new CustomButtonData(
                        " scenario add",
                        R.drawable.scenario_add_selector,
                        context.getResources().getString(R.string.scenario_add),
                        0,
                        scenarioAddBtnClick
                ),
                myHorizontalScrollView);

        //schedule
        scheduleAddBtnClick = new View.OnClickListener() {
            // Opens ScheduleSetting_page. It is the second entry of SCHEDULE_MANAGER_MENU.
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.ScheduleSetting_page.ordinal()).sendToTarget();
            }
        };

        scheduleAddButton = new CustomButton(context);
        scheduleAddButton.init(
                new CustomButtonData(
                        " scenario add",
                        R.drawable.scenario_add_selector,
                        context.getResources().getString(R.string.scenario_add),
                        0,
                        scheduleAddBtnClick
                ),
                myHorizontalScrollView);

        //scenario button
        backButton_backToScenarioBtnClick = new View.OnClickListener() {
            // Returns to SenarioManager_page, the same FragmentID scenarioManageBtnClick posts. It
            // adds no refresh and rebuilds no bar.
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.SenarioManager_page.ordinal()).sendToTarget();
            }
        };

        // Shared by SCENARIO_SETTING_MENU and SCENARIO_ADD_MENU as their first entry.
        backButton_backToScenario = new CustomButton(context);
        backButton_backToScenario.init(
                new CustomButtonData(
                        "backButton scenario Manager",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(R.string.previous_page),
                        0,
                        backButton_backToScenarioBtnClick
                ),
                myHorizontalScrollView);

        // Posts SceneSaveSetting with no arg1 or data.
        scenarioSaveBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.SceneSaveSetting.ordinal()).sendToTarget();
            }
        };

        scenarioSaveButton = new CustomButton(context);
        scenarioSaveButton.init(
                new CustomButtonData(
                        " scenario save",
                        R.drawable.savebtn_selector,
                        context.getResources().getString(R.string.save),
                        0,
                        scenarioSaveBtnClick
                ),
                myHorizontalScrollView);

        // Posts SceneCancel.
        scenarioCancelBtnClick= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(((MainActivity) mActivity).getMainUIHandler(), UIComm.FragmentID.SceneCancel.ordinal()).sendToTarget();
            }
        };

        scenarioCancelButton = new CustomButton(context);
        scenarioCancelButton.init(
                new CustomButtonData(
                        " scenario cancel",
                        R.drawable.cancelbtn_selector,
                        context.getResources().getString(R.string.cancel),
                        0,
                        scenarioCancelBtnClick
                ),
                myHorizontalScrollView);

        // Posts SceneDeleteSetting. Its button is in SCENARIO_SETTING_MENU but not in
        // SCENARIO_ADD_MENU.
        scenarioDeleteBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.SceneDeleteSetting.ordinal()).sendToTarget();
            }
        };

        scenarioDeleteButton = new CustomButton(context);
        scenarioDeleteButton.init(
                new CustomButtonData(
                        " scenario delete",
                        R.drawable.scenario_delete_selector,
                        context.getResources().getString(R.string.scenario_delete),
                        0,
                        scenarioDeleteBtnClick
                ),
                myHorizontalScrollView);

        //schedule button
        backButton_backToScheduleBtnClick = new View.OnClickListener() {
            // Returns to ScheduleManager_page.
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.ScheduleManager_page.ordinal()).sendToTarget();
            }
        };

        // Shared by SCHEDULE_SETTING_MENU and SCHEDULE_ADD_MENU as their first entry.
        backButton_backToSchedule = new CustomButton(context);
        backButton_backToSchedule.init(
                new CustomButtonData(
                        "backButton scenario Manager",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(R.string.previous_page),
                        0,
                        backButton_backToScheduleBtnClick
                ),
                myHorizontalScrollView);

        // Posts ScheduleSaveSetting.
        scheduleSaveBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.ScheduleSaveSetting.ordinal()).sendToTarget();
            }
        };

        scheduleSaveButton = new CustomButton(context);
        scheduleSaveButton.init(
                new CustomButtonData(
                        " scenario save",
                        R.drawable.savebtn_selector,
                        context.getResources().getString(R.string.save),
                        0,
                        scheduleSaveBtnClick
                ),
                myHorizontalScrollView);

        // Posts ScheduleManager_page directly, the same target as
        // backButton_backToScheduleBtnClick. scenarioCancelBtnClick, by contrast, has a dedicated
        // SceneCancel message.
        scheduleCancelBtnClick= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.ScheduleManager_page.ordinal()).sendToTarget();
            }
        };

        scheduleCancelButton = new CustomButton(context);
        scheduleCancelButton.init(
                new CustomButtonData(
                        " scenario cancel",
                        R.drawable.cancelbtn_selector,
                        context.getResources().getString(R.string.cancel),
                        0,
                        scheduleCancelBtnClick
                ),
                myHorizontalScrollView);

        // Posts ScheduleDeleteSetting. Its button is offered only in SCHEDULE_SETTING_MENU.
        scheduleDeleteBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain((((MainActivity) mActivity).getMainUIHandler()), UIComm.FragmentID.ScheduleDeleteSetting.ordinal()).sendToTarget();
            }
        };

        scheduleDeleteButton = new CustomButton(context);
        scheduleDeleteButton.init(
                new CustomButtonData(
                        " scenario delete",
                        R.drawable.scenario_delete_selector,
                        context.getResources().getString(R.string.scenario_delete),
                        0,
                        scheduleDeleteBtnClick
                ),
                myHorizontalScrollView);

        // Shares messageMenuBtnClick with clearButton, so both switch the bar to MESSAGE_MENU.
        weatherButton = new CustomButton(context);
        weatherButton.init(
                new CustomButtonData(
                        "Weather",
                        R.drawable.weatherbtn_selector,
                        context.getResources().getString(R.string.weather),
                        0, messageMenuBtnClick
                ),
                myHorizontalScrollView);

        // Also bound to messageMenuBtnClick; only the drawable and label differ from
        // weatherButton.
        clearButton = new CustomButton(context);
        clearButton.init(
                new CustomButtonData(
                        "Clear",
                        R.drawable.clearupbtn_selector,
                        context.getResources().getString(R.string.clean_name),
                        0, messageMenuBtnClick
                ),
                myHorizontalScrollView);

        // Bound to indexMenuBtnClick, so a click rebuilds INDEX_MENU in place and posts no
        // message.
        backButton = new CustomButton(context);
        backButton.init(
                new CustomButtonData(
                        "Back",
                        R.drawable.backbtn_selector,
                        context.getResources().getString(R.string.backmain),
                        0, indexMenuBtnClick
                ),
                myHorizontalScrollView);

    }

    /**
     * Maps the ordinal back with values()[n], so any value outside 0 to 21 throws
     * ArrayIndexOutOfBoundsException before a list exists. Each call returns a new ArrayList that
     * holds the shared button instances. The MyMenuSettings enable checks and the WHeaterAsLight
     * setting are read on every call, so the result follows the settings at the moment of the
     * call.
     */
    public ArrayList<CustomButton> getButtonList(int buttonListType) {
        // obtain which button list to show
        ArrayList<CustomButton> buttons = new ArrayList<CustomButton>();
        ButtonListType buttonListTypeE = ButtonListType.values()[buttonListType];

        // Insertion order is display order, and several listeners depend on positions in these
        // lists. Moving an add call changes which button sits at a position such as 1 or 6 in
        // SECURITY_MENU.
        switch (buttonListTypeE) {
            // Example: with securitySystemButton and monitorButton disabled and everything else
            // enabled, the list is call, message, smartHome, community, setting.
            case INDEX_MENU:
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.securitySystemButton)){
                    buttons.add(securitySystemButton);
                }
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.monitorButton)) {
                    buttons.add(monitorButton);
                }
                // callButton has no enable check, so every index list includes it.
                buttons.add(callButton);
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.messageButton)) {
                    buttons.add(messageButton);
                }
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.smartHomeButton)){
                    buttons.add(smartHomeButton);
                }
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.communityPortalButton)){
                    buttons.add(communityPortalButton);
                }
                // settingButton is added without a check, so it closes every index list. This
                // keeps settings reachable even when every optional button is disabled.
                buttons.add(settingButton);
                break;
            case MESSAGE_MENU:
                buttons.add(backButton_Index_message);
                break;
            // The order is back at 0, call record at 1 and phonebook at 2 when enabled. Position 2
            // is the trailing value callMenuBtnClick passes to init.
            case CALL_MENU:
                buttons.add(backButton_Index_call);
                buttons.add(callRecordButton);
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.phonebookButton)) {
                    buttons.add(phonebookButton);
                }
                break;
            // The change-password or relogin variant is whichever the constructor picked for
            // changePasswdButton.
            case SETTING_MENU:
                buttons.add(backButton_Index_setting);
                buttons.add(scanQRCodeButton);
                buttons.add(changePasswdButton);
                break;
            case PHONEBOOK_MENU:
                buttons.add(backButton_CallMenu);
                break;

            // Positions shift when openDoorButton is disabled. Example: with open door enabled,
            // takePhotoButton is at 2; without it, at 1.
            case MONITOR_MENU:
                buttons.add(backButton_Index_monitor);
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.openDoorButton)) {
                    buttons.add(openDoorButton);
                }
                buttons.add(takePhotoButton);
                buttons.add(reviewPhotoButton);
                break;
            case ALBUM_MENU:
                buttons.add(backButton_Monitor);
                break;
            // Seven unconditional entries fill positions 0 to 6, with securitySettingButton at 1
            // and securityRecordButton at 6. Those are the trailing values used when returning
            // from the delay setting and the record screens. QRCodeSecurityButton, when enabled,
            // follows at 7.
            case SECURITY_MENU:
                buttons.add(backButton_Index_security);
                buttons.add(securitySettingButton);
                buttons.add(homeModeStartButton);
                buttons.add(awayModeStartButton);
                buttons.add(stopSafeModeButton);
                buttons.add(securityStatusButton);
                buttons.add(securityRecordButton);
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.QRCodeSecurityButton)) {
                    buttons.add(QRCodeSecurityButton);
                }
                break;
            // Back, then home-mode setting, away-mode setting and delay setting. None of these
            // entries has an enable check.
            case SECURITY_SETTING_MENU:
                buttons.add(backButton_SecurityMenu);
                buttons.add(homeModeSettingButton);
                buttons.add(awayModeSettingButton);
                buttons.add(securityDelaySettingButton);
                break;

            // Home and away setting menus have the same shape: back, save, cancel. Each has its
            // own buttons because the listeners send mode-specific messages.
            case HOME_MODE_SETTING_MENU:
                buttons.add(backButton_SecurityMenu_HomeSetting);
                buttons.add(saveHomeModeSettingButton);
                buttons.add(cancelHomeModeSettingButton);
                break;
            case AWAY_MODE_SETTING_MENU:
                buttons.add(backButton_SecurityMenu_AwaySetting);
                buttons.add(saveAwayModeSettingButton);
                buttons.add(cancelAwayModeSettingButton);
                break;
            // The record screen offers only a way back.
            case SECURITY_RECORD_MENU:
                buttons.add(backButton_SecurityMenu_Record);
                break;

            // Back to SETTING_MENU, then save and cancel for the account page.
            case ACCOUNT_SETTING_MENU:
                buttons.add(backButton_SettingMenu);
                buttons.add(saveSettingsButton);
                buttons.add(cancelSettingsButton);
                break;
            case COMMUNITY_MENU:
                buttons.add(backButton_Index_community);
                break;
            // Back, add and delete, with no enable checks inside this screen.
            case SECURITY_QRCODE_MENU:
                buttons.add(backButtonSecurityQRCode);
                buttons.add(QRCodeSecurityAddButton);
                buttons.add(QRCodeSecurityDelButton);
                break;
            // The back button here repeats the eHomeBox request rather than going to the index.
            // The same holds in SCHEDULE_MANAGER_MENU.
            case SCENARIO_MANAGER_MENU:
                buttons.add(backButton_EHomeBoxSetting);
                buttons.add(scenarioAddButton);
                break;
            // The setting and add variants share the back, save and cancel buttons. Only the
            // setting variant adds scenarioDeleteButton.
            case SCENARIO_SETTING_MENU:
                buttons.add(backButton_backToScenario);
                buttons.add(scenarioSaveButton);
                buttons.add(scenarioCancelButton);
                buttons.add(scenarioDeleteButton);
                break;

           // Like SCENARIO_SETTING_MENU but without delete.
           case SCENARIO_ADD_MENU:
                buttons.add(backButton_backToScenario);
                buttons.add(scenarioSaveButton);
                buttons.add(scenarioCancelButton);
                break;
            // Mirrors SCENARIO_MANAGER_MENU with scheduleAddButton in place of the scenario add
            // button.
            case SCHEDULE_MANAGER_MENU:
                buttons.add(backButton_EHomeBoxSetting);
                buttons.add(scheduleAddButton);
                break;
            // Schedule counterpart of SCENARIO_SETTING_MENU, including delete.
            case SCHEDULE_SETTING_MENU:
                buttons.add(backButton_backToSchedule);
                buttons.add(scheduleSaveButton);
                buttons.add(scheduleCancelButton);
                buttons.add(scheduleDeleteButton);
                break;
            // Schedule counterpart of SCENARIO_ADD_MENU, without delete.
            case SCHEDULE_ADD_MENU:
                buttons.add(backButton_backToSchedule);
                buttons.add(scheduleSaveButton);
                buttons.add(scheduleCancelButton);
                break;
            // Enabling waterHeaterButton yields one water-heater entry, its variant chosen by
            // WHeaterAsLight. An enabled eHomeBoxButton adds three entries and excludes
            // smartTalkButton even when smart talk is enabled. Example: water heater and smart
            // talk enabled, eHomeBox off, WHeaterAsLight true gives back, waterHeaterAsLight,
            // smartTalk, then any later enabled entries.
            case SMART_HOME_MENU:
                buttons.add(backButton_Index_smarthome);
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.waterHeaterButton)) {
                    if (MySettings.sharedInstance().getBoolean("WHeaterAsLight")) {
                        buttons.add(waterHeaterAsLightButton);
                    } else {
                        buttons.add(waterHeaterButton);
                    }
                }
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.elevatorButton)){
                    buttons.add(elevatorButton);
                }
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.yaleControlButton)) {
                    buttons.add(yaleControlButton);
                }

                // The three eHomeBox-related entries are added together under one check. Disabling
                // eHomeBoxButton removes the scenario and schedule manager entries as well.
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.eHomeBoxButton)) {
                    buttons.add(eHomeBoxButton);
                    buttons.add(scenarioManageButton);
                    buttons.add(scheduleManageButton);
                }else if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.smartTalkButton)) {
                    buttons.add(smartTalkButton);
                }
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.gasControlButton)) {
                    buttons.add(gasControlButton);
                }
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.smartMeterButton)) {
                    buttons.add(smartMeterButton);
                }
                if(MyMenuSettings.sharedInstance().isEnabled(ButtonType.oneShotButton)) {
                    buttons.add(oneShotButton);
                }
                break;
            // Every ButtonListType constant has its own case above, so this branch returns an
            // empty list only for a constant added without a matching case.
            default:
                break;
        }
        return buttons;

    }

    /**
     * Identifiers passed to MyMenuSettings.isEnabled and getOrdinal. Each constant is spelled
     * exactly like the field it stands for, such as gasControlButton for the gasControlButton
     * field.
     */
    public enum ButtonType {
        weatherButton,
        communityPortalButton,
        clearButton,
        messageButton,
        callButton,
        smartHomeButton,
        securitySystemButton,
        settingButton,
        monitorButton,
        backButton,
        callRecordButton,
        contactButton,
        callFloorButton,
        callIDButton,
        blockListButton,
        backButton_Index_call,
        phonebookButton,
        backButton_CallMenu,
        searchButton,
        openDoorButton,
        takePhotoButton,
        backButton_Index_monitor,
        reviewPhotoButton,
        securitySettingButton,
        homeModeStartButton,
        awayModeStartButton,
        backButton_Monitor,
        saveButton,
        saveSettingsButton,
        cancelButton,
        cancelSettingsButton,
        backButton_SecurityMenu,
        backButton_Index_setting,
        backButton_Index_security,
        engineerSettingButton,
        restoreSettingButton,
        backButton_SettingMenu,
        backButton_Index_community,
        backButton_Index_smarthome,
        waterHeaterButton,
        waterHeaterAsLightButton,
        gasControlButton,
        stopSafeModeButton,
        backButton_Index_message,
        securityRecordButton,
        backButton_SecurityMenu_Record,
        securityDelaySettingButton,
        awayModeSettingButton,
        homeModeSettingButton,
        saveHomeModeSettingButton,
        cancelHomeModeSettingButton,
        saveAwayModeSettingButton,
        cancelAwayModeSettingButton,
        backButton_SecurityMenu_HomeSetting,
        backButton_SecurityMenu_AwaySetting,
        elevatorButton,
        oneShotButton,
        securityStatusButton,
        changePasswdButton,
        scanQRCodeButton,
        yaleControlButton,
        smartTalkButton,
        eHomeBoxButton,
        QRCodeSecurityButton,
        QRCodeSecurityAddButton,
        QRCodeSecurityDelButton,
        backButtonSecurityQRCode,
        debugShowStatusButton,
        debugCallButton,
        scenarioManageButton,
        scheduleManageButton,
        backButton_EHomeBoxSetting,

        scenarioAddButton,
        scenarioSaveButton,
        scenarioCancelButton,
        scenarioDeleteButton,
        backButton_backToScenario,

        scheduleAddButton,
        scheduleSaveButton,
        scheduleCancelButton,
        scheduleDeleteButton,
        backButton_backToSchedule,
        /**
         * Declared last, so adding it did not shift the ordinals of the earlier constants.
         */
        smartMeterButton
    }
}
