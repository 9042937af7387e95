/*
 * Shows the security alarm's delay-time setting. It reads the current delay from the JSON given
 * through setInformation, highlights the matching one of nine option tiles and prints the value.
 * The delay is parsed by SocketCommand.parseJson into securityAlarmDelayTime, so setInformation
 * must be called before the view is created to have any effect. Tapping the system start row sends
 * a SecuritySetting_System message to the handler given through setHandler.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityAlarmSettingFragment extends Fragment
{
	private Activity activity;
	private Context context;
	private Resources resources;
	/**
	 * Receives the message from the system start row; it is null until setHandler is called.
	 */
	private Handler mUIHandler;
	private TextView mTitle, mAlarmText, mStartText, mDelayTime, mZeroSecText, mFiveSecText, 
						mFifteenSecText, mThirtySecText, mOneMinText, mTwoMinText, mFiveMinText, mTenMinText, mThirtyMinText, 
						mStartTimeText, mNowSetting;
	private ImageView mStartTimeIcon;
	
	private PercentRelativeLayout mStartTimeSetting;
	/**
	 * Nine tiles, one per delay option; each view creation gives exactly one of them the
	 * highlighted background.
	 */
	private PercentRelativeLayout mZeroSec, mFiveSec, mFifteenSec, mThirtySec, mOneMin, mTwoMin, mFiveMin, mTenMin, mThirtyMin;
	/**
	 * JSON describing the current alarm settings; it is read only when the view is created.
	 */
	private JSONObject info;
	private boolean touched = false;

	SocketCommand recv;
	/**
	 * Public no-argument constructor, which the platform needs to recreate the fragment.
	 */
	public SecurityAlarmSettingFragment(){}
	public void setHandler(Handler h) { mUIHandler = h; }
	public void setInformation(JSONObject j) { info = j; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		context = activity.getApplicationContext();
		// Strings come from the application context's resources, set here so onCreateView can use
		// them.
		resources = context.getResources();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.securityalarmsetting_fragment, container, false);		
		
		mStartTimeSetting = (PercentRelativeLayout) view.findViewById(R.id.systemstarttime_securityalarm);
		mStartTimeIcon = (ImageView) view.findViewById(R.id.systemstarttimeicon_securityalarm);
		mStartTimeText = (TextView) view.findViewById(R.id.systemstarttext_securityalarm);
		
		mTitle = (TextView) view.findViewById(R.id.title_alarmsetting);
		mTitle.setText(resources.getString(R.string.system_setting));
		
		mAlarmText = (TextView) view.findViewById(R.id.alarmtext_securityalarm);
		mAlarmText.setText(resources.getString(R.string.security_alert));
		
		mStartText = (TextView) view.findViewById(R.id.systemstarttext_securityalarm);
		mStartText.setText(resources.getString(R.string.system_start));
		
		mDelayTime = (TextView) view.findViewById(R.id.delaytime_securityalarm);
		mDelayTime.setText(" "+ resources.getString(R.string.delay_time));
		
		mZeroSec = (PercentRelativeLayout) view.findViewById(R.id.zerosec_securityalarm);
		mZeroSec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ASd", "dafasd");
			}
		});
		mFiveSec = (PercentRelativeLayout) view.findViewById(R.id.fivesec_securityalarm);
		mFifteenSec = (PercentRelativeLayout) view.findViewById(R.id.fifteensec_securityalarm);
		mThirtySec = (PercentRelativeLayout) view.findViewById(R.id.thirtysec_securityalarm);		
		mOneMin = (PercentRelativeLayout) view.findViewById(R.id.onemin_securityalarm);
		mTwoMin = (PercentRelativeLayout) view.findViewById(R.id.twomin_securityalarm);
		mFiveMin = (PercentRelativeLayout) view.findViewById(R.id.fivemin_securityalarm);
		mTenMin = (PercentRelativeLayout) view.findViewById(R.id.tenmin_securityalarm);
		mThirtyMin = (PercentRelativeLayout) view.findViewById(R.id.thirtymin_securityalarm);
		
		mZeroSecText = (TextView) view.findViewById(R.id.zerosectext_securityalarm);
		// Each tile's unit label is set in code: the four second tiles use R.string.sec and the
		// five minute tiles use R.string.min.
		mZeroSecText.setText(resources.getString(R.string.sec));
		
		mFiveSecText = (TextView) view.findViewById(R.id.fivesectext_securityalarm);
		mFiveSecText.setText(resources.getString(R.string.sec));
		
		mFifteenSecText = (TextView) view.findViewById(R.id.fifteensectext_securityalarm);
		mFifteenSecText.setText(resources.getString(R.string.sec));
		
		mThirtySecText = (TextView) view.findViewById(R.id.thirtysectext_securityalarm);
		mThirtySecText.setText(resources.getString(R.string.sec));
		
		mOneMinText = (TextView) view.findViewById(R.id.onemintext_securityalarm);
		mOneMinText.setText(resources.getString(R.string.min));
		
		mTwoMinText = (TextView) view.findViewById(R.id.twomintext_securityalarm);
		mTwoMinText.setText(resources.getString(R.string.min));
		
		mFiveMinText = (TextView) view.findViewById(R.id.fivemintext_securityalarm);
		mFiveMinText.setText(resources.getString(R.string.min));
		
		mTenMinText = (TextView) view.findViewById(R.id.tenmintext_securityalarm);
		mTenMinText.setText(resources.getString(R.string.min));
		
		mThirtyMinText = (TextView) view.findViewById(R.id.thirtymintext_securityalarm);
		mThirtyMinText.setText(resources.getString(R.string.min));
		
		// Shows the current delay as a plain number, filled in by the switch below.
		mNowSetting = (TextView) view.findViewById(R.id.nowsetting_securityalarm);
		
		mStartTimeSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Needs setHandler to have been called; the message carries only the fragment id's
				// ordinal, with no data.
				Message msg1 = Message.obtain(mUIHandler, UIComm.FragmentID.SecuritySetting_System.ordinal());
				msg1.sendToTarget();
			}
		});

		// Built fresh on each view creation, so the highlight follows whatever info object is held
		// at that moment.
		recv = new SocketCommand();
		// With no info, or with a JSON error, recv keeps the values of a fresh SocketCommand (or
		// those parsed before the error) and the switch still runs.
		if(info != null) try { recv.parseJson(info); } catch (JSONException e) {
			Log.e("SecurityAlarmSetting", "Failed to parse security alarm setting", e);
		}
		// Values are seconds, matching the tiles: 60 highlights the one-minute tile and 1800 the
		// thirty-minute tile. The label shows the raw number, so a two-minute delay reads "120".
		// Any other value, such as 45, highlights the zero tile and shows "0".
		switch(recv.securityAlarmDelayTime) {
			case 0:
				// Only the matching tile gets the hover background; the other tiles keep the
				// background from the layout.
				mZeroSec.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(recv.securityAlarmDelayTime));
				break;
			case 5:
				mFiveSec.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(recv.securityAlarmDelayTime));
				break;
			case 15:
				mFifteenSec.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(recv.securityAlarmDelayTime));
				break;
			case 30:
				mThirtySec.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(recv.securityAlarmDelayTime));
				break;
			case 60:
				mOneMin.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(recv.securityAlarmDelayTime));
				break;
			case 120:
				mTwoMin.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(recv.securityAlarmDelayTime));
				break;
			case 300:
				mFiveMin.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(recv.securityAlarmDelayTime));
				break;
			case 600:
				mTenMin.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(recv.securityAlarmDelayTime));
				break;
			case 1800:
				mThirtyMin.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(recv.securityAlarmDelayTime));
				break;
			default:
				mZeroSec.setBackgroundResource(R.drawable.timeselectbtn_hover_securityalarm);
				mNowSetting.setText(Integer.toString(0));
				break;
		}
		return view;
	}
}
