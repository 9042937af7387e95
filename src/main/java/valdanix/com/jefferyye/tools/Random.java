package valdanix.com.jefferyye.tools;

import java.security.SecureRandom;

/**
 * Random seeds for RTP headers (sequence number, timestamp, SSRC).
 */
public class Random {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static int nextInt() {
        return RANDOM.nextInt();
    }

    public static long nextLong() {
        return RANDOM.nextLong();
    }
}
