/*
 * Starts jstun's demo STUN server on this machine. It then starts TStunEngine on a loopback UDP
 * socket and checks what the listener reports. On loopback no NAT sits in between, so the mapped
 * address and port must equal the socket's own.
 */
package com.zalsaza.tstun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.javawi.jstun.test.demo.StunServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TStunEngineTest {

    /**
     * Binding port 0 lets the system pick an unused loopback port; try-with-resources closes the
     * socket, so the port is free again when returned.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void bindingAgainstLocalServerReportsTheMappedAddress() throws Exception {
        int primary = freePort(), secondary = freePort();
        // The server takes a second address and port, which STUN uses to answer change requests
        // from another source.
        StunServer server = new StunServer(primary, InetAddress.getByName("127.0.0.1"),
                secondary, InetAddress.getByName("127.0.0.2"));
        server.start();
        // the backup request goes to this machine too
        TStunEngine.setBackupServer("127.0.0.1", primary);

        // One-element arrays let the anonymous listener store results, since it can only capture
        // effectively final locals.
        final String[] mapped = new String[1];
        final int[] mappedPort = new int[1];
        // Both callbacks count the latch down, so the wait ends on error as well; after an error
        // mapped[0] stays null and the address assertion fails.
        final CountDownLatch done = new CountDownLatch(1);
        TStunEngine engine = new TStunEngine("127.0.0.1", primary);
        engine.setListener(new TStunListener() {
            public void onStunError(String err) {
                done.countDown();
            }

            public void onStunInfo(String address, int port) {
                mapped[0] = address;
                mappedPort[0] = port;
                done.countDown();
            }
        });
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            assertTrue(engine.start(socket));
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals("127.0.0.1", mapped[0]);
            assertEquals(socket.getLocalPort(), mappedPort[0]);
        } finally {
            // The finally block stops the engine and the server even when an assertion fails.
            engine.stop();
            server.stop();
        }
    }
}
