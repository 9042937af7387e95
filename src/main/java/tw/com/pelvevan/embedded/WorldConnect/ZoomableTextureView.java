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
 * pans the zoomed picture; the picture always covers the whole view.
 */
public class ZoomableTextureView extends TextureView {

    private float minScaleX = 1f, maxScaleX = 4f, minScaleY = 1f, maxScaleY = 4f;
    private float mScaleX = 1f, mScaleY = 1f, mTransX, mTransY;
    private int mWidth, mHeight;
    private PointF mLast = new PointF();
    private ScaleGestureDetector mScaleDetector;

    public ZoomableTextureView(Context context) {
        this(context, null);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZoomableTextureView);
            minScaleX = a.getFloat(R.styleable.ZoomableTextureView_minScaleX, minScaleX);
            maxScaleX = a.getFloat(R.styleable.ZoomableTextureView_maxScaleX, maxScaleX);
            minScaleY = a.getFloat(R.styleable.ZoomableTextureView_minScaleY, minScaleY);
            maxScaleY = a.getFloat(R.styleable.ZoomableTextureView_maxScaleY, maxScaleY);
            a.recycle();
        }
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
                applyTransform();
                return true;
            }
        });
    }

    /**
     * A new picture of the device with this xmpp id fills a surface of width x height: it starts
     * at the smallest scale, unpanned.
     */
    public void setDeviceData(String xmpp, int width, int height) {
        mWidth = width;
        mHeight = height;
        mScaleX = minScaleX;
        mScaleY = minScaleY;
        mTransX = 0;
        mTransY = 0;
        applyTransform();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mTransX += event.getX() - mLast.x;
                    mTransY += event.getY() - mLast.y;
                    applyTransform();
                }
                mLast.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    private void applyTransform() {
        // Keeps the scaled picture over the whole surface: no gap at any edge.
        mTransX = Math.min(0, Math.max(mTransX, mWidth - mWidth * mScaleX));
        mTransY = Math.min(0, Math.max(mTransY, mHeight - mHeight * mScaleY));
        Matrix matrix = new Matrix();
        matrix.setScale(mScaleX, mScaleY);
        matrix.postTranslate(mTransX, mTransY);
        setTransform(matrix);
    }
}
