/*
 * Checks the UDP ping round trip: a PingServer on two loopback sockets, one for audio and one for
 * video, and a PingClient on two more. The client's ping from each socket has to come back to that
 * same socket. All four sockets belong to the test, which closes them after stopping the client
 * and the server.
 */
package valdanix.com.jefferyye.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PingClientTest {

    private static DatagramSocket loopbackSocket() throws Exception {
        // Port 0 gives a free ephemeral port, on loopback only.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // receive then throws a timeout exception after 5 s rather than blocking the test forever.
        socket.setSoTimeout(5000);
        return socket;
    }

    private static String receive(DatagramSocket socket) throws Exception {
        // A reply longer than 512 bytes would be cut off.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        // Decodes only the received length, not the whole 512-byte buffer.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void pingsFromBothMediaSocketsComeBackFromTheServer() throws Exception {
        DatagramSocket serverAudio = loopbackSocket(), serverVideo = loopbackSocket();
        DatagramSocket clientAudio = loopbackSocket(), clientVideo = loopbackSocket();
        PingServer server = new PingServer();
        server.init(serverAudio, serverVideo);
        assertTrue(server.start());

        PingClient client = new PingClient();
        // Server addresses and ports for audio and video, the client's own two sockets, then the
        // value 2 and an XMPP-style id, which both appear in the expected ping text.
        client.init("127.0.0.1", serverAudio.getLocalPort(), "127.0.0.1", serverVideo.getLocalPort(),
                clientAudio, clientVideo, 2, "1101@127.0.0.1");
        assertTrue(client.start());
        try {
            assertEquals("PING 2 1101@127.0.0.1", receive(clientAudio));
            assertEquals("PING 2 1101@127.0.0.1", receive(clientVideo));
        } finally {
            client.stop();
            server.stop();
            // The sockets are closed here because the test opened them, not the client or the
            // server.
            for (DatagramSocket socket : new DatagramSocket[] {serverAudio, serverVideo, clientAudio, clientVideo}) {
                socket.close();
            }
        }
    }
}
