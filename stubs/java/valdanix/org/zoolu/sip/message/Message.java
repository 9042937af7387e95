/*
 * Stand-in for the SIP message of the SIP stack the app's maker repackaged under
 * valdanix.org.zoolu (served by no registry): a request or response built and parsed as text
 * (RFC 3261), with the header getters and setters RegisterAgent calls.
 */
package valdanix.org.zoolu.sip.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import valdanix.org.zoolu.sip.address.SipURL;
import valdanix.org.zoolu.sip.header.AuthenticationInfoHeader;
import valdanix.org.zoolu.sip.header.AuthorizationHeader;
import valdanix.org.zoolu.sip.header.CSeqHeader;
import valdanix.org.zoolu.sip.header.ExpiresHeader;
import valdanix.org.zoolu.sip.header.Header;
import valdanix.org.zoolu.sip.header.MultipleHeader;
import valdanix.org.zoolu.sip.header.ProxyAuthenticateHeader;
import valdanix.org.zoolu.sip.header.ProxyAuthorizationHeader;
import valdanix.org.zoolu.sip.header.RequestLine;
import valdanix.org.zoolu.sip.header.StatusLine;
import valdanix.org.zoolu.sip.header.ViaHeader;
import valdanix.org.zoolu.sip.header.WwwAuthenticateHeader;

public class Message {
    private static final String SIP_VERSION = "SIP/2.0";

    private final String firstLine;
    private final List<Header> headers = new ArrayList<Header>();
    private String body = "";

    /** Parses a message from its text: first line, header lines, an empty line, the body. */
    public Message(String text) {
        int end = text.indexOf("\r\n\r\n");
        if (end >= 0) body = text.substring(end + 4);
        String[] lines = (end >= 0 ? text.substring(0, end) : text).split("\r\n");
        firstLine = lines[0];
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.add(new Header(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()));
        }
    }

    /** A request with the given request line and no headers yet. */
    Message(RequestLine requestLine) {
        firstLine = requestLine.toString();
    }

    public boolean isRequest() {
        return !firstLine.startsWith(SIP_VERSION + " ");
    }

    public RequestLine getRequestLine() {
        String[] parts = firstLine.split(" ");
        return new RequestLine(parts[0], new SipURL(parts[1]));
    }

    public StatusLine getStatusLine() {
        String[] parts = firstLine.split(" ", 3);
        return new StatusLine(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
    }

    /** The first header of that name (case ignored), or null. */
    public Header getHeader(String name) {
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) return h;
        }
        return null;
    }

    /** Puts the header in place of the first of its name, dropping any others; else appends it. */
    public void setHeader(Header header) {
        int index = headers.indexOf(getHeader(header.getName()));
        removeHeaders(header.getName());
        headers.add(index < 0 ? headers.size() : index, header);
    }

    private void removeHeaders(String name) {
        headers.removeIf(h -> h.getName().equalsIgnoreCase(name));
    }

    /** The method this message's transaction is for, from its CSeq. */
    public String getTransactionMethod() {
        return getCSeqHeader().getMethod();
    }

    public ViaHeader getViaHeader() {
        return new ViaHeader(getHeader("Via"));
    }

    /** Adds a Via on top of the others. */
    public void addViaHeader(ViaHeader via) {
        int index = headers.indexOf(getHeader("Via"));
        headers.add(index < 0 ? 0 : index, via);
    }

    /** Removes the top Via. */
    public void removeViaHeader() {
        headers.remove(getHeader("Via"));
    }

    public CSeqHeader getCSeqHeader() {
        return new CSeqHeader(getHeader("CSeq"));
    }

    public void setCSeqHeader(CSeqHeader cseq) {
        setHeader(cseq);
    }

    public boolean hasExpiresHeader() {
        return getHeader("Expires") != null;
    }

    public ExpiresHeader getExpiresHeader() {
        return new ExpiresHeader(getHeader("Expires"));
    }

    public void setExpiresHeader(ExpiresHeader expires) {
        setHeader(expires);
    }

    public boolean hasContactHeader() {
        return getHeader("Contact") != null;
    }

    /** Every Contact of the message, whether in one header line or several. */
    public MultipleHeader getContacts() {
        Vector<Header> contacts = new Vector<Header>();
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase("Contact")) contacts.add(h);
        }
        return new MultipleHeader(contacts);
    }

    public boolean hasWwwAuthenticateHeader() {
        return getHeader("WWW-Authenticate") != null;
    }

    public WwwAuthenticateHeader getWwwAuthenticateHeader() {
        return new WwwAuthenticateHeader(getHeader("WWW-Authenticate"));
    }

    public boolean hasProxyAuthenticateHeader() {
        return getHeader("Proxy-Authenticate") != null;
    }

    public ProxyAuthenticateHeader getProxyAuthenticateHeader() {
        return new ProxyAuthenticateHeader(getHeader("Proxy-Authenticate"));
    }

    public boolean hasAuthenticationInfoHeader() {
        return getHeader("Authentication-Info") != null;
    }

    public AuthenticationInfoHeader getAuthenticationInfoHeader() {
        return new AuthenticationInfoHeader(getHeader("Authentication-Info"));
    }

    public void setAuthorizationHeader(AuthorizationHeader authorization) {
        setHeader(authorization);
    }

    public void setProxyAuthorizationHeader(ProxyAuthorizationHeader authorization) {
        setHeader(authorization);
    }

    /** The message as sent: first line, headers, an empty line, the body. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
        for (Header h : headers) sb.append(h);
        return sb.append("\r\n").append(body).toString();
    }
}
