/*
 * Per-client RTSP session state: a random 16-hex-digit session id, an 8-hex-digit SSRC, a timeout,
 * the client IP, RTP ports and a play flag. Both ids are drawn once, at construction, from a
 * SecureRandom shared by all instances. Setters fill in the IP and ports as setup goes on, and
 * play() marks the session as playing.
 */
package valdanix.com.jefferyye.rtsp;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RtspSession
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private String mIP;
    private String mSession  ;
    /**
     * The no-argument constructor passes this default of 60 back through initSession.
     */
    private int mTimeout = 60;
    private int mRtpVideoPort = 0;
    private int mRtpAudioPort = 0;
    private int mRtcpVideoPort = 0;
    private int mRtcpAudioPort = 0;
    private String mSSRC = null;
    private boolean isPlay = false;

    public RtspSession()
    {
        initSession(mTimeout);
    }

    public RtspSession(int time)
    {
        initSession(time);
    }

    private void initSession(int time)
    {
        // Upper-casing makes the id use A-F, while nextHexString itself yields a-f.
        mSession = nextHexString(16).toUpperCase();
        mTimeout = time;
        mSSRC = nextHexString(8).toUpperCase();
    }

    // Random lowercase hex string of the given length.
    private String nextHexString(int len)
    {
        byte buf[] =  new byte[len];
        for (int i = 0; i < len; i++)
        {
            // Values 0-9 become ASCII '0'-'9' by adding 48, and 10-15 become 'a'-'f' by adding 87;
            // for example, 11 becomes 98, which is 'b'.
            int randNum = RANDOM.nextInt(16);
            if (randNum < 10)
            {
                randNum += 48;
            } else
            {
                randNum += 87;
            }
            buf[i] = (byte) (randNum);
        }
        String result = new String(buf);
        return result;
    }

    /**
     * Draws from Math.random rather than the SecureRandom, giving 0 to nMax-1; with nMax 10, a
     * draw of 0.57 gives 5.
     */
    public static int nextInt(int nMax)
    {
        double total = Math.random();
        return (int) (total * nMax);
    }

    public void setClientIP(String ip)
    {
        mIP = ip;
    }

    public void setVideoPort(int port)
    {
        mRtpVideoPort = port;
    }

    public void setAudioPort(int port)
    {
        mRtpAudioPort = port;
    }

    public String getSession()
    {
        return mSession;
    }

    public int getTimeout()
    {
        return mTimeout;
    }

    public int getRtpVideoPort()
    {
        return mRtpVideoPort;
    }

    public int getRtpAudioPort()
    {
        return mRtpAudioPort;
    }

    public int getRtcpVideoPort()
    {
        return mRtcpVideoPort;
    }

    public int getRtcpAudioPort()
    {
        return mRtcpAudioPort;
    }

    public String getIP()
    {
        return mIP;
    }

    public String getStrSSRC()
    {
        return mSSRC;
    }

    public int getSSRC()
    {
        int ssrc = 0;
        // Eight hex digits fill 32 bits, so intValue wraps values above 7FFFFFFF to negatives;
        // "FFFFFFFF" gives -1.
        ssrc = new BigInteger(mSSRC, 16).intValue();
        return ssrc;
    }

    public void play()
    {
        isPlay = true;
    }

    public boolean getPlay()
    {
        return isPlay;
    }
}
