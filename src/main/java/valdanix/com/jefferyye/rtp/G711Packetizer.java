/*
 * Turns bytes from a MediaSource into RTP packets of payload type 8 on a thread of its own. start
 * spawns the thread, and run loops: it reads 41 bytes through fill into a fresh packet, advances
 * the inherited nanosecond timestamp ts, and hands the packet to sendRtp for every playing
 * session. fill counts the bytes it consumes in readPoint, so that when the stream ends it can
 * reopen the source at that offset. stop interrupts the thread, then lets RtpStream close the
 * socket. setMediaSource must be called before start, because fill reads the inherited stream.
 */
package valdanix.com.jefferyye.rtp;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import valdanix.com.jefferyye.rtsp.RtspSession;

public class G711Packetizer extends RtpStream implements Runnable {

    private static final String TAG = "G711Packetizer" ;
    private boolean DEBUG = false ;
    private Thread t = null;
    private int mSamplingRate = 8000 ;
    private boolean firstRtcp = true ;
    private long delta = 0 ;

    public G711Packetizer(boolean isAudio , int port, List<RtspSession> clients) throws IOException {
        super(isAudio , port , clients) ;
    }

    private static final int G711_HEADER_LENGTH = 44;
    private static final int G711_FRAME_HEADER_LENGTH = 1 ;
    @Override
    public void run() {
        if (DEBUG)
            Log.i(TAG, "G711 packetizer started !");
        byte[] buffer ;
        RtpPacket rtpLow ;
        long oldtime = System.nanoTime(), now ;
        try {
            for (;;){
                if (Thread.interrupted()) {
                    break;
                }

                if (DEBUG)
                    Log.d(TAG , "Measure: start process G711 Frame Data > " + System.currentTimeMillis());
                // Each packet gets a new buffer because RtpPacket keeps a reference to the array
                // it is given. Its constructor also writes a default header, which the next lines
                // partly overwrite.
                buffer = new byte[1416];
                rtpLow = new RtpPacket(buffer , 0) ;
                rtpLow.setPayloadType(8) ;
                // The clock must be set before setTimestamp, which converts nanoseconds into units
                // of this rate.
                rtpLow.setClockFrequency(mSamplingRate);
                rtpLow.setTimestamp(ts);
                // fixed byte right after the RTP header, then the frame data read from the source
                buffer[RTP_HEADER_LENGTH] = (byte) 0xF0;
                // Byte 13 and bytes 14 to 53 come from the source, and fill blocks until each
                // count is complete, so how fast the source delivers data sets the pace of the
                // loop.
                fill(buffer, RTP_HEADER_LENGTH + 1, G711_FRAME_HEADER_LENGTH);
                fill(buffer, RTP_HEADER_LENGTH + 2, 40);

                // At 8000 Hz the step is 1e9*160/8000 = 20,000,000 ns, which is 20 ms; at 16000 Hz
                // it is 10 ms.
                ts += 1000000000L * 160 / mSamplingRate ;  // 160 samples per packet
                rtpLow.setMarker(true);
                now = System.nanoTime();
                // elapsed time in milliseconds
                delta += (now - oldtime) / 1000000L;
                oldtime = now;
                if (firstRtcp) {
                    // The second argument converts ts back into clock units; for example,
                    // 40,000,000 ns at 8000 Hz gives 320.
                    sendRtcp(now , ts * mSamplingRate / 1000000000L);
                    firstRtcp = false ;
                }
                // Subtracting instead of zeroing keeps the overshoot: with delta at 2150, one
                // report is sent and 150 ms carry over into the next interval.
                if (delta >= INTERVAL_BETWEEN_REPORT) {
                    sendRtcp(now , ts * mSamplingRate / 1000000000L);
                    delta -= INTERVAL_BETWEEN_REPORT;
                }

                // The payload is the fixed byte plus the 41 bytes read, so 12 + 42 = 54 bytes of
                // the 1416-byte buffer are sent.
                rtpLow.setPayloadLength(42);
                sendRtp(rtpLow);
            }

        }catch (IOException e){
            // Any IOException ends the thread, including the end-of-stream error from fill when
            // the source cannot be reopened; t stays set but is no longer alive, so start can
            // launch a new thread.
            Log.e(TAG , "G711 packetizer exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void start() {
        // A thread is created only when none is running. readPoint restarts at 0, so a reopened
        // stream resumes from offsets counted within this run.
        if (t == null || !t.isAlive()) {
            readPoint = 0 ;
            t = new Thread(this);
            t.start();
        }
    }

    /**
     * Reads exactly length bytes at offset, looping over short reads. When the stream ends, it
     * asks regetInputStream to reopen the source at readPoint, the number of bytes consumed so
     * far, and retries. If no stream comes back, it throws.
     */
    private int fill(byte[] buffer, int offset,int length) throws IOException {
        int sum = 0, len;
        while (sum < length) {
            len = is.read(buffer, offset+sum, length-sum);
            if (len<0) {
                if(!regetInputStream(readPoint)){
                    throw new IOException("End of stream");
                }
            }
            else{
                readPoint = readPoint + len ;
                sum+=len;
            }
        }
        return sum;
    }

    @Override
    public void stop() {
        // The run loop checks the interrupt flag once per packet. join waits at most one second
        // before super.stop closes the socket.
        if (t != null) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException ignore) {}
            t = null;
        }
        super.stop();
    }

    /**
     * 设置音频的采样频率
     * @param samplingRate 采样频率
     */
    public void setSamplingRate(int samplingRate){
        // run reads this field on every loop, so a change applies from the next packet's clock and
        // timestamp step.
        mSamplingRate = samplingRate ;
    }
}
