/*
 * Callbacks for the RTSP server's start result and for audio or video STUN results or errors.
 */
package valdanix.com.jefferyye.rtsp;

public interface RtspServerListener
{
    void onRtspServerSuccess();
    void onRtspServerError();
    void onAudioStun(String ip, int port);
    void onVideoStun(String ip, int port);
    void onStunError(String msg);
}
