/*
 * Stand-in for the H.264 stream configuration of the streaming library the app's maker
 * repackaged under valdanix.net.majorkernelpanic (served by no registry). media.Camera makes one
 * from the SPS and PPS its encoder gives; VIAEngine and PreviewServer hand it on to UserAgent.
 * It carries the SPS and PPS, which no present caller reads.
 */
package valdanix.net.majorkernelpanic.streaming.mp4;

public class MP4Config {
    private final String b64SPS;
    private final String b64PPS;

    /**
     * @param b64SPS the sequence parameter set NAL unit (no start code), in Base64
     * @param b64PPS the picture parameter set NAL unit (no start code), in Base64
     */
    public MP4Config(String b64SPS, String b64PPS) {
        this.b64SPS = b64SPS;
        this.b64PPS = b64PPS;
    }
}
