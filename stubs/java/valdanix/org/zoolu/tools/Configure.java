/*
 * Stand-in for the configuration base class of the SIP stack the app's maker repackaged under
 * valdanix.org.zoolu (served by no registry). Its only callers (via.UserProfile) use the
 * no-argument constructor and NONE.
 */
package valdanix.org.zoolu.tools;

public class Configure {
    /** The configuration value that stands for "not set". */
    public static final String NONE = "NONE";
}
