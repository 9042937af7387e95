/*
 * Stand-in for the name-address of the SIP stack repackaged under valdanix.org.zoolu: an
 * optional display name and a SIP URL, as in To, From and Contact headers.
 */
package valdanix.org.zoolu.sip.address;

public class NameAddress {
    private String name;
    private final SipURL url;

    /** Parses '"Name" &lt;sip:...&gt;', 'Name &lt;sip:...&gt;', '&lt;sip:...&gt;' or a bare URL. */
    public NameAddress(String text) {
        int open = text.indexOf('<');
        if (open < 0) {
            url = new SipURL(text.trim());
        } else {
            url = new SipURL(text.substring(open + 1, text.indexOf('>', open)).trim());
            name = text.substring(0, open).trim().replace("\"", "");
            if (name.isEmpty()) name = null;
        }
    }

    public SipURL getAddress() {
        return url;
    }

    @Override
    public String toString() {
        return (name != null ? "\"" + name + "\" " : "") + "<" + url + ">";
    }
}
