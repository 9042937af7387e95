package stubs.hosts;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.SocketCommand;

/**
 * Part of the stand-ins for the hosts the app talks to: one login of a stand-in on the loopback prosody
 * (password = account name, as the app's own login). Each chat message that reaches it is read as the app's
 * JSON command (SocketCommand) and handed to its Answer; a reply goes back as a chat message to the sender.
 * CallsTest's flats log in through it too.
 */
public final class Peer {

    public interface Answer {
        /** The reply to a command from the full JID "from", or null for none. */
        JSONObject answer(String from, SocketCommand command) throws JSONException;
    }

    private final XMPPTCPConnection connection;

    public Peer(String account, String resource, Answer answer) throws Exception {
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(Hosts.SERVER).setHost(Hosts.SERVER).setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(account, account).setResource(resource).build());
        connection.addAsyncStanzaListener(stanza -> {
            Message message = (Message) stanza;
            String from = message.getFrom();
            if (message.getBody() == null || from.equals(connection.getUser())) {
                return;
            }
            try {
                JSONObject reply = answer.answer(from, new SocketCommand(new JSONObject(message.getBody())));
                if (reply != null) {
                    send(from, reply, message.getThread());
                }
            } catch (JSONException e) {
                System.out.println(account + ": not a command from " + from + ": " + message.getBody());
            }
        }, MessageTypeFilter.CHAT);
        connection.connect();
        connection.login();
        // The same priority as the app's login, so messages to a bare JID reach every login of an account.
        Presence presence = new Presence(Presence.Type.available);
        presence.setPriority(128);
        connection.sendStanza(presence);
    }

    public void send(String to, JSONObject body) throws SmackException.NotConnectedException {
        send(to, body, null);
    }

    public void disconnect() {
        connection.disconnect();
    }

    private void send(String to, JSONObject body, String thread) throws SmackException.NotConnectedException {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body.toString());
        message.setThread(thread);
        connection.sendStanza(message);
    }
}
