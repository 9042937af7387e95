/*
 * Stand-in for the RTSP version of the RTSP stack repackaged under valdanix.org.mobicents.rtsp:
 * "RTSP/1.0" as a netty protocol version.
 */
package valdanix.org.mobicents.rtsp;

import org.jboss.netty.handler.codec.http.HttpVersion;

public class RtspVersion extends HttpVersion {
    public static final RtspVersion RTSP_1_0 = new RtspVersion("RTSP", 1, 0);

    private RtspVersion(String protocol, int major, int minor) {
        super(protocol, major, minor, true);
    }
}
