package valdanix.com.jefferyye.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * RTP 传输的分装类
 *
 */
public class RtpSocket {
    /**
     * Once closed, send silently drops packets instead of throwing.
     */
    private DatagramSocket mSocket = null;
    private int mLocalPort = 0 ;
    private boolean isClosed = true ;

    /**
     * 建立RTP 套接字链接
     * @param port 传输数据的端口
     * @throws IOException 建立套接字链接可能引发的异常
     */
    public RtpSocket(int port) throws IOException {
        mLocalPort = port ;
        // 多播套接字可以在同一端口上重复建立，而不会引发冲突，单播套接字将引发错误
        mSocket = new MulticastSocket(mLocalPort);
        isClosed = false ;
    }

    /**
     * 使用已有的套接字建立RTP 套接字链接
     * @param socket 已有的套接字
     * @throws IOException 建立套接字链接可能引发的异常
     */
    public RtpSocket(DatagramSocket socket) throws IOException {
        // mLocalPort stays 0 for a socket passed in.
        mSocket = socket;
        isClosed = false;
    }

    /**
     * 发送RTP数据包
     * @param ip IP地址
     * @param port 端口
     * @param packet 数据包实例
     * @throws IOException 发送RTP数据包可能引发的异常
     */
    public void send(String ip, int port, RtpPacket packet) throws IOException {
        // The host is resolved on every call, even when closed. Only the first getLength() bytes
        // of the packet's buffer are sent.
        DatagramPacket datagramPacket = new DatagramPacket(packet.getData(), packet.getLength(), InetAddress.getByName(ip), port);
        if (!isClosed) {
            mSocket.send(datagramPacket);
        }
    }

    /**
     * 关闭Socket链接
     */
    public void close() {
        // Safe to call repeatedly; later sends are skipped.
        isClosed = true;
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}
