/*
 * Stand-in for the digest authentication of the SIP stack the app's maker repackaged under
 * valdanix.org.zoolu (served by no registry): the MD5 digest of RFC 2617 section 3.2.2, for a
 * challenge answered or for an Authorization header filled in advance.
 */
package valdanix.org.zoolu.sip.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import valdanix.org.zoolu.sip.header.AuthorizationHeader;
import valdanix.org.zoolu.sip.header.ProxyAuthorizationHeader;
import valdanix.org.zoolu.sip.header.WwwAuthenticateHeader;

public class DigestAuthentication {
    private final String method;
    private final String uri;
    private final String realm;
    private final String nonce;
    private final String opaque;
    private final String qop;
    private final String cnonce;
    private final String nc;
    private final String username;
    private final String passwd;

    /**
     * For an Authorization header already holding username, realm, nonce, uri and qop (cnonce
     * and nc as well when qop is set); the body is not used (qop "auth" only).
     */
    public DigestAuthentication(String method, AuthorizationHeader ah, String body, String passwd) {
        this.method = method;
        this.passwd = passwd;
        uri = ah.getParam("uri");
        realm = ah.getParam("realm");
        nonce = ah.getParam("nonce");
        opaque = ah.getParam("opaque");
        qop = ah.getParam("qop");
        cnonce = ah.getParam("cnonce");
        nc = ah.getParam("nc");
        username = ah.getParam("username");
    }

    /**
     * For answering a challenge.
     *
     * @param qop    the qop chosen from the offered ones, or null for none
     * @param cnonce the client nonce, sent when qop is set
     * @param nc     the nonce count, sent as 8 hex digits
     * @param body   not used (qop "auth" only)
     */
    public DigestAuthentication(String method, String uri, WwwAuthenticateHeader challenge, String qop, String cnonce, int nc, String body, String username, String passwd) {
        this.method = method;
        this.uri = uri;
        this.qop = qop;
        this.cnonce = cnonce;
        this.nc = String.format("%08x", nc);
        this.username = username;
        this.passwd = passwd;
        realm = challenge.getRealmParam();
        nonce = challenge.getParam("nonce");
        opaque = challenge.getParam("opaque");
    }

    /** The request digest: MD5(HA1:nonce[:nc:cnonce:qop]:HA2) in lowercase hex. */
    public String getResponse() {
        String ha1 = md5(username + ":" + realm + ":" + passwd);
        String ha2 = md5(method + ":" + uri);
        if (qop == null) return md5(ha1 + ":" + nonce + ":" + ha2);
        return md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
    }

    public AuthorizationHeader getAuthorizationHeader() {
        return fill(new AuthorizationHeader("Digest"));
    }

    public ProxyAuthorizationHeader getProxyAuthorizationHeader() {
        return fill(new ProxyAuthorizationHeader("Digest"));
    }

    private <T extends AuthorizationHeader> T fill(T ah) {
        ah.addUsernameParam(username);
        ah.addRealmParam(realm);
        ah.addNonceParam(nonce);
        ah.addUriParam(uri);
        ah.addParam("algorithm", "MD5", false);
        ah.addResponseParam(getResponse());
        ah.addParam("opaque", opaque, true);
        if (qop != null) {
            ah.addQopParam(qop);
            ah.addParam("nc", nc, false);
            ah.addParam("cnonce", cnonce, true);
        }
        return ah;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
