/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): one Contact, "<sip:...>;expires=n".
 */
package valdanix.org.zoolu.sip.header;

import valdanix.org.zoolu.sip.address.NameAddress;

public class ContactHeader extends Header {
    public ContactHeader(NameAddress address) {
        super("Contact", address.toString());
    }

    public ContactHeader(Header header) {
        super(header);
    }

    /** The expires parameter in seconds, or -1 when there is none. */
    public int getExpires() {
        String expires = getParameter("expires");
        return expires == null ? -1 : Integer.parseInt(expires);
    }
}
