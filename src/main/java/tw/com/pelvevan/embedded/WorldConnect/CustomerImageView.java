/*
 * An ImageView that fits its drawable to the view's height, centres it horizontally, and lets the
 * user pan with one finger and pinch-zoom with two. Measuring sizes the view from the drawable's
 * intrinsic size and the measure spec, and each layout pass rebuilds displayMatrix from the height
 * ratio, which becomes the minimum scale. The touch listener hands every event to a
 * ScaleGestureDetector first, whose listener scales displayMatrix about the pinch focus, and then
 * translates that same matrix for drags. Offsets are clamped against the right and bottom extents.
 * The mode, saveScale, minScale and extent fields are shared by measuring, layout, the touch
 * listener and the scale listener.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class CustomerImageView extends ImageView {
	private final String TAG = "CustomerImageview";
	/**
	 * When true, enables most of the Log.e tracing in measuring, layout, touch and scale handling.
	 */
	boolean Debug = false;
	private Context context;
    private ScaleGestureDetector mScaleDetector;

	/**
	 * Scratch buffer for displayMatrix values, allocated by the touch listener's constructor and
	 * reused by onTouch and onScale. recomputeImgMatrix uses its own local array of the same name.
	 */
	private float[] m;
	private float maxScale = 5f;
	/**
	 * Replaced by the fitted height scale on each layout, so pinching out stops at the fitted
	 * size.
	 */
	private float minScale = 1f;
	/**
	 * Current X scale; onTouch reloads it from displayMatrix after the detector runs, and onScale
	 * multiplies it by the gesture factor.
	 */
	private float saveScale = 1f;
	
	/**
	 * Scaled image extents in pixels, used to clamp translation; at or below minScale, right is
	 * the fitted width and bottom is the view height.
	 */
	private float bottom;
	private float right;
	
	private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * NONE after measuring, DRAG after the first finger goes down, ZOOM once a second finger or a
     * scale gesture starts.
     */
    private int mode = NONE;
    
    /**
     * The one matrix given to setImageMatrix; both gestures change it in place, so every pan and
     * zoom builds on the last.
     */
    Matrix displayMatrix = new Matrix();
    
    /**
     * Previous touch point that each move's delta is measured from.
     */
    private PointF last = new PointF();
    private PointF start = new PointF();
    
    float deltaX;
    float deltaY;
    
    int imageWidth;
    int imageHeight;
    int viewWidth;
    int viewHeight;
	
    /**
     * Drawable width after fitting to the view height, e.g. an 800x600 image in a 450-pixel-high
     * view gives scale 0.75 and width 600.
     */
    int imagewidthafterscale;
    
    
	/**
	 * Every constructor stores the context before init, because the touch listener needs it to
	 * build its ScaleGestureDetector.
	 */
	public CustomerImageView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public CustomerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public CustomerImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}
	
	public CustomerImageView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		init();
	}
	
	/**
	 * Each layout rebuilds the fitted matrix, dropping any current zoom and pan, except in NONE
	 * mode when the fitted scale has reached maxScale.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();

    }
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		return super.setFrame(l, t, r, b);
	}
	
	private void init() {
		// MATRIX scale type is required for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		// The listener's constructor creates the scale detector and the m buffer, so both exist
		// only after init.
		setOnTouchListener(new ZoomOnTouchListeners());
	}
	
	/**
	 * With no drawable or a zero intrinsic size the view measures 0x0. Otherwise each axis is
	 * sized by setViewSize and stored in viewWidth and viewHeight for recomputeImgMatrix. Mode is
	 * reset to NONE so the following layout takes the NONE branch.
	 */
	@Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		
		if(drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
			setMeasuredDimension(0, 0);
		} else {
			int imageWidth = drawable.getIntrinsicWidth();
			int imageHeight = drawable.getIntrinsicHeight();
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);   
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			
			viewWidth = setViewSize(widthMode, widthSize, imageWidth);
			viewHeight = setViewSize(heightMode, heightSize, imageHeight);

			setMeasuredDimension(viewWidth, viewHeight);
			mode = NONE;
		}
	}
	
	/**
	 * EXACTLY takes the spec size, AT_MOST caps the image size at the spec (an 800-pixel image
	 * with AT_MOST 600 gives 600), and UNSPECIFIED uses the image size.
	 */
	private int setViewSize(int mode, int size, int imageSize) {
		int viewSize;
		
		switch(mode) {
		case MeasureSpec.EXACTLY:
			viewSize = size;
			break;
		case MeasureSpec.AT_MOST:
			viewSize = Math.min(imageSize, size);
			break;
		case MeasureSpec.UNSPECIFIED:
			viewSize = imageSize;
			break;
		default:
			viewSize = size;
			break;
		}
		
		return viewSize;
	}
	
    /**
     * Scales only by the height ratio, so the scaled width can be wider or narrower than the view.
     * It then centres horizontally with translation = (viewWidth - scaled width) / 2, e.g.
     * viewWidth 480 and scaled width 600 give -60, leaving 60 pixels beyond each side.
     */
    private void recomputeImgMatrix() {
        Matrix matrix;
        float[] m = new float[9];	               
        Drawable d = getDrawable();

        if (d == null) {
            return;
        }

        imageWidth = d.getIntrinsicWidth();
        imageHeight = d.getIntrinsicHeight();
        
        // E.g. viewHeight 450 and imageHeight 600 give 0.75.
        float scaleRate = (float)viewHeight / imageHeight;
        
        imagewidthafterscale = (int)(imageWidth * scaleRate);
        if(Debug) {
        	Log.e(TAG, "imagewidth = " + imageWidth);
        	Log.e(TAG, "imagewidth after scale = " + (int)(imageWidth * scaleRate));
        	Log.e(TAG, "viewWidth = " + viewWidth);
        	Log.e(TAG, "mode = " + mode);
        }
        
        // postScale starts from a fresh identity matrix. In NONE mode this only
        // happens while the fitted scale stays below maxScale.
        matrix = new Matrix();
        matrix.getValues(m);
        
        if(mode == NONE) {
            if(m[Matrix.MSCALE_X] * scaleRate < maxScale) {
	           	float translation = (viewWidth - (imageWidth * scaleRate))/2;
	           	
	        	matrix.postScale(scaleRate, scaleRate);
	        	matrix.postTranslate(translation, 0);
	        	// The fitted scale becomes both the current scale and the floor that onScale
	        	// clamps to.
	        	saveScale = scaleRate;
	        	minScale = scaleRate;
	        	displayMatrix.set(matrix);
	            setImageMatrix(displayMatrix);  
            }
        } else {
        	float translation = (viewWidth - (imageWidth * scaleRate))/2;
        	
        	matrix.postScale(scaleRate, scaleRate);
        	matrix.postTranslate(translation, 0);
        	saveScale = scaleRate;
        	minScale = scaleRate;
        	displayMatrix.set(matrix);
            setImageMatrix(displayMatrix);  
        }
    }
    
    private class ZoomOnTouchListeners implements OnTouchListener {
    	public ZoomOnTouchListeners() {
            m = new float[9];
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		}

		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			
			// The detector runs first, so any scale applied by ScaleListener is already in
			// displayMatrix when its values are read below.
			mScaleDetector.onTouchEvent(event);
			
			displayMatrix.getValues(m);
			float x = m[Matrix.MTRANS_X];
			float y = m[Matrix.MTRANS_Y];
			saveScale = m[Matrix.MSCALE_X];
			PointF curr = new PointF(event.getX(), event.getY());
			
			// Above the fitted scale the extents are the full scaled image; otherwise the fitted
			// width and view height.
			if(saveScale > minScale) {
				right = (imageWidth * saveScale);
				bottom = (imageHeight * saveScale);
			} else {
				right = (imagewidthafterscale);
				bottom = (getHeight());
			}
			
			if(Debug) {
				Log.e("00000", "onTouch x = " + x);
				Log.e("00000", "onTouch y = " + y);
				Log.e("00000", "onTouch matrix = " + displayMatrix);
				Log.e("00000", "onTouch curr = " + curr);
				Log.e("00000", "onTouch last = " + last);
				Log.e("00000", "onTouch saveScale = " + saveScale);
				Log.e("00000", "onTouch minScale = " + minScale);
			}
			
			boolean drag = false;
			switch(event.getActionMasked()) {
				// A new gesture restarts from this point in DRAG mode, which is the only way back
				// to panning after a pointer lifts.
				case MotionEvent.ACTION_DOWN:
					last.set(event.getX(), event.getY());
					start.set(last);
					mode = DRAG;
					if(Debug) {
						Log.e("00000", "Action_down last = " + last);
					}
					break;
				
				case MotionEvent.ACTION_MOVE:
					// Zoomed-in case: both axes may move.
					if(mode == ZOOM && saveScale > minScale || mode == DRAG && saveScale > minScale) {
						deltaX = curr.x - last.x;
						deltaY = curr.y - last.y;
						
						if(Debug) {
							Log.e("00000", "last.X = " + last.x);
							Log.e("00000", "last.Y = " + last.y);
							Log.e("00000", "curr.X = " + curr.x);
							Log.e("00000", "curr.Y = " + curr.y);
							Log.e("00000", "deltaX = " + deltaX);
							Log.e("00000", "deltaY = " + deltaY);
							Log.e("00000", "bottom = " + bottom);
							Log.e("00000", "right = " + right);
						}
						
						// Keeps the image's top edge at or above 0 and its bottom edge at or below
						// the view's bottom, e.g. y = -100 with deltaY = 150 is cut to 100 so the
						// top lands at 0.
						if(deltaY + y > 0) {
							deltaY = -y;
						} else if(deltaY + y + (-getHeight()) < -bottom) {
							deltaY = -y + getHeight() - bottom;
						}
							
						// Same rule horizontally with right as the image width.
						if(deltaX + x > 0) {
							deltaX = -x; 
						} else if(deltaX + x + (-getWidth()) < -right){
							deltaX = -x + getWidth() - right;
						}
						
						if(Debug) {
							Log.e("00000", "deltaX after= " + deltaX);
							Log.e("00000", "deltaY after= " + deltaY);
						}
						
						// Moves under 50 pixels are skipped without updating last, so small
						// motions add up until they pass the threshold.
						double disatance = Math.sqrt(Math.pow(deltaX, 2) + Math.pow((double)deltaY, 2));
						if(disatance > 50) {
							if(saveScale > minScale) { //vertical pan, horizontal pan
								displayMatrix.postTranslate(deltaX, deltaY);
							} else { //horizontal pan is only available
								displayMatrix.postTranslate(deltaX, 0);
							}
							
							last.set(curr.x, curr.y);
							drag = true;
						}
					} else if(saveScale == 1 || minScale == saveScale) {
						//horizontal pan only, vertical offset is reset to the top
						deltaX = curr.x - last.x;
						deltaY = -m[Matrix.MTRANS_Y];
						
						if(Debug) {
							Log.e("11111", "last.X = " + last.x);
							Log.e("11111", "last.Y = " + last.y);
							Log.e("11111", "curr.X = " + curr.x);
							Log.e("11111", "curr.Y = " + curr.y);
							Log.e("11111", "deltaX = " + deltaX);
							Log.e("11111", "deltaY = " + deltaY);
							Log.e("11111", "bottom = " + bottom);
							Log.e("11111", "right = " + right);
							Log.e("11111", "saveScale = " + saveScale);
							Log.e("11111", "minScale = " + minScale);
						}
							
						// E.g. right 600 in a 480-wide view allows x from -120 to 0.
						if(deltaX + x > 0) {
							deltaX = -x; 
						} else if(deltaX + x + (-getWidth()) < -right){
							deltaX = -x + getWidth() - right;
						}
						
						if(Debug) {
							Log.e("11111", "deltaX after= " + deltaX);
							Log.e("11111", "deltaY after= " + deltaY);
						}

						displayMatrix.postTranslate(deltaX, deltaY);
						last.set(curr.x, curr.y);
						drag = true;
					}
					
					break;
				
				// A second finger switches to ZOOM; last is reset to the first pointer's position.
				case MotionEvent.ACTION_POINTER_DOWN: //multitouch
					last.set(event.getX(), event.getY());
					start.set(last);
					mode = ZOOM;
					if(Debug) {
						Log.e("00000", "Action_pointer_down last = " + last);
					}
					break;
					
				case MotionEvent.ACTION_UP:
					break;
				
				case MotionEvent.ACTION_POINTER_UP:
					// last moves to the pointer that stays down so there is no jump. With mode
					// NONE, a zoomed image will not pan again until the next ACTION_DOWN.
					mode = NONE;
					last.set(event.getX(event.getActionIndex() == 0 ? 1 : 0), event.getY(event.getActionIndex() == 0 ? 1 : 0));
					break;
			}
			
			
			if(Debug) {
				Log.e("00000", "onTouch setTransform matrix = " + displayMatrix);
				Log.e("00000", "onTouch dragged = " + drag);
				Log.e("00000", "onTouch mode = " + mode);
			}
			
			// The matrix is pushed to the view only while zooming or after a move actually
			// translated it.
			if(mode == ZOOM || drag) {
				Log.e("22222", "onTouch set Matrix = " + displayMatrix);
				setImageMatrix(displayMatrix);
			}
			// Consumes every event so that move and pointer events keep arriving.
			return true;
			
		}
		
		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	        
			@Override
	        public boolean onScaleBegin(ScaleGestureDetector detector) {
	        	if(Debug) {
	        		Log.e(TAG, "onScaleBegin");
	        	}
				mode = ZOOM;
				return true;
	        }
			
	        @Override
	        public boolean onScale(ScaleGestureDetector detector) {
	            // The factor is clamped so that the resulting scale stays in minScale..maxScale,
	            // e.g. saveScale 4 with factor 1.5 would give 6, so saveScale becomes 5 and the
	            // factor 1.25.
	            float mScaleFactor = detector.getScaleFactor();
	            float[] temp = new float[9];
	            displayMatrix.getValues(temp);
	            float origScale = saveScale;
	            saveScale *= mScaleFactor;
	            if (saveScale > maxScale) {
	                saveScale = maxScale;
	                mScaleFactor = maxScale / origScale;
	            }
	            if(saveScale < minScale) {
	            	saveScale = minScale;
	            	mScaleFactor = minScale / origScale;
	            }
	            
	            if(Debug) {
		            Log.e(TAG, "onScale saveScale = " + saveScale);
		            Log.e(TAG, "onScale origScale = " + origScale);
		            Log.e(TAG, "onScale maxScale = " + maxScale);
		            Log.e(TAG, "onScale minScale = " + minScale);
		            Log.e(TAG, "onScale mScaleFactor = " + mScaleFactor);
	            }
	            
	            // Extents use the new scale, truncated to whole pixels.
	            if(saveScale > minScale) {
	            	right = (int)(imageWidth * saveScale);
	            	bottom = (int)(imageHeight * saveScale);
	            } else {
	            	right = (imagewidthafterscale);
	            	bottom = (getHeight());
	            }
	            
	            if(Debug) {
	            	Log.e("33333", "display matrix 1 before scale operation = " + displayMatrix);
	            }
	            if(getWidth() < 0 && getHeight() < 0) {
	            	displayMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY()); 
	            	displayMatrix.getValues(m);
		            float x = m[Matrix.MTRANS_X];
		            float y = m[Matrix.MTRANS_Y];
		            if (mScaleFactor < 1) {
		                if (x < -right) 
		                {
		                    displayMatrix.postTranslate(-(x + right), 0);
		                }
		                else if (x > 0) 
		                {
		                    displayMatrix.postTranslate(-x, 0);
		                }
		                if (y < -bottom)
		                {
		                    displayMatrix.postTranslate(0, -(y + bottom));
		                }
		                else if (y > 0) 
		                {
		                    displayMatrix.postTranslate(0, -y);
		                }
		            }
	            } else {
            		// Scales about the gesture's focus point, which can shift the image off its
            		// edges.
            		displayMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            		
	            	if(Debug) {
	            		Log.e("33333", "display matrix 2 before scale operation = " + displayMatrix);
	            	}
	            	
	            	// Only on shrinking, the edges are pulled back in with the same bottom and
	            	// right rules as dragging, so no gap opens inside the view.
	            	if(mScaleFactor < 1) {
	            		displayMatrix.getValues(m);
	            		float x = m[Matrix.MTRANS_X];
	            		float y = m[Matrix.MTRANS_Y];
	            		
	            		if(Debug) {
				            Log.e(TAG, "onScale x = " + x);
				            Log.e(TAG, "onScale y = " + y);
				            Log.e(TAG, "onScale right = " + right);
				            Log.e(TAG, "onScale bottom = " + bottom);
	            		}
	            		
	            		//vertical
	            		if(-getHeight() + y < -bottom) {
	            			displayMatrix.postTranslate(0, (-y + getHeight() - bottom));
	            		} else if(y > 0) {
	            			displayMatrix.postTranslate(0, -y);
	            		}
	            		
	            		//horizontal
	            		if(-getWidth() + x < -right) {
	            			displayMatrix.postTranslate(-x + getWidth() - right, 0);
	            		} else if(x > 0) {
	            			displayMatrix.postTranslate(-x, 0);
	            		}
	            	}
            	}
	            
	            if(Debug) {
	            	Log.e("33333", "display matrix 3 before scale operation = " + displayMatrix);
	            }
	            
	            // at the minimum scale, reset the vertical offset to the top
	            if(saveScale == minScale) {
	            	Log.e(TAG, "matrix before final judge = " + displayMatrix);
	            	// temp[5] is the current MTRANS_Y value.
	            	displayMatrix.getValues(temp);
	            	displayMatrix.postTranslate(0, -temp[5]);
	            	Log.e(TAG, "matrix after final judge = " + displayMatrix);
	            }
	         
	            return true;
	        }
	    }
		
	}

}
