package stubs.hosts;

import de.javawi.jstun.test.demo.StunServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-ins for the hosts the app talks to, all on loopback (run by stubs/hosts/start, which names the
 * run folder): the real XMPP server, Debian's prosody on 127.0.0.1:5222, with the accounts of
 * stubs/hosts/hosts.json registered (password = account name); jstun's own StunServer on 127.0.0.1 and 127.0.0.2,
 * ports 3478 and 3479; the CPMS replacement (Cpms); the home gateway (SBox) and door station (Door) stand-ins of
 * each flat that has them. A line "DEVICE EVENT [ARG]" sent to 127.0.0.1:5290 makes a stand-in send an event to
 * the app: "sbox1001 trigger DI1", "sbox1001 doorbell", "door1001 call". Stopping this JVM stops prosody.
 */
public final class Hosts {

    static final String SERVER = "127.0.0.1";
    static final int CONTROL_PORT = 5290;

    interface Device {
        /** Sends the event the words name; returns what was done. */
        String event(String[] words) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        try {
            start(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void start(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/hosts").getAbsoluteFile();
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs/hosts/hosts.json")));
        JSONArray accounts = data.getJSONArray("accounts");
        Process prosody = prosody(dir, accounts, data.getJSONArray("peerAccounts"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            prosody.destroy();
            try {
                prosody.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        new StunServer(3478, InetAddress.getByName(SERVER), 3479, InetAddress.getByName("127.0.0.2")).start();
        new Cpms(data);
        Map<String, Device> devices = new HashMap<>();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.has("sbox")) {
                devices.put(account.getString("sbox"), new SBox(account, data.getJSONObject("sbox")));
            }
            if (account.has("door")) {
                devices.put(account.getString("door"), new Door(account));
            }
        }
        try (ServerSocket control = new ServerSocket(CONTROL_PORT, 5, InetAddress.getByName(SERVER))) {
            System.out.println("hosts ready");
            while (true) {
                try (Socket client = control.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                     PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
                    String line = in.readLine();
                    String[] words = line == null ? new String[0] : line.trim().split("\\s+");
                    Device device = words.length > 1 ? devices.get(words[0]) : null;
                    String result;
                    try {
                        result = device == null ? "devices: " + devices.keySet()
                                : device.event(Arrays.copyOfRange(words, 1, words.length));
                    } catch (Exception e) {
                        result = "failed: " + e;
                    }
                    System.out.println(line + ": " + result);
                    out.println(result);
                }
            }
        }
    }

    /** Sends a control line ("door1001 call") to the running Hosts, as a test does; returns its answer. */
    public static String event(String line) throws IOException {
        try (Socket socket = new Socket(SERVER, CONTROL_PORT);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            return in.readLine();
        }
    }

    /** Writes prosody's config into dir, registers every account the app and the stand-ins log in with, starts it. */
    private static Process prosody(File dir, JSONArray accounts, JSONArray peers) throws Exception {
        try (Socket probe = new Socket(SERVER, 5222)) {
            throw new IllegalStateException(SERVER + ":5222 is already taken by another XMPP server");
        } catch (IOException free) {
            // the port is free for this prosody
        }
        new File(dir, "data").mkdirs();
        new File(dir, "certs").mkdirs();
        File config = new File(dir, "prosody.cfg.lua");
        Files.writeString(config.toPath(), Files.readString(Path.of("stubs/hosts/prosody.cfg.lua"))
                .replace("@DIR@", dir.getPath()));
        // Accounts of the stand-ins and the app, and peerAccounts: XMPP logins no stand-in uses, for a test
        // that plays a peer itself.
        StringBuilder names = new StringBuilder("superclient");
        for (int i = 0; i < peers.length(); i++) {
            names.append(' ').append(peers.getString(i));
        }
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            for (String key : new String[] {"xmpp", "sbox", "door"}) {
                if (account.has(key)) {
                    names.append(' ').append(account.getString(key));
                }
            }
        }
        for (String name : names.toString().split(" ")) {
            Process register = new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", name, SERVER, name)
                    .inheritIO().start();
            if (register.waitFor() != 0) {
                throw new IllegalStateException("prosodyctl register " + name + " failed");
            }
        }
        Process prosody = new ProcessBuilder("prosody", "--config", config.getPath(), "-F")
                .redirectErrorStream(true).redirectOutput(new File(dir, "prosody.out")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(SERVER, 5222)) {
                return prosody;
            } catch (IOException e) {
                if (!prosody.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        prosody.destroy();
        throw new IllegalStateException("prosody did not start, see " + dir + "/prosody.out and prosody.err");
    }
}
