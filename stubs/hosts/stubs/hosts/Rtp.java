/*
 * Builds a fixed H.264 picture once (SPS, PPS and an IDR slice written bit by bit through Bits)
 * and, on one daemon thread per destination, sends either it or a generated A-law tone as RTP from
 * the socket it is given, until halt() sets the volatile flag, three minutes pass or sending
 * fails.
 */
package stubs.hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Random;

/**
 * Part of the door station stand-in (Door): the media a door sends over RTP on loopback for up to three minutes,
 * as the app's own talk and monitor limits. Audio is a 440 Hz tone in G.711 A-law (payload type 8, 20 ms
 * packets); video is a 64x48 picture, a real H.264 baseline stream made of I_PCM macroblocks (so no encoder is
 * needed), sent five times a second as SPS, PPS and IDR NAL units (RFC 6184, FU-A above 1200 bytes, type 96).
 */
final class Rtp extends Thread {

    private static final int WIDTH_MBS = 4;
    private static final int HEIGHT_MBS = 3;
    static final byte[] SPS = new Bits().u(8, 66).u(8, 0).u(8, 10).ue(0).ue(0).ue(2).ue(1).u(1, 0)
            .ue(WIDTH_MBS - 1).ue(HEIGHT_MBS - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).nal(0x67);
    static final byte[] PPS = new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
            .se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0).nal(0x68);
    private static final byte[] IDR = picture();

    private final DatagramSocket socket;
    private final InetSocketAddress to;
    private final boolean video;
    private final int ssrc = new Random().nextInt();
    private int sequence;
    private int timestamp;
    private volatile boolean halted;

    Rtp(DatagramSocket socket, String host, int port, boolean video) {
        this.socket = socket;
        this.to = new InetSocketAddress(host, port);
        this.video = video;
        setDaemon(true);
    }

    void halt() {
        halted = true;
    }

    @Override
    public void run() {
        long end = System.currentTimeMillis() + 180_000;
        double phase = 0;
        try {
            while (!halted && System.currentTimeMillis() < end) {
                if (video) {
                    for (byte[] nal : new byte[][] {SPS, PPS, IDR}) {
                        send(nal, nal == IDR);
                    }
                    timestamp += 90000 / 5;
                    Thread.sleep(200);
                } else {
                    byte[] samples = new byte[160];
                    for (int i = 0; i < samples.length; i++, phase += 2 * Math.PI * 440 / 8000) {
                        samples[i] = alaw((int) (8000 * Math.sin(phase)));
                    }
                    packet(8, new byte[0], samples, 0, samples.length, false);
                    timestamp += samples.length;
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("RTP to " + to + " ended: " + e);
        }
    }

    /** One NAL unit: whole, or in FU-A fragments. */
    private void send(byte[] nal, boolean last) throws IOException {
        if (nal.length <= 1200) {
            packet(96, new byte[0], nal, 0, nal.length, last);
            return;
        }
        // FU-A fragments start at offset 1 because the NAL header byte is replaced by the FU
        // indicator and FU header; a 2500-byte unit gives fragments of 1200, 1200 and 99 bytes.
        for (int off = 1; off < nal.length; off += 1200) {
            int len = Math.min(1200, nal.length - off);
            boolean end = off + len == nal.length;
            byte[] head = {(byte) ((nal[0] & 0xe0) | 28),
                    (byte) ((off == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1f))};
            packet(96, head, nal, off, len, last && end);
        }
    }

    private void packet(int type, byte[] head, byte[] body, int off, int len, boolean marker) throws IOException {
        byte[] packet = new byte[12 + head.length + len];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | type);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence++;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(head, 0, packet, 12, head.length);
        System.arraycopy(body, off, packet, 12 + head.length, len);
        socket.send(new DatagramPacket(packet, packet.length, to));
    }

    private static byte alaw(int pcm) {
        int sign = pcm < 0 ? 0 : 0x80;
        int magnitude = Math.min(Math.abs(pcm), 32767) >> 3;
        int exponent = 7;
        for (int mask = 0x800; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        return (byte) ((sign | (exponent << 4) | ((magnitude >> (exponent == 0 ? 1 : exponent)) & 0x0f)) ^ 0x55);
    }

    /** An IDR slice of I_PCM macroblocks: a diagonal grey ramp with a warm tint. */
    private static byte[] picture() {
        Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0);
        for (int mb = 0; mb < WIDTH_MBS * HEIGHT_MBS; mb++) {
            slice.ue(25).align();
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    slice.u(8, 40 + 180 * (mb % WIDTH_MBS * 16 + x + mb / WIDTH_MBS * 16 + y) / (16 * (WIDTH_MBS + HEIGHT_MBS)));
                }
            }
            for (int i = 0; i < 128; i++) {
                slice.u(8, i < 64 ? 110 : 150);
            }
        }
        return slice.nal(0x65);
    }

    /** Writes the bits of an H.264 NAL unit's payload. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        /** The NAL unit: header byte, payload with its stop bit, emulation prevention bytes. */
        byte[] nal(int header) {
            u(1, 1).align();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            // After two zero bytes, a byte of 0 to 3 gets a 3 inserted before it, so the payload
            // never contains a start code.
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros >= 2 && (b & 0xff) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }
}
