/*
 * Stand-in for the SDP "a=" field of the SIP stack repackaged under valdanix.org.zoolu.
 */
package valdanix.org.zoolu.sdp;

public class AttributeField {
    private final String value;

    /**
     * @param value the text after "a=", e.g. "rtpmap:8 PCMA/8000"
     */
    AttributeField(String value) {
        this.value = value;
    }

    /**
     * The attribute name: the text before the first ':' ("rtpmap"), or all of it for a flag.
     */
    String getName() {
        int colon = value.indexOf(':');
        return colon < 0 ? value : value.substring(0, colon);
    }

    /**
     * The whole field value after "a=", name included ("rtpmap:8 PCMA/8000"); Codecs cuts off
     * the 7 characters of "rtpmap:" itself.
     */
    public String getValue() {
        return value;
    }
}
