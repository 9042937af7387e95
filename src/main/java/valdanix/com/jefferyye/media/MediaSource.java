package valdanix.com.jefferyye.media;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A capture source whose encoded stream the RTP packetizers read. The stream goes through a pipe,
 * or, when recording, into the file at the save path, which the packetizers then read from
 * (getInputStream(position) reopens it where they stopped, while it grows).
 */
public abstract class MediaSource {
    protected boolean mRecord = false;
    protected String mSavePath;
    /** read end of the pipe when not recording */
    private ParcelFileDescriptor mPipeInput;
    /** what the encoder writes to: the pipe's write end or the save file */
    private ParcelFileDescriptor mOutput;

    public void setRecord(boolean record) {
        mRecord = record;
    }

    public void setSavePath(String path) {
        mSavePath = path;
    }

    /**
     * Where the encoder writes: a new pipe, or the file at the save path when recording.
     */
    protected ParcelFileDescriptor openOutput() throws IOException {
        closeOutput();
        if (mRecord) {
            mOutput = ParcelFileDescriptor.open(new File(mSavePath), ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        } else {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            mPipeInput = pipe[0];
            mOutput = pipe[1];
        }
        return mOutput;
    }

    protected void closeOutput() {
        try {
            if (mOutput != null) mOutput.close();
            if (mPipeInput != null) mPipeInput.close();
        } catch (IOException ignore) {
        }
        mOutput = null;
        mPipeInput = null;
    }

    public InputStream getInputStream() {
        return getInputStream(0);
    }

    /**
     * The stream from the given byte on; null when there is none. A pipe can only be read once,
     * from its start.
     */
    public InputStream getInputStream(long position) {
        try {
            if (mRecord) {
                FileInputStream in = new FileInputStream(mSavePath);
                in.skip(position);
                return in;
            }
            if (mPipeInput != null && position == 0) {
                return new FileInputStream(mPipeInput.getFileDescriptor());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
