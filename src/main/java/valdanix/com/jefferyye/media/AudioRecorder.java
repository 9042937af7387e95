/*
 * Captures the microphone with AudioRecord after prepare. start then runs a thread that reads 160
 * samples at a time and encodes them with CMG711 to one A-law byte each. The bytes go to the
 * AudioPacketizer and, when recording, to the save file opened through MediaSource.
 * setSystemAecEnabled must be called before prepare, because prepare picks the audio source and
 * attaches the echo canceller and noise suppressor to the record session. destroy stops the
 * capture, ends the thread and releases the recorder, the effects and the output.
 */
package valdanix.com.jefferyye.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import valdanix.com.jefferyye.stream.rtp.AudioPacketizer;

/**
 * Microphone capture with AudioRecord, 8000 Hz mono PCM, encoded to G.711 A-law in 20 ms frames
 * that go to the audio packetizer and, when recording, to the save file. With the system AEC
 * enabled the platform echo canceller and noise suppressor run on the record session.
 */
public class AudioRecorder extends MediaSource implements Runnable {
    private static final String TAG = "AudioRecorder";
    /**
     * Fixed at 8000 Hz; getSamplingRate reports it to callers.
     */
    private static final int SAMPLING_RATE = 8000;
    /** 20 ms at 8000 Hz */
    private static final int FRAME_SAMPLES = 160;

    /**
     * Null until prepare succeeds and again after destroy; start refuses while it is null.
     */
    public AudioRecord audioRecord;

    private AudioPacketizer mAudioPacketizer;
    /**
     * Read only by prepare, so a change takes effect on the next prepare after destroy.
     */
    private boolean isSystemAecEnabled = false;
    private AcousticEchoCanceler mEchoCanceler;
    private NoiseSuppressor mNoiseSuppressor;
    private boolean isAcousticEchoCancelerAvailable = false;
    private boolean isAcousticEchoCancelerSuccess = false;
    private boolean isNoiseSuppressorAvailable = false;
    private boolean isNoiseSuppressorSuccess = false;

    private final CMG711 mG711 = new CMG711();
    private OutputStream mRecordStream;
    private Thread mThread;

    public int getSamplingRate() {
        return SAMPLING_RATE;
    }

    public void setSystemAecEnabled(boolean enabled) {
        isSystemAecEnabled = enabled;
    }

    public void setAudioPacketizer(AudioPacketizer packetizer) {
        mAudioPacketizer = packetizer;
    }

    public boolean prepare() {
        if (audioRecord != null) {
            return true;
        }
        // At least ten frames: 160 samples times 2 bytes times 10 gives 3200 bytes, or 200 ms,
        // used when the platform minimum is smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SAMPLES * 2 * 10);
        try {
            // With AEC the VOICE_COMMUNICATION source is used, otherwise the plain MIC source.
            audioRecord = new AudioRecord(isSystemAecEnabled ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    : MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception e) {
            Log.e(TAG, "prepare failed: " + e);
            return false;
        }
        // A record that could not get the hardware is left uninitialized instead of throwing, so
        // it is released here and prepare returns false.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            return false;
        }
        int session = audioRecord.getAudioSessionId();
        // The availability flags are set on every prepare; the success flags change only when AEC
        // was asked for and the effect is available.
        isAcousticEchoCancelerAvailable = AcousticEchoCanceler.isAvailable();
        isNoiseSuppressorAvailable = NoiseSuppressor.isAvailable();
        if (isSystemAecEnabled && isAcousticEchoCancelerAvailable) {
            // Effects attach to this record's session id, so they act on this capture only.
            mEchoCanceler = AcousticEchoCanceler.create(session);
            isAcousticEchoCancelerSuccess = mEchoCanceler != null
                    && mEchoCanceler.setEnabled(true) == AudioEffect.SUCCESS;
        }
        if (isSystemAecEnabled && isNoiseSuppressorAvailable) {
            mNoiseSuppressor = NoiseSuppressor.create(session);
            isNoiseSuppressorSuccess = mNoiseSuppressor != null
                    && mNoiseSuppressor.setEnabled(true) == AudioEffect.SUCCESS;
        }
        return true;
    }

    public boolean start() {
        // Needs a prepared record and no running thread, so a second start returns false.
        if (audioRecord == null || mThread != null) {
            return false;
        }
        try {
            // An output is opened only when recording; otherwise frames reach just the packetizer
            // and no pipe is made.
            if (mRecord) {
                mRecordStream = new ParcelFileDescriptor.AutoCloseOutputStream(openOutput());
            }
            audioRecord.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + e);
            return false;
        }
        mThread = new Thread(this);
        mThread.start();
        return true;
    }

    @Override
    public void run() {
        short[] pcm = new short[FRAME_SAMPLES];
        byte[] frame = new byte[FRAME_SAMPLES];
        while (!Thread.interrupted()) {
            // Blocks until up to 160 samples are read; zero or a negative error code, as after
            // stop, ends the loop.
            int read = audioRecord.read(pcm, 0, FRAME_SAMPLES);
            if (read <= 0) {
                break;
            }
            // A-law keeps one byte per sample, so read samples give read bytes: 160 samples become
            // 160 bytes.
            mG711.encode(pcm, 0, read, frame);
            if (mAudioPacketizer != null) {
                mAudioPacketizer.packPackets(frame, 0, read);
            }
            if (mRecordStream != null) {
                try {
                    mRecordStream.write(frame, 0, read);
                } catch (IOException e) {
                    // A failed file write stops the saving, but packets keep going to the
                    // packetizer.
                    mRecordStream = null;
                }
            }
        }
    }

    public void destroy() {
        // stopping the record first ends a read that blocks the capture thread
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        // The thread is interrupted and given up to one second to end before the record it reads
        // from is released.
        if (mThread != null) {
            mThread.interrupt();
            try {
                mThread.join(1000);
            } catch (InterruptedException ignore) {
            }
            mThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (mEchoCanceler != null) {
            mEchoCanceler.release();
            mEchoCanceler = null;
        }
        if (mNoiseSuppressor != null) {
            mNoiseSuppressor.release();
            mNoiseSuppressor = null;
        }
        // The stream reference is dropped, and closeOutput closes the file descriptor under it.
        mRecordStream = null;
        closeOutput();
    }

    /**
     * Whether the device offers an echo canceller; prepare sets it even when AEC is off.
     */
    public boolean getisAcousticEchoCancelerAvailable() {
        return isAcousticEchoCancelerAvailable;
    }

    /**
     * True only if AEC was asked for, the effect was created and enabling it returned SUCCESS.
     */
    public boolean getisAcousticEchoCancelerSuccess() {
        return isAcousticEchoCancelerSuccess;
    }

    public boolean getisNoiseSuppressorAvailable() {
        return isNoiseSuppressorAvailable;
    }

    public boolean getisNoiseSuppressorSuccess() {
        return isNoiseSuppressorSuccess;
    }
}
