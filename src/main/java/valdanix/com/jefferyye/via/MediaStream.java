/*
 * Starts and stops RTP packetizers that read from media sources and send packets over a given
 * datagram socket, with one RtpSession shared by audio and video. prepareAudio and prepareVideo
 * each start at most one packetizer, guarded by a started flag, and report through their return
 * value whether they did. stop halts whichever packetizers are running and clears both flags, so
 * either prepare method can be called again afterwards.
 */
package valdanix.com.jefferyye.via;

import java.io.IOException;
import java.net.DatagramSocket;

import valdanix.com.jefferyye.media.MediaSource;
import valdanix.com.jefferyye.media.Mic;
import valdanix.com.jefferyye.stream.rtp.AMRNBPacketizer;
import valdanix.com.jefferyye.stream.rtp.G711Packetizer;
import valdanix.com.jefferyye.stream.rtp.H264Packetizer;
import valdanix.com.jefferyye.stream.rtp.RtpSession;

public class MediaStream {

    private RtpSession mClient = null;
    private H264Packetizer mH264Packetizer = null;
    private AMRNBPacketizer mAMRNBPacketizer = null;
    private G711Packetizer mG711Packetizer = null;

    private boolean isAudioStart = false;
    private boolean isVideoStart = false;

    private String mAudioFormat = null;

    /**
     * The session is handed to every packetizer created later; the format string decides in
     * prepareAudio which audio packetizer, if any, is built.
     */
    public MediaStream(RtpSession sipClient, String audioFormat) {
        mClient = sipClient;
        mAudioFormat = audioFormat;
    }

    public boolean prepareAudio(MediaSource audioSource,
                                DatagramSocket rtpSocket) {
        // A second call before stop returns false without creating another packetizer, so the
        // running one is not replaced.
        if (isAudioStart) {
            return false;
        }

        try {
            // The constant is on the left of equals, so a null format skips audio setup without
            // throwing; only "AMRNB" builds a packetizer here.
            if ("AMRNB".equals(mAudioFormat)) {
                mAMRNBPacketizer = new AMRNBPacketizer(rtpSocket, mClient);
                // The cast requires the audio source to be a Mic for this format; the rate and
                // source are set before start() is called.
                mAMRNBPacketizer.setSamplingRate(((Mic) audioSource)
                        .getSamplingRate());
                mAMRNBPacketizer.setMediaSource(audioSource);
                mAMRNBPacketizer.start();
            }

        } catch (IOException e) {
            // On an IOException the flag stays false, so a later call can try again.
            e.printStackTrace();
            return false;
        }

        isAudioStart = true;
        return true;
    }

    public boolean prepareVideo(MediaSource videoSource,
                                DatagramSocket rtpSocket) {
        if (isVideoStart) {
            return false;
        }

        try {
            // Video always uses the H264 packetizer, whatever the audio format is.
            mH264Packetizer = new H264Packetizer(rtpSocket, mClient);
            mH264Packetizer.setMediaSource(videoSource);
            mH264Packetizer.start();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        isVideoStart = true;
        return true;
    }

    public void stop() {

        // The null checks keep stop harmless when called twice or when a prepare call never
        // created a packetizer.
        if (isAudioStart && mAMRNBPacketizer != null) {

            if ("AMRNB".equals(mAudioFormat)) {
                mAMRNBPacketizer.stop();
                mAMRNBPacketizer = null;
            }
        }

        if (isVideoStart && mH264Packetizer != null) {
            mH264Packetizer.stop();
            mH264Packetizer = null;
        }

        // Both flags are cleared even when nothing was running, which re-enables both prepare
        // methods.
        isAudioStart = false;
        isVideoStart = false;
    }
}
