package valdanix.com.jefferyye.rtp;

import java.io.IOException;
import java.net.MulticastSocket;
import java.util.List;

import valdanix.com.jefferyye.rtsp.RtspSession;
import valdanix.com.jefferyye.stream.rtp.RtpPacket;

/**
 * The AMR-NB packetizer of stream.rtp, sending to every playing session of the list from a
 * multicast socket on the port, which may already be bound (see RtpSocket).
 */
public class AMRNBPacketizer extends valdanix.com.jefferyye.stream.rtp.AMRNBPacketizer {
    private final List<RtspSession> mClients;

    public AMRNBPacketizer(int port, List<RtspSession> clients) throws IOException {
        super(new MulticastSocket(port), null);
        mClients = clients;
    }

    @Override
    protected void sendRtp(RtpPacket packet) {
        RtpStream.sendOutRtp(mClients, isAudio, seq++, mRtpSocket, packet);
    }
}
