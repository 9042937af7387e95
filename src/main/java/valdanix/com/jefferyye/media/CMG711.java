package valdanix.com.jefferyye.media;

/**
 * G.711 A-law (RTP payload type 8, the format the packetizers send): 8-bit codes to and from
 * 16-bit linear PCM, little-endian as AudioTrack plays it.
 */
public class CMG711 {
    /** upper end of each of the 8 segments of the 12-bit magnitude */
    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /**
     * Decodes len A-law bytes from in[off] into 2 * len bytes of PCM in out.
     */
    public void decode(byte[] in, int off, int len, byte[] out) {
        for (int i = 0; i < len; i++) {
            int sample = alawToLinear(in[off + i]);
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * Encodes len PCM samples from pcm[off] into len A-law bytes in out.
     */
    public void encode(short[] pcm, int off, int len, byte[] out) {
        for (int i = 0; i < len; i++) {
            out[i] = linearToAlaw(pcm[off + i]);
        }
    }

    private static int alawToLinear(byte code) {
        int a = (code ^ 0x55) & 0xFF;
        int segment = (a & 0x70) >> 4;
        int value = ((a & 0x0F) << 4) + 8;
        if (segment > 0) {
            value = (value + 0x100) << (segment - 1);
        }
        return (a & 0x80) != 0 ? value : -value;
    }

    private static byte linearToAlaw(short sample) {
        int magnitude = sample >> 3;
        int mask = 0xD5;
        if (magnitude < 0) {
            mask = 0x55;
            magnitude = -magnitude - 1;
        }
        int segment = 0;
        while (segment < SEGMENT_END.length && magnitude > SEGMENT_END[segment]) {
            segment++;
        }
        if (segment == SEGMENT_END.length) {
            return (byte) (0x7F ^ mask);
        }
        int code = segment << 4;
        code |= (magnitude >> (segment < 2 ? 1 : segment)) & 0x0F;
        return (byte) (code ^ mask);
    }
}
