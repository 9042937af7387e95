/*
 * Named status keys used by SystemStatus, which stores an integer per constant and passes the
 * changed constant to its observers. The SystemStatus constructor gives every constant a CLEAR
 * entry, so a new constant is readable through getStatus without further setup.
 */
package tw.com.pelvevan.embedded.WorldConnect;

/**
 * Constants serve as HashMap keys, so their order has no effect on the stored values.
 */
public enum StatusTag {
	//////////////////////// CPMS Relative /////////////////////////////
	CPMS_ALIVE,
	ASK_DEVICE_LIST,
	
	MASTERDOOR_INTERCOM_ALIVE,
	OUTDOOR_INTERCOM_ALIVE,
	GAS_ALERT,
	SIPSERVER_ALIVE,

	SBOX_ALIVE,
	SBOX_REGISTERED,
	SBOX_ASK_DIDO_DETECTION,
	XMPPSERVER_ALIVE,
	
	LEAVE_SECURITY_ALERT,
	ATHOME_SECURITY_ALERT,
	
	LEAVE_SECURITY_ENABLE, 
    ATHOME_SECURITY_ENABLE, 
	
	SECURITY_STARTING, 
	
	EMERGENCY_BREAKDOWN_ALERT, 
	ANTI_DISARM_ALERT, 
	THREAT_ALERT,
	
	CPMS_NEW_MESSAGE,
	MESSAGEBTN_NEW_TAG,
	
	INDEX_MENU,
	
	//////////////////////// System Relative /////////////////////////////
	INTERNET_CONNECTIVITY,
	ETHERNET_CONNECTIVITY,
	
	SCREENSAVER_ENABLE,
	
	//////////////////////// ALL SIP STATUS /////////////////////////////
	STUN_READY,
	
	TRIGGERED, 
	TRIGGER_GOTO_RECORD, 
	
	SIP_RECONNECT_NEEDED,
	
	TALK_RINGING,
    TALK_TALKING,
    SIP_BUTTON_LOCK,
    TALK_CALLER,
    TALK_CALLEE,
    TALK_HANGUP_UNCOMPLETED,
    TALK_AUDIO_FRAME_TIMEOUT,
    TALK_VIDEO_FRAME_TIMEOUT,
    TALK_ENDING,
    TALK_FLOW_ONGOING,
    TALK_SERVICE_STARTING,
    
    MONITORING,
    MONITOR_PREVIEW_INIT,
    MONITOR_COMMAND_SENT,
    MONITOR_WAIT_ACK,
    MONITOR_START_PROCESS, 
    MONITOR_STOP_PROCESS,
    
    XMPP_ONSTART,
    TALK_ACK,
    
    TALK_CALL_ANSWERED, 
    TALK_TALKING_VIDEO,
    TALK_INCOMING_VIDEO,
    EHOME_WAIT_ACK,
    
    SOS_LOST_FOCUS,
    
    //////////////////////// YALE /////////////////////////////
    YALE_PAGE,
    YALE_WAIT_UNLOCK_ACK,
    
    //////////////////////// Smart Home /////////////////////////////
    SMARTHOME_PAGE,
    
    //////////////////////// Switch Audio Effect /////////////////////////////
    SW_AUDIO_EFFECT,
    
    //////////////////////// Doorbell /////////////////////////////
    DOORBELL_RINGING,
    
    SECURITY_QRCDOE_GETDEVICE_PROCESS,
    
    SECURITY_QRCODE_PROCESSING,
    
    GAS_CTRL_MSG_INCOMING,
    
    OFFLINE_MESSAGE_NEW_TAG,
    
    OFFLINE_SECURITY_NEW_TAG,
    
    OFFLINE_MISSED_CALL_NEW_TAG,
    
    ASK_BUILDING_DEVICE_PROCESSING,

    EHOMEBOX_WAIT_ACK,

    SMART_METER_WAIT_ACK,
    /**
     * The lone semicolon ends the constant list; new constants go above it.
     */
    ;
}
