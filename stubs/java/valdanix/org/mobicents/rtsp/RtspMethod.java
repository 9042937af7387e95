/*
 * Stand-in for the RTSP method of the RTSP stack the app's maker repackaged under
 * valdanix.org.mobicents.rtsp (served by no registry): the RTSP 1.0 methods (RFC 2326) the app
 * uses, as netty HTTP methods so that netty's own RTSP codec writes and reads them.
 */
package valdanix.org.mobicents.rtsp;

import org.jboss.netty.handler.codec.http.HttpMethod;

public class RtspMethod extends HttpMethod {
    public static final RtspMethod OPTIONS = new RtspMethod("OPTIONS");
    public static final RtspMethod DESCRIBE = new RtspMethod("DESCRIBE");
    public static final RtspMethod SETUP = new RtspMethod("SETUP");
    public static final RtspMethod PLAY = new RtspMethod("PLAY");
    public static final RtspMethod TEARDOWN = new RtspMethod("TEARDOWN");

    private RtspMethod(String name) {
        super(name);
    }
}
