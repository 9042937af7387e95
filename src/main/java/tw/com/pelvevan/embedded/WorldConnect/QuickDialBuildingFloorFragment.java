/*
 * Shows an address-dial panel where the user types a building number and a floor on on-screen
 * keypads, then hands both values to a UI handler as a search request. Key presses go from onClick
 * to writeFiled and deleteFiled, which edit two StringBuilders that back the two text views. One
 * of two flags marks the active field, and that field's text ends in an underscore cursor. The
 * same view hosts an emergency overlay whose police and SOS buttons post messages to the handler
 * given through setHandler; the SOS message is sent only after a five-second countdown the user
 * can cancel. setHandler must be called before any of those buttons or the search button is
 * pressed, because every outgoing message is addressed to that handler.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.UIComm.FragmentID;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * A fragment that is its own click listener for the keypads, the two fields, the keyboard
 * switches, search and leave. The emergency, police, SOS and circle views get their own anonymous
 * listeners inside onCreateView.
 */
public class QuickDialBuildingFloorFragment extends Fragment implements OnClickListener {
    public static final String TAG = "QuickDialBFFragment";
    /**
     * Receives every outgoing message. Each message's what is the ordinal of a FragmentID
     * constant, so the receiver tells requests apart by that enum order.
     */
    private Handler mUIHandler;
    /**
     * Cached in onCreate from the host activity and read later by the SOS dialog and its countdown
     * to build their texts.
     */
    private Resources resources;
    
    /**
     * Stores the handler that all search, call and SOS messages target. It is not checked for
     * null, so it must be set before the user can press those buttons.
     */
    public void setHandler(Handler uIHandler) {
        this.mUIHandler = uIHandler;
    }

    TextView mBuilding;
    TextView mFloor;
    TextView mTitle;
    TextView mBuildingTitle;
    TextView mFloorTitle;
    /**
     * Editing buffers behind mBuilding and mFloor; the builder, not the view, holds the state
     * being edited. The active buffer ends with an underscore cursor and the inactive one holds
     * only typed characters. Example: after typing 1 and 2 into the floor, mFloorText is "12_".
     */
    StringBuilder mBuildingText;
    StringBuilder mFloorText;

    /**
     * Digit keys, bound in setNumComponent; each shows an active image for 300 ms when pressed.
     */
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
    /**
     * Upper-case letter keys, bound in setBigEnglisComponent; their layout is shown when the
     * language button is pressed.
     */
    ImageButton mEnglishA;
    ImageButton mEnglishB;
    ImageButton mEnglishC;
    ImageButton mEnglishD;
    ImageButton mEnglishE;
    ImageButton mEnglishF;
    ImageButton mEnglishG;
    ImageButton mEnglishH;
    ImageButton mEnglishI;
    ImageButton mEnglishJ;
    ImageButton mEnglishK;
    ImageButton mEnglishL;
    ImageButton mEnglishM;
    ImageButton mEnglishN;
    ImageButton mEnglishO;
    ImageButton mEnglishP;
    ImageButton mEnglishQ;
    ImageButton mEnglishR;
    ImageButton mEnglishS;
    ImageButton mEnglishT;
    ImageButton mEnglishU;
    ImageButton mEnglishV;
    ImageButton mEnglishW;
    ImageButton mEnglishX;
    ImageButton mEnglishY;
    ImageButton mEnglishZ;

    /**
     * Lower-case letter keys, bound in setLittleEnglisComponent; their layout starts hidden.
     */
    ImageButton mEnglisha;
    ImageButton mEnglishb;
    ImageButton mEnglishc;
    ImageButton mEnglishd;
    ImageButton mEnglishe;
    ImageButton mEnglishf;
    ImageButton mEnglishg;
    ImageButton mEnglishh;
    ImageButton mEnglishi;
    ImageButton mEnglishj;
    ImageButton mEnglishk;
    ImageButton mEnglishl;
    ImageButton mEnglishm;
    ImageButton mEnglishn;
    ImageButton mEnglisho;
    ImageButton mEnglishp;
    ImageButton mEnglishq;
    ImageButton mEnglishr;
    ImageButton mEnglishs;
    ImageButton mEnglisht;
    ImageButton mEnglishu;
    ImageButton mEnglishv;
    ImageButton mEnglishw;
    ImageButton mEnglishx;
    ImageButton mEnglishy;
    ImageButton mEnglishz;

    /**
     * Selects which field receives typed keys. The floor is active first, and the two field cases
     * in onClick flip both flags together, so after creation exactly one of them is true.
     */
    boolean mBuildingFlag = false;
    boolean mFloorFlag = true;

    /**
     * There is one clear button per keyboard layout (lower case, upper case, digits) and one
     * return-to-digits button per letter layout. Each kind shares its handling in onClick.
     */
    ImageButton mCancel;
    ImageButton mCancel_Big;
    ImageButton mCancel_Number;
    ImageButton mToNumber;
    ImageButton mToNumber_Big;
    ImageButton mToEnglish;
    ImageButton mSearch;
    ImageButton mLeave;
    /**
     * Emergency overlay buttons. mPolice sends a voice call request, and mSos starts the countdown
     * dialog.
     */
    ImageButton mPolice;
    ImageButton mSos;

    private LinearLayout mLinearLayout_number;
    private LinearLayout mLinearLayout_big_english;
    private LinearLayout mLinearLayout_little_english;
    
    private LinearLayout mBase;
    /**
     * Full-panel background. It slides in when the view is created and gets the slide-out
     * animation when the up arrow is pressed.
     */
    private FrameLayout mMask;
    ImageButton mEmergencyBtn;

    // for SOS
    private FrameLayout mSosCircle;
    private RelativeLayout mSosBase;
    /**
     * Tracks whether mSosCircle is showing. The emergency button and the circle's own listener
     * both read and flip it to decide which way to toggle.
     */
    private boolean mSosVisiable;
    /**
     * Five-second timer started from the SOS button. Both ways of dismissing the dialog cancel it,
     * and its onFinish sends the SOS.
     */
    CountDownTimer sosCountDown;
    AlertDialog.Builder sosConfirm;
    AlertDialog sosDialog;
    Message msg;

    /**
     * Created in onCreateView on the thread that builds the view. It is used only to post the 300
     * ms runnables that restore key images.
     */
    private Handler mHandler;
    
    /**
     * Gates the lifecycle logging; while it is false nothing is logged.
     */
    private boolean Debug = false;
	
    /**
     * Only caches resources here; all views are built in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Debug)  Log.e(TAG, "onCreate");
        
        // getActivity() is not null here, because the fragment is attached to its activity before
        // onCreate runs.
        resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching to container, because the framework adds the returned view
        // itself.
        View view = inflater.inflate(
                R.layout.quick_dial_buildingfloor_fragment, container, false);
        
        // Binds all 62 key buttons (10 digits, 26 upper case, 26 lower case) to this fragment's
        // onClick.
        setNumComponent(view);
        setLittleEnglisComponent(view);
        setBigEnglisComponent(view);
        
        // Must exist before any key can be pressed, because each flashing key case posts its image
        // reset through it.
        mHandler = new Handler();
        // Fresh buffers are made on each view creation, so a recreated view starts with empty
        // fields.
        mBuildingText = new StringBuilder();
        mFloorText = new StringBuilder();

        // Digits show first. The two letter layouts start invisible, and the keyboard cases in
        // onClick swap visibility.
        mLinearLayout_number = (LinearLayout)view.findViewById(R.id.number_keyboard_buildingfloor);
        mLinearLayout_number.setVisibility(LinearLayout.VISIBLE);
        
        mLinearLayout_big_english = (LinearLayout)view.findViewById(R.id.upper_case_keyboard_buildingfloor);
        mLinearLayout_big_english.setVisibility(LinearLayout.INVISIBLE);
        
        mLinearLayout_little_english = (LinearLayout)view.findViewById(R.id.lower_case_keyboard_buildingfloor);
        mLinearLayout_little_english.setVisibility(LinearLayout.INVISIBLE);

        mBuilding = (TextView) view.findViewById(R.id.txt_building_buildingfloor);
        mBuilding.setOnClickListener(this);
        mFloor = (TextView) view.findViewById(R.id.txt_floor_buildingfloor);
        mFloor.setOnClickListener(this);
        mTitle = (TextView) view.findViewById(R.id.quick_dial_title_buildingfloor);
        mTitle.setText(R.string.addressdial);
        mBuildingTitle = (TextView) view.findViewById(R.id.building_buildingfloor);
        mBuildingTitle.setText(R.string.building_number);
        mFloorTitle = (TextView) view.findViewById(R.id.floor_buildingfloor);
        mFloorTitle.setText(R.string.floor);
        
        // Because mFloorFlag starts true, this puts the cursor in the floor field: mFloorText
        // becomes "_" and the floor view shows it, while the building field is left untouched.
        writeFiled("_");

        mCancel = (ImageButton) view.findViewById(R.id.clearbtn_lower_case_buildingfloor);
        mCancel.setOnClickListener(this);
        
        mCancel_Number = (ImageButton) view.findViewById(R.id.clearbtn_num_buildingfloor);
        mCancel_Number.setOnClickListener(this);
        
        mCancel_Big = (ImageButton) view.findViewById(R.id.clearbtn_upper_case_buildingfloor);
        mCancel_Big.setOnClickListener(this);
        
        mToNumber = (ImageButton) view.findViewById(R.id.numswitchbtn_lower_case_buildingfloor);
        mToNumber.setOnClickListener(this);
        
        mToNumber_Big = (ImageButton) view.findViewById(R.id.numswitchbtn_upper_case_buildingfloor);
        mToNumber_Big.setOnClickListener(this);
        
        mToEnglish = (ImageButton) view.findViewById(R.id.btn_language_buildingfloor);
        mToEnglish.setOnClickListener(this);
        
        mSearch = (ImageButton) view.findViewById(R.id.btn_dial_buildingfloor);
        mSearch.setOnClickListener(this);
        
        // The mask also gets this fragment as its listener, but onClick has no case for its id, so
        // a tap on it runs no action.
        mMask = (FrameLayout) view.findViewById(R.id.backgroundmask_buildingfloor);
        mMask.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.anim_slide_in_down));
        mMask.setOnClickListener(this);
        
        mLeave = (ImageButton) view.findViewById(R.id.btn_up_arrow_buildingfloor);
        mLeave.setOnClickListener(this);
        mBase = (LinearLayout) view.findViewById(R.id.quick_dial_base_buildingfloor);
        
        mEmergencyBtn = (ImageButton) view.findViewById(R.id.emergencybtn_buildingfloor);
        // Opens or closes the emergency circle. It first lays out the police and SOS buttons from
        // the current settings, so a CallGuard change takes effect on the next tap.
        mEmergencyBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // The overlay opens only when the stored ParseConfig string is non-empty;
                // otherwise the tap does nothing.
                if(!MySettings.sharedInstance().getString("ParseConfig").isEmpty())
                {

                    RelativeLayout.LayoutParams policeParams;

                    // With CallGuard on (the default when it is unset), the police button is a
                    // square one fifth of the screen width. With it off, the button is sized 0 by
                    // 0 so it takes no space. Example: ScreenWidth 1080 gives 216 by 216 pixels.
                    if (MySettings.sharedInstance().getBoolean(
                            "CallGuard", true)) {
                        policeParams = new RelativeLayout.LayoutParams(
                                (int) (UIComm.ScreenWidth * 0.2),
                                (int) (UIComm.ScreenWidth * 0.2));
                    } else {
                        policeParams = new RelativeLayout.LayoutParams(0, 0);
                    }
                    policeParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    policeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // The left margin is a tenth of the screen width, 108 pixels for a width of
                    // 1080.
                    policeParams.setMargins((int) (UIComm.ScreenWidth * 0.1), 0,
                            0, 0);
                    mPolice.setLayoutParams(policeParams);
                    mPolice.setLayoutParams(policeParams);

                    // The SOS button is always the same square, and only its placement depends on
                    // CallGuard. It sits at the right edge with a mirrored margin when the police
                    // button is shown, and centred alone when it is not.
                    RelativeLayout.LayoutParams sosParams = new RelativeLayout.LayoutParams(
                            (int) (UIComm.ScreenWidth * 0.2),
                            (int) (UIComm.ScreenWidth * 0.2));
                    if (MySettings.sharedInstance().getBoolean(
                            "CallGuard", true)) {
                        sosParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        sosParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        sosParams.setMargins(0, 0,
                                (int) (UIComm.ScreenWidth * 0.1), 0);
                    } else {
                        sosParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    }
                    mSos.setLayoutParams(sosParams);

                    // Opening the circle also hides the emergency button. Closing it normally goes
                    // through the circle's own listener below, which shows the button again.
                    if (mSosVisiable == true) {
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

        mSosCircle = (FrameLayout) view.findViewById(R.id.frame_sos_buildingfloor);
        // Tapping the circle's frame closes it and brings the emergency button back. The flag
        // check makes a tap while the circle is already closed do nothing.
        mSosCircle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSosVisiable == true) {
                    mSosCircle.setVisibility(View.INVISIBLE);
                    mSosVisiable = false;
                    mEmergencyBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // The overlay starts closed, and the flag is set to match.
        mSosCircle.setVisibility(View.INVISIBLE);
        mSosVisiable = false;

        mSosBase = (RelativeLayout) view.findViewById(R.id.sos_circle_buildingfloor);

        // The circle is a square three quarters of the screen width, centred in its frame. With
        // ScreenWidth 1080 that is 810 by 810 pixels.
        android.widget.FrameLayout.LayoutParams circleParams = new android.widget.FrameLayout.LayoutParams(
                (int) (UIComm.ScreenWidth * 0.75),
                (int) (UIComm.ScreenWidth * 0.75));
        circleParams.gravity = Gravity.CENTER;
        mSosBase.setLayoutParams(circleParams);

        // mPolice and mSos are assigned after the emergency listener that lays them out. That
        // listener runs only on a later tap, by which time both fields are set.
        mPolice = (ImageButton) view.findViewById(R.id.leftPolice_buildingfloor);
        mPolice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks the UI handler for a voice call by sending Callout_voice with a fixed
                // ContactID in the bundle. No countdown or confirmation comes first.
                Bundle bundle = new Bundle();
                bundle.putInt("ContactID", 110110);
                // Message.obtain ties the message to mUIHandler, and sendToTarget queues it there
                // with the Callout_voice ordinal as what.
                Message msg = Message.obtain(mUIHandler, FragmentID.Callout_voice.ordinal());
                msg.setData(bundle);
                msg.sendToTarget();
            }
        });

        mSos = (ImageButton) view.findViewById(R.id.rightSos_buildingfloor);
        mSos.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Builds a confirmation dialog whose only button is Cancel. The message starts at
                // 5 to match the first second of the countdown started below.
                sosConfirm = new AlertDialog.Builder(getActivity())
                    .setTitle(resources.getString(R.string.alert))
                    .setMessage(resources.getString(R.string.send_sos) + " 5")
                    .setNegativeButton(resources.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // Stopping the timer is what keeps the SOS from being sent. On
                                    // API 19 and later, where these flags exist, the immersive
                                    // flags are then re-applied so the system bars hide again
                                    // after the dialog.
                                    sosCountDown.cancel();
                                    if (Build.VERSION.SDK_INT >= 19){
                                        View decorView = getActivity().getWindow().getDecorView();
                                        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
										decorView.setSystemUiVisibility(uiOptions);
									}
                                }
                            });
                sosDialog = sosConfirm.create();
                // Dismissing with back or an outside tap goes through onCancel rather than the
                // Cancel button, so it needs its own timer cancel.
                sosDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        sosCountDown.cancel();
                    }
                });
                // The dialog is shown before the timer exists. Its listeners run only on later UI
                // events, after sosCountDown is assigned below on this same thread.
                sosDialog.show();
                
                // 5000 ms in total with 1000 ms ticks. Each tick rewrites the dialog message with
                // the whole seconds left.
                sosCountDown = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division truncates, so a tick at 3998 ms left shows 3.
                        sosDialog.setMessage(resources
                                .getString(R.string.send_sos)
                                + " " + millisUntilFinished / 1000);
                    }
                    
                    @Override
                    public void onFinish() {
                        // If nobody cancels within five seconds, the dialog closes and the SOS
                        // goes out as CPMS_sos with alertType 4 in its bundle.
                        sosDialog.dismiss();
                        
                        Bundle bundle = new Bundle();
                        bundle.putInt("alertType", 4);
                        msg = Message.obtain(mUIHandler, FragmentID.CPMS_sos.ordinal());
                        msg.setData(bundle);
                        msg.sendToTarget();
                        
                        // getActivity() is checked here because the timer can fire after the
                        // fragment has left its activity.
                        if (Build.VERSION.SDK_INT >= 19 && getActivity() != null){
                            View decorView = getActivity().getWindow().getDecorView();
							int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
							decorView.setSystemUiVisibility(uiOptions);
						}
                    }
                }.start();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // A pending SOS is not cancelled here: the countdown still sends it (onFinish).
        if (sosDialog != null)
            sosDialog.dismiss();
        super.onDestroyView();
    }
    
    /**
     * Binds the ten digit buttons to onClick by id. Each id must exist in the inflated layout;
     * otherwise findViewById returns null and the setOnClickListener call throws.
     */
    void setNumComponent(View view) {
        mNum1 = (ImageButton) view.findViewById(R.id.btn_num1_buildingfloor);
        mNum1.setOnClickListener(this);
        mNum2 = (ImageButton) view.findViewById(R.id.btn_num2_buildingfloor);
        mNum2.setOnClickListener(this);
        mNum3 = (ImageButton) view.findViewById(R.id.btn_num3_buildingfloor);
        mNum3.setOnClickListener(this);
        mNum4 = (ImageButton) view.findViewById(R.id.btn_num4_buildingfloor);
        mNum4.setOnClickListener(this);
        mNum5 = (ImageButton) view.findViewById(R.id.btn_num5_buildingfloor);
        mNum5.setOnClickListener(this);
        mNum6 = (ImageButton) view.findViewById(R.id.btn_num6_buildingfloor);
        mNum6.setOnClickListener(this);
        mNum7 = (ImageButton) view.findViewById(R.id.btn_num7_buildingfloor);
        mNum7.setOnClickListener(this);
        mNum8 = (ImageButton) view.findViewById(R.id.btn_num8_buildingfloor);
        mNum8.setOnClickListener(this);
        mNum9 = (ImageButton) view.findViewById(R.id.btn_num9_buildingfloor);
        mNum9.setOnClickListener(this);
        mNum0 = (ImageButton) view.findViewById(R.id.btn_num0_buildingfloor);
        mNum0.setOnClickListener(this);
    }
    
    /**
     * Same binding for the 26 upper-case keys, whose ids carry the _big suffix.
     */
    void setBigEnglisComponent(View view) {

        mEnglishA = (ImageButton) view.findViewById(R.id.btn_a_big_buildingfloor);
        mEnglishA.setOnClickListener(this);
        mEnglishB = (ImageButton) view.findViewById(R.id.btn_b_big_buildingfloor);
        mEnglishB.setOnClickListener(this);
        mEnglishC = (ImageButton) view.findViewById(R.id.btn_c_big_buildingfloor);
        mEnglishC.setOnClickListener(this);
        mEnglishD = (ImageButton) view.findViewById(R.id.btn_d_big_buildingfloor);
        mEnglishD.setOnClickListener(this);
        mEnglishE = (ImageButton) view.findViewById(R.id.btn_e_big_buildingfloor);
        mEnglishE.setOnClickListener(this);
        mEnglishF = (ImageButton) view.findViewById(R.id.btn_f_big_buildingfloor);
        mEnglishF.setOnClickListener(this);
        mEnglishG = (ImageButton) view.findViewById(R.id.btn_g_big_buildingfloor);
        mEnglishG.setOnClickListener(this);
        mEnglishH = (ImageButton) view.findViewById(R.id.btn_h_big_buildingfloor);
        mEnglishH.setOnClickListener(this);
        mEnglishI = (ImageButton) view.findViewById(R.id.btn_i_big_buildingfloor);
        mEnglishI.setOnClickListener(this);
        mEnglishJ = (ImageButton) view.findViewById(R.id.btn_j_big_buildingfloor);
        mEnglishJ.setOnClickListener(this);
        mEnglishK = (ImageButton) view.findViewById(R.id.btn_k_big_buildingfloor);
        mEnglishK.setOnClickListener(this);
        mEnglishL = (ImageButton) view.findViewById(R.id.btn_l_big_buildingfloor);
        mEnglishL.setOnClickListener(this);
        mEnglishM = (ImageButton) view.findViewById(R.id.btn_m_big_buildingfloor);
        mEnglishM.setOnClickListener(this);
        mEnglishN = (ImageButton) view.findViewById(R.id.btn_n_big_buildingfloor);
        mEnglishN.setOnClickListener(this);
        mEnglishO = (ImageButton) view.findViewById(R.id.btn_o_big_buildingfloor);
        mEnglishO.setOnClickListener(this);
        mEnglishP = (ImageButton) view.findViewById(R.id.btn_p_big_buildingfloor);
        mEnglishP.setOnClickListener(this);
        mEnglishQ = (ImageButton) view.findViewById(R.id.btn_q_big_buildingfloor);
        mEnglishQ.setOnClickListener(this);
        mEnglishR = (ImageButton) view.findViewById(R.id.btn_r_big_buildingfloor);
        mEnglishR.setOnClickListener(this);
        mEnglishS = (ImageButton) view.findViewById(R.id.btn_s_big_buildingfloor);
        mEnglishS.setOnClickListener(this);
        mEnglishT = (ImageButton) view.findViewById(R.id.btn_t_big_buildingfloor);
        mEnglishT.setOnClickListener(this);
        mEnglishU = (ImageButton) view.findViewById(R.id.btn_u_big_buildingfloor);
        mEnglishU.setOnClickListener(this);
        mEnglishV = (ImageButton) view.findViewById(R.id.btn_v_big_buildingfloor);
        mEnglishV.setOnClickListener(this);
        mEnglishW = (ImageButton) view.findViewById(R.id.btn_w_big_buildingfloor);
        mEnglishW.setOnClickListener(this);
        mEnglishX = (ImageButton) view.findViewById(R.id.btn_x_big_buildingfloor);
        mEnglishX.setOnClickListener(this);
        mEnglishY = (ImageButton) view.findViewById(R.id.btn_y_big_buildingfloor);
        mEnglishY.setOnClickListener(this);
        mEnglishZ = (ImageButton) view.findViewById(R.id.btn_z_big_buildingfloor);
        mEnglishZ.setOnClickListener(this);

    }
    
    /**
     * Same binding for the 26 lower-case keys.
     */
    void setLittleEnglisComponent(View view) {

        mEnglisha = (ImageButton) view.findViewById(R.id.btn_a_buildingfloor);
        mEnglisha.setOnClickListener(this);
        mEnglishb = (ImageButton) view.findViewById(R.id.btn_b_buildingfloor);
        mEnglishb.setOnClickListener(this);
        mEnglishc = (ImageButton) view.findViewById(R.id.btn_c_buildingfloor);
        mEnglishc.setOnClickListener(this);
        mEnglishd = (ImageButton) view.findViewById(R.id.btn_d_buildingfloor);
        mEnglishd.setOnClickListener(this);
        mEnglishe = (ImageButton) view.findViewById(R.id.btn_e_buildingfloor);
        mEnglishe.setOnClickListener(this);
        mEnglishf = (ImageButton) view.findViewById(R.id.btn_f_buildingfloor);
        mEnglishf.setOnClickListener(this);
        mEnglishg = (ImageButton) view.findViewById(R.id.btn_g_buildingfloor);
        mEnglishg.setOnClickListener(this);
        mEnglishh = (ImageButton) view.findViewById(R.id.btn_h_buildingfloor);
        mEnglishh.setOnClickListener(this);
        mEnglishi = (ImageButton) view.findViewById(R.id.btn_i_buildingfloor);
        mEnglishi.setOnClickListener(this);
        mEnglishj = (ImageButton) view.findViewById(R.id.btn_j_buildingfloor);
        mEnglishj.setOnClickListener(this);
        mEnglishk = (ImageButton) view.findViewById(R.id.btn_k_buildingfloor);
        mEnglishk.setOnClickListener(this);
        mEnglishl = (ImageButton) view.findViewById(R.id.btn_l_buildingfloor);
        mEnglishl.setOnClickListener(this);
        mEnglishm = (ImageButton) view.findViewById(R.id.btn_m_buildingfloor);
        mEnglishm.setOnClickListener(this);
        mEnglishn = (ImageButton) view.findViewById(R.id.btn_n_buildingfloor);
        mEnglishn.setOnClickListener(this);
        mEnglisho = (ImageButton) view.findViewById(R.id.btn_o_buildingfloor);
        mEnglisho.setOnClickListener(this);
        mEnglishp = (ImageButton) view.findViewById(R.id.btn_p_buildingfloor);
        mEnglishp.setOnClickListener(this);
        mEnglishq = (ImageButton) view.findViewById(R.id.btn_q_buildingfloor);
        mEnglishq.setOnClickListener(this);
        mEnglishr = (ImageButton) view.findViewById(R.id.btn_r_buildingfloor);
        mEnglishr.setOnClickListener(this);
        mEnglishs = (ImageButton) view.findViewById(R.id.btn_s_buildingfloor);
        mEnglishs.setOnClickListener(this);
        mEnglisht = (ImageButton) view.findViewById(R.id.btn_t_buildingfloor);
        mEnglisht.setOnClickListener(this);
        mEnglishu = (ImageButton) view.findViewById(R.id.btn_u_buildingfloor);
        mEnglishu.setOnClickListener(this);
        mEnglishv = (ImageButton) view.findViewById(R.id.btn_v_buildingfloor);
        mEnglishv.setOnClickListener(this);
        mEnglishw = (ImageButton) view.findViewById(R.id.btn_w_buildingfloor);
        mEnglishw.setOnClickListener(this);
        mEnglishx = (ImageButton) view.findViewById(R.id.btn_x_buildingfloor);
        mEnglishx.setOnClickListener(this);
        mEnglishy = (ImageButton) view.findViewById(R.id.btn_y_buildingfloor);
        mEnglishy.setOnClickListener(this);
        mEnglishz = (ImageButton) view.findViewById(R.id.btn_z_buildingfloor);
        mEnglishz.setOnClickListener(this);
    }

    /**
     * Appends key to the active field while keeping an underscore as the last character, as a
     * cursor. A "_" key only adds a cursor; any other key replaces the cursor with itself and adds
     * a new one. The gate checks length before the write, so the building holds at most five
     * characters plus the cursor and the floor at most four. Example for the floor: "_", "7_",
     * "7F_", "7F1_", "7F12_"; that last length of 5 fails the check, so further keys are dropped.
     */
    void writeFiled(String key) {
        if (mBuildingFlag == true) {
            if (mBuildingText == null)
                mBuildingText = new StringBuilder();
            // Example: "1234_" (length 5) still accepts a key and becomes "12345_". At length 6
            // every key is ignored.
            if(mBuildingText.length() <= 5){
                // An empty buffer gets key as it is. This is how the first "_" cursor is written
                // when the field becomes active.
                if(mBuildingText.length() >= 1) {
                    if(key.equals("_")) {
                        mBuildingText.append(key);
                        mBuilding.setText(mBuildingText);
                    } else {
                        // Removes the cursor before appending, which relies on the last character
                        // being the cursor. The field cases in onClick keep that true by adding
                        // the cursor back through writeFiled("_") whenever a field becomes active.
                        mBuildingText.deleteCharAt(mBuildingText.length()-1);
                        mBuildingText.append(key);
                        mBuildingText.append("_");
                        mBuilding.setText(mBuildingText);
                    }
                } else {
                    mBuildingText.append(key);
                    mBuilding.setText(mBuildingText);
                }
            }
        } else if (mFloorFlag == true) {
            if (mFloorText == null)
                mFloorText = new StringBuilder();

            if (mFloorText.length() <= 4) {
                if (mFloorText.length() >= 1) {
                    if(key.equals("_")) {
                        mFloorText.append(key);
                        mFloor.setText(mFloorText);
                    } else {
                        mFloorText.deleteCharAt(mFloorText.length()-1);
                        mFloorText.append(key);
                        mFloorText.append("_");
                        mFloor.setText(mFloorText);
                    }
                } else {
                    mFloorText.append(key);
                    mFloor.setText(mFloorText);
                }
            }
        }
    }

    /**
     * Removes the last typed character of the active field and keeps the cursor. The cursor and
     * the character before it are dropped and a fresh cursor is added, so "12_" becomes "1_" and
     * "1_" becomes "_". A buffer holding only "_" is left as it is, and an empty buffer is
     * skipped.
     */
    void deleteFiled() {
        if (mBuildingFlag == true) {
            if (mBuildingText.length() != 0) {
                if (mBuildingText.length() > 1) {
                    mBuildingText
                            .deleteCharAt(mBuildingText.length() - 1);
                    mBuildingText
                            .deleteCharAt(mBuildingText.length() - 1);
                    mBuildingText.append("_");
                    mBuilding.setText(mBuildingText);
                } else {
                    // Length 1 is only the cursor, so nothing is deleted; the text is just set
                    // again.
                    mBuilding.setText(mBuildingText);
                }
            }
        } else if (mFloorFlag == true) {
            if (mFloorText.length() != 0) {
                if (mFloorText.length() > 1) {
                    mFloorText
                            .deleteCharAt(mFloorText.length() - 1);
                    mFloorText
                            .deleteCharAt(mFloorText.length() - 1);
                    mFloorText.append("_");
                    mFloor.setText(mFloorText);
                } else {
                    mFloor.setText(mFloorText);
                }
            }
        }
    }

    /**
     * Dispatches every click routed to this fragment by view id. Letter and digit cases call
     * writeFiled, clear cases call deleteFiled, field cases move the cursor, and layout cases swap
     * which keyboard is visible.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Reads the values from the text views rather than the buffers, and drops the last
            // character of the active field, which is its cursor. Example: inactive building "12"
            // and active floor "3_" give BuildingNumber "12" and Floor "3".
            case R.id.btn_dial_buildingfloor:
            {
                Bundle bundle = new Bundle();
                String tempbuildingNumber, tempFloor;
                // The flag tells whether this view ends in the cursor. The length check keeps
                // substring from running on an empty text.
                if(mBuildingFlag)
                    tempbuildingNumber = (mBuilding.getText().length() > 0 ) ? mBuilding.getText().toString().substring(0, mBuilding.getText().toString().length()-1) : mBuilding.getText().toString();
                else
                    tempbuildingNumber = mBuilding.getText().toString();
                if(mFloorFlag)
                    tempFloor = (mFloor.getText().length() > 0 ) ? mFloor.getText().toString().substring(0, mFloor.getText().toString().length()-1) : mFloor.getText().toString();
                else
                    tempFloor = mFloor.getText().toString();
                    
                bundle.putString("BuildingNumber", tempbuildingNumber);
                bundle.putString("Floor", tempFloor);

                // The panel is closed through the activity's back handling before the messages go
                // out. The handler then receives SearchResult with both values, followed by a
                // separate SosButton message with no data.
                getActivity().onBackPressed();

                Message msg = Message.obtain(mUIHandler, FragmentID.SearchResult.ordinal());
                msg.setData(bundle);
                msg.sendToTarget();
                
                Message msg_sos = Message.obtain(mUIHandler, FragmentID.SosButton.ordinal());
                msg_sos.sendToTarget();
                break;
            }
            // Sets the slide-out animation on the mask, then closes the panel through back
            // handling.
            case R.id.btn_up_arrow_buildingfloor:
                mMask.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                    R.anim.anim_slide_out_up));
            getActivity().onBackPressed();
            
            break;

            // Moves the cursor to the building, and does nothing if it is already there. Otherwise
            // the floor's trailing cursor is removed, the flags swap, and writeFiled("_") appends
            // a cursor to the building buffer. Example: floor "3_" and building "" become floor
            // "3" and building "_".
            case R.id.txt_building_buildingfloor:
                if (mBuildingFlag == true)
                    break;
                mBuildingFlag = true;
                if (mFloorFlag == true) {
                    mFloorText.deleteCharAt(mFloorText.length()-1);
                    mFloor.setText(mFloorText);
                }
                mFloorFlag = false;
                writeFiled("_");
                break;

            // Mirror of the building case: the building loses its cursor and the floor gets one,
            // so building "12_" and floor "3" become "12" and "3_".
            case R.id.txt_floor_buildingfloor:
                if (mFloorFlag == true)
                    break;
                if (mBuildingFlag == true) {
                    mBuildingText.deleteCharAt(mBuildingText.length()-1);
                    mBuilding.setText(mBuildingText);
                }
                mBuildingFlag = false;
                mFloorFlag = true;
                writeFiled("_");
                break;

                // english
            case R.id.btn_a_big_buildingfloor:
            {
                mEnglishA.setImageResource(R.drawable.a_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread 300 ms later. If the key is pressed again within
                        // that time, each press posts its own reset, and the first to run restores
                        // the image.
                        mEnglishA.setImageResource(R.drawable.a_big);
                    }
                }, 300);
                // With the building field at "1_" this gives "1A_". In a full field the write is
                // dropped, but the key still flashes.
                writeFiled("A");
                break;
            }
            // The lower-case a, b and c keys flash like the upper-case ones. From d onward the
            // lower-case cases only write the letter.
            case R.id.btn_a_buildingfloor:
            {
                mEnglisha.setImageResource(R.drawable.a_active);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglisha.setImageResource(R.drawable.a);
                    }
                }, 300);
                writeFiled("a");
                break;
            }

            case R.id.btn_b_big_buildingfloor:
            {
                mEnglishB.setImageResource(R.drawable.b_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishB.setImageResource(R.drawable.b_big);
                    }
                }, 300);
                writeFiled("B");
                break;
            }
            case R.id.btn_b_buildingfloor:
            {
                mEnglishb.setImageResource(R.drawable.b_active);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishb.setImageResource(R.drawable.b);
                    }
                }, 300);

                writeFiled("b");
                break;
            }

            case R.id.btn_c_big_buildingfloor:
            {
                mEnglishC.setImageResource(R.drawable.c_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishC.setImageResource(R.drawable.c_big);
                    }
                }, 300);
                writeFiled("C");
                break;
            }
            case R.id.btn_c_buildingfloor:
            {
                mEnglishc.setImageResource(R.drawable.c_active);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishc.setImageResource(R.drawable.c);
                    }
                }, 300);

                writeFiled("c");
                break;
            }

            case R.id.btn_d_big_buildingfloor:
            {
                mEnglishD.setImageResource(R.drawable.d_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishD.setImageResource(R.drawable.d_big);
                    }
                }, 300);
                writeFiled("D");
                break;
            }
            // Writes "d" straight away with no image change on the key, as do the remaining
            // lower-case cases.
            case R.id.btn_d_buildingfloor:
                writeFiled("d");
                break;

            case R.id.btn_e_big_buildingfloor:
            {
                mEnglishE.setImageResource(R.drawable.e_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishE.setImageResource(R.drawable.e_big);
                    }
                }, 300);
                writeFiled("E");
                break;
            }
            case R.id.btn_e_buildingfloor:
                writeFiled("e");
                break;

            case R.id.btn_f_big_buildingfloor:
            {
                mEnglishF.setImageResource(R.drawable.f_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishF.setImageResource(R.drawable.f_big);
                    }
                }, 300);
                writeFiled("F");
                break;
            }
            case R.id.btn_f_buildingfloor:
                writeFiled("f");
                break;

            case R.id.btn_g_big_buildingfloor:
            {
                mEnglishG.setImageResource(R.drawable.g_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishG.setImageResource(R.drawable.g_big);
                    }
                }, 300);
                writeFiled("G");
                break;
            }
            case R.id.btn_g_buildingfloor:
                writeFiled("g");
                break;

            case R.id.btn_h_big_buildingfloor:
            {
                mEnglishH.setImageResource(R.drawable.h_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishH.setImageResource(R.drawable.h_big);
                    }
                }, 300);
                writeFiled("H");
                break;
            }
            case R.id.btn_h_buildingfloor:
                writeFiled("h");
                break;

            case R.id.btn_i_big_buildingfloor:
            {
                mEnglishI.setImageResource(R.drawable.i_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishI.setImageResource(R.drawable.i_big);
                    }
                }, 300);
                writeFiled("I");
                break;
            }
            case R.id.btn_i_buildingfloor:
                writeFiled("i");
                break;

            case R.id.btn_j_big_buildingfloor:
            {
                mEnglishJ.setImageResource(R.drawable.j_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishJ.setImageResource(R.drawable.j_big);
                    }
                }, 300);
                writeFiled("J");
                break;
            }
            case R.id.btn_j_buildingfloor:
                writeFiled("j");
                break;

            case R.id.btn_k_big_buildingfloor:
            {
                mEnglishK.setImageResource(R.drawable.k_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishK.setImageResource(R.drawable.k_big);
                    }
                }, 300);
                writeFiled("K");
                break;
            }
            case R.id.btn_k_buildingfloor:
                writeFiled("k");
                break;
                
            case R.id.btn_l_big_buildingfloor:
            {
                mEnglishL.setImageResource(R.drawable.l_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishL.setImageResource(R.drawable.l_big);
                    }
                }, 300);
                writeFiled("L");
                break;
            }
            case R.id.btn_l_buildingfloor:
                writeFiled("l");
                break;

            case R.id.btn_m_big_buildingfloor:
            {
                mEnglishM.setImageResource(R.drawable.m_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishM.setImageResource(R.drawable.m_big);
                    }
                }, 300);
                writeFiled("M");
                break;
            }
            case R.id.btn_m_buildingfloor:
                writeFiled("m");
                break;

            case R.id.btn_n_big_buildingfloor:
            {
                mEnglishN.setImageResource(R.drawable.n_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishN.setImageResource(R.drawable.n_big);
                    }
                }, 300);
                writeFiled("N");
                break;
            }
            case R.id.btn_n_buildingfloor:
                writeFiled("n");
                break;

            case R.id.btn_o_big_buildingfloor:
            {
                mEnglishO.setImageResource(R.drawable.o_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishO.setImageResource(R.drawable.o_big);
                    }
                }, 300);
                writeFiled("O");
                break;
            }
            case R.id.btn_o_buildingfloor:
                writeFiled("o");
                break;

            case R.id.btn_p_big_buildingfloor:
            {
                mEnglishP.setImageResource(R.drawable.p_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishP.setImageResource(R.drawable.p_big);
                    }
                }, 300);
                writeFiled("P");
                break;
            }
            case R.id.btn_p_buildingfloor:
                writeFiled("p");
                break;

            case R.id.btn_q_big_buildingfloor:
            {
                mEnglishQ.setImageResource(R.drawable.q_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishQ.setImageResource(R.drawable.q_big);
                    }
                }, 300);
                writeFiled("Q");
                break;
            }
            case R.id.btn_q_buildingfloor:
                writeFiled("q");
                break;

            case R.id.btn_r_big_buildingfloor:
            {
                mEnglishR.setImageResource(R.drawable.r_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishR.setImageResource(R.drawable.r_big);
                    }
                }, 300);
                writeFiled("R");
                break;
            }
            case R.id.btn_r_buildingfloor:
                writeFiled("r");
                break;

            case R.id.btn_s_big_buildingfloor:
            {
                mEnglishS.setImageResource(R.drawable.s_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishS.setImageResource(R.drawable.s_big);
                    }
                }, 300);
                writeFiled("S");
                break;
            }
            case R.id.btn_s_buildingfloor:
                writeFiled("s");
                break;

            case R.id.btn_t_big_buildingfloor:
            {
                mEnglishT.setImageResource(R.drawable.t_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishT.setImageResource(R.drawable.t_big);
                    }
                }, 300);
                writeFiled("T");
                break;
            }
            case R.id.btn_t_buildingfloor:
                writeFiled("t");
                break;

            case R.id.btn_u_big_buildingfloor:
            {
                mEnglishU.setImageResource(R.drawable.u_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishU.setImageResource(R.drawable.u_big);
                    }
                }, 300);
                writeFiled("U");
                break;
            }
            case R.id.btn_u_buildingfloor:
                writeFiled("u");
                break;

            case R.id.btn_v_big_buildingfloor:
            {
                mEnglishV.setImageResource(R.drawable.v_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishV.setImageResource(R.drawable.v_big);
                    }
                }, 300);
                writeFiled("V");
                break;
            }
            case R.id.btn_v_buildingfloor:
                writeFiled("v");
                break;

            case R.id.btn_w_big_buildingfloor:
            {
                mEnglishW.setImageResource(R.drawable.w_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishW.setImageResource(R.drawable.w_big);
                    }
                }, 300);
                writeFiled("W");
                break;
            }
            case R.id.btn_w_buildingfloor:
                writeFiled("w");
                break;

            case R.id.btn_x_big_buildingfloor:
            {
                mEnglishX.setImageResource(R.drawable.x_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishX.setImageResource(R.drawable.x_big);
                    }
                }, 300);
                writeFiled("X");
                break;
            }
            case R.id.btn_x_buildingfloor:
                writeFiled("x");
                break;

            case R.id.btn_y_big_buildingfloor:
            {
                mEnglishY.setImageResource(R.drawable.y_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishY.setImageResource(R.drawable.y_big);
                    }
                }, 300);
                writeFiled("Y");
                break;
            }
            case R.id.btn_y_buildingfloor:
                writeFiled("y");
                break;


            case R.id.btn_z_big_buildingfloor:
            {
                mEnglishZ.setImageResource(R.drawable.z_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEnglishZ.setImageResource(R.drawable.z_big);
                    }
                }, 300);
                // Like the other letters, Z goes into whichever field holds the cursor, building
                // or floor.
                writeFiled("Z");
                break;
            }
            case R.id.btn_z_buildingfloor:
                writeFiled("z");
                break;

            // All three clear buttons call deleteFiled; only the upper-case one also flashes its
            // image.
            case R.id.clearbtn_lower_case_buildingfloor:
            {
                deleteFiled();
                break;
            }

            case R.id.clearbtn_num_buildingfloor:

            {
                deleteFiled();
                break;
            }

            case R.id.clearbtn_upper_case_buildingfloor:
                mCancel_Big.setImageResource(R.drawable.clearbtn_active_big);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCancel_Big.setImageResource(R.drawable.clearbtn_normal_big);    
                    }
                }, 300);
                deleteFiled();
                break;

            // Both return-to-digits buttons show the digit keyboard and hide both letter
            // keyboards, whichever letter layout was showing.
            case R.id.numswitchbtn_lower_case_buildingfloor:
            case R.id.numswitchbtn_upper_case_buildingfloor:
            {
                mLinearLayout_number.setVisibility(LinearLayout.VISIBLE);
                mLinearLayout_big_english.setVisibility(LinearLayout.INVISIBLE);
                mLinearLayout_little_english.setVisibility(LinearLayout.INVISIBLE);
                break;
            }

            // Shows the upper-case keyboard in place of the digits. The lower-case layout's
            // visibility is left unchanged.
            case R.id.btn_language_buildingfloor:

            {
                mLinearLayout_number.setVisibility(LinearLayout.INVISIBLE);
                mLinearLayout_big_english.setVisibility(LinearLayout.VISIBLE);
                break;
            }

            // Digit keys follow the flash-then-write pattern. In an empty active floor field "_",
            // pressing 1 gives "1_".
            case R.id.btn_num1_buildingfloor:
            {
                mNum1.setImageResource(R.drawable.active1);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum1.setImageResource(R.drawable.normal1);
                    }
                }, 300);
                // The digit goes to whichever field is active. With the building active and
                // already holding "12345_", it is dropped.
                writeFiled("1");
                break;
            }

            case R.id.btn_num2_buildingfloor:
            {
                mNum2.setImageResource(R.drawable.active2);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum2.setImageResource(R.drawable.normal2);
                    }
                }, 300);
                writeFiled("2");
                break;
            }

            case R.id.btn_num3_buildingfloor:
            {
                mNum3.setImageResource(R.drawable.active3);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum3.setImageResource(R.drawable.normal3);
                    }
                }, 300);
                writeFiled("3");
                break;
            }

            case R.id.btn_num4_buildingfloor:
            {
                mNum4.setImageResource(R.drawable.active4);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum4.setImageResource(R.drawable.normal4);
                    }
                }, 300);
                writeFiled("4");
                break;
            }

            case R.id.btn_num5_buildingfloor:
            {
                mNum5.setImageResource(R.drawable.active5);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum5.setImageResource(R.drawable.normal5);
                    }
                }, 300);
                writeFiled("5");
                break;
            }

            case R.id.btn_num6_buildingfloor:
            {
                mNum6.setImageResource(R.drawable.active6);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum6.setImageResource(R.drawable.normal6);
                    }
                }, 300);
                writeFiled("6");
                break;
            }

            case R.id.btn_num7_buildingfloor:
            {
                mNum7.setImageResource(R.drawable.active7);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum7.setImageResource(R.drawable.normal7);
                    }
                }, 300);
                writeFiled("7");
                break;
            }

            case R.id.btn_num8_buildingfloor:
            {
                mNum8.setImageResource(R.drawable.active8);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum8.setImageResource(R.drawable.normal8);
                    }
                }, 300);
                writeFiled("8");
                break;
            }

            case R.id.btn_num9_buildingfloor:
            {
                mNum9.setImageResource(R.drawable.active9);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum9.setImageResource(R.drawable.normal9);
                    }
                }, 300);
                writeFiled("9");
                break;
            }

            // Zero is written like any other digit. The buffers hold text, so leading zeros such
            // as "07" are kept.
            case R.id.btn_num0_buildingfloor:
            {
                mNum0.setImageResource(R.drawable.active0);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNum0.setImageResource(R.drawable.normal0);
                    }
                }, 300);
                writeFiled("0");
                break;
            }
        }
    }
}
