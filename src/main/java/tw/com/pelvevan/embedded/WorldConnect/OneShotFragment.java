/*
 * A screen with a live clock, a home button and a switch button. Each button reports to the main
 * UI by sending a Message whose what is a FragmentID ordinal, through the handler given to
 * setHandler, which must be set before any press. A TimeDateHandler started in onCreateView feeds
 * time and date strings to the two text views through TimeDateListener until onDestroyView stops
 * it.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class OneShotFragment extends Fragment {
	private final String TAG = "OneShotFragment";
	private Handler mMainUIHandler;

	private boolean Debug = false;
	private ImageButton mHomeButton;
	private TextView mTime;
	private TextView mDate;
	private ImageButton mSwitchButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Debug) {
			Log.e("OneShotFragment", "onCreate");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.one_shot_fragment, container,
				false);
		mHomeButton = (ImageButton) view.findViewById(R.id.homebutton_oneshot);

		mHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message carries only the id; the main UI handler decides what follows.
				Message.obtain(mMainUIHandler,
						UIComm.FragmentID.Home_Button.ordinal())
						.sendToTarget();

			}
		});

		mTime = (TextView) view.findViewById(R.id.timetext_oneshot);
		mDate = (TextView) view.findViewById(R.id.datetext_oneshot);

		mTimeDateTicker = new TimeDateHandler(getActivity(),
				new TimeDateListener());
		mTimeDateTicker.start();

		mSwitchButton = (ImageButton) view.findViewById(R.id.ehome_switch);
		mSwitchButton
				.setBackgroundResource(R.drawable.oneshot_switch_click);
		mSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int SBOXRegistered = XmppService.systemStatus
						.getStatus(StatusTag.SBOX_REGISTERED);
				// A registered status of 0 reports the box as disconnected instead of starting the
				// one-shot call; any other value starts it.
				if(SBOXRegistered == 0)
				{
					Message.obtain(mMainUIHandler, UIComm.FragmentID.SBOX_DISCONNECTED.ordinal())
					.sendToTarget();					
				}
				else
				{
					Message.obtain(mMainUIHandler,
							UIComm.FragmentID.OneShot_call.ordinal()).sendToTarget();
				}
			}
                });

		return view;
	}

	public void setHandler(Handler handler) {
		mMainUIHandler = handler;
	}

	/**
	 * Ticks write straight into the text views, which exist only between onCreateView and
	 * onDestroyView.
	 */
	private class TimeDateListener implements TimeDateHandler.TimeDateTickListener {
		@Override
		public void OnTick(String time, String date) {
			mTime.setText(time);
			mDate.setText(date);
		}
	}

	/** The clock ticks started in onCreateView stop with the view. */
	private TimeDateHandler mTimeDateTicker;

	@Override
	public void onDestroyView() {
		// The null check covers a view destroyed before onCreateView created the ticker.
		if (mTimeDateTicker != null) mTimeDateTicker.stop();
		super.onDestroyView();
	}
}
