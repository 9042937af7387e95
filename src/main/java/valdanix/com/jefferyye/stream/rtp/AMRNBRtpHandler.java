/*
 * Receives RTP datagrams through RtpHandler, with this object installed as its UDP listener. Only
 * packets with the marker bit set are used; each yields an AMRFramePacket. That packet holds a
 * copy of the payload minus its first byte, stamped with the RTP timestamp, and is passed to
 * queueBufferData. Every other packet is dropped.
 */
package valdanix.com.jefferyye.stream.rtp;

import com.zalsaza.network.udp.UDPClientListener;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class AMRNBRtpHandler extends RtpHandler implements UDPClientListener {
    private static final boolean DEBUG = false;
    private static final boolean MEASURE_DEBUG = false;
    private static final boolean DATA_DEBUG = false;
    
    private static final String TAG = "AMR-NBRtpHandler";
    
    public AMRNBRtpHandler(RtpListener listener) {
        super(listener);
        // Hands this object to the base class as its UDP listener, so received datagrams reach
        // onRecv below.
        super.setListener(this);
    }
    
    // UDPClientListener
    @Override
    public void onRecv(InetAddress address, int port, byte[] data, int length) {
        RtpPacket rtp_packet = new RtpPacket(data, length);
        processRtpPacket(rtp_packet);
    }
    
    private void processRtpPacket(RtpPacket rtp_packet) {
        if (rtp_packet.hasMarker()) {
            byte[] payload = rtp_packet.getPayload();
            int payloadLength = rtp_packet.getPayloadLength();
            // The payload array needs at least 2 bytes because byte 1 is read. The length must
            // stay within the array so the copy in process stays in bounds. A payloadLength of 1
            // gives an empty frame.
            if (payload == null || payload.length < 2 || payloadLength < 1 || payloadLength > payload.length) {
                return;
            }
            AMRFramePacket amr_packet = new AMRFramePacket(payload, payloadLength);
            amr_packet.setTimestamp(rtp_packet.getTimestamp());
            queueBufferData(amr_packet);
        }
    }

    @Override
    public void onError(int errorCode) {
    }

    /**
     * AMR-NB frame packet, payload without its first byte
     */
    private class AMRFramePacket extends FramePacket {
        private byte[] tmp_data;
        private byte amr_header;

        public AMRFramePacket(byte[] data, int length) {
            // Byte 0, the CMR, is dropped. Byte 1, the ToC, is kept here and also starts the
            // copied data. For example, a 33-byte payload gives a 32-byte frame.
            amr_header = data[1];
            tmp_data = data;
            this.length = (length - 1);
            process();
        }

        private void process() {
            data = ByteBuffer.allocate(length);
            data.put(tmp_data, 1, length);
            // Dropping the reference stops the packet from holding the received array once the
            // copy exists.
            clearData();
        }

        private void clearData() {
            tmp_data = null;
        }
    }
}
