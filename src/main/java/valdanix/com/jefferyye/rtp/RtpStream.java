/*
 * Base for the packetizers: it holds the RTP socket, the registered session list, the running
 * nanosecond timestamp ts and the sequence number seq. A subclass gets its input through
 * setMediaSource, builds packets, and hands each one to sendRtp. sendRtp rewrites the same packet
 * with each playing session's SSRC and the current seq, sends it to that session's audio or video
 * port, then advances seq once. stop resets seq and closes the socket.
 */
package valdanix.com.jefferyye.rtp;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import valdanix.com.jefferyye.media.MediaSource;
import valdanix.com.jefferyye.rtsp.RtspSession;

/**
 * RTP 数据流
 */
public abstract class RtpStream {
    private String TAG = "RtpStream" ;
    public static final int RTP_HEADER_LENGTH = 12 ;
    public static final int MAXPACKETSIZE = 1400 ;
    protected InputStream is = null ;
    protected long readPoint = 0 ;
    protected MediaSource mMediaSource ;
    protected RtpSocket mRtpSocket ;
    /**发送时间同步的间隔*/
    public static final long INTERVAL_BETWEEN_REPORT = 2000 ;
    protected long ts = 0 ;
    protected int seq = 0 ;
    /**
     * The constructor replaces this with the caller's list, so sessions the owner adds or removes
     * are seen on the next packet.
     */
    protected List<RtspSession> mClients = new ArrayList<>();
    protected boolean isAudio = false ;

    /**
     * 构造函数
     * @param isAudio 是否为音频
     * @param port 端口
     * @param clients 注册客户端列表
     * @throws IOException
     */
    public RtpStream(boolean isAudio , int port , List<RtspSession> clients) throws IOException{
        this.isAudio = isAudio ;
        mRtpSocket = new RtpSocket(port);
        mClients = clients ;
        // ts starts at a random int, which the packetizer treats as nanoseconds.
        ts = new Random().nextInt();
    }

    /**
     * 构造函数
     * @param isAudio 是否为音频
     * @param socket RTP传输的套接字链接
     * @param clients 注册客户端列表
     * @throws IOException
     */
    public RtpStream(boolean isAudio , DatagramSocket socket , List<RtspSession> clients) throws IOException{
        this.isAudio = isAudio ;
        mRtpSocket = new RtpSocket(socket);
        mClients = clients ;
        ts = new Random().nextInt();
    }

    private void sendOutRtp(RtpPacket packet ){
        // Loops by index over the shared list and skips sessions that are not playing.
        for (int i = 0 ; i < mClients.size() ; i++){
            RtspSession session = mClients.get(i) ;
            if(session.getPlay()){
                try {
                    // The packet object is reused, so the SSRC and sequence number are rewritten
                    // before each send, and every session gets the same seq.
                    packet.setSscr(session.getSSRC());
                    packet.setSequenceNumber(seq);
                    if (isAudio)
                        mRtpSocket.send(session.getIP(), session.getRtpAudioPort(), packet);
                    else
                        mRtpSocket.send(session.getIP(), session.getRtpVideoPort(), packet);
                } catch (IOException e) {
                    // A failed send to one session is printed, and the loop continues with the
                    // remaining sessions.
                    e.printStackTrace();
                }
            }
        }
        // Advanced once per packet, whether or not any session received it.
        seq ++ ;
    }

    /**
     * sendOutRtp for the packets of the stream.rtp packetizers that the AMR-NB, audio and H.264
     * packetizers of this package extend, so that those too reach every playing session.
     */
    static void sendOutRtp(List<RtspSession> clients, boolean isAudio, int seq,
                           valdanix.com.jefferyye.stream.rtp.RtpSocket socket,
                           valdanix.com.jefferyye.stream.rtp.RtpPacket packet) {
        // Unlike the instance method, this one leaves seq to the caller, which must advance it
        // between packets.
        for (int i = 0 ; i < clients.size() ; i++){
            RtspSession session = clients.get(i) ;
            if(session.getPlay()){
                try {
                    packet.setSscr(session.getSSRC());
                    packet.setSequenceNumber(seq);
                    socket.send(session.getIP(), isAudio ? session.getRtpAudioPort() : session.getRtpVideoPort(), packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 关闭媒体RTP发送
     */
    private void closeRtp(){
        mRtpSocket.close();
    }

    protected void sendRtp(RtpPacket packet){
        updateRtcp(packet) ;
        sendOutRtp(packet);
    }

    /**
     * 尝试重新获取输入流
     */
    protected boolean regetInputStream(long position){
        // Asks the media source for a stream positioned at the given byte offset. On null the
        // field is left null, and false tells fill to stop.
        if((is = mMediaSource.getInputStream(position)) != null)
            return true ;
        return false ;
    }

    public abstract void start();

    public void stop(){
        // seq restarts at 0. Once the socket is closed, RtpSocket.send skips every datagram.
        seq = 0 ;
        closeRtp();
        closeRtcp();
    }

    private void updateRtcp(RtpPacket pkt) {
    }

    protected void sendRtcp(long ntpts , long rtpts) {

    }

    public void setMediaSource(MediaSource mediaSource){
        // Opens the source's stream from its beginning. This must happen before start, because the
        // packetizer reads is directly.
        mMediaSource = mediaSource ;
        is = mMediaSource.getInputStream();
    }

    private void closeRtcp(){

    }
}
