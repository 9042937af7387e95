/*
 * Runs at most one audio and one video packetizer for a shared list of RTSP sessions, starting
 * each on demand and stopping both together. Each prepare call builds a packetizer over the client
 * list, attaches a media source and starts it. A per-kind flag makes a second prepare return false
 * until stop() clears it. An IOException from building or starting a packetizer is printed and
 * reported as false, and the flag stays unset.
 */
package valdanix.com.jefferyye.rtsp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import valdanix.com.jefferyye.media.MediaSource;
import valdanix.com.jefferyye.media.Mic;
import valdanix.com.jefferyye.rtp.AMRNBPacketizer;
import valdanix.com.jefferyye.rtp.H264Packetizer;

public class MediaStream
{
    private H264Packetizer mH264Packetizer = null;
    private AMRNBPacketizer mAMRNBPacketizer = null;
    private boolean isAudioStart = false;
    private boolean isVideoStart = false;
    /**
     * The constructor replaces this empty list with the caller's list, and that list is handed to
     * every packetizer created here.
     */
    private List<RtspSession> mClients = new ArrayList<>();       // Client of this stream.


    public MediaStream(List<RtspSession> clients)
    {
        super();
        mClients = clients;
    }

    public boolean prepareAudio(MediaSource mediaSource, int mediaType)
    {
        if (isAudioStart)return false;
        try
        {
            mAMRNBPacketizer = new AMRNBPacketizer(mediaType, mClients);
            // The cast requires the audio source to be a Mic; any other MediaSource throws
            // ClassCastException, which this method does not catch.
            mAMRNBPacketizer.setSamplingRate(((Mic) mediaSource).getSamplingRate());
            mAMRNBPacketizer.setMediaSource(mediaSource);
            mAMRNBPacketizer.start();
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        // The flag is set only after start() returns, so a failed attempt leaves audio free to be
        // prepared again.
        isAudioStart = true;
        return true;
    }

    public boolean prepareVideo(MediaSource mediaSource, int mediaType)
    {
        if (isVideoStart)return false;
        try
        {
            mH264Packetizer = new H264Packetizer(mediaType, mClients);
            mH264Packetizer.setMediaSource(mediaSource);
            mH264Packetizer.start();
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        isVideoStart = true;
        return true;
    }


    /**
     * This overload gives the packetizer an existing DatagramSocket instead of a media type, and
     * it shares the video flag with the other overload, so only one video packetizer runs at a
     * time.
     */
    public boolean prepareVideo(MediaSource mediaSource, DatagramSocket socket)
    {
        if (isVideoStart)return false;
        try
        {
            mH264Packetizer = new H264Packetizer(socket, mClients);
            mH264Packetizer.setMediaSource(mediaSource);
            mH264Packetizer.start();
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        isVideoStart = true;
        return true;
    }


    public void stop()
    {
        if (isAudioStart && mAMRNBPacketizer != null)
        {
            mAMRNBPacketizer.stop();
            mAMRNBPacketizer = null;
        }
        if (isVideoStart && mH264Packetizer != null)
        {
            mH264Packetizer.stop();
            mH264Packetizer = null;
        }
        // Both flags are cleared even when a packetizer was null, so after stop() both prepare
        // paths accept a new start.
        isAudioStart = false;
        isVideoStart = false;
    }
}
