/*
 * Settings screen that toggles the "Door Bell" flag in MySettings after a yes/no dialog, under a
 * header that shows a live clock, the date and a city name. onCreate loads the resources that
 * later calls read. onCreateView binds the views, starts a TimeDateHandler that writes time and
 * date on each tick, and renders the flag through updateInfo. onDestroyView stops that ticker. The
 * city is stored by setLocation and shown by updateLocation whenever the view exists.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class DoorBellSettingFragment extends Fragment {

	/**
	 * Holds the last rendered status line, the title plus "on" or "off".
	 */
	private String status;
	
	private final String TAG = "DoorBellSettingFragment";
	private boolean Debug = false;
	Resources resources;

	private TextView mTime;
	private TextView mDate;
	private TextView mLocation;
	private TextView mTemperature;
	private ImageView mWeatherIcon;
	private ImageView mTemperatureFormat;
	private ImageButton mHomeButton;
	private ImageButton mDoorbellButton;
	private TextView mTitle;
	private TextView mDoorbellTitle;
	private TextView mDoorbellStatus;
	private TextView mStatus;
	
	private Handler mMainUIHandler;
	private String currentCity;
	
	public void setHandler(Handler h) {
		mMainUIHandler = h;
	}
	
	public void setLocation(String loc) {
	    currentCity = loc;
	}
	
	/**
	 * Does nothing before onCreateView binds mLocation; onCreateView calls it, so a city set
	 * earlier still appears.
	 */
	public void updateLocation() {
	    if(mLocation != null) {
            mLocation.setText(currentCity);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Debug) Log.e(TAG, "onCreate");

		resources = this.getActivity().getResources();
	}

	/**
	 * Reads the flag with a default of true, so a never-saved setting shows as on. It needs
	 * mDoorbellButton, mDoorbellStatus and mStatus already bound by onCreateView.
	 */
	public void updateInfo() {
		Boolean DoorBell = MySettings.sharedInstance().getBoolean("Door Bell", true);

		if( DoorBell == true ) {
			mDoorbellButton.setImageResource(R.drawable.drbtn_on);
			mDoorbellStatus.setText(resources.getString(R.string.status_on));
			mDoorbellStatus.setTextColor(resources.getColorStateList(R.color.bell_on));;
			this.status = resources.getString(R.string.status_title) + " " + resources.getString(R.string.status_on);
            mStatus.setText(status);
		} else {
			mDoorbellButton.setImageResource(R.drawable.drbtn_off);
		    mDoorbellStatus.setText(resources.getString(R.string.status_off));
		    mDoorbellStatus.setTextColor(resources.getColorStateList(R.color.bell_off));
		    this.status = resources.getString(R.string.status_title) + " " + resources.getString(R.string.status_off);
		    mStatus.setText(status);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.doorbellsetting_fragment, container, false);
		
		mHomeButton = (ImageButton)rootView.findViewById(R.id.homeButton_doorbell);
		mTime = (TextView)rootView.findViewById(R.id.timetext_doorbell);
		mDate = (TextView)rootView.findViewById(R.id.datetext_doorbell);
		mLocation = (TextView)rootView.findViewById(R.id.locationtext_doorbell);
		mTemperature = (TextView)rootView.findViewById(R.id.temperature_doorbell);
		
		// Runs right after mLocation is bound, to show any city given through setLocation.
		updateLocation();
		
		mWeatherIcon = (ImageView)rootView.findViewById(R.id.weathericon_doorbell);
		mTemperatureFormat = (ImageView)rootView.findViewById(R.id.temperatureicon_doorbell);

		mTitle = (TextView)rootView.findViewById(R.id.settingtitle_doorbell);
		mTitle.setText(R.string.setting_title);
		
		// The listener writes each tick's time and date strings straight into mTime and mDate.
		mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener(){
            @Override
            public void OnTick(String time, String date) {
                mTime.setText(time);
                mDate.setText(date);
            }
        });
        // A ticker starts for each created view and is stopped in onDestroyView.
        mTimeDateTicker.start();
        

		mDoorbellTitle = (TextView)rootView.findViewById(R.id.title_doorbell);
		mDoorbellTitle.setText(R.string.welcome_ringtone);
		mDoorbellTitle.setTextColor(resources.getColorStateList(R.color.setting_gray));

		mStatus = (TextView)rootView.findViewById(R.id.statustext_doorbell);

		mDoorbellButton = (ImageButton)rootView.findViewById(R.id.doorbellbtn_doorbell);
		mDoorbellButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The flag changes only if the user picks the positive button; the negative button
				// just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(resources.getString(R.string.check_setting_save));
				
				builder.setMessage(resources.getString(R.string.doorbell_save));
				
				builder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Flips the stored flag, then updateInfo redraws the button, the status
						// text and the status line from the new value.
						Boolean DoorBell = MySettings.sharedInstance().getBoolean("Door Bell");

						// Door Bell Control
						if( DoorBell == true ) {
							MySettings.sharedInstance().putBoolean("Door Bell", false);
						} else {
							MySettings.sharedInstance().putBoolean("Door Bell", true);
						}
						
						updateInfo();
					}
				});
				builder.show();
			}
		});
		
		// Bound before the updateInfo call below, which writes to it.
		mDoorbellStatus = (TextView)rootView.findViewById(R.id.doorbellstatus_doorbell);

		updateInfo();

		return rootView;
	}

	/** The clock ticks started in onCreateView stop with the view. */
	private TimeDateHandler mTimeDateTicker;

	@Override
	public void onDestroyView() {
		// The null check covers a view destroyed before a ticker was ever created.
		if (mTimeDateTicker != null) mTimeDateTicker.stop();
		super.onDestroyView();
	}
}
