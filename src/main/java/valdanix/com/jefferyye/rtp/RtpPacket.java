/*
 * Wraps a caller-supplied byte array as an RTP packet, reading and writing the fixed 12-byte
 * header fields at their bit positions through big-endian helpers. The constructor fills a
 * complete default header through init, so callers then overwrite only the fields they need.
 * setPayloadLength fixes the total length that RtpSocket.send transmits. Timestamps are given in
 * nanoseconds and converted to clock units when written, so setClockFrequency must precede
 * setTimestamp.
 */
package valdanix.com.jefferyye.rtp;

import valdanix.com.jefferyye.tools.Random;

/**
 * RTP 数据包封装类
 *
 */
public class RtpPacket {

    private byte[] data = null;
    private int length = 0 ;
    private long mTimestamp = 0 ;
    private long mClock = 90000 ;

    /**
     * RTP 数据包构造函数
     * @param data 数据
     * @param length 数据长度
     */
    public RtpPacket(byte[] data , int length){
        this.data = data ;
        this.length = length ;
        // A length below 12 is raised to 12 so that the header setters, each of which requires 12
        // bytes, take effect on a fresh packet.
        if (this.length < 12)
            this.length = 12 ;
        // Sets version 2, payload type 15, and a random sequence number, timestamp and SSRC, with
        // the timestamp converted using the default 90000 Hz clock.
        init(15) ;
    }

    private static void setInt(int data , byte[] buffer , int start , int end){
        setLong(data ,buffer, start , end) ;
    }

    private static void setLong(long data , byte[] buffer , int start , int end){
        // Writes big-endian from end-1 down to start and keeps only the low end-start bytes; for
        // example, 0x1234 written into bytes 2..4 gives 0x12, 0x34. Negative values still yield
        // their two's-complement low bytes.
        for (end -- ; end>=start ; end--){
            buffer[end] = (byte) (data % 256) ;
            data >>= 8 ;
        }
    }

    private static int getInt(byte[] buffer, int start, int end){
        return (int) getLong(buffer , start , end);
    }

    private static long getLong(byte[] buffer, int start, int end){
        long data = 0 ;
        for (; start < end ; start ++){
            // Masking with 0xFF reads each byte as unsigned, so four 0xFF bytes give 4294967295,
            // not -1.
            data = (data << 8) + (buffer[start] & 0xFF) ;
        }
        return data ;
    }

    public void setVersion(int v){
        if (length >= 12)
            data[0] = (byte) ((data[0] & 0x3F) | ((v & 0x03) << 6)) ;
    }

    public void setPadding(boolean p) {
        if (length >= 12) data[0] = setBit(p, data[0], 5);
    }

    public void setExtension(boolean x) {
        if (length >= 12) data[0] = setBit(x, data[0], 4);
    }

    public void setMarker(boolean m) {
        if (length >= 12) data[1] = setBit(m, data[1], 7);
    }

    public void setPayloadType(int pt) {
        // Keeps the marker bit, bit 7 of byte 1, and stores the low 7 bits of pt.
        if (length >= 12) data[1] = (byte) ((data[1]&0x80)|(pt&0x7F));
    }

    public void setSequenceNumber(int s) {
        if (length >= 12) setInt(s, data, 2, 4);
    }

    public void setTimestamp(long t) {
        mTimestamp = t;
        // Splitting whole seconds from the remainder keeps the product from overflowing. For
        // example, 1,500,000,000 ns at 8000 Hz gives 8000 + 4000 = 12000, which is truncated to 32
        // bits on write.
        if (length >= 12) setLong((t / 1000000000L) * mClock + (t % 1000000000L) * mClock / 1000000000L, data, 4, 8);
    }

    public void setSscr(int s) {
        if (length >= 12) setLong( s, data,8, 12);
    }

    public void setPayloadLength(int len){
        // The header length comes from the CSRC count, so a payload of 42 with no CSRCs gives a
        // total of 54.
        length = getHeaderLength() + len ;
    }

    public byte[] getData(){
        return data ;
    }

    public int getLength(){
        return length ;
    }

    public int getHeaderLength(){
        // The low 4 bits of byte 0 hold the CSRC count, and each CSRC adds 4 bytes; two CSRCs make
        // a 20-byte header.
        if (length >= 12)
            return 12 + 4 * getCscrCount() ;
        else
            return length ;
    }

    public int getPayloadLength(){
        if (length >= 12)
            return length - getHeaderLength() ;
        else
            return 0 ;
    }

    public int getVersion(){
        if (length >= 12)
            return (data[0] >> 6) & 0x03 ;
        return -1 ;
    }

    public int getCscrCount(){
        if (length >= 12)
            return data[0] & 0x0F ;
        return 0 ;
    }

    public int getSequenceNumber(){
        if(length >= 12){
            return getInt(data, 2, 4);
        }
        return -1 ;
    }

    public long getTimestamp(){
        if (length >= 12)
            return getLong(data, 4, 8) ;
        return -1 ;
    }

    public long getOriginalTimestamp() {
        return mTimestamp;
    }

    public byte[] getPayload(){
        // Copies the bytes between the end of the header and length into a new array.
        byte[] src = new byte[length - getHeaderLength()] ;
        for (int i = 0 ; i < src.length ; i++){
            src[i] = data[getHeaderLength() + i] ;
        }
        return src ;
    }

    public void init(int pt){
        // Uses a random SSRC; the overload it calls also adds a random sequence number and
        // timestamp.
        init(pt , Random.nextInt()) ;
    }

    public void init(int pt , int ssrc){
        init(pt , Random.nextInt() , Random.nextLong() , ssrc) ;
    }

    /**
     * 初始化RTP包头
     * @param pt 类型
     * @param seq 序列号
     * @param time 时间偏移
     * @param ssrc SSRC
     */
    public void init(int pt, int seq, long time, int ssrc) {
        setVersion(2);
        setPayloadType(pt);
        setSequenceNumber(seq);
        setTimestamp(time);
        setSscr(ssrc);
    }

    /**
     * 设置时钟频率
     * @param rate 时钟频率
     */
    public void setClockFrequency(long rate){
        mClock = rate ;
    }

    /**
     * 设置数据包中的比特位
     * @param flag 表示是否为正比特，true表示1，false表示0
     * @param src 需要处理的数据
     * @param pos 比特位的位置
     * @return 处理后的数据
     */
    private static byte setBit(boolean flag , byte src , int pos){
        if(flag)
            return (byte) (src | (1<<pos)) ;
        else
            return (byte) (src & ~(1<<pos)) ;
    }
}
