/*
 * Drives one RTSP session through DESCRIBE, SETUP, PLAY and TEARDOWN on an RtspClientStackImpl and
 * reports each successful step to an RtspClientListener. Each send method builds the shared
 * request field, then starts a thread on run(), which sets mStatus from the request method, sends
 * it and arms a timeout timer. onRtspResponse routes each 200 reply by mStatus to the matching
 * handler. start must come first, then sendDescribe; each later send acts only when mStatus holds
 * the step before it. A non-200 reply is read as a Digest challenge: its realm and nonce are kept,
 * the stack is rebuilt and DESCRIBE is resent with an MD5 Authorization built from credentials in
 * the URI.
 */
package valdanix.com.jefferyye.stream.rtsp;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

import valdanix.org.mobicents.rtsp.DefaultRtspRequest;
import valdanix.org.mobicents.rtsp.RtspClientStackImpl;
import valdanix.org.mobicents.rtsp.RtspListener;
import valdanix.org.mobicents.rtsp.RtspMethod;
import valdanix.org.mobicents.rtsp.RtspRequest;
import valdanix.org.mobicents.rtsp.RtspResponse;
import valdanix.org.mobicents.rtsp.RtspVersion;

/**
 * 
 * Rtsp client class. 
 * 
 */
public class RtspClient implements RtspListener, Runnable {

	private static final String TAG = "RtspClient";
	
	private static final boolean DEBUG=false;
	
	private static final String USER_AGENT = "Alex Doe Streaming Player/0.1";
	
	public static final int RTSP_ERROR_TIMEOUT = 0;
	
	public static final String RTSP_ERROR_TIMEOUT_MSG = "Timeout";
	
	/**
	 * Milliseconds a request waits for a 200 reply before the listener gets RTSP_ERROR_TIMEOUT.
	 */
	private static int TIMEOUT = 5000;

	/**
	 * Cleared when a request is sent and set again by any 200 reply; a pending timer reports only
	 * while it is false.
	 */
	private volatile boolean isReceivePacket = true;
	
	/**
	 * Incremented by each send, so only the timer of the latest send may report a timeout.
	 */
	private volatile int mTimeoutGen = 0;
	
	/**
	 * Set when the last DESCRIBE carried Authorization, so a further challenge is not retried.
	 */
	private volatile boolean isAuthSent = false;
	
	/**
	 * Once set by a timer, later 200 replies are ignored until the next send clears it.
	 */
	private volatile boolean isTimeout = false;
	
	private RtspClientStackImpl client;
	
	private URI mUri;
	
	private String mIp;
	
	private int mPort;
	
	/**
	 * Non-null only when the start URI contained "@"; while set, every request after the first
	 * DESCRIBE carries an Authorization header.
	 */
	private URI realUri;
		
	/**
	 * Replaced by the CSeq of each 200 reply, then pre-incremented by every send except the first
	 * DESCRIBE.
	 */
	private int mCSeq = 1;
	
	private String mSession;

	private volatile boolean isRunning = false;
	
	private MediaDescription mAudioMD;
	
	private MediaDescription mVideoMD;

	private RtspClientListener mRtspClientListener;
	
	/**
	 * Written by each send method and read by the run thread it starts.
	 */
	private RtspRequest request;
	
	private RtspStatus mStatus = RtspStatus.None;
		
	/**
	 * Header text of the last challenge, kept for logging in sendSetup.
	 */
	private String temp_respon = "";
	
	/**
	 * Realm and nonce are stored with their quotes; the header reuses them quoted, while
	 * split("\"")[1] gives the bare value for hashing.
	 */
	private String realm = "";
	
	private String nonce = "";
	
	private String username = "";
	
	private String password = "";
	
	/**
	 * Only media sections whose payload format is in this list (8 and 96, added in the
	 * constructor) get their attribute lines parsed.
	 */
	private List<Integer> mSupportedFormat = new ArrayList<Integer>();
	
	public RtspClient(RtspClientListener listener) {
		mRtspClientListener = listener;
		mSupportedFormat.add(Integer.valueOf(8));
		mSupportedFormat.add(Integer.valueOf(96));
	}
	
	@Override
	public void onRtspRequest(RtspRequest request, Channel channel) {
	}

	@Override
	public void onRtspResponse(RtspResponse response) {
		Log.d(TAG, "******call onRtspResponse function");
		// Any 200 reply marks a packet as received, so the pending timer stays silent, even when
		// the client is stopped or has timed out.
		if(response.getStatus().equals(HttpResponseStatus.OK)) {
			isReceivePacket = true;
			if(!isRunning || isTimeout) return;
			processResponse(response);
			return;
		}
		else {
			// A challenge to an authorized DESCRIBE is not retried; its timer reports the error.
			if(mStatus == RtspStatus.Describe && isAuthSent) return;
			// Take realm and nonce from the authentication challenge
			temp_respon = response.getHeaders().toString();
			// The header text is split on commas; the third piece must hold two "=" so its last
			// part is the quoted realm, and the fourth piece's value up to "]" is the nonce. Each
			// check returns without sending when a piece or its quotes are missing, which also
			// keeps the later split("\"")[1] within range.
			String[] challenge = temp_respon.split(",");
			if(challenge.length < 4) return;
			String[] realmParts = challenge[2].split("=");
			String[] nonceParts = challenge[3].split("=");
			if(realmParts.length < 3 || nonceParts.length < 2) return;
			String[] nonceValue = nonceParts[1].split("]");
			if(nonceValue.length < 1 || realmParts[2].split("\"").length < 2 
					|| nonceValue[0].split("\"").length < 2) return;
			realm = realmParts[2];
	        nonce = nonceValue[0];
			try {
				// The old stack is stopped before a new one is made, and stop errors are only
				// printed.
				if(client != null) {
					client.stop();					
					client = null;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			try {
				// The new stack is built with mPort + 1, not mPort.
				client = new RtspClientStackImpl(mIp, mPort + 1);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			client.setRtspListener(this);
			client.start();
	        try {
				// run has already set mStatus to Describe, so this call takes the authorized
				// branch; without credentials in the URI it sends nothing.
				sendDescribe();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		Log.d(TAG, "call run function");
		Log.d(TAG, "RtspMethod.DESCRIBE.equals((RtspMethod) : "+request.getMethod());
		// mStatus is set on the sending thread just before the send, so the reply is handled as
		// the answer to this method.
		if(request != null) {
			if(RtspMethod.DESCRIBE.equals((RtspMethod) request.getMethod())) {
				mStatus = RtspStatus.Describe;
			}
			else if(RtspMethod.SETUP.equals((RtspMethod) request.getMethod())) {
				mStatus = RtspStatus.Setup;
			}
			else if(RtspMethod.PLAY.equals((RtspMethod) request.getMethod())) {
				mStatus = RtspStatus.Play;
			}
			else if(RtspMethod.TEARDOWN.equals((RtspMethod) request.getMethod())) {
				mStatus = RtspStatus.Teardown;
			}
			Log.d(TAG, "run mCSeq " + mCSeq);
			client.sendRquest(request);
			checkTimeout();
		}
	}
	
	/**
	 * Arms a one-shot timer thread for the request just sent, and resets the received and timeout
	 * flags first.
	 */
	private void checkTimeout() {
		Log.d(TAG, "call checkTimeout function");
		isReceivePacket = false;
		isTimeout = false;
		// Each send gets a new generation number, and only the timer of the latest send may
		// report. E.g. DESCRIBE arms generation 1; it is answered and SETUP arms generation 2
		// within 5 s; the first timer then wakes, sees 2 and stays silent.
		final int gen = ++mTimeoutGen;
		new Thread(new Runnable() {
			public void run() {
				Log.d(TAG, "call checkTimeout run function");
				try {
					Thread.sleep(TIMEOUT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(gen == mTimeoutGen && isRunning && !isReceivePacket) {
					isReceivePacket = true;
					isTimeout = true;
					mRtspClientListener.onRtspError(RTSP_ERROR_TIMEOUT, RTSP_ERROR_TIMEOUT_MSG);
				}
			}
		}).start();
	}
	
	/**
	 * Only reached for 200 replies while running and not timed out.
	 */
	private void processResponse(RtspResponse response) {	
		if(HttpResponseStatus.OK.equals(response.getStatus())) {
			try {
				// A non-numeric CSeq drops the whole reply, so no step advances.
				mCSeq = Integer.parseInt(response.getHeader("CSeq"));
			} catch (NumberFormatException e) {
				return;
			}
			Log.d(TAG, "call process response function mStatus : " + mStatus.toString());
            switch(mStatus) {
			case Describe: {
				processDescribe(response);
				break;
			}
			case Setup: {
				processSetup(response);
				break;
			}
			case Play: {
				processPlay(response);
				break;
			}
			// The 200 reply to TEARDOWN ends the session through stop().
			case Teardown: {
				stop();
				break;
			}
			default:
				break;
			}
		}
	}

	private void processPlay(RtspResponse response) {
		Log.d(TAG, "call processPlay function response: " + response.toString());
		Log.d(TAG, "call processPlay function  mRtspClientListener : " + mRtspClientListener.toString());
		mRtspClientListener.onPlay();
	}

	/**
	 * Without a Session header, onSetup is not called and mStatus stays Setup.
	 */
	private void processSetup(RtspResponse response) {
		Log.d(TAG, "call processSetup function");
		Log.d(TAG, "response.getHeader(Session) : " + response.getHeader("Session"));
		mSession = response.getHeader("Session");
		if(mSession == null) return;
		// Parameters after ";" are cut off; e.g. "12345678;timeout=60" becomes "12345678".
		int index = mSession.indexOf(";");
		if(index >= 0) mSession = mSession.substring(0, index);
		mRtspClientListener.onSetup();
	}

	/**
	 * Rebuilds both media descriptions from the SDP body, then passes them to onDescribe; either
	 * one may be null.
	 */
	private void processDescribe(RtspResponse response) {
		Log.d(TAG, "call processDescribe function");
		ChannelBuffer content = response.getContent();
		Log.d(TAG, "process describe content : " + content.toString());
		// The body is decoded with the platform default charset and split into lines on CRLF.
		String sdpStr = content.toString(Charset.defaultCharset());
		Log.d(TAG, "process describe sdpStr : " + sdpStr);
		String[] sdp = sdpStr.split("\r\n");
		Log.d(TAG, "process describe sdp : " + sdp.toString());
		mAudioMD = null;
		mVideoMD = null;
		for(int i = 0; i < sdp.length; i++) {
			MediaDescription md;
			// Lines that do not start with "m=" are skipped here, so the attribute lines of an
			// unsupported format are passed over.
			if(sdp[i].startsWith("m=")) {
				md = new MediaDescription(sdp[i]);
				if(mSupportedFormat.contains(md.format)) {
					// Reads attribute lines up to the next "m=" line, then steps i back one so the
					// outer loop sees that media line.
					while((++i) < sdp.length) {
						if(sdp[i].startsWith("m=")) {
							i--;
							break;
						}
						md.addSDP(sdp[i]);
					}				
				}
				Log.d(TAG, "process describe md : " + md.toString());
				// A later section of the same type replaces an earlier one.
				if("audio".equals(md.type)) {
					mAudioMD = md;
				}
				else if("video".equals(md.type)) {
					mVideoMD = md;
				}
			}
		}
		mRtspClientListener.onDescribe(mAudioMD, mVideoMD);
	}

	/**
	 * Records the host and port, parses the URI, resets the state to None and starts the stack;
	 * sendDescribe must follow.
	 */
	public void start(String uri, String ip, int port) throws URISyntaxException, UnknownHostException {
		Log.d(TAG, "call start function");
		mIp = ip;
		mPort = port;
		// The url may carry credentials, so it is only logged in debug builds
		if(DEBUG) Log.d(TAG, "url = " + uri);
		if(uri.indexOf("@") < 0) {
			Log.d(TAG, "url = " + uri);
			mUri = new URI(uri);
			realUri = null;
			Log.d(TAG, "mUri = " + mUri);
		}
		else {
			if(DEBUG) Log.d(TAG, "url = " + uri);
			realUri = new URI(uri);
			String[] credentials = realUri.toString().split("@")[0].split("//")[1].split(":");
			username = credentials[0];
			password = credentials.length > 1 ? credentials[1] : "";
			mUri = new URI(uri.split("@")[0].split(":")[0] + "://" + uri.split("@")[1]);
			if(DEBUG) Log.d(TAG, "realUri = " + realUri);
			Log.d(TAG, "mUri = " + mUri);
		}
		client = null;
		// None makes the next sendDescribe take the plain branch without credentials.
		mStatus = RtspStatus.None;
		client = new RtspClientStackImpl(mIp, mPort);
		client.setRtspListener(this);
		client.start();
		// Set only after the stack starts. On a URI or host error it stays false and responses
		// are ignored, and the error goes to the caller.
		isRunning = true;
	}
	
	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits.
	 */
	private String getMD5Str(String sPara) {
		String s = sPara;
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
            
		byte[] md5Bytes = md5.digest();
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Each byte is masked to 0..255 and padded to two digits; e.g. 0x0a becomes "0a".
			int val = ((int) md5Bytes[i]) & 0xff;  
			if (Integer.toHexString(val).length() == 1) {
				hexValue.append("0");
				hexValue.append(Integer.toHexString(val));
			} else {
				hexValue.append(Integer.toHexString(val));
			}
		}
		return hexValue.toString();
    }

	/**
	 * The first call sends a plain DESCRIBE; the call made after a challenge, with mStatus at
	 * Describe, resends it with Digest credentials.
	 */
	public void sendDescribe() throws URISyntaxException {
		Log.d(TAG, "call sendDescribe function");
		Log.d(TAG, "mStatus: "+mStatus);
		if( mStatus == RtspStatus.None) {
			// The first DESCRIBE uses the current CSeq without incrementing it, and clears
			// isAuthSent.
			request = new DefaultRtspRequest(RtspVersion.RTSP_1_0, RtspMethod.DESCRIBE, mUri.toASCIIString());
			request.setHeader("Accept", "application/sdp");
			request.setHeader("User-Agent", USER_AGENT);
			request.setHeader("CSeq", mCSeq);
			isAuthSent = false;
			Log.d(TAG, "mCSeq "+mCSeq);
			new Thread(this).start();
		}
		else if (mStatus == RtspStatus.Describe)
		{
			Log.d(TAG, "mstatus isn't none, it is describe now.");
			if(realUri != null) {
				String response, dresponse="";
				//For username:realm:password
				if (password.matches("\\A\\p{ASCII}*\\z"))
				{    
					// The response is MD5(MD5(user:realm:password):nonce:MD5(method:uri)), with
					// realm and nonce taken without their quotes; a non-ASCII password is used in
					// place of the inner hash.
					dresponse = getMD5Str(username + ":" + realm.split("\"")[1] + ":" + password);
					response = getMD5Str(dresponse + ":" + nonce.split("\"")[1] + ":" + 
					getMD5Str(RtspMethod.DESCRIBE.toString() + ":" + mUri.toString()));
				}
				else    //For getMD5Str(username:realm:password)
				{   
					response = getMD5Str(password + ":" + nonce.split("\"")[1] + ":" +
					getMD5Str(RtspMethod.DESCRIBE.toString() + ":" + mUri.toString())); 
				}        
				// The header's uri is mUri without credentials, the same value that is hashed.
				String authorization = "Digest username=\"" + username + "\"" + "," + 
					"realm=" + realm + "," + "nonce=" + nonce + "," + "uri=\"" + mUri.toString() +
					"\"" + "," + "response=" + "\"" + response + "\"";
	        
			
				request = new DefaultRtspRequest(RtspVersion.RTSP_1_0, RtspMethod.DESCRIBE, mUri.toASCIIString());
				request.setHeader("Accept", "application/sdp");
				request.setHeader("User-Agent", USER_AGENT);
				// This resend increments CSeq, unlike the first DESCRIBE.
				request.setHeader("CSeq", ++mCSeq);
				request.setHeader("Authorization", authorization);
				Log.d(TAG, "sendDescribe mCSeq "+mCSeq);
				if(DEBUG) Log.e(TAG, "Authorization : "+authorization);
				
				Log.d(TAG, "sendDescribe request : " + request.toString());
				// Marks the challenge as answered, so a second challenge to this DESCRIBE is not
				// retried.
				isAuthSent = true;
				new Thread(this).start();
			}
		}
		else {
			Log.e(TAG, "mStatus : "+mStatus.toString());
			Log.e(TAG, "The rtsp status is not on none.");
		}
	}

	/**
	 * Allowed in Describe or Setup state, so several tracks can be set up one after another.
	 */
	public void sendSetup(String uri, int port) throws URISyntaxException {
		Log.d(TAG, "call sendSetup function");
		uri = mUri + "/" + uri;
		Log.d(TAG, "send Setup temp_respon : "+temp_respon);

		if( mStatus == RtspStatus.Describe || mStatus == RtspStatus.Setup ) {
			request = new DefaultRtspRequest(RtspVersion.RTSP_1_0, RtspMethod.SETUP, new URI(uri).toASCIIString());
			request.setHeader("User-Agent", USER_AGENT);
			request.setHeader("CSeq", ++mCSeq);
			// Asks for a client port pair: port and port + 1, e.g. 5000 gives "5000-5001".
			request.setHeader("Transport", "RTP/AVP/UDP;unicast;client_port=" + port + "-" + (port + 1));
			if(realUri != null) {
				String response,dresponse="";
				if (password.matches("\\A\\p{ASCII}*\\z"))
				{
					dresponse=getMD5Str(username + ":" + realm.split("\"")[1] + ":" + password);
					response = getMD5Str(dresponse + ":" + nonce.split("\"")[1] + ":" + 
					getMD5Str(RtspMethod.SETUP.toString() + ":" + mUri.toString()));
				}
				else    //For getMD5Str(username:realm:password)
				{   
					response = getMD5Str(password + ":" + nonce.split("\"")[1] + ":" +
					getMD5Str(RtspMethod.SETUP.toString() + ":" + mUri.toString())); 
				}               
            			String authorization = "Digest username=\"" + username + "\"" + "," + 
					"realm=" + realm + "," + "nonce=" + nonce + "," + "uri=\""+ mUri.toString() +
					"\"" + "," + "response=" + "\"" + response + "\"";
				request.setHeader("Authorization", authorization);
			}
			// A Session is sent only once an earlier SETUP reply has supplied one.
			String tmp=mSession;
			if(tmp != null) request.setHeader("Session",  tmp);
			request.setHeader("Transport", "RTP/AVP/UDP;unicast;client_port=" + port + "-" + (port + 1));
			new Thread(this).start();
		}
		else {
			Log.e(TAG, "The rtsp status is not on describe or setup.");
			Log.e(TAG, "mStatus : "+mStatus.toString());
		}
	}

	/**
	 * Allowed only after a SETUP, and carries the Session taken from its reply.
	 */
	public void sendPlay() throws URISyntaxException {
		Log.d(TAG, "call sendPlay function");
		if(mStatus == RtspStatus.Setup) {
			request = new DefaultRtspRequest(RtspVersion.RTSP_1_0, RtspMethod.PLAY, mUri.toASCIIString());
			request.setHeader("User-Agent", USER_AGENT);
			request.setHeader("CSeq", ++mCSeq);
			// The digest below is computed over mUri, the same as the request URI.
			request.setHeader("Session", mSession);
			
			if(realUri != null) {
				String response, dresponse="";
				if (password.matches("\\A\\p{ASCII}*\\z"))
				{
					dresponse=getMD5Str(username + ":" + realm.split("\"")[1] + ":" + password);
					response = getMD5Str(dresponse + ":" + nonce.split("\"")[1] + ":" + 
					getMD5Str(RtspMethod.PLAY.toString() + ":" + mUri.toString()));
				}
				else    //For getMD5Str(username:realm:password)
				{   
					response = getMD5Str(password + ":" + nonce.split("\"")[1] + ":" +
					getMD5Str(RtspMethod.PLAY.toString() + ":" + mUri.toString())); 
				}        
            			String authorization = "Digest username=\"" + username + "\"" + "," +
					"realm=" + realm + "," + "nonce=" + nonce + "," + "uri=\""+ mUri.toString() +
					"\"" + "," + "response=" + "\"" + response + "\"";
 				request.setHeader("Authorization", authorization);
 			}
	            	Log.d(TAG, "Request Info : " + request);
			new Thread(this).start();
		}
		else {
			Log.e(TAG, "The rtsp status is not on describe or setup.");
			Log.e(TAG, "mStatus : "+mStatus.toString());
		}	
	}

	/**
	 * Allowed only in Play state; its 200 reply triggers stop() through processResponse.
	 */
	public void sendTeardown() throws URISyntaxException {
		Log.d(TAG, "call sendTeardown function");
		if(mStatus == RtspStatus.Play) {
			request = new DefaultRtspRequest(RtspVersion.RTSP_1_0, RtspMethod.TEARDOWN, mUri.toASCIIString());
			request.setHeader("User-Agent", USER_AGENT);
			request.setHeader("CSeq", ++mCSeq);
			String tmp=mSession;
			if(tmp != null) request.setHeader("Session", tmp);
			if(realUri != null) {
				String response, dresponse="";
				if (password.matches("\\A\\p{ASCII}*\\z"))
				{
					dresponse=getMD5Str(username + ":" + realm.split("\"")[1] + ":" + password);
					response = getMD5Str(dresponse + ":" + nonce.split("\"")[1] + ":" + 
					getMD5Str(RtspMethod.TEARDOWN.toString() + ":" + mUri.toString()));
				}
				else    //For getMD5Str(username:realm:password)
				{   
					response = getMD5Str(password + ":" + nonce.split("\"")[1] + ":" +
					getMD5Str(RtspMethod.TEARDOWN.toString() + ":" + mUri.toString())); 
				}
                        	String authorization = "Digest username=\"" + username + "\"" + "," +
				"realm=" + realm + "," + "nonce=" + nonce + "," + "uri=\""+ mUri.toString() +
				"\"" + "," + "response=" + "\"" + response + "\"";
				request.setHeader("Authorization", authorization);
 			}
			new Thread(this).start();
		}
		else {
			Log.e(TAG, "The rtsp status is not on play.");
			Log.e(TAG, "mStatus : " + mStatus.toString());
		}
	}
	
	/**
	 * Clearing isRunning silences pending timers and drops late replies; stack stop errors are
	 * ignored.
	 */
	public void stop() {
		Log.d(TAG, "call stop function");
		isRunning = false;
		mStatus = RtspStatus.None;
		// CSeq and state go back to their start values, so start and sendDescribe can begin a new
		// session.
		mCSeq = 1;
		try {
			if(client != null) client.stop();			
		}
		catch(Exception ex) {
		}
		client = null;
		mSession =  null;
	}

}
