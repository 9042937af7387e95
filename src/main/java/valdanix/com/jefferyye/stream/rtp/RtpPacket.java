/*
 * Reads and writes the fixed 12-byte RTP header directly in the byte array it wraps; only
 * getPayload copies. Getters decode fields from fixed offsets through the big-endian helpers
 * getLong/getInt, and setters write through setLong/setInt and setBit. Every header accessor
 * checks length >= 12 first. The constructor raises a shorter length to 12 and writes a fresh
 * header via init(15).
 */
package valdanix.com.jefferyye.stream.rtp;

import valdanix.com.jefferyye.tools.Random;

public class RtpPacket {
    /**
     * Ticks per second used by setTimestamp; 90000 unless setClockFrequency changes it.
     */
    private long mClock = 90000;
    /**
     * The value last passed to setTimestamp, before conversion to clock ticks.
     */
    private long mTimestamp = 0;

    private byte[] data;
    private int length;

    public RtpPacket(byte[] data, int length) {
        this.data = data;
        this.length = length;

        // Check incoming data size
        if (length < 12) {
            this.length = 12;
            init(15);
        }

    }

    private static void setInt(int d, byte[] array, int off, int len) {
        setLong(d, array, off, len);
    }

    /**
     * Writes big-endian from the last byte backwards. Java's % keeps the right low 8 bits after
     * the byte cast even for negative d, so -1 writes 0xFF bytes.
     */
    private static void setLong(long d, byte[] array, int off, int len) {
        for (int i = off + len - 1; i >= off; i--) {
            array[i] = (byte) (d % 256);
            d >>= 8;
        }
    }

    private static int getInt(byte[] array, int off, int len) {
        return (int) getLong(array, off, len);
    }

    /**
     * Unsigned big-endian read: bytes 0x01 0x02 give 258.
     */
    private static long getLong(byte[] array, int off, int len) {
        long r = 0;
        for (int i = off; i < off + len; i++) {
            r <<= 8;
            r += array[i] & 0x00FF;
        }
        return r;
    }

    private static boolean getBit(byte value, int index) {
        return (value >> index) == 1;
    }

    private static byte setBit(boolean b, byte value, int index) {
        if (b) {
            value = (byte) (value | (1 << index));
        } else {
            value = (byte) (value & (~(1 << index)));
        }
        return value;
    }

    public void setVersion(int v) {
        // Clear the 2 first bits
        if (length >= 12)
            data[0] &= 0x3F;

        // Set the 2 bits
        if (length >= 12)
            data[0] |= (v & 0x03) << 6;
    }

    public void setPadding(boolean p) {
        // Set or clear the 5th bit
        if (length >= 12) {
            data[0] = setBit(p, data[0], 5);
        }
    }

    public void setExtension(boolean x) {
        // Set or clear the 4th bit
        if (length >= 12) {
            data[0] = setBit(x, data[0], 4);
        }
    }

    public void setMarker(boolean m) {
        // Set or clear the marker bit
        if (length >= 12) {
            data[1] = setBit(m, data[1], 7);
        }
    }

    public void setPayloadType(int pt) {
        // Keep only the marker bit
        if (length >= 12)
            data[1] &= 0x80;

        // Set the 7 payload type bits
        if (length >= 12)
            data[1] |= (pt & 0x7F);
    }

    public void setSequenceNumber(int seq) {
        if (length >= 12)
            setInt(seq, data, 2, 2);
    }

    /**
     * Converts nanoseconds to clock ticks in two parts so ts * mClock cannot overflow. At 90000
     * Hz, ts = 1,500,000,000 gives 90000 + 45000 = 135000, and only the low 32 bits are written.
     */
    public void setTimestamp(long ts) {
        mTimestamp = ts;
        if (length >= 12)
            setLong((ts / 1000000000L) * mClock + (ts % 1000000000L) * mClock / 1000000000L, data, 4, 4);
    }

    public void setSscr(int sscr) {
        if (length >= 12)
            setLong(sscr, data, 8, 4);
    }

    /**
     * Total length is the payload size plus the current header length, including CSRC entries.
     */
    public void setPayloadLength(int payload) {
        this.length = payload + getHeaderLength();
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    /**
     * 12 bytes plus 4 per CSRC entry: a count of 2 gives 20.
     */
    public int getHeaderLength() {
        if (length >= 12)
            return 12 + (4 * getCscrCount());
        else
            return length;
    }

    public int getPayloadLength() {
        if (length >= 12)
            return length - getHeaderLength();
        else
            return 0;
    }

    public int getVersion() {
        if (length >= 12)
            return (data[0] >> 6) & 0x03;
        return -1;
    }

    public int getCscrCount() {
        if (length >= 12)
            return data[0] & 0x0F;
        return 0;
    }

    /**
     * Range 0 to 65535, or -1 for a short packet; H264RtpHandler's gap check uses this value.
     */
    public int getSequenceNumber() {
        if (length >= 12)
            return getInt(data, 2, 2);
        else
            return -1;
    }

    /**
     * The marker is the top bit of byte 1.
     */
    public boolean hasMarker() {
        if (length >= 12)
            return (((data[1] & 0x80) >> 7) == 1);
        else
            return false;
    }

    public boolean hasAudioMarker() {
        if (length >= 12)
            return (((data[0] & 0x80) >> 7) == 1);
        else
            return false;
    }

    public long getTimestamp() {
        if (length >= 12)
            return getLong(data, 4, 4);
        else
            return -1;
    }

    public long getOriginalTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns a new array holding the bytes from the end of the header up to length.
     */
    public byte[] getPayload() {
        int offset = getHeaderLength();
        byte[] payload = new byte[length - offset];
        for (int i = 0; i < payload.length; i++)
            payload[i] = data[offset + i];
        return payload;
    }

    /**
     * The SSRC comes from Random.nextInt(); the next overload draws the sequence number and
     * timestamp the same way.
     */
    public void init(int payloadType) {
        init(payloadType, Random.nextInt());
    }

    public void init(int payloadType, int sscr) {
        init(payloadType, Random.nextInt(), Random.nextLong(), sscr);
    }

    /**
     * Padding, extension and CSRC-count bits keep whatever the array already holds, and
     * setPayloadType preserves the marker bit.
     */
    public void init(int payloadType, int seq, long ts, int sscr) {
        // Version is 2 bit = 2
        setVersion(2);

        // PayloadType is 7 bits
        setPayloadType(payloadType);

        // Sequence number is 2 bytes = 16
        setSequenceNumber(seq);

        // Timestamp is 4 bytes = 32
        setTimestamp(ts);

        // SSRC is 4 bytes = 32
        setSscr(sscr);
    }

    /**
     * Affects only later setTimestamp calls.
     */
    public void setClockFrequency(long frequency) {
        mClock = frequency;
    }
}
