/*
 * Sends 20 ms of PCM through the app's capture path (AudioRecorder into AudioPacketizer over an
 * RTP session) to a G711RtpHandler on a loopback port. It then decodes the received frame into an
 * AudioTrack and compares the bytes written with the original samples. Robolectric's shadows
 * supply the recorded samples and catch what is written to the track. The samples are chosen so
 * that the comparison can demand exact equality.
 */
package valdanix.com.jefferyye.stream.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import valdanix.com.jefferyye.media.AudioRecorder;

@RunWith(RobolectricTestRunner.class)
public class G711RtpHandlerTest {

    /** a listener that lets every frame in */
    static final RtpListener LISTENER = new RtpListener() {
        // Returning true lets the first frame through; the other callbacks do nothing.
        public boolean onFirstFrameArrive() { return true; }
        public void onFirstPacketArrive() { }
        public void onFrameTimeout() { }
        public void onNetworkStable(boolean stable) { }
        public void onPacketLoss() { }
    };

    static int freePort() throws Exception {
        // Binds to port 0 and closes the socket right away, so only the port number is kept.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        // The audio source is global to the shadow, so it is cleared for later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedPcmArrivesDecodedAsTheSamePcm() throws Exception {
        // 20 ms of samples that A-law carries exactly: the middle of each of its steps, all 8
        // segments positive, then 2 negative
        final short[] pcm = new short[160];
        for (int i = 0; i < pcm.length; i++) {
            int segment = (i / 16) % 8, step = i % 16;
            // Segment 0 uses steps of 16 from 8, and later segments double each time. For example,
            // i=0 gives 8, i=16 gives 264, i=127 gives (240+8+256)<<6 = 32256, and i=130 is
            // negated to -40.
            int value = segment == 0 ? step * 16 + 8 : (step * 16 + 8 + 256) << (segment - 1);
            pcm[i] = (short) (i < 128 ? value : -value);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private boolean sent = false;
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // After one full read the source reports no data, so a single frame is captured.
                if (sent) return 0; // the capture ends
                sent = true;
                System.arraycopy(pcm, 0, data, offset, size);
                return size;
            }
        });

        int port = freePort();
        G711RtpHandler handler = new G711RtpHandler(LISTENER);
        assertTrue(handler.init(port));
        assertTrue(handler.start());

        RtpSession session = new RtpSession();
        // The session sends to the handler's own loopback port.
        session.setIP("127.0.0.1");
        session.setAudioPort(port);
        session.play();
        AudioPacketizer packetizer = new AudioPacketizer(
                new DatagramSocket(0, InetAddress.getLoopbackAddress()), session);
        AudioRecorder recorder = new AudioRecorder();
        recorder.setAudioPacketizer(packetizer);
        assertTrue(recorder.prepare());
        assertTrue(recorder.start());

        ByteBuffer frame = ByteBuffer.allocate(2048);
        int length = handler.dequeueBufferData(frame);
        // 160 bytes for 160 samples, since G.711 carries one byte per sample.
        assertEquals(160, length);

        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack while the listener is registered.
        ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(track);
        // 8000 Hz mono 16-bit, the format of the captured samples; 3200 bytes is the track's
        // buffer size.
        handler.setAudioTrack(new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM));
        handler.decodeData(frame.array(), length);
        // Removed right after decoding, so that only this frame's output is compared.
        ShadowAudioTrack.removeAudioDataListener(track);

        // 160 shorts give 320 bytes, laid out little-endian to match the bytes written to the
        // track.
        ByteBuffer expected = ByteBuffer.allocate(320).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        expected.asShortBuffer().put(pcm);
        assertArrayEquals(expected.array(), played.toByteArray());

        // Capture stops first, then the sender, then the receiving handler.
        recorder.destroy();
        packetizer.stop();
        handler.stop();
    }
}
