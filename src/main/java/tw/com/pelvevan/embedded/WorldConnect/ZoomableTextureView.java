package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * The video picture of a call or monitor. Two fingers zoom it between the scales of its
 * minScaleX/maxScaleX and minScaleY/maxScaleY attributes (1 and 4 when not given), one finger
 * pans the zoomed picture.
 */
public class ZoomableTextureView extends TextureView {

    private Zoom mZoom;

    public ZoomableTextureView(Context context) {
        this(context, null);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZoomableTextureView);
        mZoom = new Zoom(context,
                a.getFloat(R.styleable.ZoomableTextureView_minScaleX, 1f),
                a.getFloat(R.styleable.ZoomableTextureView_maxScaleX, 4f),
                a.getFloat(R.styleable.ZoomableTextureView_minScaleY, 1f),
                a.getFloat(R.styleable.ZoomableTextureView_maxScaleY, 4f),
                new Runnable() {
                    @Override
                    public void run() {
                        setTransform(mZoom.matrix());
                    }
                });
        a.recycle();
    }

    /**
     * A new picture of the device with this xmpp id fills a surface of width x height: it starts
     * at the smallest scale, unpanned.
     */
    public void setDeviceData(String xmpp, int width, int height) {
        mZoom.reset(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mZoom.onTouchEvent(event);
    }

    /**
     * Pinch zoom around the fingers and one-finger pan of a view's content, each axis kept between
     * its scales and the content kept over the whole view. TouchImageView zooms with it too.
     */
    static class Zoom {
        private final float minScaleX, maxScaleX, minScaleY, maxScaleY;
        private float mScaleX, mScaleY, mTransX, mTransY;
        private int mWidth, mHeight;
        private final PointF mLast = new PointF();
        private final ScaleGestureDetector mScaleDetector;
        private final Runnable mOnChange;

        Zoom(Context context, float minX, float maxX, float minY, float maxY, Runnable onChange) {
            minScaleX = minX;
            maxScaleX = maxX;
            minScaleY = minY;
            maxScaleY = maxY;
            mScaleX = minX;
            mScaleY = minY;
            mOnChange = onChange;
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scaleX = Math.max(minScaleX, Math.min(mScaleX * detector.getScaleFactor(), maxScaleX));
                    float scaleY = Math.max(minScaleY, Math.min(mScaleY * detector.getScaleFactor(), maxScaleY));
                    // The point under the fingers stays where it is.
                    mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * scaleX / mScaleX;
                    mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * scaleY / mScaleY;
                    mScaleX = scaleX;
                    mScaleY = scaleY;
                    apply();
                    return true;
                }
            });
        }

        void reset(int width, int height) {
            mWidth = width;
            mHeight = height;
            mScaleX = minScaleX;
            mScaleY = minScaleY;
            mTransX = 0;
            mTransY = 0;
            apply();
        }

        boolean onTouchEvent(MotionEvent event) {
            mScaleDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && !mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                mTransX += event.getX() - mLast.x;
                mTransY += event.getY() - mLast.y;
                apply();
            }
            int i = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            mLast.set(event.getX(i), event.getY(i));
            return true;
        }

        Matrix matrix() {
            Matrix matrix = new Matrix();
            matrix.setScale(mScaleX, mScaleY);
            matrix.postTranslate(mTransX, mTransY);
            return matrix;
        }

        private void apply() {
            // No gap at any edge: a picture at scale s may move by at most (s - 1) x its size.
            mTransX = Math.min(0, Math.max(mTransX, mWidth - mWidth * mScaleX));
            mTransY = Math.min(0, Math.max(mTransY, mHeight - mHeight * mScaleY));
            mOnChange.run();
        }
    }
}
