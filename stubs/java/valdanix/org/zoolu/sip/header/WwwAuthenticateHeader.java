/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): the WWW-Authenticate digest challenge of
 * a 401 response.
 */
package valdanix.org.zoolu.sip.header;

public class WwwAuthenticateHeader extends AuthenticationHeader {
    public WwwAuthenticateHeader(Header header) {
        super(header.name, header.value);
    }

    public String getRealmParam() {
        return getParam("realm");
    }

    /** The offered qop values ("auth" or "auth,auth-int"), or null when none is offered. */
    public String getQopOptionsParam() {
        return getParam("qop");
    }
}
