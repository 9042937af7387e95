/*
 * Stand-in for the RTSP response of the RTSP stack repackaged under valdanix.org.mobicents.rtsp:
 * the netty response that RtspClientStackImpl's decoder makes, with one-line header access.
 */
package valdanix.org.mobicents.rtsp;

import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class RtspResponse extends DefaultHttpResponse {
    public RtspResponse(HttpVersion version, HttpResponseStatus status) {
        super(version, status);
    }

    /** The first value of the header, or null. */
    public String getHeader(String name) {
        return headers().get(name);
    }

    /** Every header in order, as name=value entries. */
    public List<Map.Entry<String, String>> getHeaders() {
        return headers().entries();
    }
}
