/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): "CSeq: number METHOD".
 */
package valdanix.org.zoolu.sip.header;

public class CSeqHeader extends Header {
    public CSeqHeader(long sequenceNumber, String method) {
        super("CSeq", sequenceNumber + " " + method);
    }

    public CSeqHeader(Header header) {
        super(header);
    }

    public long getSequenceNumber() {
        return Long.parseLong(value.trim().split("\\s+")[0]);
    }

    public String getMethod() {
        return value.trim().split("\\s+")[1];
    }

    /** Adds one to the number; returns this header. */
    public CSeqHeader incSequenceNumber() {
        value = (getSequenceNumber() + 1) + " " + getMethod();
        return this;
    }
}
