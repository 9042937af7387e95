/*
 * Stand-in for the SDP media descriptor of the SIP stack repackaged under valdanix.org.zoolu:
 * one "m=" line and the attribute lines of its section.
 */
package valdanix.org.zoolu.sdp;

import java.util.Vector;

public class MediaDescriptor {
    private final MediaField media;
    private final Vector<AttributeField> attributes = new Vector<AttributeField>();

    MediaDescriptor(MediaField media) {
        this.media = media;
    }

    void addAttribute(AttributeField attribute) {
        attributes.add(attribute);
    }

    public MediaField getMedia() {
        return media;
    }

    /**
     * The attributes with the given name ("rtpmap" for "a=rtpmap:..."), in order.
     */
    public Vector<AttributeField> getAttributes(String name) {
        Vector<AttributeField> found = new Vector<AttributeField>();
        for (AttributeField a : attributes) {
            if (a.getName().equals(name)) found.add(a);
        }
        return found;
    }
}
