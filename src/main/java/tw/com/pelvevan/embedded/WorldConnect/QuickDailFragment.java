/*
 * Provides a keypad for typing a house number of up to five digits and calling it, plus an
 * emergency panel with police and SOS buttons. Digit, clear, call, leave and mask clicks all go
 * through the one onClick switch, while the panel's buttons have their own listeners. writeFiled
 * and deleteFiled keep the typed digits in mIDText, always followed by a '_' cursor, and copy it
 * into the ID text view. Calls and screen changes go out as Messages to the UI handler set by
 * setHandler, keyed by UIComm.FragmentID ordinals, so that handler must be set before any button
 * is used. SOS dialogs go through a SosHandleUtil that is created on the first SOS click and then
 * reused.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class QuickDailFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "QuickDialFragment";
    private boolean Debug = false;

    ImageButton mLeave;
    ImageButton mCancel;
    ImageButton mNum1;
    ImageButton mNum2;
    ImageButton mNum3;
    ImageButton mNum4;
    ImageButton mNum5;
    ImageButton mNum6;
    ImageButton mNum7;
    ImageButton mNum8;
    ImageButton mNum9;
    ImageButton mNum0;
    ImageButton mCallOut;
    ImageButton mPolice;
    ImageButton mSos;
    ImageButton mEmergencyBtn;
    private RelativeLayout mBase;
    private RelativeLayout mSosBase;

    TextView mTitle;
    TextView mIDTitle;
    TextView mID;
    StringBuilder mIDText;

    /**
     * mHandler only times the 300 ms key highlight; mUIHandler receives the call and navigation
     * messages.
     */
    private Handler mHandler;
    private Handler mUIHandler;
    private int mContactID;
    private FrameLayout mBackgroundMask;
    private FrameLayout mSosCircle;

    private RelativeLayout mRelativeLayout;
    private FrameLayout mFrameLayout;
    Message msg;

    /**
     * Tracks whether the SOS circle is showing; it changes together with the circle's visibility
     * and the emergency button's visibility.
     */
    private boolean mSosVisiable;
    /**
     * Stays null until the first SOS click, so onPause checks it before use.
     */
    private SosHandleUtil sosHandle;

    private Resources resources;

    public void setHandler(Handler handler){
        mUIHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Debug)
            Log.e(TAG, "onCreate");
        resources = getActivity().getResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(Debug)
            Log.e(TAG, "onPause");
        // If a countdown is running when the fragment pauses, the SOS is sent at once rather than
        // left to the countdown.
        if(sosHandle != null && SosHandleUtil.isCountDown){
            sosHandle.sendSosImmediately();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.quick_dial_fragment, container, false);
        // Created on the thread that inflates the view, so the delayed image resets run on that
        // thread.
        mHandler = new Handler();
        mIDText = new StringBuilder();

        mCancel = (ImageButton)v.findViewById(R.id.btn_cancel_num);
        mCancel.setOnClickListener(this);

        mTitle = (TextView)v.findViewById(R.id.quick_dial_title_quickdial);
        mTitle.setText(R.string.quickdial);

        mIDTitle = (TextView)v.findViewById(R.id.id_quickdial);
        mIDTitle.setText(R.string.house_number);

        mID = (TextView)v.findViewById(R.id.txt_id_quickdial);

        // Starts the field as the bare cursor "_", which every later edit keeps as the last
        // character.
        writeFiled("_");

        mLeave = (ImageButton)v.findViewById(R.id.btn_up_arrow_id_dial);
        mLeave.setOnClickListener(this);

        mCallOut = (ImageButton)v.findViewById(R.id.btn_call);
        mCallOut.setOnClickListener(this);

        mBackgroundMask = (FrameLayout)v.findViewById(R.id.backgroundmask_quickdial);
        mBackgroundMask.setOnClickListener(this);

        // SOS frame
        mSosCircle = (FrameLayout)v.findViewById(R.id.frame_sos_id_dial);
        // Tapping the open circle hides it and brings back the emergency button.
        mSosCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSosVisiable){
                    mSosCircle.setVisibility(View.INVISIBLE);
                    mSosVisiable = false;
                    mEmergencyBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        mSosCircle.setVisibility(View.INVISIBLE);
        mSosVisiable = false;

        // setting sos circle size
        mSosBase =(RelativeLayout)v.findViewById(R.id.sos_circle_id_dial);
        // A square 75% of the screen width, for example 810 × 810 px when the width is 1080 px.
        FrameLayout.LayoutParams frame_param = new FrameLayout.LayoutParams(
                (int)(UIComm.ScreenWidth*0.75), (int)(UIComm.ScreenWidth*0.75));
        frame_param.gravity = Gravity.CENTER;
        mSosBase.setLayoutParams(frame_param);

        mEmergencyBtn=(ImageButton)v.findViewById(R.id.emergencybtn_id_dial);
        mEmergencyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel opens only when the ParseConfig setting is not empty; otherwise the
                // click does nothing.
                if(!MySettings.sharedInstance().getString("ParseConfig").isEmpty()) {

                    RelativeLayout.LayoutParams police_param;

                    // When CallGuard is true (the default if unset), the police button is 20% of
                    // the screen width, placed left with a 10% margin; when false it is 0 × 0 and
                    // so not seen.
                    if (MySettings.sharedInstance().getBoolean("CallGuard", true))
                        police_param = new RelativeLayout.LayoutParams((int) (UIComm.ScreenWidth * 0.2), (int) (UIComm.ScreenWidth * 0.2));
                    else
                        police_param = new RelativeLayout.LayoutParams(0, 0);
                    police_param.addRule(RelativeLayout.CENTER_VERTICAL);
                    police_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    police_param.setMargins((int) (UIComm.ScreenWidth * 0.1), 0, 0, 0);
                    // mPolice and mSos are assigned later in onCreateView, but this listener runs
                    // only on a click after that, so they are set by then.
                    mPolice.setLayoutParams(police_param);
                    mPolice.setLayoutParams(police_param);

                    RelativeLayout.LayoutParams sos_param = new RelativeLayout.LayoutParams((int) (UIComm.ScreenWidth * 0.2), (int) (UIComm.ScreenWidth * 0.2));

                    // With the police button shown, SOS sits at the right to balance it; without
                    // it, SOS is centred alone.
                    if (MySettings.sharedInstance().getBoolean("CallGuard", true)) {
                        sos_param.addRule(RelativeLayout.CENTER_VERTICAL);
                        sos_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        sos_param.setMargins(0, 0, (int) (UIComm.ScreenWidth * 0.1), 0);
                    } else
                        sos_param.addRule(RelativeLayout.CENTER_IN_PARENT);

                    mSos.setLayoutParams(sos_param);

                    // Because the emergency button is hidden while the circle shows, it is
                    // normally the else branch that runs here.
                    if (mSosVisiable) {
                        mSosCircle.setVisibility(View.INVISIBLE);
                        mSosVisiable = false;
                    } else {
                        mSosCircle.setVisibility(View.VISIBLE);
                        mSosVisiable = true;
                        mEmergencyBtn.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // police
        mPolice = (ImageButton)v.findViewById(R.id.leftPolice_id_dial);
        mPolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call out police number
                Bundle data = new Bundle();
                // The police call uses the fixed contact ID 110110 and goes to the UI handler as a
                // Callout_voice message, the same what as a house-number call.
                data.putInt("ContactID", 110110);
                Message message = Message.obtain(mUIHandler, UIComm.FragmentID.Callout_voice.ordinal());
                message.setData(data);
                message.sendToTarget();
            }
        });

        // sos
        mSos = (ImageButton)v.findViewById(R.id.rightSos_id_dial);
        mSos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single SosHandleUtil is kept across clicks, but its activity, context and
                // handler are set again on each click.
                if(sosHandle == null)
                    sosHandle = new SosHandleUtil();
                sosHandle.setActivity(getActivity());
                sosHandle.setContext(getActivity());
                sosHandle.setUIHandler(mUIHandler);
                sosHandle.createDialog();
            }
        });
        setNumeComponent(v);

        mBase = (RelativeLayout)v.findViewById(R.id.quick_dial_base_id);
        mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_in_down));
        return v;
    }

    void setNumeComponent(View v) {
        mNum1 = (ImageButton) v.findViewById(R.id.btn_num1);
        mNum1.setOnClickListener(this);
        mNum2 = (ImageButton) v.findViewById(R.id.btn_num2);
        mNum2.setOnClickListener(this);
        mNum3 = (ImageButton) v.findViewById(R.id.btn_num3);
        mNum3.setOnClickListener(this);
        mNum4 = (ImageButton) v.findViewById(R.id.btn_num4);
        mNum4.setOnClickListener(this);
        mNum5 = (ImageButton) v.findViewById(R.id.btn_num5);
        mNum5.setOnClickListener(this);
        mNum6 = (ImageButton) v.findViewById(R.id.btn_num6);
        mNum6.setOnClickListener(this);
        mNum7 = (ImageButton) v.findViewById(R.id.btn_num7);
        mNum7.setOnClickListener(this);
        mNum8 = (ImageButton) v.findViewById(R.id.btn_num8);
        mNum8.setOnClickListener(this);
        mNum9 = (ImageButton) v.findViewById(R.id.btn_num9);
        mNum9.setOnClickListener(this);
        mNum0 = (ImageButton) v.findViewById(R.id.btn_num0);
        mNum0.setOnClickListener(this);
    }

    /**
     * Replaces the trailing '_' with the digit and appends a new '_': starting from "_", pressing
     * 1 then 2 gives "1_" and then "12_".
     */
    void writeFiled(String num){

        if(mIDText == null)
            mIDText = new StringBuilder();

        // Edits are made only while the length is at most 5, so "12345_" (length 6) takes no more
        // digits and the number tops out at five.
        if(mIDText.length() <= 5) {
            if (mIDText.length() >= 1) {
                // Passing "_" changes the field only when it is empty, which is how onCreateView
                // seeds the cursor.
                if (!num.equals("_")) {
                    mIDText.deleteCharAt(mIDText.length() - 1);
                    mIDText.append(num);
                    mIDText.append("_");
                    mID.setText(mIDText);
                }
            } else {
                mIDText.append(num);
                mID.setText(mIDText);
            }
        }
    }

    /**
     * Removes the cursor and the last digit, then puts the cursor back: "12_" becomes "1_". A bare
     * "_" is left as it is.
     */
    void deleteFiled(){
        if( mIDText.length() != 0 ) {
            if ( mIDText.length()  > 1) {
                mIDText.deleteCharAt(mIDText.length() - 1);
                mIDText.deleteCharAt(mIDText.length() - 1);
                mIDText.append("_");
                mID.setText(mIDText);
            } else {
                mID.setText(mIDText);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Each digit briefly shows its active image, queues a reset to the normal image 300 ms
        // later, then writes the digit.
        switch (v.getId()){
            case R.id.btn_num1:
                mNum1.setImageResource(R.drawable.active1);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum1.setImageResource(R.drawable.normal1);
                    }
                },300);
                writeFiled("1");
                break;
            case R.id.btn_num2:
                mNum2.setImageResource(R.drawable.active2);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum2.setImageResource(R.drawable.normal2);
                    }
                },300);
                writeFiled("2");
                break;
            case R.id.btn_num3:
                mNum3.setImageResource(R.drawable.active3);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum3.setImageResource(R.drawable.normal3);
                    }
                },300);
                writeFiled("3");
                break;
            case R.id.btn_num4:
                mNum4.setImageResource(R.drawable.active4);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum4.setImageResource(R.drawable.normal4);
                    }
                },300);
                writeFiled("4");
                break;
            case R.id.btn_num5:
                mNum5.setImageResource(R.drawable.active5);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum5.setImageResource(R.drawable.normal5);
                    }
                },300);
                writeFiled("5");
                break;
            case R.id.btn_num6:
                mNum6.setImageResource(R.drawable.active6);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum6.setImageResource(R.drawable.normal6);
                    }
                },300);
                writeFiled("6");
                break;
            case R.id.btn_num7:
                mNum7.setImageResource(R.drawable.active7);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum7.setImageResource(R.drawable.normal7);
                    }
                },300);
                writeFiled("7");
                break;
            case R.id.btn_num8:
                mNum8.setImageResource(R.drawable.active8);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum8.setImageResource(R.drawable.normal8);
                    }
                },300);
                writeFiled("8");
                break;
            case R.id.btn_num9:
                mNum9.setImageResource(R.drawable.active9);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum9.setImageResource(R.drawable.normal9);
                    }
                },300);
                writeFiled("9");
                break;
            case R.id.btn_num0:
                mNum0.setImageResource(R.drawable.active0);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum0.setImageResource(R.drawable.normal0);
                    }
                },300);
                writeFiled("0");
                break;
            case R.id.btn_cancel_num:
                mCancel.setImageResource(R.drawable.clearbtn_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCancel.setImageResource(R.drawable.clearbtn_normal_big);
                    }
                },300);
                deleteFiled();
                break;
            case R.id.btn_call:
                Bundle data = new Bundle();
                // The shown text is sent as it is, trailing cursor included, so "12_" is sent for
                // the number 12.
                data.putString("HouseNumber", mID.getText().toString());

                Message message = Message.obtain(mUIHandler, UIComm.FragmentID.Callout_voice.ordinal());
                message.setData(data);
                message.sendToTarget();

                break;
            case R.id.btn_up_arrow_id_dial:
                // Starts the slide-out, leaves through the activity's back handling, then tells
                // the UI handler to go to SosButton.
                mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_out_up));
                getActivity().onBackPressed();
                Message.obtain(mUIHandler, UIComm.FragmentID.SosButton.ordinal()).sendToTarget();
                break;
        }
    }
}
