/*
 * Turns an AMR-NB stream in file storage format into RTP packets on a worker thread. run checks
 * the 6-byte file header and then loops over frames. For each frame it reads the ToC byte, derives
 * the frame size from the frame type, reads the frame, and sends CMR, ToC and frame as the
 * payload. The loop also advances the shared ts field and sends RTCP reports on the first frame
 * and then every 2 seconds. fill reads from the inherited stream and tracks readPoint. start and
 * stop own the thread.
 */
package valdanix.com.jefferyye.stream.rtp;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * AMR-NB Header Free Form no need 6-byte header
 *
 */
public class AMRNBPacketizer extends RtpStream implements Runnable{
    private static final boolean DEBUG = false;
    private static final String TAG = "AMRNBPacketizer";
    private static final boolean MEASURE_DEBUG = false;

    // frame size in bits per frame type
    private static final int[] sFrameBits = {95, 103, 118, 134, 148, 159, 204, 244, 39, 43, 38, 37, 0, 0, 0, 0};
    private static final int AMR_FRAME_HEADER_LENGTH = 1; // AMR header

    private static final int AMR_HEADER_LENGTH = 6; // 6-bytes

    private Thread t = null;

    private boolean isFirstFrame = true;

    private long delta = 0;

    private int mSamplingRate = 8000;
    
    private boolean firstRtcp = true;
    
    public AMRNBPacketizer(int destPort, RtpSession session) throws IOException{
        super(true, destPort, session);
    }

    public AMRNBPacketizer(DatagramSocket socket, RtpSession session) throws IOException{
        super(true, socket, session);
    }

    public void start(){
        // A new thread starts only when none is alive, and readPoint restarts at 0 with it.
        if(t == null || !t.isAlive()){
            readPoint=0;
            t = new Thread(this);
            t.start();
        }
    }
    
    public void run() {
        long oldts = System.nanoTime();
        byte[] buffer = null;
        byte[] header = new byte[AMR_HEADER_LENGTH];
        RtpPacket rtp_packet = null;

        firstRtcp = true;
        try{
            // the stream must start with the "#!AMR\n" file header
            fill(header, 0, AMR_HEADER_LENGTH);
            // Only the final newline of the header is checked.
            if (header[5] != 0xa){
                return;
            }
            
            while(!Thread.interrupted()) {
                buffer = new byte[1416];
                rtp_packet = new RtpPacket(buffer, 0);
                rtp_packet.setPayloadType(96);
                rtp_packet.setClockFrequency(mSamplingRate);

                // The timestamp is set before ts advances, so each packet carries the start time
                // of its frame.
                rtp_packet.setTimestamp(ts);
                
                /* byte 12: CMR, byte 13: ToC
                 *   0 1 2 3 4 5 6 7
                 *  +-+-+-+-+-+-+-+-+
                 *  |F|  FT   |Q|P|P|
                 *  +-+-+-+-+-+-+-+-+
                 */
                buffer[RTP_HEADER_LENGTH] = (byte) 0xF0; // 控制AMR解碼, CMR 沒有
                // The ToC byte is read straight into payload byte 13, so the stream's frame header
                // is sent unchanged.
                fill(buffer, 13, AMR_FRAME_HEADER_LENGTH);

                // Worked example: ToC 0x3C gives frame type (60 >> 3) & 0xF = 7, which is 244
                // bits, so (244 + 7) / 8 = 31 bytes.
                int frameLen = Math.abs(buffer[13]);
                int frameIndex = (frameLen >> 3) & 0xF;
                int frameSize = (sFrameBits[frameIndex] + 7) / 8;
                // frame data follows the CMR and ToC bytes
                fill(buffer, 14, frameSize);

                // ts is in nanoseconds. At 8000 Hz each frame adds 20,000,000, which is 20 ms. At
                // 16000 Hz the step halves to 10,000,000.
                ts += (long) 8000 * 20000000L / mSamplingRate;

                rtp_packet.setMarker(true);

                // send the packet
                long newts = System.nanoTime();
                // delta adds up the wall-clock milliseconds between frames. Subtracting 2000 keeps
                // the remainder, so reports stay on a 2-second cadence.
                delta += (newts - oldts) / 1000000L;
                oldts = newts;

                if (firstRtcp) {
                    // The second argument converts ts to clock units. For example, 20 ms at 8000
                    // Hz gives 20,000,000 × 8000 / 10^9 = 160.
                    sendRtcp(newts, ts * mSamplingRate / 1000000000L);
                    firstRtcp = false;
                }

                //Sender Report: every 2 seconds.
                if (delta >= 2000) {
                    // We send a Sender Report
                    sendRtcp(newts, ts * mSamplingRate / 1000000000L);
                    delta -= 2000L;
                }

                // payload: CMR + ToC + frame data
                int packetLen = frameSize + 2;
                // 設定packet長度
                rtp_packet.setPayloadLength(packetLen);
                // For a 31-byte frame the payload is 33 bytes.
                sendRtp(rtp_packet);
            }
        }
        catch (IOException e) {
            // Any read error, including end of stream, ends the thread.
            e.printStackTrace();
        }
    }
    
    /**
     * 將資訊從(is)寫入(buffer)之中
     * @param buffer buffer Data
     * @param offset 起始點
     * @param length 長度
     */
    private int fill(byte[] buffer,int offset,int length) throws IOException {

        int sum = 0, len;
        
        while(sum<length) {
            len = is.read(buffer, offset+sum, length-sum);
            if(len < 0) {
                // A negative read means end of stream. If regetInputStream(readPoint) returns
                // true, the loop reads again into the same position. Otherwise the IOException
                // ends run.
                if(!regetInputStream(readPoint)) {
                    throw new IOException("End of stream");
                }
            }
            else {
                // readPoint counts every byte taken since start reset it, and this is the position
                // passed to regetInputStream.
                readPoint +=len;
                sum+=len;
            }
            
        }
        
        return sum;
        
    }

    /**
     * 停止AMRNBPacket Thread
     */
    public void stop(){
        if (t != null) {
            t.interrupt();
            try {
                // Waits at most one second. The thread reference is cleared either way before the
                // base stop runs.
                t.join(1000);
            } catch (InterruptedException e) {}
            t = null;
        }
        super.stop();
    }
    
    /**
     * run reads the rate on each frame, so a change applies to the next packet's clock frequency
     * and timestamp step.
     */
    public void setSamplingRate(int sampleRate){
        this.mSamplingRate = sampleRate;
    }
    
}
