package valdanix.com.jefferyye.codec;

import java.nio.ByteBuffer;

public interface DecoderListener {
    /**
     * Fills the decoder's input buffer from its position 0 on; returns the sample's time, or -1
     * when there is nothing to decode yet.
     */
    long onQueueBuffer(ByteBuffer buffer);

    void onFormatChanged();

    void onError(int errorCode);

    void onStop();
}
