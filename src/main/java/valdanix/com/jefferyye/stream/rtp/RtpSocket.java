/*
 * Sends RtpPackets over a UDP socket that it either opens on a local port or takes from the
 * caller. After close(), sends are skipped silently.
 */
package valdanix.com.jefferyye.stream.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RtpSocket {
    private int mLocalPort = 0;
    private DatagramSocket mSocket;
    private boolean isClosed = true;

    public RtpSocket(int local_port) throws IOException {
        mLocalPort = local_port;

        mSocket = new DatagramSocket(mLocalPort);

        isClosed = false;
    }

    public RtpSocket(DatagramSocket socket) throws IOException {
        mSocket = socket;
        isClosed = false;
    }

    /**
     * Resolves ip on every call, before the closed check, and sends getLength() bytes of the
     * packet's array.
     */
    public void send(String ip, int port, RtpPacket packet) throws IOException {
        DatagramPacket dp = new DatagramPacket(packet.getData(), packet.getLength(), InetAddress.getByName(ip), port);
        if (!isClosed) {
            mSocket.send(dp);
        }
    }

    /**
     * Nulls the socket so that repeated close() calls do nothing more.
     */
    public void close() {
        isClosed = true;
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

}
