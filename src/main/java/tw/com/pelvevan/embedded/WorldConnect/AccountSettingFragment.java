/*
 * Edits the XMPP server and the three account strings stored in MySettings under XMPPServer,
 * XMPPAccount, DoorAccount and SBOXAccount, beside a ticking clock and a city label. onCreateView
 * binds the views, fills each field from its key and starts a TimeDateHandler whose ticks write
 * the time and date; onDestroyView stops it. saveSettings reads the same four fields back and
 * posts XMPP_RELOAD_SETTINGS to XmppService, so it needs a created view. setLocation may come
 * before the view exists, and updateLocation shows the kept city once the label is bound.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.handler.TimeDateHandler;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The account page of the setting menu: the XMPP server, this home's XMPP account and the door
 * station and home gateway accounts, as XmppService reads them. Save (case Save_settings)
 * stores them and has XmppService read its settings again.
 */
public class AccountSettingFragment extends Fragment {

    private TextView mTime;
    private TextView mDate;
    private TextView mLocation;
    private EditText mServer;
    private EditText mXMPPAccount;
    private EditText mDoorAccount;
    private EditText mSBoxAccount;
    /**
     * Holds the city from setLocation until a label exists to show it; it is null before the first
     * call.
     */
    private String currentCity;

    public void setLocation(String location) {
        currentCity = location;
    }

    public void updateLocation() {
        // Before the first onCreateView there is no label, so only currentCity changes;
        // onCreateView calls this again right after binding mLocation.
        if (mLocation != null)
            mLocation.setText(currentCity);
    }

    public void saveSettings() {
        // The four keys match those onCreateView reads, so the page reopens with what was saved;
        // all four are written before the reload command is posted.
        MySettings.sharedInstance().putString("XMPPServer", mServer.getText().toString());
        MySettings.sharedInstance().putString("XMPPAccount", mXMPPAccount.getText().toString());
        MySettings.sharedInstance().putString("DoorAccount", mDoorAccount.getText().toString());
        MySettings.sharedInstance().putString("SBOXAccount", mSBoxAccount.getText().toString());
        // readConfig, then a new login with the new accounts.
        Message.obtain(XmppService.mCommandHandler, Command.XMPP_RELOAD_SETTINGS.ordinal()).sendToTarget();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.accountsetting_fragment, container, false);

        mTime = (TextView) view.findViewById(R.id.timetext_account);
        mDate = (TextView) view.findViewById(R.id.datetext_account);
        mLocation = (TextView) view.findViewById(R.id.locationtext_account);
        // Shows a city handed over through setLocation before this view was made.
        updateLocation();

        mServer = (EditText) view.findViewById(R.id.serveraddress);
        mXMPPAccount = (EditText) view.findViewById(R.id.xmppID);
        mDoorAccount = (EditText) view.findViewById(R.id.doorid);
        mSBoxAccount = (EditText) view.findViewById(R.id.sboxid);
        mServer.setText(MySettings.sharedInstance().getString("XMPPServer"));
        mXMPPAccount.setText(MySettings.sharedInstance().getString("XMPPAccount"));
        mDoorAccount.setText(MySettings.sharedInstance().getString("DoorAccount"));
        mSBoxAccount.setText(MySettings.sharedInstance().getString("SBOXAccount"));

        // The TimeDateHandler that start() returns is kept in mTimeDateTicker for onDestroyView;
        // each tick writes both labels of this view.
        mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener() {
            @Override
            public void OnTick(String time, String date) {
                mTime.setText(time);
                mDate.setText(date);
            }
        }).start();
        return view;
    }

    /** The clock ticks started in onCreateView stop with the view. */
    private TimeDateHandler mTimeDateTicker;

    @Override
    public void onDestroyView() {
        // The ticker is null when onCreateView never ran; stopping it here keeps ticks from
        // reaching the labels of a destroyed view.
        if (mTimeDateTicker != null) mTimeDateTicker.stop();
        super.onDestroyView();
    }
}
