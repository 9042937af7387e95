/*
 * Keeps a reference to the received array and reads a timestamp from it on request.
 */
package valdanix.com.jefferyye.stream.rtcp;

/**
 * RTCP packet parts:
 * 1. Header
 * 2. SR or RR
 * 3. SDES
 * 4. BYE
 * 5. APP
 */
public class RtcpPacket {
    private byte[] data;
    private int length = 0;
    
    public RtcpPacket(byte[] data, int length){
        this.data = data;
        this.length = length;
    }
    
    /**
     * Reads bytes pos up to cnt-1 as a big-endian unsigned value, because cnt is an end index. For
     * example, bytes 01 02 give 0x0102.
     */
    private static long getLong(byte[] packet, int pos, int cnt) {
        long val;
        for (val = 0; pos < cnt; pos++) {
            val = val << 8 | packet[pos] & 0x000000ff;
        }
        return val;
    }
    
    public long getTimestamp(){
        // Reads bytes 16 to 19, which hold the RTP timestamp in a sender report. Returns -1 when
        // fewer than 20 bytes are present.
        if (data != null && length >= 20 && data.length >= 20) {
            return getLong(data, 16, 20);
        }
        return -1;
    }
}
