/*
 * Streams one H.264 access unit from an in-memory media source through H264Packetizer to an
 * H264RtpHandler on loopback, and checks that the handler hands back the same bytes in one frame.
 * The handler is initialised and started on a free port first. Then an RtpSession pointed at that
 * port is played, and only then is the packetizer started. Both are stopped at the end.
 */
package valdanix.com.jefferyye.stream.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valdanix.com.jefferyye.media.MediaSource;

@RunWith(RobolectricTestRunner.class)
public class H264PacketizerTest {

    /**
     * Builds deterministic filler seeded by the length, with every byte in 1..255 so that no zero
     * byte can form a start code; the first byte is then overwritten with the NAL header.
     */
    private static byte[] nal(int header, int length) {
        byte[] nal = new byte[length];
        Random random = new Random(length);
        for (int i = 0; i < length; i++) {
            nal[i] = (byte) (1 + random.nextInt(255)); // no start code inside
        }
        nal[0] = (byte) header;
        return nal;
    }

    @Test
    public void accessUnitLargerThanAPacketComesOutWhole() throws Exception {
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        // Three NALs, each behind a four-byte start code: 12 + 10 + 4 + 3000 = 3026 bytes, well
        // within the 8192-byte frame read below.
        for (byte[] nal : new byte[][] {nal(0x67, 10), nal(0x68, 4), nal(0x65, 3000)}) {
            unit.write(new byte[] {0, 0, 0, 1});
            unit.write(nal);
        }
        final byte[] accessUnit = unit.toByteArray();
        MediaSource camera = new MediaSource() {
            @Override
            public InputStream getInputStream(long position) {
                return position == 0 ? new ByteArrayInputStream(accessUnit) : null;
            }
        };

        int port = G711RtpHandlerTest.freePort();
        H264RtpHandler handler = new H264RtpHandler(G711RtpHandlerTest.LISTENER);
        assertTrue(handler.init(port));
        assertTrue(handler.start());

        RtpSession session = new RtpSession();
        session.setIP("127.0.0.1");
        session.setVideoPort(port);
        session.play();
        H264Packetizer packetizer = new H264Packetizer(
                new DatagramSocket(0, InetAddress.getLoopbackAddress()), session);
        packetizer.setMediaSource(camera);
        packetizer.start();

        ByteBuffer frame = ByteBuffer.allocate(8192);
        int length = handler.dequeueBufferData(frame);
        assertArrayEquals(accessUnit, Arrays.copyOf(frame.array(), length));
        assertFalse(handler.isFirstData); // what VIAEngine waits for before it starts the mic

        packetizer.stop();
        handler.stop();
    }
}
