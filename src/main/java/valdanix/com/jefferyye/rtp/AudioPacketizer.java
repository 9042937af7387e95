/*
 * Reuses the stream.rtp audio packetizer, but every RTP packet it builds goes through
 * RtpStream.sendOutRtp with the shared client list, since the superclass gets no session of its
 * own.
 */
package valdanix.com.jefferyye.rtp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.List;

import valdanix.com.jefferyye.rtsp.RtspSession;
import valdanix.com.jefferyye.stream.rtp.RtpPacket;

/**
 * The audio packetizer of stream.rtp, sending to every playing session of the list.
 */
public class AudioPacketizer extends valdanix.com.jefferyye.stream.rtp.AudioPacketizer {
    private final List<RtspSession> mClients;

    public AudioPacketizer(DatagramSocket socket, List<RtspSession> clients) throws IOException {
        super(socket, null);
        mClients = clients;
    }

    @Override
    protected void sendRtp(RtpPacket packet) {
        // seq is post-incremented, so each packet gets the next sequence number in turn.
        RtpStream.sendOutRtp(mClients, isAudio, seq++, mRtpSocket, packet);
    }
}
