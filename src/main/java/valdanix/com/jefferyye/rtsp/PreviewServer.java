/*
 * Captures camera and microphone media, sends it as RTP to client sessions, and plays received
 * audio. start() builds the track URIs, creates the audio RTP handler (AMR-NB or G711, chosen by
 * mAudioFormat) and the H.264 RTP handler on fixed local ports, and runs STUN on the audio socket.
 * When the audio STUN result arrives, STUN runs on the video socket, and both public addresses go
 * to the StunListener. The thread started by start() runs run(), which creates the capture objects
 * and then calls onRtspPrepared; only after that can processRequest prepare and start sources,
 * since it dereferences them. Each processRequest walks describe, setup and play for a new
 * RtspSession, notifying RtspStatusListener at each step, and processTeardown and stop release the
 * sessions and resources. decodeAudio starts the receive side: the audio RTP handler feeds a
 * Decoder through mAudioDecoderListener, which plays into an AudioTrack.
 */
package valdanix.com.jefferyye.rtsp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceView;

import com.zalsaza.network.udp.UDPClientListener;
import com.zalsaza.network.udp.UDPSocket;
import com.zalsaza.tstun.TStunEngine;
import com.zalsaza.tstun.TStunListener;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.channel.Channel;

import valdanix.com.jefferyye.codec.Decoder;
import valdanix.com.jefferyye.codec.DecoderListener;
import valdanix.com.jefferyye.media.Camera;
import valdanix.com.jefferyye.media.Mic;
import valdanix.com.jefferyye.rtp.AudioPacketizer;
import valdanix.com.jefferyye.media.AudioRecorder;
import valdanix.com.jefferyye.rtp.H264Packetizer;
import valdanix.com.jefferyye.stream.player.SourceType;
import valdanix.com.jefferyye.stream.player.StunListener;
import valdanix.com.jefferyye.stream.rtp.AMRNBRtpHandler;
import valdanix.com.jefferyye.stream.rtp.G711RtpHandler;
import valdanix.com.jefferyye.stream.rtp.H264RtpHandler;
import valdanix.com.jefferyye.stream.rtp.RtpHandler;
import valdanix.com.jefferyye.stream.rtp.RtpListener;
import valdanix.net.majorkernelpanic.streaming.mp4.MP4Config;
import valdanix.org.mobicents.rtsp.RtspListener;
import valdanix.org.mobicents.rtsp.RtspRequest;
import valdanix.org.mobicents.rtsp.RtspResponse;

// RTSP server end implement.
public class PreviewServer implements Runnable, RtspListener, UDPClientListener {
	private static final String TAG = "PreviewServer";
	private static final boolean DATA_DEBUG = false;
	private static final String SERVER_NAME = "Sample Streaming Server/1.0";
	private static final int SERVER_PORT = 54320;
	private static final String VIDEO_TRACK_ID = "1";
	private static final String AUDIO_TRACK_ID = "0";
	/**
	 * STUN server host comes from the "STUNServer" system property, with the literal used only
	 * when that property is absent.
	 */
	private static final String stun_ip  = System.getProperty("STUNServer", "203.0.113.1");
	private static final int stun_port = 3478;
	/**
	 * Public address and port for each RTP socket, as reported by the two STUN listeners and
	 * forwarded to mStunListener.
	 */
	private String audio_ip,video_ip;
	private int audio_port, video_port;
	private boolean enableAudio = true;
    private boolean enableVideo = true;
	private UDPSocket mUDPSocket;
	private MP4Config mMP4Config;
	// Streaming params
	private String mIP;
	private int mPort;
	private Context mContext;
	private TStunEngine mTStunEngine;
	private H264Packetizer mH264Packetizer;
	private SurfaceView mPreview;
	private static boolean DEBUG = false;
	private static boolean MEASURE_DEBUG;
	/**
	 * Holds an H264RtpHandler and is cast to RtpHandler wherever its socket is needed. It is null
	 * until initMediaStream creates it and again after stop(), so each start() builds at most one.
	 */
	private Object mVideoRtpHandler;
	/**
	 * Audio RTP binds to SERVER_PORT (54320) and video to two above it (54322). These are the
	 * sockets both STUN runs and outgoing media use.
	 */
	public int mAudioRtpPort = SERVER_PORT;
	public int mVideoRtpPort = SERVER_PORT + 2;
	private Object mAudioRtpHandler;
	
	private Camera mCamera;
	private Mic mMic;
	// Decoder
	private Decoder mAudioDecoder;
	private boolean mAccessFilter = false;
	private List<String> mAccessList = new ArrayList<String>();
	
	// RTSP
	private String AUDIO_URI = "";
	private String VIDEO_URI = "";
	public boolean isRunning = false;
	private RtspStatusListener mRtspStatusListener = null;
	
	// Handle sessions used in streaming.
	private List<RtspSession> mHandleSession = new ArrayList<RtspSession>();
	/**
	 * MediaStream gets the same list instance, so sessions added by processRequest and removed by
	 * processTeardown are the ones it streams to.
	 */
	private MediaStream mMediaStream = new MediaStream(mHandleSession);
	
	private AudioRecorder mAudioRecorder;
	private boolean needRecord = false;
	private String recordPath;
	/**
	 * These values feed MediaFormat.createAudioFormat in initAudioDecoder, where audio_sample_size
	 * is passed as the channel count (1 means mono).
	 */
	protected int audio_sample_rate = 8000;
	protected int audio_sample_size = 1;
	private AudioPacketizer mAudioPacketizer;
	private AudioTrack mAudioTrack;
	private boolean isAudioDecoderInit = false;
	/**
	 * Selects which branch mAudioDecoderListener uses to fill decoder input: RTP payloads for
	 * RTSP, or the MediaExtractor for Local.
	 */
	private SourceType mSourceType = SourceType.RTSP;
	private MediaExtractor extractor = new MediaExtractor();
	private long startMs = 0L;
	/**
	 * Set by decodeAudio only when the decoder initialised, and cleared by onStop and stop();
	 * onQueueBuffer supplies no data while it is false.
	 */
	private boolean isStarting = false;
	private boolean isPlaying = false;
	private String mAudioFormat;
	private StunListener mStunListener;
	
	public PreviewServer() {
	}

	public PreviewServer(Context context, SurfaceView preview,String audioFormat,StunListener listener) {
		mContext = context;
		mPreview = preview;
		mAudioFormat = audioFormat;
		mStunListener = listener;
	}

	@Override
	public void run() {
		if(enableVideo){
			mCamera = new Camera(mContext, mPreview);
			
			mCamera.setRecord(needRecord);
			mCamera.setSavePath(recordPath + "video_test.3gp");
			
			// A failure here is only printed, leaving mMP4Config null, and the thread still goes
			// on to report readiness.
			try {
				mMP4Config = mCamera.getMP4Config();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(enableAudio && mAudioFormat.equals("AMRNB")){
			mMic = new Mic();
			
			mMic.setRecord(needRecord);
			mMic.setSavePath(recordPath + "audio_test.3gp");
		}
		if(enableAudio && mAudioFormat.equals("G711")){
			mAudioRecorder = new AudioRecorder();
			
			mAudioRecorder.setRecord(needRecord);
			mAudioRecorder.setSavePath(recordPath + "audio_test.3gp");
		}
		
		// Relies on start() having set mRtspStatusListener; this callback is the signal that
		// requests can now be processed.
		mRtspStatusListener.onRtspPrepared();
	}
	
	private void init(){
		VIDEO_URI = "rtsp://" + mIP + ":" + mPort + "/trackID=" + VIDEO_TRACK_ID;
		AUDIO_URI = "rtsp://" + mIP + ":" + mPort + "/trackID=" + AUDIO_TRACK_ID;

		mHandleSession.clear();
		initMediaStream();
		
		isPlaying = true;
	}
	
	/**
	 * Creates each handler only while its field is null. It returns false at the first failed
	 * init, leaving any handler already made in place. An audio format other than "AMRNB" or
	 * "G711" leaves the audio handler null and still returns true.
	 */
	private boolean initMediaStream(){
		Log.i(TAG, "initMediaStream");
		try {
			// Audio Handler init.
			if(mAudioRtpHandler == null){
				if("AMRNB".equals(mAudioFormat)){
					mAudioRtpHandler = new AMRNBRtpHandler(mAudioRtpListener);
					if(!((AMRNBRtpHandler)mAudioRtpHandler).init(mAudioRtpPort)){
						Log.e(TAG, "AMR-NB RTP Handler init failed.");
						return false;
					}
					Log.i(TAG, "AMR-NB RTP Handler init success.");
				}
				else if("G711".equals(mAudioFormat)){
					mAudioRtpHandler = new G711RtpHandler(mAudioRtpListener);
					if(!((G711RtpHandler)mAudioRtpHandler).init(mAudioRtpPort)){
						Log.e(TAG, "G711 RTP Handler init failed.");
						return false;
					}
					Log.i(TAG, "G711 RTP Handler init success.");
				}
			}
			// Video Handler init.
			if(mVideoRtpHandler == null){
				mVideoRtpHandler = new H264RtpHandler(mVideoRtpListener);
				if(!((H264RtpHandler)mVideoRtpHandler).init(mVideoRtpPort)){
					Log.e(TAG, "H264 RTP Handler init failed.");
					return false;
				}
			}
			return true;
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * stopSTUN runs first so only one engine exists at a time. The engine binds to the audio
	 * handler's socket, so the reported mapping belongs to that socket.
	 */
	private void runAudioSTUN() throws Exception{
		if(DEBUG) Log.d(TAG, "Run RTSP STUN connection.");
		stopSTUN();
		mTStunEngine = new TStunEngine(stun_ip, stun_port);
		mTStunEngine.setListener(mAudioSTUNListener);
		mTStunEngine.start(((RtpHandler)mAudioRtpHandler).getSocket());
	}
	
	private void runVideoSTUN() throws Exception{
		if(DEBUG) Log.d(TAG, "Run RTSP STUN connection.");
		stopSTUN();
		mTStunEngine = new TStunEngine(stun_ip, stun_port);
		mTStunEngine.setListener(mVideoSTUNListener);
		mTStunEngine.start(((RtpHandler)mVideoRtpHandler).getSocket());
	}
	
	/**
	 * Nulls each reference after stopping it, so repeated calls from the STUN chain and from
	 * stop() are harmless.
	 */
	private void stopSTUN(){
		if (mTStunEngine != null){
			mTStunEngine.stop();
			mTStunEngine = null;
		}

		if (mUDPSocket != null){
			mUDPSocket.stop();
			mUDPSocket = null;
		}
	}
	
	// Process RTSP request.
	public void processRequest(String audio_ip, int audio_port, String video_ip, int video_port)
	{
		// The filter checks only the audio address. With filtering on and an empty list, every
		// request is dropped.
		if(mAccessFilter && !mAccessList.contains(audio_ip)) return;
		processDescribe();
		// A new session is added on every call, even for an address already present;
		// processTeardown later removes all matching entries.
		RtspSession s = new RtspSession();
		s.setClientIP(audio_ip);
		mHandleSession.add(s);
		
		processSetup(s, audio_ip, audio_port,video_ip,video_port);
	}
	
	private void processDescribe()
	{
		if(DEBUG) System.out.println("Method: Describe.");
		prepareMediaSource();
		mRtspStatusListener.describe();
	}
	
	// Process RTSP Setup request.
	// Start video and audio source. Then start streaming on udp socket.
	private void processSetup(RtspSession s, String audio_ip, int audio_port,String video_ip, int video_port)
	{
		if(DEBUG) System.out.println("Method: Setup.");
		if(s == null) return;
		// The session added by processRequest is already in mHandleSession, so a rejected port
		// pair leaves it listed.
		if (audio_port < 1 || video_port  < 1) {
			System.err.println("Setup: unsupported transport");
			return;
		}
		
		try {
			if(DEBUG) System.out.println("Setup: video uri > " + video_ip + ":" + video_port);
			
			// Set up video stream and video RTP handler.
			s.setVideoPort(video_port);
			startCamera();
			// Video leaves through the same socket the video STUN ran on.
			if(mMediaStream.prepareVideo(mCamera, ((RtpHandler)mVideoRtpHandler).getSocket())
			){
				if(DEBUG) System.out.println("Setup: prepare video media steram success.");
			}
			// Notify listener that video is set up.
			mRtspStatusListener.setupVideo(s);
			
			if(DEBUG) System.out.println("Setup: audio uri > " + audio_ip + ":" + audio_port);
			
			// Set up audio stream and audio RTP handler.
			s.setAudioPort(audio_port);
			if(enableAudio && mAudioFormat.equals("AMRNB")){
				startMic();
				// The AMR-NB path gets the audio port number, while the G711 path below gets the
				// audio handler's socket directly.
				if(mMediaStream.prepareAudio(mMic, mAudioRtpPort)){
					if(DEBUG) System.out.println("Setup: prepare audio media steram success.");
				}
			}else if(enableAudio && mAudioFormat.equals("G711")){
				// The packetizer sends to every session in the shared list, and its sampling rate
				// must be set before startAudioRecorder hands it to the recorder.
				mAudioPacketizer = new AudioPacketizer(((RtpHandler)mAudioRtpHandler).getSocket(),
						mHandleSession);
				mAudioPacketizer.setSamplingRate(mAudioRecorder.getSamplingRate());
				startAudioRecorder();
			}

			mRtspStatusListener.setupAudio(s);
			// Setup moves straight into play; no separate play request is awaited.
			processPlay(s);
		}catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	private void processPlay(RtspSession s)
	{
		s.play();
		
		if(DEBUG) System.out.println("Method: Play Video > " + s.getIP() + ":" + s.getRtpVideoPort());
		if(DEBUG) System.out.println("Method: Play Audio > " + s.getIP() + ":" + s.getRtpAudioPort());
		mRtspStatusListener.play(s);
	}

	/**
	 * A session matches when its address equals ip and both its RTP ports equal the given ones.
	 * Sources are stopped only once the list becomes empty.
	 */
	public void processTeardown(String ip, int audio_port, String video_ip, int video_port)
	{
		if(DEBUG) System.out.println("Method: Teardown.");
		// Remove the session in lists.
		// If it is the last session, then stop all sources
		// and release resources.
		removeHandleSession(ip, audio_port, video_port);
		if(mHandleSession.size() == 0){
			if(DEBUG) System.out.println("Stop camera and mic.");

			if(mMediaStream != null) mMediaStream.stop();
			// If there is no session left, then stop video and audio source.
			if(enableVideo && mCamera != null) mCamera.destroy();
			if(enableAudio && mMic != null) mMic.destroy();
			if(enableAudio && mAudioRecorder != null) mAudioRecorder.destroy();
		}
		else{
			for(int i = 0; i < mHandleSession.size(); i++){
				if(DEBUG) System.out.println("Available connection " + 
						(i + 1) + "> " +
						mHandleSession.get(i).getIP() + ":" +
						mHandleSession.get(i).getRtpVideoPort());
			}
		}
	}

	/**
	 * A camera prepare failure is reported through onRtspError(-1), while audio prepare failures
	 * are only printed and streaming continues.
	 */
	private void prepareMediaSource()
	{
		if(enableVideo){
			if (mCamera.prepare()){
				if(MEASURE_DEBUG) System.out.println("Measure: Camera prepare at > " + System.currentTimeMillis());
			}
			else { 
				System.err.println("Prepare video recording failed.");
				mRtspStatusListener.onRtspError(-1);
			}
		}	
		if(enableAudio){
			if(mAudioFormat.equals("AMRNB")){
				if (mMic.prepare()){
					if(MEASURE_DEBUG) System.out.println("Measure: mMic prepare at > " + System.currentTimeMillis());
				}
				else System.err.println("Prepare mMic failed.");
			}else if(mAudioFormat.equals("G711")){
				if (mAudioRecorder.prepare()){
					if(MEASURE_DEBUG) System.out.println("Measure: mAudioRecorder prepare at > " + System.currentTimeMillis());
				}
				else System.err.println("Prepare mAudioRecorder failed.");
			}
		}
	}
	
	// Start encode and send streaming.
	private void startCamera(){
		if(enableVideo){
			if (mCamera.start()){
				if(MEASURE_DEBUG) System.out.println("Measure: Camera start at > " + System.currentTimeMillis());
			}
			else System.err.println("Start video recording failed.");
		}
	}
	
	private void startMic(){
		if(enableAudio){
			if (mMic.start()){
				if(MEASURE_DEBUG) System.out.println("Measure: mMic start at > " + System.currentTimeMillis());
			}
			else System.err.println("Start mMic failed.");
		}
	}
	
	private void startAudioRecorder(){
		mAudioRecorder.setAudioPacketizer(mAudioPacketizer);
		
		if (mAudioRecorder.start()){
			if(DEBUG) System.out.println("mAudioRecorder start success at > " + System.currentTimeMillis());
		}
		else System.err.println("Start audio recording failed.");
	}
	
	// Find a session by session id and IP address.
	private RtspSession getHandleSession(String sessionId, String ip){
		for(int i = 0; i < mHandleSession.size(); i++){			
			RtspSession tmp = mHandleSession.get(i);
			if( tmp.getSession().equals(sessionId) && tmp.getIP().equals(ip) ){
				return tmp;
			}
		}
		return null;
	}
	
	/**
	 * After each removal the method calls itself to rescan the list from the start, so every
	 * duplicate with the same address and ports is removed.
	 */
	private void removeHandleSession(String ip, int audio_port, int video_port){
		for(int i = 0; i < mHandleSession.size(); i++){			
			RtspSession tmp = mHandleSession.get(i);
			if(tmp.getIP().equals(ip) 
					&& tmp.getRtpAudioPort() == audio_port && tmp.getRtpVideoPort() == video_port){
				mHandleSession.remove(i);
				removeHandleSession(ip, audio_port, video_port);
			}
		}
	}
	
	/**
	 * If the handler's start throws, no decoder is created and isStarting keeps its previous
	 * value. Otherwise isStarting mirrors whether initAudioDecoder succeeded.
	 */
	public void decodeAudio() {
		try {
			if("AMRNB".equals(mAudioFormat)) ((AMRNBRtpHandler)mAudioRtpHandler).start();
			else if("G711".equals(mAudioFormat)) ((G711RtpHandler)mAudioRtpHandler).start();
		} catch (Exception e) {
			Log.e(TAG, "Audio RTP handler start failed.", e);
			return;
		}
		initAudioDecoder();
		
		isStarting = isAudioDecoderInit;
	}
	
	/**
	 * With the defaults, the format is 8000 Hz with one channel, which selects CHANNEL_OUT_MONO
	 * and 16-bit PCM in streaming mode. The same AudioTrack goes to both the RTP handler and the
	 * decoder.
	 */
	private void initAudioDecoder(){
		if(DEBUG) Log.d(TAG, "Audio sample rate: " + audio_sample_rate);
		if(DEBUG) Log.d(TAG, "Audio channel count: " + audio_sample_size);

		mAudioDecoder = new Decoder(mAudioDecoderListener);

		MediaFormat format;
		if("AMRNB".equals(mAudioFormat)) format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB,
				audio_sample_rate,audio_sample_size);
		else format = MediaFormat.createAudioFormat("audio/g711-alaw",
				audio_sample_rate,audio_sample_size);
		int sample_rate = format.getInteger("sample-rate");
		int channel = format.getInteger("channel-count");
		int minSize = AudioTrack.getMinBufferSize(audio_sample_rate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				sample_rate, channel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minSize, AudioTrack.MODE_STREAM
		);

		((RtpHandler)mAudioRtpHandler).setAudioTrack(mAudioTrack);
		((RtpHandler)mAudioRtpHandler).setAudioFormat(mAudioFormat);
		mAudioDecoder.setAudioTrack(mAudioTrack);
		mAudioDecoder.setMediaFormat(format);
	
		// Cleared before the attempt so that a false return or an IOException leaves it false;
		// onFirstFrameArrive checks it before starting decoding.
		isAudioDecoderInit = false;
		try {
			if(mAudioDecoder.initDecoder(true)){
				if(DEBUG) Log.d(TAG, "init audio decoder success.");
				isAudioDecoderInit = true;
			} else{
				if(DEBUG) Log.d(TAG, "init audio decoder failed.");
			}
		} catch (IOException e) {
			Log.e(TAG, "init audio decoder failed.", e);
		}
	}
	
    /**
     * Starts streaming server.
     */
    public boolean start(String ip, int port, RtspStatusListener listener) throws Exception {
    	if (isRunning) return false;

    	mIP = ip;
    	mPort = port;
    	mRtspStatusListener = listener;
    	
    	if(mIP == null) return false;
    	
    	isRunning = true;
    	
    	init();
    	runAudioSTUN();
		
    	new Thread(this).start();
		
		return true;
    }

    /**
     * Stops all streaming session.
     */
    public void stop() {
    	// Tears down in order: capture sources, STUN, decoder, media stream, then RTP handlers.
    	// Nulling the handlers lets a later start() recreate them on the same ports.
    	if (isRunning) {
    		// Stop all media source.
    		if (mCamera != null){
				mCamera.destroy();
				mCamera = null;
    		}
    		if (mMic != null){
				mMic.destroy();
				mMic = null;
    		}
    		if (mAudioRecorder != null){
    			mAudioRecorder.destroy();
    			mAudioRecorder = null;
    		}
    		
    		// Stop and release STUN service.
    		stopSTUN();
    		
    		// mAudioDecoder is non-null whenever isStarting is true, because isStarting is set
    		// only after initAudioDecoder created it.
    		if(isStarting && mAudioDecoder.isDecoding) mAudioDecoder.stopDecoder();
    		// Stop encoding sources, and release endoder.
    		if(mMediaStream != null) mMediaStream.stop();
    		
    		// Close audio RTP handler.
    		if(mAudioRtpHandler != null){
    			((RtpHandler)mAudioRtpHandler).stop();
    			mAudioRtpHandler = null;
    		}
    		
    		// Close video RTP handler.
    		if(mVideoRtpHandler != null){
    			((RtpHandler)mVideoRtpHandler).stop(); 
    			mVideoRtpHandler = null;
            }
    		
    		isRunning = false;
    		isStarting = false;
    		isPlaying = false;
    	}
    }
	
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void setListener(RtspStatusListener mRtspStatusListener) {
    	this.mRtspStatusListener = mRtspStatusListener;
    }
	
	public void disableAudio(){
		// Each of these setters writes both flags, so calling disableAudio after disableVideo
		// turns video back on. The flags are read in run() and during setup.
		enableAudio = false; enableVideo = true;
	}
	
	public void disableVideo(){
		enableAudio = true; enableVideo = false;
	}
	
	public void enableAll(){
		enableAudio = true; enableVideo = true;
	}
	
	/**
	 * DEBUG is static, so this switches logging for every instance.
	 */
	public void setDebug(boolean debug) {
		DEBUG = debug;
	}

	public void setAccessFilter(boolean filter){
		mAccessFilter = filter;
	}
	
	/**
	 * Adds the address only if absent, keeping the list free of duplicates.
	 */
	public void addAccessList(String ip){
		if(mAccessList.indexOf(ip) < 0){
			mAccessList.add(ip);
		}
		else return;
	}
	
	public void addAccessList(List<String> list){
		// Keeps the caller's list object, so later add, remove and clear calls change that same
		// list.
		mAccessList = list;
	}
	
	public void removeAccessList(String ip){
		if(mAccessList.indexOf(ip) >= 0){
			mAccessList.remove(ip);
		}
		else return;
	}
	
	public void clearAccessList(){
		mAccessList.clear();
	}
	
	// To save media source in file
	public void setRecord(boolean isRecord){
		needRecord = isRecord;
	}
	
	public void setRecordPath(String path){
		recordPath = path;
	}
	

	// Audio stun status listener
	private TStunListener mAudioSTUNListener = new TStunListener(){

		@Override
		public void onStunInfo(String ip, int port) {
			if(DEBUG) Log.d(TAG, "Audio STUN Info: " + ip + ":" + port);
			audio_ip = ip;
			audio_port = port;
			mStunListener.onAudioStun(audio_ip, audio_port);
			try {
				runVideoSTUN();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStunError(String error) {
			if(DEBUG) Log.e(TAG, "Audio STUN error: " + error);
			mStunListener.onStunError(error);
		}
	};
	private TStunListener mVideoSTUNListener = new TStunListener(){

		@Override
		public void onStunInfo(String ip, int port) {
			if(DEBUG) Log.d(TAG, "Video STUN Info: " + ip + ":" + port);
			video_ip = ip;
			video_port = port;
			mStunListener.onVideoStun(video_ip, video_port);
			// The video result ends the sequence, so the engine is released.
			stopSTUN();
		}

		@Override
		public void onStunError(String error) {
			if(DEBUG) Log.e(TAG, "Video STUN error: " + error);
			mStunListener.onStunError(error);
		}
	};
	
	@Override
	public void onRecv(InetAddress address, int port, byte[] data, int length) {
	}

	@Override
	public void onError(int error) {
	}

	@Override
	public void onRtspRequest(RtspRequest request, Channel channel) {
	}

	@Override
	public void onRtspResponse(RtspResponse response) {
	}
	
	private RtpListener mAudioRtpListener = new RtpListener(){

		@Override
		public boolean onFirstFrameArrive() {
			if(MEASURE_DEBUG) Log.d(TAG, "Measure: First audio frame arrive > " + System.currentTimeMillis());
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(isAudioDecoderInit){
				if(mAudioDecoder.startDecoder()) Log.d(TAG, "start audio decoder success.");
				else Log.d(TAG, "start audio decoder failed.");
				return true;
			} else return false;
		}

		@Override
		public void onFirstPacketArrive() {
			Log.i(TAG, "onFirstPacketArrive.");
		}

		@Override
		public void onFrameTimeout() {
			Log.e(TAG, "Audio receive RTP packet timeout.");
		}

		@Override
		public void onPacketLoss() {
			Log.i(TAG, "Packet loss.");
		}
		
		@Override
		public void onNetworkStable(boolean stable) {
		}
		
	};
	
	private RtpListener mVideoRtpListener = new RtpListener(){

		@Override
		public boolean onFirstFrameArrive() {
			Log.i(TAG, "Video receive first RTP packet.");
			return true;
		}

		@Override
		public void onFirstPacketArrive() {
			Log.i(TAG, "onFirstPacketArrive.");
		}

		@Override
		public void onFrameTimeout() {
			Log.e(TAG, "Video receive RTP packet timeout.");
		}
		
		@Override
		public void onPacketLoss() {
			Log.i(TAG, "Packet loss.");
		}
		
		@Override
		public void onNetworkStable(boolean stable) {
		}
	};
	
	private DecoderListener mAudioDecoderListener = new DecoderListener(){

		@Override
		public long onQueueBuffer(ByteBuffer buffer) {
			if(!isStarting) return -1;
			if(buffer == null)  return -1;
			try {
				switch(mSourceType){
					case Local:
						return queueLocalBuffer(buffer);
					case RTSP:
						return queueRtspBuffer(buffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		// Paces reading to real time. startMs is reset only while isPlaying is false, which init()
		// sets true and onStop clears. After that, a sample at 2,000,000 µs (2000 ms) waits,
		// polling every 10 ms, until 2000 ms have passed since startMs.
		private long queueLocalBuffer(ByteBuffer buffer) {
			if(isPlaying){
				// Wait until the sample's presentation time is reached.
				while(extractor.getSampleTime()/1000 > 
					System.currentTimeMillis() - startMs){
					sleep(10);
				}
				extractor.advance();
			}else startMs = System.currentTimeMillis();
			// The read buffer is sized from KEY_MAX_INPUT_SIZE, so the decoder's MediaFormat must
			// carry that key on this path. The return value is the extractor's sample time in
			// microseconds.
			ByteBuffer inputBuffer = ByteBuffer.allocate(mAudioDecoder.getMediaFormat()
			.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
			int sampleSize = extractor.readSampleData(inputBuffer, 0);
			if(sampleSize > 0){
				buffer.clear();
				buffer.put(inputBuffer.array(), 0, sampleSize);
				isPlaying = true;
				return extractor.getSampleTime();
			} else return -1;
		}

		// A negative size from the RTP handler means no payload is queued. Otherwise the timestamp
		// is the current wall-clock time in milliseconds, not a time taken from the stream.
		private long queueRtspBuffer(ByteBuffer buffer) throws Exception{
			if(MEASURE_DEBUG) Log.d(TAG, "Measure: queue buffer in to decoder > " + System.currentTimeMillis());
			if(buffer == null) return -1;
			int size = ((RtpHandler)mAudioRtpHandler).dequeueBufferData(buffer);
			if(size < 0) return -1;

			return System.currentTimeMillis();
		}

		@Override
		public void onError(int error) {
			Log.e(TAG,"Audio Decoder error: " + error);
		}

		@Override
		public void onStop() {
			if(DEBUG) Log.d(TAG, "Audio Decoder is stop.");
			if(isStarting){
				switch(mSourceType){
					case Local:
						extractor.release();
						break;
				}
			}
			isStarting = false;
			isPlaying = false;
		}

		@Override
		public void onFormatChanged() {
			if(DEBUG) Log.d(TAG, "Audio onFormatChanged.");
		}
		
	};
	
}
