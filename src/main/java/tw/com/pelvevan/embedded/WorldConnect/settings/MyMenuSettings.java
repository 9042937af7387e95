/*
 * Builds a fixed catalogue of button menus, each an ordered list of ButtonType entries tagged with
 * a ButtonListType, and answers two questions about it: whether a button should be shown, and
 * where an item falls among the shown buttons ahead of it. The catalogue is built once, in the
 * constructor, and held by a lazily created shared instance. getOrdinal finds a menu through
 * getMenu and then walks its items in order, asking isEnabled about each. isEnabled reads feature
 * flags from MySettings on every call, so a changed flag affects the next answer without
 * rebuilding any menu.
 */
package tw.com.pelvevan.embedded.WorldConnect.settings;

import java.util.ArrayList;

import tw.com.pelvevan.embedded.WorldConnect.HorizontalScrollViewButtonListFactory.ButtonListType;
import tw.com.pelvevan.embedded.WorldConnect.HorizontalScrollViewButtonListFactory.ButtonType;

public class MyMenuSettings {
	
	/**
	 * Created on the first call to sharedInstance; every later call returns this same object, so
	 * the menus are built only once through that path.
	 */
	private static MyMenuSettings _sharedInstance;
	
	/**
	 * Drives both debug buttons in isEnabled; it starts false and no code in this class assigns it
	 * again, so those two buttons always report disabled.
	 */
	private boolean debugShowButton = false;
	
	/**
	 * Menus in insertion order; getMenu returns the first one whose type matches, and each
	 * ButtonListType is added only once here.
	 */
	private ArrayList<MyMenu> menuList;
	
	//make this singleton
	public static MyMenuSettings sharedInstance(){
		if(_sharedInstance == null){
			_sharedInstance = new MyMenuSettings();
		}
		return _sharedInstance;
	}
	
	/**
	 * The list must be created before initMenuList runs, because that method appends to it.
	 * Package-private, so classes in this package can build separate instances that bypass the
	 * shared one.
	 */
	MyMenuSettings(){
		menuList = new ArrayList<MyMenu>();
		initMenuList();
	}
	
	//init menu for list the button
	private void initMenuList(){
		
		// The order of add calls inside each menu is the order getOrdinal counts in, so moving or
		// inserting a line shifts the ordinal of every later item in that menu. For example, with
		// the debug flag false and Security and Monitor enabled, callButton in this menu gets
		// ordinal 2: securitySystem and monitor count, while both debug buttons are skipped.
		MyMenu mainMenu = new MyMenu(ButtonListType.INDEX_MENU);
		mainMenu.add(new MyMenuItem(ButtonType.securitySystemButton));
		mainMenu.add(new MyMenuItem(ButtonType.monitorButton));
		mainMenu.add(new MyMenuItem(ButtonType.debugShowStatusButton));
		mainMenu.add(new MyMenuItem(ButtonType.debugCallButton));
		mainMenu.add(new MyMenuItem(ButtonType.callButton));
		mainMenu.add(new MyMenuItem(ButtonType.messageButton));
		mainMenu.add(new MyMenuItem(ButtonType.smartHomeButton));
		mainMenu.add(new MyMenuItem(ButtonType.communityPortalButton));
		mainMenu.add(new MyMenuItem(ButtonType.settingButton));
		menuList.add(mainMenu);
		
		// Several menus hold only their back button; their enabled-item count before anything past
		// it is therefore 1, since back buttons fall to the default case and are always enabled.
		MyMenu messageMenu = new MyMenu(ButtonListType.MESSAGE_MENU);
		messageMenu.add(new MyMenuItem(ButtonType.backButton_Index_message));
		menuList.add(messageMenu);
		
		MyMenu smartHomeMenu = new MyMenu(ButtonListType.SMART_HOME_MENU);
		smartHomeMenu.add(new MyMenuItem(ButtonType.backButton_Index_smarthome));
		smartHomeMenu.add(new MyMenuItem(ButtonType.waterHeaterButton));
		smartHomeMenu.add(new MyMenuItem(ButtonType.elevatorButton));
		smartHomeMenu.add(new MyMenuItem(ButtonType.yaleControlButton));
		smartHomeMenu.add(new MyMenuItem(ButtonType.smartTalkButton));
		smartHomeMenu.add(new MyMenuItem(ButtonType.eHomeBoxButton));
		smartHomeMenu.add(new MyMenuItem(ButtonType.scenarioManageButton));
		smartHomeMenu.add(new MyMenuItem(ButtonType.scheduleManageButton));
		smartHomeMenu.add(new MyMenuItem(ButtonType.gasControlButton));
		smartHomeMenu.add(new MyMenuItem(ButtonType.smartMeterButton));
		smartHomeMenu.add(new MyMenuItem(ButtonType.oneShotButton));
		menuList.add(smartHomeMenu);
		
		MyMenu settingMenu = new MyMenu(ButtonListType.SETTING_MENU);
		settingMenu.add(new MyMenuItem(ButtonType.backButton_Index_setting));
		settingMenu.add(new MyMenuItem(ButtonType.scanQRCodeButton));
		settingMenu.add(new MyMenuItem(ButtonType.changePasswdButton));
		menuList.add(settingMenu);

		
		MyMenu callMenu = new MyMenu(ButtonListType.CALL_MENU);
		callMenu.add(new MyMenuItem(ButtonType.backButton_Index_call));
		callMenu.add(new MyMenuItem(ButtonType.callRecordButton));
		callMenu.add(new MyMenuItem(ButtonType.phonebookButton));
		menuList.add(callMenu);
		
		MyMenu phonebookMenu = new MyMenu(ButtonListType.PHONEBOOK_MENU);
		phonebookMenu.add(new MyMenuItem(ButtonType.backButton_CallMenu));
		menuList.add(phonebookMenu);
		
		MyMenu monitorMenu = new MyMenu(ButtonListType.MONITOR_MENU);
		monitorMenu.add(new MyMenuItem(ButtonType.backButton_Index_monitor));
		monitorMenu.add(new MyMenuItem(ButtonType.openDoorButton));
		monitorMenu.add(new MyMenuItem(ButtonType.takePhotoButton));
		monitorMenu.add(new MyMenuItem(ButtonType.reviewPhotoButton));
		menuList.add(monitorMenu);
		
		MyMenu ablumMenu = new MyMenu(ButtonListType.ALBUM_MENU);
		ablumMenu.add(new MyMenuItem(ButtonType.backButton_Monitor));
		menuList.add(ablumMenu);
		
		MyMenu securityMenu = new MyMenu(ButtonListType.SECURITY_MENU);
		securityMenu.add(new MyMenuItem(ButtonType.backButton_Index_security));
		securityMenu.add(new MyMenuItem(ButtonType.securitySettingButton));
		securityMenu.add(new MyMenuItem(ButtonType.homeModeStartButton));
		securityMenu.add(new MyMenuItem(ButtonType.awayModeStartButton));
		securityMenu.add(new MyMenuItem(ButtonType.stopSafeModeButton));
		securityMenu.add(new MyMenuItem(ButtonType.securityStatusButton));
		securityMenu.add(new MyMenuItem(ButtonType.securityRecordButton));
		securityMenu.add(new MyMenuItem(ButtonType.QRCodeSecurityButton));
		menuList.add(securityMenu);
		
		MyMenu securitySettingMenu = new MyMenu(ButtonListType.SECURITY_SETTING_MENU);
		securitySettingMenu.add(new MyMenuItem(ButtonType.backButton_SecurityMenu));
		securitySettingMenu.add(new MyMenuItem(ButtonType.homeModeSettingButton));
		securitySettingMenu.add(new MyMenuItem(ButtonType.awayModeSettingButton));
		menuList.add(securitySettingMenu);
		
		MyMenu homeModeSettingMenu = new MyMenu(ButtonListType.HOME_MODE_SETTING_MENU);
		homeModeSettingMenu.add(new MyMenuItem(ButtonType.backButton_SecurityMenu_HomeSetting));
		homeModeSettingMenu.add(new MyMenuItem(ButtonType.saveHomeModeSettingButton));
		homeModeSettingMenu.add(new MyMenuItem(ButtonType.cancelHomeModeSettingButton));
		menuList.add(homeModeSettingMenu);
		
		MyMenu awayModeSettingMenu = new MyMenu(ButtonListType.AWAY_MODE_SETTING_MENU);
		awayModeSettingMenu.add(new MyMenuItem(ButtonType.backButton_SecurityMenu_AwaySetting));
		awayModeSettingMenu.add(new MyMenuItem(ButtonType.saveAwayModeSettingButton));
		awayModeSettingMenu.add(new MyMenuItem(ButtonType.cancelAwayModeSettingButton));
		menuList.add(awayModeSettingMenu);
		
		MyMenu securityRecordMenu = new MyMenu(ButtonListType.SECURITY_RECORD_MENU);
		securityRecordMenu.add(new MyMenuItem(ButtonType.backButton_SecurityMenu_Record));
		menuList.add(securityRecordMenu);
		
		MyMenu accountSettingMenu = new MyMenu(ButtonListType.ACCOUNT_SETTING_MENU);
		accountSettingMenu.add(new MyMenuItem(ButtonType.backButton_SettingMenu));
		accountSettingMenu.add(new MyMenuItem(ButtonType.saveSettingsButton));
		accountSettingMenu.add(new MyMenuItem(ButtonType.cancelButton));
		menuList.add(accountSettingMenu);
		
		MyMenu communityMenu = new MyMenu(ButtonListType.COMMUNITY_MENU);
		communityMenu.add(new MyMenuItem(ButtonType.backButton_Index_community));
		menuList.add(communityMenu);

		MyMenu securityQRCodeMenu = new MyMenu(ButtonListType.SECURITY_QRCODE_MENU);
		securityQRCodeMenu.add(new MyMenuItem(ButtonType.backButtonSecurityQRCode));
		securityQRCodeMenu.add(new MyMenuItem(ButtonType.QRCodeSecurityAddButton));
		securityQRCodeMenu.add(new MyMenuItem(ButtonType.QRCodeSecurityDelButton));
		menuList.add(securityQRCodeMenu);
		
		MyMenu scenarioMamangerMenu = new MyMenu(ButtonListType.SCENARIO_MANAGER_MENU);
		// The scenario manager and all three schedule menus share backButton_EHomeBoxSetting,
		// while the scenario setting and add menus share backButton_backToScenario and the same
		// save and cancel items.
		scenarioMamangerMenu.add(new MyMenuItem(ButtonType.backButton_EHomeBoxSetting));
		scenarioMamangerMenu.add(new MyMenuItem(ButtonType.scenarioAddButton));
		menuList.add(scenarioMamangerMenu);
		
		MyMenu scenarioSettingMenu = new MyMenu(ButtonListType.SCENARIO_SETTING_MENU);
		scenarioSettingMenu.add(new MyMenuItem(ButtonType.backButton_backToScenario));
		scenarioSettingMenu.add(new MyMenuItem(ButtonType.scenarioSaveButton));
		scenarioSettingMenu.add(new MyMenuItem(ButtonType.scenarioCancelButton));
		scenarioSettingMenu.add(new MyMenuItem(ButtonType.scenarioDeleteButton));
		menuList.add(scenarioSettingMenu);
		
		MyMenu scenarioAddMenu = new MyMenu(ButtonListType.SCENARIO_ADD_MENU);
		scenarioAddMenu.add(new MyMenuItem(ButtonType.backButton_backToScenario));
		scenarioAddMenu.add(new MyMenuItem(ButtonType.scenarioSaveButton));
		scenarioAddMenu.add(new MyMenuItem(ButtonType.scenarioCancelButton));
		menuList.add(scenarioAddMenu);
		
		MyMenu scheduleMamangerMenu = new MyMenu(ButtonListType.SCHEDULE_MANAGER_MENU);
		scheduleMamangerMenu.add(new MyMenuItem(ButtonType.backButton_EHomeBoxSetting));
		scheduleMamangerMenu.add(new MyMenuItem(ButtonType.scheduleAddButton));
		menuList.add(scheduleMamangerMenu);
		
		MyMenu scheduleSettingMenu = new MyMenu(ButtonListType.SCHEDULE_SETTING_MENU);
		scheduleSettingMenu.add(new MyMenuItem(ButtonType.backButton_EHomeBoxSetting));
		scheduleSettingMenu.add(new MyMenuItem(ButtonType.scheduleSaveButton));
		scheduleSettingMenu.add(new MyMenuItem(ButtonType.scheduleCancelButton));
		scheduleSettingMenu.add(new MyMenuItem(ButtonType.scheduleDeleteButton));
		menuList.add(scheduleSettingMenu);
		
		MyMenu scheduleAddMenu = new MyMenu(ButtonListType.SCHEDULE_ADD_MENU);
		scheduleAddMenu.add(new MyMenuItem(ButtonType.backButton_EHomeBoxSetting));
		scheduleAddMenu.add(new MyMenuItem(ButtonType.scheduleSaveButton));
		scheduleAddMenu.add(new MyMenuItem(ButtonType.scheduleCancelButton));
		menuList.add(scheduleAddMenu);
		
	}
	
	/**
	 * Linear scan over every menu; returns null when no menu has the requested type, which
	 * getOrdinal turns into an ordinal of 0.
	 */
	private MyMenu getMenu(ButtonListType type){
		for(int i = 0 ; i < menuList.size() ; i++){
			if(menuList.get(i).type == type){
				return menuList.get(i);
			}
		}
		return null;
	}
	
	// position of the item among the enabled buttons that precede it in the menu
	public int getOrdinal(ButtonListType type, ButtonType item){
		MyMenu menu = getMenu(type);
		int total = 0;
		if(menu != null){
			for(int i = 0 ; i < menu.size() ; i++){
				// The break comes before the enabled check, so the item itself is never added to
				// the total.
				if(menu.get(i).type == item){
					break;
				}
				if(isEnabled(menu.get(i).type)){
					total += 1;
				}
			}
			
		}
		return total;
	}
	
	/**
	 * Maps each toggleable button to one or more MySettings flags and evaluates them fresh on each
	 * call; no result is cached.
	 */
	public boolean isEnabled(ButtonType type){
		switch(type){
		case securitySystemButton:
			return MySettings.sharedInstance().getBoolean("Security",true);
		case oneShotButton:
			return MySettings.sharedInstance().getBoolean("OneShot",true);
		// Worked cases for the expression below. With eHomeBox and WHeaterAsLight both true, the
		// first clause is false and the button is hidden. With eHomeBox true and WHeaterAsLight
		// false, it is shown whatever WaterHeater holds. With all three false, the second clause
		// fails and it is hidden.
		case waterHeaterButton:
			// hidden when shown as a light on the eHomeBox, or when no water heater source is configured
			return !(MySettings.sharedInstance().getBoolean("eHomeBox") && MySettings.sharedInstance().getBoolean("WHeaterAsLight"))
					&& (MySettings.sharedInstance().getBoolean("WaterHeater",true) || MySettings.sharedInstance().getBoolean("WHeaterAsLight") || MySettings.sharedInstance().getBoolean("eHomeBox"));
		case elevatorButton:
			return MySettings.sharedInstance().getBoolean("Elevator",true);
			
		case yaleControlButton:
			return MySettings.sharedInstance().getBoolean("Yale",false);
		case smartTalkButton:
			return MySettings.sharedInstance().getBoolean("SmartTalk",false);
		case eHomeBoxButton:
			return MySettings.sharedInstance().getBoolean("eHomeBox",false);
		case smartMeterButton:
			return MySettings.sharedInstance().getBoolean("SmartMeter",false);
		case communityPortalButton:
			return MySettings.sharedInstance().getBoolean("CPM",true);
		case messageButton:
			return MySettings.sharedInstance().getBoolean("Message",true);
		case monitorButton:
			return MySettings.sharedInstance().getBoolean("Monitor",true);
		case smartHomeButton:
			// The entry into the smart-home menu shows if either flag is on. Inside that menu,
			// eHomeBoxButton and the schedule and scenario buttons depend on eHomeBox alone. So
			// with only eHome on, the menu opens without those three.
			return MySettings.sharedInstance().getBoolean("eHome",true) || MySettings.sharedInstance().getBoolean("eHomeBox",false);
		
		case phonebookButton:
			return MySettings.sharedInstance().getBoolean("Contact",true);
			
		case openDoorButton:
			return MySettings.sharedInstance().getBoolean("MonitorOpenDoor",true);
			
		// Both debug buttons share the one field, so they are always shown or hidden together.
		case debugShowStatusButton:
			return debugShowButton;
			
		case debugCallButton:
			return debugShowButton;
			
		case QRCodeSecurityButton:
			return MySettings.sharedInstance().getBoolean("QRCodeSecurity",false);
			
		case scheduleManageButton:
			return MySettings.sharedInstance().getBoolean("eHomeBox",false);
			
		case scenarioManageButton:
			return MySettings.sharedInstance().getBoolean("eHomeBox",false);
		case gasControlButton:
				return MySettings.sharedInstance().getBoolean("GasValveCtr",false);
		// Every button without its own case counts as enabled, including all back, save, cancel
		// and delete buttons. A new ButtonType that must be switchable needs its own case here, or
		// getOrdinal will always count it.
		default:
			return true;
		}
	}
	
	/**
	 * Holds one ButtonType; the outer class reads type directly through inner-class private
	 * access. Only the one-argument constructor is called in initMenuList.
	 */
	private class MyMenuItem{
		private ButtonType type;
		private String reserved;
		
		MyMenuItem(ButtonType type){
			this.type = type;
		}
		
		public MyMenuItem(ButtonType type, String reserved) {
			this.type = type;
			this.reserved = reserved;
		}
	}
	
	/**
	 * Pairs a ButtonListType with an ordered item list; getMenu matches on type, and getOrdinal
	 * reads items by index.
	 */
	private class MyMenu{
		private ButtonListType type;
		private ArrayList<MyMenuItem> itemList;
		
		MyMenu(ButtonListType type){
			itemList = new ArrayList<MyMenuItem>();
			this.type = type;
		}
		
		public boolean add(MyMenuItem item){
			return itemList.add(item);
		}
		
		int size(){
			return itemList.size();
		}
		
		/**
		 * Index must lie in 0 to size()-1 or ArrayList throws IndexOutOfBoundsException;
		 * getOrdinal's loop bound keeps it in range.
		 */
		MyMenuItem get(int i){
			return itemList.get(i);
		}
	}
}
