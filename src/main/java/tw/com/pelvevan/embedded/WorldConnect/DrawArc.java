/*
 * Draws a translucent orange disk, a white outline, a thick white arc covering the first 60
 * degrees clockwise from the top, and a white-and-gray dot where that arc ends. All geometry comes
 * from the width passed to setlayoutparam, which must be called before the view draws; until then
 * width and Radius are 0.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DrawArc extends View{
	
	int layoutWidth,layoutHeight,screenWidth,screenHeight;
	private Paint paint;
	private int dpi,Radius,positionX,positionY;
	
	public DrawArc(Context context, AttributeSet paramAttributeSet, int paramInt) {
		super(context, paramAttributeSet, paramInt);
	}
	
	public DrawArc(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
	}
	
	public DrawArc(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint=new Paint();
		paint.setARGB(0x58, 0xff, 0x99, 0x33);
	
		canvas.drawCircle(layoutWidth/2, layoutWidth/2, layoutWidth/2-5, paint);
			
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(layoutWidth/2, layoutWidth/2, layoutWidth/2-4, paint);
		
		//Draw white line.
		paint.setStrokeWidth(8);
		// The arc starts at -90 (twelve o'clock) and sweeps 60 degrees clockwise to 330. Its oval
		// is shifted 5 px down, and the +5 in positionY matches that shift.
		canvas.drawArc(new RectF(0, 5, layoutWidth, layoutWidth+5), -90, 60, false, paint);
	
		//Draw the marker dot at the end of the arc
		paint.setStyle(Paint.Style.FILL);
		// The dot sits at 330 degrees on that circle: for width 200, Radius 100 gives x = 100 + 86
		// = 186 and y about 105 - 50 = 55 after int truncation.
		positionX = (int)(Radius+Radius*Math.cos(Math.toRadians(330)));
		positionY = (int)(Radius+5+Radius*Math.sin(Math.toRadians(330)));
		canvas.drawCircle(positionX, positionY, 15, paint);
		// The gray dot is drawn last, on top of the white one, leaving a white ring 10 px wide.
		paint.setColor(Color.GRAY);
		canvas.drawCircle(positionX, positionY, 5, paint);
	
	}
	
	  public void setlayoutparam(int width, int height) {
	    this.layoutWidth=width;
	    this.layoutHeight=height;
	    this.Radius=width/2;
	  }
}
