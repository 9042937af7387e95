package tw.com.pelvevan.embedded.WorldConnect;

/**
 * Answer of an XMPP server keep-alive, sent as msg.arg1 with Command.XMPPSERVER_ALIVE and passed
 * on by XmppService to the system handler. Ordinals as in SocketCommand.AckCode.
 */
public enum Ack {
    NONE,
    OK
}
