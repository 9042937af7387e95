/*
 * A horizontal carousel of CustomButton items in which the item at the view's center counts as
 * selected: it is enlarged and its label is copied into a caption TextView. initial rebuilds the
 * ButtonBar row between two screen-wide blank spacers during a fade-out, transparent, fade-in
 * animation chain, then clicks a target item after a delay. onClick and onTouch both lead to
 * scrollViewToCenter, which computes a scroll offset from the spacer and button widths.
 * onScrollChanged then works out the selection again from whichever child covers the view's
 * horizontal center. The caption text links these steps, so init must run before any scroll, touch
 * or click reaches this view.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyHorizontalScrollView extends HorizontalScrollView implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Horizontal margin on each side of every item's frame; e.g. a 1080 px screen and 100 px
	 * buttons give (1080*0.6/2 - 100)/2 = 112.
	 */
	private int WIDTH_SPACE;
	/**
	 * Width of the blank spacers at both ends of the row; at screen width, even the first and last
	 * items can scroll to the center.
	 */
	private int BLANK_VIEW_WIDTH;
	private int originalSize;
	private int selectedSize;
	private double scaleRate;
	private TextView textView;
	private LinearLayout linearLayout;
	/**
	 * Delay before the automatic selecting click: 1000 ms for the first init, 100 ms for later
	 * inits on the same view.
	 */
	private int scrollDelay = 1000;
	
	/**
	 * Number of 50 ms polls since the last finger lift; reset on each ACTION_UP and capped in
	 * onTouch.
	 */
	private int checkScrollStopTimes = 0;
	/**
	 * Set by onScrollChanged when the last scroll step moved more than 10 px; onTouch keeps
	 * polling while it is true.
	 */
	private boolean currentlyScrolling = false;	
	private ArrayList<CustomButton> buttonList;
	private boolean Debug = false;

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * -1 tells initial to select the middle child of the row.
	 */
	public void init(ArrayList<CustomButton> buttonList, TextView t, boolean ifSelect) {
		 initial(buttonList,t,ifSelect, -1);
	}
	
	/**
	 * Adding 1 turns a button-list index into a row child index past the leading spacer, e.g.
	 * button 0 becomes child 1.
	 */
	public void init(ArrayList<CustomButton> buttonList, TextView t, boolean ifSelect, int currentSelected) {
		 initial(buttonList,t,ifSelect, currentSelected + 1);
	}
	
	private void initial(final ArrayList<CustomButton> b, TextView t, boolean ifSelect, final int targetItemIndex)
	{
		this.buttonList = b;
		textView = t;
		textView.setTextColor(Color.WHITE);
		setOnTouchListener(this);
		scaleRate = 1.0;

		BLANK_VIEW_WIDTH = UIComm.ScreenWidth;
		// All sizes come from the first button, so the list must not be empty and every item is
		// laid out at that one size.
		WIDTH_SPACE = (int) ((UIComm.ScreenWidth * 0.6 / 2.0 - b.get(0)
				.getImageButtonWidth()) / 2);
		originalSize = b.get(0).getImageButtonWidth();
		if (ifSelect) {
			selectedSize = (int) (b.get(0).getImageButtonWidth() * scaleRate);
		} else {
			selectedSize = b.get(0).getImageButtonWidth();
		}
		// ButtonBar is looked up inside this view, so the layout must nest the row here.
		linearLayout = (LinearLayout) findViewById(R.id.ButtonBar);
		final Animation in = AnimationUtils
				.loadAnimation(getContext(), R.anim.fade_in);
		final Animation trans = AnimationUtils.loadAnimation(getContext(),
				R.anim.transparent);
		trans.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				startAnimation(in);
				invalidate();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
		Animation animation = AnimationUtils.loadAnimation(getContext(),
				R.anim.fade_out);
		// The row is rebuilt only when the fade-out ends, so it is not torn down while visible;
		// the transparent and fade-in animations then play in turn.
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				startAnimation(trans);
				invalidate();
				// The new row holds the leading spacer, the buttons in list order, then the
				// trailing spacer, so child i+1 is button i.
				linearLayout.removeAllViews();
				ImageView image = new ImageView(getContext());
				image.setMinimumWidth(BLANK_VIEW_WIDTH);
				image.setMaxHeight(0);
				linearLayout.addView(image);
				for (int i = 0; i < buttonList.size(); ++i) {
					FrameLayout.LayoutParams imageLParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					imageLParam.setMargins(WIDTH_SPACE, 0, WIDTH_SPACE, 0);
					buttonList.get(i).getFrameLayout().setLayoutParams(imageLParam);

					FrameLayout.LayoutParams buttonLParam = new FrameLayout.LayoutParams(originalSize, originalSize);
					// Locate button on center
					buttonLParam.setMargins((originalSize/10), ((int)( (double)selectedSize * 1.4) - originalSize)/2, 0, 0);
					buttonList.get(i).getButton().setLayoutParams(buttonLParam);

					buttonList.get(i).getButton().setSelected(false);
					
					linearLayout.addView(buttonList.get(i));
				}
				image = new ImageView(getContext());
				image.setMinimumWidth(BLANK_VIEW_WIDTH);
				image.setMaxHeight(0);
				linearLayout.addView(image);
				linearLayout.setGravity(Gravity.CENTER);
				
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					public void run(){
						// Use local integer to indicate current selection
						
						int targetIndex = targetItemIndex;
						// With five buttons and two spacers there are 7 children, and 7/2 = 3 is
						// the third button, the middle one.
						if(targetIndex == -1){
							targetIndex = linearLayout.getChildCount()/2;
						}
						
						MyHorizontalScrollView scrollView = (MyHorizontalScrollView)findViewById(R.id.horizontalScrollView);
					
						// targetIndex must land on a button child, from 1 up to the button count,
						// or the cast fails.
						CustomButton customButton = (CustomButton) linearLayout.getChildAt(targetIndex);
							
						scrollView.onClick(customButton.getButton());
					}
					
				}, scrollDelay);
				scrollDelay = 100;
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}

		});
		this.startAnimation(animation);

	}

	/**
	 * Adds up the spacer and every button before v1 to get v1's left edge in the row, then offsets
	 * the scroll so v1's center meets the view's center.
	 */
	public void scrollViewToCenter(View v1, boolean ifSelect) {
		int middle = BLANK_VIEW_WIDTH;
		for (int i = 1; i < linearLayout.getChildCount() - 1; ++i) {
			CustomButton c = (CustomButton) linearLayout.getChildAt(i);
			if (c.getButton() == v1) {
				break;
			} else {
				// Each earlier button adds its layout-param width, both frame margins and the
				// originalSize/10 left margin of the button inside its frame.
				middle += c.getButton().getLayoutParams().width
						+ WIDTH_SPACE * 2 + originalSize/10;
			}
		}
		// Example: view width 1080, 100 px buttons, WIDTH_SPACE 112, v1 the second button: middle
		// = 1080 + 100 + 224 + 10 = 1414, so scrollX = 1414 - 540 + 50 + 112 + 5 = 1041.
		int scrollX = middle - this.getWidth() / 2 + v1.getWidth() / 2 + WIDTH_SPACE + originalSize/10/2;

		for (int i = 0; i < buttonList.size(); i++) {
			if (buttonList.get(i).getText().equals(textView.getText())) {
				buttonList.get(i).getButton();
			}
		}
		this.smoothScrollTo(scrollX, v1.getScrollY());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		// A step over 10 px counts as still moving; the smaller steps of a settling scroll clear
		// the flag.
		if(Math.abs(l - oldl) > 10)
		{
			currentlyScrolling = true;
		}
		else
		{
			currentlyScrolling = false;
		}
		
		super.onScrollChanged(l, t, oldl, oldt);
		
		final int centerX = this.getScrollX() + this.getWidth()/2;
		
		linearLayout = (LinearLayout)findViewById(R.id.ButtonBar);		
		
		// The spacers are skipped; the button whose bounds hold the center sets the caption, and
		// if none does, the caption keeps its text.
		for(int i = 1;i<linearLayout.getChildCount()-1;i++)
		{
			int left = linearLayout.getChildAt(i).getLeft();
			int width = linearLayout.getChildAt(i).getWidth();
			if(centerX >= left && centerX <= left+width)
			{
				CustomButton customButton = (CustomButton) linearLayout.getChildAt(i);
				textView.setText(customButton.getText());
			}
		}
		for(int i = 1;i<linearLayout.getChildCount()-1;i++)
		{
			CustomButton customButton = (CustomButton) linearLayout.getChildAt(i);
			// Matching is by label, so buttons with the same label are enlarged together;
			// replacing layout params changes the widths that scrollViewToCenter reads.
			if(customButton.getText().equals(textView.getText()))
			{
				FrameLayout.LayoutParams textLParam = new FrameLayout.LayoutParams(selectedSize, selectedSize);
				// Locate button on center
				textLParam.setMargins((originalSize/10), ((int) ((double)originalSize * 1.4) - originalSize)/2, 0, 0);
				customButton.getButton().setSelected(true);
				customButton.getButton().setLayoutParams(textLParam);

			} else {
				FrameLayout.LayoutParams textLParam = new FrameLayout.LayoutParams(originalSize, originalSize);
				// Locate button on center
				textLParam.setMargins((originalSize/10), ((int) ((double)originalSize * 1.4) - originalSize)/2, 0, 0);
				customButton.getButton().setSelected(false);
				customButton.getButton().setLayoutParams(textLParam);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.isSelected()) {
			scrollViewToCenter(v, false);
			return;
		} else {
			final Handler handler = new Handler();
			// Centering selects the new item, which resizes it and shifts the widths the offset
			// came from, so the centering is repeated at 100 ms and 250 ms on the updated layout.
			scrollViewToCenter(v, true);
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					scrollViewToCenter(v, false);
				}

			};
			handler.postDelayed(runnable, 100);
			handler.postDelayed(runnable, 250); // Make sure the content is on the center of screen
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a finger lift starts the check for when scrolling stops.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			checkScrollStopTimes = 0;
			
			// Check periodically whether scrolling has stopped, then center the selected item
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				public void run(){		
					checkScrollStopTimes++;
					
					// The first poll runs 50 ms after the lift and re-posts every 50 ms while the
					// row still moves, at most four times, so centering happens within about 250
					// ms.
					if(currentlyScrolling && checkScrollStopTimes <= 4)
						handler.postDelayed(this, 50);
					else
					{
						// Use local integer to indicate current selection
						MyHorizontalScrollView mScrollView = (MyHorizontalScrollView)findViewById(R.id.horizontalScrollView);
						
						LinearLayout linearLayout = (LinearLayout)mScrollView.findViewById(R.id.ButtonBar);
						
						// Defaults to the middle button; the loop keeps the last button whose
						// label matches the caption.
						int index = buttonList.size()/2;
						String target = String.valueOf(textView.getText());
						for(int i = 0;i<buttonList.size();++i)
						{
							if(buttonList.get(i).getText().equals(target))
							{
								index = i;
							}
						}
						
						// Skip the leading blank view
						++index;
						
						View child = linearLayout.getChildAt(index);
						
						// getChildAt returns null past the end, so a missing or spacer child ends
						// the check without scrolling.
						if(!(child instanceof CustomButton))
							return;
						
						CustomButton edittext = (CustomButton)child;
						mScrollView.scrollViewToCenter(edittext.getButton(), false);	
					}
				}

			},50);
		}
		// Returning false lets HorizontalScrollView handle the touch itself, so dragging and
		// flinging still work.
		return false;
	}

	@Override
	public void fling(int velocityX) {

		if (Debug) {
			Log.e("Speed", Integer.toString(velocityX));
		}
		// The velocity is doubled before the standard fling runs, so flings travel further.
		super.fling(velocityX * 2);
	}

}
