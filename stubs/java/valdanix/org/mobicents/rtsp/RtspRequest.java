/*
 * Stand-in for the RTSP request of the RTSP stack repackaged under valdanix.org.mobicents.rtsp:
 * a netty HTTP request with an RTSP method and one-line header access.
 */
package valdanix.org.mobicents.rtsp;

import org.jboss.netty.handler.codec.http.HttpRequest;

public interface RtspRequest extends HttpRequest {
    RtspMethod getMethod();

    /** The first value of the header, or null. */
    String getHeader(String name);

    /** Sets the header, replacing its values. */
    void setHeader(String name, String value);

    void setHeader(String name, int value);
}
