/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): "Expires: seconds".
 */
package valdanix.org.zoolu.sip.header;

public class ExpiresHeader extends Header {
    public ExpiresHeader(String deltaSeconds) {
        super("Expires", deltaSeconds);
    }

    public ExpiresHeader(Header header) {
        super(header);
    }

    public int getDeltaSeconds() {
        return Integer.parseInt(value.trim());
    }
}
