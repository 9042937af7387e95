/*
 * Drives RtspClient against a local RtspServer that serves a fixed SDP at /live and records each
 * request. Listener callbacks are pushed onto one queue, so the test reads them in the order they
 * fire. Each send call is awaited through that queue before the next one is made, and the recorded
 * requests are checked afterwards.
 */
package valdanix.com.jefferyye.stream.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.rtsp.RtspServer;
import tw.com.pelvevan.embedded.WorldConnect.NetworkManager;

@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    /**
     * Video is listed before audio, each with its own control attribute; the fmtp line carries the
     * profile and the two comma-separated parameter sets that the client must split.
     */
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=door\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;profile-level-id=42c01e;sprop-parameter-sets=Z0LAHtkA,aM4G4g==\r\n"
            + "a=control:trackID=1\r\n"
            + "m=audio 0 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=control:trackID=0\r\n";

    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private RtspServer server;
    private RtspClient client;

    @Before
    public void setUp() throws Exception {
        server = new RtspServer("/live", SDP);
        client = new RtspClient(new RtspClientListener() {
            public void onDescribe(MediaDescription adesc, MediaDescription vdesc) {
                events.add(new MediaDescription[] {adesc, vdesc});
            }

            public void onSetup() {
                events.add("setup");
            }

            public void onPlay() {
                events.add("play");
            }

            public void onRtspError(int errorCode, String msg) {
                events.add("error " + msg);
            }
        });
        // as StreamPlayer starts it: the phone's own address and a local port; the server is the URI's
        int localPort;
        // Opens and closes a server socket just to learn a free local port.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            localPort = free.getLocalPort();
        }
        client.start("rtsp://127.0.0.1:" + server.getPort() + "/live", NetworkManager.getIPAddress(true), localPort);
    }

    @After
    public void tearDown() {
        client.stop();
        server.stop();
    }

    private Object next() throws InterruptedException {
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer from the RTSP client", event);
        return event;
    }

    @Test
    public void describesSetsUpAndPlaysTheStream() throws Exception {
        client.sendDescribe();
        // onDescribe puts audio first and video second, whatever the order in the SDP.
        MediaDescription[] md = (MediaDescription[]) next();
        MediaDescription audio = md[0], video = md[1];
        assertEquals(8, audio.format);
        assertEquals("trackID=0", audio.control);
        assertEquals(96, video.format);
        assertEquals("42c01e", video.profile_level_id);
        assertEquals("Z0LAHtkA", video.sps);
        assertEquals("aM4G4g==", video.pps);

        // Port 5000 becomes the pair 5000-5001 in the SETUP Transport header checked below.
        client.sendSetup(video.control, 5000);
        assertEquals("setup", next());
        client.sendPlay();
        assertEquals("play", next());

        // Requests are recorded in order: DESCRIBE, SETUP and PLAY at indices 0, 1 and 2.
        HttpRequest setup = server.requests.get(1), play = server.requests.get(2);
        // The setup URI is the stream URI with the track's control appended after a slash.
        assertEquals("rtsp://127.0.0.1:" + server.getPort() + "/live/trackID=1", setup.getUri());
        assertEquals("RTP/AVP/UDP;unicast;client_port=5000-5001", setup.headers().get("Transport"));
        // SETUP goes out without a Session header, while PLAY must carry the one the server gave.
        assertNull(setup.headers().get("Session"));
        assertEquals("PLAY", play.getMethod().getName());
        assertNotNull(play.headers().get("Session"));
        assertEquals(3, server.requests.size());
    }
}
