/*
 * A callback interface for SIP registration results, call lifecycle events, stream start and stop,
 * STUN-discovered external addresses and ports, audio and video frame timeouts, and the
 * availability and setup results of noise suppression and echo cancellation.
 */
package valdanix.com.jefferyye.via;

public interface TSipListener {

	// 註冊成功
	public void onRegisterSuccess();

	// 註冊失敗
	public void onRegisterFailed();

	// 視訊電話來電
	public void onCallIncoming(String cid);

	// 視訊電話去電
	public void onCallOut(String cid);

	// 開始視訊電話
	public void onCallStarting(boolean video_call);

	// 開始視訊串流
	public void onStartCommunication();

	// 呼出訊號線過於繁忙
	public void onBusyCall(String message);

	// 拒絕通話
	public void onCallRefused();

	// 結束通話
	public void onCallBye();

	// 取消通話
	public void onCallCancel();

	// 問題通話
	public void onCallClosed();

	// 停止串流
	public void onStopCommunication();

	public void onNetworkStable(boolean checkMedia);

	/**
	 * Carries the external address and port reported for the RTSP endpoint.
	 */
	public void onRtspStun(String rtspExt, int RtspExtPort);

	public void onAudioStun(String rtpExt, int rtpPort);

	public void onVideoStun(String rtpExt, int rtpPort);

	public void onVideoFrameTimeout();

	public void onAudioFrameTimeout();

	/**
	 * Each of these audio-effect callbacks carries a single boolean result.
	 */
	public void onNoiseSuppressorAvailable(boolean available);

	public void onNoiseSuppressorSuccess(boolean success);

	public void onAcousticEchoCancelerAvailable(boolean available);

	public void onAcousticEchoCancelerSuccess(boolean success);
}
