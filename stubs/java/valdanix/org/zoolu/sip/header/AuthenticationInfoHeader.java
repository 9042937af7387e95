/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): the Authentication-Info header of a 2xx,
 * which may give the nonce for the next request.
 */
package valdanix.org.zoolu.sip.header;

public class AuthenticationInfoHeader extends AuthenticationHeader {
    public AuthenticationInfoHeader(Header header) {
        super(header.name, header.value);
    }

    public String getNextnonceParam() {
        return getParam("nextnonce");
    }
}
