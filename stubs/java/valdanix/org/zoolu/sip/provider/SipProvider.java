/*
 * Stand-in for the SIP provider of the SIP stack the app's maker repackaged under
 * valdanix.org.zoolu (served by no registry): sends SIP messages over UDP and hands each
 * response received to the client transaction it answers.
 */
package valdanix.org.zoolu.sip.provider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import valdanix.org.zoolu.sip.address.SipURL;
import valdanix.org.zoolu.sip.message.Message;
import valdanix.org.zoolu.sip.transaction.TransactionClient;
import valdanix.org.zoolu.tools.Random;

public class SipProvider implements Runnable {
    private final String viaAddress;
    private final DatagramSocket socket;
    private final Map<String, TransactionClient> transactions = new ConcurrentHashMap<String, TransactionClient>();
    private final Timer timer = new Timer("SipProvider", true);

    /**
     * Listens for SIP over UDP on the given address and port (0 picks a free port).
     *
     * @param viaAddress the local address, sent in Via and Contact
     */
    public SipProvider(String viaAddress, int port) throws IOException {
        this.viaAddress = viaAddress;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(viaAddress), port));
        new Thread(this, "SipProvider").start();
    }

    public String getViaAddress() {
        return viaAddress;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public String getDefaultTransport() {
        return "udp";
    }

    /** A new Via branch, with the RFC 3261 magic cookie. */
    public static String pickBranch() {
        return "z9hG4bK" + Random.nextHexString(16);
    }

    /** The key matching a response to its client transaction: top Via branch and CSeq method. */
    public static String transactionKey(Message message) {
        return message.getViaHeader().getBranch() + " " + message.getTransactionMethod();
    }

    public void addTransaction(String key, TransactionClient transaction) {
        transactions.put(key, transaction);
    }

    public void removeTransaction(String key, TransactionClient transaction) {
        transactions.remove(key, transaction);
    }

    /** Runs a transaction's retransmission or timeout task after the delay in milliseconds. */
    public void schedule(TimerTask task, long delay) {
        timer.schedule(task, delay);
    }

    /** Sends a request to the host and port of its request URI. */
    public void sendMessage(Message request) throws IOException {
        SipURL target = request.getRequestLine().getAddress();
        byte[] data = request.toString().getBytes(StandardCharsets.UTF_8);
        int port = target.getPort() > 0 ? target.getPort() : SipStack.default_port;
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(target.getHost()), port));
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                Message message = new Message(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                // Requests from the other side (none in a REGISTER exchange) are not served.
                if (message.isRequest()) continue;
                TransactionClient transaction = transactions.get(transactionKey(message));
                if (transaction != null) transaction.onReceivedResponse(message);
            } catch (IOException e) {
                // closed by halt()
            } catch (RuntimeException e) {
                // not a SIP message: dropped
            }
        }
    }

    /** Stops listening and ends every timer. */
    public void halt() {
        socket.close();
        timer.cancel();
    }
}
