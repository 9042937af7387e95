/*
 * Plays an RTSP URL or an absolute local file path, feeding two Decoder instances that pull their
 * input through listener callbacks. For RTSP, play() starts an RtspClient and sends DESCRIBE.
 * onDescribe then opens the RTP and RTCP receivers, initialises the decoders and sends SETUP,
 * onSetup sends PLAY, and each decoder's onQueueBuffer dequeues data from its RTP handler. For a
 * local file, a MediaExtractor supplies samples paced against the wall clock. The shared flags
 * isStarting and isPlaying gate the queue callbacks; setDataSource (and setAudioFormat for RTSP
 * audio) must be called before play(), and stop() tears down and resets the session.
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import valdanix.com.jefferyye.codec.Decoder;
import valdanix.com.jefferyye.codec.DecoderListener;
import valdanix.com.jefferyye.media.effect.EffectDataListener;
import valdanix.com.jefferyye.stream.rtcp.RtcpHandler;
import valdanix.com.jefferyye.stream.rtcp.RtcpListener;
import valdanix.com.jefferyye.stream.rtcp.RtcpPacket;
import valdanix.com.jefferyye.stream.rtp.AMRNBRtpHandler;
import valdanix.com.jefferyye.stream.rtp.G711RtpHandler;
import valdanix.com.jefferyye.stream.rtp.H264RtpHandler;
import valdanix.com.jefferyye.stream.rtp.RtpHandler;
import valdanix.com.jefferyye.stream.rtp.RtpListener;
import valdanix.com.jefferyye.stream.rtsp.MediaDescription;
import valdanix.com.jefferyye.stream.rtsp.RtspClient;
import valdanix.com.jefferyye.stream.rtsp.RtspClientListener;
import tw.com.pelvevan.embedded.WorldConnect.NetworkManager;

public class StreamPlayer implements
		RtspClientListener,
		UDPClientListener {

	private static final String TAG = "StreamPlayer";
	private static final boolean DEBUG = false;
	private static final boolean MEASURE_DEBUG = false;
	private static final boolean DATA_DEBUG = false;
	/**
	 * Bounds of the random local port that play() hands to the RTSP client.
	 */
	private static final int MIN_PORT = 10000;
	private static final int MAX_PORT = 65535;
	/**
	 * Target value for which the SDP control attribute is sent in SETUP without the source prefix.
	 */
	private static final String OUTDOOR = "OUTDOOR";

	/**
	 * Error codes passed to StreamPlayerListener.onPlayerError, each paired with the message
	 * string below.
	 */
	public static final int ERROR_CONNECTION_TIMEOUT = 0;
	public static final int ERROR_RTP_FRAME_TIMEOUT = 1;

	protected static final String ERROR_CONNECTION_TIMEOUT_STR =
			"Connection timeout";
	protected static final String ERROR_RTP_FRAME_TIMEOUT_STR =
			"Receive RTP Frame timeout";

	private StreamPlayerListener mStreamPlayerListener = null;

	private Decoder mAudioDecoder = null;
	private Decoder mVideoDecoder = null;
	private MediaExtractor extractor;
	private AudioTrack mAudioTrack;
	private RtcpHandler mAudioRtcpHandler;
	private RtcpHandler mVideoRtcpHandler;
	private MediaDescription mAudioMD;
	private MediaDescription mVideoMD;

	private String mSource;
	private String target;
	/**
	 * Chosen in play() from the source prefix; it selects which queue path the decoder listeners
	 * take.
	 */
	private SourceType mSourceType = SourceType.Local;
	/**
	 * Wall-clock time in ms when the first local sample was read; local sample times are measured
	 * against it for pacing.
	 */
	private long startMs = 0;

	private int mPort;

	public boolean isPrepared = false;

	private boolean isStarting = false;
	private boolean isPlaying = false;
	/**
	 * Set by the RTP listeners when the first full frame arrives; the video flag makes onRtspError
	 * ignore later RTSP errors.
	 */
	private boolean isReceiveAudioPacket = false;
	private boolean isReceiveVideoPacket = false;
	private boolean isAudioSetup = false;

	private boolean isVideoSetup = false;
	private String audioFormat;
	private RtspClient mRtspClient;
	/**
	 * Hold the active RTP handlers, typed as Object and cast to RtpHandler or the concrete handler
	 * class at each use.
	 */
	private Object mAudioRtpHandler;
	private Object mVideoRtpHandler;

	/**
	 * Local RTP receive ports; each stream's RTCP handler listens on the port one above, so audio
	 * uses 23450/23451 and video 23452/23453.
	 */
	private int mReceiveAudioPort = 23450;
	private int mReceiveVideoPort = 23452;

	/**
	 * Supplies the audio decoder's input on demand and resets the shared playback state when that
	 * decoder stops.
	 */
	private DecoderListener mAudioDecoderListener = new DecoderListener() {

		@Override
		public void onFormatChanged() {
		}

		// Fills byteBuffer with the next encoded unit and returns its timestamp, or -1 when the
		// player is not started, the buffer is null, or no data is available.
		@Override
		public long onQueueBuffer(ByteBuffer byteBuffer) {

			if (isStarting == false) {
				return -1;
			}

			if (byteBuffer == null) {
				return -1;
			}

			switch(mSourceType) {
			case RTSP:
				return queueRtspBuffer(byteBuffer);
			case Local:
				return queueLocalBuffer(byteBuffer);
			}

			return -1;
		}

		// Paces local playback by the wall clock. On the first call it only records startMs and
		// reads the current sample. On later calls it waits until the previously queued sample is
		// due, then advances. For example, a sample at 250000 µs is due 250 ms after startMs, so
		// at 200 ms elapsed it sleeps in 10 ms steps until 250 ms have passed.
		private long queueLocalBuffer(ByteBuffer byteBuffer) {

			if (isPlaying == true) {
				while ((extractor.getSampleTime() / 1000) >
				(System.currentTimeMillis() - startMs)) {
					sleep(10);
				}
				extractor.advance();
			} else {
				startMs = System.currentTimeMillis();
			}

			// A scratch buffer sized by the format's maximum input size receives the sample, which
			// is then copied into the decoder's buffer from position zero.
			ByteBuffer buffer = ByteBuffer.allocate(mAudioDecoder.getMediaFormat()
					.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
			int dataSize = extractor.readSampleData(buffer, 0);
			if (dataSize > 0) {
				byteBuffer.clear();
				byteBuffer.put(buffer.array(), 0, dataSize);
				isPlaying = true;
				// Returns the extractor's sample time in microseconds; a read of zero or fewer
				// bytes means there is no more data.
				return extractor.getSampleTime();
			} else {
				return -1;
			}
		}

		// Uses the current wall-clock ms as the timestamp rather than an RTP timestamp; a negative
		// dequeue length means nothing was ready. An exception is only printed, and the call still
		// returns the current time.
		private long queueRtspBuffer(ByteBuffer byteBuffer) {

			if (byteBuffer == null) {
				return -1;
			}

			try {
				int len = ((RtpHandler) mAudioRtpHandler).dequeueBufferData(byteBuffer);
				if (len < 0) {
					return -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return System.currentTimeMillis();
		}

		@Override
		public void onError(int i) {
			Log.e(TAG, "Audio Decoder error: " + i);
		}

		// Releases the extractor for a local source only while the session is marked starting,
		// then clears the shared flags, after which both decoders' queue callbacks return -1.
		@Override
		public void onStop() {
			if (isStarting == true) {
				switch(mSourceType) {
				case RTSP:
					break;
				case Local:
					extractor.release();
					break;
				}
			}

			isStarting = false;
			isPlaying = false;
		}
	};

	private RtpListener mAudioRtpListener = new RtpListener() {

		@Override
		public boolean onFirstFrameArrive() {

			isReceiveAudioPacket = true;

			return true;
		}

		public void onFirstPacketArrive() {

			Log.i(TAG, "onFirstPacketArrive.");
		}

		@Override
		public void onPacketLoss() {
		}

		// A frame timeout is reported to the player listener as ERROR_RTP_FRAME_TIMEOUT; the
		// player itself is not stopped here.
		@Override
		public void onFrameTimeout() {

			mStreamPlayerListener.onPlayerError(
					ERROR_RTP_FRAME_TIMEOUT, ERROR_RTP_FRAME_TIMEOUT_STR);
		}

		@Override
		public void onNetworkStable(boolean isStable) {
		}
	};

	private RtcpListener mAudioRtcpListener = new RtcpListener() {

		@Override
		public void onRecvRtcp(RtcpPacket rtcp) {
		}
	};

	/**
	 * Mirrors the audio listener for the video decoder, using the video RTP handler and the same
	 * shared extractor and flags.
	 */
	private DecoderListener mVideoDecoderListener = new DecoderListener() {

		@Override
		public void onFormatChanged() {
		}

		@Override
		public long onQueueBuffer(ByteBuffer byteBuffer) {

			if (isStarting == false) {
				return -1;
			}

			if (byteBuffer == null) {
				return -1;
			}

			switch(mSourceType) {
			case RTSP:
				return queueRtspBuffer(byteBuffer);
			case Local:
				return queueLocalBuffer(byteBuffer);
			}

			return -1;
		}

		private long queueLocalBuffer(ByteBuffer byteBuffer) {

			if (isPlaying == true) {
				while ((extractor.getSampleTime() / 1000) >
				(System.currentTimeMillis() - startMs)) {
					sleep(10);
				}
				extractor.advance();
			} else {
				startMs = System.currentTimeMillis();
			}

			ByteBuffer buffer = ByteBuffer.allocate(mVideoDecoder.getMediaFormat()
					.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
			int dataSize = extractor.readSampleData(buffer, 0);
			if (dataSize > 0) {
				byteBuffer.clear();
				byteBuffer.put(buffer.array(), 0, dataSize);
				isPlaying = true;
				return extractor.getSampleTime();
			} else {
				return -1;
			}
		}

		// As on the audio side, returns wall-clock ms on success and -1 when the handler has
		// nothing to give.
		private long queueRtspBuffer(ByteBuffer byteBuffer) {

			try {
				int len = ((RtpHandler) mVideoRtpHandler).dequeueBufferData(byteBuffer);
				if (len < 0) {
					return -1;
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}

			return System.currentTimeMillis();
		}

		@Override
		public void onError(int i) {
		}

		@Override
		public void onStop() {
			if (isStarting == true) {
				switch(mSourceType) {
				case RTSP:
					break;
				case Local:
					extractor.release();
					break;
				}
			}

			isStarting = false;
			isPlaying = false;
		}
	};

	private RtpListener mVideoRtpListener = new RtpListener() {

		// Setting this flag stops onRtspError from acting on any later RTSP error.
		@Override
		public boolean onFirstFrameArrive() {

			isReceiveVideoPacket = true;

			return true;
		}

		public void onFirstPacketArrive() {

			Log.i(TAG, "onFirstPacketArrive.");
		}

		@Override
		public void onPacketLoss() {

			Log.i(TAG, "Packet loss.");
		}

		@Override
		public void onFrameTimeout() {

			mStreamPlayerListener.onPlayerError(
					ERROR_RTP_FRAME_TIMEOUT, ERROR_RTP_FRAME_TIMEOUT_STR);
		}

		@Override
		public void onNetworkStable(boolean isStable) {
		}
	};

	private RtcpListener mVideoRtcpListener = new RtcpListener() {

		@Override
		public void onRecvRtcp(RtcpPacket rtcp) {
		}
	};

	/**
	 * The constructors differ only in whether video renders to a Surface, whether an
	 * EffectDataListener is given (to the audio decoder only), and whether a target changes the
	 * video SETUP URL.
	 */
	public StreamPlayer(StreamPlayerListener streamPlayerListener) {

		mAudioDecoder = new Decoder(mAudioDecoderListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		mStreamPlayerListener = streamPlayerListener;
	}

	public StreamPlayer(StreamPlayerListener streamPlayerListener, EffectDataListener listener) {

		mAudioDecoder = new Decoder(mAudioDecoderListener, listener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		mStreamPlayerListener = streamPlayerListener;
	}

	public StreamPlayer(Surface surface,
			StreamPlayerListener streamPlayerListener) {

		mAudioDecoder = new Decoder(mAudioDecoderListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);

		mVideoDecoder.setSurface(surface);

		mStreamPlayerListener = streamPlayerListener;
	}

	public StreamPlayer(Surface surface,
			StreamPlayerListener streamPlayerListener, EffectDataListener listener) {

		mAudioDecoder = new Decoder(mAudioDecoderListener, listener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);

		mVideoDecoder.setSurface(surface);
		mStreamPlayerListener = streamPlayerListener;
	}
	
	/**
	 * A non-null target other than OUTDOOR makes setupVideo prefix the control attribute with the
	 * source URL.
	 */
	public StreamPlayer(
			Surface surface, StreamPlayerListener streamPlayerListener, String target) {
		
		mAudioDecoder = new Decoder(mAudioDecoderListener);
		mVideoDecoder = new Decoder(mVideoDecoderListener);
		
		mVideoDecoder.setSurface(surface);
		
		this.target = target;
		mStreamPlayerListener = streamPlayerListener;
	}

	/**
	 * Stores the described streams and sets up each one that is present. It then blocks the
	 * calling thread for 1.5 s before telling the listener that playback is starting.
	 */
	@Override
	public void onDescribe(MediaDescription mAudioMD, MediaDescription mVideoMD) {
		
		this.mAudioMD = mAudioMD;
		this.mVideoMD = mVideoMD;

		if (mAudioMD != null) {
			setupAudio();
		}

		if (mVideoMD != null) {
			setupVideo();
		}

		try {
			Thread.sleep(1500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		mStreamPlayerListener.onPlayerStarting();
	}

	/**
	 * Sends PLAY once at least one described stream has completed its setup; a URISyntaxException
	 * is only printed.
	 */
	@Override
	public void onSetup() {

		try {
			if ((mAudioMD != null && isAudioSetup == true) ||
					(mVideoMD != null && isVideoSetup == true)) {
				playStream();
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPlay() {

		isPlaying = true;
	}

	/**
	 * Once video frames have been received, RTSP errors are ignored. Only a connection timeout
	 * while starting is handled: the player is stopped first and the error is then reported. Other
	 * error types are dropped.
	 */
	@Override
	public void onRtspError(int type, String mesg) {

		if (isReceiveVideoPacket == true) {
			return;
		}

		switch (type) {
		case ERROR_CONNECTION_TIMEOUT:
			if (isStarting == true) {
				stop();

				mStreamPlayerListener.onPlayerError(
						ERROR_CONNECTION_TIMEOUT, ERROR_CONNECTION_TIMEOUT_STR);
			}
			break;
		}
	}

	/**
	 * Builds the audio receive chain in order: an RTP handler chosen by audioFormat, an RTCP
	 * handler on the next port, the decoder and AudioTrack, then SETUP, so the receivers exist
	 * before the server is asked to send. isAudioSetup becomes true only if every step completes;
	 * any exception is printed and leaves it false.
	 */
	private void setupAudio() {

		try {
			// Only "AMRNB" and "G711" create an RTP handler; any other value leaves
			// mAudioRtpHandler unchanged.
			if ("AMRNB".equals(audioFormat)) {					
				mAudioRtpHandler = new AMRNBRtpHandler(mAudioRtpListener);
				((AMRNBRtpHandler) mAudioRtpHandler).init(mReceiveAudioPort);
				((AMRNBRtpHandler) mAudioRtpHandler).start();
			} else if ("G711".equals(audioFormat)) {
				mAudioRtpHandler = new G711RtpHandler(mAudioRtpListener);
				((G711RtpHandler) mAudioRtpHandler).init(mReceiveAudioPort);
				((G711RtpHandler) mAudioRtpHandler).start();
			}		

			mAudioRtcpHandler = new RtcpHandler(mAudioRtcpListener);
			mAudioRtcpHandler.start(mReceiveAudioPort + 1);

			initAudioDecoder();

			mRtspClient.sendSetup(mAudioMD.control, mReceiveAudioPort);

			isAudioSetup = true;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same order for video, with an H.264 RTP handler; isVideoSetup is set only after SETUP is
	 * sent without an exception.
	 */
	private void setupVideo() {

		try {
			mVideoRtpHandler = new H264RtpHandler(mVideoRtpListener);
			((H264RtpHandler) mVideoRtpHandler).init(mReceiveVideoPort);
			((H264RtpHandler) mVideoRtpHandler).start();

			mVideoRtcpHandler = new RtcpHandler(mVideoRtcpListener);
			mVideoRtcpHandler.start(mReceiveVideoPort + 1);

			initVideoDecoder();

			// With a null or OUTDOOR target, the control attribute is sent as it is. Otherwise it
			// is joined to the source, so source S and control "trackID=1" give "S/trackID=1".
			if (target != null) {
				if (target.equals(OUTDOOR) == true) {
					mRtspClient.sendSetup(mVideoMD.control, mReceiveVideoPort);
				} else {
					mRtspClient.sendSetup(mSource + "/" + mVideoMD.control, mReceiveVideoPort);
				}	
			} else {
				mRtspClient.sendSetup(mVideoMD.control, mReceiveVideoPort);
			}	

			isVideoSetup = true;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playStream() throws URISyntaxException {

		mRtspClient.sendPlay();
	}

	/**
	 * Creates the audio MediaFormat from the SDP sample rate and channel count: AMR-NB
	 * ("audio/3gpp") for AMRNB and G.711 A-law for anything else. It also builds a 16-bit PCM
	 * voice-call AudioTrack that the RTP handler and the decoder share.
	 */
	private void initAudioDecoder() {

		MediaFormat format;
		if ("AMRNB".equals(audioFormat)) {
			format = MediaFormat.createAudioFormat("audio/3gpp", mAudioMD.sample_rate,
					mAudioMD.channel_count);
		} else {
			format = MediaFormat.createAudioFormat("audio/g711-alaw", mAudioMD.sample_rate,
					mAudioMD.channel_count);
		}

		// One channel maps to mono and two to stereo; any other count yields -1.
		int ch = 0;
		switch (mAudioMD.channel_count) {
		case 1:
			ch = AudioFormat.CHANNEL_OUT_MONO;
			break;
		case 2:
			ch = AudioFormat.CHANNEL_OUT_STEREO;
			break;
		default:
			ch = -1;
			break;
		}

		// The track's buffer is the platform minimum for this sample rate, channel mask and 16-bit
		// PCM.
		int bufferSize = AudioTrack.getMinBufferSize(
				mAudioMD.sample_rate,
				ch,
				AudioFormat.ENCODING_PCM_16BIT);

		// Releases any earlier track before replacing it, so repeated setups do not leave one
		// open.
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		mAudioTrack = new AudioTrack(
				AudioManager.STREAM_VOICE_CALL, 
				format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
				ch,
				AudioFormat.ENCODING_PCM_16BIT, 
				bufferSize,
				AudioTrack.MODE_STREAM);

		((RtpHandler) mAudioRtpHandler).setAudioTrack(mAudioTrack);
		((RtpHandler) mAudioRtpHandler).setAudioFormat(audioFormat);

		mAudioDecoder.setAudioTrack(mAudioTrack);
		mAudioDecoder.setMediaFormat(format);
		try {
			// The decoder is started only when initialisation reports success.
			if (mAudioDecoder.initDecoder(true) == true) {
				mAudioDecoder.startDecoder();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the H.264 decoder format from the SDP's base64 SPS and PPS, each prefixed with the
	 * 4-byte Annex B start code; an 8-byte SPS, for example, becomes a 12-byte buffer.
	 */
	private void initVideoDecoder() {

		byte[] pps = Base64.decode(mVideoMD.pps, Base64.NO_WRAP);
		byte[] sps = Base64.decode(mVideoMD.sps, Base64.NO_WRAP);

		// Annex B start code prefix
		int count = 4;
		byte[] b = new byte[count];
		b[0] = (byte) 0x00;
		b[1] = (byte) 0x00;
		b[2] = (byte) 0x00;
		b[3] = (byte) 0x01;

		ByteBuffer ppsBuffer = ByteBuffer.allocate(pps.length + count);
		ByteBuffer spsBuffer = ByteBuffer.allocate(sps.length + count);

		ppsBuffer.put(b);
		spsBuffer.put(b);

		ppsBuffer.put(pps);
		spsBuffer.put(sps);

		// Flipping sets each buffer's limit to the bytes written and its position to zero, so the
		// codec reads the start code plus the whole parameter set.
		ppsBuffer.flip();
		spsBuffer.flip();

		// The frame size is fixed at 640x480 whatever the stream's own size is.
		MediaFormat format = MediaFormat.createVideoFormat(
				MediaFormat.MIMETYPE_VIDEO_AVC, 
				640, 480);
		// MediaCodec's AVC convention puts the SPS in csd-0 and the PPS in csd-1.
		format.setByteBuffer("csd-1", ppsBuffer);
		format.setByteBuffer("csd-0", spsBuffer);

		mVideoDecoder.setMediaFormat(format);

		try {
			if (mVideoDecoder.initDecoder(false) == true) {
				mVideoDecoder.startDecoder();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends TEARDOWN if PLAY was acknowledged and otherwise just stops the client. The reference
	 * is dropped either way, so a later play() creates a new client.
	 */
	private void stopRtsp() {

		if (isPlaying == true && mRtspClient != null) {
			try {
				mRtspClient.sendTeardown();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else if (mRtspClient != null){	
			mRtspClient.stop();	
		}
		mRtspClient = null;
	}
	
	private void stopRtpHandler() {

		if (mVideoRtpHandler != null) {
			((RtpHandler) mVideoRtpHandler).stop();
		}	
		
		if (mAudioRtpHandler != null) {
			((RtpHandler) mAudioRtpHandler).stop();
		}	
	}
	
	private void stopRtcpHandler() {

		if (mVideoRtcpHandler != null) {
			mVideoRtcpHandler.stop();
		}
		
		if (mAudioRtcpHandler != null) {
			mAudioRtcpHandler.stop();
		}	
	}
	
	/**
	 * Stops each decoder only while it reports that it is decoding.
	 */
	private void stopDecoder() {

		if (mVideoDecoder.isDecoding == true) {
			mVideoDecoder.stopDecoder();
		}
		
		if (mAudioDecoder.isDecoding == true) {
			mAudioDecoder.stopDecoder();
		}
	}
	
	/**
	 * Opens the file with a MediaExtractor, selects the first track whose MIME type is video or
	 * audio, and configures and starts the matching decoder. The loop breaks there, so only one
	 * track is played. It returns false only when the data source cannot be opened, after
	 * releasing the extractor.
	 */
	private boolean playLocal() {

		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(mSource);
		} catch (IOException e1) {
			e1.printStackTrace();
			extractor.release();
			return false;
		}

		MediaFormat format = null;
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);

			if (mime.startsWith("video/")) {
				extractor.selectTrack(i);							
				mVideoDecoder.setMediaFormat(format);
				try {
					if (mVideoDecoder.initDecoder(false) == true) {
						mVideoDecoder.startDecoder();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			} else if (mime.startsWith("audio/")) {
				extractor.selectTrack(i);

				if (mAudioTrack != null) {
					mAudioTrack.release();
					mAudioTrack = null;
				}

				// Local audio goes to a music-stream track whose buffer size is the track's
				// maximum input size; a channel count of 2 gives stereo and any other count gives
				// mono.
				mAudioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC, 
						format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
						format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2 ?
								AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 
						format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE),
						AudioTrack.MODE_STREAM);

				mAudioDecoder.setAudioTrack(mAudioTrack);
				mAudioDecoder.setMediaFormat(format);
				try {
					if (mAudioDecoder.initDecoder(true) == true) {
						mAudioDecoder.startDecoder();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return true;
	}

	private void sleep(long ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setAudioFormat(String format) {
		audioFormat = format;
	}

	public void setDataSource(String source) {
		mSource = source;
	}

	public boolean play() throws Exception {

		if (isStarting == true) {
			return false;
		}

		if (mSource.startsWith("rtsp://")) {
			mPort = (int)(Math.random() * (MAX_PORT - MIN_PORT) + MIN_PORT);
			mSourceType = SourceType.RTSP;
			mRtspClient = new RtspClient(this);
			mRtspClient.start(mSource, NetworkManager.getIPAddress(true), mPort);
			mRtspClient.sendDescribe();
			isStarting = true;
		} else if (mSource.startsWith("/")) {
			mSourceType = SourceType.Local;
			isStarting = playLocal();
		} else {
			return false;
		}

		return isStarting;
	}

	/**
	 * For RTSP, tears down the RTSP session, then the decoders, then the RTP and RTCP handlers;
	 * for a local file, stops the decoders and then releases the extractor. Teardown happens only
	 * if a session was starting. The flags and stream descriptions are reset in all cases, and the
	 * method always returns false.
	 */
	public boolean stop() {

		if (isStarting == true) {
			switch (mSourceType) {
			case RTSP:
				stopRtsp();
				
				stopDecoder();				
				stopRtpHandler();
				stopRtcpHandler();
				break;
			case Local:
				stopDecoder();
				extractor.release();				
				break;
			}
		}

		isStarting = false;
		isPlaying = false;
		isAudioSetup = false;
		isVideoSetup = false;
		isReceiveVideoPacket = false;
		mAudioMD = null;
		mVideoMD = null;

		return false;
	}

	/**
	 * Replaces the video decoder's output surface.
	 */
	public void setSuface(Surface surface) {

		mVideoDecoder.setSurface(surface);
	}

	/**
	 * The UDPClientListener callbacks are empty; no UDP data is handled in this class.
	 */
	@Override
	public void onError(int error) {
	}

	@Override
	public void onRecv(InetAddress source, int port, byte[] data, int length) {
	}
}
