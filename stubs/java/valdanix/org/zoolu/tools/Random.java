/*
 * Stand-in for the random helper of the SIP stack repackaged under valdanix.org.zoolu: random
 * hexadecimal strings for tags, Call-IDs, branches and digest cnonces.
 */
package valdanix.org.zoolu.tools;

import java.security.SecureRandom;

public class Random {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A string of the given number of random lowercase hex digits. */
    public static String nextHexString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        return sb.toString();
    }
}
