package valdanix.com.jefferyye.rtp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.util.List;

import valdanix.com.jefferyye.rtsp.RtspSession;
import valdanix.com.jefferyye.stream.rtp.RtpPacket;

/**
 * The H.264 packetizer of stream.rtp, sending to every playing session of the list.
 */
public class H264Packetizer extends valdanix.com.jefferyye.stream.rtp.H264Packetizer {
    private final List<RtspSession> mClients;

    /** sends from a multicast socket on the port, which may already be bound (see RtpSocket) */
    public H264Packetizer(int port, List<RtspSession> clients) throws IOException {
        this(new MulticastSocket(port), clients);
    }

    public H264Packetizer(DatagramSocket socket, List<RtspSession> clients) throws IOException {
        super(socket, null);
        mClients = clients;
    }

    @Override
    protected void sendRtp(RtpPacket packet) {
        RtpStream.sendOutRtp(mClients, isAudio, seq++, mRtpSocket, packet);
    }
}
