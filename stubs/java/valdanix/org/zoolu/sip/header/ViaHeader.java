/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): "Via: SIP/2.0/UDP host:port;rport;branch=...".
 */
package valdanix.org.zoolu.sip.header;

public class ViaHeader extends Header {
    /** A Via for this host and port, asking for the source port back (rport, RFC 3581). */
    public ViaHeader(String transport, String host, int port) {
        super("Via", "SIP/2.0/" + transport.toUpperCase() + " " + host + ":" + port + ";rport");
    }

    public ViaHeader(Header header) {
        super(header);
    }

    public String getBranch() {
        return getParameter("branch");
    }

    /** Sets the branch, replacing the one the header had. */
    public void setBranch(String branch) {
        value = value.replaceAll(";\\s*branch=[^;]*", "") + ";branch=" + branch;
    }
}
