/*
 * Runs RegisterAgent against a real kamailio process for each test. setUp writes a config for a
 * free UDP port into a temporary directory and starts the registrar and a SipProvider; tearDown
 * halts both and removes the directory. The agent's listener queues its results as "success ..."
 * or "failure ..." strings, so each test can wait for them in order. Registration with the right
 * password succeeds and a later unRegister reports success again, while a wrong password ends in a
 * single 401 failure.
 */
package valdanix.com.jefferyye.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valdanix.org.zoolu.sip.address.NameAddress;
import valdanix.org.zoolu.sip.provider.SipProvider;

/**
 * Registers against Debian's kamailio, started here on a free port of 127.0.0.1 as a registrar
 * that challenges every REGISTER with a digest (qop=auth) and takes the password "secret".
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterAgentTest {
    /**
     * The %d is the listen port, filled in by String.format in setUp; any method but REGISTER is
     * refused with 405.
     */
    private static final String CONFIG = "#!KAMAILIO\nlisten=udp:127.0.0.1:%d\nchildren=1\ndisable_tcp=yes\nauto_aliases=no\n"
            + "loadmodule \"sl.so\"\nloadmodule \"tm.so\"\nloadmodule \"pv.so\"\nloadmodule \"usrloc.so\"\n"
            + "loadmodule \"registrar.so\"\nloadmodule \"auth.so\"\n"
            + "request_route {\n"
            + "  if (method != \"REGISTER\") { sl_send_reply(\"405\", \"Method Not Allowed\"); exit; }\n"
            + "  if (!pv_www_authenticate(\"$td\", \"secret\", \"0\")) { www_challenge(\"$td\", \"1\"); exit; }\n"
            + "  consume_credentials();\n"
            + "  if (!save(\"location\")) sl_reply_error();\n"
            + "}\n";

    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private File dir;
    private Process kamailio;
    private SipProvider provider;
    private int registrarPort;

    @Before
    public void setUp() throws Exception {
        // The probe is closed before kamailio starts, so the port is free for it to bind.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            registrarPort = probe.getLocalPort();
        }
        dir = Files.createTempDirectory("kamailio").toFile();
        File config = new File(dir, "kamailio.cfg");
        Files.write(config.toPath(), String.format(CONFIG, registrarPort).getBytes(StandardCharsets.UTF_8));
        // Log output goes to kamailio.log in the same directory, which tearDown deletes with the
        // rest.
        kamailio = new ProcessBuilder("kamailio", "-DD", "-E", "-f", config.getPath(), "-Y", dir.getPath(), "-m", "16", "-M", "4")
                .redirectErrorStream(true).redirectOutput(new File(dir, "kamailio.log")).start();
        provider = new SipProvider("127.0.0.1", 0);
    }

    @After
    public void tearDown() throws Exception {
        provider.halt();
        // The process is destroyed and awaited for up to 10 seconds before its directory is
        // emptied.
        kamailio.destroy();
        kamailio.waitFor(10, TimeUnit.SECONDS);
        // Only files directly inside the directory are deleted; dir.delete() then succeeds only if
        // nothing else is left.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    private RegisterAgent agent(String passwd) {
        UserProfile profile = new UserProfile(null, null, null, "alice");
        // The from URL carries the registrar's port chosen in setUp.
        profile.from_url = "sip:alice@127.0.0.1:" + registrarPort;
        profile.passwd = passwd;
        profile.initContactAddress(provider);
        return new RegisterAgent(provider, RuntimeEnvironment.getApplication(), profile, null, new RegisterAgentListener() {
            public void onRegistSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
                results.add("success " + result);
            }

            public void onRegistFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
                results.add("failure " + result);
            }
        });
    }

    private String next() throws InterruptedException {
        // Waits up to 20 seconds; a null here means the listener never reported.
        String result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer from the registrar", result);
        return result;
    }

    @Test
    public void registersWithDigestAuthenticationAndUnregisters() throws Exception {
        RegisterAgent agent = agent("secret");
        assertTrue(agent.register());
        assertEquals("success 200 OK", next());
        assertTrue(agent.isRegistered());

        agent.unRegister();
        assertEquals("success 200 OK", next());
        assertFalse(agent.isRegistered());
    }

    @Test
    public void aWrongPasswordEndsInFailureAfterTheRetries() throws Exception {
        RegisterAgent agent = agent("wrong");
        assertTrue(agent.register());
        assertEquals("failure 401 Unauthorized", next());
        assertFalse(agent.isRegistered());
    }
}
