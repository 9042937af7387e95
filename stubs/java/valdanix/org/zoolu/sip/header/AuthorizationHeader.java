/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): the Authorization header of a request
 * answering a digest challenge.
 */
package valdanix.org.zoolu.sip.header;

public class AuthorizationHeader extends AuthenticationHeader {
    /** An empty header of the given scheme ("Digest"); the add methods fill it. */
    public AuthorizationHeader(String scheme) {
        this("Authorization", scheme);
    }

    AuthorizationHeader(String name, String scheme) {
        super(name, scheme);
    }

    public void addUsernameParam(String username) {
        addParam("username", username, true);
    }

    public void addRealmParam(String realm) {
        addParam("realm", realm, true);
    }

    public void addNonceParam(String nonce) {
        addParam("nonce", nonce, true);
    }

    public void addUriParam(String uri) {
        addParam("uri", uri, true);
    }

    public void addQopParam(String qop) {
        addParam("qop", qop, false);
    }

    public void addResponseParam(String response) {
        addParam("response", response, true);
    }
}
