/*
 * Stand-in for the SIP stack settings of the SIP stack the app's maker repackaged under
 * valdanix.org.zoolu (served by no registry): the defaults its callers read.
 */
package valdanix.org.zoolu.sip.provider;

public class SipStack {
    /** The SIP port a URL without one means (RFC 3261). */
    public static int default_port = 5060;
    /** Registration lifetime asked for, in seconds. */
    public static int default_expires = 3600;
}
