/*
 * Stand-in for the RTSP request of the RTSP stack repackaged under valdanix.org.mobicents.rtsp,
 * on netty's DefaultHttpRequest (written by netty's RtspRequestEncoder).
 */
package valdanix.org.mobicents.rtsp;

import org.jboss.netty.handler.codec.http.DefaultHttpRequest;

public class DefaultRtspRequest extends DefaultHttpRequest implements RtspRequest {
    public DefaultRtspRequest(RtspVersion version, RtspMethod method, String uri) {
        super(version, method, uri);
    }

    @Override
    public RtspMethod getMethod() {
        return (RtspMethod) super.getMethod();
    }

    @Override
    public String getHeader(String name) {
        return headers().get(name);
    }

    @Override
    public void setHeader(String name, String value) {
        headers().set(name, value);
    }

    @Override
    public void setHeader(String name, int value) {
        headers().set(name, value);
    }
}
