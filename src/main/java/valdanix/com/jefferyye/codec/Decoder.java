/*
 * Runs a MediaCodec decoder on a thread of its own. Callers set the format, plus the Surface for
 * video or the AudioTrack for audio, then call initDecoder, startDecoder and finally stopDecoder.
 * The loop asks the listener to fill each input buffer and queues it with the returned time. Video
 * output is rendered to the Surface when released, while audio output is copied out and written to
 * the AudioTrack. Format changes, errors and the stop go back to the same listener, and isDecoding
 * is the flag both threads share.
 */
package valdanix.com.jefferyye.codec;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import valdanix.com.jefferyye.media.effect.EffectDataListener;

/**
 * MediaCodec decoding on its own thread: input comes from the listener, video output is rendered
 * onto the Surface, audio output (16-bit PCM) is written to the AudioTrack.
 */
public class Decoder implements Runnable {
    private static final String TAG = "Decoder";
    /**
     * 10 ms, the longest each dequeue call in the loop waits.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int ERROR_DECODE = -1;

    /**
     * Written by the caller and by the decode thread on error, and read by the loop every round,
     * so it is volatile to make the change visible across threads.
     */
    public volatile boolean isDecoding = false;

    private final DecoderListener mListener;
    private MediaFormat mMediaFormat;
    private Surface mSurface;
    private AudioTrack mAudioTrack;
    private MediaCodec mCodec;
    private boolean isAudio;
    private Thread mThread;

    public Decoder(DecoderListener listener) {
        mListener = listener;
    }

    public Decoder(DecoderListener listener, EffectDataListener effectDataListener) {
        this(listener);
    }

    public void setMediaFormat(MediaFormat format) {
        mMediaFormat = format;
    }

    public MediaFormat getMediaFormat() {
        return mMediaFormat;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        mAudioTrack = audioTrack;
    }

    /**
     * Refuses while running or before a format is set, and releases any earlier codec first. Audio
     * decoders get no Surface, so their output stays in buffers. A configure failure releases the
     * new codec and leaves mCodec null, so startDecoder then returns false; a failure to create
     * the codec is thrown to the caller.
     */
    public boolean initDecoder(boolean isAudio) throws IOException {
        if (mMediaFormat == null || isDecoding) {
            return false;
        }
        this.isAudio = isAudio;
        if (mCodec != null) {
            mCodec.release();
        }
        mCodec = MediaCodec.createDecoderByType(mMediaFormat.getString(MediaFormat.KEY_MIME));
        try {
            mCodec.configure(mMediaFormat, isAudio ? null : mSurface, null, 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "configure failed: " + e);
            mCodec.release();
            mCodec = null;
            return false;
        }
        return true;
    }

    public boolean startDecoder() {
        if (mCodec == null || isDecoding) {
            return false;
        }
        try {
            mCodec.start();
        } catch (RuntimeException e) {
            Log.e(TAG, "start failed: " + e);
            return false;
        }
        // The AudioTrack is started only if it is not already playing.
        if (isAudio && mAudioTrack != null && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.play();
        }
        // Set before the thread starts so that its first loop check passes.
        isDecoding = true;
        mThread = new Thread(this);
        mThread.start();
        return true;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int input = -1;
        try {
            while (isDecoding) {
                // An input index is kept across rounds until the listener gives data, so the same
                // buffer is offered again instead of another being taken.
                if (input < 0) {
                    input = mCodec.dequeueInputBuffer(TIMEOUT_US);
                }
                if (input >= 0) {
                    ByteBuffer buffer = mCodec.getInputBuffer(input);
                    long time = mListener.onQueueBuffer(buffer);
                    if (time >= 0) {
                        // The listener's writes moved the position on from 0, so the position is
                        // the number of bytes filled.
                        mCodec.queueInputBuffer(input, 0, buffer.position(), time, 0);
                        input = -1;
                    } else {
                        // nothing to decode yet: keep the buffer for the next round
                        Thread.sleep(10);
                    }
                }
                // Other negative codes, such as no output within the timeout, are skipped.
                int output = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mListener.onFormatChanged();
                } else if (output >= 0) {
                    if (isAudio && mAudioTrack != null && info.size > 0) {
                        // For example, info.offset 0 and info.size 320 copy 320 bytes, which is
                        // 160 16-bit samples, into the track.
                        byte[] pcm = new byte[info.size];
                        ByteBuffer buffer = mCodec.getOutputBuffer(output);
                        buffer.position(info.offset);
                        buffer.get(pcm);
                        mAudioTrack.write(pcm, 0, pcm.length);
                    }
                    // The render flag is true only for video, which sends the frame to the
                    // Surface; audio buffers are just handed back.
                    mCodec.releaseOutputBuffer(output, !isAudio);
                }
            }
        } catch (InterruptedException ignore) {
        } catch (RuntimeException e) {
            // A codec failure ends the loop and reports ERROR_DECODE; stopDecoder is still needed
            // to release the codec.
            Log.e(TAG, "decode failed: " + e);
            isDecoding = false;
            mListener.onError(ERROR_DECODE);
        }
    }

    public void stopDecoder() {
        // The flag is cleared and the thread interrupted to wake it from its 10 ms sleep. The join
        // gives the loop up to one second to end before the codec is stopped and released.
        isDecoding = false;
        if (mThread != null) {
            mThread.interrupt();
            try {
                mThread.join(1000);
            } catch (InterruptedException ignore) {
            }
            mThread = null;
        }
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException ignore) {
                // never started
            }
            mCodec.release();
            mCodec = null;
        }
        // onStop is called on every stopDecoder call, even when nothing was started.
        mListener.onStop();
    }
}
