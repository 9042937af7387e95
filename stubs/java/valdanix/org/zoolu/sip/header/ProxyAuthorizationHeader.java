/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): the Proxy-Authorization header, the
 * answer to a proxy's digest challenge.
 */
package valdanix.org.zoolu.sip.header;

public class ProxyAuthorizationHeader extends AuthorizationHeader {
    public ProxyAuthorizationHeader(String scheme) {
        super("Proxy-Authorization", scheme);
    }
}
