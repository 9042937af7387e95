/*
 * Stand-in for the listener of the RTSP stack repackaged under valdanix.org.mobicents.rtsp:
 * what the stack received. The client stack gives only responses.
 */
package valdanix.org.mobicents.rtsp;

import org.jboss.netty.channel.Channel;

public interface RtspListener {
    void onRtspRequest(RtspRequest request, Channel channel);

    void onRtspResponse(RtspResponse response);
}
