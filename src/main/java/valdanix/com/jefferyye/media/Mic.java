/*
 * Captures the microphone through MediaRecorder, which writes an AMR-NB stream straight into the
 * MediaSource output, a pipe or the save file, opened in prepare. start begins recording, and
 * destroy stops it and closes the output.
 */
package valdanix.com.jefferyye.media;

import android.media.MediaRecorder;
import android.util.Log;

/**
 * Microphone capture encoded by MediaRecorder as an AMR-NB stream ("#!AMR\n" then frames), which
 * the AMR-NB packetizers read.
 */
public class Mic extends MediaSource {
    private static final String TAG = "Mic";
    private static final int SAMPLING_RATE = 8000;

    private MediaRecorder mRecorder;

    public int getSamplingRate() {
        return SAMPLING_RATE;
    }

    public boolean prepare() {
        try {
            // MediaRecorder requires this order: source, output format and encoder first, then the
            // output file and prepare.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setAudioSamplingRate(SAMPLING_RATE);
            mRecorder.setOutputFile(openOutput().getFileDescriptor());
            mRecorder.prepare();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "prepare failed: " + e);
            // destroy releases the recorder and closes the output opened above.
            destroy();
            return false;
        }
    }

    public boolean start() {
        try {
            // Without a successful prepare mRecorder is null; the exception is caught and false is
            // returned.
            mRecorder.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + e);
            return false;
        }
    }

    public void destroy() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception ignore) {
                // never started
            }
            mRecorder.release();
            mRecorder = null;
        }
        closeOutput();
    }
}
