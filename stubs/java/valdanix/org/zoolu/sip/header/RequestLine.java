/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): "METHOD request-uri SIP/2.0".
 */
package valdanix.org.zoolu.sip.header;

import valdanix.org.zoolu.sip.address.SipURL;

/**
 * Keeps a request's method and target URL; toString writes the message's first line.
 */
public class RequestLine {
    private final String method;
    private final SipURL address;

    public RequestLine(String method, SipURL address) {
        this.method = method;
        this.address = address;
    }

    public String getMethod() {
        return method;
    }

    public SipURL getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return method + " " + address + " SIP/2.0";
    }
}
