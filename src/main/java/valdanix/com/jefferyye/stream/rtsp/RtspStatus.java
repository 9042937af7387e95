package valdanix.com.jefferyye.stream.rtsp;

/**
 * 
 * RTSP-RFC-2326 rtsp status.
 * 
 */
public enum RtspStatus {
	/**
	 * Records the method of the last request sent, not whether its reply arrived.
	 */
	None,
	Describe, 
	Setup,
	Play, 
	Teardown;
}
