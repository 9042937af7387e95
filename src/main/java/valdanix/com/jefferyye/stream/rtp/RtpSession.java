/*
 * Holds the parameters of one RTP session. The session ID and SSRC are generated at construction
 * as uppercase hexadecimal strings from one shared SecureRandom. The caller sets the remote IP,
 * the ports, the audio format and the SPS/PPS strings, and getSSRC converts the SSRC string to an
 * int.
 */
package valdanix.com.jefferyye.stream.rtp;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RtpSession {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private String mSession;

    private String mIP;
    /**
     * Defaults to 60; this class does not fix the unit.
     */
    private int mTimeout = 60;

    private String mSSRC = null;
    private String mSPS;
    private String mPPS;

    private boolean isPlay = false;

    private int mRtpAudioPort = 0;                             //audio port
    private int mAudioSampleRate = 0;                             //audio sample rate
    private int mAudioChannelCount = 0;                             //audio channel count

    private int mRtpVideoPort = 0;                             //video port

    public RtpSession() {
        initSession(60);
    }

    public RtpSession(int timeout) {
        initSession(timeout);
    }

    private void initSession(int timeout) {
        mSession = nextHexString(16).toUpperCase();
        mTimeout = timeout;
        mSSRC = nextHexString(8).toUpperCase();

    }

    /**
     * Values 0 to 9 map to ASCII 48 to 57 ('0' to '9') and 10 to 15 map to 97 to 102 ('a' to 'f'),
     * which initSession then upper-cases.
     */
    private String nextHexString(int len) {
        byte[] buffer = new byte[len];

        for (int i = 0; i < len; i++) {

            int a = SECURE_RANDOM.nextInt(16);
            a = (a < 10) ? (a + 48) : (a + 87);//a-z:97-122 A-Z:65-90

            buffer[i] = (byte) a;
        }

        return new String(buffer);
    }

    /**
     * Uses Math.random rather than SECURE_RANDOM; the result lies in 0 to n-1.
     */
    public static int nextInt(int n) {
        return (int) (Math.random() * n);
    }

    public void setIP(String ip) {
        mIP = ip;
    }

    public void setVideoPort(int vPort) {
        mRtpVideoPort = vPort;
    }

    public void setAudioPort(int aPort) {
        mRtpAudioPort = aPort;
    }

    public void setAudioSampleRate(int aSample) {
        mAudioSampleRate = aSample;
    }

    public void setAudioChannelCount(int aCount) {
        mAudioChannelCount = aCount;
    }

    public void setSPS(String s) {
        mSPS = s;
    }

    public void setPPS(String p) {
        mPPS = p;
    }

    // 返回16进制字符串
    public String getSession() {
        return mSession;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public int getVideoPort() {
        return mRtpVideoPort;
    }

    public int getAudioPort() {
        return mRtpAudioPort;
    }

    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }

    public int getAudioChannelCount() {
        return mAudioChannelCount;
    }

    public String getSPS() {
        return mSPS;
    }

    public String getPPS() {
        return mPPS;
    }

    public String getIP() {
        return mIP;
    }

    public String getStrSSRC() {
        return mSSRC;
    }

    /**
     * Parses the 8 hex digits and keeps the low 32 bits, so FFFFFFFF becomes -1.
     */
    public int getSSRC() {
        return new BigInteger(mSSRC, 16).intValue();
    }

    /**
     * play() only sets the flag; nothing in this class resets it.
     */
    public void play() {
        isPlay = true;
    }

    public boolean getPlay() {
        return isPlay;
    }
}
