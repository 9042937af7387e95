/*
 * Shows the environmental-protection setting under a clock, date and location header. The on/off
 * state is stored in MySettings under "Environmental Protection". updateInfo reads it and sets the
 * button image, the status word and its colour, and the status line to match. Tapping the button
 * asks for confirmation, and only Yes flips the stored flag and refreshes the screen. The clock
 * ticker starts with the view and is stopped in onDestroyView.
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

public class EMPSettingFragment extends Fragment{
	private final String TAG="EMPSettingFragment";
	private boolean Debug=false;
	Resources resources;
	private ImageButton mEmpButton;
	private ImageButton mHomeButton;
	private TextView mEmpTitle;
	private TextView mEmpStatus;
	private TextView mStatus;
	private String status;
	private TextView mTitle;
	private TextView mTime;
	private TextView mDate;
	private TextView mLocation;
	private TextView mTemperature;
	private ImageView mWeatherIcon;
	private ImageView mTemperatureFormat;
	private Handler mMainUIHandler;

	private String currentCity;

	public void setHandler(Handler handler)
	{
		mMainUIHandler = handler;
	}
	
	/**
	 * Only stores the text. It reaches the screen through updateLocation, which onCreateView
	 * calls, or which the caller can call once the view exists.
	 */
	public void setLocation(String address)
	{
		currentCity = address;
	}
	
	public void updateLocation()
	{
		// mLocation is null until onCreateView has found the view, so calls made before then just
		// keep the value for later.
		if(mLocation!=null)
			mLocation.setText(currentCity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Debug)Log.e(TAG, "onCreate");
		resources = getActivity().getResources();
	}
	
	/**
	 * Needs mEmpButton, mEmpStatus and mStatus to be found already, so within onCreateView it runs
	 * only after all three are looked up.
	 */
	public void updateInfo()
	{

		if(Boolean.valueOf(MySettings.sharedInstance().getBoolean("Environmental Protection")))
		{
			mEmpButton.setImageResource(R.drawable.epbtn_on);
			mEmpStatus.setText(resources.getString(R.string.status_on));
			mEmpStatus.setTextColor(resources.getColorStateList(R.color.bell_on));
			// The status line joins the title and the state word with one space; for example, a
			// title "Status:" and "ON" give "Status: ON".
			status = (resources.getString(R.string.status_title))+" "+(resources.getString(R.string.status_on));
			mStatus.setText(status);
		}
		else
		{
			mEmpButton.setImageResource(R.drawable.epbtn_off);
			mEmpStatus.setText(resources.getString(R.string.status_off));
			mEmpStatus.setTextColor(resources.getColorStateList(R.color.bell_off));
			status = (resources.getString(R.string.status_title))+" "+(resources.getString(R.string.status_off));
			mStatus.setText(status);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.empsetting_fragment, container,false); 
		
		mHomeButton = (ImageButton)view.findViewById(R.id.homeButton_empsetting);
		mTime = (TextView)view.findViewById(R.id.timetext_empsetting);
		mDate = (TextView)view.findViewById(R.id.datetext_empsetting);
		mLocation = (TextView)view.findViewById(R.id.locationtext_empsetting);
		mTemperature = (TextView)view.findViewById(R.id.temperature_empsetting);
		// Shows any location set before the view was created.
		updateLocation();
		mWeatherIcon = (ImageView)view.findViewById(R.id.weathericon_empsetting);
		mTemperatureFormat = (ImageView)view.findViewById(R.id.temperatureicon_empsetting);
		
		mTitle = (TextView)view.findViewById(R.id.settingtitle_empsetting);
		mTitle.setText(R.string.setting_title);
		
		// start() returns the handler, which is kept so onDestroyView can stop the ticks. Each
		// tick writes the time and date strings into their text views.
		mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener() {
			
			@Override
			public void OnTick(String Time, String Date) {
				mTime.setText(Time);
				mDate.setText(Date);
			}
		}).start();
		
		mEmpTitle = (TextView)view.findViewById(R.id.title_empsetting);

		mEmpTitle.setText(R.string.emp_title);
		mEmpTitle.setTextColor(resources.getColorStateList(R.color.setting_gray));
		
		mStatus = (TextView)view.findViewById(R.id.statustext_empsetting);
		
		mEmpButton = (ImageButton)view.findViewById(R.id.empbtn_empsetting);
		mEmpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(resources.getString(R.string.check_setting_save));
				builder.setMessage(resources.getString(R.string.emp_save));
				// No only closes the dialog and leaves the stored setting unchanged.
				builder.setNegativeButton(resources.getString(R.string.no),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						
					}
				});
				
				builder.setPositiveButton(resources.getString(R.string.yes),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Flips the stored flag: if it reads true it becomes false, otherwise it
						// becomes true. updateInfo then redraws the screen from the new value.
						if(Boolean.valueOf(MySettings.sharedInstance().getBoolean("Environmental Protection")))
						{
							MySettings.sharedInstance().putBoolean("Environmental Protection",false);
						}
						else
						{
							MySettings.sharedInstance().putBoolean("Environmental Protection",true);	
						}
						updateInfo();
					}
				}); 
				builder.show();
			}
		});
		mEmpStatus = (TextView)view.findViewById(R.id.empstatus_empsetting);
		
		
		// This is the last step because it touches mEmpStatus, which is found only just above.
		updateInfo();
		
		return view;
		
	}

	/** The clock ticks started in onCreateView stop with the view. */
	private TimeDateHandler mTimeDateTicker;

	@Override
	public void onDestroyView() {
		// Stops the ticker together with the view it updates; a new view starts its own ticker in
		// onCreateView.
		if (mTimeDateTicker != null) mTimeDateTicker.stop();
		super.onDestroyView();
	}
}
