/*
 * Base receiver that owns the UDP socket, a frame queue ordered by timestamp, and the stored H.264
 * SPS/PPS data. Callers set a UDP listener, then call init(port) and start(). The listener turns
 * received packets into FramePackets and pushes them through queueBufferData. A consumer pulls
 * them with dequeueBufferData, which waits up to ten seconds while the queue is empty. The queue
 * is guarded by its own monitor. stop() closes the socket, empties the queue and clears the
 * parameter sets, so a later init/start begins fresh. Audio handlers pass data through the CMG711
 * decoder into an AudioTrack with decodeData.
 */
package valdanix.com.jefferyye.stream.rtp;

import android.media.AudioTrack;

import com.zalsaza.network.udp.UDPClientListener;
import com.zalsaza.network.udp.UDPSocket;

import java.net.DatagramSocket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import valdanix.com.jefferyye.media.CMG711;

public class RtpHandler {
    private static final boolean DEBUG = false;

    public RtpListener mRtpListener;

    byte[] audioData;

    private UDPSocket mUDPSocket;
    private UDPClientListener mUDPClientListener;
    /**
     * Milliseconds that dequeueBufferData waits on an empty queue, counted in 10 ms sleeps, before
     * it stops the handler and reports a timeout.
     */
    private static int TIMEOUT = 10 * 1000;

    private boolean isStarting = false;
    /**
     * Becomes true once the listener accepts onFirstFrameArrive; until then, every queued frame
     * calls it again.
     */
    private boolean isFrameArrive = false;

    // 是否开始播放，（解码）
    private boolean isStartDecode = false;

    /**
     * Wall-clock time of the last queueBufferData call. A value of 0 means no call since
     * construction or stop(), which lets the first frame past the 1500 ms gap check.
     */
    private long timeMillis = 0;

    private String TAG = "RtpHandler";

    private String mAudioFormat;

    /**
     * Timestamp of the newest frame queued before decoding began. When skipDelayFrame is set,
     * dequeueBufferData discards queued frames ahead of it.
     */
    private long currentFrameTimestamp;

    /**
     * Audio handlers may copy several queued frames per dequeue; video handlers take one frame per
     * call.
     */
    private boolean mIsAudio;
    private CMG711 decoder;

    /**
     * Set by the subclass while a fragmented unit is being assembled.
     */
    protected boolean isFragmentation = false;
    protected boolean hasMarker = false; // MarkerBit:1表示当前封包为当前视频帧的结束

    //恢复播放延时
    protected boolean skipDelayFrame = false;

    protected List<FramePacket> mBufferFramePacket = new ArrayList<>();

    /**
     * Stored SPS and PPS bytes. A paired length of 0 means not yet received, and capacities of 200
     * and 100 bytes cap the sizes accepted.
     */
    public ByteBuffer mH264SpsData = ByteBuffer.allocate(200);
    public ByteBuffer mH264PpsData = ByteBuffer.allocate(100);

    public int mH264SpsDataLen = 0;
    public int mH264PpsDataLen = 0;
    //是否是第一帧
    public volatile boolean isFirstData = true;

    private AudioTrack mAudioTrack;


    public RtpHandler(RtpListener mRtpListener) {
        this.mRtpListener = mRtpListener;
        this.mIsAudio = true;
    }

    public RtpHandler(RtpListener mRtpListener, boolean isAudio) {
        this.mRtpListener = mRtpListener;
        this.mIsAudio = isAudio;
    }

    /**
     * Requires setListener first, and fails once started or for a port below 1. It creates the
     * decoder and binds the socket but does not start receiving.
     */
    public boolean init(int port) throws Exception {
        if (isStarting) {
            return false;
        }
        if (port < 1) {
            return false;
        }
        if (mUDPClientListener == null) {
            return false;
        }
        decoder = new CMG711();

        mUDPSocket = new UDPSocket(mUDPClientListener);
        mUDPSocket.init(port);

        return true;
    }

    /**
     * Needs a prior successful init(). Setting isStarting keeps dequeueBufferData waiting on an
     * empty queue instead of returning -1.
     */
    public boolean start() throws Exception {
        if (isStarting) {
            return false;
        }
        if (mUDPClientListener == null) {
            return false;
        }

        if (mUDPSocket == null) {
            return false;
        }

        mUDPSocket.start();

        isStarting = true;

        return true;
    }

    public void stop() {
        if (mUDPSocket != null) {
            mUDPSocket.stop();
        }
        mUDPSocket = null;
        isStarting = false;
        // Reset under the queue lock so that skipDelayFrame filtering applies again on the next
        // dequeue.
        synchronized (mBufferFramePacket) {
            timeMillis = 0;
            isStartDecode = false;
        }
        free();
        ((Buffer) mH264SpsData).clear();
        // Zero lengths let the next SPS and PPS be stored again.
        mH264SpsDataLen = 0;
        ((Buffer) mH264PpsData).clear();
        mH264PpsDataLen = 0;
    }

    public void setListener(UDPClientListener listener) {
        this.mUDPClientListener = listener;
    }

    public void setSkipDelayFrame(boolean skipDelayFrame) {
        this.skipDelayFrame = skipDelayFrame;
    }

    public void free() {
        synchronized (mBufferFramePacket) {
            mBufferFramePacket.clear();
        }
    }

    /**
     * Stores only the first SPS; later ones are ignored until stop() resets the length. The type
     * is read at index 4, so frame data is expected to carry four bytes before the NAL header.
     * Frames under 5 bytes or over 200 bytes are skipped.
     */
    public void fillH264SpsData(FramePacket frame) {
        if (mH264SpsDataLen != 0) {
            return;
        }

        byte[] data = frame.getData();
        int len = frame.getLength();
        if (len < 5) {
            return;
        }
        // 7: seq par sets, 8: pic param set
        if ((data[4] & 0x1f) != 7) { // is not SPS frame
            return;
        }
        if (len > mH264SpsData.capacity()) {
            return;
        }

        ((Buffer) mH264SpsData).clear();
        mH264SpsData.put(data, 0, len);
        mH264SpsDataLen = len;

    }

    /**
     * Same rules as fillH264SpsData, applied to PPS (type 8) with a 100-byte limit.
     */
    public void fillH264PpsData(FramePacket frame) {

        if (mH264PpsDataLen != 0) {
            return;
        }

        byte[] data = frame.getData();
        int len = frame.getLength();
        if (len < 5) {
            return;
        }
        // 7: seq par sets, 8: pic param set
        if ((data[4] & 0x1f) != 8) { // is not PPS frame
            return;
        }
        if (len > mH264PpsData.capacity()) {
            return;
        }

        ((Buffer) mH264PpsData).clear();
        mH264PpsData.put(data, 0, len);
        mH264PpsDataLen = len;
    }

    public void queueBufferData(FramePacket frame) {

        if (frame.getData() == null || frame.getLength() <= 0) {
            return;
        }

        synchronized (mBufferFramePacket) {

            // 网络波动（距上一帧超过1500ms）时丢弃该帧
            if (timeMillis == 0 || System.currentTimeMillis() - timeMillis <= 1500) {
                boolean isInsert = false;
                // Each frame goes before the first queued frame with a larger timestamp, which
                // keeps the list ascending; equal timestamps keep arrival order. Example: with
                // [100, 300] queued, 200 lands at index 1.
                for (int i = 0; i < mBufferFramePacket.size(); i++) {
                    if (frame.getTimestamp() < mBufferFramePacket.get(i).getTimestamp()) {
                        mBufferFramePacket.add(i, frame);
                        isInsert = true;
                        break;
                    }
                }

                if (!isInsert) {
                    mBufferFramePacket.add(frame);
                }
            }

            // 当未开始解码时，每次新加入FramePacket都将当前帧时间戳记录下，最终退出循环时的时间戳为最新的时间戳，
            // 以达到用最新时间戳过滤掉延迟帧的目的
            if (!isStartDecode) {
                currentFrameTimestamp = frame.getTimestamp();
            }

            // Updated even when the frame was dropped, so only the first frame after a gap is
            // lost. Last frame at 10,000 ms and next at 11,600 ms: that frame is dropped, and one
            // at 11,640 ms is kept.
            timeMillis = System.currentTimeMillis();
        }

        // VIAEngine waits on isFirstData before it starts the mic; the first data also slows the pings
        if (isFirstData) {
            isFirstData = false;
            mRtpListener.onFirstPacketArrive();
        }

        // Retried on each queued frame until the listener returns true.
        if (!isFrameArrive) {
            if (mRtpListener.onFirstFrameArrive()) {
                isFrameArrive = true;
            }
        }
    }

    /**
     * Returns -1 when stopped or timed out. Otherwise it copies the head frame into byteBuffer
     * from position 0 and returns the length of the last frame copied.
     */
    public int dequeueBufferData(ByteBuffer byteBuffer) throws Exception {

        int durationTime = 0;
        // Polls without the lock. After 1001 empty sleeps the count passes 10,000 ms; stop() then
        // clears isStarting and the check below returns -1.
        while (isStarting && mBufferFramePacket.size() == 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            durationTime += 10;
            if (durationTime <= TIMEOUT) {
                continue;
            } else {
                stop();
                mRtpListener.onFrameTimeout();
                break;
            }

        }

        int firstLength = -1;

        if (!isStarting) {
            return -1;
        }

        if (mBufferFramePacket.size() == 0) {
            return -1;
        }

        synchronized (mBufferFramePacket) {

            FramePacket frame = mBufferFramePacket.get(0);

            // The first dequeue after a start drops head frames until one matches
            // currentFrameTimestamp or only one remains, then marks decoding as started.
            if (skipDelayFrame) {
                // 过滤掉延迟解码的帧
                while (!isStartDecode) {
                    if (currentFrameTimestamp == frame.getTimestamp() || mBufferFramePacket.size() == 1) {
                        isStartDecode = true;
                        // continue re-tests the while condition, which now exits, so the matching
                        // frame stays at the head.
                        continue;
                    }

                    mBufferFramePacket.remove(0);
                    frame = mBufferFramePacket.get(0);
                }
            }

            ((Buffer) byteBuffer).clear();

            while (mBufferFramePacket.size() > 0) {
                int l = frame.getLength();
                firstLength = l;

                audioData = null;
                audioData = frame.getData();

                byteBuffer.put(frame.getData(), 0, l);

                mBufferFramePacket.remove(0);

                // 判断缓冲区是否已快满
                if (mIsAudio && mBufferFramePacket.size() > 10) {
                    frame = mBufferFramePacket.get(0);

                } else {
                    break;
                }

                // The next frame must fit within half the limit minus the position: limit 4096 and
                // position 1000 allow at most 1048 bytes.
                if (frame.getLength() > (byteBuffer.limit() / 2 - byteBuffer.position())) {
                    break;
                }
            }
            return firstLength;
        }
    }

    /**
     * Requires init() to have created the decoder and setAudioTrack to have been called. The
     * output buffer is twice the input length, and all of it is written to the track.
     */
    public void decodeData(byte[] data, int length) {

        byte[] decodedData = new byte[length * 2];
        decoder.decode(data, 0, length, decodedData);

        playData(decodedData, length * 2);

    }

    public void playData(byte[] data, int length) {
        mAudioTrack.write(data, 0, length);
    }

    /**
     * Starts playback at once, so data written later plays without another call.
     */
    public void setAudioTrack(AudioTrack audioTrack) {
        mAudioTrack = audioTrack;
        mAudioTrack.play();
    }

    /**
     * Null before init() and after stop().
     */
    public DatagramSocket getSocket() {

        if (mUDPSocket != null) {
            return mUDPSocket.getSocket();
        }

        return null;
    }

    public void setAudioFormat(String format) {
        mAudioFormat = format;
    }
}
