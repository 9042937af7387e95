/*
 * Stand-in for the SIP URL of the SIP stack the app's maker repackaged under valdanix.org.zoolu
 * (served by no registry): "sip:user@host:port;params", parsed from text.
 */
package valdanix.org.zoolu.sip.address;

public class SipURL {
    private final String url;
    private String user;
    private String host;
    private int port = -1;

    /** Parses a SIP URL; the "sip:" scheme may be left out. */
    public SipURL(String url) {
        this.url = url.startsWith("sip:") || url.startsWith("sips:") ? url : "sip:" + url;
        String hostport = this.url.substring(this.url.indexOf(':') + 1);
        int semi = hostport.indexOf(';');
        if (semi >= 0) hostport = hostport.substring(0, semi);
        int at = hostport.lastIndexOf('@');
        if (at >= 0) {
            user = hostport.substring(0, at);
            hostport = hostport.substring(at + 1);
        }
        int colon = hostport.lastIndexOf(':');
        host = hostport;
        if (colon >= 0) {
            host = hostport.substring(0, colon);
            port = Integer.parseInt(hostport.substring(colon + 1));
        }
    }

    /** The user part, or null for a URL with none. */
    public String getUserName() {
        return user;
    }

    public String getHost() {
        return host;
    }

    /** The port, or -1 when the URL has none (the default SIP port applies). */
    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return url;
    }
}
