package valdanix.com.jefferyye.media;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Keep-alive pings sent from the local media sockets to the peer's audio and video ports, so
 * that the NAT in between keeps the ports open and the peer learns where to send. Pings go often
 * until the first media packet arrives (Receive), then seldom.
 */
public class PingClient implements Runnable {
    /** what every ping starts with; PingServer answers only these */
    static final String PING = "PING";
    private static final long FAST_INTERVAL = 500;
    private static final long SLOW_INTERVAL = 10000;

    private String mAudioIP;
    private int mAudioPort;
    private String mVideoIP;
    private int mVideoPort;
    private DatagramSocket mAudioSocket;
    private DatagramSocket mVideoSocket;
    private byte[] mPing;
    private boolean isPingVideoOnly = false;
    private volatile long mInterval = FAST_INTERVAL;
    private Thread mThread;

    public void init(String audioIP, int audioPort, String videoIP, int videoPort,
                     DatagramSocket audioSocket, DatagramSocket videoSocket, int natType, String xmppOwnID) {
        mAudioIP = audioIP;
        mAudioPort = audioPort;
        mVideoIP = videoIP;
        mVideoPort = videoPort;
        mAudioSocket = audioSocket;
        mVideoSocket = videoSocket;
        mPing = (PING + " " + natType + " " + xmppOwnID).getBytes(StandardCharsets.UTF_8);
    }

    public void setPingVideoOnly(boolean videoOnly) {
        isPingVideoOnly = videoOnly;
    }

    public boolean start() {
        if (mThread != null || mPing == null) {
            return false;
        }
        mThread = new Thread(this);
        mThread.start();
        return true;
    }

    /** Media has arrived: from now on only keep the ports open. */
    public void Receive() {
        mInterval = SLOW_INTERVAL;
    }

    public void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                if (!isPingVideoOnly) {
                    send(mAudioSocket, mAudioIP, mAudioPort);
                }
                send(mVideoSocket, mVideoIP, mVideoPort);
                Thread.sleep(mInterval);
            }
        } catch (InterruptedException ignore) {
        }
    }

    private void send(DatagramSocket socket, String ip, int port) {
        if (socket == null || ip == null || port < 1) {
            return;
        }
        try {
            socket.send(new DatagramPacket(mPing, mPing.length, InetAddress.getByName(ip), port));
        } catch (Exception e) {
            // the socket was closed or the peer is unreachable: try again next round
        }
    }
}
