/*
 * Stand-in for the message factory of the SIP stack repackaged under valdanix.org.zoolu: builds
 * the REGISTER request RegisterAgent sends (RFC 3261 section 10.2).
 */
package valdanix.org.zoolu.sip.message;

import valdanix.org.zoolu.sip.address.NameAddress;
import valdanix.org.zoolu.sip.address.SipURL;
import valdanix.org.zoolu.sip.header.CSeqHeader;
import valdanix.org.zoolu.sip.header.ContactHeader;
import valdanix.org.zoolu.sip.header.Header;
import valdanix.org.zoolu.sip.header.RequestLine;
import valdanix.org.zoolu.sip.header.ViaHeader;
import valdanix.org.zoolu.sip.provider.SipProvider;
import valdanix.org.zoolu.tools.Random;

public class MessageFactory {
    /**
     * A REGISTER from this provider's address.
     *
     * @param registrar the request URI; null takes the host and port of the To address
     * @param contact   the contact to bind, or null to only query the bindings
     */
    public static Message createRegisterRequest(SipProvider provider, SipURL registrar, NameAddress to, NameAddress from, NameAddress contact) {
        if (registrar == null) {
            SipURL address = to.getAddress();
            registrar = new SipURL(address.getHost() + (address.getPort() > 0 ? ":" + address.getPort() : ""));
        }
        Message m = new Message(new RequestLine("REGISTER", registrar));
        ViaHeader via = new ViaHeader(provider.getDefaultTransport(), provider.getViaAddress(), provider.getPort());
        via.setBranch(SipProvider.pickBranch());
        m.setHeader(via);
        m.setHeader(new Header("Max-Forwards", "70"));
        m.setHeader(new Header("To", to.toString()));
        m.setHeader(new Header("From", from + ";tag=" + Random.nextHexString(10)));
        m.setHeader(new Header("Call-ID", Random.nextHexString(16) + "@" + provider.getViaAddress()));
        m.setHeader(new CSeqHeader(1, "REGISTER"));
        if (contact != null) m.setHeader(new ContactHeader(contact));
        m.setHeader(new Header("Content-Length", "0"));
        return m;
    }
}
