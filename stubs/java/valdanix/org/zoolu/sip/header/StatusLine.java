/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): "SIP/2.0 code reason".
 */
package valdanix.org.zoolu.sip.header;

public class StatusLine {
    private final int code;
    private final String reason;

    public StatusLine(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
