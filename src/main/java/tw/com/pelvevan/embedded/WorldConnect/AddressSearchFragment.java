/*
 * Collects a building number, a floor and a house number through on-screen keyboards made of image
 * buttons, then sends the three values to a UI handler as a search request. Tapping one of the
 * three text fields makes it the active field, and three boolean flags record which one is active.
 * Every key press goes through onClick to writeFiled or deleteFiled. These edit only the active
 * field's StringBuilder and copy it into its TextView. The active field's text ends with a "_"
 * cursor, which is removed when the field loses focus and stripped again when the search is sent.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Implements View.OnClickListener so that all keys, fields, keyboard switches and the mask share
 * the one onClick below; only the leave arrow gets a listener of its own.
 */
public class AddressSearchFragment extends Fragment implements View.OnClickListener {

    /**
     * Containers for the number, upper-case and lower-case keyboards. onCreateView shows the
     * number pad first and hides the other two, and onClick changes which one is visible.
     */
    private LinearLayout mLinearLayout_number;
    private LinearLayout mLinearLayout_big_english;
    private LinearLayout mLinearLayout_little_english;
    /**
     * Exactly one of these three flags is true at any time. mIDFlag starts true, and each
     * field-tap case in onClick sets one flag and clears the other two. writeFiled, deleteFiled
     * and the search case test them in the order building, floor, ID.
     */
    boolean mBuildingFlag = false;
    boolean mFloorFlag = false;
    boolean mIDFlag = true;
    /**
     * Display copies of the three builders below, updated by setText after each change; they are
     * also the tap targets that move focus between fields.
     */
    TextView mBuilding;
    TextView mFloor;
    TextView mID;
    TextView mTitle;
    TextView mBuildingTitle;
    TextView mFloorTitle;
    TextView mIDTitle;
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
    ImageButton mToNumber;
    ImageButton mToNumber_Big;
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
    ImageButton mSearch;
    ImageButton mShiftBig;
    ImageButton mShiftLittle;
    /**
     * Created in onCreateView and used only to post the 300 ms runnables that put a pressed key's
     * normal image back.
     */
    private Handler mHandler;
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
    ImageButton mLeave;
    /**
     * Background layer that carries the slide-in and slide-out animations. Its clicks reach
     * onClick but match no case there.
     */
    private FrameLayout mMask;
    ImageButton mToEnglish;
    ImageButton mCancel;
    ImageButton mCancel_Number;
    ImageButton mCancel_Big;
    /**
     * Hold the text of each field. Only the active field's builder ends with the "_" cursor;
     * inactive ones hold just the characters typed.
     */
    StringBuilder mBuildingText;
    StringBuilder mFloorText;
    StringBuilder mIDText;

    /**
     * Target of the search message; it stays null until setHandler is called.
     */
    private Handler mUIHandler;
    /**
     * Must be called before the search key is used, because that case obtains its Message for this
     * handler and calls sendToTarget, which needs a target.
     */
    public void setHandler(Handler UIHandler) {
        mUIHandler = UIHandler;
    }

    /**
     * Wires every key, creates the three builders, shows the number keyboard and opens the ID
     * field as the active one by writing its cursor, then returns the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            // Inflate the layout for this fragment
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.address_search_fragment, container,
                false);
        // These setup methods look keys up in the inflated view and register this fragment as
        // their listener, so they must run after inflate and before any key can be pressed.
        setNumComponent(view);
        setLittleEnglisComponent(view);
        setBigEnglisComponent(view);

        // A Handler built with no arguments binds to the current thread's Looper, so the image
        // restores posted from onClick run on the thread that created this view.
        mHandler = new Handler();
        // All three builders start empty; the ID builder gets its cursor a few steps below.
        mBuildingText = new StringBuilder();
        mFloorText = new StringBuilder();
        mIDText = new StringBuilder();

        mLinearLayout_number = (LinearLayout) view
                .findViewById(R.id.number_keyboard_address_search);
        // The number pad is the only keyboard shown at start; onClick switches keyboards by
        // setting visibility, not by removing views.
        mLinearLayout_number.setVisibility(View.VISIBLE);

        mLinearLayout_big_english = (LinearLayout) view
                .findViewById(R.id.upper_case_keyboard_address_search);
        mLinearLayout_big_english.setVisibility(View.INVISIBLE);

        mLinearLayout_little_english = (LinearLayout) view
                .findViewById(R.id.lower_case_keyboard_address_search);
        mLinearLayout_little_english.setVisibility(View.INVISIBLE);

        mBuilding = (TextView) view.findViewById(R.id.txt_building_address_search);
        // Each field TextView sends its taps to onClick, where the tap moves the cursor into that
        // field.
        mBuilding.setOnClickListener(this);

        mFloor = (TextView) view.findViewById(R.id.txt_floor_address_search);
        mFloor.setOnClickListener(this);

        mID = (TextView) view.findViewById(R.id.txt_id_address_search);
        mID.setOnClickListener(this);

        mTitle = (TextView) view.findViewById(R.id.addresssearchtitle);
        // Title and label texts come from string resources.
        mTitle.setText(R.string.search);

        mBuildingTitle = (TextView) view.findViewById(R.id.building_address_search);
        mBuildingTitle.setText(R.string.building_number);

        mFloorTitle = (TextView) view.findViewById(R.id.floor_address_search);
        mFloorTitle.setText(R.string.floor);

        mIDTitle = (TextView) view.findViewById(R.id.id_address_search);
        mIDTitle.setText(R.string.house_number);

        // Because mIDFlag starts true, this call goes to the ID branch and turns the empty mIDText
        // into "_". It has to stay after mID and mIDText are assigned above, since writeFiled uses
        // both.
        this.writeFiled("_");

        // One clear key per keyboard; in onClick all three end in deleteFiled.
        mCancel = (ImageButton) view.findViewById(R.id.clearbtn_lower_case_address_search);
        mCancel.setOnClickListener(this);

        mCancel_Number = (ImageButton) view.findViewById(R.id.clearbtn_num_address_search);
        mCancel_Number.setOnClickListener(this);

        mCancel_Big = (ImageButton) view.findViewById(R.id.clearbtn_upper_case_address_search);
        mCancel_Big.setOnClickListener(this);

        // The two number-switch keys on the letter keyboards bring back the number pad; mToEnglish
        // opens the upper-case keyboard.
        mToNumber = (ImageButton) view.findViewById(R.id.numswitchbtn_lower_case_address_search);
        mToNumber.setOnClickListener(this);

        mToNumber_Big = (ImageButton) view
                .findViewById(R.id.numswitchbtn_upper_case_address_search);
        mToNumber_Big.setOnClickListener(this);

        mToEnglish = (ImageButton) view.findViewById(R.id.btn_language_address_search);
        mToEnglish.setOnClickListener(this);

        // In onClick, mShiftLittle's id hides the upper-case keyboard and shows lower-case, and
        // mShiftBig's id does the reverse.
        mShiftLittle = (ImageButton) view.findViewById(R.id.upper_switch_btn);
        mShiftLittle.setOnClickListener(this);

        mShiftBig = (ImageButton) view.findViewById(R.id.lower_switch_btn);
        mShiftBig.setOnClickListener(this);

        // The search key, whose case in onClick reads all three fields and sends them to
        // mUIHandler.
        mSearch = (ImageButton) view.findViewById(R.id.btn_search_address_search);
        mSearch.setOnClickListener(this);

        // Clicks on the mask reach onClick but do nothing there; the slide-in animation is
        // attached to it when the view is built.
        mMask = (FrameLayout) view.findViewById(R.id.backgroundmask_address_search);
        mMask.setOnClickListener(this);
        mMask.setAnimation(AnimationUtils.loadAnimation(this.getActivity(),
                R.anim.anim_slide_in_down));

        // The leave arrow has its own listener. It swaps the mask to the slide-out animation and
        // then calls the activity's onBackPressed. No message is sent on this path, so the typed
        // values are not passed on.
        mLeave = (ImageButton) view.findViewById(R.id.arrowicon_address_search);
        mLeave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMask.setAnimation(AnimationUtils.loadAnimation(AddressSearchFragment.this
                        .getActivity(), R.anim.anim_slide_out_up));
                AddressSearchFragment.this.getActivity().onBackPressed();
            }
        });
        return view;
    }

    /**
     * Finds the ten digit keys and routes their clicks to onClick. The fields it sets are used
     * there to swap pressed and normal images, so this must run before any digit is pressed.
     */
    void setNumComponent(View view) {
        mNum1 = (ImageButton) view.findViewById(R.id.btn_num1_address_search);
        mNum1.setOnClickListener(this);

        mNum2 = (ImageButton) view.findViewById(R.id.btn_num2_address_search);
        mNum2.setOnClickListener(this);

        mNum3 = (ImageButton) view.findViewById(R.id.btn_num3_address_search);
        mNum3.setOnClickListener(this);

        mNum4 = (ImageButton) view.findViewById(R.id.btn_num4_address_search);
        mNum4.setOnClickListener(this);

        mNum5 = (ImageButton) view.findViewById(R.id.btn_num5_address_search);
        mNum5.setOnClickListener(this);

        mNum6 = (ImageButton) view.findViewById(R.id.btn_num6_address_search);
        mNum6.setOnClickListener(this);

        mNum7 = (ImageButton) view.findViewById(R.id.btn_num7_address_search);
        mNum7.setOnClickListener(this);

        mNum8 = (ImageButton) view.findViewById(R.id.btn_num8_address_search);
        mNum8.setOnClickListener(this);

        mNum9 = (ImageButton) view.findViewById(R.id.btn_num9_address_search);
        mNum9.setOnClickListener(this);

        mNum0 = (ImageButton) view.findViewById(R.id.btn_num0_address_search);
        mNum0.setOnClickListener(this);

    }

    /**
     * Finds the 26 upper-case letter keys, whose ids contain "_big_", and routes their clicks to
     * onClick, which writes capital letters for them.
     */
    void setBigEnglisComponent(View view) {

        mEnglishA = (ImageButton) view.findViewById(R.id.btn_a_big_address_search);
        mEnglishA.setOnClickListener(this);

        mEnglishB = (ImageButton) view.findViewById(R.id.btn_b_big_address_search);
        mEnglishB.setOnClickListener(this);

        mEnglishC = (ImageButton) view.findViewById(R.id.btn_c_big_address_search);
        mEnglishC.setOnClickListener(this);

        mEnglishD = (ImageButton) view.findViewById(R.id.btn_d_big_address_search);
        mEnglishD.setOnClickListener(this);

        mEnglishE = (ImageButton) view.findViewById(R.id.btn_e_big_address_search);
        mEnglishE.setOnClickListener(this);

        mEnglishF = (ImageButton) view.findViewById(R.id.btn_f_big_address_search);
        mEnglishF.setOnClickListener(this);

        mEnglishG = (ImageButton) view.findViewById(R.id.btn_g_big_address_search);
        mEnglishG.setOnClickListener(this);

        mEnglishH = (ImageButton) view.findViewById(R.id.btn_h_big_address_search);
        mEnglishH.setOnClickListener(this);

        mEnglishI = (ImageButton) view.findViewById(R.id.btn_i_big_address_search);
        mEnglishI.setOnClickListener(this);

        mEnglishJ = (ImageButton) view.findViewById(R.id.btn_j_big_address_search);
        mEnglishJ.setOnClickListener(this);

        mEnglishK = (ImageButton) view.findViewById(R.id.btn_k_big_address_search);
        mEnglishK.setOnClickListener(this);

        mEnglishL = (ImageButton) view.findViewById(R.id.btn_l_big_address_search);
        mEnglishL.setOnClickListener(this);

        mEnglishM = (ImageButton) view.findViewById(R.id.btn_m_big_address_search);
        mEnglishM.setOnClickListener(this);

        mEnglishN = (ImageButton) view.findViewById(R.id.btn_n_big_address_search);
        mEnglishN.setOnClickListener(this);

        mEnglishO = (ImageButton) view.findViewById(R.id.btn_o_big_address_search);
        mEnglishO.setOnClickListener(this);

        mEnglishP = (ImageButton) view.findViewById(R.id.btn_p_big_address_search);
        mEnglishP.setOnClickListener(this);

        mEnglishQ = (ImageButton) view.findViewById(R.id.btn_q_big_address_search);
        mEnglishQ.setOnClickListener(this);

        mEnglishR = (ImageButton) view.findViewById(R.id.btn_r_big_address_search);
        mEnglishR.setOnClickListener(this);

        mEnglishS = (ImageButton) view.findViewById(R.id.btn_s_big_address_search);
        mEnglishS.setOnClickListener(this);

        mEnglishT = (ImageButton) view.findViewById(R.id.btn_t_big_address_search);
        mEnglishT.setOnClickListener(this);

        mEnglishU = (ImageButton) view.findViewById(R.id.btn_u_big_address_search);
        mEnglishU.setOnClickListener(this);

        mEnglishV = (ImageButton) view.findViewById(R.id.btn_v_big_address_search);
        mEnglishV.setOnClickListener(this);

        mEnglishW = (ImageButton) view.findViewById(R.id.btn_w_big_address_search);
        mEnglishW.setOnClickListener(this);

        mEnglishX = (ImageButton) view.findViewById(R.id.btn_x_big_address_search);
        mEnglishX.setOnClickListener(this);

        mEnglishY = (ImageButton) view.findViewById(R.id.btn_y_big_address_search);
        mEnglishY.setOnClickListener(this);

        mEnglishZ = (ImageButton) view.findViewById(R.id.btn_z_big_address_search);
        mEnglishZ.setOnClickListener(this);

    }

    /**
     * Finds the 26 lower-case letter keys and routes their clicks to onClick, which writes
     * lower-case letters for them.
     */
    void setLittleEnglisComponent(View view) {

        mEnglisha = (ImageButton) view.findViewById(R.id.btn_a_address_search);
        mEnglisha.setOnClickListener(this);

        mEnglishb = (ImageButton) view.findViewById(R.id.btn_b_address_search);
        mEnglishb.setOnClickListener(this);

        mEnglishc = (ImageButton) view.findViewById(R.id.btn_c_address_search);
        mEnglishc.setOnClickListener(this);

        mEnglishd = (ImageButton) view.findViewById(R.id.btn_d_address_search);
        mEnglishd.setOnClickListener(this);

        mEnglishe = (ImageButton) view.findViewById(R.id.btn_e_address_search);
        mEnglishe.setOnClickListener(this);

        mEnglishf = (ImageButton) view.findViewById(R.id.btn_f_address_search);
        mEnglishf.setOnClickListener(this);

        mEnglishg = (ImageButton) view.findViewById(R.id.btn_g_address_search);
        mEnglishg.setOnClickListener(this);

        mEnglishh = (ImageButton) view.findViewById(R.id.btn_h_address_search);
        mEnglishh.setOnClickListener(this);

        mEnglishi = (ImageButton) view.findViewById(R.id.btn_i_address_search);
        mEnglishi.setOnClickListener(this);

        mEnglishj = (ImageButton) view.findViewById(R.id.btn_j_address_search);
        mEnglishj.setOnClickListener(this);

        mEnglishk = (ImageButton) view.findViewById(R.id.btn_k_address_search);
        mEnglishk.setOnClickListener(this);

        mEnglishl = (ImageButton) view.findViewById(R.id.btn_l_address_search);
        mEnglishl.setOnClickListener(this);

        mEnglishm = (ImageButton) view.findViewById(R.id.btn_m_address_search);
        mEnglishm.setOnClickListener(this);

        mEnglishn = (ImageButton) view.findViewById(R.id.btn_n_address_search);
        mEnglishn.setOnClickListener(this);

        mEnglisho = (ImageButton) view.findViewById(R.id.btn_o_address_search);
        mEnglisho.setOnClickListener(this);

        mEnglishp = (ImageButton) view.findViewById(R.id.btn_p_address_search);
        mEnglishp.setOnClickListener(this);

        mEnglishq = (ImageButton) view.findViewById(R.id.btn_q_address_search);
        mEnglishq.setOnClickListener(this);

        mEnglishr = (ImageButton) view.findViewById(R.id.btn_r_address_search);
        mEnglishr.setOnClickListener(this);

        mEnglishs = (ImageButton) view.findViewById(R.id.btn_s_address_search);
        mEnglishs.setOnClickListener(this);

        mEnglisht = (ImageButton) view.findViewById(R.id.btn_t_address_search);
        mEnglisht.setOnClickListener(this);

        mEnglishu = (ImageButton) view.findViewById(R.id.btn_u_address_search);
        mEnglishu.setOnClickListener(this);

        mEnglishv = (ImageButton) view.findViewById(R.id.btn_v_address_search);
        mEnglishv.setOnClickListener(this);

        mEnglishw = (ImageButton) view.findViewById(R.id.btn_w_address_search);
        mEnglishw.setOnClickListener(this);

        mEnglishx = (ImageButton) view.findViewById(R.id.btn_x_address_search);
        mEnglishx.setOnClickListener(this);

        mEnglishy = (ImageButton) view.findViewById(R.id.btn_y_address_search);
        mEnglishy.setOnClickListener(this);

        mEnglishz = (ImageButton) view.findViewById(R.id.btn_z_address_search);
        mEnglishz.setOnClickListener(this);

    }

    // The active field ends with a "_" cursor; new characters are inserted before it.
    void writeFiled(String number) {
        // Only the branch of the first true flag runs. In it, "_" with non-empty text appends a
        // cursor, which re-activates a field. Any other string replaces the cursor with itself
        // followed by a new cursor. An empty builder takes the string as it is. A string past the
        // field's length limit is ignored.
        if (mBuildingFlag) {
            // Recreates the builder if it is null; onCreateView normally creates all three first.
            if (mBuildingText == null) {
                mBuildingText = new StringBuilder();
            }
            // Building holds at most five characters. Trace: "_" → "1_" → … → "12345_", whose
            // length 6 fails the <= 5 test, so further keys are ignored. A deactivated "12345" has
            // length 5 and still passes, so its cursor can come back.
            if (mBuildingText.length() <= 5) {
                if (mBuildingText.length() >= 1) {
                    // "_" arrives only when the field becomes active. It is added after the kept
                    // text, so "12" becomes "12_".
                    if (number.equals("_")) {
                        mBuildingText.append(number);
                        mBuilding.setText(mBuildingText);
                    } else {
                        // The last character is the cursor: it is removed, the new character is
                        // added, and the cursor is added again. "12_" plus "3" gives "123_".
                        mBuildingText.deleteCharAt(mBuildingText.length() - 1);
                        mBuildingText.append(number);
                        mBuildingText.append("_");
                        mBuilding.setText(mBuildingText);
                    }

                } else if (mBuildingText.length() < 1) {
                    mBuildingText.append(number);
                    mBuilding.setText(mBuildingText);
                }
            }
        } else if (mFloorFlag) {
            if (mFloorText == null) {
                mFloorText = new StringBuilder();
            }
            // Floor allows four characters: "1234_" has length 5, fails <= 4, and blocks further
            // input. A deactivated "1234" (length 4) can still take its cursor back.
            if (mFloorText.length() <= 4) {
                if (mFloorText.length() >= 1) {
                    if (number.equals("_")) {
                        mFloorText.append(number);
                        mFloor.setText(mFloorText);
                    } else {
                        // Same cursor swap as for the building field: "2_" plus "F" gives "2F_".
                        mFloorText.deleteCharAt(mFloorText.length() - 1);
                        mFloorText.append(number);
                        mFloorText.append("_");
                        mFloor.setText(mFloorText);
                    }
                } else if (mFloorText.length() < 1) {
                    mFloorText.append(number);
                    mFloor.setText(mFloorText);
                }
            }
        } else if (mIDFlag) {
            if (mIDText == null) {
                mIDText = new StringBuilder();
            }
            // House number has the same five-character limit as the building field: "ab123_"
            // (length 6) blocks further keys.
            if (mIDText.length() <= 5) {
                if (mIDText.length() >= 1) {
                    if (number.equals("_")) {
                        mIDText.append(number);
                        mID.setText(mIDText);
                    } else {
                        // Same cursor swap: "_" plus "a" gives "a_".
                        mIDText.deleteCharAt(mIDText.length() - 1);
                        mIDText.append(number);
                        mIDText.append("_");
                        mID.setText(mIDText);
                    }
                } else if (mIDText.length() < 1) {
                    mIDText.append(number);
                    mID.setText(mIDText);
                }
            }
        }
    }

    /**
     * Backspace for the active field. Unlike writeFiled it has no null guard, so it relies on the
     * builders created in onCreateView.
     */
    void deleteFiled() {
        if (mBuildingFlag) {
            if (mBuildingText.length() != 0) {
                // More than one character means at least one typed character before the cursor.
                // Both are removed and a new cursor is added, so "123_" becomes "12_".
                if (mBuildingText.length() > 1) {
                    mBuildingText.deleteCharAt(mBuildingText.length() - 1);
                    mBuildingText.deleteCharAt(mBuildingText.length() - 1);
                    mBuildingText.append("_");
                    mBuilding.setText(mBuildingText);
                } else if (mBuildingText.length() <= 1) {
                    mBuilding.setText(mBuildingText);
                }
            }
        } else if (mFloorFlag) {
            if (mFloorText.length() != 0) {
                // Same two-character removal for the floor: "12_" becomes "1_".
                if (mFloorText.length() > 1) {
                    mFloorText.deleteCharAt(mFloorText.length() - 1);
                    mFloorText.deleteCharAt(mFloorText.length() - 1);
                    mFloorText.append("_");
                    mFloor.setText(mFloorText);
                } else if (mFloorText.length() <= 1) {
                    mFloor.setText(mFloorText);
                }
            }
        } else if (mIDFlag) {
            if (mIDText.length() != 0) {
                // Same for the house number: "A1_" becomes "A_". A lone "_" stays as it is.
                if (mIDText.length() > 1) {
                    mIDText.deleteCharAt(mIDText.length() - 1);
                    mIDText.deleteCharAt(mIDText.length() - 1);
                    mIDText.append("_");
                    mID.setText(mIDText);
                } else if (mIDText.length() <= 1) {
                    mID.setText(mIDText);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id. Ids with no case, such as the mask, fall to default and do
        // nothing.
        switch (v.getId()) {
            // Each digit and upper-case case works the same way: it shows the key's active image,
            // posts a runnable on mHandler that restores the normal image 300 ms later, and then
            // writes the key's character into the active field.
            case R.id.btn_num1_address_search:
                mNum1.setImageResource(R.drawable.active1);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum1.setImageResource(R.drawable.normal1);
                    }
                }, 300);
                this.writeFiled("1");
                break;
            case R.id.btn_num2_address_search:
                mNum2.setImageResource(R.drawable.active2);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum2.setImageResource(R.drawable.normal2);
                    }
                }, 300);
                this.writeFiled("2");
                break;
            case R.id.btn_num3_address_search:
                mNum3.setImageResource(R.drawable.active3);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum3.setImageResource(R.drawable.normal3);
                    }
                }, 300);
                this.writeFiled("3");
                break;
            case R.id.btn_num4_address_search:
                mNum4.setImageResource(R.drawable.active4);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum4.setImageResource(R.drawable.normal4);
                    }
                }, 300);
                this.writeFiled("4");
                break;
            case R.id.btn_num5_address_search:
                mNum5.setImageResource(R.drawable.active5);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum5.setImageResource(R.drawable.normal5);
                    }
                }, 300);
                this.writeFiled("5");
                break;
            case R.id.btn_num6_address_search:
                mNum6.setImageResource(R.drawable.active6);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum6.setImageResource(R.drawable.normal6);
                    }
                }, 300);
                this.writeFiled("6");
                break;
            case R.id.btn_num7_address_search:
                mNum7.setImageResource(R.drawable.active7);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum7.setImageResource(R.drawable.normal7);
                    }
                }, 300);
                this.writeFiled("7");
                break;
            case R.id.btn_num8_address_search:
                mNum8.setImageResource(R.drawable.active8);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum8.setImageResource(R.drawable.normal8);
                    }
                }, 300);
                this.writeFiled("8");
                break;
            case R.id.btn_num9_address_search:
                mNum9.setImageResource(R.drawable.active9);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum9.setImageResource(R.drawable.normal9);
                    }
                }, 300);
                this.writeFiled("9");
                break;
            case R.id.btn_num0_address_search:
                mNum0.setImageResource(R.drawable.active0);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mNum0.setImageResource(R.drawable.normal0);
                    }
                }, 300);
                this.writeFiled("0");
                break;

            // Upper-case keys use the "_active_big" images and write capital letters.
            case R.id.btn_a_big_address_search:
                mEnglishA.setImageResource(R.drawable.a_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishA.setImageResource(R.drawable.a_big);
                    }
                }, 300);
                this.writeFiled("A");
                break;
            case R.id.btn_b_big_address_search:
                mEnglishB.setImageResource(R.drawable.b_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishB.setImageResource(R.drawable.b_big);
                    }
                }, 300);
                this.writeFiled("B");
                break;
            case R.id.btn_c_big_address_search:
                mEnglishC.setImageResource(R.drawable.c_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishC.setImageResource(R.drawable.c_big);
                    }
                }, 300);
                this.writeFiled("C");
                break;
            case R.id.btn_d_big_address_search:
                mEnglishD.setImageResource(R.drawable.d_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishD.setImageResource(R.drawable.d_big);
                    }
                }, 300);
                this.writeFiled("D");
                break;
            case R.id.btn_e_big_address_search:
                mEnglishE.setImageResource(R.drawable.e_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishE.setImageResource(R.drawable.e_big);
                    }
                }, 300);
                this.writeFiled("E");
                break;
            case R.id.btn_f_big_address_search:
                mEnglishF.setImageResource(R.drawable.f_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishF.setImageResource(R.drawable.f_big);
                    }
                }, 300);
                this.writeFiled("F");
                break;
            case R.id.btn_g_big_address_search:
                mEnglishG.setImageResource(R.drawable.g_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishG.setImageResource(R.drawable.g_big);
                    }
                }, 300);
                this.writeFiled("G");
                break;
            case R.id.btn_h_big_address_search:
                mEnglishH.setImageResource(R.drawable.h_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishH.setImageResource(R.drawable.h_big);
                    }
                }, 300);
                this.writeFiled("H");
                break;
            case R.id.btn_i_big_address_search:
                mEnglishI.setImageResource(R.drawable.i_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishI.setImageResource(R.drawable.i_big);
                    }
                }, 300);
                this.writeFiled("I");
                break;
            case R.id.btn_j_big_address_search:
                mEnglishJ.setImageResource(R.drawable.j_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishJ.setImageResource(R.drawable.j_big);
                    }
                }, 300);
                this.writeFiled("J");
                break;
            case R.id.btn_k_big_address_search:
                mEnglishK.setImageResource(R.drawable.k_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishK.setImageResource(R.drawable.k_big);
                    }
                }, 300);
                this.writeFiled("K");
                break;
            case R.id.btn_l_big_address_search:
                mEnglishL.setImageResource(R.drawable.l_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishL.setImageResource(R.drawable.l_big);
                    }
                }, 300);
                this.writeFiled("L");
                break;
            case R.id.btn_m_big_address_search:
                mEnglishM.setImageResource(R.drawable.m_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishM.setImageResource(R.drawable.m_big);
                    }
                }, 300);
                this.writeFiled("M");
                break;
            case R.id.btn_n_big_address_search:
                mEnglishN.setImageResource(R.drawable.n_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishN.setImageResource(R.drawable.n_big);
                    }
                }, 300);
                this.writeFiled("N");
                break;
            case R.id.btn_o_big_address_search:
                mEnglishO.setImageResource(R.drawable.o_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishO.setImageResource(R.drawable.o_big);
                    }
                }, 300);
                this.writeFiled("O");
                break;
            case R.id.btn_p_big_address_search:
                mEnglishP.setImageResource(R.drawable.p_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishP.setImageResource(R.drawable.p_big);
                    }
                }, 300);
                this.writeFiled("P");
                break;
            case R.id.btn_q_big_address_search:
                mEnglishQ.setImageResource(R.drawable.q_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishQ.setImageResource(R.drawable.q_big);
                    }
                }, 300);
                this.writeFiled("Q");
                break;
            case R.id.btn_r_big_address_search:
                mEnglishR.setImageResource(R.drawable.r_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishR.setImageResource(R.drawable.r_big);
                    }
                }, 300);
                this.writeFiled("R");
                break;
            case R.id.btn_s_big_address_search:
                mEnglishS.setImageResource(R.drawable.s_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishS.setImageResource(R.drawable.s_big);
                    }
                }, 300);
                this.writeFiled("S");
                break;
            case R.id.btn_t_big_address_search:
                mEnglishT.setImageResource(R.drawable.t_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishT.setImageResource(R.drawable.t_big);
                    }
                }, 300);
                this.writeFiled("T");
                break;
            case R.id.btn_u_big_address_search:
                mEnglishU.setImageResource(R.drawable.u_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishU.setImageResource(R.drawable.u_big);
                    }
                }, 300);
                this.writeFiled("U");
                break;
            case R.id.btn_v_big_address_search:
                mEnglishV.setImageResource(R.drawable.v_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishV.setImageResource(R.drawable.v_big);
                    }
                }, 300);
                this.writeFiled("V");
                break;
            case R.id.btn_w_big_address_search:
                mEnglishW.setImageResource(R.drawable.w_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishW.setImageResource(R.drawable.w_big);
                    }
                }, 300);
                this.writeFiled("W");
                break;
            case R.id.btn_x_big_address_search:
                mEnglishX.setImageResource(R.drawable.x_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishX.setImageResource(R.drawable.x_big);
                    }
                }, 300);
                this.writeFiled("X");
                break;
            case R.id.btn_y_big_address_search:
                mEnglishY.setImageResource(R.drawable.y_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishY.setImageResource(R.drawable.y_big);
                    }
                }, 300);
                this.writeFiled("Y");
                break;
            case R.id.btn_z_big_address_search:
                mEnglishZ.setImageResource(R.drawable.z_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishZ.setImageResource(R.drawable.z_big);
                    }
                }, 300);
                this.writeFiled("Z");
                break;

            // Only the lower-case keys a to c swap images; the cases for d to z further down just
            // write their letter.
            case R.id.btn_a_address_search:
                mEnglisha.setImageResource(R.drawable.a_active);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglisha.setImageResource(R.drawable.a);
                    }
                }, 300);
                this.writeFiled("a");
                break;
            case R.id.btn_b_address_search:
                mEnglishb.setImageResource(R.drawable.b_active);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishb.setImageResource(R.drawable.b);
                    }
                }, 300);
                this.writeFiled("b");
                break;
            case R.id.btn_c_address_search:
                mEnglishc.setImageResource(R.drawable.c_active);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mEnglishc.setImageResource(R.drawable.c);
                    }
                }, 300);
                this.writeFiled("c");
                break;
            // Keys d to z write their letter with no image change.
            case R.id.btn_d_address_search:
                this.writeFiled("d");
                break;
            case R.id.btn_e_address_search:
                this.writeFiled("e");
                break;
            case R.id.btn_f_address_search:
                this.writeFiled("f");
                break;
            case R.id.btn_g_address_search:
                this.writeFiled("g");
                break;
            case R.id.btn_h_address_search:
                this.writeFiled("h");
                break;
            case R.id.btn_i_address_search:
                this.writeFiled("i");
                break;
            case R.id.btn_j_address_search:
                this.writeFiled("j");
                break;
            case R.id.btn_k_address_search:
                this.writeFiled("k");
                break;
            case R.id.btn_l_address_search:
                this.writeFiled("l");
                break;
            case R.id.btn_m_address_search:
                this.writeFiled("m");
                break;
            case R.id.btn_n_address_search:
                this.writeFiled("n");
                break;
            case R.id.btn_o_address_search:
                this.writeFiled("o");
                break;
            case R.id.btn_p_address_search:
                this.writeFiled("p");
                break;
            case R.id.btn_q_address_search:
                this.writeFiled("q");
                break;
            case R.id.btn_r_address_search:
                this.writeFiled("r");
                break;
            case R.id.btn_s_address_search:
                this.writeFiled("s");
                break;
            case R.id.btn_t_address_search:
                this.writeFiled("t");
                break;
            case R.id.btn_u_address_search:
                this.writeFiled("u");
                break;
            case R.id.btn_v_address_search:
                this.writeFiled("v");
                break;
            case R.id.btn_w_address_search:
                this.writeFiled("w");
                break;
            case R.id.btn_x_address_search:
                this.writeFiled("x");
                break;
            case R.id.btn_y_address_search:
                this.writeFiled("y");
                break;
            case R.id.btn_z_address_search:
                this.writeFiled("z");
                break;

            // Only the upper-case keyboard's clear key flashes its image; the lower-case and
            // number clear keys call deleteFiled directly. All three delete from the same active
            // field.
            case R.id.clearbtn_upper_case_address_search:
                mCancel_Big.setImageResource(R.drawable.clearbtn_active_big);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mCancel_Big.setImageResource(R.drawable.clearbtn_normal_big);
                    }
                }, 300);
                this.deleteFiled();
                break;
            case R.id.clearbtn_lower_case_address_search:
                this.deleteFiled();
                break;
            case R.id.clearbtn_num_address_search:
                this.deleteFiled();
                break;
            // Hides the number pad and shows the upper-case keyboard; the lower-case keyboard's
            // visibility is left unchanged.
            case R.id.btn_language_address_search:
                mLinearLayout_number.setVisibility(View.INVISIBLE);
                mLinearLayout_big_english.setVisibility(View.VISIBLE);
                break;
            // The shift keys swap between the upper-case and lower-case keyboards.
            case R.id.upper_switch_btn:
                mLinearLayout_big_english.setVisibility(View.INVISIBLE);
                mLinearLayout_little_english.setVisibility(View.VISIBLE);
                break;
            case R.id.lower_switch_btn:
                mLinearLayout_little_english.setVisibility(View.INVISIBLE);
                mLinearLayout_big_english.setVisibility(View.VISIBLE);
                break;
            // Both number-switch keys hide both letter keyboards, so the number pad ends up shown
            // whichever letter keyboard was open.
            case R.id.numswitchbtn_upper_case_address_search:
                mLinearLayout_number.setVisibility(View.VISIBLE);
                mLinearLayout_big_english.setVisibility(View.INVISIBLE);
                mLinearLayout_little_english.setVisibility(View.INVISIBLE);
                break;
            case R.id.numswitchbtn_lower_case_address_search:
                mLinearLayout_number.setVisibility(View.VISIBLE);
                mLinearLayout_big_english.setVisibility(View.INVISIBLE);
                mLinearLayout_little_english.setVisibility(View.INVISIBLE);
                break;
            // Reads the three fields into a Bundle, calls the activity's onBackPressed, and then
            // sends a Message carrying the Bundle to mUIHandler.
            case R.id.btn_search_address_search:
                Bundle data = new Bundle();
                String BuildingNumber;
                String Floor;
                String ID;
                // The active field still carries the trailing "_" cursor, which is stripped here.
                if (mBuildingFlag) {
                    // The length test keeps substring from getting a negative end on empty text.
                    // An active field holds at least "_", so "12_" becomes "12" and a lone "_"
                    // becomes "".
                    if (mBuilding.getText().length() > 0) {
                        BuildingNumber = mBuilding.getText().toString()
                                .substring(0, mBuilding.getText().toString().length() - 1);
                    } else {
                        BuildingNumber = mBuilding.getText().toString();
                    }
                } else {
                    // An inactive field is read as shown, since its cursor was removed when focus
                    // moved away.
                    BuildingNumber = mBuilding.getText().toString();
                }
                if (mFloorFlag) {
                    if (mFloor.getText().length() > 0) {
                        Floor = mFloor.getText().toString()
                                .substring(0, mFloor.getText().toString().length() - 1);
                    } else {
                        Floor = mFloor.getText().toString();
                    }
                } else {
                    Floor = mFloor.getText().toString();
                }
                if (mIDFlag) {
                    if (mID.getText().length() > 0) {
                        ID = mID.getText().toString().substring(0,
                                mID.getText().toString().length() - 1);
                    } else {
                        ID = mID.getText().toString();
                    }
                } else {
                    ID = mID.getText().toString();
                }

                // These three keys are what the receiver of the message reads; an empty field is
                // sent as "".
                data.putString("BuildingNumber", BuildingNumber);
                data.putString("Floor", Floor);
                data.putString("ID", ID);
                // onBackPressed runs before the message is sent. sendToTarget only queues the
                // message on mUIHandler, so the receiver handles it later on that handler's
                // looper, not inside this call.
                getActivity().onBackPressed();
                // The message's what is the ordinal of SearchResult in UIComm.FragmentID, so
                // reordering that enum changes the value the receiver sees. Message.obtain takes a
                // message from the shared pool and sets its target.
                Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.SearchResult.
                        ordinal());
                msg.setData(data);
                msg.sendToTarget();
                break;
            // Tapping a field that is already active does nothing; otherwise the cursor is removed
            // from whichever field was active and added to this one.
            case R.id.txt_building_address_search:
                if (mBuildingFlag) {
                    break;
                }

                // Setting this flag first does not affect the trimming below, which tests the
                // floor and ID flags while they still hold their old values. Those two are cleared
                // only after trimming.
                mBuildingFlag = true;
                if (mFloorFlag) {
                    // Removes the cursor from the old active field, for example "12_" becomes
                    // "12". That field always has at least "_" while active, so the builder is not
                    // empty here.
                    mFloorText.deleteCharAt(mFloorText.length() - 1);
                    mFloor.setText(mFloorText);
                }
                if (mIDFlag) {
                    mIDText.deleteCharAt(mIDText.length() - 1);
                    mID.setText(mIDText);
                }
                mFloorFlag = false;
                mIDFlag = false;
                // With the building flag now the only true flag, writeFiled appends "_" to the
                // building text, so "12" becomes "12_" or empty becomes "_".
                this.writeFiled("_");
                break;
            // Moves the cursor into the floor field, using the same steps as the building case.
            case R.id.txt_floor_address_search:
                if (mFloorFlag) {
                    break;
                }
                if (mBuildingFlag) {
                    mBuildingText.deleteCharAt(mBuildingText.length() - 1);
                    mBuilding.setText(mBuildingText);
                }
                if (mIDFlag) {
                    mIDText.deleteCharAt(mIDText.length() - 1);
                    mID.setText(mIDText);
                }
                // The flags are changed only after trimming, because trimming picks the old field
                // from them. writeFiled tests the building flag first, so it must be false before
                // the call below, or the cursor would go to the wrong field.
                mBuildingFlag = false;
                mFloorFlag = true;
                mIDFlag = false;
                this.writeFiled("_");
                break;
            // Moves the cursor into the house-number field in the same way; the flags are cleared
            // after the other fields are trimmed.
            case R.id.txt_id_address_search:
                if (mIDFlag) {
                    break;
                }
                if (mBuildingFlag) {
                    mBuildingText.deleteCharAt(mBuildingText.length() - 1);
                    mBuilding.setText(mBuildingText);
                }
                if (mFloorFlag) {
                    mFloorText.deleteCharAt(mFloorText.length() - 1);
                    mFloor.setText(mFloorText);
                }
                mBuildingFlag = false;
                mFloorFlag = false;
                mIDFlag = true;
                this.writeFiled("_");
                break;
            // Views with no case of their own, such as the mask, end here with no effect.
            default:
                break;
        }
    }

}
