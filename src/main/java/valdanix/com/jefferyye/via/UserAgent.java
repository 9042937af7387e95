/*
 * Builds RtpSession settings from a UserProfile and the machine type, and turns call actions into
 * UserAgentListener callbacks. It also offers a static helper that finds the device's local IP
 * address. Each callback fires only when a listener is set. The call methods change no state and
 * always report success.
 */
package valdanix.com.jefferyye.via;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import valdanix.com.jefferyye.stream.rtp.RtpSession;
import valdanix.net.majorkernelpanic.streaming.mp4.MP4Config;

public class UserAgent {

	private static final String TAG = "UserAgent";

	private UserAgentListener mUserAgentListener;

	private String realm;

	// 正常的呼叫
	private static final String CALL_STARTING = "CALL_STARTING";

	// 用戶拒絕接聽
	private static final String CALL_REFUSED = "CALL_REFUSED";

	private static final String CALL_INCOMING = "CALL_INCOMING";

	private static final String CALL_BYE = "CALL_BYE";

	private static final String CALL_CANCEL = "CALL_CANCEL";

	private static final String CALL_CLOSED = "CALL_CLOSED";

	/**
	 * This flag is static, so setDebug switches logging for every instance and for getIPAddress.
	 */
	private static boolean DEBUG = false;

	/**
	 * Defaults to 0 until setMachineType runs, and is compared against VIAEngine.INDOOR and
	 * OUTDOOR.
	 */
	private int machineType;

	private UserProfile mUserProfile;

	private MP4Config mMP4Config;

	private static SocketClient client;

	// SPS and PPS parameters
	private String SPS = "Z0IAHvQFAeyA";
	private String PPS = "aM48gA==";

	/**
	 * The realm is read once here, so later changes to the profile's realm are not reflected.
	 */
	public UserAgent(UserProfile mUserProfile) {
		this.mUserProfile = mUserProfile;
		this.realm = mUserProfile.realm;
	}

	/**
	 * Maps rtpPort to the audio port and rtpExtPort to the video port, with extAddr as the session
	 * IP. Audio settings come from the profile.
	 */
	public RtpSession launchMediaApplication(String extAddr, int rtpPort,
			String rtpExtAddr, int rtpExtPort) {
		if (DEBUG) {
			Log.i(TAG, "launchMediaApplication start");
		}

		int localAudioRtpPort = rtpPort;
		int localVideoRtpPort = rtpExtPort;

		RtpSession mSession = new RtpSession();

		mSession.setAudioSampleRate(mUserProfile.audio_sample_rate);
		// The channel count comes from audio_sample_size, which defaults to 1 in the profile.
		mSession.setAudioChannelCount(mUserProfile.audio_sample_size);

		if (extAddr != null) {
			// The IP is set only for INDOOR or OUTDOOR, and INDOOR also turns on the profile's
			// video_receive. Any other machine type leaves the IP unset.
			if (machineType == VIAEngine.INDOOR) {
				mSession.setIP(extAddr);
				mUserProfile.setVideoReceive(machineType);
			} else if (machineType == VIAEngine.OUTDOOR) {
				mSession.setIP(extAddr);
			}
		} else {
			if (DEBUG) {
				Log.e(TAG, "Public audio ip address is null.");
			}
		}

		// A port of zero or less leaves the session's own default in place.
		if (localAudioRtpPort > 0) {
			mSession.setAudioPort(localAudioRtpPort);
		} else {
			if (DEBUG) {
				Log.e(TAG, "Public audio port is invalid.");
			}
		}

		if (localVideoRtpPort > 0) {
			mSession.setVideoPort(localVideoRtpPort);
		}

		// set SPS and PPS parameters
		mSession.setSPS(SPS);
		// The same fixed SPS and PPS strings go into every session, whatever the profile holds.
		mSession.setPPS(PPS);

		if (DEBUG) {
			Log.i(TAG, "video_receive = " + mUserProfile.video_receive);
		}

		// This check only logs, and the session is returned even when the audio port is 0.
		if (mSession.getAudioPort() == 0) {
			if (DEBUG) {
				Log.e(TAG, "Can't start audio streaming: audio port can't be 0.");
			}
		}

		return mSession;
	}

	// 接受來電
	public boolean accept() {
		
		if (DEBUG) {
			Log.i(TAG, "accept");
		}
		
		// Always returns true. Its only effect is the onCallStarting notice.
		if (mUserAgentListener != null) {
			mUserAgentListener.onCallStarting();
		}
		
		return true;
	}

	// 掛斷通話
	public void hangup(boolean sendBye) {
		if (DEBUG) {
			Log.i(TAG, "hangup");
		}

		// With sendBye false, nothing beyond logging happens.
		if (sendBye && mUserAgentListener != null) {
			mUserAgentListener.onStopCommunication();
			mUserAgentListener.onCallClosed();
		}
	}

	// 取消通話
	public void cancel() {
		if (DEBUG) {
			Log.i(TAG, "cancel");
		}

		// Raises the same two callbacks as hangup(true).
		if (mUserAgentListener != null) {
			mUserAgentListener.onStopCommunication();
			mUserAgentListener.onCallClosed();
		}
	}

	// 拨号（主动进行呼叫）
	public boolean call(String callID) {
		if (DEBUG) {
			Log.i(TAG, "call");
		}

		// hangup(false) raises no callbacks, so the only notice from call is onCallOut.
		hangup(false);
		
		if (mUserAgentListener != null) {
			mUserAgentListener.onCallOut(callID);
		}

		return true;
	}

	// 拒絕來電
	public void refuse() {
		if (DEBUG) {
			Log.i(TAG, "call");
		}

		// Refusing only notifies the listener.
		if (mUserAgentListener != null) {
			mUserAgentListener.onCallRefused();
		}
	}

	public void setMP4Config(MP4Config config) {
		this.mMP4Config = config;
	}

	public void setDebug(boolean enable) {
		// Writes the static flag, which affects all instances.
		DEBUG = enable;
	}

	public void setMachineType(int machineType) {
		this.machineType = machineType;

		if (DEBUG) {
			Log.i(TAG, "machineType = " + this.machineType);
		}
	}

	public static String getIPAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		long ip = wifiInfo.getIpAddress();

		if (ip != 0) {
			return String.format("%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
		} else {
			try {
				Enumeration<NetworkInterface> nilist = NetworkInterface.getNetworkInterfaces();

				while (nilist.hasMoreElements()) {
					NetworkInterface ni = nilist.nextElement();
					Enumeration<InetAddress> ialist = ni.getInetAddresses();
					while (ialist.hasMoreElements()) {
						InetAddress address = ialist.nextElement();
						// Returns the first non-loopback address in enumeration order, which may
						// be IPv6.
						if (!address.isLoopbackAddress()) {
							return address.getHostAddress().toString();
						}
					}
				}
			} catch (Exception e) {
				if (DEBUG) {
					Log.d("MyToolBox", e.getMessage());
				}
			}
		}

		return "0.0.0.0";

	}
}
