/*
 * Receives stream events; RtpHandler repeats onFirstFrameArrive until it returns true.
 */
package valdanix.com.jefferyye.stream.rtp;

public interface RtpListener {
    public boolean onFirstFrameArrive();

    public void onFirstPacketArrive();

    public void onFrameTimeout();

    public void onNetworkStable(boolean isAnti);

    public void onPacketLoss();
}
