/*
 * Draws a translucent, anti-aliased black disk with a thin white outline, both inset from the
 * view's edge and sized by the width given to setlayoutparam, which must be called before the view
 * draws.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DrawBlack extends View{
	
	int layoutWidth,layoutHeight,screenWidth,screenHeight;

	private Paint paint;
	private int dpi,Radius,positionX,positionY;
	
	public DrawBlack(Context context, AttributeSet paramAttributeSet, int paramInt) {
		super(context, paramAttributeSet, paramInt);
	}
	
	public DrawBlack(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
	}
	
	public DrawBlack(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(0x58, 0x00, 0x00, 0x00);

		
		// The disk is inset 35 px from the edge: width 200 gives centre (100,100) and radius 65.
		// The 3 px outline below sits at radius 63, so it lies just inside the fill.
		canvas.drawCircle(layoutWidth/2, layoutWidth/2, layoutWidth/2-35, paint);
		
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(layoutWidth/2, layoutWidth/2, layoutWidth/2-37, paint);
		
	}
	
	  public void setlayoutparam(int width, int height) {
	    this.layoutWidth=width;
	    this.layoutHeight=height;
	    this.Radius=width/2;
	  }
}
