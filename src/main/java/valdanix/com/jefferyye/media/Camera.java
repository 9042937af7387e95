/*
 * Opens the camera with a 640x480 preview and an H.264 MediaCodec encoder that is fed through byte
 * buffers. start opens the MediaSource output, starts the encoder and a thread that copies encoded
 * output into that output, then registers the preview callback. Each preview frame is converted
 * from NV21 to NV12 in place and queued to the encoder on the callback thread. Camera frames and
 * encoder output therefore move on separate threads, tied together by isEncoding. getMP4Config
 * runs a separate encoder on blank frames to learn the SPS and PPS, and takePicture captures a
 * JPEG through the same camera.
 */
package valdanix.com.jefferyye.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import valdanix.net.majorkernelpanic.streaming.mp4.MP4Config;

/**
 * Camera preview shown on the SurfaceView and encoded by MediaCodec into an H.264 Annex B stream
 * (start code before each NAL unit, SPS and PPS in band), which the H.264 packetizers read; also
 * takes still pictures.
 */
public class Camera extends MediaSource implements android.hardware.Camera.PreviewCallback, Runnable {
    private static final String TAG = "Camera";
    /**
     * The preview and the encoder share this size, so one preview frame fills one encoder frame:
     * 640 x 480 x 3 / 2 = 460800 bytes of YUV 4:2:0.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    /**
     * 15 frames per second at 500000 bits per second.
     */
    private static final int FRAME_RATE = 15;
    private static final int BIT_RATE = 500000;
    private static final long TIMEOUT_US = 10000;

    private SurfaceView mSurfaceView;
    private String mFlashMode;
    private android.hardware.Camera mCamera;
    private MediaCodec mEncoder;
    private OutputStream mOutput;
    private Thread mThread;
    /**
     * Set by start and cleared by destroy, and read by both the preview callback and the output
     * thread, hence volatile.
     */
    private volatile boolean isEncoding = false;

    public Camera(Context context, SurfaceView preview) {
        mSurfaceView = preview;
    }

    public void setSurfaceView(SurfaceView preview) {
        mSurfaceView = preview;
    }

    public void setFlashMode(String flashMode) {
        mFlashMode = flashMode;
    }

    /**
     * The semi-planar color format is Y followed by interleaved U,V. The encoder has no input
     * surface, so frames arrive as byte buffers. KEY_I_FRAME_INTERVAL 1 asks for a key frame every
     * second, and configure errors are thrown to the caller.
     */
    private MediaCodec createEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder;
    }

    /**
     * Encodes blank frames until the encoder reports its SPS and PPS.
     */
    public MP4Config getMP4Config() throws IOException {
        // A separate encoder, so the one used for streaming is not touched.
        MediaCodec encoder = createEncoder();
        MediaFormat format = null;
        try {
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The loop ends at the first format change or after 3 s.
            long deadline = System.currentTimeMillis() + 3000;
            while (format == null && System.currentTimeMillis() < deadline) {
                int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    ByteBuffer buffer = encoder.getInputBuffer(in);
                    // Each input is a zeroed 460800-byte frame, cut to the buffer capacity if that
                    // is smaller; timestamps are in microseconds.
                    int size = Math.min(buffer.capacity(), WIDTH * HEIGHT * 3 / 2);
                    buffer.clear();
                    buffer.put(new byte[size]);
                    encoder.queueInputBuffer(in, 0, size, System.nanoTime() / 1000, 0);
                }
                int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = encoder.getOutputFormat();
                } else if (out >= 0) {
                    // Encoded blank frames are thrown away; only the output format is wanted here.
                    encoder.releaseOutputBuffer(out, false);
                }
            }
        } finally {
            // Stopped and released even when the loop throws.
            encoder.stop();
            encoder.release();
        }
        // For an AVC encoder csd-0 holds the SPS and csd-1 the PPS, and both must be present.
        if (format == null || !format.containsKey("csd-0") || !format.containsKey("csd-1")) {
            throw new IOException("The encoder gave no SPS and PPS");
        }
        return new MP4Config(parameterSet(format.getByteBuffer("csd-0")),
                parameterSet(format.getByteBuffer("csd-1")));
    }

    /** Base64 of a parameter set without its start code */
    private static String parameterSet(ByteBuffer csd) {
        // For example, 00 00 00 01 67 ... skips the three zeros and the 01 and keeps the bytes
        // from 67 on.
        byte[] data = new byte[csd.remaining()];
        csd.get(data);
        int start = 0;
        while (start < data.length && data[start] == 0) start++;
        if (start < data.length && data[start] == 1) start++;
        return Base64.encodeToString(Arrays.copyOfRange(data, start, data.length), Base64.NO_WRAP);
    }

    private boolean openCamera() {
        // An open camera is reused, so takePicture after prepare shares it.
        if (mCamera != null) {
            return true;
        }
        try {
            // Opens the first back-facing camera; a failure anywhere below releases it and returns
            // false.
            mCamera = android.hardware.Camera.open();
            android.hardware.Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(WIDTH, HEIGHT);
            // The flash mode is set only if the camera lists it; otherwise the camera's own mode
            // stays.
            if (mFlashMode != null && parameters.getSupportedFlashModes() != null
                    && parameters.getSupportedFlashModes().contains(mFlashMode)) {
                parameters.setFlashMode(mFlashMode);
            }
            mCamera.setParameters(parameters);
            // Without a SurfaceView the preview has no display.
            if (mSurfaceView != null) {
                mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "open camera failed: " + e);
            releaseCamera();
            return false;
        }
    }

    public boolean prepare() {
        // The camera is opened before the encoder is created, and start needs both.
        if (!openCamera()) {
            return false;
        }
        try {
            mEncoder = createEncoder();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "no H.264 encoder: " + e);
            return false;
        }
    }

    public boolean start() {
        // Needs prepare and refuses a second start while encoding.
        if (mCamera == null || mEncoder == null || isEncoding) {
            return false;
        }
        try {
            // A new pipe or the save file each time; the packetizers read the other end through
            // getInputStream.
            mOutput = new ParcelFileDescriptor.AutoCloseOutputStream(openOutput());
            mEncoder.start();
            // Set before the thread starts and before the preview callback is registered, so the
            // loop runs and the first frames are queued.
            isEncoding = true;
            mThread = new Thread(this);
            mThread.start();
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "start failed: " + e);
            isEncoding = false;
            return false;
        }
    }

    /**
     * A preview frame (NV21) goes to the encoder as NV12: the chroma bytes swap places.
     */
    @Override
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
        if (!isEncoding) {
            return;
        }
        try {
            // A timeout of 0 does not wait: when no input buffer is free the frame is dropped.
            int in = mEncoder.dequeueInputBuffer(0);
            if (in < 0) {
                return;
            }
            int luma = WIDTH * HEIGHT;
            // From byte 307200 on, each V,U pair becomes U,V, swapping NV21's interleaved chroma
            // into NV12 order; the luma is left as it is.
            for (int i = luma; i + 1 < data.length; i += 2) {
                byte v = data[i];
                data[i] = data[i + 1];
                data[i + 1] = v;
            }
            ByteBuffer buffer = mEncoder.getInputBuffer(in);
            // Cut to the buffer capacity if the frame is larger.
            int size = Math.min(buffer.capacity(), data.length);
            buffer.clear();
            buffer.put(data, 0, size);
            // Presentation time in microseconds from the monotonic clock.
            mEncoder.queueInputBuffer(in, 0, size, System.nanoTime() / 1000, 0);
        } catch (IllegalStateException e) {
            // Thrown when the encoder is stopped between the flag check and the call; the frame is
            // then dropped.
            Log.e(TAG, "encode failed: " + e);
        }
    }

    /** writes the encoder's output into the stream */
    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] data = new byte[0];
        try {
            while (isEncoding) {
                int out = mEncoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // Negative codes, such as a timeout or a format change, write nothing. SPS and PPS
                // arrive as ordinary codec-config output buffers and are written like frames.
                if (out < 0) {
                    continue;
                }
                // The scratch array only grows, to the size of the largest output so far.
                if (data.length < info.size) {
                    data = new byte[info.size];
                }
                ByteBuffer buffer = mEncoder.getOutputBuffer(out);
                buffer.position(info.offset);
                buffer.get(data, 0, info.size);
                // The buffer goes back to the encoder before the write, which may block on a full
                // pipe.
                mEncoder.releaseOutputBuffer(out, false);
                mOutput.write(data, 0, info.size);
            }
        } catch (Exception e) {
            // Any failure, such as a write to a closed output, ends the thread.
            Log.e(TAG, "stream ended: " + e);
        }
    }

    public boolean takePicture(final TakePictureInterface listener) {
        if (!openCamera()) {
            return false;
        }
        try {
            // takePicture needs a running preview.
            mCamera.startPreview();
            mCamera.takePicture(null, null, new android.hardware.Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
                    // Gets the JPEG bytes from the third callback of takePicture.
                    listener.onPictureTaken(data);
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG, "takePicture failed: " + e);
            return false;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is removed first so that no frame is delivered while the camera is
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void destroy() {
        // The camera goes first so no more frames are queued. Clearing the flag lets the output
        // loop end within one 10 ms dequeue, and the thread then gets up to one second before the
        // encoder is stopped.
        releaseCamera();
        isEncoding = false;
        if (mThread != null) {
            try {
                mThread.join(1000);
            } catch (InterruptedException ignore) {
            }
            mThread = null;
        }
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException ignore) {
                // never started
            }
            mEncoder.release();
            mEncoder = null;
        }
        // Closes the pipe or file the output thread wrote to.
        closeOutput();
    }
}
