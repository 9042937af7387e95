/*
 * Stand-in for the SDP "m=" field of the SIP stack repackaged under valdanix.org.zoolu:
 * "<media> <port> <transport> <format>...".
 */
package valdanix.org.zoolu.sdp;

import java.util.Arrays;
import java.util.Vector;

public class MediaField {
    private final String[] tokens;

    /**
     * @param value the text after "m=", e.g. "audio 21000 RTP/AVP 8 0 101"
     */
    MediaField(String value) {
        tokens = value.trim().split(" +");
    }

    public String getMedia() {
        return tokens[0];
    }

    public String getTransport() {
        return tokens.length > 2 ? tokens[2] : "";
    }

    public Vector<String> getFormatList() {
        Vector<String> formats = new Vector<String>();
        if (tokens.length > 3) formats.addAll(Arrays.asList(tokens).subList(3, tokens.length));
        return formats;
    }
}
