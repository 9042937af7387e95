/*
 * Callbacks for RTSP status and errors, plus hooks for DESCRIBE, audio or video SETUP, PLAY and
 * TEARDOWN.
 */
package valdanix.com.jefferyye.rtsp;

public interface RtspStatusListener
{
    void onRtspError(int nErrorCode);
    void onRtspStart();
    void onRtspPrepared();

    void describe();
    void setupVideo(RtspSession session);
    void setupAudio(RtspSession session);
    void play(RtspSession session);
    void teardown(RtspSession session);
}
