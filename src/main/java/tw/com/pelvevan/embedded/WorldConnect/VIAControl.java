/*
 * Wraps a single VIAEngine for an intercom endpoint, covering call setup and teardown, RTSP server
 * and preview streams, and ringtone playback. The engine reports back through three listener
 * objects built as fields. They record the STUN endpoints the engine reports, set frame-timeout
 * flags in a SystemStatus, and send broadcast intents through the stored Context. Callers poll
 * isStunReady or isPreviewStunReady, then pass those endpoints on, for example to startcall. The
 * call-side STUN fields are cleared at each call, answer and stop, and the preview STUN fields are
 * cleared in initPreviewClient, so readiness reflects only the current session.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valdanix.com.jefferyye.rtsp.RtspServerListener;
import valdanix.com.jefferyye.stream.player.RtspPlayerListener;
import valdanix.com.jefferyye.tools.DeviceUtil;
import valdanix.com.jefferyye.via.TSipListener;
import valdanix.com.jefferyye.via.UserProfile;
import valdanix.com.jefferyye.via.VIAEngine;

public class VIAControl {
	private static final String TAG = "[VIAControl]";
	/**
	 * Static, so every VIAControl shares one engine, and each constructor call replaces it for all
	 * instances.
	 */
	public static VIAEngine mVIAEngine;
	private Context mContext = null;
	private String doorIntercom = null;
	private String buildingIntercom = null;
	private String stunSrvAddr = null;
	private int stunSrvPort;
	private String client = null;
	private String userName = null;
	
	private String mMAC = null;
	public UserProfile mUserProfile = null;
	/**
	 * Set only while connect runs, so a nested connect returns at once.
	 */
	private boolean isConnect = false;
	
	private String machineType;
	
	private static MediaPlayer mMediaPlayer;
	private static Ringtone mRingtone;
	private static Uri mRingtoneUri;
	
	/**
	 * Index into FlashMode.values(); the constant's name is passed to the engine on each outgoing
	 * call.
	 */
	private int flashModeNum = 0;
	
	/**
	 * Null and -1 mean "not reported yet"; isStunReady needs all four set.
	 */
	public String audioStunIP = null;
	public int audioStunPort = -1;
	public String videoStunIP = null;
	public int videoStunPort = -1;
	
	/**
	 * Filled by the RTSP player listener and checked by isPreviewStunReady, with the same null and
	 * -1 sentinels as the call fields.
	 */
	public String audioPreviewStunIP = null;
	public int audioPreviewStunPort = -1;
	public String videoPreviewStunIP = null;
	public int videoPreviewStunPort = -1;
	/**
	 * Read from the engine right after initPreviewClient; they stay -1 until then.
	 */
	public int audioPreviewLocalPort = -1;
	public int videoPreviewLocalPort = -1;
	
	/**
	 * Must be set through setSystemStatus before a call's frame timeouts fire, or those callbacks
	 * throw NullPointerException.
	 */
	private SystemStatus sysStatus;
	
	/**
	 * Gates every log call in the class except the three in the preview start and stop catch
	 * blocks.
	 */
	private boolean Debug = false;

	/**
	 * Most SIP events are empty; only STUN results, frame timeouts and network stability do
	 * anything here.
	 */
	public TSipListener mTSipListener = new TSipListener() {

		@Override
		public void onCallClosed() {
		}

		@Override
		public void onCallIncoming(String caller) {
		}

		@Override
		public void onRegisterFailed() {
		}

		// The engine reports audio and video separately; isStunReady turns true only after both
		// this and onVideoStun have run since the last reset.
		@Override
		public void onAudioStun(String ip, int port) {
			if(Debug) {
				Log.d(TAG, "onAudioStun = " + ip + ":" + port);
			}
			audioStunIP = ip;
			audioStunPort = port;
		}

		@Override
		public void onVideoStun(String ip, int port) {
			if(Debug) {
				Log.d(TAG, "onVideoStun=" + ip + ":" + port);
			}
			videoStunIP = ip;
			videoStunPort = port;
		}

		@Override
		public void onCallRefused() {
		}

		@Override
		public void onStartCommunication() {
		}

		@Override
		public void onBusyCall(String busy) {
		}

		@Override
		public void onCallStarting(boolean meIsCalling) {
		}

		@Override
		public void onCallCancel() {
		}

		@Override
		public void onRegisterSuccess() {
		}

		@Override
		public void onStopCommunication() {
		}

		@Override
		public void onCallBye() {
		}

		@Override
		public void onCallOut(String callee) {
		}

		@Override
		public void onAcousticEchoCancelerAvailable(boolean available) {
            if (Debug) {
                Log.i(TAG, "EchoCancelerAvailable = "+available);
            }
		}

		@Override
		public void onAcousticEchoCancelerSuccess(boolean success) {
            if (Debug) {
                Log.i(TAG, "EchoCanceler success = "+success);
            }
		}

		@Override
		public void onNoiseSuppressorAvailable(boolean available) {
            if (Debug) {
                Log.i(TAG, "NoiseSuppressorAvailable = "+available);
            }
		}

		@Override
		public void onNoiseSuppressorSuccess(boolean success) {
            if (Debug) {
                Log.i(TAG, "NoiseSuppressor success = "+success);
            }
		}

		// Records the timeout as value 1 under its own tag, so another part of the program can
		// react to it.
		@Override
		public void onAudioFrameTimeout() {
			if(Debug) {
				Log.e(TAG, "Audio frame timeout !");
			}
			sysStatus.setStatus(StatusTag.TALK_AUDIO_FRAME_TIMEOUT, 1);
		}

		@Override
		public void onVideoFrameTimeout() {
			if(Debug) {
				Log.e(TAG, "Video frame timeout !");
			}
			sysStatus.setStatus(StatusTag.TALK_VIDEO_FRAME_TIMEOUT, 1);
		}
		
		// Broadcasts "NETWORK_STABLE" with a boolean extra "stable", so receivers are told in both
		// the stable and the unstable case.
		@Override
		public void onNetworkStable(boolean isStable) {
			Intent intent = new Intent("NETWORK_STABLE");
    		Bundle bundle = new Bundle();
    		bundle.putBoolean("stable", isStable);
    		intent.putExtras(bundle);
			mContext.sendBroadcast(intent);
		}
		
		public void onRtspStun(String ip, int port) {
			
		}
		
	};
	
	/**
	 * Receives the endpoints for the preview stream, kept apart from the call endpoints so the two
	 * sessions do not overwrite each other.
	 */
	public RtspPlayerListener mRtspPlayerListener = new RtspPlayerListener() {

		@Override
		public void onPlayerError(String codec, String reason) {
			if(Debug) {
				Log.e(TAG, codec + " is error , msg = " + reason);
			}
		}	

		@Override
		public void onAudioStun(String ip, int port) {
			audioPreviewStunIP = ip;
			audioPreviewStunPort = port;
			if(Debug) {
				Log.e(TAG, "audio ########");
			}
		}

		@Override
		public void onVideoStun(String ip, int port) {
			videoPreviewStunIP = ip;
			videoPreviewStunPort = port;
			if(Debug) {
				Log.e(TAG, "video ########");
			}
		}
		
		// Sends a bare "VIDEO_UNSTABLE" broadcast with no extras on each packet-loss report.
		public void onPacketLoss() {
			Intent intent = new Intent("VIDEO_UNSTABLE");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onStunError(String stunError) {
			
		}
	
	};
	
	/**
	 * Only logs, and only when Debug is on; no state changes on server success or error.
	 */
	public RtspServerListener mRtspServerListener = new RtspServerListener() {
		
		@Override
		public void onStunError(String stunError) {
			if(Debug) {
				Log.i(TAG, "RtspServerListener: onStunError");
			}
		}
		
		@Override
		public void onRtspServerSuccess() {
			if(Debug) {
				Log.i(TAG, "RtspServerListener: Rtsp Server Start Success");
			}
		}

		@Override
		public void onRtspServerError() {
			if(Debug) {
				Log.e(TAG, "RtspServerListener: Rtsp Server Start Failed");
			}
		}

		@Override
		public void onAudioStun(String ip, int port) {
			if(Debug) {
				Log.i(TAG, "RtspServerListener: onAudioStun");
			}
		}

		@Override
		public void onVideoStun(String ip, int port) {
			if(Debug) {
				Log.i(TAG, "RtspServerListener: onVideoStun");
			}
		}
	};

	/**
	 * Builds the engine with the three listeners, finds a MAC address and fixes the STUN server;
	 * the engine is not started until connect.
	 */
	public VIAControl(Context context, String doorIntercom,
			String buildingIntercom, String client, String userName) {

		mContext = context;

		mVIAEngine = new VIAEngine(mContext, mTSipListener, mRtspPlayerListener, mRtspServerListener);

		// Tries the wired interface first and falls back to wlan0; an empty result from either is
		// stored as null.
		mMAC = DeviceUtil.getMACAddress("eth0");
		if (mMAC == null || mMAC.length() == 0) {
			mMAC = DeviceUtil.getMACAddress("wlan0");
		}
		if (mMAC == null || mMAC.length() == 0) {
			mMAC = null;
		}
		if(Debug) {
			Log.e(TAG, "mMAC = " + mMAC);
		}

		this.doorIntercom = doorIntercom;
		this.buildingIntercom = buildingIntercom;
		this.client = client;
		this.userName = userName;
		// The "STUNServer" system property overrides the default host, but the port is always
		// 3478.
		this.stunSrvAddr = System.getProperty("STUNServer", "stun.intercom.example");
		this.stunSrvPort = 3478;
		
		// This local is always the INDOOR name, so the indoor branch below is the one taken.
		String machineType = SocketCommand.MachineTypeCode.INDOOR.name();
		flashModeNum = 1;
		
		// engine machine type: 2 = outdoor, 1 = indoor
		if(machineType.equals("OUTDOOR")) {
			VIAEngine.setMachineType(VIAEngine.OUTDOOR);
		} else if(machineType.equals(SocketCommand.MachineTypeCode.INDOOR.name())) {
			VIAEngine.setMachineType(VIAEngine.INDOOR);
		}
		
	}
	
	/**
	 * Must be called before a call starts, since the frame-timeout callbacks write to this object.
	 */
	public void setSystemStatus(SystemStatus sysStatus) {
		this.sysStatus = sysStatus;
	}
	
	public boolean isVIAEngineReady() {
		if(mVIAEngine != null) {
			return true;
		} 
		
		return false;
	}
	
	public int getLocalAudioPort() {
		if(mVIAEngine != null) {
			return mVIAEngine.mAudioRtpPort;
		}
		return -1;
	}
	
	public int getLocalVideoPort() {
		if(mVIAEngine != null) {
			return mVIAEngine.mVideoRtpPort;
		}
		return -1;
	}

	/**
	 * The two null checks only log; with a null engine the call below still throws
	 * NullPointerException.
	 */
	public void call() {
		if(mVIAEngine == null) {
			if(Debug) {
				Log.d(TAG, "mVIAEngine is null");
			}
		}
		if(userName == null) {
			if(Debug) {
				Log.d(TAG, "userName is null");
			}
		}
		// Clears the previous call's endpoints so isStunReady waits for fresh STUN results from
		// this call.
		audioStunIP = null;
		audioStunPort = -1;
		videoStunIP = null;
		videoStunPort = -1;
		// With flashModeNum = 1 this passes the name of FlashMode's second constant.
		mVIAEngine.call(userName, FlashMode.values()[flashModeNum].name());
		if(Debug) {
			Log.d(TAG, "[VIAControl] call");
		}
	}

	public void answerCall() {
		audioStunIP = null;
		audioStunPort = -1;
		videoStunIP = null;
		videoStunPort = -1;
		mVIAEngine.answerCall();
		if(Debug) {
			Log.d(TAG, "[VIAControl] answerCall");
		}
	}
	
	public void answerPreviewCall() {
		mVIAEngine.answerPreviewCall();
		if(Debug) {
			Log.e(TAG, "[VIAControl] answerPreviewCall");
		}
	}

	/**
	 * Takes the STUN endpoints gathered after call or answerCall; any exception, a null engine
	 * included, is printed and swallowed, so the caller gets no failure signal.
	 */
	public void startcall(String audioStun, int audioPort, String videoStun, int videoPort) {
		try {
			if(Debug) {
				Log.e(TAG, "[VIAControl] startCall: AudioStun=" + audioStun + ":" + audioPort + " VideoStun="
					+ videoStun + ":" + videoPort);
			}
			// The RTSP server is stopped before the call starts, so the two streams never run
			// together from here.
			mVIAEngine.stopRtspServer();
			mVIAEngine.startCall(audioStun, audioPort, videoStun, videoPort);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The STUN fields are cleared only if the engine's stopCall returns normally; after an
	 * exception the old endpoints remain.
	 */
	public void stopCall() {
		try {
			mVIAEngine.stopCall();
			audioStunIP = null;
			audioStunPort = -1;
			videoStunIP = null;
			videoStunPort = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A status of -99 is only logged; the server start is attempted anyway.
	 */
	public void startRtspServer(SurfaceView mSurfaceView) {
		if(mVIAEngine != null) {
			if(Debug) {
				Log.e(TAG, "[startRtspServer] VIAEngine.getStatus() == " + mVIAEngine.getStatus());
			}
			// -99: engine closed
			if(mVIAEngine.getStatus() == -99) {
				if(Debug) {
					Log.e(TAG, "[startRtspServer] VIAEngine.ENGINE_CLOSE");
				}
			}
			mVIAEngine.startRtspServer(mSurfaceView, "G711");
		} else {
			if(Debug) {
				Log.e(TAG, "[VIAEngine] VIAEngine == null");
			}
		}
	}

	/**
	 * Order matters: the call is stopped before the RTSP server, and the engine is closed last; a
	 * null engine throws at the second step.
	 */
	public void destroy() {	
		stopCall();
		mVIAEngine.stopRtspServer();
		mVIAEngine.closeEngine();
	}

	/**
	 * Each connect rebuilds the profile and restarts the existing engine; the result of
	 * startEngine is only logged, so callers check getStatus to learn if it started.
	 */
	public void connect(SurfaceView mSurfaceView, Surface mAVIndoorSurface, SurfaceView mSurfaceView_Normal) {
		if(Debug) {
			Log.e(TAG, "VIAEngine connecting.");
		}
		
		// Guards against a nested connect; the flag is cleared in a finally block at the end, so
		// an exception below does not block later connect calls.
		if(isConnect) {
			return;
		}
		
		isConnect = true;
		try {
		
		if (mUserProfile != null) {
			mUserProfile = null;
		}

		// A fresh profile per connect picks up the current constructor values and the STUN server
		// set there.
		mUserProfile = new UserProfile(doorIntercom, buildingIntercom, client, userName);

		mUserProfile.setSTUN(stunSrvAddr, stunSrvPort);
		mUserProfile.setSTUNEnable(true);
		if(Debug) {
			Log.d(TAG, "UserProfile prepared.");
		}
		
		// The running engine is shut down first so that startEngine below begins from a closed
		// state; the same engine object is then reused, not recreated.
		if (mVIAEngine != null) {
			mVIAEngine.stopRtspServer();
            mVIAEngine.closeEngine();
		}
		
		// Profile, preview surface and remote surface must be set before startEngine, which reads
		// them.
		mVIAEngine.setUserProfile(mUserProfile);
		mVIAEngine.setPreview(mSurfaceView);
		mVIAEngine.setRemoteView(mAVIndoorSurface);
		
		if(mSurfaceView_Normal == null) {
			if(Debug) {
				Log.d(TAG, "mSurfaceView is null");
			}
		}
		// The second surface is passed even when null; the null case is only logged above.
		if (mVIAEngine.startEngine(mSurfaceView_Normal, "DoorIpOrSIP", "DoorIpOrSIP", "G711")) {
			if(Debug) {
				Log.e(TAG, "VIAEngine start success.");
			}
		} else {
			if(Debug) {
				Log.e(TAG, "VIAEngine start failed.");
			}
		}
		
		} finally {
			isConnect = false;
		}
	}
	
	public void setRemoteView(Surface surface) {
		mVIAEngine.setRemoteView(surface);
	}

	// check whether the address is an IP
	private static boolean isIP(String addr) {
		if (addr == null)
			return false;
		String rexp = "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";
		Pattern pattern = Pattern.compile(rexp);
		Matcher m = pattern.matcher(addr);

		return m.matches();
	}
	
	/**
	 * type is appended to the app's resource URI, so it is expected to be a raw resource id.
	 */
	private void setRingtone(int type) {

		mRingtoneUri = Uri.parse("android.resource://com.pelvevan.buildingintercom/" + type);
		if (mRingtoneUri == null) {
			mRingtoneUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (mRingtoneUri == null) {
				mRingtoneUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM);
			}
		}
		// The old player is released before a new one replaces it; stopRingtone only pauses, so
		// release happens here.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(mContext, mRingtoneUri);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepare();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed prepare leaves mMediaPlayer null, which playRingtone checks before starting
			// it.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Plays the sound through both a Ringtone and a MediaPlayer on the music stream, after
	 * stopping any sound already playing.
	 */
	public void playRingtone(int type) {
		stopRingtone();
		setRingtone(type);
		// The Ringtone is built only on the first call, from that call's URI; later calls reuse it
		// even when type differs.
		if (mRingtone == null) {
			mRingtone = RingtoneManager.getRingtone(mContext, mRingtoneUri);
			mRingtone.setStreamType(AudioManager.STREAM_MUSIC);
		}
		mRingtone.play();

		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
		}
	}

	/**
	 * Stops the Ringtone but only pauses the player; playRingtone rewinds it with seekTo(0) and
	 * setRingtone releases it.
	 */
	public static void stopRingtone() {
		if (mRingtone != null && mRingtone.isPlaying()) {
			mRingtone.stop();
		}

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}
	
	/**
	 * Returns -1 without an engine, which cannot clash with the engine's -99 closed state.
	 */
	public int getStatus() {
		if(isVIAEngineReady()) {
			return mVIAEngine.getStatus();
		}
		return -1;
	}
	
	/**
	 * True only when both IPs are non-null and both ports differ from -1, for example after
	 * onAudioStun and onVideoStun since the last call, answer or stop.
	 */
	public boolean isStunReady() {
		if(Debug) {
			Log.d(TAG, "[isStunReady] audioStun=" + audioStunIP + ":" + audioStunPort + ", videoStun=" + videoStunIP + ":" + videoStunPort);
		}
		if(audioStunIP == null || audioStunPort == -1 || videoStunIP == null || videoStunPort == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Same rule as isStunReady, applied to the preview endpoints filled by the RTSP player
	 * listener.
	 */
	public boolean isPreviewStunReady() {
		if(Debug) {
			Log.e(TAG, "[isPreviewStunReady] audioPreviewStun=" + audioPreviewStunIP + ":" + audioPreviewStunPort + "videoPreviewStun=" + videoPreviewStunIP + ":" + videoPreviewStunPort);
		}
		if(audioPreviewStunIP == null || audioPreviewStunPort == -1 || videoPreviewStunIP == null || videoPreviewStunPort == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Checks the instance engine but calls the static form, with the stream side fixed as
	 * "OUTDOOR" and codec G711.
	 */
	public void initPhoneRtspPreview(Surface surface, String rtspParameter) {
		if(mVIAEngine != null) {
			if(Debug) {
				Log.e(TAG, "[initPhoneRtspPreview] VIAEngine.getStatus() == " + mVIAEngine.getStatus());
			}
			if(mVIAEngine.getStatus() == -99) {
				if(Debug) {
					Log.e(TAG, "[initPhoneRtspPreview] VIAEngine.ENGINE_CLOSE");
				}
			}
			VIAEngine.initPhoneRtspPreview(surface, rtspParameter, "OUTDOOR", "G711");
		} else {
			if(Debug) {
				Log.e(TAG, "[VIAEngine] VIAEngine == null");
			}
		}
	}
	
	/**
	 * Clears the preview endpoints before init so readiness waits for new STUN reports, then reads
	 * the local ports the engine chose.
	 */
	public void initPreviewClient(Surface surface) {
		if(mVIAEngine != null) {
			if(Debug) {
				Log.e(TAG, "[initPreviewClient] VIAEngine.getStatus() == " + mVIAEngine.getStatus());
			}
			if(mVIAEngine.getStatus() == -99) {
				if(Debug) {
					Log.e(TAG, "[initPreviewClient] VIAEngine.ENGINE_CLOSE");
				}
			}
			audioPreviewStunIP = null;
			audioPreviewStunPort = -1;
			videoPreviewStunIP = null;
			videoPreviewStunPort = -1;
			VIAEngine.initPreviewClient(surface, "G711");
			// Read after initPreviewClient because the ports are assigned during that init.
			audioPreviewLocalPort = mVIAEngine.getPreviewClientAudioPort();
			videoPreviewLocalPort = mVIAEngine.getPreviewClientVideoPort();
		} else {
			if(Debug) {
				Log.e(TAG, "[VIAEngine] VIAEngine == null");
			}
		}
	}
	
	public void setPreviewClientSurface(Surface surface) {
		VIAEngine.setPreviewClientSurface(surface);
	}
	
	/**
	 * Does nothing when there is no engine, without logging.
	 */
	public void setupPreviewClient(String IP, String sip, String proxy) {
		if (mVIAEngine != null) {
			VIAEngine.setupPreviewClient(IP, sip, proxy);
		}
	}
	
	/**
	 * A -99 status is only logged and the start still runs; an exception is logged and not
	 * rethrown.
	 */
	public void startPreviewClient(String IP, int videoPort, int fps, int bitrate, String codecSetting) {
		if (mVIAEngine != null) {
			if(Debug) {
				Log.e(TAG, "[startPreviewClient] VIAEngine.getStatus() == " + mVIAEngine.getStatus());
			}
			
			if(mVIAEngine.getStatus() == -99) {
				if(Debug) {
					Log.e(TAG, "[startPreviewClient] VIAEngine.ENGINE_CLOSE");
				}
			}
			
			try {
				VIAEngine.startPreviewClient(IP, videoPort, fps, bitrate, codecSetting);
			} catch (Exception e) {
				// The failure is logged and not rethrown.
				Log.e(TAG, "[startPreviewClient] failed", e);
			}
		} else {
			if(Debug) {
				Log.e(TAG, "[VIAEngine] VIAEngine == null");
			}
		}
	}
	
	/**
	 * Mirrors startPreviewClient: the closed-engine check only logs, and a stop failure is logged
	 * and swallowed.
	 */
	public void stopPreviewClient() {
		if (mVIAEngine != null) {
			if(Debug) {
				Log.e(TAG, "[stopPreviewClient] VIAEngine.getStatus() == " + mVIAEngine.getStatus());
			}
			if(mVIAEngine.getStatus() == -99) {
				if(Debug) {
					Log.e(TAG, "[stopPreviewClient] VIAEngine.ENGINE_CLOSE");
				}
			}
			try {
				VIAEngine.stopPreviewClient();
			} catch (Exception e) {
				Log.e(TAG, "[stopPreviewClient] failed", e);
			}
		} else {
			if(Debug) {
				Log.e(TAG, "[VIAEngine] VIAEngine == null");
			}
		}
	}
	
	/**
	 * The -99 check here also only logs, so the preview start is attempted even on a closed
	 * engine.
	 */
	public void startPhoneRtspPreview() {
		if (mVIAEngine != null) {
			if(Debug) {
				Log.e(TAG, "[startPhoneRtspPreview] VIAEngine.getStatus() == " + mVIAEngine.getStatus());
			}
			if(mVIAEngine.getStatus() == -99) {
				if(Debug) {
					Log.e(TAG, "[startPhoneRtspPreview] VIAEngine.ENGINE_CLOSE");
				}
			}
			try {
				// Exceptions are logged and not rethrown.
				VIAEngine.startPhoneRtspPreview();
			} catch (Exception e) {
				Log.e(TAG, "startPhoneRtspPreview failed", e);
			}
		} else {
			if(Debug) {
				Log.e(TAG, "[VIAEngine] VIAEngine == null");
			}
		}
	}
	
	/**
	 * Unlike the start, this stop has no try block, so an exception from the engine reaches the
	 * caller.
	 */
	public void stopPhoneRtspPreview() {
		if (mVIAEngine != null) {
			if(Debug) {
				Log.e(TAG, "[stopPhoneRtspPreview] VIAEngine.getStatus() == " + mVIAEngine.getStatus());
			}
			if(mVIAEngine.getStatus() == -99) {
				if(Debug) {
					Log.e(TAG, "[stopPhoneRtspPreview] VIAEngine.ENGINE_CLOSE");
				}
			}
			VIAEngine.stopPhoneRtspPreview();
		} else {
			if(Debug) {
				Log.e(TAG, "[VIAEngine] VIAEngine == null");
			}
		}
	}
}
