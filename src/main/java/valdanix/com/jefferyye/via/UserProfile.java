package valdanix.com.jefferyye.via;

import android.hardware.Camera;
import android.util.Log;

import valdanix.org.zoolu.sip.address.NameAddress;
import valdanix.org.zoolu.sip.provider.SipProvider;
import valdanix.org.zoolu.sip.provider.SipStack;
import valdanix.org.zoolu.tools.Configure;

public class UserProfile extends Configure {

	// SIP URL of the door
	protected String doorIntercom_url = null;
	
	protected String buildingIntercom_url = null;
	
	// user's contact SIP URL
	protected String client_url = null;

	// SIP URL of the caller
	protected String from_url = null;
	
	// contact SIP URL
	protected String contact_url = null;

	// user's authentication username
	/***		For SIP login		***/
	protected String username = null;

	// user's authentication realm
	protected String realm = null;
	
	protected String realm_orig = null;
	
	// user's authentication password
	protected String passwd = null;
	
	/***		UE capabilities and preferences		***/

	// contact qvalue
	protected String qvalue = null;
	
	// mmtel capabilities and feature tags
	protected boolean mmtel = false;
	
	protected boolean pub = false;

	// if it sends asynchronous register
	protected boolean do_register = false;

	// if it sends asynchronous un-register (registration expires=0)
	protected boolean do_unregister = false;

	// if it unregisteres all contacts (contact=*)
	protected boolean do_unregister_all = false;

	// registration expires time (in seconds)
	protected int expires = 3600;

	// period to send keep-alive packets
	protected long keepalive_time = 0; // sec.
	
	// if it sends asynchronous call
	protected String call_to = null;

	// time before send automatic call accept (no if <0)
	protected int accept_time = -1; // sec.
	
	// time before send automatic call hangup (no if <0)
	protected int hangup_time = -1; // sec.
	
	// time before send automatic call transfer (no if <0)
	protected int transfer_time = -1; // sec.
	
	// time before send automatic call re-Invite (no if <0)
	protected int re_invite_time = -1; // sec.

	// uri for redirection
	protected String redirect_to = null;

	// uri for transfer
	protected String transfer_to = null;
	
	// if the call is sent without offer ...
	protected boolean no_offer = false;

	// ... or without prompts
	// (i.e. without alert/ringback tone if early_media is supported)
	protected boolean no_prompt = false;

	// media info
	protected boolean send_only = false;

	// media info
	protected boolean recv_only = false;

	// if it activates the tone
	protected boolean send_tone = false;
	
	// file to be sent
	public String send_file = null;
	
	// file to be received
	public String recv_file = null;
	
	// if it activates audio
	protected boolean audio = true;
	
	// audio listening port
	protected int audio_port = 21000;
	
	// audio sending port
	protected int audio_out_port = 21000;
	
	// Audio codecs
	protected int[] audio_codecs = {3, 8, 0};
	
	// DTMF payload
	protected int dtmf_avp = 101;
	
	// Audio sample_rate
	protected int audio_sample_rate = 8000;
	
	// Audio sample_size
	protected int audio_sample_size = 1;
	
	// Audio frame size
	protected int audio_frame_size = 160;
	
	// if it activates send video
	protected boolean video_send = true;
	
	// if it activates recv video
	protected boolean video_receive = false;
	
	// video listening port
	protected int video_port = 21002;
	
	// video sending port
	protected int video_out_port = 21002;
	
	// Video codec
	protected int video_avp = 96;
	
	// STUN Server IP address / Domain name
	protected String mSTUNServer;
	
	protected boolean enableSTUN = true;
	
	protected int mSTUNPort = 3478;
	
	private String TAG = "UserProfile";
	
	private boolean DEBUG = false;
	
	public UserProfile(final String doorIntercom_url, final String buildingIntercom_url, final String client_url, final String username) {
		this.doorIntercom_url = doorIntercom_url;
		this.buildingIntercom_url = buildingIntercom_url;
		this.client_url = client_url;
		this.username = username;
		realm_orig = null;
		from_url = username;
		qvalue = "1.00";
		mmtel = false;
		pub = false;
		init();
	}
	
	private void init() {
		
		if (realm == null && contact_url != null) {
			realm = (new NameAddress(contact_url)).getAddress().getHost();
		}
		
		if (username == null) {
            username = contact_url != null ? (new NameAddress(contact_url))
                    .getAddress().getUserName() : "user";
        }
		
		if (call_to != null && call_to.equalsIgnoreCase(NONE)){
            call_to = null;
		}
		
		if (redirect_to != null && redirect_to.equalsIgnoreCase(NONE)){
            redirect_to = null;
		}
		
		if (transfer_to != null && transfer_to.equalsIgnoreCase(NONE)){
            transfer_to = null;
		}
		
		if (send_file != null && send_file.equalsIgnoreCase(NONE)){
            send_file = null;
		}
		
		if (recv_file != null && recv_file.equalsIgnoreCase(NONE)){
            recv_file = null;
		}
		
	}
	
	public void initContactAddress(SipProvider sip_provider) {
		
		if (contact_url == null) {
            contact_url = new StringBuilder().append("sip:").append(username)
                    .append("@").append(sip_provider.getViaAddress()).toString();
			if (sip_provider.getPort() != SipStack.default_port) {
                contact_url = new StringBuilder().append(contact_url)
                        .append(":").append(sip_provider.getPort()).toString();
            }

			if (!sip_provider.getDefaultTransport().equals("udp")) {
                contact_url = new StringBuilder().append(contact_url)
                        .append(";transport=")
                        .append(sip_provider.getDefaultTransport()).toString();
            }
		}
		if (from_url == null) {
            from_url = contact_url;
        }
		
	}
	
	public void setSTUNEnable(boolean enableSTUN) {
		
		this.enableSTUN = enableSTUN;
		
	}
	
	public void setSTUN(String mSTUNServer, int mSTUNPort) {
		
		this.mSTUNServer = mSTUNServer;
		
		this.mSTUNPort = mSTUNPort;
		
	}
	
	public void setVideoSend(int machineType){
		
		final int numberOfCameras = Camera.getNumberOfCameras();

		// No camera available: disable video sending
		if (numberOfCameras < 1) {
			video_send = false;
		}

		if (machineType == VIAEngine.INDOOR){
			
			video_send = false;
			
		}
		
		if(DEBUG)
		{
			//	A Log for extensive debug.
			Log.i(TAG, "Number of camera = " + numberOfCameras);
			
			//	A Log for extensive debug.
			Log.i(TAG, "machineType = " + machineType);
			
			//	A Log for extensive debug.
			Log.i(TAG, "video_send = " + video_send);
			
		}
		
	}
	
	public void setVideoReceive(int machineType){
		
		if (machineType == VIAEngine.INDOOR){
			
			video_receive = true;
			
		} else {
			
			video_receive = false;
			
		}
		
	}
	
}
