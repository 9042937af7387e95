/*
 * Holds one command message exchanged as a JSON object: a flat set of public fields, a group of
 * enums whose ordinals are the integer codes used in the message, and methods that convert in both
 * directions. initSocketCommand puts the fields at their "absent" values (null, -1, or a
 * NONE/UNKNOWN constant). genJson writes a field only when it differs from that value, and
 * parseJson assigns a field only when its key is present. Both methods build keys from each Tag
 * constant's name() and encode enums by ordinal, with enumAt rejecting ordinals outside an enum's
 * range. The order of constants in each enum is therefore part of the message format, and an
 * instance reused for a second parse must be reset first.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are plain mutable records. Callers set the public fields directly and call genJson, or
 * they build an instance from received JSON with the JSONObject constructor. Apart from the enum
 * range checks in parseJson, nothing is validated.
 */
public class SocketCommand {
	
	/**
	 * Sent and read as an ordinal under the Status key. UNKNOWN (0) is the reset value and genJson
	 * leaves it out, so only ON (1), OFF (2) or STOP (3) ever appear in an outgoing message.
	 */
	public enum STATUS { 
		UNKNOWN,
		ON,
		OFF,
		STOP;
	}

	/**
	 * Carried as an ordinal under the EHomeDeviceType key. UNKNOWN (0) is the reset value and is
	 * omitted by genJson; LIGHT is 1, Curtain 2 and TV 3.
	 */
	public enum EHOMEDeviceType { 
		UNKNOWN,
		LIGHT,
		Curtain,
		TV;
	}

	// tag name is json name
	public enum Tag
	{		
		/**
		 * genJson and parseJson build every key with name(), so the key actually used is the
		 * constant's identifier, for example XmppType or SystemStaus. The quoted string goes into
		 * the name field and is returned only by toString. Renaming a constant changes the keys
		 * those two methods produce, while editing its quoted string does not.
		 */
		ACK("ACK"),
		XmppType("Xmpp Type"),
		Address("Address"),
		Comment("Comment"),
		AlertType("Alert Type"),
		AlertName("Alert Name"),
		AlertID("Alert ID"),
		AlertAck("Alert ACK"),
		CardList("CardList"),
		CardNumber("Card Number"),
		CardType("CardType"),
		Command("ComMand"),
		DataQuantity("Data Quantity"),
		DoorAction("Door Action"),
		ID("ID"),
		OldPassword("Old Password"),
		NewPassword("New Password"),
		Time("Time"),
		UpdateType("Update Type"),
		SecurityMode("Security Mode"),
		URL("URL"),
		/**
		 * parseJson reads both the URL and the url key into the single url field and checks url
		 * second, so when a message carries both, the lower-case value wins. genJson writes only
		 * the URL key.
		 */
		url("url"),
		Version("Build Version"),
		MachineType("Machine Type"),
		DelayTime("Delay Time"),
		ConfigType("Config Type"),
		ConfigValue("Config Value"),
		XmppSendMessage("Xmpp send message"),
		SystemStaus("System Status"),
		LocalIP("Local IP"),
		AudioLocalPort("AudioLocalPort"),
		VideoLocalPort("VideoLocalPort"),
		AudioStunIP("Audio stun IP"),
		VideoStunIP("Video stun IP"),
		AudioStunPort("Audio stun port"),
		VideoStunPort("Video stun port"),
		Optional("Optional"),
		Sender("Sender"),
		DiDoStatus("DiDo Status"),
		DiDoName("DiDo Name"),
		MonitoringDIDO("Monitoring DIDO"),
		TriggerDiDoID("Trigger DiDo ID"),
		ActivateSecurityDelayTime("Activate Security DelayTime"),
		SecurityAlarmDelayTime("Security Alarm DelayTime"),
		SecurityStarting("Security Starting"),
		SecurityUser("Security User"),
		DeviceList("Device List"),
		XmppID("XmppID"),
		WebAddress("Web Address"),
		ModifyDate("ModifyDate"),
		NewMessage("NewMessage"),
		Message("Message"),
		DIDODetection("DIDODetection"),
		DeviceName("DeviceName"),
		AppConfigUrl("AppConfigUrl"),
		AppConfigModifyDate("AppConfigModifyDate"),
		ContactDataUrl("ContactDataUrl"),
		ContactDataModifyDate("ContactDataModifyDate"),
		Result("Result"),
		DoorName("Door Name"),
		DoorStatus("Door Status"),
		SmartTalkStatus("SmartTalkStatus"),
		Name("Name"),
		Status("Status"),
		EHomeDeviceType("EHomeDeviceType"),
		OpenTime1("OpenTime1"),
		CloseTime1("CloseTime1"),
		OpenEnable1("OpenEnable1"),
		CloseEnable1("CloseEnable1"),
		OpenTime2("OpenTime2"),
		CloseTime2("CloseTime2"),
		OpenEnable2("OpenEnable2"),
		CloseEnable2("CloseEnable2"),
		OpenTime3("OpenTime3"),
		CloseTime3("CloseTime3"),
		OpenEnable3("OpenEnable3"),
		CloseEnable3("CloseEnable3"),
		Account("Account"),
		XmppRes("XmppRes"),
		Alias("Alias"),
		Token("Token"),
		DeviceType("DeviceType"),
		UnReadCount("UnReadCount"),
		StreamPPS("StreamPPS"),
		StreamSPS("StreamSPS"),
		SecurityDeactivateFail("SecurityDeactivateFail"),
		SecurityRemoveFail("SecurityRemoveFail"),
		AccountId("AccountId"),
		XmppResource("XmppResource"),
		QRCode("QRCode"),
		DeviceXMPPId("DeviceXMPPId"),
		Target("Target"),
		NatType("NATType"),
		Type("Type"),
		EHomeBoxStatus("EHomeBoxStatus"),
		RepeatDay("RepeatDay"),
		ScheduleID("ScheduleID"),
		ScheduleList("ScheduleList"),
		TimeStamp("TimeStamp"),
		SmartMeterAction("SmartMeterAction"),
		SmartMeterStatus("SmartMeterStatus");
		;

		/**
		 * A separate field from the inherited name() method, which is final in Enum and so cannot
		 * be replaced; the two return different strings for most constants.
		 */
		private final String name;

		private Tag(String s)
		{
			name = s;
		}
		/**
		 * Returns the quoted string rather than the identifier, so logging or concatenating a Tag
		 * shows text such as "Xmpp Type", while name() still gives "XmppType".
		 */
		public String toString()
		{
			return name;
		}
	}


	// Command data
	public enum CommandCode
	{
		/**
		 * Each constant's position is its numeric command code: genJson writes command.ordinal()
		 * and parseJson maps the number back by position. The trailing numbers in the comments
		 * mark those positions, for example ALERT is 2 and OPEN_DOOR is 17. The RESERVED and xx
		 * entries fill codes that have no name, so that later constants keep their numbers.
		 * Inserting, removing or reordering any constant shifts every code after it.
		 */
		NONE,
		REGISTER,
		ALERT,		// 2
		UNLOCK,
		UNLOCK_FAIL, // 4
		ALIVE,
		NEW_MESSAGE, // 6
		TIME,
		CARD_INDUCTION, // 8
		UPDATE_WHITELIST,
		ALERT_QUERY, // 10
		FIX_MESSAGE,
		FIX_QUERY,
		START_READ_CARD, // 13
		STOP_READ_CARD,
		ENABLE_SECURITY, // 15
		DISABLE_SECURITY,
		OPEN_DOOR, // 17
		SEND_CARD_NUMBER,
		START_MONITOR,
		RESERVED1,  // 20
		TALK_XMPP_REFRESH_CALL,
		STOP_MONITOR,
		NEW_MESSAGE_QUERY,
		PASSWD_CHANGE, // 24
		RECYCLE_CAR_ARRIVE, // 25
		DOOR_IS_OPEN,
		OTA_UPDATE, // 27
		RESET,
		GAS_VALVE_CLOSE, // 29
		GAS_VALVE_STATUS,
		WEATHER_UPDATE, // 31
		TALK_CALLOUT,
		START_TALKING, // 33
		TALK_HANG_UP,
		NEW_PICTURES_TRANSMIT, // 35
		NEW_PICTURES_NOTIFICATION, // 36
		ASK_NEW_PICTURES, // 37
		REQUEST_IP,
		ASK_DOOR_STATUS, // 39
		DOOR_STATUS_NOTIFICATION,
		BEACON_UUID_NOTIFICATION, // 41
		KEYLESS_APPROACH,
		ASK_LOG,
		CONFIG_DOOR_INTERCOM, // 44 
		TALK_XMPP_BUSY,
		ASK_SYSTEM_STATUS,
		TRANSMIT_STUN_DATA,
		TALK_CALL_ANSWERED,
		TALK_END_TALKING,
		SBOX_REGISTER, // 50
		SBOX_STATUS,
		UPDATE_DIDO_STATUS, // 52
		UPDATE_DIDO_NAME, // 53
		SECURITY_MODE,
		DIDO_TRIGGER, // 55
		TALK_CALLOUT_ACK,
		CPMS_REGISTER,
		CPMS_ALERT,
		CPMS_UNLOCK, // 59
		CPMS_UNLOCK_FAIL, // 60
		CPMS_ALIVE,
		CPMS_CHANGE_PASSWORD,
		RESERVED63,
		RESERVED64,
		RESERVED65,
		CPMS_ASK_CONTACT,
		CPMS_NEWMESSAGE, // 67
		DIDO_DETECTION,
		SECURITY_RECORD,
		RESERVED70,
		RESERVED71,
		RESERVED72,
		CPMS_GetMonitorList, // 73
		RESERVED74,
		CALL_ELEVATOR, // 75
		CPMS_ASK_DOWNLOAD_INFO,
		RESERVED77,
		RESERVED78,
		NEW_MESSAGE_INCOMING,
		SBOX_SOS,
		DDL_UNLOCK_DOOR,
		DDL_ASK_DOOR_STATUS,
		DDL_SET_DOOR_NAME,
		SET_SMART_TALK_STATUS, // 84
		GET_SMART_TALK_STATUS,
		RESERVED86,
		SET_SMART_TALK_SCHEDULE,
		SBOX_XMPP_CALLOUT, // 88
		SEND_QRCODE_TO_DOOR,
		SEND_QRCODE_TO_CPMS,
		ASK_QRCODE_FROM_CPMS,
		GAS_CTRL_MSG,		// 92
		SET_EHOMEBOX_STATUS,
		GET_EHOMEBOX_STATUS,
		RESERVED95,
		RESERVED96,
		RESERVED97,
		SET_EHOME_SCHEDULE,
		GET_EHOME_SCHEDULE,
		REGISTER_XMPP,
		UNREGISTER_XMPP, // 101
		NEW_PASSWD_CPMS,
		xx103,
		xx104,
		xx105,
		xx106,
		xx107,
		xx108,
		xx109,
		xx110,
		TALK_ENABLE_MONITOR,
		TALK_ENABLE_MONITOR_ACK, // 112
		xx113,
		xx114,
		xx115,
		xx116,
		DELETE_EHOME_SCHEDULE,
		xx118,
		xx119,
		xx120,
		xx121,
		SBOX_XMPP_CALLOUT_HANGUP, // 122
		xx123,
		xx124,
		xx125,
		xx126,
		xx127,
		TALK_CALL_FORWARDING,
		xx129,
		TALK_CALLOUT_DELAY_CALL,
		xx131,
		xx132,
		xx133,
		xx134,
		xx135,
		xx136,
		xx137,
		ASK_GASCONTROL_STATUS,
		TURN_OFF_GAS,
		xx140,
		xx141,
		xx142,
		xx143,
		xx144,
		xx145,
		xx146,
		SMART_METER_REQUEST,
		SMART_METER_RESPONSE,
		xx149,
		xx150,
		xx151,
		xx152,
		xx153,
		xx154,
		xx155,
		xx156,
		xx157,
		xx158,
		xx159,
		xx160,
		xx161,
		xx162,
		xx163,
		xx164,
		xx165,
		xx166,
		xx167,
		ONE_SHOT,
		xx169,
		xx170,
		xx171,
		xx172,
		xx173,
		xx174,
		xx175,
		xx176,
		xx177,
		xx178,
		xx179,
		xx180,
		xx181,
		xx182,
		xx183,
		xx184,
		xx185,
		xx186,
		xx187,
		xx188,
		xx189,
		xx190,
		xx191,
		xx192,
		xx193,
		xx194,
		xx195,
		xx196,
		xx197,
		xx198,
		xx199,
		/**
		 * xx200 is the last constant, at ordinal 200, so valid command codes run from 0 to 200 and
		 * parseJson rejects anything larger through enumAt.
		 */
		xx200,
		;
		
		/**
		 * Scans values() for the constant whose ordinal equals id and returns its constant name;
		 * for example, getById(17) returns "OPEN_DOOR". An id below 0 or above 200 matches nothing
		 * and the method returns null, so callers must check for null before using the result.
		 * Comparing ordinals means an out-of-range id can never raise an index exception here.
		 */
		public static String getById(int id) {
			for (CommandCode e : CommandCode.values()) {
				if (e.ordinal() == id) {
					return e.toString();
				}
			}
			return null ;
		}
	}

	// ack data
	public enum AckCode
	{
		/**
		 * Carried as the ACK integer. NONE (0) means no acknowledgement and genJson leaves it out,
		 * so a received 0 becomes NONE and is not echoed back. OK is 1, FAIL is 5 and UNKNOWN is
		 * 9, the highest accepted code.
		 */
		NONE,
		OK,
		IP_ID_INCONSISTENT,
		IP_ID_NOT_EXIST,
		IP_ID_REPEAT,
		FAIL,
		OCCUPIED,
		YES,
		NO,
		UNKNOWN,
	}
	
	public enum AlertTypeCode
	{
		/**
		 * NONE (0) is omitted by genJson. The codes run up to DDL_DOOR_FIRE at 13, so an AlertType
		 * of 14 or more makes parseJson throw.
		 */
		NONE,
		OUT_SECURITY_TRIGGER,
		IN_SECURITY_TRIGGER,
		GAS_DETECTION_TRIGGER,
		EMERGENCY_BUTTON_TRIGGER,
		THREAT_TRIGGER,
		ANTI_DISARM_TRIGGER,
		USER_DEACTIVATE_SECURITY,
		DEACTIVATE_SECURITY_PASSWORD_ERROR,
		FIRE_DETECTION_TRIGGER,
		SOS,
		DDL_DOOR_INTRUDER,
		DDL_DOOR_DAMAGE,
		DDL_DOOR_FIRE,
	}

	public enum AlertAckCode
	{
		/**
		 * Written under AlertAck only when not NONE; RECEIVED is 1 and RESPONSED is 2.
		 */
		NONE,
		RECEIVED,
		RESPONSED,
	}
	
	public enum UpdateTypeCode
	{
		/**
		 * Written under UpdateType only when not NONE: NEW is 1, DELETE 2, LIST 3 and RESET 4.
		 */
		NONE,
		NEW,
		DELETE,
		LIST,
		RESET,
	}
	
	public enum SecurityModeCode
	{
		/**
		 * Unlike most enums here, the reset value of this field is null rather than NONE, and
		 * genJson tests it for null. A securityMode set to NONE is therefore still written, as 0.
		 * LEAVE is 1 and OFF_STATUS_ALERT is 5.
		 */
		NONE,
		LEAVE, 
		LEAVE_ALERT, 
		HOME, 
		HOME_ALERT, 
		OFF_STATUS_ALERT,
	}

	public enum DoorActionCode
	{
		/**
		 * Written under DoorAction only when not NONE. SECURITY_CARD_CHANGE_MODE, at 4, is the
		 * highest code parseJson accepts.
		 */
		NONE,
		NORMAL_CARD_DOOR_OPEN,
		THREAT_CARD_DOOR_OPEN,
		WRONG_CARD_NO_ACTION,
		SECURITY_CARD_CHANGE_MODE,
	}

	public enum CardType
	{
		NONE,
		CARD_DOOR_OPEN,
		CARD_SECURITY,
		CARD_ALL_PURPOSE,
		CARD_THREAT,
		CARD_RESIDENT,
		CARD_PARKING,
		CARD_GUARD,
		CARD_TEMPORARY,
	}

	public enum MachineTypeCode
	{
		/**
		 * Each device model's code is its position, from INDOOR at 1 to D01E at 31, and NONE (0)
		 * is left out by genJson. Adding a model after D01E keeps all existing codes; inserting
		 * one earlier renumbers every model after it.
		 */
		NONE,
		INDOOR,
		DOOR,
		BUILDING,
		GUARD,
		SOYAL,
		SBOX,
		DOOR02,
		VATICS,
		CPMS,
		INDOOR102C,
		DOOR02B,
		DOOR02C,
		DOOR02A,
		EHOMEBOX,
		GUARDWITHCAM,
		DOOR05,
		INDOOR_102N,
		INDOOR_103,
		EMERGENCY_702C,
		DOORD05_MCU,
		INDOOR_703,
		DOOR02E,
		ELEVATORBOX,
		DOOR01C,
		INDOOR_105,
		INDOOR_705,
		DOORD11C_MCU,
		DOOR11C,
		BUILDING_02,
		GUARD_02,
		D01E,
	}

	public enum ConfigType
	{
		VOLUME,
	}
	
	public enum XmppTypeCode
	{
		/**
		 * GROUP is 0 and SINGLE is 1. There is no NONE entry, and genJson writes xmppType whenever
		 * it is non-null. Because initSocketCommand sets it to SINGLE, a reset command always
		 * carries XmppType 1 unless the field is set to null.
		 */
		GROUP,
		SINGLE,
	}

	public enum DeviceTypeCode
	{
		/**
		 * Ordinals are none 0, ios 1, android 2 and others 3. genJson checks this field only for
		 * null, so even none is written, as 0.
		 */
		none,
		ios,
		android,
		others,
	}

	public enum DoorStatusCode
	{		
		/**
		 * Written under DoorStatus only when not NONE: UNLOCK is 1 and LOCK is 2.
		 */
		NONE,
		UNLOCK,
		LOCK,
	}
		
	// Info data
	public CommandCode command;
	/**
	 * Each field has an "absent" value set in initSocketCommand: null for references, -1 for int
	 * and long, and NONE or UNKNOWN for most enum fields. genJson omits a field that holds that
	 * value, so -1 can never be sent for a numeric field.
	 */
	public AlertTypeCode alertType;
	public String alertName;
	public String alertID;
	public String comment;
	public AlertAckCode alertACK;
	public AckCode ack;
	public String address;
	public XmppTypeCode xmppType;
	
	/**
	 * -1 means not set. A count of 0 is still written by genJson.
	 */
	public int unReadCount;		
	
	public String cardNumber;
	public int dataQuantity;
	public DoorActionCode doorAction;
	public String id;
	public String oldPassword;
	public String newPassword;
	public String time;
	
	public UpdateTypeCode updateType;
	public SecurityModeCode securityMode;
	public String url;
	public String version;
	public MachineTypeCode machineType;
	public int delayTime;
	
	/**
	 * A plain int rather than an enum, compared only against -1, so a config type of 0 is sent and
	 * parseJson accepts any integer without a range check.
	 */
	public int configType;
	public int configValue;
	public int volume;
	
	public String xmppSendMessage;
	
	/**
	 * genJson nests this object as the value, and parseJson requires an object there;
	 * getJSONObject throws JSONException if the key holds a string or number.
	 */
	public JSONObject systemStatus;
	public String localIP;
	public int audioLocalPort;
	public int videoLocalPort;
	public String audioStunIP;
	public String videoStunIP;
	public int audioStunPort;
	public int videoStunPort;
	
	/**
	 * Uses the Boolean wrapper so that null can mean absent and stay distinct from false; genJson
	 * writes false as well as true.
	 */
	public Boolean optional;
	public String sender;
	
	public JSONObject didoStatus;
	public JSONObject didoName;
	public JSONObject monitoringDIDO;
	public String triggerDiDoID;
	
	public int activateSecurityDelayTime;
	public int securityAlarmDelayTime;
	/**
	 * Boolean wrapper for the same reason as optional: null means the key is left out, while false
	 * is written.
	 */
	public Boolean securityStarting;
	
	public JSONObject deviceList;
	public String xmppID;
	public String webAddress;
	public String modifyDate;
	public String newMessage;
	public String message;
	
	public JSONObject DIDODetection;
	
	public String deviceName;
	public String appConfigUrl;
	public String appConfigModifyDate;
	public String contactDataUrl;
	public String contactDataModifyDate;
	public String result;
	public Boolean securityDeactivateFail;
	public Boolean securityRemoveFail;
	
	public String doorname;
	public DoorStatusCode doorStatus;
	
	/**
	 * Read with getJSONArray, so the value must be a JSON array; an object or string under
	 * SmartTalkStatus makes parseJson throw.
	 */
	public JSONArray smartTalkStatus;
	
	// E-Home Box
	public String name;
	public STATUS status;
	public EHOMEDeviceType eHomeDeviceType;
	public String openTime1;
	public String closeTime1;
	/**
	 * The OpenEnable and CloseEnable ints use -1 for absent. Any other value, including 0, is
	 * written, and it is read back without range checks.
	 */
	public int openEnable1;
	public int closeEnable1;
	public String openTime2;
	public String closeTime2;
	public int openEnable2;
	public int closeEnable2;
	public String openTime3;
	public String closeTime3;
	public int openEnable3;
	public int closeEnable3;
	
	public String account;
	public String xmppRes;
	public String alias;
	public String token;
	/**
	 * Defaults to android rather than null, so genJson includes DeviceType (2) unless a caller
	 * sets this field to null.
	 */
	public DeviceTypeCode deviceType;
	
	public String streamPPS;
	public String streamSPS;
	
	public String AccountId;
	public String XmppResource;
	public String QRCode;
	public String DeviceXMPPId;
	public String target;
	
	/**
	 * Stored as a raw int under the NATType key with no range check, unlike the enum-backed
	 * fields.
	 */
	public int NATType;
	public JSONArray EHomeBoxStatus;

	public String repeatDay;
	public JSONArray scheduleID;
	public JSONArray scheduleList;

	/**
	 * genJson and parseJson carry NATType as a plain int and never consult this enum. Its ordinals
	 * run from None at 0 to Symmetric at 4.
	 */
	public enum Nat_Type {
		None,
		FullCone,
		RestrictedCone,
		PortRestrictedCone,
		Symmetric
	}
	
	/**
	 * A long, read with getLong. -1 marks it absent, so a time stamp of -1 cannot be sent.
	 */
	public long timeStamp;
	
	/**
	 * -1 means absent, so an action of 0 is still written under SmartMeterAction.
	 */
	public int SmartMeterAction;
	public JSONObject SmartMeterStatus;
	
	/**
	 * RESERVED0 and RESERVED2 hold positions so that OK has ordinal 1, FAIL 3 and BUSY 4.
	 */
	public enum DoorQRCodeAck {
		RESERVED0,
		OK,
		RESERVED2,
		FAIL,
		BUSY 
	}

	/**
	 * Puts the fields back to the values genJson treats as absent. parseJson never clears a field
	 * whose key is missing, so an instance reused for another message must go through this method
	 * first, or values from the earlier message carry over. Two defaults are not absence markers:
	 * xmppType SINGLE and deviceType android are non-null, so genJson writes them even on an
	 * otherwise untouched command.
	 */
	public void initSocketCommand() {
		ack = AckCode.NONE;
		xmppType = XmppTypeCode.SINGLE;
		address = null;
		comment = null;
		alertType = AlertTypeCode.NONE;
		alertName = null;
		alertID = null;
		alertACK = AlertAckCode.NONE;
		cardNumber = null;
		command = CommandCode.NONE;
		dataQuantity = -1;
		doorAction = DoorActionCode.NONE;
		id = null;
		oldPassword = null;
		newPassword = null;
		time = null;
		updateType = UpdateTypeCode.NONE;
		// null rather than SecurityModeCode.NONE, because genJson tests this field for null; NONE
		// here would put SecurityMode 0 into every message.
		securityMode = null;
		url = null;
		version = null;
		machineType = MachineTypeCode.NONE;
		delayTime = -1;
		configType = -1;
		configValue = -1;
		
		xmppSendMessage = null;
		
		systemStatus = null;
		localIP = null;
		audioLocalPort = -1;
		videoLocalPort = -1;
		audioStunIP = null;
		videoStunIP = null;
		audioStunPort = -1;
		videoStunPort = -1;
		
		optional = null;
		sender = null;
		
		didoStatus = null;
		didoName = null;
		monitoringDIDO = null;
		triggerDiDoID = null;
		
		activateSecurityDelayTime = -1;
		securityAlarmDelayTime = -1;
		securityStarting = null;
		
		webAddress = null;
		deviceList = null;
		xmppID = null;
		
		result = null;
		
		volume = -1;
		modifyDate = null;
		newMessage = null;
		message = null;
		
		DIDODetection = null;
		deviceName = null;
		
		appConfigUrl = null;
		appConfigModifyDate = null;
		
		contactDataUrl = null;
		contactDataModifyDate = null;
		
		securityDeactivateFail = null;
		securityRemoveFail = null;
		
		doorname = null;
		doorStatus = DoorStatusCode.NONE;
		
		smartTalkStatus=null;
		
		name = null;
		status = STATUS.UNKNOWN;
		eHomeDeviceType = EHOMEDeviceType.UNKNOWN;
		openTime1 = null;
		closeTime1 = null;
		openEnable1 = -1;
		closeEnable1 = -1;
		openTime2 = null;
		closeTime2 = null;
		openEnable2 = -1;
		closeEnable2 = -1;
		openTime3 = null;
		closeTime3 = null;
		openEnable3 = -1;
		closeEnable3 = -1;
		
		account = null;
		xmppRes = null;
		alias = null;
		token = null;
		
		deviceType = DeviceTypeCode.android;
		unReadCount = -1;
		
		streamPPS = null;
		streamSPS = null;

		AccountId = null;
		XmppResource = null;
		QRCode = null;
		DeviceXMPPId = null;
		target = null;

		NATType = -1;
		EHomeBoxStatus = null;

		repeatDay = null;
		scheduleID = null;
		scheduleList = null;
		timeStamp = -1;

		SmartMeterAction = -1;
		SmartMeterStatus = null;
		
	}

	/**
	 * Starts from the reset state, so genJson on a new instance returns an object holding only
	 * XmppType 1 and DeviceType 2.
	 */
	public SocketCommand(){
		initSocketCommand();
	}
	
	/**
	 * Resets and then parses, so keys missing from json keep their reset values. A null json
	 * leaves the reset values, because parseJson returns -1 without throwing, while a value of the
	 * wrong type or an out-of-range enum code throws JSONException out of the constructor.
	 */
	public SocketCommand(JSONObject json) throws JSONException {
		initSocketCommand();
		parseJson(json);
	}	

	/**
	 * Builds a new JSONObject from the fields that differ from their reset values, keyed by each
	 * Tag's name(), with enums stored as ordinals. For example, after the no-argument constructor,
	 * setting command = OPEN_DOOR and id = "A" yields the keys Command 17, ID "A", XmppType 1 and
	 * DeviceType 2.
	 */
	public JSONObject genJson() throws JSONException {
		// Becomes true on any put. The null return at the end therefore needs every check to fail,
		// which in turn needs xmppType and deviceType to have been set to null.
		boolean isinsert = false;
		JSONObject json = new JSONObject();
		if (ack != AckCode.NONE) {
			json.put(Tag.ACK.name(), ack.ordinal());
			isinsert = true;
		}
		if (xmppType != null) {
			json.put(Tag.XmppType.name(), xmppType.ordinal());
			isinsert = true;
		}
		if (address != null) {
			json.put(Tag.Address.name(), address);
			isinsert = true;
		}
		if (comment != null) {
			json.put(Tag.Comment.name(), comment);
			isinsert = true;
		}
		if (alertType != AlertTypeCode.NONE) {
			json.put(Tag.AlertType.name(), alertType.ordinal());
			isinsert = true;
		}
		if (alertName != null) {
			json.put(Tag.AlertName.name(), alertName);
			isinsert = true;
		}
		if (alertID != null) {
			json.put(Tag.AlertID.name(), alertID);
			isinsert = true;
		}
		if (alertACK != AlertAckCode.NONE) {
			json.put(Tag.AlertAck.name(), alertACK.ordinal());
			isinsert = true;
		}
		
		if (cardNumber != null) {
			json.put(Tag.CardNumber.name(), cardNumber);
			isinsert = true;
		}
		// The command is sent as its position in CommandCode, so OPEN_DOOR goes out as 17; NONE
		// (0) is never sent.
		if (command != CommandCode.NONE) {
			json.put(Tag.Command.name(), command.ordinal());
			isinsert = true;
		}
		if (dataQuantity != -1) {
			json.put(Tag.DataQuantity.name(), dataQuantity);
			isinsert = true;
		}
		if (doorAction != DoorActionCode.NONE) {
			json.put(Tag.DoorAction.name(), doorAction.ordinal());
			isinsert = true;
		}
		if (id != null) {
			json.put(Tag.ID.name(), id);
			isinsert = true;
		}
		if (oldPassword != null) {
			json.put(Tag.OldPassword.name(), oldPassword);
			isinsert = true;
		}
		if (newPassword != null) {
			json.put(Tag.NewPassword.name(), newPassword);
			isinsert = true;
		}
		if (time != null) {
			json.put(Tag.Time.name(), time);
			isinsert = true;
		}
		if (updateType != UpdateTypeCode.NONE) {
			json.put(Tag.UpdateType.name(), updateType.ordinal());
			isinsert = true;
		}
		// The only enum tested for null rather than for a NONE constant, so SecurityModeCode.NONE
		// is written as 0.
		if (securityMode != null) {
			json.put(Tag.SecurityMode.name(), securityMode.ordinal());
			isinsert = true;
		}
		// Only the upper-case URL key is written, although parseJson also accepts url.
		if (url != null) {
			json.put(Tag.URL.name(), url);
			isinsert = true;
		}
		if (version != null) {
			json.put(Tag.Version.name(), version);
			isinsert = true;
		}
		if (machineType != MachineTypeCode.NONE) {
			json.put(Tag.MachineType.name(), machineType.ordinal());
			isinsert = true;
		}
		if (delayTime != -1) {
			json.put(Tag.DelayTime.name(), delayTime);
			isinsert = true;
		}
		if (configType != -1) {
			json.put(Tag.ConfigType.name(), configType);
			isinsert = true;
		}
		if (configValue != -1) {
			json.put(Tag.ConfigValue.name(), configValue);
			isinsert = true;
		}
		
		if (xmppSendMessage != null) {
			json.put(Tag.XmppSendMessage.name(), xmppSendMessage);
			isinsert = true;
		}
		
		if (systemStatus != null) {
			// The key is the constant's identifier SystemStaus, matching what parseJson reads.
			json.put(Tag.SystemStaus.name(), systemStatus);
			isinsert = true;
		}
		if (localIP != null) {
			json.put(Tag.LocalIP.name(), localIP);
			isinsert = true;
		}
		if (audioLocalPort != -1) {
			json.put(Tag.AudioLocalPort.name(), audioLocalPort);
			isinsert = true;
		}
		if (videoLocalPort != -1) {
			json.put(Tag.VideoLocalPort.name(), videoLocalPort);
			isinsert = true;
		}
		if (audioStunIP != null) {
			json.put(Tag.AudioStunIP.name(), audioStunIP);
			isinsert = true;
		}
		if (videoStunIP != null) {
			json.put(Tag.VideoStunIP.name(), videoStunIP);
			isinsert = true;
		}
		if (audioStunPort != -1) {
			json.put(Tag.AudioStunPort.name(), audioStunPort);
			isinsert = true;
		}
		if (videoStunPort != -1) {
			json.put(Tag.VideoStunPort.name(), videoStunPort);
			isinsert = true;
		}
		if (optional != null) {
			// The Boolean is written as a JSON true or false; a null field is skipped.
			json.put(Tag.Optional.name(), optional);
			isinsert = true;
		}
		if (sender != null) {
			json.put(Tag.Sender.name(), sender);
			isinsert = true;
		}
		if (didoStatus != null) {
			json.put(Tag.DiDoStatus.name(), didoStatus);
			isinsert = true;			
		}
		if (didoName != null) {
			json.put(Tag.DiDoName.name(), didoName);
			isinsert = true;			
		}	
		if (monitoringDIDO != null) {
			json.put(Tag.MonitoringDIDO.name(), monitoringDIDO);
			isinsert = true;			
		}
		if (triggerDiDoID != null) {
			json.put(Tag.TriggerDiDoID.name(), triggerDiDoID);
			isinsert = true;			
		}	
		if (activateSecurityDelayTime != -1) {
			json.put(Tag.ActivateSecurityDelayTime.name(), activateSecurityDelayTime);
			isinsert = true;
		}
		if (securityAlarmDelayTime != -1) {
			json.put(Tag.SecurityAlarmDelayTime.name(), securityAlarmDelayTime);
			isinsert = true;
		}
		if (securityStarting != null) {
			json.put(Tag.SecurityStarting.name(), securityStarting);
			isinsert = true;
		}
		if (deviceList != null) {
			json.put(Tag.DeviceList.name(), deviceList);
			isinsert = true;
		}
		if (xmppID != null) {
			json.put(Tag.XmppID.name(), xmppID);
			isinsert = true;
		}
		if (webAddress != null) {
			json.put(Tag.WebAddress.name(), webAddress);
			isinsert = true;
		}
		if (modifyDate != null) {
			json.put(Tag.ModifyDate.name(), modifyDate);
			isinsert = true;
		}
		if (newMessage != null) {
			json.put(Tag.NewMessage.name(), newMessage);
			isinsert = true;
		}
		if (message != null) {
			json.put(Tag.Message.name(), message);
			isinsert = true;
		}
		if (DIDODetection != null) {
			json.put(Tag.DIDODetection.name(), DIDODetection);
			isinsert = true;
		}
		if (deviceName != null) {
			json.put(Tag.DeviceName.name(), deviceName);
			isinsert = true;
		}
		if (appConfigUrl != null) {
			json.put(Tag.AppConfigUrl.name(), appConfigUrl);
			isinsert = true;
		}
		if (appConfigModifyDate != null) {
			json.put(Tag.AppConfigModifyDate.name(), appConfigModifyDate);
			isinsert = true;
		}
		if (contactDataUrl != null) {
			json.put(Tag.ContactDataUrl.name(), contactDataUrl);
			isinsert = true;
		}
		if (contactDataModifyDate != null) {
			json.put(Tag.ContactDataModifyDate.name(), contactDataModifyDate);
			isinsert = true;
		}
		if (result != null) {
			json.put(Tag.Result.name(), result);
			isinsert = true;
		}
		if (securityDeactivateFail != null) {
			json.put(Tag.SecurityDeactivateFail.name(), securityDeactivateFail);
			isinsert = true;
		}
		if (securityRemoveFail != null) {
			json.put(Tag.SecurityRemoveFail.name(), securityRemoveFail);
			isinsert = true;
		}
		if (doorname != null) {
			json.put(Tag.DoorName.name(), doorname);
			isinsert = true;
		}
		if (doorStatus != DoorStatusCode.NONE) {
			json.put(Tag.DoorStatus.name(), doorStatus.ordinal());
			isinsert = true;
		}
		if (smartTalkStatus != null) {
			json.put(Tag.SmartTalkStatus.name(), smartTalkStatus);
			isinsert = true;
		}		
		if (name != null) {
			json.put(Tag.Name.name(), name);
			isinsert = true;
		}
		// UNKNOWN is the skipped value here, while the E-Home fields use -1 and null for their int
		// and string parts.
		if (status != STATUS.UNKNOWN) {
			json.put(Tag.Status.name(), status.ordinal());
			isinsert = true;
		}
		if (eHomeDeviceType != EHOMEDeviceType.UNKNOWN) {
			json.put(Tag.EHomeDeviceType.name(), eHomeDeviceType.ordinal());
			isinsert = true;
		}
		if (openTime1 != null) {
			json.put(Tag.OpenTime1.name(), openTime1);
			isinsert = true;
		}
		if (openEnable1 != -1) {
			json.put(Tag.OpenEnable1.name(), openEnable1);
			isinsert = true;
		}
		if (closeTime1 != null) {
			json.put(Tag.CloseTime1.name(), closeTime1);
			isinsert = true;
		}
		if (closeEnable1 != -1) {
			json.put(Tag.CloseEnable1.name(), closeEnable1);
			isinsert = true;
		}
		if (openTime2 != null) {
			json.put(Tag.OpenTime2.name(), openTime2);
			isinsert = true;
		}
		if (openEnable2 != -1) {
			json.put(Tag.OpenEnable2.name(), openEnable2);
			isinsert = true;
		}
		if (closeTime2 != null) {
			json.put(Tag.CloseTime2.name(), closeTime2);
			isinsert = true;
		}
		if (closeEnable2 != -1) {
			json.put(Tag.CloseEnable2.name(), closeEnable2);
			isinsert = true;
		}
		if (openTime3 != null) {
			json.put(Tag.OpenTime3.name(), openTime3);
			isinsert = true;
		}
		if (openEnable3 != -1) {
			json.put(Tag.OpenEnable3.name(), openEnable3);
			isinsert = true;
		}
		if (closeTime3 != null) {
			json.put(Tag.CloseTime3.name(), closeTime3);
			isinsert = true;
		}
		if (closeEnable3 != -1) {
			json.put(Tag.CloseEnable3.name(), closeEnable3);
			isinsert = true;
		}
		if (account != null) {
			json.put(Tag.Account.name(), account);
			isinsert = true;
		}
		if (xmppRes != null) {
			json.put(Tag.XmppRes.name(), xmppRes);
			isinsert = true;
		}
		if (alias != null) {
			json.put(Tag.Alias.name(), alias);
			isinsert = true;
		}
		if (token != null) {
			json.put(Tag.Token.name(), token);
			isinsert = true;
		}
		// Checked only for null, so the android default and an explicit none (0) are both sent.
		if (deviceType != null) {
			json.put(Tag.DeviceType.name(), deviceType.ordinal());
			isinsert = true;
		}
		if (unReadCount != -1) {
			json.put(Tag.UnReadCount.name(), unReadCount);
			isinsert = true;
		}

		if (streamPPS != null) {
			json.put(Tag.StreamPPS.name(), streamPPS);
			isinsert = true;
		}
		
		if (streamSPS != null) {
			json.put(Tag.StreamSPS.name(), streamSPS);
			isinsert = true;
		}

		if (AccountId != null) {
			json.put(Tag.AccountId.name(), AccountId);
			isinsert = true;
		}
		
		if (XmppResource != null) {
			json.put(Tag.XmppResource.name(), XmppResource);
			isinsert = true;
		}

		if (QRCode != null) {
			json.put(Tag.QRCode.name(), QRCode);
			isinsert = true;
		}

		if (DeviceXMPPId != null) {
			json.put(Tag.DeviceXMPPId.name(), DeviceXMPPId);
			isinsert = true;
		}

		if (target != null) {
			json.put(Tag.Target.name(), target);
			isinsert = true;
		}

		// Any NAT value other than -1 is sent, with no check against Nat_Type's range.
		if (NATType != -1) {
			json.put(Tag.NatType.name(), NATType);
			isinsert = true;
		}

		if (EHomeBoxStatus != null) {
			json.put(Tag.EHomeBoxStatus.name(), EHomeBoxStatus);
			isinsert = true;
		}

		if (repeatDay != null) {
			json.put(Tag.RepeatDay.name(), repeatDay);
			isinsert = true;
		}

		if (scheduleID != null) {
			json.put(Tag.ScheduleID.name(), scheduleID);
			isinsert = true;
		}

		if (scheduleList != null) {
			json.put(Tag.ScheduleList.name(), scheduleList);
			isinsert = true;
		}

		// Stored as a long, so values beyond the int range survive the round trip through getLong
		// in parseJson.
		if (timeStamp != -1) {
			json.put(Tag.TimeStamp.name(), timeStamp);
			isinsert = true;
		}

		if (SmartMeterAction != -1) {
			json.put(Tag.SmartMeterAction.name(), SmartMeterAction);
			isinsert = true;
		}

		if (SmartMeterStatus != null) {
			json.put(Tag.SmartMeterStatus.name(), SmartMeterStatus);
			isinsert = true;
		}

		// null tells the caller that nothing was set; otherwise the filled object is returned.
		if(isinsert == true)
		{
			return json;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Maps a received ordinal back to its constant. It throws JSONException naming the value and
	 * key when index lies outside 0 to values.length - 1; for example, an AlertType of 14 fails
	 * because AlertTypeCode has 14 constants, numbered 0 to 13. This keeps parseJson's only
	 * declared exception type instead of letting an array index exception escape.
	 */
	private static <T> T enumAt(T[] values, int index, String key) throws JSONException {
		if (index < 0 || index >= values.length) {
			throw new JSONException("Value " + index + " at " + key + " is out of range");
		}
		return values[index];
	}

	/**
	 * Assigns only the fields whose key is present and leaves the others unchanged. It returns -1
	 * for null input and 0 otherwise. Values are read with the org.json getters, which throw
	 * JSONException when a value cannot be converted. Because fields are assigned in sequence, a
	 * failure partway through leaves the earlier fields already changed.
	 */
	public int parseJson(JSONObject json) throws JSONException {
		if (json == null) return -1;
		
		if (json.has(Tag.ACK.name())) {
			// An ACK of 0 becomes NONE, so a command parsed and regenerated drops the ACK key.
			ack = enumAt(AckCode.values(), json.getInt(Tag.ACK.name()), Tag.ACK.name());
		}
		if (json.has(Tag.XmppType.name())) {
			xmppType = enumAt(XmppTypeCode.values(), json.getInt(Tag.XmppType.name()), Tag.XmppType.name());
		}
		if (json.has(Tag.Address.name())) {
			address = json.getString(Tag.Address.name());
			
		}
		if (json.has(Tag.Comment.name())) {
			comment = json.getString(Tag.Comment.name());
		}
		if (json.has(Tag.AlertType.name())) {
			alertType = enumAt(AlertTypeCode.values(), json.getInt(Tag.AlertType.name()), Tag.AlertType.name());
		}
		if (json.has(Tag.AlertName.name())) {
			alertName = json.getString(Tag.AlertName.name());
		}
		if (json.has(Tag.AlertID.name())) {
			alertID = json.getString(Tag.AlertID.name());
		}
		if (json.has(Tag.AlertAck.name())) {
			alertACK = enumAt(AlertAckCode.values(), json.getInt(Tag.AlertAck.name()), Tag.AlertAck.name());
		}
		if (json.has(Tag.CardNumber.name())) {
			cardNumber = json.getString(Tag.CardNumber.name());
		}
		if (json.has(Tag.Command.name())) {
			// Codes 0 to 200 map to CommandCode constants, including the RESERVED and xx
			// placeholders; anything else throws.
			command = enumAt(CommandCode.values(), json.getInt(Tag.Command.name()), Tag.Command.name());
		}
		if (json.has(Tag.DataQuantity.name())) {
			// dataQuantity and the other plain int fields take the value as given; a received -1
			// reads as absent to genJson.
			dataQuantity = json.getInt(Tag.DataQuantity.name());
		}
		if (json.has(Tag.DoorAction.name())) {
			doorAction = enumAt(DoorActionCode.values(), json.getInt(Tag.DoorAction.name()), Tag.DoorAction.name());
		}
		if (json.has(Tag.ID.name())) {
			id = json.getString(Tag.ID.name());
		}
		if (json.has(Tag.OldPassword.name())) {
			oldPassword = json.getString(Tag.OldPassword.name());
		}
		if (json.has(Tag.NewPassword.name())) {
			newPassword = json.getString(Tag.NewPassword.name());
		}
		if (json.has(Tag.Time.name())) {
			time = json.getString(Tag.Time.name());
		}
		if (json.has(Tag.UpdateType.name())) {
			updateType = enumAt(UpdateTypeCode.values(), json.getInt(Tag.UpdateType.name()), Tag.UpdateType.name());
		}
		if (json.has(Tag.SecurityMode.name())) {
			// A received 0 becomes SecurityModeCode.NONE, which genJson still writes back, unlike
			// the other enums.
			securityMode = enumAt(SecurityModeCode.values(), json.getInt(Tag.SecurityMode.name()), Tag.SecurityMode.name());
		}
		if (json.has(Tag.URL.name())) {
			url = json.getString(Tag.URL.name());
		}
		// Read after URL, so when both keys are present this value replaces the one just read.
		if (json.has(Tag.url.name())) {
			url = json.getString(Tag.url.name());
		}
		if (json.has(Tag.Version.name())) {
			version = json.getString(Tag.Version.name());
		}
		if (json.has(Tag.MachineType.name())) {
			machineType = enumAt(MachineTypeCode.values(), json.getInt(Tag.MachineType.name()), Tag.MachineType.name());
		}
		if (json.has(Tag.DelayTime.name())) {
			delayTime = json.getInt(Tag.DelayTime.name());
		}
		
		
		if (json.has(Tag.ConfigType.name())) {
			configType = json.getInt(Tag.ConfigType.name());
		}
		
		if (json.has(Tag.ConfigValue.name())) {
			configValue = json.getInt(Tag.ConfigValue.name());
		}
		
		if (json.has(Tag.XmppSendMessage.name())) {
			xmppSendMessage = json.getString(Tag.XmppSendMessage.name());
		}
		
		if (json.has(Tag.SystemStaus.name())) {
			// getJSONObject requires a nested object; any other value type throws.
			systemStatus = json.getJSONObject(Tag.SystemStaus.name());
		}
		
		if (json.has(Tag.LocalIP.name())) {
			localIP = json.getString(Tag.LocalIP.name());
		}		
		
		if (json.has(Tag.AudioLocalPort.name())) {
			audioLocalPort = json.getInt(Tag.AudioLocalPort.name());
		}
		
		if (json.has(Tag.VideoLocalPort.name())) {
			videoLocalPort = json.getInt(Tag.VideoLocalPort.name());
		}
		
		if (json.has(Tag.AudioStunIP.name())) {
			audioStunIP = json.getString(Tag.AudioStunIP.name());
		}
		
		if (json.has(Tag.AudioStunPort.name())) {
			audioStunPort = json.getInt(Tag.AudioStunPort.name());
		}		
		
		if (json.has(Tag.VideoStunIP.name())) {
			videoStunIP = json.getString(Tag.VideoStunIP.name());
		}
		
		if (json.has(Tag.VideoStunPort.name())) {
			videoStunPort = json.getInt(Tag.VideoStunPort.name());
		}	
		
		if (json.has(Tag.Optional.name())) {
			// getBoolean reads the value into the Boolean wrapper, so an explicit false is kept
			// and remains distinct from absent.
			optional = json.getBoolean(Tag.Optional.name());
		}		
		
		if (json.has(Tag.Sender.name())) {
			sender = json.getString(Tag.Sender.name());
		}	
		
		if (json.has(Tag.DiDoStatus.name())) {
			didoStatus = json.getJSONObject(Tag.DiDoStatus.name());
		}			
		
		if (json.has(Tag.DiDoName.name())) {
			didoName = json.getJSONObject(Tag.DiDoName.name());
		}
		
		if (json.has(Tag.MonitoringDIDO.name())) {
			monitoringDIDO = json.getJSONObject(Tag.MonitoringDIDO.name());
		}
		
		if (json.has(Tag.TriggerDiDoID.name())) {
			triggerDiDoID = json.getString(Tag.TriggerDiDoID.name());
		}
		
		if (json.has(Tag.ActivateSecurityDelayTime.name())) {
			activateSecurityDelayTime = json.getInt(Tag.ActivateSecurityDelayTime.name());
		}
		
		if (json.has(Tag.SecurityAlarmDelayTime.name())) {
			securityAlarmDelayTime = json.getInt(Tag.SecurityAlarmDelayTime.name());
		}
		
		if (json.has(Tag.SecurityStarting.name())) {
			securityStarting = json.getBoolean(Tag.SecurityStarting.name());
		}
		
		if (json.has(Tag.DeviceList.name())) {
			deviceList = json.getJSONObject(Tag.DeviceList.name());
		}
		
		if (json.has(Tag.XmppID.name())) {
			xmppID = json.getString(Tag.XmppID.name());
		}
		
		if (json.has(Tag.WebAddress.name())) {
			webAddress = json.getString(Tag.WebAddress.name());
		}
		
		if (json.has(Tag.ModifyDate.name())) {
			modifyDate = json.getString(Tag.ModifyDate.name());
		}
		
		if (json.has(Tag.NewMessage.name())) {
			newMessage = json.getString(Tag.NewMessage.name());
		}		
		
		if (json.has(Tag.Message.name())) {
			message = json.getString(Tag.Message.name());
		}		
		
		if (json.has(Tag.DIDODetection.name())) {
			DIDODetection = json.getJSONObject(Tag.DIDODetection.name());
		}
		
		if (json.has(Tag.DeviceName.name())) {
			deviceName = json.getString(Tag.DeviceName.name());
		}
		
		if (json.has(Tag.AppConfigUrl.name())) {
			appConfigUrl = json.getString(Tag.AppConfigUrl.name());
		}
		
		if (json.has(Tag.AppConfigModifyDate.name())) {
			appConfigModifyDate = json.getString(Tag.AppConfigModifyDate.name());
		}
		
		if (json.has(Tag.ContactDataUrl.name())) {
			contactDataUrl = json.getString(Tag.ContactDataUrl.name());
		}
		
		if (json.has(Tag.ContactDataModifyDate.name())) {
			contactDataModifyDate = json.getString(Tag.ContactDataModifyDate.name());
		}
		
		if (json.has(Tag.Result.name())) {
			result = json.getString(Tag.Result.name());
		}	
		
		if (json.has(Tag.SecurityDeactivateFail.name())) {
			securityDeactivateFail = json.getBoolean(Tag.SecurityDeactivateFail.name());
		}	
		
		if (json.has(Tag.SecurityRemoveFail.name())) {
			securityRemoveFail = json.getBoolean(Tag.SecurityRemoveFail.name());
		}	
		
		if (json.has(Tag.DoorName.name())) {
			doorname = json.getString(Tag.DoorName.name());
		}
		
		if (json.has(Tag.DoorStatus.name())) {
			doorStatus = enumAt(DoorStatusCode.values(), json.getInt(Tag.DoorStatus.name()), Tag.DoorStatus.name());
		}
		
		if (json.has(Tag.SmartTalkStatus.name())) {
			// getJSONArray requires an array value; any other value type throws.
			smartTalkStatus = json.getJSONArray(Tag.SmartTalkStatus.name());
		}
		
		if (json.has(Tag.Name.name())) {
			name = json.getString(Tag.Name.name());
		}
		
		if (json.has(Tag.Status.name())) {
			// STATUS has four constants, so only 0 to 3 are accepted.
			status = enumAt(STATUS.values(), json.getInt(Tag.Status.name()), Tag.Status.name());
		}
		
		if (json.has(Tag.EHomeDeviceType.name())) {
			eHomeDeviceType = enumAt(EHOMEDeviceType.values(), json.getInt(Tag.EHomeDeviceType.name()), Tag.EHomeDeviceType.name());
		}
		
		if (json.has(Tag.OpenTime1.name())) {
			openTime1 = json.getString(Tag.OpenTime1.name());
		}
		
		if (json.has(Tag.OpenEnable1.name())) {
			openEnable1 = json.getInt(Tag.OpenEnable1.name());
		}
		
		if (json.has(Tag.CloseTime1.name())) {
			closeTime1 = json.getString(Tag.CloseTime1.name());
		}
		
		if (json.has(Tag.CloseEnable1.name())) {
			closeEnable1 = json.getInt(Tag.CloseEnable1.name());
		}
		
		if (json.has(Tag.OpenTime2.name())) {
			openTime2 = json.getString(Tag.OpenTime2.name());
		}
		
		if (json.has(Tag.OpenEnable2.name())) {
			openEnable2 = json.getInt(Tag.OpenEnable2.name());
		}
		
		if (json.has(Tag.CloseTime2.name())) {
			closeTime2 = json.getString(Tag.CloseTime2.name());
		}
		
		if (json.has(Tag.CloseEnable2.name())) {
			closeEnable2 = json.getInt(Tag.CloseEnable2.name());
		}
		
		if (json.has(Tag.OpenTime3.name())) {
			openTime3 = json.getString(Tag.OpenTime3.name());
		}
		
		if (json.has(Tag.OpenEnable3.name())) {
			openEnable3 = json.getInt(Tag.OpenEnable3.name());
		}
		
		if (json.has(Tag.CloseTime3.name())) {
			closeTime3 = json.getString(Tag.CloseTime3.name());
		}
		
		if (json.has(Tag.CloseEnable3.name())) {
			closeEnable3 = json.getInt(Tag.CloseEnable3.name());
		}
		
		if (json.has(Tag.Account.name())) {
			account = json.getString(Tag.Account.name());
		}
		
		if (json.has(Tag.XmppRes.name())) {
			xmppRes = json.getString(Tag.XmppRes.name());
		}
		
		if (json.has(Tag.Token.name())) {
			token = json.getString(Tag.Token.name());
		}
		
		if (json.has(Tag.Alias.name())) {
			alias = json.getString(Tag.Alias.name());
		}
		
		if (json.has(Tag.DeviceType.name())) {
			// An explicit DeviceType replaces the android default; codes above 3 throw.
			deviceType = enumAt(DeviceTypeCode.values(), json.getInt(Tag.DeviceType.name()), Tag.DeviceType.name());
		}

		if (json.has(Tag.UnReadCount.name())) {
			unReadCount = json.getInt(Tag.UnReadCount.name());
		}
		
		if (json.has(Tag.StreamPPS.name())) {
			streamPPS = json.getString(Tag.StreamPPS.name());
		}	
		
		if (json.has(Tag.StreamSPS.name())) {
			streamSPS = json.getString(Tag.StreamSPS.name());
		}
		
		if (json.has(Tag.AccountId.name())) {
			AccountId = json.getString(Tag.AccountId.name());
		}	
		
		if (json.has(Tag.XmppResource.name())) {
			XmppResource = json.getString(Tag.XmppResource.name());
		}

		if (json.has(Tag.QRCode.name())) {
			QRCode = json.getString(Tag.QRCode.name());
		}

		if (json.has(Tag.DeviceXMPPId.name())) {
			DeviceXMPPId = json.getString(Tag.DeviceXMPPId.name());
		}

		if (json.has(Tag.Target.name())) {
			target = json.getString(Tag.Target.name());
		}

		if (json.has(Tag.NatType.name())) {
			// Taken as a raw int without the range check enumAt gives the enum fields.
			NATType = json.getInt(Tag.NatType.name());
		}

		if (json.has(Tag.EHomeBoxStatus.name())) {
			EHomeBoxStatus = json.getJSONArray(Tag.EHomeBoxStatus.name());
		}

		if (json.has(Tag.RepeatDay.name())) {
			repeatDay = json.getString(Tag.RepeatDay.name());
		}	
		
		if (json.has(Tag.ScheduleID.name())) {
			scheduleID = json.getJSONArray(Tag.ScheduleID.name());
		}	
		
		if (json.has(Tag.ScheduleList.name())) {
			scheduleList = json.getJSONArray(Tag.ScheduleList.name());
		}	

		if (json.has(Tag.TimeStamp.name())) {
			// Read as a long to match the field; a fractional number would be truncated by
			// getLong.
			timeStamp = json.getLong(Tag.TimeStamp.name());
		}	

		if (json.has(Tag.SmartMeterAction.name())) {
			SmartMeterAction = json.getInt(Tag.SmartMeterAction.name());
		}	

		if (json.has(Tag.SmartMeterStatus.name())) {
			// Must be a nested object; any other value type throws.
			SmartMeterStatus = json.getJSONObject(Tag.SmartMeterStatus.name());
		}	

		// Returned for any non-null input, even one with no recognised keys, so 0 does not mean
		// that anything was assigned.
		return 0;
	}
	
}
