/*
 * Stand-in for the H.264 stream configuration of the streaming library the app's maker
 * repackaged under valdanix.net.majorkernelpanic (served by no registry). media.Camera makes one
 * from the SPS and PPS its encoder gives; VIAEngine and PreviewServer hand it on to UserAgent.
 * It holds what the SDP of an H.264 track carries: profile-level-id and sprop-parameter-sets.
 */
package valdanix.net.majorkernelpanic.streaming.mp4;

import android.util.Base64;

public class MP4Config {
    private final String profileLevel;
    private final String b64SPS;
    private final String b64PPS;

    /**
     * @param b64SPS the sequence parameter set NAL unit (no start code), in Base64
     * @param b64PPS the picture parameter set NAL unit (no start code), in Base64
     */
    public MP4Config(String b64SPS, String b64PPS) {
        this.b64SPS = b64SPS;
        this.b64PPS = b64PPS;
        // profile_idc, the constraint flags and level_idc follow the NAL header byte.
        byte[] sps = Base64.decode(b64SPS, Base64.NO_WRAP);
        profileLevel = String.format("%02x%02x%02x", sps[1], sps[2], sps[3]);
    }

    /** The profile-level-id of the SDP fmtp line: six hex digits, e.g. "42c01e". */
    public String getProfileLevel() {
        return profileLevel;
    }

    public String getB64SPS() {
        return b64SPS;
    }

    public String getB64PPS() {
        return b64PPS;
    }
}
