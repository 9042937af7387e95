/*
 * Builds a square button tile from a CustomButtonData. init inflates the custom_button layout into
 * this FrameLayout, sizes the button, the label and the badge from UIComm.ScreenHeight, and stores
 * two click listeners. A click on the inner button first notifies the MyHorizontalScrollView
 * passed to init, then, 120 ms later, the listener from the data. init must run after construction
 * and before any getter is used or any click happens, because the child views and listeners are
 * set only there.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomButton extends FrameLayout implements View.OnClickListener {
	private Context mContext;
	private String text;
	private View.OnClickListener viewOnClickListener;
	private View.OnClickListener imageButtonOnClickListenner;
	private FrameLayout frameLayout;
	private Button button;
	private ImageView buttonBadge;
	private TextView textView;
	private int imageButtonWidth;

	
	public CustomButton(Context context) {
		this(context, null);
		mContext = context;
	}
	public CustomButton(Context context, AttributeSet attrs) {
		this(context, attrs ,0);
		mContext = context;
	}
	
	public CustomButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	/**
	 * If no inflater is available or inflation yields no view, the method returns early and every
	 * child field stays null, so the getters then return null.
	 */
	public void init(CustomButtonData data, MyHorizontalScrollView clickListener)
	{
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = null;
		if (inflater != null) {
			view = inflater.inflate(R.layout.custom_button, this);
		}
		if (view == null) {
			return;
		}
		
		frameLayout = (FrameLayout) view.findViewById(R.id.custombtn_frameLayout);
		button = (Button) view.findViewById(R.id.custombtn_imageButton);
		buttonBadge = (ImageView) view.findViewById(R.id.custombtn_badge);

		
		textView = (TextView) findViewById(R.id.textView);
		// The label height is 4% of the screen height in pixels; for example, a 1000 px screen
		// gives 40 px text.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (UIComm.ScreenHeight * 0.2 * 0.2));
		textView.setText(data.getText());

		// button width derived from screen height
		imageButtonWidth = (int) (UIComm.ScreenHeight * 0.32 * 0.6 * 0.7);
		
		// custom button set layout parameter
		LayoutParams imageRimeLayoutParams = new FrameLayout.LayoutParams(imageButtonWidth,imageButtonWidth);
		
		// set attributes
		button.setBackgroundResource(data.getButtonSelector());
		viewOnClickListener = clickListener;
		imageButtonOnClickListenner = data.getClickListener();
		button.setOnClickListener(this);
		// The button is a square whose side comes from the screen height; for example, 1000 * 0.32
		// * 0.6 * 0.7 = 134.4, which truncates to 134 px.
		button.setLayoutParams(imageRimeLayoutParams);
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		
		// The id is kept as the button's text at size zero, so it stays on the view without being
		// shown.
		button.setText(data.getId());
		button.setTextSize(0.0f);
		
		text = data.getText();
		
		// The badge is a square half the button's side (134 gives 67 px), pinned to the right edge
		// over the button.
		LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (imageButtonWidth *0.5) , (int) (imageButtonWidth * 0.5) );
		layoutParams.gravity = Gravity.RIGHT ;
		
		buttonBadge.setBackgroundResource(data.getBadgeImage());
		buttonBadge.setLayoutParams(layoutParams);
		buttonBadge.setClickable(false);
		
	}
	
	public FrameLayout getFrameLayout() {
		return frameLayout;
	}


	public Button getButton() {
		return button;
	}


	public ImageView getButtonBadge() {
		return buttonBadge;
	}



	public String getText() {
		return text;
	}


	public int getImageButtonWidth() {
		return imageButtonWidth;
	}

	@Override
	public void onClick(final View v) {
		// The scroll view's listener runs at once; the data's listener is posted 120 ms later on
		// the looper of the clicking thread.
		viewOnClickListener.onClick(v);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				imageButtonOnClickListenner.onClick(v);
			}
		}, 120);
	}
}
