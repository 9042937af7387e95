/*
 * Stand-in for the SDP session descriptor of the SIP stack the app's maker repackaged under
 * valdanix.org.zoolu (served by no registry). Written from its callers (via.codec.Codecs):
 * parses an SDP text into its media sections.
 */
package valdanix.org.zoolu.sdp;

import java.util.Vector;

public class SessionDescriptor {
    private final Vector<MediaDescriptor> media = new Vector<MediaDescriptor>();

    /**
     * Parses SDP text (CRLF or LF lines). Each "m=" line opens a media section that takes the
     * "a=" lines after it; session-level lines are not kept.
     */
    public SessionDescriptor(String sdp) {
        MediaDescriptor current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new MediaDescriptor(new MediaField(line.substring(2)));
                media.add(current);
            } else if (line.startsWith("a=") && current != null) {
                current.addAttribute(new AttributeField(line.substring(2)));
            }
        }
    }

    /**
     * The first media section of the given type ("audio", "video"), or null.
     */
    public MediaDescriptor getMediaDescriptor(String mediaType) {
        for (MediaDescriptor md : media) {
            if (md.getMedia().getMedia().equals(mediaType)) return md;
        }
        return null;
    }
}
