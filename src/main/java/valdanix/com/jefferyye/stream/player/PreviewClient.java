/*
 * Receives a remote sender's audio and video over RTP, decodes them, and plays audio on an
 * AudioTrack and video on a Surface, while pushing local microphone audio back. setupMedia picks a
 * port pair and opens the RTP handlers. It then runs STUN on the audio socket and, when that
 * answers, on the video socket, reporting each public address to the StunListener. play starts
 * pinging the remote through the same sockets, starts the handlers, prepares the recorder,
 * initializes both decoders and builds the RtpSession. Each decoder starts only when its RTP
 * listener reports a first frame, so call setAudioFormat, then setupMedia, then play.
 */
package valdanix.com.jefferyye.stream.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import com.zalsaza.network.udp.UDPClientListener;
import com.zalsaza.tstun.TStunEngine;
import com.zalsaza.tstun.TStunListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import valdanix.com.jefferyye.codec.Decoder;
import valdanix.com.jefferyye.codec.DecoderListener;
import valdanix.com.jefferyye.media.AudioRecorder;
import valdanix.com.jefferyye.media.Mic;
import valdanix.com.jefferyye.media.PingClient;
import valdanix.com.jefferyye.media.effect.EffectDataListener;
import valdanix.com.jefferyye.stream.rtcp.RtcpHandler;
import valdanix.com.jefferyye.stream.rtcp.RtcpListener;
import valdanix.com.jefferyye.stream.rtcp.RtcpPacket;
import valdanix.com.jefferyye.stream.rtp.AMRNBRtpHandler;
import valdanix.com.jefferyye.stream.rtp.AudioPacketizer;
import valdanix.com.jefferyye.stream.rtp.G711RtpHandler;
import valdanix.com.jefferyye.stream.rtp.H264RtpHandler;
import valdanix.com.jefferyye.stream.rtp.RtpHandler;
import valdanix.com.jefferyye.stream.rtp.RtpListener;
import valdanix.com.jefferyye.stream.rtp.RtpSession;
import valdanix.com.jefferyye.via.MediaStream;

/**
 * 单播端，用于接收播放广播端的音视频, 使用RTP传输
 *
 */
public class PreviewClient implements UDPClientListener{
	private final static boolean DEBUG = false;
	/**
	 * Both flags follow DEBUG, so turning DEBUG on enables every guarded log; as compile-time
	 * constants, false values drop the guarded calls entirely.
	 */
	private final static boolean MEASURE_DEBUG = DEBUG || false;
	private final static boolean DATA_DEBUG = DEBUG || false;
	private final static String TAG = "PreviewClient";

	//RTP关联对象
	private Object mAudioRtpHandler;
	/**
	 * Handlers are held as Object and cast at each use: audio to AMRNBRtpHandler or G711RtpHandler
	 * by audioFormat, video to H264RtpHandler, and both to RtpHandler for shared calls. They are
	 * null before setupMedia and after stop.
	 */
	private Object mVideoRtpHandler;
	private RtcpHandler mAudioRtcpHandler;
	private RtcpHandler mVideoRtcpHandler;
	/**
	 * Only one engine exists at a time; runAudioSTUN and runVideoSTUN stop the previous one before
	 * replacing it.
	 */
	private TStunEngine mTStunEngine; // STUN协议解析对象
	private PingClient mPingClient;

	/**
	 * Used as the remote host for both audio and video in play and prepareAudio.
	 */
	private String mSource;
	private int mAudioServerPort; // 内网音频端口
	private int mVideoServerPort; // 内网视频端口
	private int mNatType; // NAT类型，for点对点
	private String mXmppOwnID; // 单播访问端的XMPPID
	
	/**
	 * Chooses where decoder callbacks get input: Local reads a paced MediaExtractor, RTSP dequeues
	 * from the RTP handlers.
	 */
	private SourceType mSourceType = SourceType.RTSP;
	private StunListener mStunListener;
	private StreamPlayerListener mStreamPlayerListener;
	
	private Decoder mVideoDecoder;
	private Decoder mAudioDecoder;
	
	private AudioTrack mAudioTrack; // 音频解码后，将用AudioTrack播放

	private AudioPacketizer mAudioPacketizer;	//切分传输单元
	private AudioRecorder mAudioRecorder;	//录制音频工具类
	
	private String recordPath;
	private Mic mMic; //用于录制3Gpp格式
	
	private RtpSession mRtpSession; //sip和媒体管理类,进行推流
	private MediaStream mMediaStream;
	private String audioFormat;
	
	private MediaExtractor extractor = new MediaExtractor(); // 媒体文件解析，本地文件时专用
	private long startMs = 0; // 记录开始播放时间，本地文件时专用
	public boolean isPrepared = false;// 是否完成加载
	/**
	 * Set by play and cleared by stop or a decoder's onStop; while false, both onQueueBuffer
	 * callbacks return -1 without reading data.
	 */
	private boolean isStarting = false;// 是否开始解码
	/**
	 * In the Local path a false value makes the next read record startMs instead of advancing the
	 * extractor.
	 */
	private boolean isPlaying = false;
	private boolean isReceiveAudioPacket = false; // 是否已经接收到音频数据
	private boolean isReceiveVideoPacket = false; // 是否已经接收到视频数据
	/**
	 * Set only after initDecoder succeeds; the first-frame callbacks start a decoder only when its
	 * flag is true.
	 */
	private boolean isAudioDecoderInit = false; // 音频解码器是否准备好
	private boolean isVideoDecoderInit = false; // 视频解码器是否准备好

	
	private boolean needRecord = false; // 是否需要先录成3GPP文件，测试用
	
	private boolean waittingSPSPPS = false; //true: 需要SPS PPS的知晓

	/**
	 * Base port chosen in setupMedia; audio RTP binds to it and video to it plus 2.
	 */
	private int mServerPort = 0; // RTP服务端口，随机生成，随便填
	public int mAudioRtpPort = 0; // 音频端RTP用端口
	public int mVideoRtpPort = 0; // 视屏端RTP用端口
	
	private boolean isAudioSetup = false;
	
	private String audio_ip;
	private int audio_port;
	private String video_ip;
	private int video_port;
	private String machineType;

	/**
	 * STUN host comes from the STUNServer system property, falling back to the built-in default
	 * when unset.
	 */
	private static final String stun_ip = System.getProperty("STUNServer", "203.0.113.10");
	private static final int stun_port = 3478;

	/**
	 * Upper port bound; setupMedia subtracts 2 so the video port, base plus 2, stays within 16
	 * bits.
	 */
	private static final int MAX_PORT = 0xffff;
	private static final int MIN_PORT = 10000;

	/**
	 * Passed to onPlayerError with the matching string constants declared further down.
	 */
	public static final int ERROR_CONNECTION_TIMEOUT = 0;
	public static final int ERROR_RTP_FRAME_TIMEOUT = 1;

	private static final String OUTDOOR = "OUTDOOR";

	//TODO 格式信息
	protected int audio_sample_rate = 8000;	//音频采样率
	/**
	 * Used as the channel count in createAudioFormat and RtpSession.setAudioChannelCount, so 1
	 * gives mono.
	 */
	protected int audio_sample_size = 1;	//音频采样大小
	protected int audio_frame_size = 160;	//音频帧大小 应该满足 frame_size * sample_size = 160
	
	/**
	 * Base64-encoded H.264 parameter sets; setupVideoEncoder replaces them, and play reads them in
	 * initVideoDecoder and launchMediaApplication, so set them before play.
	 */
	private String SPS = "Z0IAHvQFAeyA";
	private String PPS = "aM48gA==";


	/**
	 * Read only in play when a new AudioRecorder is built, so a change applies from the next play.
	 */
	private boolean isSystemAecEnabled = true; // 是否启用系统自带AEC算法

	/**
	 * Field initializers, including the anonymous listeners, run before any constructor body, so
	 * the listeners passed here are already built.
	 */
	public PreviewClient(Surface surface, StreamPlayerListener listener){
		mAudioDecoder = new Decoder(mAudioDecoderListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		mVideoDecoder.setSurface(surface);
		this.mStreamPlayerListener = listener;
	}
	
	/**
	 * The effect listener goes only to the audio decoder.
	 */
	public PreviewClient(Surface surface, StreamPlayerListener listener,EffectDataListener effectDataListener ){
		mAudioDecoder = new Decoder(mAudioDecoderListener,effectDataListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		mVideoDecoder.setSurface(surface);
		this.mStreamPlayerListener = listener;
	}
	
	/**
	 * The STUN callbacks call mStunListener directly, so clients that call setupMedia need a
	 * constructor that takes a StunListener.
	 */
	public PreviewClient(Surface surface, StreamPlayerListener listener, StunListener stunListener){
		mAudioDecoder = new Decoder(mAudioDecoderListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		mVideoDecoder.setSurface(surface);
		this.mStreamPlayerListener = listener;
		this.mStunListener = stunListener;
	}
	
	public PreviewClient(Surface surface, StreamPlayerListener listener, StunListener stunListener,EffectDataListener effectDataListener){
		mAudioDecoder = new Decoder(mAudioDecoderListener,effectDataListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		mVideoDecoder.setSurface(surface);
		this.mStreamPlayerListener = listener;
		this.mStunListener = stunListener;
	}
	
	/**
	 * Without a Surface the video decoder has none until setSuface is called.
	 */
	public PreviewClient(StreamPlayerListener listener){
		mAudioDecoder = new Decoder(mAudioDecoderListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		this.mStreamPlayerListener = listener;
	}
	
	public PreviewClient(StreamPlayerListener listener,EffectDataListener effectDataListener){
		mAudioDecoder = new Decoder(mAudioDecoderListener,effectDataListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		this.mStreamPlayerListener = listener;
	}

	/**
	 * 设置是否启用系统自带AEC算法
	 * @param systemAecEnabled 是否启用
     */
	public void setSystemAecEnabled(boolean systemAecEnabled) {
		this.isSystemAecEnabled = systemAecEnabled;
	}

	// STUN协议由音频RTP端口开始发送，发送结果包括音频端IP和端口，和视频端IP和端口
	// 初始化播放器和解码器，等待推流
	public void setupMedia(){
		// The base port is drawn from [10000, 65533). For example, Math.random() = 0.5 gives 10000
		// + 0.5 * 55533 = 37766, so audio uses 37766 and video uses 37768, leaving the port
		// between them free.
		mServerPort = (int) (Math.random() * (MAX_PORT - 2 - MIN_PORT) + MIN_PORT);
		mAudioRtpPort = mServerPort;
		mVideoRtpPort = mServerPort + 2;
		// Handlers must exist before runAudioSTUN, which sends from the audio handler's socket.
		setupAudio();
		setupVideo();
		runAudioSTUN();
		isPlaying = true;
	}
	
	public void setupVideoEncoder(String sps, String pps) {
		// Only stored; the new values take effect at the next play.
		SPS = sps;
		PPS = pps;
	}
	
	public void setWaittingSPSPPS(boolean flag) {
		waittingSPSPPS = flag;
		// The handler gets the flag only if it already exists; before setupMedia only the field
		// changes.
		if(mVideoRtpHandler != null) {
			((H264RtpHandler)mVideoRtpHandler).setWaittingSPSPPS(waittingSPSPPS);
		}
	}

	/**
	 * Chains the two lookups: an audio result is stored, video STUN is started, and only then is
	 * the audio address reported.
	 */
	private TStunListener mAudioSTUNListener = new TStunListener() {
		@Override
		public void onStunInfo(String ip, int port) {
			audio_ip = ip;
			audio_port = port;
			if (MEASURE_DEBUG)
		    	Log.i(TAG, "Audio_ip: " + audio_ip + ", port: " + audio_port);
			try {
				// runVideoSTUN stops the engine delivering this callback; its exceptions are
				// caught so the audio result is still reported.
				runVideoSTUN();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mStunListener.onAudioStun(audio_ip, audio_port);
		}

		@Override
		public void onStunError(String err) {
		    if (MEASURE_DEBUG)
				Log.e(TAG, "Audio_Stun Error: " + err);
			mStunListener.onStunError(err);
		}
	};

	/**
	 * Ends the chain; the video result replaces nothing further and is reported directly.
	 */
	private TStunListener mVideoSTUNListener = new TStunListener() {
		@Override
		public void onStunInfo(String ip, int port) {
			video_ip = ip;
			video_port = port;
			mStunListener.onVideoStun(ip, port);
		}

		@Override
		public void onStunError(String err) {
		    if (MEASURE_DEBUG)
				Log.e(TAG, "Video_Stun Error: " + err);
			mStunListener.onStunError(err);
		}
	};

	/**
	 * audioFormat picks the handler and both bind mAudioRtpPort; any other value, including null,
	 * creates no audio handler.
	 */
	private void setupAudio(){
		try {
			if ("AMRNB".equals(audioFormat)) {
				mAudioRtpHandler = new AMRNBRtpHandler(mAudioRtpListener);
				((AMRNBRtpHandler)mAudioRtpHandler).init(mAudioRtpPort);
			} else if ("G711".equals(audioFormat)) {
				mAudioRtpHandler = new G711RtpHandler(mAudioRtpListener);
				((G711RtpHandler)mAudioRtpHandler).init(mAudioRtpPort);
					
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Video always uses an H.264 handler on mVideoRtpPort.
	 */
	private void setupVideo() {
		try {
			mVideoRtpHandler = new H264RtpHandler(mVideoRtpListener);
			((H264RtpHandler)mVideoRtpHandler).init(mVideoRtpPort);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 音频解码器由编解码类型决定，采用不同的解码器
		private void initAudioDecoder() {
			// AMRNB maps to audio/3gpp and any other format to A-law G.711; the third argument is
			// the channel count.
			MediaFormat aFormat = null;
			if ("AMRNB".equals(audioFormat))			
				aFormat = MediaFormat.createAudioFormat("audio/3gpp", audio_sample_rate, audio_sample_size);
			else
				aFormat = MediaFormat.createAudioFormat("audio/g711-alaw", audio_sample_rate, audio_sample_size);
			// Minimum byte buffer for 8000 Hz mono 16-bit PCM at the default rates.
			int minBufferSize = AudioTrack.getMinBufferSize(audio_sample_rate, 
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT); //获得缓冲区字节大小
			// play prepares the recorder before this runs, so when it holds an AudioRecord the
			// track is built on the same audio session id as capture.
			if(mAudioRecorder != null && mAudioRecorder.audioRecord != null) {
				if(mAudioTrack != null) {
					// Any earlier track is released before being replaced, so repeated play calls
					// do not leak tracks.
					mAudioTrack.release();
					mAudioTrack = null;
				}
				mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
						aFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
						aFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minBufferSize,
						AudioTrack.MODE_STREAM,
						mAudioRecorder.audioRecord.getAudioSessionId());
			} else {
				if(mAudioTrack != null) {
					mAudioTrack.release();
					mAudioTrack = null;
				}
				mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
						aFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
						aFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minBufferSize,
						AudioTrack.MODE_STREAM);
			}
			((RtpHandler)mAudioRtpHandler).setAudioTrack(mAudioTrack);
			((RtpHandler)mAudioRtpHandler).setAudioFormat(audioFormat);
			mAudioDecoder.setAudioTrack(mAudioTrack);
			mAudioDecoder.setMediaFormat(aFormat);
			try {
				// IOException or a false result leaves isAudioDecoderInit false, and the audio
				// first-frame callback then declines to start decoding.
				if(mAudioDecoder.initDecoder(true)){
					isAudioDecoderInit = true;
					if (DEBUG)
						Log.i(TAG, "initAudioDecoder: Audio Decoder is set up.");
		        }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	// 视频解码器初始化，使用SPS/PPS配置H264解码格式
	private void initVideoDecoder() {
		// NO_WRAP decoding expects the strings without line breaks.
		byte[] pps = Base64.decode(PPS, Base64.NO_WRAP);
		byte[] sps = Base64.decode(SPS, Base64.NO_WRAP);
		// Each parameter set gets the four-byte Annex-B start code; an 8-byte SPS becomes a
		// 12-byte buffer.
		byte[] header_sps = {0, 0, 0, 1};
		ByteBuffer csd0 = ByteBuffer.allocate(4 + pps.length);
		ByteBuffer csd1 = ByteBuffer.allocate(4 + sps.length);
		csd0.put(header_sps);
		csd1.put(header_sps);

		csd0.put(pps);
		csd1.put(sps);
		// flip sets position 0 and limit to 4 plus the set length, so the whole buffer is read.
		csd0.flip();
		csd1.flip();

		MediaFormat vFormat = null;
		// The decoder is configured for a fixed 640x480.
		vFormat = MediaFormat.createVideoFormat("video/avc", 640, 480);
		// csd0 holds the PPS and csd1 the SPS; for video/avc the SPS belongs under csd-0 and the
		// PPS under csd-1, which these two keys achieve.
		vFormat.setByteBuffer("csd-1", csd0);
		vFormat.setByteBuffer("csd-0", csd1);

		mVideoDecoder.setMediaFormat(vFormat);
		try {
			if(mVideoDecoder.initDecoder(false)) {
				if (DEBUG)
					Log.i(TAG, "initVideoDecoder: isVideoDecoderInit is true.");
				isVideoDecoderInit = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each handler is stopped and nulled, so a second stop finds nothing to do.
	 */
	private void stopRtpHandler() {
		if(mVideoRtpHandler != null) {
			((RtpHandler) mVideoRtpHandler).stop();
			mVideoRtpHandler = null;
		}
		if(mAudioRtpHandler != null) {
			((RtpHandler) mAudioRtpHandler).stop();
			mAudioRtpHandler = null;
		}
	}

	/**
	 * Only decoders reporting isDecoding are stopped, so a decoder never started by a first frame
	 * is skipped.
	 */
	private void stopDecoder(){
		if(mVideoDecoder.isDecoding){
			mVideoDecoder.stopDecoder();
		}
		if(mAudioDecoder.isDecoding){
			mAudioDecoder.stopDecoder();
		}
	}

	//解码监听器
	private DecoderListener mAudioDecoderListener = new DecoderListener() {

		/**
		 * 向解码缓冲区填充数据
		 * @param byteBuffer 解码器的输入缓冲区
		 * @return 数据时间戳，失败时返回-1
		 */
		@Override
		public long onQueueBuffer(ByteBuffer byteBuffer) {
			// A -1 return means nothing was queued; otherwise the value is the buffer's timestamp.
			if (!isStarting) {
				if (DEBUG)
					Log.i(TAG, "Audio queueInputBuffer not starting yet");
				return -1;
			}

			if (byteBuffer == null) {
				if (DEBUG)
					Log.e(TAG, "null audio buffer.");
				return -1;
			}

			try {
				// Enum values other than Local and RTSP fall through to -1, as do any exceptions
				// after being logged.
				switch (mSourceType) {
					case Local:
						return queueLocalBuffer(byteBuffer);
					case RTSP:
						return queueRtspBuffer(byteBuffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		// Paces file playback: with a sample time of 40000 µs, that is 40 ms, the loop sleeps in
		// 10 ms steps until 40 ms have passed since startMs. The first call records startMs and
		// reads the current sample without advancing.
		private long queueLocalBuffer(ByteBuffer byteBuffer) {
			if (isPlaying) {
				while ((extractor.getSampleTime() / 1000) 
						> (System.currentTimeMillis() - startMs)) {
					sleep(10);
				}
				extractor.advance();
			} else {
				startMs = System.currentTimeMillis();
			}
			
			// The sample is read into a temporary buffer sized by KEY_MAX_INPUT_SIZE, then copied
			// into the decoder's buffer.
			ByteBuffer buffer = ByteBuffer.allocate(mAudioDecoder.getMediaFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
			int size = extractor.readSampleData(buffer, 0);
			
            // readSampleData returns -1 at end of stream, which is passed on as -1.
            if (size > 0) {
				byteBuffer.clear();
				byteBuffer.put(buffer.array(), 0, size);
				isPlaying = true; //开始播放
				return extractor.getSampleTime();
			} else
				return -1;
		}

		private long queueRtspBuffer(ByteBuffer byteBuffer) throws Exception {
			if (byteBuffer == null) {
				if (DEBUG)
					Log.e(TAG, "buffer null");
				return -1;
			}

			// A non-negative result means the handler placed data in byteBuffer; wall-clock
			// milliseconds then serve as its timestamp.
			if (((RtpHandler)mAudioRtpHandler).dequeueBufferData(byteBuffer) >= 0) {
			    if (DATA_DEBUG)
					Log.i(TAG, "queueAudioBuffer: decode, buffer length: " + byteBuffer.limit());
				return System.currentTimeMillis();
			} else {
				return -1;
			}
			
		}

		@Override
		public void onFormatChanged() {
			
		}

		@Override
		public void onStop() {
			// The extractor is released only for a Local source that was actually started.
			if(isStarting){
				switch (mSourceType) {
				case Local:
					extractor.release();
					break;
				default:
					break;
				}
			}
			isStarting = false;
			isPlaying = false;
			// Only the audio side releases the AudioTrack; the video onStop leaves it alone.
			if(mAudioTrack != null) { //释放AudioTrack
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}

		@Override
		public void onError(int error) {
			
		}
		
	};
	
	private RtpListener mAudioRtpListener = new RtpListener() {
		@Override
		public boolean onFirstFrameArrive() {
			if (DEBUG)
				Log.i(TAG, "onFirstFrameArrive.");
			isReceiveAudioPacket = true;
			try {
				// Waits 500 ms before checking readiness; the return tells the handler whether
				// decoding began, false if initAudioDecoder had not succeeded.
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (isAudioDecoderInit) {
				mAudioDecoder.startDecoder();
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onFirstPacketArrive() {
			// The first packet of either stream calls Receive on the ping client.
			slowdownPing();
			Log.i(TAG, "onFirstPacketArrive.");
		}
		
		@Override
		public void onFrameTimeout() {
			// A frame timeout stops the whole client first, then reports ERROR_RTP_FRAME_TIMEOUT
			// with its string.
			try {
				stop();
				mStreamPlayerListener.onPlayerError(ERROR_RTP_FRAME_TIMEOUT, ERROR_RTP_FRAME_TIMEOUT_STR);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPacketLoss() {
			Log.i(TAG, "Packet loss.");
			mStreamPlayerListener.onPacketLoss();
		}

		@Override
		public void onNetworkStable(boolean stable) {
			mStreamPlayerListener.onNetworkStable(stable);
		}
		
	};
	
	/**
	 * Logs received RTCP only when DEBUG is on; no other action is taken.
	 */
	private RtcpListener mAudioRtcpListener = new RtcpListener() {
		@Override
		public void onRecvRtcp(RtcpPacket packet) {
			if (DEBUG)
				Log.i(TAG, "onRecvRtcp: " + packet.toString());
		}

	};
	
	
	//视频解码控制
	private DecoderListener mVideoDecoderListener = new DecoderListener() {
		
		// Same gating and source switch as the audio callback, fed from the video handler or the
		// extractor.
		@Override
		public long onQueueBuffer(ByteBuffer byteBuffer) {
			if (!isStarting) {
				if (DEBUG)
					Log.i(TAG, "Video queueInputBuffer not starting yet");
				return -1;
			}
			
			if (byteBuffer == null) {
				if (DEBUG)
					Log.e(TAG, "null video buffer.");
				return -1;
			} 

			try {
				switch (mSourceType) {
				case Local:
					return queueLocalBuffer(byteBuffer);
				case RTSP:
					return queueRtspBuffer(byteBuffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		private long queueLocalBuffer(ByteBuffer byteBuffer) {
			if (isPlaying) { // 按采样时间控制本地文件的读取速度
				while ((extractor.getSampleTime() / 1000) 
						> (System.currentTimeMillis() - startMs)) {
					sleep(10);
				}
				extractor.advance();
			} else {
				startMs = System.currentTimeMillis();
			}
			
			ByteBuffer buffer = ByteBuffer.allocate(mVideoDecoder.getMediaFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
			int size = extractor.readSampleData(buffer, 0);
			
            if (size > 0) {
				byteBuffer.clear();
				byteBuffer.put(buffer.array(), 0, size);
				isPlaying = true; //开始播放
				return extractor.getSampleTime();
			} else
				return -1;
			
		}

		private long queueRtspBuffer(ByteBuffer byteBuffer) throws Exception {
			// TODO 需要处理只有当每个RTP帧接收完时才标志推送数据
			if (((RtpHandler)mVideoRtpHandler).dequeueBufferData(byteBuffer) >= 0) {
			    if (DATA_DEBUG)
					Log.i(TAG, "queueVideoBuffer: decode, buffer length: " + byteBuffer.limit());
				// Wall-clock milliseconds serve as the timestamp for each dequeued video buffer.
				return System.currentTimeMillis();
			} else {
				return -1;
			}
		}

		@Override
		public void onError(int error) {
			Log.e(TAG, "Video Decoder error: " + error);
		}

		@Override
		public void onFormatChanged() {
			
		}

		@Override
		public void onStop() {
			// Same teardown as audio except that no AudioTrack is released here.
			if(isStarting){
				switch (mSourceType) {
				case Local:
					extractor.release();
					break;
				default:
					break;
				}
			}
			isStarting = false;
			isPlaying = false;
		}
		
	};
	
	private RtpListener mVideoRtpListener = new RtpListener() {
		
		@Override
		public boolean onFirstFrameArrive() {//收到第一个视频流后开始播放
			if (DEBUG)
				Log.i(TAG, "onVideoFirstFrameArrive.");
			isReceiveVideoPacket = true;
			
			try {
				// Video waits 100 ms before checking readiness, shorter than audio's 500 ms.
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//TODO 需要在视频流启动后，根据videoDecoder的初始化开始播放
			if (isVideoDecoderInit) {
				if (DEBUG)
					Log.i(TAG, "Start Video Decoder");
				mVideoDecoder.startDecoder();
				return true;
			} else {
				if (DEBUG)
					Log.i(TAG, "Video Decoder is not ready yet");
				return false;
			}
		}

		@Override
		public void onFirstPacketArrive() {
			slowdownPing();
			Log.i(TAG, "onFirstPacketArrive.");
		}
		
		@Override
		public void onFrameTimeout() {
			try {
				stop();
				// Same handling as the audio timeout: full stop, then the error report.
				mStreamPlayerListener.onPlayerError(ERROR_RTP_FRAME_TIMEOUT, ERROR_RTP_FRAME_TIMEOUT_STR);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPacketLoss() {
			Log.i(TAG, "Packet loss.");
			mStreamPlayerListener.onPacketLoss();
		}

		@Override
		public void onNetworkStable(boolean stable) {
			mStreamPlayerListener.onNetworkStable(stable);
		}
	};
	
	/**
	 * Logs video RTCP only when DEBUG is on.
	 */
	private RtcpListener mVideoRtcpListener = new RtcpListener() {
		@Override
		public void onRecvRtcp(RtcpPacket packet) {
			if (DEBUG)
				Log.i(TAG, "onRecvRtcp: " + packet.toString());
		}

	};
	
	/**
	 * Paired with ERROR_CONNECTION_TIMEOUT and ERROR_RTP_FRAME_TIMEOUT as the message argument of
	 * onPlayerError.
	 */
	protected static final String ERROR_CONNECTION_TIMEOUT_STR = "Connection timeout";  //链接超时
	protected static final String ERROR_RTP_FRAME_TIMEOUT_STR = "Receive RTP Frame timeout";//RTP帧超时

	/**
	 * Read by setupMedia to pick the audio handler and by play to pick decoder, recorder and push
	 * path, so set it first.
	 */
	public void setAudioFormat(String format) {
		this.audioFormat = format;
	}
	
	/**
	 * Only stores the values; play uses source as the host for both ports when pinging and
	 * building the RtpSession.
	 */
	public void setDataSource(String source, int audioPort, int videoPort, int natType, String xmppOwnID) {
		mSource = source;
		mAudioServerPort = audioPort;
		mVideoServerPort = videoPort;
		mNatType = natType;
		mXmppOwnID = xmppOwnID;
		Log.e(TAG, "Nat Type= " + String.valueOf(mNatType) + " XmppOwnID = " + xmppOwnID);
	}

	public void setMachineType(String machineType) {
		this.machineType = machineType;
		// For these models delay-frame skipping is turned off on both handlers, which must already
		// exist, with the audio one being G711.
		if ("D02".equals(machineType)||"DOOR05".equals(machineType)||"DOOR11C".equals(machineType))	{
			((G711RtpHandler)mAudioRtpHandler).setSkipDelayFrame(false);
			((H264RtpHandler)mVideoRtpHandler).setSkipDelayFrame(false);
		}

	}
	
	/**
	 * Returns false if already started or if any step throws. Ping comes first because it uses the
	 * handler sockets, and the recorder is prepared before initAudioDecoder so its session id is
	 * available.
	 */
	public boolean play(){
		if (isStarting)
			return false;
		try {
			// startPing's result is not checked; it returns false when a ping client already
			// exists.
			startPing(mSource, mAudioServerPort, mSource, mVideoServerPort, mNatType, mXmppOwnID);
			if ("AMRNB".equals(audioFormat)){
				((AMRNBRtpHandler)mAudioRtpHandler).start();
			} else if ("G711".equals(audioFormat)) {
				((G711RtpHandler)mAudioRtpHandler).start();
			}
			((H264RtpHandler)mVideoRtpHandler).start();
			mAudioRecorder = new AudioRecorder();
			mAudioRecorder.setSystemAecEnabled(isSystemAecEnabled);
			mAudioRecorder.prepare(); //准备声音录制相关，比如采用声AEC技术会影响音频输出
			// Set before the decoders are initialized so their queue callbacks accept data once
			// decoding starts.
			isStarting = true;
			initAudioDecoder();
			initVideoDecoder();
			prepareAudio();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return isStarting;
	}
	
	/**
	 * Ping and STUN are stopped before the RTP handlers whose sockets they were given. It returns
	 * false, because isPlaying has just been cleared.
	 */
	public boolean stop(){
		// Each stage has its own try so a failure in one does not skip the later teardown.
		try {
			stopPing();
			stopSTUN();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stopDecoder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stopRtpHandler();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mMic != null){
				mMic.destroy();
				mMic = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(mAudioPacketizer != null) {
				mAudioPacketizer.stop();
				mAudioPacketizer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mAudioRecorder != null) {
				mAudioRecorder.destroy();
				mAudioRecorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		isStarting = false;
		isPlaying = false;
		isAudioSetup = false;
		return isPlaying;
	}
	
	/**
	 * Lets the video output Surface be set or changed after construction.
	 */
	public void setSuface(Surface surface){
		mVideoDecoder.setSurface(surface);
	}

	/**
	 * STUN runs on the audio RTP socket itself, so the reported public port is the one the RTP
	 * stream uses.
	 */
	private void runAudioSTUN() {
		stopSTUN();
		mTStunEngine= new TStunEngine(stun_ip, stun_port);
		mTStunEngine.setListener(mAudioSTUNListener);
		mTStunEngine.start(((RtpHandler)mAudioRtpHandler).getSocket());
	}

	private void runVideoSTUN() {
		stopSTUN();
		mTStunEngine= new TStunEngine(stun_ip, stun_port);
		mTStunEngine.setListener(mVideoSTUNListener);
		mTStunEngine.start(((RtpHandler)mVideoRtpHandler).getSocket());
	}
	
	/**
	 * Safe to call with no engine; the field is always left null.
	 */
	private void stopSTUN() {
		if(mTStunEngine != null) {
			mTStunEngine.stop();
		}
		mTStunEngine = null;
	}

	/**
	 * Returns false when a client already exists, when start fails, or on any exception. The ping
	 * client is given the RTP sockets so its traffic shares their ports.
	 */
	private boolean startPing(String audioSource, int audioPort, String videoSource, int videoPort, int natType, String xmppOwnID) {
		try {
			if (mPingClient != null)
				return false;
			mPingClient = new PingClient();
			mPingClient.init(audioSource, audioPort, videoSource, videoPort, ((RtpHandler)mAudioRtpHandler).getSocket(), ((RtpHandler)mVideoRtpHandler).getSocket(),natType,xmppOwnID);
			if (mPingClient.start())
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void stopPing(){
		// The field is nulled only after stop succeeds; a throwing stop leaves the old client in
		// place.
		if (mPingClient != null){
			try {
				mPingClient.stop();
				mPingClient = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called from both first-packet callbacks; does nothing without a ping client.
	 */
	private void slowdownPing(){
		if (mPingClient != null){
			try {
				mPingClient.Receive();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An interruption is logged and ends the sleep early.
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Called by play after both decoders are initialized, so an exception here makes play return
	 * false.
	 */
	public void prepareAudio() {
		if (DEBUG)
			Log.i(TAG, "prepareSip().");

		// Ping is limited to video so the audio socket is left to the media push set up below.
		mPingClient.setPingVideoOnly(true); // 媒体信息只发送视频端连接

		if ("AMRNB".equals(audioFormat)){
			mMic = new Mic();
			mMic.setRecord(needRecord);
			mMic.setSavePath(recordPath + "audio_test.3gp");
		}else if ("G711".equals(audioFormat)) {
			mAudioRecorder.setRecord(needRecord);
			mAudioRecorder.setSavePath(recordPath + "audio_test.3gp");
		}


		// The same host is used for audio and video.
		mRtpSession = launchMediaApplication(mSource, mAudioServerPort, mSource, mVideoServerPort); //信息交互器配置
		/*************** 开始推流 **************/
		if(mRtpSession != null){
			if (DEBUG)
				Log.i(TAG, "prepareSip(): Start push audio and prepare record(if needed) audio!");
			mMediaStream = new MediaStream(mRtpSession, audioFormat);
			// Only G711 pushes captured audio; AMRNB only configures a Mic here.
			if ("G711".equals(audioFormat)) {
				try {
					mAudioPacketizer = new AudioPacketizer(((RtpHandler)mAudioRtpHandler).getSocket(), mRtpSession);
					mAudioPacketizer.setSamplingRate(mAudioRecorder.getSamplingRate());
					startAudioRecorder();
					mMediaStream.prepareAudio(mAudioRecorder, ((RtpHandler)mAudioRtpHandler).getSocket());
				} catch (IOException e) {
					// Wrapped in a RuntimeException, which play catches before returning false.
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	
	/**
	 * 推流操作
	 */
	public void streamAudio() {
		if (DEBUG)
			Log.i(TAG, "streamSip().");
		// Does nothing until prepareAudio has built an RtpSession.
		if(mRtpSession != null){
			if (DEBUG)
				Log.i(TAG, "streamSip(): Start push audio and prepare record(if needed) audio!");
			mRtpSession.play();
		}
	}
	
	private void startAudioRecorder() {
		if (DEBUG)
			System.out.println("Start audio recorder.");
		// The packetizer is attached before start so captured frames reach it from the first one;
		// a failed start is only printed.
		mAudioRecorder.setAudioPacketizer(mAudioPacketizer);
		if (!mAudioRecorder.start())
			System.err.println("Start audio recording failed.");
				
	}	
	
	// 创建RtpSession，设置对端IP地址、端口和SPS/PPS
	public RtpSession launchMediaApplication(final String ip, final int audioPort, final String ip1, final int videoPort) {
		// ip1 is only logged; the session gets its address from ip alone.
		if (DEBUG) {
			Log.i(TAG, "launchMediaApplication: ip: " + ip);
			Log.i(TAG, "launchMediaApplication: audioPort: " + audioPort);
			Log.i(TAG, "launchMediaApplication: ip1: " + ip1);
			Log.i(TAG, "launchMediaApplication: videoPort: " + videoPort);
		}
		RtpSession rtpSession = new RtpSession();
		
		rtpSession.setAudioSampleRate(audio_sample_rate);
		rtpSession.setAudioChannelCount(audio_sample_size);
		
		if (null != ip)
			rtpSession.setIP(ip);
		
		// Non-positive ports and a null ip leave the session's own values untouched.
		if (audioPort > 0)
			rtpSession.setAudioPort(audioPort);
		
		if (videoPort > 0)
			rtpSession.setVideoPort(videoPort);

		rtpSession.setSPS(SPS);
		rtpSession.setPPS(PPS);
		rtpSession.getAudioPort();
		return rtpSession;
	}

	/**
	 * UDPClientListener callbacks are empty; all traffic goes through the RTP handlers.
	 */
	@Override
	public void onError(int errorCode) {
		
	}

	@Override
	public void onRecv(InetAddress srcIP, int srcPort, byte[] data, int size) {
	}
}
