package valdanix.com.jefferyye.stream.rtp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * Reads an H.264 Annex B stream (a start code before each NAL unit) from the media source and
 * sends each NAL unit (RFC 6184): in one packet when it fits, else as FU-A fragments. The marker
 * bit closes every NAL unit, as H264RtpHandler expects.
 */
public class H264Packetizer extends RtpStream implements Runnable {
    private static final int PAYLOAD_TYPE = 96;
    private static final int FU_A = 28;
    private static final int FU_HEADER_LENGTH = 2;

    private Thread t = null;
    private long oldts;

    public H264Packetizer(DatagramSocket socket, RtpSession session) throws IOException {
        super(false, socket, session);
    }

    public void start() {
        if (t == null) {
            readPoint = 0;
            t = new Thread(this);
            t.start();
        }
    }

    public void run() {
        byte[] buffer = new byte[64 * 1024];
        int length = 0;      // bytes held in buffer
        int scanned = 0;     // start codes are searched from here on
        int nalStart = -1;   // first byte of the NAL unit being read, after its start code
        oldts = System.nanoTime();
        try {
            while (!Thread.interrupted()) {
                if (length == buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length * 2);
                }
                int len = is.read(buffer, length, buffer.length - length);
                if (len < 0) {
                    if (regetInputStream(readPoint)) {
                        continue;
                    }
                    break;
                }
                readPoint += len;
                length += len;
                for (; scanned + 2 < length; scanned++) {
                    if (buffer[scanned] == 0 && buffer[scanned + 1] == 0 && buffer[scanned + 2] == 1) {
                        if (nalStart >= 0) {
                            send(buffer, nalStart, scanned);
                        }
                        nalStart = scanned + 3;
                        scanned += 2;
                    }
                }
                // keep only the NAL unit being read, or the bytes that may begin a start code
                int keep = nalStart >= 0 ? nalStart : scanned;
                System.arraycopy(buffer, keep, buffer, 0, length - keep);
                length -= keep;
                scanned -= keep;
                if (nalStart >= 0) {
                    nalStart = 0;
                }
            }
            // the end of the stream closes the last NAL unit
            if (nalStart >= 0) {
                send(buffer, nalStart, length);
            }
        } catch (IOException e) {
            // Any read error ends the thread.
            e.printStackTrace();
        }
    }

    /**
     * Sends the NAL unit in buffer[start, end), without the zero bytes before the next start code.
     */
    private void send(byte[] buffer, int start, int end) {
        while (end > start && buffer[end - 1] == 0) {
            end--;
        }
        int length = end - start;
        if (length <= 0) {
            return;
        }
        long newts = System.nanoTime();
        ts += newts - oldts;
        oldts = newts;

        if (length <= MAXPACKETSIZE - RTP_HEADER_LENGTH) {
            RtpPacket rtp_packet = newPacket(length, true);
            System.arraycopy(buffer, start, rtp_packet.getData(), RTP_HEADER_LENGTH, length);
            sendRtp(rtp_packet);
            return;
        }
        // FU-A: the NAL header is split into the FU indicator (F, NRI, type 28) and the FU header
        // (start and end bits, NAL type); the fragments carry the rest.
        byte header = buffer[start];
        int pos = start + 1;
        while (pos < end) {
            int size = Math.min(MAXPACKETSIZE - RTP_HEADER_LENGTH - FU_HEADER_LENGTH, end - pos);
            boolean first = pos == start + 1;
            boolean last = pos + size == end;
            RtpPacket rtp_packet = newPacket(size + FU_HEADER_LENGTH, last);
            byte[] data = rtp_packet.getData();
            data[RTP_HEADER_LENGTH] = (byte) ((header & 0xE0) | FU_A);
            data[RTP_HEADER_LENGTH + 1] = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | (header & 0x1F));
            System.arraycopy(buffer, pos, data, RTP_HEADER_LENGTH + FU_HEADER_LENGTH, size);
            sendRtp(rtp_packet);
            pos += size;
        }
    }

    private RtpPacket newPacket(int payloadLength, boolean marker) {
        RtpPacket rtp_packet = new RtpPacket(new byte[RTP_HEADER_LENGTH + payloadLength], 0);
        rtp_packet.setPayloadType(PAYLOAD_TYPE);
        rtp_packet.setTimestamp(ts);
        rtp_packet.setMarker(marker);
        rtp_packet.setPayloadLength(payloadLength);
        return rtp_packet;
    }

    public void stop() {
        if (t != null) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
            }
            t = null;
        }
        super.stop();
    }
}
