/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): the Proxy-Authenticate digest challenge
 * of a 407 response.
 */
package valdanix.org.zoolu.sip.header;

public class ProxyAuthenticateHeader extends WwwAuthenticateHeader {
    public ProxyAuthenticateHeader(Header header) {
        super(header);
    }
}
