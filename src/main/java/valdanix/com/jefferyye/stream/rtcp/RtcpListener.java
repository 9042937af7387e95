/*
 * Callback through which RtcpHandler delivers each received RTCP packet.
 */
package valdanix.com.jefferyye.stream.rtcp;

public interface RtcpListener {
    public void onRecvRtcp(RtcpPacket rtcpPacket);
}
