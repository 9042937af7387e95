/*
 * Runs the settings screen: a live time and date line, a home button, and a list of four setting
 * entries that each ask the main UI handler to open a page. A TimeDateHandler started in
 * onCreateView writes into the time and date views, and onDestroyView stops it. The selected row
 * index is kept in a field, so the highlight comes back when the view is built again.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;

public class SettingFragment extends Fragment {
	
	// Screen elements
	private TextView mTitle;
	private TextView mTime;
	private TextView mDate;
	private TextView mLocation;
	private TextView mTemperature;
	private ListView mSettingItemList;
	private SettingItemAdapter mSettingItemAdapter;
	private ImageView mTemperatureFormat;
	private ImageView mWeatherIcon;
	private ImageButton mHomeButton;
	private EditText mXMPPAccout;
	private EditText mXMPPPWD;
	private EditText mConferenceAccount;
	private EditText mDoorAccount;
	private EditText mSBoxAccount;
	Resources resources;
    private Message msg;
	
	// Handler
	private Handler mMainUIHandler;	
	
	// Data	
	private final String TAG = "SettingFragment";
	public String currentCity;
	private String xmppAccount;
	private String xmppPWD;
	private String conferenceAcount;
	private String doorAccount;
	private String sboxAccount;
	/**
	 * -1 means no row is selected; it lives on the fragment, so it survives the view being
	 * rebuilt.
	 */
	private int select_item      = -1;
	private boolean Debug = false;
	/**
	 * Parallel to settingPages: the list position indexes both arrays, so an added item needs an
	 * entry in each.
	 */
	String[] settingItems  = {"Language", "Account", "Environmental Protection", "Door Bell"};
	private final UIComm.FragmentID[] settingPages = {UIComm.FragmentID.LanguageSetting,
			UIComm.FragmentID.AccountSetting, UIComm.FragmentID.EMPSetting, UIComm.FragmentID.DoorBellSetting};
	
	public void setHandler(Handler mUIHandler) {
		this.mMainUIHandler = mUIHandler;
	}
	
	public void setLocation(String location) {
		this.currentCity = location;
	}
	
	/**
	 * Writes only once mLocation has been set; until then the city stays in currentCity.
	 */
	public void updateLocation() {
		if(mLocation != null)
			mLocation.setText(currentCity);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Debug) Log.e("SettingFragment", "onCreate");
		resources = getActivity().getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_fragment, container, false);
		
		mHomeButton = (ImageButton) view.findViewById(R.id.homeButton_setting);
		mHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// To Home page
				Message msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal());
				msg.sendToTarget();
			}
		});
		
		mTime = (TextView) view.findViewById(R.id.timetext_setting);
		mDate = (TextView) view.findViewById(R.id.datetext_setting);

		// Setting view
		mSettingItemList = (ListView)view.findViewById(R.id.setting_listview);

		// Title
		mTitle = (TextView) view.findViewById(R.id.settingtitle_top);
		mTitle.setText(R.string.setting_title);
				
		// Setting Adapter
		mSettingItemAdapter = new SettingItemAdapter(getActivity(), settingItems);
		// Restores the previous highlight when the view is built again.
		mSettingItemAdapter.setSelectItem(select_item);
		mSettingItemList.setAdapter(mSettingItemAdapter);
		mSettingItemList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch(position){
			case 0: // setting language
				select_item = position;
				mSettingItemAdapter.setSelectItem(select_item);
				mSettingItemAdapter.notifyDataSetChanged();
                // Position 0 sends LanguageSetting directly, the same page as settingPages[0].
                msg = Message.obtain(mMainUIHandler, UIComm.FragmentID.LanguageSetting.ordinal());
				msg.sendToTarget();
				break;
			case 1: // account settings, with the save and cancel buttons
				// Sends the refresh message and then falls through to the shared branch, which
				// also sends AccountSetting, so the handler receives both messages, refresh first.
				Message.obtain(mMainUIHandler, UIComm.FragmentID.Button_Refresh_AccountSetting_Menu.ordinal()).sendToTarget();
			case 2: // environmental protection
			case 3: // door bell
				select_item = position;
				mSettingItemAdapter.setSelectItem(select_item);
				mSettingItemAdapter.notifyDataSetChanged();
				// Position is 1 to 3 here, so position 2 sends EMPSetting and position 3 sends
				// DoorBellSetting.
				Message.obtain(mMainUIHandler, settingPages[position].ordinal()).sendToTarget();
				break;
			}
		}
		});

        // Each tick writes the formatted time and date into the views found above, so those views
        // must be assigned before start.
        mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener() {
			
			@Override
			public void OnTick(String time, String date) {
				mTime.setText(time);
				mDate.setText(date);
			}
		});
		mTimeDateTicker.start();
		return view;
	}

	/** The clock ticks started in onCreateView stop with the view. */
	private TimeDateHandler mTimeDateTicker;

	@Override
	public void onDestroyView() {
		// Stops the ticker before the view goes away, so its callback no longer writes to views of
		// a destroyed layout; the null check covers a view that was never created.
		if (mTimeDateTicker != null) mTimeDateTicker.stop();
		super.onDestroyView();
	}
}
