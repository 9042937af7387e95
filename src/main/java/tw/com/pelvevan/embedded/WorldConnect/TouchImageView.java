/*
 * Pinch-zooms and pans a picture by reusing ZoomableTextureView.Zoom: every touch goes to the
 * Zoom, and each change it makes runs the callback. The callback rebuilds the image matrix as the
 * drawable fitted and centred in the view, with the Zoom's scale and shift on top. A size change
 * resets the Zoom to the new width and height at 1x.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose picture, fitted into the view, zooms with two fingers (1x to 4x) and pans
 * with one.
 */
public class TouchImageView extends ImageView {

    private ZoomableTextureView.Zoom mZoom;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView applies setImageMatrix only in MATRIX mode; other scale types compute their
        // own matrix.
        setScaleType(ScaleType.MATRIX);
        mZoom = new ZoomableTextureView.Zoom(context, 1f, 4f, 1f, 4f, new Runnable() {
            @Override
            public void run() {
                Matrix matrix = new Matrix();
                Drawable d = getDrawable();
                if (d != null) {
                    matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                            new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
                }
                // postConcat applies the zoom after the fit, so a 2x zoom scales the fitted
                // picture, not the raw bitmap.
                matrix.postConcat(mZoom.matrix());
                setImageMatrix(matrix);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mZoom.reset(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mZoom.onTouchEvent(event);
    }
}
