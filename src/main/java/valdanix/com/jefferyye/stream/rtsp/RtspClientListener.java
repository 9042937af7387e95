/*
 * Callbacks that RtspClient invokes after each successful DESCRIBE, SETUP or PLAY reply, or on a
 * request timeout.
 */
package valdanix.com.jefferyye.stream.rtsp;

/**
 * 
 * RTSP-RFC-2326 client listener.
 * 
 */
public interface RtspClientListener {

	public void onDescribe(MediaDescription adesc, MediaDescription vdesc);
	
	public void onSetup();
	
	public void onPlay();
	
	public void onRtspError(int errorCode, String msg);
}
