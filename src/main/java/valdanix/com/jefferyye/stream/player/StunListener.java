/*
 * Callbacks reporting STUN results: the RTSP server address, public media ports, or errors.
 */
package valdanix.com.jefferyye.stream.player;

public interface StunListener {

	void onStunError(String mesg);
	void onRTSPStun(String serverIP, int rtspServerPort);
	void onVideoStun(String clientIP, int publicPort);
	void onAudioStun(String clientIP, int publicPort);
}
