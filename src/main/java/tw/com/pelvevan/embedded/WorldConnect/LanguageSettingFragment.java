/*
 * Shows the language settings screen: a clock header, a title and three language buttons whose
 * artwork and check marks reflect the language saved in MySettings. onCreate caches the activity's
 * Resources. onCreateView then finds the views, wires the buttons, starts a TimeDateHandler that
 * writes time and date into the header, and finally calls updateLanguageInfo to paint the current
 * choice. Tapping a language opens a confirmation dialog in that language; confirming saves the
 * choice, schedules MainActivity to relaunch through AlarmManager and ends the process, while
 * declining only restores the full-screen system UI. onDestroyView stops the ticker started with
 * the view.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class LanguageSettingFragment extends Fragment{
    /**
     * Log tag for the onCreate trace, which is written only while Debug is true.
     */
    private final String TAG = "LanguageFragment";
    private boolean Debug = false;
    private ImageButton mHomeButton;
    private TextView mTitle;
    private TextView mTime;
    private TextView mDate;
    private TextView mLocation;
    private TextView mTemperature;
    private ImageView mWeatherIcon;
    private ImageView mTemperatureFormat;
    private ImageButton mBack;
    private TextView mLanguageTitle;
    private ImageButton mEnglish;
    private ImageButton mTChinese;
    private ImageButton mSChinese;
    private ImageView mCheckEnglish;
    private ImageView mCheckTChinese;
    private ImageView mCheckSChinese;
    private TextView mStatus;
    /**
     * Last text built by updateLanguageInfo for the status label: the status title, a space, then
     * the localized language name.
     */
    private String status;
    /**
     * Cached in onCreate from the host activity; onCreateView and updateLanguageInfo both read it,
     * so they rely on onCreate having run first.
     */
    Resources resources;
    private Handler mMainUIHandler;
    /**
     * City name stored by setLocation and written to the location label by updateLocation.
     */
    private String currentCity;

    /**
     * Dialog texts are fixed strings per target language rather than resources, so each
     * confirmation reads in the language it offers whatever locale the app currently shows; the TW
     * set goes with the Traditional Chinese button, CN with Simplified and EN with English.
     */
    private String languageSwitchTW = "語系切換", languageSwitchEN = "LANGUAGE SWITCH", languageSwitchCN = "语系切换";
    private String languageChangeToTW = "切換到繁體中文?", languageChangeToEN = "Switch to English?", languageChangeToCN = "切换到简体中文?";
    private String yesTW = "是", yesEN = "Yes", yesCN = "是";
    private String noTW = "否", noEN = "No", noCN = "否";

    public void setHandler(Handler mMainUIHandler) {
        this.mMainUIHandler = mMainUIHandler;
    }

    /**
     * Only stores the city; the label changes on the next updateLocation call.
     */
    public void setLocation(String location) {
        currentCity = location;
    }

    /**
     * Does nothing while the location label is null, so calling it before that view exists has no
     * effect.
     */
    public void updateLocation() {
        if (mLocation != null)
            mLocation.setText(currentCity);
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Debug) {
            Log.e(TAG, "onCreate");
        }
        // Fetched here, before any view exists, because onCreateView uses it for the title colour
        // and the status text.
        resources = this.getActivity().getResources();
    }

    /**
     * Maps the saved "Language" value to one highlighted button, one visible check mark and the
     * status text; "English" and "Traditional_Chinese" get their own branches and any other value
     * falls to Simplified Chinese. For example a stored "Traditional_Chinese" sets tcbtn_hover,
     * hides the English and Simplified marks and shows status_title + " " + traditional_chinese.
     * Must run after onCreateView has found the buttons, check views and status label.
     */
    public void updateLanguageInfo(){
        String language = MySettings.sharedInstance().getString("Language");
        if (language.equals("English")) {
            mEnglish.setImageResource(R.drawable.enbtn_hover);
            mTChinese.setImageResource(R.drawable.tcbtn_normal);
            mSChinese.setImageResource(R.drawable.scbtn_normal);
            // Every branch sets all three visibilities, one VISIBLE and two INVISIBLE, so exactly
            // one mark shows afterwards; INVISIBLE keeps the hidden marks' space in the layout.
            mCheckEnglish.setImageResource(R.drawable.selectokicon);
            mCheckEnglish.setVisibility(View.VISIBLE);
            mCheckTChinese.setVisibility(View.INVISIBLE);
            mCheckSChinese.setVisibility(View.INVISIBLE);
            status = resources.getString(R.string.status_title) + " " + resources.getString(R.string.english);
            mStatus.setText(status);
        }
        else if (language.equals("Traditional_Chinese")) {
            mEnglish.setImageResource(R.drawable.enbtn_normal);
            mTChinese.setImageResource(R.drawable.tcbtn_hover);
            mSChinese.setImageResource(R.drawable.scbtn_normal);
            mCheckEnglish.setVisibility(View.INVISIBLE);
            mCheckTChinese.setImageResource(R.drawable.selectokicon);
            mCheckTChinese.setVisibility(View.VISIBLE);
            mCheckSChinese.setVisibility(View.INVISIBLE);
            status = resources.getString(R.string.status_title) + " " + resources.getString(R.string.traditional_chinese);
            mStatus.setText(status);
        }
        else {
            mEnglish.setImageResource(R.drawable.enbtn_normal);
            mTChinese.setImageResource(R.drawable.tcbtn_normal);
            mSChinese.setImageResource(R.drawable.scbtn_hover);
            mCheckEnglish.setVisibility(View.INVISIBLE);
            mCheckTChinese.setVisibility(View.INVISIBLE);
            mCheckSChinese.setImageResource(R.drawable.selectokicon);
            mCheckSChinese.setVisibility(View.VISIBLE);
            status = resources.getString(R.string.status_title) + " "+ resources.getString(R.string.simplified_chinese);
            mStatus.setText(status);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View mainLayout = inflater.inflate(R.layout.languagesetting_fragment, container, false);
        mHomeButton = (ImageButton) mainLayout.findViewById(R.id.homeButton_languageswitch);
        mTime = (TextView) mainLayout.findViewById(R.id.timetext_languageswitch);
        mDate = (TextView) mainLayout.findViewById(R.id.datetext_languageswitch);
        mBack = (ImageButton) mainLayout.findViewById(R.id.back_btn_languageswitch);
        mBack.setImageResource(R.drawable.insideback_button_selector);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back simply delegates to the activity's own back handling.
                getActivity().onBackPressed();
            }
        });
        updateLocation();
        mTitle = (TextView) mainLayout.findViewById(R.id.settingtitle_languageswitch);
        mTitle.setText(R.string.setting_title);
        // The tick listener writes into mTime and mDate, so both are looked up above before the
        // ticker starts; each view creation starts a fresh ticker, which onDestroyView stops.
        mTimeDateTicker = new TimeDateHandler(getActivity(), new TimeDateHandler.TimeDateTickListener() {
            @Override
            public void OnTick(String time, String date) {
                mTime.setText(time);
                mDate.setText(date);
            }
        });
        mTimeDateTicker.start();

        mLanguageTitle = (TextView) mainLayout.findViewById(R.id.title_languageswitch);
        mLanguageTitle.setText(R.string.language_switch);
        mLanguageTitle.setTextColor(resources.getColorStateList(R.color.setting_gray));

        mEnglish = (ImageButton) mainLayout.findViewById(R.id.english_languageswitch);
        mEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dialog
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(languageSwitchEN);
                alertDialog.setMessage(languageChangeToEN);
                alertDialog.setNegativeButton(noEN, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only re-applies the immersive full-screen flags to the decor
                        // view, hiding the status and navigation bars again; the saved language is
                        // left unchanged.
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        return;
                    }
                });
                alertDialog.setPositiveButton(yesEN, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The setting is written first, since nothing after System.exit runs.
                        MySettings.sharedInstance().putString("Language", "English", true);
                        Intent startMain = new Intent(getActivity(), MainActivity.class);
                        startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // All three language buttons use the same request code with
                        // FLAG_CANCEL_CURRENT, so a restart intent left from an earlier
                        // confirmation is cancelled and replaced rather than reused.
                        PendingIntent restartIntent = PendingIntent.getActivity(getActivity(), 123456, startMain, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                        // RTC fires at wall-clock time now plus 50 ms without waking the device;
                        // the alarm is held by the system service and outlives this process, which
                        // is what brings MainActivity back after the exit.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, restartIntent);
                        getActivity().finish();
                        // finish closes the activity and System.exit(0) ends the whole process, so
                        // the app comes back only as a fresh start through the pending alarm.
                        System.exit(0);
                        return;
                    }
                });
                alertDialog.show();
                return;
            }
        });

        mTChinese = (ImageButton) mainLayout.findViewById(R.id.tchinese_languageswitch);
        // Same flow as the English button, using the Traditional Chinese strings and the stored
        // value "Traditional_Chinese".
        mTChinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dialog
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(languageSwitchTW);
                alertDialog.setMessage(languageChangeToTW);
                alertDialog.setNegativeButton(noTW, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        return;
                    }
                });
                alertDialog.setPositiveButton(yesTW, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This value must match the string compared in updateLanguageInfo, or the
                        // screen would fall through to the Simplified Chinese branch.
                        MySettings.sharedInstance().putString("Language", "Traditional_Chinese", true);
                        Intent startMain = new Intent(getActivity(), MainActivity.class);
                        startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent restartIntent = PendingIntent.getActivity(getActivity(), 123456, startMain, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, restartIntent);
                        getActivity().finish();
                        System.exit(0);
                        return;
                    }
                });
                alertDialog.show();
                return;
            }
        });

        mSChinese = (ImageButton) mainLayout.findViewById(R.id.schinese_languageswitch);
        // Same flow again, using the Simplified Chinese strings and the stored value
        // "Simplified_Chinese".
        mSChinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dialog
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(languageSwitchCN);
                alertDialog.setMessage(languageChangeToCN);
                alertDialog.setNegativeButton(noCN, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        return;
                    }

                });
                alertDialog.setPositiveButton(yesCN, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Simplified Chinese is also the branch updateLanguageInfo uses for any
                        // unrecognised value.
                        MySettings.sharedInstance().putString("Language", "Simplified_Chinese", true);
                        Intent startMain = new Intent(getActivity(), MainActivity.class);
                        startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent restartIntent = PendingIntent.getActivity(getActivity(), 123456, startMain, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, restartIntent);
                        getActivity().finish();
                        System.exit(0);
                        return;
                    }
                });
                alertDialog.show();
                return;
            }
        });

        // The check marks and status label are found last, just before updateLanguageInfo, which
        // needs all of them along with the three buttons above.
        mCheckEnglish = (ImageView) mainLayout.findViewById(R.id.checked_english);
        mCheckTChinese = (ImageView) mainLayout.findViewById(R.id.checked_tchinese);
        mCheckSChinese = (ImageView) mainLayout.findViewById(R.id.checked_schinese);
        mStatus = (TextView) mainLayout.findViewById(R.id.statustext_languageswitch);
        updateLanguageInfo();
        return mainLayout;
    }

    /** The clock ticks started in onCreateView stop with the view. */
    private TimeDateHandler mTimeDateTicker;

    @Override
    public void onDestroyView() {
        // Stops the ticker so no further OnTick calls write into the discarded time and date
        // views.
        if (mTimeDateTicker != null) mTimeDateTicker.stop();
        super.onDestroyView();
    }
}
