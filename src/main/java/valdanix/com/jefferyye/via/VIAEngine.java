/*
 * Runs one door-intercom endpoint: a SIP user agent for the call, RTP handlers on random local
 * ports, camera and mic capture going out, and MediaCodec-based decoders coming in, with optional
 * STUN discovery of the public audio and video ports. Callers set the profile and machine type,
 * then startEngine moves status from ENGINE_CLOSE to IDLE. call or answerCall prepares capture and
 * handlers, startCall takes the RtpSession and starts streaming, and hangupCall or stopCall
 * releases everything back to IDLE. Static flags (LOCK, isCallStarting, isRtspInitializing) let
 * those stop methods wait, polling, for a setup running on another thread. Static methods
 * separately drive the RTSP preview players, while instance methods drive the outdoor RTSP and
 * preview servers.
 */
package valdanix.com.jefferyye.via;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.zalsaza.tstun.TStunEngine;
import com.zalsaza.tstun.TStunListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

import valdanix.com.jefferyye.codec.Decoder;
import valdanix.com.jefferyye.codec.DecoderListener;
import valdanix.com.jefferyye.media.AudioRecorder;
import valdanix.com.jefferyye.media.Camera;
import valdanix.com.jefferyye.media.Mic;
import valdanix.com.jefferyye.media.PingClient;
import valdanix.com.jefferyye.media.PingServer;
import valdanix.com.jefferyye.media.TakePictureInterface;
import valdanix.com.jefferyye.rtsp.PreviewServer;
import valdanix.com.jefferyye.rtsp.RtspServerListener;
import valdanix.com.jefferyye.rtsp.RtspSession;
import valdanix.com.jefferyye.rtsp.RtspStatusListener;
import valdanix.com.jefferyye.stream.player.PreviewClient;
import valdanix.com.jefferyye.stream.player.RtspPlayerListener;
import valdanix.com.jefferyye.stream.player.StreamPlayer;
import valdanix.com.jefferyye.stream.player.StreamPlayerListener;
import valdanix.com.jefferyye.stream.player.StunListener;
import valdanix.com.jefferyye.stream.rtp.AMRNBRtpHandler;
import valdanix.com.jefferyye.stream.rtp.AudioPacketizer;
import valdanix.com.jefferyye.stream.rtp.G711RtpHandler;
import valdanix.com.jefferyye.stream.rtp.H264RtpHandler;
import valdanix.com.jefferyye.stream.rtp.RtpHandler;
import valdanix.com.jefferyye.stream.rtp.RtpListener;
import valdanix.com.jefferyye.stream.rtp.RtpSession;
import tw.com.pelvevan.embedded.WorldConnect.NetworkManager;
import valdanix.net.majorkernelpanic.streaming.mp4.MP4Config;
import valdanix.org.zoolu.sip.provider.SipProvider;

/**
 * Implements TakePictureInterface so the camera reports the picture here first; onPictureTaken
 * releases the media stream before passing the bytes to the interface given to takePicture.
 */
public class VIAEngine implements TakePictureInterface {
	private static final String TAG = "VIAEngine";
	private static final String VERSION = "0.1";
	/**
	 * Static, so setDebug on any instance switches logging for all of them and for the static
	 * listeners; most log calls are gated on it.
	 */
	private static boolean DEBUG = false;
	
	private static final String LIBVERSION = "v1.3";
	
    private String localIpAddress;
    /**
     * With the two-port spacing in initMediaStream, the audio port falls in 10000..65532 and the
     * video port in 10002..65534, both within MAX_PORT.
     */
    private static final int MIN_PORT = 10000;
    private static final int MAX_PORT = 65535;
	/**
	 * Poll interval of the stop and answer wait loops; with the counter guard below, a wait that
	 * starts at count 0 sleeps 32 times, about 64 seconds, before it forces the flags clear. The
	 * counter is static and reset only when the guard fires, so a later wait starts from whatever
	 * count an earlier wait left.
	 */
	private static final long SLEEP_TIME = 2000;
	private static final long KEEP_ALIVE_TIME = 100000;
	
	private SipProvider mSipProvider;
	private UserAgent mUserAgent;
	private UserProfile mUserProfile = null;
	
	// Device type
	public static final int INDOOR 		= 1;
	public static final int OUTDOOR 	= 2;
	public static final int BUILDINGDOOR = 3;
	/**
	 * Static and shared; it decides the profile's video send/receive flags in startEngine,
	 * PingClient versus PingServer, whether the RTSP and preview servers may start (OUTDOOR only),
	 * and the indoor wait for video before the mic starts.
	 */
	private static int machineType;
	
	// IDLE & ENGING CLOSED
	public static final int ENGINE_CLOSE = -99;
	public static final int UNIDLE = -1;
	public static final int IDLE = 0;
	
	// Call
	public static final int CALL_INCOMING = 1;
	public static final int CALL_STARTING = 2;
	public static final int CALL_INVITING = 3;
	/**
	 * Only ENGINE_CLOSE lets startEngine run, and only IDLE lets call run. The decoder listeners
	 * hand out RTP data only while the status is CALL_STARTING.
	 */
	private int status = ENGINE_CLOSE;
	
	// P2P
	private int mServerPort = 0;
	/**
	 * Set by initMediaStream on every run; the video port is always this value plus 2.
	 */
	public int mAudioRtpPort = 0;
	public int mVideoRtpPort = 0;
	
	private RtpSession mRtpSession;
	private AudioPacketizer mAudioPacketizer;
	
	// Doorbell status
	private static volatile boolean isCallStarting = false;
	private static int SLEEP_TIMES = 0;
	/**
	 * Held true by startCall through setup, and cleared in its finally block; hangupCall and
	 * stopCall poll until it is false before they release media.
	 */
	private static volatile boolean LOCK = false;
	/**
	 * Filled by startEngine and compared with caller in startMediaStream to decide whether the
	 * indoor side waits for video before starting the mic.
	 */
	private static String doorIntercomNum = "";
	private static String buildingIntercomNum = "";
	private static String caller = "";
	
	/**
	 * Held as Object and cast to RtpHandler at each use; initMediaStream picks the concrete audio
	 * type from mAudioFormat, and the video handler is always H264RtpHandler.
	 */
	private Object mAudioRtpHandler;
	private Object mVideoRtpHandler;
	private MediaStream mMediaStream;
	
	// Camera
	private Camera mCamera;
	private Mic mMic;
	/**
	 * Static; set by takePicture and invoked from onPictureTaken once the camera delivers the
	 * image.
	 */
	private static TakePictureInterface mTakePictureInterface;
	private SurfaceView mPreview;
	private MP4Config mMP4Config;
	
	// Preview
	private SurfaceView preview;
	
	// Supporting AMR-NB and G711 audio format
	private static String mAudioFormat;
	private AudioRecorder mAudioRecorder;
	
	// Audio Track
	private AudioTrack mAudioTrack;
	private AudioManager mAudioManager;
	
	// Remote Preview
	private Surface mRemoteSurface;
	/**
	 * Set true by startPhoneRtspPreview and cleared by either player listener on start or error,
	 * by stopPhoneRtspPreview, or by the wait-loop guard; answerCall and hangupCall poll on it.
	 */
	private static volatile boolean isRtspInitializing = false;
	/**
	 * Set by startPreviewClient and cleared by a successful stopPreviewClient; answerPreviewCall
	 * acts only while it is true.
	 */
	private static boolean isPreviewClientInitializing = false;
	private static PreviewClient mPreviewClient;
	/**
	 * One flag shared by the main player, the phone player and the preview client. The last start
	 * or stop of any of them writes it, so the is...RtspPreview checks report that last result and
	 * not the state of a particular player.
	 */
	private static boolean isPlaying = false;
	private static RtspPlayerListener mRtspPlayerListener;
	private static RtspServerListener mRtspServerListener;
	/**
	 * Public static, overwritten by each constructor, so static listeners and methods always reach
	 * the most recently constructed engine's listener.
	 */
	public static TSipListener mTSipListener;
	
	// Preview Server
	private PreviewServer mPreviewServer = null;
	private boolean isSystemAecEnabled = false;// A flag used to control AEC on the indoor
	
	// Main Station
	// 1. Play outdoor RTSP source
	private static StreamPlayer mainStreamPlayer;
	/**
	 * Listener for the main player: it clears isRtspInitializing once the player starts or fails,
	 * labels errors "main" for the player listener, and ignores packet loss.
	 */
	private static StreamPlayerListener mainStreamPlayerListener = new StreamPlayerListener() {
		
		@Override
		public void onPlayerStarting() {
			if(DEBUG) {
				Log.d(TAG, "mainStreamPlayer onPlayerStarting");
			}
			isRtspInitializing = false;
		}
		
		@Override
		public void onNetworkStable(boolean isNetworkStable) {
			mTSipListener.onNetworkStable(isNetworkStable);
		}

		@Override
		public void onPlayerError(int errorCode, String message) {
			if (DEBUG) {
				Log.e(TAG, "mainStreamPlayer onPlayerError");
			}
			isRtspInitializing = false;
			mRtspPlayerListener.onPlayerError("main", message);
		}

		@Override
		public void onPacketLoss() {
			// Do nothing
		}
	};
	
	// Phone or Tablet
	// 2. Play outdoor RTSP source
	private static StreamPlayer phoneStreamPlayer;
	/**
	 * Listener for the phone player, also passed to the PreviewClient in initPreviewClient; same
	 * flag handling as the main listener, but errors are labelled "phone" and packet loss is
	 * forwarded.
	 */
	private static StreamPlayerListener phoneStreamPlayerListener = new StreamPlayerListener() {
		
		@Override
		public void onPlayerStarting() {
			if(DEBUG) {
				Log.d(TAG, "phoneStreamPlayer onPlayerStarting");
			}
			isRtspInitializing = false;
		}
		
		@Override
		public void onNetworkStable(boolean isNetworkStable) {
			mTSipListener.onNetworkStable(isNetworkStable);
		}

		@Override
		public void onPlayerError(int errorCode, String message) {
			if (DEBUG) {
				Log.e(TAG, "mainStreamPlayer onPlayerError");
			}
			isRtspInitializing = false;
			mRtspPlayerListener.onPlayerError("phone", message);
		}

		@Override
		public void onPacketLoss() {
			mRtspPlayerListener.onPacketLoss();
		}
	};
	/**
	 * STUN results from the preview client: the public video and audio endpoints and errors go to
	 * the player listener, and the RTSP result is dropped.
	 */
	private static StunListener mStreamPlayerStunListener = new StunListener() {
		
		@Override
		public void onVideoStun(String publicIp, int publicPort) {
			if (DEBUG) {
				Log.d(TAG, "mStreamPlayerStunListener onVideoStun: public ip = " + publicIp + ", public port = " + publicPort);
			}
			mRtspPlayerListener.onVideoStun(publicIp, publicPort);
		}
		
		@Override
		public void onStunError(String errorMsg) {
			if (DEBUG) {
				Log.e(TAG, "mStreamPlayerStunListener onStunError: " + errorMsg);
			}
			mRtspPlayerListener.onStunError(errorMsg);
		}
		
		@Override
		public void onRTSPStun(String publicIp, int publicPort) {
			// Do nothing
		}
		
		@Override
		public void onAudioStun(String publicIp, int publicPort) {
			if (DEBUG) {
				Log.d(TAG, "mStreamPlayerStunListener onAudioStun: public ip = " + publicIp + ", public port = " + publicPort);
			}
			mRtspPlayerListener.onAudioStun(publicIp, publicPort);
		}
	};
	
	// Share preview (RTSP server & client)
	// 3. Outdoor send RTSP stream to indoor
	private PreviewServer mRtspServer = null;
	/**
	 * Shared by the RTSP server and the preview server; only start and error reach
	 * mRtspServerListener, and the session-level callbacks are left empty.
	 */
	private RtspStatusListener mRtspStatusListener = new RtspStatusListener() {
		
		@Override
		public void setupVideo(RtspSession mRtspSession) {
			// Do nothing
		}
		
		@Override
		public void setupAudio(RtspSession mRtspSession) {
			// Do nothing
		}
		
		@Override
		public void play(RtspSession mRtspSession) {
			// Do nothing
		}
		
		@Override
		public void onRtspStart() {
			if (DEBUG) {
				Log.d(TAG, "onRtspStart.");
			}
			mRtspServerListener.onRtspServerSuccess();
		}
		
		@Override
		public void onRtspPrepared() {
			if (DEBUG) {
				Log.d(TAG, "onRtspPrepared.");
			}
		}
		
		@Override
		public void onRtspError(int errorCode) {
			if (DEBUG) {
				Log.e(TAG, "onRtspError: " + errorCode);
			}
			mRtspServerListener.onRtspServerError();
		}
		
		@Override
		public void describe() {
			//Do nothing
		}
		
		@Override
		public void teardown(RtspSession mRtspSession) {
			// Do nothing
		}
	};
	/**
	 * STUN results from the outdoor servers: the public audio and video endpoints go to the server
	 * listener, and errors and the RTSP result are dropped.
	 */
	private StunListener mRtspServerStunListener = new StunListener() {
		
		@Override
		public void onVideoStun(String publicIp, int publicPort) {
			if (DEBUG) {
				Log.d(TAG, "mRtspServerStunListener onVideoStun: public ip = " + publicIp + ", public port = " + publicPort);
			}
			mRtspServerListener.onVideoStun(publicIp, publicPort);
		}
		
		@Override
		public void onStunError(String errorMsg) {
			// Do nothing
		}
		
		@Override
		public void onRTSPStun(String publicIp, int publicPort) {
			// Do nothing
		}
		
		@Override
		public void onAudioStun(String publicIp, int publicPort) {
			if (DEBUG) {
				Log.d(TAG, "mRtspServerStunListener onAudioStun: public ip = " + publicIp + ", public port = " + publicPort);
			}
			mRtspServerListener.onAudioStun(publicIp, publicPort);
		}
	};
	
	// Stun
	private TStunEngine mTStunEngine;
	
	// Recoder
	private Context mContext = null;
	/**
	 * needRecord is passed to Mic, AudioRecorder and Camera, and recordPath is only prefixed to
	 * their save file names.
	 */
	private boolean needRecord = false;
	private String recordPath;
	
	// NAT Type
	public static int NATType = 0;
	public static String XmppOwnID;
	
	/**
	 * Stored by call and reported to the listener through onCallOut.
	 */
	private String targetSIP;
	
	/**
	 * Stores the three listeners in static fields, so the static preview methods use whichever
	 * engine was built last. It also builds both decoders once, bound to the listeners below, for
	 * reuse on every call. setUserProfile must follow before startEngine, which dereferences the
	 * profile.
	 */
	public VIAEngine(Context context, 
					TSipListener sipListener,
					RtspPlayerListener playerListener,
					RtspServerListener serverListener) {
		
		mContext = context;
		mTSipListener = sipListener;
		mRtspPlayerListener = playerListener;
		mRtspServerListener = serverListener;
		mAudioDecoder = new Decoder(mAudioDecoderListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * Takes the first non-loopback address whose text has no ':', which skips IPv6 and follows the
	 * order the interfaces enumerate in. Any exception is swallowed, so the result then depends
	 * only on whether a value was stored earlier.
	 */
	private boolean setLocalIpAddress() {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.getHostAddress().toString()
									.contains(":")) {
						localIpAddress = inetAddress.getHostAddress()
								.toString();
						if (DEBUG) Log.i(TAG, "localIpAddress = " + localIpAddress);
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		if (DEBUG) Log.i(TAG, "localIpAddress = " + localIpAddress);
		return localIpAddress == null ? false : true;
	}
	
	private String getContactURL(String target, SipProvider sip_provider) {
		int at_index = target.indexOf("@");
		String user = at_index != -1 ? target.substring(0,at_index) : target;
		return user+"@"+localIpAddress+":"+sip_provider.getPort();
	}
	
	/**
	 * Built once in the constructor and reused; initAudioDecoder and initVideoDecoder give them a
	 * new MediaFormat on each startCall.
	 */
	private Decoder mAudioDecoder;
	private Decoder mVideoDecoder;
	
	/**
	 * Starts each decoder only if the profile asks for that medium; a failed start is only logged,
	 * and startCall goes on.
	 */
	private void startDecoder() {
		if (mUserProfile.audio) {
			if (mAudioDecoder.startDecoder()) {
				if (DEBUG) Log.d(TAG, "start audio decoder success.");
			} else {
				if (DEBUG) Log.e(TAG, "start audio decoder failed.");
			}
		}
		if (mUserProfile.video_receive) {
			if (mVideoDecoder.startDecoder()) {
				if (DEBUG) Log.d(TAG, "start video decoder success.");
			} else {
				if (DEBUG) Log.e(TAG, "start video decoder failed.");
			}
		}
	}
	
	/**
	 * The isDecoding checks leave decoders that never started untouched, so this can run after a
	 * call that failed during setup.
	 */
	private void stopDecoder() {
		if (mVideoDecoder.isDecoding) {
			mVideoDecoder.stopDecoder();
		}
		if (mAudioDecoder.isDecoding) {
			mAudioDecoder.stopDecoder();
		}
	}
	
	/**
	 * Supplies the video decoder's input: onQueueBuffer fills frameBuffer from the RTP handler and
	 * returns a timestamp, or -1 when there is no frame or the call is not in CALL_STARTING. Any
	 * exception, such as the null handler left by releaseMediaStream, is caught and also gives -1.
	 */
	private DecoderListener mVideoDecoderListener = new DecoderListener() {
		@Override
		public long onQueueBuffer(ByteBuffer frameBuffer) {
			
			try {
				if (status != CALL_STARTING) {
					return -1;
				} else {
					return queueRtpBuffer(frameBuffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return -1;
		}
		
		// A negative result from dequeueBufferData means no data was copied. Otherwise the
		// wall-clock time in milliseconds at the moment of the copy serves as the timestamp, not
		// an RTP timestamp.
		private long queueRtpBuffer(ByteBuffer frameBuffer) throws Exception {
			
			if (((RtpHandler) mVideoRtpHandler).dequeueBufferData(frameBuffer) < 0) {
				return -1;
			}

			return System.currentTimeMillis();
		}

		@Override
		public void onError(int errorCode) {
			if (DEBUG) Log.e(TAG, "Video Decoder error: " + errorCode);
		}

		@Override
		public void onStop() {
			if (DEBUG) Log.d(TAG, "Video Decoder is stop.");
		}

		@Override
		public void onFormatChanged() {
			if (DEBUG) Log.d(TAG, "Video onFormatChanged.");
		}
	};
	
	/**
	 * Audio twin of the video listener above: the same CALL_STARTING gate and -1 results, reading
	 * from the audio RTP handler.
	 */
	private DecoderListener mAudioDecoderListener = new DecoderListener() {
		@Override
		public long onQueueBuffer(ByteBuffer frameBuffer) {
			
			try {
				if (status != CALL_STARTING) {
					return -1;
				} else {
					return queueRtpBuffer(frameBuffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return -1;
		}
		
		private long queueRtpBuffer(ByteBuffer frameBuffer) throws Exception {
			
			if (((RtpHandler) mAudioRtpHandler).dequeueBufferData(frameBuffer) < 0) {
				return -1;
			}
			
			return System.currentTimeMillis();
		}

		@Override
		public void onError(int errorCode) {
			if (DEBUG) Log.e(TAG, "Audio Decoder error: " + errorCode);
		}

		@Override
		public void onStop() {
			if (DEBUG) Log.d(TAG, "Audio Decoder is stop.");
		}

		@Override
		public void onFormatChanged() {
			if (DEBUG) Log.d(TAG, "Audio onFormatChanged.");
		}
	};

			/**
			 * Builds an AMR-NB or G.711 A-law MediaFormat from the session's sample rate and
			 * channel count, and a streaming AudioTrack on the voice-call stream sized by
			 * getMinBufferSize. Any earlier track is released first. When the G711 recorder has an
			 * AudioRecord, the new track is created on that record's audio session id. startCall
			 * calls this after startMediaStream, which is where the recorder gets started.
			 */
			private void initAudioDecoder() {
				if (mRtpSession == null && DEBUG) {
					Log.e(TAG, "initAudioDecoder, mRtpSession == null");
				}
				int mAudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		
				int mAudioChannels;
				int sampleRate;
				MediaFormat audioFormat = null;
				
				if (DEBUG) Log.d(TAG, "Audio sample rate: " + mRtpSession.getAudioSampleRate());
				
				if (DEBUG) Log.d(TAG, "Audio channel count: " + mRtpSession.getAudioChannelCount());
				
				if ("AMRNB".equals(mAudioFormat)) {
					audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB,
							mRtpSession.getAudioSampleRate(), mRtpSession.getAudioChannelCount());	
				} else {
					audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_ALAW,
							mRtpSession.getAudioSampleRate(), mRtpSession.getAudioChannelCount());	
				}
				// 1. Channel
				if (mRtpSession.getAudioChannelCount() == 1) {
					mAudioChannels = AudioFormat.CHANNEL_OUT_MONO;
				} else if (mRtpSession.getAudioChannelCount() == 2) {
					mAudioChannels = AudioFormat.CHANNEL_OUT_STEREO;
				} else {
					mAudioChannels = -1;
				}
				
				// 2. Audio sample rate
				sampleRate = mRtpSession.getAudioSampleRate();
						
				// 3. AudioTrack
				int buffSize = AudioTrack.getMinBufferSize(sampleRate, mAudioChannels, mAudioEncoding);
				
				if (mAudioRecorder != null && mAudioRecorder.audioRecord != null) {
					if (mAudioTrack != null) {
						if (DEBUG) Log.e(TAG, "initAudioDecoder release AudioTrack");
						mAudioTrack.release();
						mAudioTrack = null;
					}
					if (DEBUG) Log.e(TAG, "initAudioDecoder new AudioTrack");
					mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
							audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
							mAudioChannels,
							AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM,
							mAudioRecorder.audioRecord.getAudioSessionId());
				} else {
					if (mAudioTrack != null) {
						if (DEBUG) Log.e(TAG, "initAudioDecoder release AudioTrack");
						mAudioTrack.release();
						mAudioTrack = null;
					}
					if (DEBUG) Log.e(TAG, "initAudioDecoder new AudioTrack");
					mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
							audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
							mAudioChannels,
							AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM);
				}

				((RtpHandler) mAudioRtpHandler).setAudioTrack(mAudioTrack);
				((RtpHandler) mAudioRtpHandler).setAudioFormat(mAudioFormat);

				mAudioDecoder.setAudioTrack(mAudioTrack);
				
				mAudioDecoder.setMediaFormat(audioFormat);
				try {
					if (mAudioDecoder.initDecoder(true)) {
						if (DEBUG) Log.d(TAG, "init audio decoder success.");
					} else {
						if (DEBUG) Log.d(TAG, "init audio decoder failed.");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			/**
			 * Turns the session's Base64 SPS and PPS into codec-specific data, each prefixed with
			 * the Annex-B start code, for a fixed 640x480 AVC format. If either is missing it
			 * returns before initDecoder, and the video decoder keeps whatever format it held
			 * before.
			 */
			private void initVideoDecoder() {
				MediaFormat mediaFormat = null;
				
				if (DEBUG) Log.d(TAG, "PPS: " + mRtpSession.getPPS());
				if (DEBUG) Log.d(TAG, "SPS: " + mRtpSession.getSPS());
				if (mRtpSession.getPPS() != null && mRtpSession.getSPS() != null) {
					byte[] pps = Base64.decode(mRtpSession.getPPS(), Base64.NO_WRAP);
					byte[] sps = Base64.decode(mRtpSession.getSPS(), Base64.NO_WRAP);
					// Four-byte start code; a PPS that decodes to 4 bytes yields an 8-byte csd
					// buffer.
					byte[] head = { 0x00, 0x00, 0x00, 0x01 };

					ByteBuffer hb = ByteBuffer.allocate(head.length + pps.length);
					ByteBuffer snd = ByteBuffer.allocate(head.length + sps.length);

					hb.put(head);
					snd.put(head);

					hb.put(pps);
					snd.put(sps);

					// flip puts position at 0 and limit at the bytes written, so MediaFormat reads
					// each buffer from the start.
					hb.flip();
					snd.flip();
					mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
					// SPS goes in csd-0 and PPS in csd-1, the order the AVC decoder expects.
					mediaFormat.setByteBuffer("csd-1", hb);
					mediaFormat.setByteBuffer("csd-0", snd);
					mVideoDecoder.setMediaFormat(mediaFormat);
				} else {
					return;
				}
				
				try {
					if (mVideoDecoder.initDecoder(false)) {
						if (DEBUG) Log.d(TAG, "init video decoder success.");
					} else {
						if (DEBUG) Log.d(TAG, "init video decoder failed.");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	/**
	 * Start client RTP handler and RTP session.
	 * @return false Start failed.
	 * @return true Start success.
	 */
	private boolean startMediaStream() {
		
		// Order of steps: start the video handler, play the RTP session, wrap it in a MediaStream,
		// start the camera on the video socket, start the audio handler, then start the mic
		// (AMRNB) or the packetizer and recorder (G711). It returns false at the first failure and
		// leaves the steps already started for releaseMediaStream to stop. Exceptions are printed
		// and also give false.
		if (DEBUG) Log.d(TAG, "startMediaStream");
		try {
			// Video RTP Handler
			if (mUserProfile.video_receive) {
				if (((RtpHandler) mVideoRtpHandler).start()) {
					if (DEBUG) System.out.println("Start video RTP handler success.");
				} else {
					if (DEBUG) System.err.println("Start video RTP handler failed.");
					return false;
				}
			}
			
			// Rtp Session
			if (mRtpSession != null) {
				// Camera and audio setup sit inside this null check, so without a session only the
				// RTP handlers start and the method still returns true.
				mRtpSession.play();
				// Media Stream
				mMediaStream = new MediaStream(mRtpSession, mAudioFormat);
				
				// Camera
				if (mUserProfile.video_send) {
					if (startCamera()) {
						if (mMediaStream == null && DEBUG) Log.e(TAG, "mMediaStream is NULL in startMediaStream().");
						if (mCamera == null && DEBUG) Log.e(TAG, "mCamera is NULL in startMediaStream().");
						if (mVideoRtpHandler == null && DEBUG) Log.e(TAG, "mVideoRtpHandler is NULL in startMediaStream().");
						if (((RtpHandler) mVideoRtpHandler).getSocket() == null && DEBUG) {
							Log.e(TAG, "((RtpHandler) mVideoRtpHandler).getSocket() is NULL in startMediaStream().");
						}
						if (!mMediaStream.prepareVideo(mCamera, ((RtpHandler) mVideoRtpHandler).getSocket())) {
							if (DEBUG) System.err.println("prepare video media stream failed.");
							return false;
						} else {
							if (DEBUG) System.out.println("prepare video media stream success.");
						}
					} else {
						if (DEBUG) System.err.println("startCamera() failed.");
						return false;
					}
				}
				
			}
			
			// Audio RTP Handler
			if (mUserProfile.audio) {
				if (((RtpHandler) mAudioRtpHandler).start()) {
					if (DEBUG) System.out.println("Start audio RTP handler success.");
				} else {
					if (DEBUG) System.err.println("Start audio RTP handler failed.");
					return false;
				}
			}
			
			if (mRtpSession != null && mUserProfile.audio) {
				
				// Indoor delays until receiving video data before starting the mic
				if (machineType == INDOOR &&
					mUserProfile.video_receive &&
					(caller.equals(doorIntercomNum) || caller.equals(buildingIntercomNum)) &&
					mVideoRtpHandler != null) {
					if (DEBUG) Log.i(TAG, "Indoor delays until receiving video data before starting Mic");
					// Polls every 10 ms while the video handler has not seen its first data;
					// hangupCall or stopCall clearing isCallStarting breaks the loop so teardown
					// is not blocked.
					while (((RtpHandler) mVideoRtpHandler).isFirstData && isCallStarting) {
						Thread.sleep(10);
					}
				}
				
				if ("AMRNB".equals(mAudioFormat)) {
					startMic();
					if (!mMediaStream.prepareAudio(mMic, ((RtpHandler) mAudioRtpHandler).getSocket())) {
						if (DEBUG) System.err.println("prepare audio media steram failed(AMRNB).");
						return false;
					} else {
						if (DEBUG) System.out.println("prepare audio media steram success(AMRNB).");
					}
				}
				if ("G711".equals(mAudioFormat)) {
					// The packetizer is built on the audio socket and given the recorder's sample
					// rate before startAudioRecorder hands it to the recorder.
					mAudioPacketizer = new AudioPacketizer(((RtpHandler) mAudioRtpHandler).getSocket(), mRtpSession);
					mAudioPacketizer.setSamplingRate(mAudioRecorder.getSamplingRate());
					startAudioRecorder();
					if (!mMediaStream.prepareAudio(mAudioRecorder, ((RtpHandler) mAudioRtpHandler).getSocket())) {
						if (DEBUG) System.err.println("prepare audio media steram failed(G711).");
						return false;
					} else {
						if (DEBUG) System.out.println("prepare audio media steram success(G711).");
					}
				}
					
			}

			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Init client RTP handler
	 * @return false Init failed.
	 * @return true Init success.
	 */
	private boolean initMediaStream() {
		
		// Picks one random base port, with audio on it and video two above. An audio handler is
		// created only when the profile has audio and the format is known, and a video handler
		// always, but only where none exists. A handler kept from before stays on its old port
		// even though the port fields were just changed. Returns false if any init fails or
		// throws.
		Log.i(TAG, "initMediaStream");
		
		// Random port redistribution
		int port = MIN_PORT + (int) (Math.random() * (MAX_PORT - MIN_PORT - 2));

		// Set local RTP port
		mServerPort = port;
		mAudioRtpPort = mServerPort;
		mVideoRtpPort = mAudioRtpPort + 2;

		try {

			// Audio RTP Handler
			if (mUserProfile.audio) {
				if (mAudioRtpHandler == null) {
					if ("AMRNB".equals(mAudioFormat)) {
						mAudioRtpHandler = new AMRNBRtpHandler(mAudioRtpListener);
						if (((AMRNBRtpHandler) mAudioRtpHandler).init(mAudioRtpPort)) {
							Log.i(TAG, "AMR-NB RTP Handler init success.");
						} else {
							Log.e(TAG, "AMR-NB RTP Handler init failed.");
							return false;
						}
					} else if ("G711".equals(mAudioFormat)) {
						mAudioRtpHandler = new G711RtpHandler(mAudioRtpListener);
						if (((G711RtpHandler) mAudioRtpHandler).init(mAudioRtpPort)) {
							Log.i(TAG, "G711 RTP Handler init success.");
						} else {
							Log.e(TAG, "G711 RTP Handler init failed.");
							return false;
						}
					}
					
				}
			}
			
			// Video RTP Handler
			if (mVideoRtpHandler == null) {
				mVideoRtpHandler = new H264RtpHandler(mVideoRtpListener);
				if (!((H264RtpHandler) mVideoRtpHandler).init(mVideoRtpPort)) {
					Log.e(TAG, "H264 RTP Handler init failed.");
					return false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Only the frame timeout reaches the application, through onAudioFrameTimeout; the first-frame
	 * callback returns true and the others only log or do nothing.
	 */
	private RtpListener mAudioRtpListener = new RtpListener() {
		
		@Override
		public void onPacketLoss() {
			Log.i(TAG, "Packet loss.");
		}
		
		@Override
		public void onNetworkStable(boolean isNetworkStable) {
			// Do nothing
		}
		
		@Override
		public boolean onFirstFrameArrive() {
			if (DEBUG) Log.i(TAG, "Audio receive first RTP packet.");
			return true;
		}

		@Override
		public void onFrameTimeout() {
			if (DEBUG) Log.e(TAG, "Audio receive RTP packet timeout.");
			mTSipListener.onAudioFrameTimeout();
		}

		@Override
		public void onFirstPacketArrive() {
			Log.i(TAG, "onFirstPacketArrive.");
		}
	};
	
	/**
	 * Video counterpart; a timeout reports onVideoFrameTimeout.
	 */
	private RtpListener mVideoRtpListener = new RtpListener() {
		@Override
		public void onPacketLoss() {
			Log.i(TAG, "Packet loss.");
		}
		
		@Override
		public void onNetworkStable(boolean isNetworkStable) {
			// Do nothing
		}
		
		@Override
		public boolean onFirstFrameArrive() {
			if (DEBUG) Log.i(TAG, "Video receive first RTP packet.");
			return true;
		}

		@Override
		public void onFrameTimeout() {
			if (DEBUG) Log.e(TAG, "Video receive RTP packet timeout.");
			mTSipListener.onVideoFrameTimeout();
		}

		@Override
		public void onFirstPacketArrive() {
			Log.i(TAG, "onFirstPacketArrive.");
		}
	};
	
	/**
	 * Stops decoders, RTP handlers and capture devices.
	 * @param reason
	 */
	private void releaseMediaStream(String reason) {
		// reason is only logged. Decoders stop before the handlers they read from are stopped and
		// cleared. Camera, mic and recorder are destroyed but their references are kept, so the
		// next initMedia builds new ones and a second release destroys them again. Every other
		// step checks for null and clears its field.
		if (DEBUG) Log.e(TAG, "releaseMediaStream " + reason);
		stopDecoder();
		if (mAudioRtpHandler != null) {
			((RtpHandler) mAudioRtpHandler).stop();
			mAudioRtpHandler = null;
		}
		if (mVideoRtpHandler != null) {
			((RtpHandler) mVideoRtpHandler).stop();
			mVideoRtpHandler = null;
		}
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		if (mMediaStream != null) {
			mMediaStream.stop();
			mMediaStream = null;
		}
		if (mAudioPacketizer != null) {
			mAudioPacketizer.stop();
			mAudioPacketizer = null;
		}
		if (mCamera != null) {
			mCamera.destroy();
		}
		if (mMic != null) {
			mMic.destroy();
		}
		if (mAudioRecorder != null) {
			mAudioRecorder.destroy();
		}
		if (mRtpSession != null) {
			mRtpSession = null;
		}
	}

	/**
	 * Creates the capture objects the profile and format call for. When video is sent it reads the
	 * camera's MP4Config and fails if none comes back. The config is then given to the user agent;
	 * when video is not sent, whatever mMP4Config held from earlier is passed instead.
	 */
	private boolean initMedia(SurfaceView preview) {
		if (DEBUG) Log.i(TAG, "initMedia");
		// Mic
		if (mUserProfile.audio) {
			if ("AMRNB".equals(mAudioFormat)) {
				mMic = new Mic();
				mMic.setRecord(needRecord);
				mMic.setSavePath(recordPath + "audio_test.3gp");
			} else if ("G711".equals(mAudioFormat)) {
				mAudioRecorder = new AudioRecorder();
				mAudioRecorder.setRecord(needRecord);
				mAudioRecorder.setSavePath(recordPath + "audio_test.3gp");
			}
		}
		
		// Camera
		if (mUserProfile.video_send) {
			mCamera = new Camera(mContext, preview);
			mCamera.setRecord(needRecord);
			mCamera.setSavePath(recordPath + "video_test.3gp");
			
			mMP4Config = null;
			try {
				mMP4Config = mCamera.getMP4Config();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (mMP4Config == null) {
				if (DEBUG) Log.e(TAG, "mMP4Config is NULL and return false.");
				return false;
			}
		}
		mUserAgent.setMP4Config(mMP4Config);
		return true;
	}
	
	/**
	 * Requires initMedia to have created mMic for the AMRNB format; a failed prepare or start is
	 * only logged.
	 */
	private void startMic() {
		if (mUserProfile.audio) {
			if (mMic.prepare() && mMic.start()) {
				if (DEBUG) System.out.println("mMic start success at > " + System.currentTimeMillis());
			} else {
				if (DEBUG) System.err.println("Start audio recording failed.");
			}
			
		}
	}
	
	/**
	 * The AEC flag and packetizer must be set before prepare. Only on a successful start does it
	 * report the four echo-canceller and noise-suppressor flags to the listener.
	 */
	private void startAudioRecorder() {
		if (mUserProfile.audio) {
			mAudioRecorder.setSystemAecEnabled(this.isSystemAecEnabled);
			mAudioRecorder.setAudioPacketizer(mAudioPacketizer);
			if (mAudioRecorder.prepare() && mAudioRecorder.start()) {
				if (DEBUG) System.out.println("mAudioRecorder start success at > " + System.currentTimeMillis());
				// Callback
				mTSipListener.onAcousticEchoCancelerAvailable(mAudioRecorder.getisAcousticEchoCancelerAvailable());
				mTSipListener.onAcousticEchoCancelerSuccess(mAudioRecorder.getisAcousticEchoCancelerSuccess());
				mTSipListener.onNoiseSuppressorAvailable(mAudioRecorder.getisNoiseSuppressorAvailable());
				mTSipListener.onNoiseSuppressorSuccess(mAudioRecorder.getisNoiseSuppressorSuccess());
			} else {
				if (DEBUG) System.err.println("Start audio recording failed.");
			}
			
		}
	}
	
	/**
	 * Returns true without touching the camera when the profile does not send video, so callers
	 * treat that as success.
	 */
	private boolean startCamera() {
		if (mUserProfile.video_send) {
			if (mCamera.prepare() && mCamera.start()) {
				if (DEBUG) System.out.println("Camera start success at > " + System.currentTimeMillis());
				return true;
			} else {
				if (DEBUG) System.err.println("Start video recording failed.");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Starts the STUN chain on the audio socket; the audio listener then starts video STUN, which
	 * stops and replaces this engine through stopSTUN. Nothing is started if the audio socket is
	 * null.
	 */
	private void runAudioSTUN() {
		if (DEBUG) Log.d(TAG, "Run Audio STUN connection.");
		stopSTUN();
		mTStunEngine = new TStunEngine(mUserProfile.mSTUNServer, mUserProfile.mSTUNPort);
		mTStunEngine.setListener(mAudioSTUNListener);
		if (((RtpHandler) mAudioRtpHandler).getSocket() != null) {
			mTStunEngine.start(((RtpHandler) mAudioRtpHandler).getSocket());
		} else {
			if (DEBUG) Log.e(TAG, "Run Audio STUN get socket null.");
		}
	}
	
	/**
	 * Unlike the audio step it does not check the video socket for null before starting.
	 */
	private void runVideoSTUN() {
		if (DEBUG) Log.d(TAG, "Run Video STUN connection.");
		stopSTUN();
		mTStunEngine = new TStunEngine(mUserProfile.mSTUNServer, mUserProfile.mSTUNPort);
		mTStunEngine.setListener(mVideoSTUNListener);
		mTStunEngine.start(((RtpHandler) mVideoRtpHandler).getSocket());
	}
	
	/**
	 * Stores the public audio port in the profile, reports it, and only then launches video STUN
	 * when either video direction is enabled, so the two lookups run one after the other on one
	 * engine field.
	 */
	private TStunListener mAudioSTUNListener = new TStunListener() {
		
		@Override
		public void onStunInfo(String publicIP, int port) {
			if (DEBUG) Log.d(TAG, "Audio STUN Info: " + publicIP + ":" + port);
			mUserProfile.audio_out_port = port;
			mTSipListener.onAudioStun(publicIP, port);
			// Launch Video STUN
			if (mUserProfile.video_receive || mUserProfile.video_send) runVideoSTUN();
		}
		
		@Override
		public void onStunError(String errorMessage) {
			if (DEBUG) Log.e(TAG, "Audio STUN error: " + errorMessage);
		}
	};
	
	/**
	 * Last link of the chain: stores and reports the public video port; errors are only logged.
	 */
	private TStunListener mVideoSTUNListener = new TStunListener() {
		
		@Override
		public void onStunInfo(String publicIP, int port) {
			if (DEBUG) Log.d(TAG, "Video STUN Info: " + publicIP + ":" + port);
			mUserProfile.video_out_port = port;
			mTSipListener.onVideoStun(publicIP, port);
		}
		
		@Override
		public void onStunError(String errorMessage) {
			if (DEBUG) Log.e(TAG, "Video STUN error: " + errorMessage);
		}
	};
	
	/**
	 * Clears the field even when it was already null, so runAudioSTUN and runVideoSTUN always
	 * begin from no engine.
	 */
	private void stopSTUN() {
		if (mTStunEngine != null) mTStunEngine.stop();
		mTStunEngine = null;
	}
	
	/**
	 * Returns the value it stored, so callers can use it inline.
	 */
	private int setStatus(int status) {
		this.status = status;
		return status;
	}
	
	/**
	 * Must be called before startEngine or call, which read the profile without a null check.
	 */
	public void setUserProfile(UserProfile profile) {
		mUserProfile = profile;
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * Stores the surfaces and intercom numbers even when it then refuses, because it runs only
	 * from ENGINE_CLOSE. It derives the profile's video flags from machineType, builds the user
	 * agent, goes to IDLE, and does a trial initMedia that is released at once before the audio
	 * format is stored. If something throws before IDLE, status stays UNIDLE and later calls
	 * return false until closeEngine resets it.
	 */
	public boolean startEngine(SurfaceView preview, String doorIntercomNum, String buildingIntercomNum, String AudioFormat) {
		if (DEBUG) Log.i(TAG, "startEngine 20151224 - Audio format = " + AudioFormat);
		this.preview = preview;
		VIAEngine.doorIntercomNum = doorIntercomNum;
		VIAEngine.buildingIntercomNum = buildingIntercomNum;
		
		if (status != ENGINE_CLOSE) return false;
		if (DEBUG) Log.d(TAG, "Start VIAEngine.");

		setStatus(UNIDLE);

		try {
		
		mUserProfile.setVideoSend(machineType);
		mUserProfile.setVideoReceive(machineType);
		
		mUserAgent = new UserAgent(mUserProfile);
		mUserAgent.setMachineType(machineType);
		setStatus(IDLE);
		
		// Init media
		if (initMedia(preview)) {
			releaseMediaStream("initMedia");
			setAudioFormat(AudioFormat);
			return true;
		} else {
			return false;
		}
		
		} catch (Exception e) {
			if (DEBUG) Log.e(TAG, "start VIAEngine failed");
			e.printStackTrace();
			return false;
		}
	}
	
	public void setSystemAecEnabled(boolean enabled) {
		this.isSystemAecEnabled = enabled;
	}
	
	/**
	 * Setting ENGINE_CLOSE first stops the decoder listeners from handing out data during the
	 * release, and lets startEngine run again afterwards.
	 */
	public void closeEngine() {
		setStatus(ENGINE_CLOSE);
		releaseMediaStream("closeEngine");
		stopSTUN();
		if (mUserAgent != null) {
			mUserAgent = null;
			if (DEBUG) Log.d(TAG, "Stop user agent.");
		}
		if (mSipProvider != null) {
			mSipProvider.halt();
			mSipProvider = null;
			if (DEBUG) Log.d(TAG, "Stop sip provider.");
		}
	}
	
	/**
	 * Works only from IDLE with a user agent. It prepares capture with the mPreview surface, wires
	 * the surfaces, allocates RTP handlers and starts STUN if enabled, then moves to CALL_INVITING
	 * and reports the target. A null flashMode on a non-indoor unit is only logged.
	 */
	public boolean call(String target_sip_address, String flashMode) {
		if (DEBUG) Log.i(TAG, "mUserProfile.video_send = " + mUserProfile.video_send +
				", mUserProfile.video_receive = " + mUserProfile.video_receive);
		if (flashMode == null && machineType != INDOOR) {
			if (DEBUG) Log.e(TAG, "flashMode = " + flashMode + ". Outdoor should set flash mode");
		}
		if (status != IDLE) return false;
		if (mUserAgent != null) {
			// Init media
			if (!initMedia(mPreview)) {
				return false;
			}
			
			// Set preview and remote view
			if (mUserProfile.video_send) {
				mCamera.setFlashMode(flashMode);
				mCamera.setSurfaceView(mPreview);
				if (DEBUG) Log.d(TAG, "Set preview surface.");
			}
			if (mUserProfile.video_receive) {
				mVideoDecoder.setSurface(mRemoteSurface);
				if (DEBUG) Log.d(TAG, "Set remote surface.");
			}
			
			targetSIP = target_sip_address;
			
			// Init media stream
			if (initMediaStream()) {
				if (mUserProfile.enableSTUN) runAudioSTUN();
			} else {
				if (DEBUG) Log.e(TAG, "Init media stream failed.");
				return false;
			}
		} else {
			if (DEBUG) Log.e(TAG, "mUserAgent is NULL in call()");
			return false;
		}
		setStatus(CALL_INVITING);
		mTSipListener.onCallOut(targetSIP);
		return true;
	}
	
	/**
	 * Only acts after startPreviewClient has set the initializing flag.
	 */
	public void answerPreviewCall() {
		if (isPreviewClientInitializing) {
			mPreviewClient.streamAudio();
			if (DEBUG) Log.e(TAG, "mPreviewClient start streamAudio");
		}
	}
	
	/**
	 * Waits, polling every SLEEP_TIME, for a starting phone preview to finish, and stops it on
	 * indoor units. It then prepares capture with the startEngine surface and allocates handlers
	 * as call does. Status is not checked or changed here; startCall moves it on.
	 */
	public void answerCall() {
		while(isRtspInitializing) {// Wait main stream player starts
			if (SLEEP_TIMES > 30) {// Avoid dead-lock
				isRtspInitializing = false;
				SLEEP_TIMES = 0;
			}
			sleep();
			SLEEP_TIMES++;
		}
		if (machineType == INDOOR) stopPhoneRtspPreview();
		if (initMedia(preview)) {
			if (mUserProfile.video_send) {
				mCamera.setSurfaceView(mPreview);
				if (DEBUG) Log.d(TAG, "Set preview surface.");
			}
			if (mUserProfile.video_receive) {
				mVideoDecoder.setSurface(mRemoteSurface);
				if (DEBUG) Log.d(TAG, "Set remote surface.");
			}
			
			// Init media stream
			if (initMediaStream()) {
				if (mUserProfile.enableSTUN) runAudioSTUN();
				if (DEBUG) Log.i(TAG, "Init media stream success.");
			} else {
				if (DEBUG) Log.e(TAG, "Init media stream failed.");
			}
		}
	}
	/**
	 * Clears isCallStarting first so a waiting startMediaStream ends, then waits for startCall and
	 * any RTSP start to finish. It reports onCallClosed before tearing down ping, STUN and media,
	 * and onStopCommunication after returning to IDLE. Ping errors are printed and do not stop the
	 * teardown.
	 */
	public void hangupCall() {
		if (DEBUG) Log.d(TAG, "hangupCall.");
		
		isCallStarting = false;
		while(LOCK || isRtspInitializing) {
			if (SLEEP_TIMES > 30) {// Avoid dead-lock
				LOCK = false;
				isRtspInitializing = false;
				SLEEP_TIMES = 0;
			}
			sleep();
			SLEEP_TIMES++;
		}
		
		mTSipListener.onCallClosed();
		try {
			stopPing();
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopSTUN();
		releaseMediaStream("hangupCall.");
		setStatus(IDLE);
		mTSipListener.onStopCommunication();
	}
	
	/**
	 * Needs the handlers from call or answerCall. It gets the RtpSession from the user agent and
	 * starts ping, and sets CALL_STARTING before any decoder so their listeners hand out data.
	 * Video decoder init comes before startMediaStream and audio decoder init after it. An
	 * exception propagates out, and then onStartCommunication is skipped.
	 */
	public void startCall(String c_address, int c_port, String u_address, int u_port) throws Exception {
		
		if (mUserAgent != null) {
			LOCK = true;
			isCallStarting = true;
			try {
			if (DEBUG) Log.i(TAG, "startCall set true, lock = " + LOCK);
			mTSipListener.onCallStarting(true);
			mRtpSession = mUserAgent.launchMediaApplication(c_address, c_port, u_address, u_port);
			
			// Ping
			try {
				startPing(c_address, c_port, u_address, u_port);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			setStatus(CALL_STARTING);
			if (machineType == OUTDOOR) {
				if (DEBUG) Log.i(TAG, "Stop RTSP Server.");
				stopRtspServer();
			}
			
			// Decoder
			if (mUserProfile.video_receive) {
				initVideoDecoder();
			}
			
			// Media Stream
			startMediaStream();
			
			if (mUserProfile.audio) {
				initAudioDecoder();
			}
			
			startDecoder();

			} finally {
				// These flags are cleared whether or not setup succeeded; startMediaStream's result is
				// not checked.
				LOCK = false;
				isCallStarting = false;
			}
			if (DEBUG) Log.i(TAG, "startCall set false, lock = " + LOCK);
			mTSipListener.onStartCommunication();
		} else {
			if (DEBUG) Log.e(TAG, "mUserAgent is NULL in startCall(). The call cannot start.");
		}
	}
	
	/**
	 * Like hangupCall, but it waits only on LOCK, goes to IDLE before tearing down, lets a ping
	 * exception propagate, and reports only onCallClosed.
	 */
	public void stopCall() throws Exception {
		
		if (DEBUG) Log.d(TAG, "stopCall.");

		isCallStarting = false;
		while(LOCK) {
			if (SLEEP_TIMES > 30) {// Avoid dead-lock
				LOCK = false;
				isRtspInitializing = false;
				SLEEP_TIMES = 0;
			}
			sleep();
			SLEEP_TIMES++;
		}
		setStatus(IDLE);
		stopPing();
		stopSTUN();
		releaseMediaStream("stopCall");
		
		mTSipListener.onCallClosed();
	}
	
	private PingClient mPingClient;
	private PingServer mPingServer;
	
	/**
	 * Indoor units run a PingClient over both RTP sockets with the NAT type and own ID; every
	 * other machine type runs a PingServer. Both RTP handlers must exist. Returns the start
	 * result.
	 */
	private boolean startPing(String c_ip, int c_port, String u_ip, int u_port) throws Exception {
		if (machineType == INDOOR) {
			mPingClient = new PingClient();
			mPingClient.init(c_ip, c_port, u_ip, u_port, 
					((RtpHandler) mAudioRtpHandler).getSocket(), 
					((RtpHandler) mVideoRtpHandler).getSocket(), 
					NATType, XmppOwnID);
			if (mPingClient.start()) {
				return true;
			}
		} else {
			mPingServer = new PingServer();
			mPingServer.init(((RtpHandler) mAudioRtpHandler).getSocket(), 
					 ((RtpHandler) mVideoRtpHandler).getSocket());
			if (mPingServer.start()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Chooses client or server by the current machineType, the same test startPing uses.
	 */
	private void stopPing() throws Exception {
		if (machineType == INDOOR) {
			if (mPingClient != null) {
				mPingClient.stop();
				mPingClient = null;
			}
		} else {
			if (mPingServer != null) {
				mPingServer.stop();
				mPingServer = null;
			}
		}
	}
	
	public void setPreview(SurfaceView preview) {
		mPreview = preview;
	}
	
	public void setRemoteView(Surface surface) {
		mRemoteSurface = surface;
		if (DEBUG) Log.d(TAG, "Set remote surface.");
	}
	
	/**
	 * Reuses the call's camera if one exists, otherwise makes one on the given surface; the result
	 * comes back through onPictureTaken.
	 */
	public boolean takePicture(TakePictureInterface takePictureInterface, SurfaceView preview) {
		mTakePictureInterface = takePictureInterface;
		if (mCamera == null) {
			mCamera = new Camera(mContext, preview);
		}
		return mCamera.takePicture(this);
	}
	
	/**
	 * Requires startEngine to have created the user agent, since the flag is forwarded to it.
	 */
	public void setDebug(boolean de) {
		DEBUG = de;
		mUserAgent.setDebug(DEBUG);
	}
	
	/**
	 * Outdoor only and at most one server; it listens on port 8554 at the address from
	 * NetworkManager. A start exception is printed, and the server object is still kept until
	 * stopRtspServer.
	 */
	public void startRtspServer(SurfaceView preview, String doorIntercomNum) {
		if (machineType == OUTDOOR && mRtspServer == null) {
			if (DEBUG) Log.i(TAG, "start RTSP server");
			mRtspServer = new PreviewServer(mContext, preview, doorIntercomNum, mRtspServerStunListener);
			mRtspServer.enableAll();
			try {
				mRtspServer.start(NetworkManager.getIPAddress(true), 8554, mRtspStatusListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gated on mRtspServer, not mPreviewServer, so it runs whenever startRtspServer has no server
	 * up; start exceptions propagate to the caller.
	 */
	public void startPreviewServer(SurfaceView preview, String doorIntercomNum) throws Exception {
		if (machineType == OUTDOOR && mRtspServer == null) {
			if (DEBUG) Log.i(TAG, "start PreviewServer");
			mPreviewServer = new PreviewServer(mContext, preview, doorIntercomNum, mRtspServerStunListener);
			mPreviewServer.enableAll();
			mPreviewServer.start(NetworkManager.getIPAddress(true), 8554, mRtspStatusListener);
		}
	}
	
	/**
	 * Rejects null addresses and non-positive ports before passing the session to the preview
	 * server.
	 */
	public void addPreviewSession(String remoteAudioIP, int remoteAudioPort, String localAudioIP, int localAudioPort) {
		if (mPreviewServer != null) {
			if (remoteAudioIP == null || localAudioIP == null ||
				remoteAudioPort <= 0 || localAudioPort <= 0) {
				Log.e(TAG, "[addPreviewSession] invalid IP or port");
				return;
			}
			mPreviewServer.processRequest(remoteAudioIP, remoteAudioPort, localAudioIP, localAudioPort);
		} else {
			Log.e(TAG, "[addPreviewSession] mPreviewServer is null");
		}
	}
	
	/**
	 * Expects startPreviewServer to have created the server.
	 */
	public void removePreviewSession(String remoteAudioIP, int remoteAudioPort, String localAudioIP, int localAudioPort) {
		mPreviewServer.processTeardown(remoteAudioIP, remoteAudioPort, localAudioIP, localAudioPort);
	}
	
	/**
	 * Also called by startCall on outdoor units, so a call frees the RTSP server.
	 */
	public void stopRtspServer() {
		if (machineType == OUTDOOR && mRtspServer != null) {
			if (DEBUG) Log.i(TAG, "stop RTSP");
			mRtspServer.stop();
			mRtspServer = null;
		}
	}
	
	/**
	 * Outdoor only, and expects startPreviewServer to have run.
	 */
	public void startPreviewCall() {
		if (machineType == OUTDOOR) mPreviewServer.decodeAudio();
	}
	
	/**
	 * Clears the field so startPreviewServer can create a new server later.
	 */
	public void stopPreviewServer() {
		if (machineType == OUTDOOR && mPreviewServer != null) {
			if (DEBUG) Log.i(TAG, "stop PreviewServer");
			mPreviewServer.stop();
			mPreviewServer = null;
		}
	}
	
	/**
	 * Main 1.Init main streaming
	 * @param surface
	 * @param uri
	 */
	public static void initMainRtspPreview(Surface surface, String uri, String STUN) {
		// Only the first call creates the player; stopMainRtspPreview does not clear it, so later
		// calls keep the first surface and URI.
		if (mainStreamPlayer == null) {
			mainStreamPlayer = new StreamPlayer(surface, mainStreamPlayerListener);
			mainStreamPlayer.setDataSource(uri);
			if (DEBUG) Log.i(TAG, "init main StreamPlayer");
		}
	}
	
	/**
	 * Main 2.Start main streaming preview
	 * @return
	 * @throws Exception
	 */
	public static boolean startMainRtspPreview() throws Exception {
		// Host and URI errors are printed and leave isPlaying as it was. Unlike the phone path, it
		// does not set isRtspInitializing.
		try {
			if (mainStreamPlayer != null) {
				isPlaying = mainStreamPlayer.play();
				if (DEBUG) Log.i(TAG, "start main StreamPlayer, isPlaying = " + isPlaying);
			} else {
				isPlaying = false;
				if (DEBUG) Log.e(TAG, "mainStreamPlayer is null. Cannot start main StreamPlayer.");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return isPlaying;
	}
	
	/**
	 * Main 3.Stop main streaming preview
	 * @return
	 */
	public static boolean stopMainRtspPreview() {
		// Stores the stop result in the shared isPlaying and keeps the player for a later restart.
		if (mainStreamPlayer != null) {
			isPlaying = mainStreamPlayer.stop();
			if (DEBUG) Log.i(TAG, "stop main StreamPlayer");
		} else {
			isPlaying = false;
			if (DEBUG) Log.e(TAG, "mainStreamPlayer is null. Cannot stop main StreamPlayer.");
		}
		
		return isPlaying;
	}
	
	/**
	 * Main 4.Is main streaming started
	 * @return
	 */
	public static boolean isMainRtspPreview() {
		// False when no player exists; otherwise the shared flag, which any player may have
		// written last.
		boolean isSuccess = mainStreamPlayer != null ? isPlaying : false;
		return isSuccess;
	}
	
	/**
	 * Indoor 1.Init phone preview
	 * @param surface
	 * @param uri
	 * @param audioFormat = AudioFormat
	 */
	public static void initPhoneRtspPreview(Surface surface, String uri, 
											String recordPath, String audioFormat) {
		// stopPhoneRtspPreview clears the player, so each init after a stop builds a new one with
		// the given surface, URI and format.
		if (phoneStreamPlayer == null) {
			phoneStreamPlayer = new StreamPlayer(surface, phoneStreamPlayerListener);
			phoneStreamPlayer.setDataSource(uri);
			phoneStreamPlayer.setAudioFormat(audioFormat);
			if (DEBUG) Log.i(TAG, "init phone StreamPlayer");
		}
	}
	
	/**
	 * @param surface
	 * @param audioFormat = AudioFormat
	 */
	public static void initPreviewClient(Surface surface, String audioFormat) {
		// Shares the phone listener, so its errors are labelled "phone" and it too clears
		// isRtspInitializing.
		if (mPreviewClient == null) {
			mPreviewClient = new PreviewClient(surface, phoneStreamPlayerListener, mStreamPlayerStunListener);
			mPreviewClient.setAudioFormat(audioFormat);
			mPreviewClient.setupMedia();
			if (DEBUG) Log.i(TAG, "initPreviewClient");
		}
	}
	
	/**
	 * @param surface
	 */
	public static void setPreviewClientSurface(Surface surface) {
		// Does nothing until initPreviewClient has created the client.
		if (mPreviewClient != null) mPreviewClient.setSuface(surface);
	}
	
	/**
	 * Get audio RTP port for IP connection
	 * @return
	 */
	public int getPreviewClientAudioPort() {
		// -1 signals that no preview client exists.
		if (mPreviewClient != null) return mPreviewClient.mAudioRtpPort;
		return -1;
	}
	
	/**
	 * Get video RTP port for IP connection
	 * @return
	 */
	public int getPreviewClientVideoPort() {
		if (mPreviewClient != null) return mPreviewClient.mVideoRtpPort;
		return -1;
	}
	
	/**
	 * Indoor 2.Start phone streaming preview
	 * @return
	 * @throws Exception
	 */
	public static boolean startPhoneRtspPreview() throws Exception {
		// Sets isRtspInitializing before play so answerCall and hangupCall wait until the phone
		// listener reports a start or an error.
		try {
			if (phoneStreamPlayer != null) {
				isRtspInitializing = true;
				isPlaying = phoneStreamPlayer.play();
				if (DEBUG) Log.i(TAG, "start phone StreamPlayer, isPlaying = " + isPlaying);
			} else {
				isPlaying = false;
				if (DEBUG) Log.e(TAG, "phoneStreamPlayer is null. Cannot start phone StreamPlayer.");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return isPlaying;
	}
	
	/**
	 * @param encodeFormat
	 * @param mimeType
	 * @param type
	 */
	public static void setupPreviewClient(String encodeFormat, String mimeType, String type) {
		// Ignored until initPreviewClient has created the client.
		if (mPreviewClient != null) {
			mPreviewClient.setupVideoEncoder(encodeFormat, mimeType);
			mPreviewClient.setMachineType(type);
		}
	}
	
	/**
	 * @param address
	 * @param rtspPort
	 * @param audioRtpPort
	 * @param videoRtpPort
	 * @param recordPath
	 * @return
	 */
	public static boolean startPreviewClient(String address, int rtspPort, int audioRtpPort, int videoRtpPort, String recordPath) {
		// Sets the initializing flag before play, so answerPreviewCall can stream audio even if
		// play fails.
		if (mPreviewClient != null) {
			isPreviewClientInitializing = true;
			mPreviewClient.setDataSource(address, rtspPort, audioRtpPort, videoRtpPort, recordPath);
			if (DEBUG) Log.i(TAG, "start mPreviewClient");
			isPlaying = mPreviewClient.play();
			if (DEBUG) Log.i(TAG, "start mPreviewClient, isPlaying = " + isPlaying);
		} else {
			isPlaying = false;
			if (DEBUG) Log.e(TAG, "mPreviewClient is null. Cannot start mPreviewClient.");
		}
		return isPlaying;
	}
	
	/**
	 * Indoor 3.Stop phone streaming preview
	 * @return
	 */
	public static boolean stopPhoneRtspPreview() {
		// Clears the player and the RTSP flag so waiting answer or hang-up loops can go on.
		if (phoneStreamPlayer != null) {
			isPlaying = phoneStreamPlayer.stop();
			phoneStreamPlayer = null;
			isRtspInitializing = false;
			if (DEBUG) Log.i(TAG, "stop phone StreamPlayer");
		} else {
			isPlaying = false;
			if (DEBUG) Log.e(TAG, "phoneStreamPlayer is null. Cannot stop phone StreamPlayer.");
		}
		
		return isPlaying;
	}
	
	/**
	 * @return
	 */
	public static boolean stopPreviewClient() {
		// If stop throws, the exception is printed and the client, flag and isPlaying are left
		// unchanged.
		if (mPreviewClient != null) {
			try {
				isPlaying = mPreviewClient.stop();
				mPreviewClient = null;
				isPreviewClientInitializing = false;
				if (DEBUG) Log.e(TAG, "stop mPreviewClient");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			isPlaying = false;
			if (DEBUG) Log.e(TAG, "mPreviewClient is null. Cannot stop mPreviewClient.");
		}
		if (DEBUG) Log.e(TAG, "stop mPreviewClient isPlaying = " + isPlaying);
		return isPlaying;
	}
	
	/**
	 * Indoor 4.Is phone streaming started
	 * @return
	 */
	public static boolean isPhoneRtspPreview() {
		// Same shared-flag rule as isMainRtspPreview, for the phone player.
		boolean isSuccess = phoneStreamPlayer != null ? isPlaying : false;
		return isSuccess;
	}
	
	/**
	 * 1 is INDOOR, 2 is OUTDOOR
	 */
	public static void setMachineType(int mType) {
		// Any value other than INDOOR takes the PingServer path, and only OUTDOOR enables the
		// servers, so BUILDINGDOOR behaves as neither for those checks.
		machineType = mType;
	}
	
	/**
	 * 1 is INDOOR, 2 is OUTDOOR
	 * @return
	 */
	public static int getMachineType() {
		return machineType;
	}
	
	/**
	 * An interrupt is printed and swallowed, so the wait loops simply poll again.
	 */
	private static void sleep() {
		try {
			Thread.sleep(SLEEP_TIME);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the call media first, which also destroys the camera, then forwards the image.
	 */
	@Override
	public void onPictureTaken(byte[] array) {
		releaseMediaStream("onPictureTaken");
		mTakePictureInterface.onPictureTaken(array);
	}
	
	/**
	 * Config the information on the local machine.
	 * @param isSender
	 * @return
	 */

	public boolean setLocal(boolean isSender) {
		// For a sender it writes fixed ports 21000/21002 into the profile, then stops both
		// handlers and recreates them through initMediaStream on new random ports, which are not
		// the profile values. A non-sender returns true without changes.
		if(isSender){
			mUserProfile.audio_port = 21000;
			mUserProfile.video_port = 21002;
			if (mAudioRtpHandler != null) {
				((RtpHandler) mAudioRtpHandler).stop();
				mAudioRtpHandler = null;
			}
			if (mVideoRtpHandler != null) {
				((RtpHandler) mVideoRtpHandler).stop();
				mVideoRtpHandler = null;
			}
			
			// Init media stream
			if (!initMediaStream()) {
				if (DEBUG) Log.e(TAG, "Init media stream failed.");
				return false;
			}
					
		}
		return true;
	}
	
	/**
	 * Private; startEngine is the only place it is set.
	 */
	private static void setAudioFormat(String format) {
		mAudioFormat = format;
	}
	
	/**
	 * Returns LIBVERSION ("v1.3"), not VERSION.
	 */
	public static String getVersion() {
		return LIBVERSION;
	}
}
