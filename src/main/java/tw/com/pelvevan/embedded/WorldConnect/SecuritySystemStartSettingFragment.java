/*
 * Builds the screen that shows the current delay before the security system starts, out of nine
 * preset options from 0 seconds to 30 minutes. onCreateView inflates the layout, fills in the
 * localized labels, parses the JSON given to setInformation with SocketCommand, and highlights the
 * option matching activateSecurityDelayTime. The host should call setInformation and setHandler
 * before the view is created, because info is read only once there and the alarm-time row's click
 * posts a message to the handler. That click asks the handler to open the alarm-time setting page.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SecuritySystemStartSettingFragment extends Fragment {
	// Data
	private JSONObject info;
	private boolean touched = false;

	// Screen elements
	private PercentRelativeLayout mAlarmTimeSetting;
    private TextView mTitle, mAlarmText, mStartText, mDelayTime;
    private TextView mZeroSecText, mFiveSecText, mFifteenSecText, mThirtySecText;
    private TextView mOneMinText, mTwoMinText, mFiveMinText, mTenMinText, mThirtyMinText;
	private ImageView mAlarmTimeIcon;
    private TextView mAlarmTimeText, mNowSetting;
    private PercentRelativeLayout mZeroSec, mFiveSec, mFifteenSec, mThirtySec, mOneMin, mTwoMin, mFiveMin, mTenMin, mThirtyMin;

	// Receive command
	SocketCommand recv;
	
	// Handler
	private Handler mUIHandler;
	
	// View properties
	private Activity activity;
	/**
	 * Application context taken in onCreate; it is used only to reach the resources for label
	 * strings.
	 */
	private Context context;
	private Resources resources;
	
	/**
	 * Receives the navigation message from the alarm-time row, so it must be set before the user
	 * can tap.
	 */
	public void setHandler(Handler handler) {
		mUIHandler = handler;
	}
	
	/**
	 * Only stores the reference; onCreateView reads it once, so a later call does not change a
	 * view that already exists.
	 */
	public void setInformation(JSONObject info) {
		this.info = info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// getActivity() must already return the host here, so this fragment has to be attached
		// before onCreate runs.
		context = activity.getApplicationContext();
		resources = context.getResources();
		
	}

	@Override
	public View onCreateView(LayoutInflater infalter, ViewGroup container, Bundle saveInstanceState) {
		View view = infalter.inflate(R.layout.securitysystemstartsetting_fragment, container, false);
		
		mAlarmTimeSetting = (PercentRelativeLayout) view.findViewById(R.id.alarmtime_systemstart);
		mAlarmTimeIcon = (ImageView) view.findViewById(R.id.alarmicon_systemstart);
		mAlarmTimeText = (TextView) view.findViewById(R.id.alarmtext_systemstart);
		
		mTitle = (TextView) view.findViewById(R.id.title_systemstart);
		mTitle.setText(resources.getString(R.string.system_start));
		
		mAlarmText = (TextView) view.findViewById(R.id.alarmtext_systemstart);
		mAlarmText.setText(resources.getString(R.string.security_alert));
		
		mStartText = (TextView) view.findViewById(R.id.systemstarttext_systemstart);
		mStartText.setText(resources.getString(R.string.system_start));
		
		mDelayTime = (TextView) view.findViewById(R.id.delaytime_systemstart);
		mDelayTime.setText(" " + resources.getString(R.string.delay_time));
		
		mZeroSec = (PercentRelativeLayout) view.findViewById(R.id.zerosec_systemstart);
		mFiveSec = (PercentRelativeLayout) view.findViewById(R.id.fivesec_systemstart);
		mFifteenSec = (PercentRelativeLayout) view.findViewById(R.id.fifteensec_systemstart);
		mThirtySec = (PercentRelativeLayout) view.findViewById(R.id.thirtysec_systemstart);
		mOneMin = (PercentRelativeLayout) view.findViewById(R.id.onemin_systemstart);
		mTwoMin = (PercentRelativeLayout) view.findViewById(R.id.twomin_systemstart);
		mFiveMin = (PercentRelativeLayout) view.findViewById(R.id.fivemin_systemstart);
		mTenMin = (PercentRelativeLayout) view.findViewById(R.id.tenmin_systemstart);
		mThirtyMin = (PercentRelativeLayout) view.findViewById(R.id.thirtymin_systemstart);
		
		mZeroSecText = (TextView) view.findViewById(R.id.zerosectext_systemstart);
		// The four second-based options share the sec unit label, and the five minute-based ones
		// below share min.
		mZeroSecText.setText(resources.getString(R.string.sec));
		
		mFiveSecText = (TextView) view.findViewById(R.id.fivesectext_systemstart);
		mFiveSecText.setText(resources.getString(R.string.sec));
		
		mFifteenSecText = (TextView) view.findViewById(R.id.fifteensectext_systemstart);
		mFifteenSecText.setText(resources.getString(R.string.sec));
		
		mThirtySecText = (TextView) view.findViewById(R.id.thirtysectext_systemstart);
		mThirtySecText.setText(resources.getString(R.string.sec));
		
		mOneMinText = (TextView) view.findViewById(R.id.onemintext_systemstart);
		mOneMinText.setText(resources.getString(R.string.min));
		
		mTwoMinText = (TextView) view.findViewById(R.id.twomintext_systemstart);
		mTwoMinText.setText(resources.getString(R.string.min));
		
		mFiveMinText = (TextView) view.findViewById(R.id.fivemintext_systemstart);
		mFiveMinText.setText(resources.getString(R.string.min));
		
		mTenMinText = (TextView) view.findViewById(R.id.tenmintext_systemstart);
		mTenMinText.setText(resources.getString(R.string.min));
		
		mThirtyMinText = (TextView) view.findViewById(R.id.thirtymintext_systemstart);
		mThirtyMinText.setText(resources.getString(R.string.min));
		
		// Receives the raw delay in seconds from the switch below, so a two-minute setting shows
		// 120 next to the 2 min option.
		mNowSetting = (TextView) view.findViewById(R.id.nowsetting_systemstart);
		
		mAlarmTimeSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// To click btn -> setting alarm time page
				Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.SecuritySetting_Alarm.ordinal());
				msg.sendToTarget();
			}
		});
		
		// Parse the received information
		recv = new SocketCommand();
		// With no info the parse is skipped, and the switch reads whatever delay a freshly built
		// SocketCommand holds.
		if (info != null)
			try {
				// A JSONException is ignored, so the page still renders from the values recv has
				// after the attempt.
				recv.parseJson(info);
			} catch (JSONException e) {
			}
		
		// Depend on the setting to set this page
		switch (recv.activateSecurityDelayTime) {
		case 0:
			mZeroSec.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        mNowSetting.setText(Integer.toString(recv.activateSecurityDelayTime));
			break;
			
		case 5:
			mFiveSec.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        mNowSetting.setText(Integer.toString(recv.activateSecurityDelayTime));
			break;
			
		case 15:
			mFifteenSec.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        mNowSetting.setText(Integer.toString(recv.activateSecurityDelayTime));
			break;
			
		case 30:
			mThirtySec.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        mNowSetting.setText(Integer.toString(recv.activateSecurityDelayTime));
			break;
			
		// 60 seconds selects the one-minute option, and the label shows 60.
		case 60:
			mOneMin.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        mNowSetting.setText(Integer.toString(recv.activateSecurityDelayTime));
			break;
			
		case 120:
			mTwoMin.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        mNowSetting.setText(Integer.toString(recv.activateSecurityDelayTime));
			break;
			
		case 300:
			mFiveMin.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        mNowSetting.setText(Integer.toString(recv.activateSecurityDelayTime));
			break;
			
		case 600:
			mTenMin.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        mNowSetting.setText(Integer.toString(recv.activateSecurityDelayTime));
			break;
			
		// 1800 seconds is the thirty-minute option, the largest preset.
		case 1800:
			mThirtyMin.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        mNowSetting.setText(Integer.toString(recv.activateSecurityDelayTime));
			break;
			
		default:
			// Unknown value: fall back to no delay
			mZeroSec.setBackgroundResource(R.drawable.timeselectbtn_hover_systemstart);
	        // Writes 0 rather than the unknown value, so the label matches the highlighted
	        // zero-second option; a received 45 shows 0.
	        mNowSetting.setText(Integer.toString(0));
			break;
		}
		
		return view;
	}
}
