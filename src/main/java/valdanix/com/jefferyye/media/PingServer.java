package valdanix.com.jefferyye.media;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Answers the first keep-alive ping of a PingClient on each of the local audio and video sockets:
 * the ping goes back to where it came from, so the client's NAT sees traffic both ways. It takes
 * only that first datagram from each socket, which the RTP handlers read after it.
 */
public class PingServer {
    private DatagramSocket mAudioSocket;
    private DatagramSocket mVideoSocket;
    private volatile boolean isRunning = false;

    public void init(DatagramSocket audioSocket, DatagramSocket videoSocket) {
        mAudioSocket = audioSocket;
        mVideoSocket = videoSocket;
    }

    public boolean start() {
        if (isRunning || mAudioSocket == null || mVideoSocket == null) {
            return false;
        }
        isRunning = true;
        answer(mAudioSocket);
        answer(mVideoSocket);
        return true;
    }

    public void stop() {
        isRunning = false;
    }

    private void answer(final DatagramSocket socket) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[512];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    if (isRunning && new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8)
                            .startsWith(PingClient.PING)) {
                        socket.send(packet);
                    }
                } catch (Exception e) {
                    // the socket was closed
                }
            }
        }).start();
    }
}
