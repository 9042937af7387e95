package com.zalsaza.tstun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import de.javawi.jstun.test.demo.StunServer;

/** The app's STUN client against jstun's own StunServer on loopback. */
public class TStunEngineTest {

    @Test
    public void reportsTheMappedAddressOfItsSocket() throws Exception {
        // The backup server the engine also asks stays on this machine.
        System.setProperty("STUNServer", "127.0.0.1");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        StunServer server = new StunServer(13478, loopback, 13479, InetAddress.getByName("127.0.0.2"));
        server.start();
        try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
            BlockingQueue<String> result = new ArrayBlockingQueue<>(2);
            TStunEngine engine = new TStunEngine("127.0.0.1", 13478);
            engine.setListener(new TStunListener() {
                @Override
                public void onStunError(String err) {
                    result.offer(err);
                }

                @Override
                public void onStunInfo(String mappedAddress, int mappedPort) {
                    result.offer(mappedAddress + ":" + mappedPort);
                }
            });

            assertTrue(engine.start(socket));
            assertEquals("127.0.0.1:" + socket.getLocalPort(), result.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }
}
