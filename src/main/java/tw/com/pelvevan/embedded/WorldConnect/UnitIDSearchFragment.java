/*
 * Runs an on-screen keyboard that types a short building code and unit ID, then hands the ID to
 * another handler as a search request. onCreateView inflates the layout, binds every key to this
 * fragment's single onClick, and shows the numeric panel with both letter panels hidden. Each key
 * press briefly swaps in a highlight image, restores it 300 ms later through a local Handler, and
 * appends its character through writeFiled to whichever field is selected. Tapping a field text
 * selects it; mBuidingFlag alone decides the target for writes and deletes. Search reads the ID
 * text, calls back on the activity, then posts two messages to the handler given through
 * setHandler, which must be set first.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The fragment is its own click listener, so every key, field and panel switch goes through one
 * onClick that branches on the clicked view's id.
 */
public class UnitIDSearchFragment extends Fragment implements View.OnClickListener {
	/**
	 * Digit keys. setNumeComponent binds them, and onClick swaps each between its activeN and
	 * normalN images.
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
	 * Uppercase keys, bound to the ids ending in _big. onClick swaps each between its _active_big
	 * and _big images.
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
	 * Lowercase keys, bound to the plain letter ids. onClick gives only a, b and c a highlight
	 * image; the rest just type.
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
	 * Control keys. Going by the ids, mShiftLittle is bound to btn_shiftbtn_normal_plus_big, whose
	 * click shows the lowercase panel, and mShiftBig to btn_shiftbtn_normal_plus_little, whose
	 * click shows the uppercase panel.
	 */
	ImageButton mCancel;
	ImageButton mToNumber;
	ImageButton mToEnglish;
	ImageButton mCancel_Number;
	ImageButton mCancel_Big;
	ImageButton mToNumber_Big;
	ImageButton mShiftBig;
	ImageButton mShiftLittle;
	ImageButton mSearch;

	/**
	 * The two input fields. Tapping one makes it the target of later key presses.
	 */
	TextView mBuilding;
	TextView mID;

	/**
	 * When true, writeFiled and deleteFiled edit the building field; when false, which is the
	 * start state, they edit the ID field. So keys pressed before any field is tapped go to the
	 * ID. mIDFlag is always set to the opposite value by the two field taps.
	 */
	boolean mBuidingFlag = false;
	boolean mIDFlag = false;

	/**
	 * Buffers behind the two fields. Each edit changes the buffer and then copies it into its
	 * TextView, so the buffer holds the value. They are created in onCreateView, so no key can be
	 * handled before that runs.
	 */
	StringBuilder mBuildingText;
	StringBuilder mIDText;

	/**
	 * The three keyboard panels. They are never added or removed; onClick only flips their
	 * visibility.
	 */
	private LinearLayout mLinearLayout_number;
	private LinearLayout mLinearLayout_big_english;
	private LinearLayout mLinearLayout_little_english;
	private FrameLayout mMask;
	/**
	 * mHandler is made in onCreateView on the thread that runs it, and posts the 300 ms image
	 * restores back to that thread. mUIHandler belongs to the caller and receives the search
	 * messages.
	 */
	private Handler mHandler;
	private Handler mUIHandler;

	/**
	 * Must be called before the search key is tapped. Message.obtain with a null handler leaves no
	 * target, and sendToTarget then throws NullPointerException.
	 */
	public void setHandler(Handler handler) {
		mUIHandler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		View view = inflater.inflate(R.layout.dial_number, container, false);

		// The key fields are bound here, before the view is returned, so no click can reach
		// onClick while a field is still null.
		setNumeComponent(view);
		setLittleEnglisComponent(view);
		setBigEnglisComponent(view);

		mHandler = new Handler();

		mBuildingText = new StringBuilder();
		mIDText = new StringBuilder();
		// Start state: the numeric panel is shown and both letter panels are hidden. The panel
		// switch keys in onClick change it from here.
		mLinearLayout_number = (LinearLayout) view
				.findViewById(R.id.number_keyboard);
		mLinearLayout_number.setVisibility(View.VISIBLE);
		mLinearLayout_big_english = (LinearLayout) view
				.findViewById(R.id.big_english_keyboard);
		mLinearLayout_big_english.setVisibility(View.INVISIBLE);
		mLinearLayout_little_english = (LinearLayout) view
				.findViewById(R.id.little_english_keyboard);
		mLinearLayout_little_english.setVisibility(View.INVISIBLE);

		mBuilding = (TextView) view.findViewById(R.id.txt_building);
		// Text views get click listeners too, so tapping a field sets the target flags in onClick.
		mBuilding.setOnClickListener(this);

		mID = (TextView) view.findViewById(R.id.txt_id);
		mID.setOnClickListener(this);

		// Three delete keys, mCancel, mCancel_Number and mCancel_Big, all end in deleteFiled. Only
		// mCancel_Big gets a highlight image.
		mCancel = (ImageButton) view.findViewById(R.id.btn_clearbtn_normal);
		mCancel.setOnClickListener(this);

		mCancel_Number = (ImageButton) view.findViewById(R.id.btn_cancel_num);
		mCancel_Number.setOnClickListener(this);

		mCancel_Big = (ImageButton) view
				.findViewById(R.id.btn_clearbtn_normal_big);
		mCancel_Big.setOnClickListener(this);

		mToNumber = (ImageButton) view
				.findViewById(R.id.btn_numswitchbtn_normal);
		mToNumber.setOnClickListener(this);

		mToNumber_Big = (ImageButton) view
				.findViewById(R.id.btn_numswitchbtn_normal_big);
		mToNumber_Big.setOnClickListener(this);

		mToEnglish = (ImageButton) view.findViewById(R.id.btn_language);
		mToEnglish.setOnClickListener(this);

		mShiftLittle = (ImageButton) view
				.findViewById(R.id.btn_shiftbtn_normal_plus_big);
		mShiftLittle.setOnClickListener(this);

		mShiftBig = (ImageButton) view
				.findViewById(R.id.btn_shiftbtn_normal_plus_little);
		mShiftBig.setOnClickListener(this);

		mSearch = (ImageButton) view.findViewById(R.id.btn_search);
		mSearch.setOnClickListener(this);

		// The mask is registered, but its id matches no case in onClick, so a tap on it falls to
		// default and changes no state here.
		mMask = (FrameLayout) view.findViewById(R.id.backgroundmask_dial_number);
		mMask.setOnClickListener(this);
		return view;
	}

	/**
	 * Each id must exist in the dial_number layout. If one is missing, findViewById returns null
	 * and the setOnClickListener call throws.
	 */
	void setNumeComponent(View view) {
		mNum1 = (ImageButton) view.findViewById(R.id.btn_num1);
		mNum1.setOnClickListener(this);
		mNum2 = (ImageButton) view.findViewById(R.id.btn_num2);
		mNum2.setOnClickListener(this);
		mNum3 = (ImageButton) view.findViewById(R.id.btn_num3);
		mNum3.setOnClickListener(this);
		mNum4 = (ImageButton) view.findViewById(R.id.btn_num4);
		mNum4.setOnClickListener(this);
		mNum5 = (ImageButton) view.findViewById(R.id.btn_num5);
		mNum5.setOnClickListener(this);
		mNum6 = (ImageButton) view.findViewById(R.id.btn_num6);
		mNum6.setOnClickListener(this);
		mNum7 = (ImageButton) view.findViewById(R.id.btn_num7);
		mNum7.setOnClickListener(this);
		mNum8 = (ImageButton) view.findViewById(R.id.btn_num8);
		mNum8.setOnClickListener(this);
		mNum9 = (ImageButton) view.findViewById(R.id.btn_num9);
		mNum9.setOnClickListener(this);
		mNum0 = (ImageButton) view.findViewById(R.id.btn_num0);
		mNum0.setOnClickListener(this);

	}

	/**
	 * Binds the uppercase keys to the ids ending in _big. Like the other binders, it needs every
	 * id to be present in the layout.
	 */
	void setBigEnglisComponent(View view) {

		mEnglishA = (ImageButton) view.findViewById(R.id.btn_a_big);
		mEnglishA.setOnClickListener(this);

		mEnglishB = (ImageButton) view.findViewById(R.id.btn_b_big);
		mEnglishB.setOnClickListener(this);

		mEnglishC = (ImageButton) view.findViewById(R.id.btn_c_big);
		mEnglishC.setOnClickListener(this);

		mEnglishD = (ImageButton) view.findViewById(R.id.btn_d_big);
		mEnglishD.setOnClickListener(this);

		mEnglishE = (ImageButton) view.findViewById(R.id.btn_e_big);
		mEnglishE.setOnClickListener(this);

		mEnglishF = (ImageButton) view.findViewById(R.id.btn_f_big);
		mEnglishF.setOnClickListener(this);

		mEnglishG = (ImageButton) view.findViewById(R.id.btn_g_big);
		mEnglishG.setOnClickListener(this);

		mEnglishH = (ImageButton) view.findViewById(R.id.btn_h_big);
		mEnglishH.setOnClickListener(this);

		mEnglishI = (ImageButton) view.findViewById(R.id.btn_i_big);
		mEnglishI.setOnClickListener(this);

		mEnglishJ = (ImageButton) view.findViewById(R.id.btn_j_big);
		mEnglishJ.setOnClickListener(this);

		mEnglishK = (ImageButton) view.findViewById(R.id.btn_k_big);
		mEnglishK.setOnClickListener(this);

		mEnglishL = (ImageButton) view.findViewById(R.id.btn_l_big);
		mEnglishL.setOnClickListener(this);

		mEnglishM = (ImageButton) view.findViewById(R.id.btn_m_big);
		mEnglishM.setOnClickListener(this);

		mEnglishN = (ImageButton) view.findViewById(R.id.btn_n_big);
		mEnglishN.setOnClickListener(this);

		mEnglishO = (ImageButton) view.findViewById(R.id.btn_o_big);
		mEnglishO.setOnClickListener(this);

		mEnglishP = (ImageButton) view.findViewById(R.id.btn_p_big);
		mEnglishP.setOnClickListener(this);

		mEnglishQ = (ImageButton) view.findViewById(R.id.btn_q_big);
		mEnglishQ.setOnClickListener(this);

		mEnglishR = (ImageButton) view.findViewById(R.id.btn_r_big);
		mEnglishR.setOnClickListener(this);

		mEnglishS = (ImageButton) view.findViewById(R.id.btn_s_big);
		mEnglishS.setOnClickListener(this);

		mEnglishT = (ImageButton) view.findViewById(R.id.btn_t_big);
		mEnglishT.setOnClickListener(this);

		mEnglishU = (ImageButton) view.findViewById(R.id.btn_u_big);
		mEnglishU.setOnClickListener(this);

		mEnglishV = (ImageButton) view.findViewById(R.id.btn_v_big);
		mEnglishV.setOnClickListener(this);

		mEnglishW = (ImageButton) view.findViewById(R.id.btn_w_big);
		mEnglishW.setOnClickListener(this);

		mEnglishX = (ImageButton) view.findViewById(R.id.btn_x_big);
		mEnglishX.setOnClickListener(this);

		mEnglishY = (ImageButton) view.findViewById(R.id.btn_y_big);
		mEnglishY.setOnClickListener(this);

		mEnglishZ = (ImageButton) view.findViewById(R.id.btn_z_big);
		mEnglishZ.setOnClickListener(this);

	}

	/**
	 * Binds the lowercase keys to the plain letter ids. onCreateView calls this before the
	 * uppercase binder; the order does not matter because the two sets of ids are separate.
	 */
	void setLittleEnglisComponent(View view) {

		mEnglisha = (ImageButton) view.findViewById(R.id.btn_a);
		mEnglisha.setOnClickListener(this);

		mEnglishb = (ImageButton) view.findViewById(R.id.btn_b);
		mEnglishb.setOnClickListener(this);

		mEnglishc = (ImageButton) view.findViewById(R.id.btn_c);
		mEnglishc.setOnClickListener(this);

		mEnglishd = (ImageButton) view.findViewById(R.id.btn_d);
		mEnglishd.setOnClickListener(this);

		mEnglishe = (ImageButton) view.findViewById(R.id.btn_e);
		mEnglishe.setOnClickListener(this);

		mEnglishf = (ImageButton) view.findViewById(R.id.btn_f);
		mEnglishf.setOnClickListener(this);

		mEnglishg = (ImageButton) view.findViewById(R.id.btn_g);
		mEnglishg.setOnClickListener(this);

		mEnglishh = (ImageButton) view.findViewById(R.id.btn_h);
		mEnglishh.setOnClickListener(this);

		mEnglishi = (ImageButton) view.findViewById(R.id.btn_i);
		mEnglishi.setOnClickListener(this);

		mEnglishj = (ImageButton) view.findViewById(R.id.btn_j);
		mEnglishj.setOnClickListener(this);

		mEnglishk = (ImageButton) view.findViewById(R.id.btn_k);
		mEnglishk.setOnClickListener(this);

		mEnglishl = (ImageButton) view.findViewById(R.id.btn_l);
		mEnglishl.setOnClickListener(this);

		mEnglishm = (ImageButton) view.findViewById(R.id.btn_m);
		mEnglishm.setOnClickListener(this);

		mEnglishn = (ImageButton) view.findViewById(R.id.btn_n);
		mEnglishn.setOnClickListener(this);

		mEnglisho = (ImageButton) view.findViewById(R.id.btn_o);
		mEnglisho.setOnClickListener(this);

		mEnglishp = (ImageButton) view.findViewById(R.id.btn_p);
		mEnglishp.setOnClickListener(this);

		mEnglishq = (ImageButton) view.findViewById(R.id.btn_q);
		mEnglishq.setOnClickListener(this);

		mEnglishr = (ImageButton) view.findViewById(R.id.btn_r);
		mEnglishr.setOnClickListener(this);

		mEnglishs = (ImageButton) view.findViewById(R.id.btn_s);
		mEnglishs.setOnClickListener(this);

		mEnglisht = (ImageButton) view.findViewById(R.id.btn_t);
		mEnglisht.setOnClickListener(this);

		mEnglishu = (ImageButton) view.findViewById(R.id.btn_u);
		mEnglishu.setOnClickListener(this);

		mEnglishv = (ImageButton) view.findViewById(R.id.btn_v);
		mEnglishv.setOnClickListener(this);

		mEnglishw = (ImageButton) view.findViewById(R.id.btn_w);
		mEnglishw.setOnClickListener(this);

		mEnglishx = (ImageButton) view.findViewById(R.id.btn_x);
		mEnglishx.setOnClickListener(this);

		mEnglishy = (ImageButton) view.findViewById(R.id.btn_y);
		mEnglishy.setOnClickListener(this);

		mEnglishz = (ImageButton) view.findViewById(R.id.btn_z);
		mEnglishz.setOnClickListener(this);

	}

	// Appends to the selected field (building or ID) while it holds at most six characters.
	void writeFiled(String word) {
		// The check runs before the append, so a field grows to six characters at most. With
		// "12345" (length 5) pressing 6 gives "123456"; at length 6 the check fails and further
		// presses are dropped with no feedback. The key's highlight still shows.
		if (mBuidingFlag) {
			if (mBuildingText.length() <= 5) {
				mBuildingText.append(word);
				mBuilding.setText(mBuildingText);
			}
		} else {
			if (mIDText.length() <= 5) {
				mIDText.append(word);
				mID.setText(mIDText);
			}
		}
	}

	/**
	 * Removes the last character of the selected field. The empty check skips the call because
	 * deleteCharAt(-1) would throw StringIndexOutOfBoundsException, so delete on an empty field
	 * does nothing.
	 */
	void deleteFiled() {
		if (mBuidingFlag) {
			if (mBuildingText.length() != 0) {
				mBuildingText.deleteCharAt(mBuildingText.length() - 1);
				mBuilding.setText(mBuildingText);
			}
		} else {
			if (mIDText.length() != 0) {
				mIDText.deleteCharAt(mIDText.length() - 1);
				mID.setText(mIDText);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Branches on the clicked view's id. Every case ends with break, so exactly one action
		// runs per click.
		switch (view.getId()) {
		// Selecting a field only changes where later keys write. Text already typed into either
		// field is kept.
		case R.id.txt_building:

			mBuidingFlag = true;
			mIDFlag = false;
			break;

		case R.id.txt_id:
			mBuidingFlag = false;
			mIDFlag = true;
			break;

		// Digit pattern, repeated for each key: show the active image, post a restore to normal
		// 300 ms later, then write the digit. Quick repeat taps queue several restores, and each
		// one only sets the normal image again.
		case R.id.btn_num1:

			mNum1.setImageResource(R.drawable.active1);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum1.setImageResource(R.drawable.normal1);
				}
			}, 300);
			writeFiled("1");

			break;

		case R.id.btn_num2:
			mNum2.setImageResource(R.drawable.active2);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum2.setImageResource(R.drawable.normal2);
				}
			}, 300);
			writeFiled("2");
			break;

		case R.id.btn_num3:
			mNum3.setImageResource(R.drawable.active3);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum3.setImageResource(R.drawable.normal3);
				}
			}, 300);
			writeFiled("3");
			break;
		// Cases may come in any order, as here with 5 before 4, since each id matches only its own
		// case.
		case R.id.btn_num5:
			mNum5.setImageResource(R.drawable.active5);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum5.setImageResource(R.drawable.normal5);
				}
			}, 300);
			writeFiled("5");

			break;
		case R.id.btn_num4:
			mNum4.setImageResource(R.drawable.active4);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum4.setImageResource(R.drawable.normal4);
				}
			}, 300);
			writeFiled("4");

			break;
		case R.id.btn_num6:
			mNum6.setImageResource(R.drawable.active6);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum6.setImageResource(R.drawable.normal6);
				}
			}, 300);
			writeFiled("6");

			break;
		case R.id.btn_num8:

			mNum8.setImageResource(R.drawable.active8);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum8.setImageResource(R.drawable.normal8);
				}
			}, 300);
			writeFiled("8");
			break;

		case R.id.btn_num7:

			mNum7.setImageResource(R.drawable.active7);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum7.setImageResource(R.drawable.normal7);
				}
			}, 300);
			writeFiled("7");
			break;

		case R.id.btn_num9:

			mNum9.setImageResource(R.drawable.active9);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum9.setImageResource(R.drawable.normal9);
				}
			}, 300);
			writeFiled("9");
			break;

		case R.id.btn_num0:

			mNum0.setImageResource(R.drawable.active0);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNum0.setImageResource(R.drawable.normal0);
				}
			}, 300);
			writeFiled("0");
			break;

		// Deletes from the numeric panel without any highlight image.
		case R.id.btn_cancel_num:
			deleteFiled();
			break;

		// Uppercase pattern: same steps as the digits, using the _active_big and _big images, and
		// writing the capital letter.
		case R.id.btn_a_big:
			mEnglishA.setImageResource(R.drawable.a_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishA.setImageResource(R.drawable.a_big);
				}
			}, 300);
			writeFiled("A");
			break;
		case R.id.btn_b_big:
			mEnglishB.setImageResource(R.drawable.b_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishB.setImageResource(R.drawable.b_big);
				}
			}, 300);
			writeFiled("B");
			break;
		case R.id.btn_c_big:
			mEnglishC.setImageResource(R.drawable.c_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishC.setImageResource(R.drawable.c_big);
				}
			}, 300);
			writeFiled("C");
			break;
		case R.id.btn_d_big:
			mEnglishD.setImageResource(R.drawable.d_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishD.setImageResource(R.drawable.d_big);
				}
			}, 300);
			writeFiled("D");
			break;
		case R.id.btn_e_big:
			mEnglishE.setImageResource(R.drawable.e_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishE.setImageResource(R.drawable.e_big);
				}
			}, 300);
			writeFiled("E");
			break;
		case R.id.btn_f_big:
			mEnglishF.setImageResource(R.drawable.f_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishF.setImageResource(R.drawable.f_big);
				}
			}, 300);
			writeFiled("F");
			break;
		case R.id.btn_g_big:
			mEnglishG.setImageResource(R.drawable.g_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishG.setImageResource(R.drawable.g_big);
				}
			}, 300);
			writeFiled("G");
			break;
		case R.id.btn_h_big:
			mEnglishH.setImageResource(R.drawable.h_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishH.setImageResource(R.drawable.h_big);
				}
			}, 300);
			writeFiled("H");
			break;
		case R.id.btn_i_big:
			mEnglishI.setImageResource(R.drawable.i_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishI.setImageResource(R.drawable.i_big);
				}
			}, 300);
			writeFiled("I");
			break;
		case R.id.btn_j_big:
			mEnglishJ.setImageResource(R.drawable.j_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishJ.setImageResource(R.drawable.j_big);
				}
			}, 300);
			writeFiled("J");
			break;
		case R.id.btn_k_big:
			mEnglishK.setImageResource(R.drawable.k_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishK.setImageResource(R.drawable.k_big);
				}
			}, 300);
			writeFiled("K");
			break;
		case R.id.btn_l_big:
			mEnglishL.setImageResource(R.drawable.l_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishL.setImageResource(R.drawable.l_big);
				}
			}, 300);
			writeFiled("L");
			break;
		case R.id.btn_m_big:
			mEnglishM.setImageResource(R.drawable.m_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishM.setImageResource(R.drawable.m_big);
				}
			}, 300);
			writeFiled("M");
			break;
		case R.id.btn_n_big:
			mEnglishN.setImageResource(R.drawable.n_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishN.setImageResource(R.drawable.n_big);
				}
			}, 300);
			writeFiled("N");
			break;
		case R.id.btn_o_big:
			mEnglishO.setImageResource(R.drawable.o_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishO.setImageResource(R.drawable.o_big);
				}
			}, 300);
			writeFiled("O");
			break;
		case R.id.btn_p_big:
			mEnglishP.setImageResource(R.drawable.p_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishP.setImageResource(R.drawable.p_big);
				}
			}, 300);
			writeFiled("P");
			break;
		case R.id.btn_q_big:
			mEnglishQ.setImageResource(R.drawable.q_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishQ.setImageResource(R.drawable.q_big);
				}
			}, 300);
			writeFiled("Q");
			break;
		case R.id.btn_r_big:
			mEnglishR.setImageResource(R.drawable.r_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishR.setImageResource(R.drawable.r_big);
				}
			}, 300);
			writeFiled("R");
			break;
		case R.id.btn_s_big:
			mEnglishS.setImageResource(R.drawable.s_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishS.setImageResource(R.drawable.s_big);
				}
			}, 300);
			writeFiled("S");
			break;
		case R.id.btn_t_big:
			mEnglishT.setImageResource(R.drawable.t_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishT.setImageResource(R.drawable.t_big);
				}
			}, 300);
			writeFiled("T");
			break;
		case R.id.btn_u_big:
			mEnglishU.setImageResource(R.drawable.u_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishU.setImageResource(R.drawable.u_big);
				}
			}, 300);
			writeFiled("U");
			break;
		case R.id.btn_v_big:
			mEnglishV.setImageResource(R.drawable.v_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishV.setImageResource(R.drawable.v_big);
				}
			}, 300);
			writeFiled("V");
			break;
		case R.id.btn_w_big:
			mEnglishW.setImageResource(R.drawable.w_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishW.setImageResource(R.drawable.w_big);
				}
			}, 300);
			writeFiled("W");
			break;
		case R.id.btn_x_big:
			mEnglishX.setImageResource(R.drawable.x_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishX.setImageResource(R.drawable.x_big);
				}
			}, 300);
			writeFiled("X");
			break;
		case R.id.btn_y_big:
			mEnglishY.setImageResource(R.drawable.y_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishY.setImageResource(R.drawable.y_big);
				}
			}, 300);
			writeFiled("Y");
			break;
		case R.id.btn_z_big:
			mEnglishZ.setImageResource(R.drawable.z_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishZ.setImageResource(R.drawable.z_big);
				}
			}, 300);
			writeFiled("Z");
			break;
		// Lowercase a, b and c follow the same highlight, restore and write steps with the plain
		// and _active images.
		case R.id.btn_a:
			mEnglisha.setImageResource(R.drawable.a_active);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglisha.setImageResource(R.drawable.a);
				}
			}, 300);
			writeFiled("a");
			break;
		case R.id.btn_b:
			mEnglishb.setImageResource(R.drawable.b_active);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishb.setImageResource(R.drawable.b);
				}
			}, 300);
			writeFiled("b");
			break;
		case R.id.btn_c:
			mEnglishc.setImageResource(R.drawable.c_active);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mEnglishc.setImageResource(R.drawable.c);
				}
			}, 300);
			writeFiled("c");
			break;
		// Lowercase d through z only write their letter. Their button images are never changed.
		case R.id.btn_d:
			writeFiled("d");
			break;
		case R.id.btn_e:
			writeFiled("e");
			break;
		case R.id.btn_f:
			writeFiled("f");
			break;
		case R.id.btn_g:
			writeFiled("g");
			break;
		case R.id.btn_h:
			writeFiled("h");
			break;
		case R.id.btn_i:
			writeFiled("i");
			break;
		case R.id.btn_j:
			writeFiled("j");
			break;
		case R.id.btn_k:
			writeFiled("k");
			break;
		case R.id.btn_l:
			writeFiled("l");
			break;
		case R.id.btn_m:
			writeFiled("m");
			break;
		case R.id.btn_n:
			writeFiled("n");
			break;
		case R.id.btn_o:
			writeFiled("o");
			break;
		case R.id.btn_p:
			writeFiled("p");
			break;
		case R.id.btn_q:
			writeFiled("q");
			break;
		case R.id.btn_r:
			writeFiled("r");
			break;
		case R.id.btn_s:
			writeFiled("s");
			break;
		case R.id.btn_t:
			writeFiled("t");
			break;
		case R.id.btn_u:
			writeFiled("u");
			break;
		case R.id.btn_v:
			writeFiled("v");
			break;
		case R.id.btn_w:
			writeFiled("w");
			break;
		case R.id.btn_x:
			writeFiled("x");
			break;
		case R.id.btn_y:
			writeFiled("y");
			break;
		case R.id.btn_z:
			writeFiled("z");
			break;

		// Plain delete key: removes one character through deleteFiled with no image change.
		case R.id.btn_clearbtn_normal:
			deleteFiled();
			break;

		// Same delete with the 300 ms highlight applied to the uppercase panel's clear key.
		case R.id.btn_clearbtn_normal_big:
			mCancel_Big.setImageResource(R.drawable.clearbtn_active_big);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mCancel_Big.setImageResource(R.drawable.clearbtn_normal_big);
				}
			}, 300);
			deleteFiled();
			break;

		// Both number switch keys give the same result: numeric panel shown, both letter panels
		// hidden.
		case R.id.btn_numswitchbtn_normal:
			mLinearLayout_number.setVisibility(View.VISIBLE);
			mLinearLayout_big_english.setVisibility(View.INVISIBLE);
			mLinearLayout_little_english.setVisibility(View.INVISIBLE);
			break;

		case R.id.btn_numswitchbtn_normal_big:
			mLinearLayout_number.setVisibility(View.VISIBLE);
			mLinearLayout_big_english.setVisibility(View.INVISIBLE);
			mLinearLayout_little_english.setVisibility(View.INVISIBLE);
			break;

		// Shows the uppercase panel and hides the numeric one. The lowercase panel's visibility is
		// left as it was.
		case R.id.btn_language:
			mLinearLayout_number.setVisibility(View.INVISIBLE);
			mLinearLayout_big_english.setVisibility(View.VISIBLE);
			break;

		// Only the ID field's text goes out, under the key "HouseNumber". The building text is not
		// put into the bundle.
		case R.id.btn_search: {
			Bundle bleData = new Bundle();
			bleData.putString("HouseNumber", mID.getText().toString());

			// The fragment must be attached at this point, or getActivity returns null.
			// onBackPressed runs before the messages are sent.
			Activity act = getActivity();
			act.onBackPressed();

			// The message's what is the ordinal of UnitIDSearchResult, so the receiver must
			// compare against the same ordinal. The ID bundle rides along as the message data.
			Message msg = Message.obtain(
					mUIHandler,
					UIComm.FragmentID.UnitIDSearchResult.ordinal());
			msg.setData(bleData);
			msg.sendToTarget();

			// The second message carries only the SosButton ordinal and no data. Both go into the
			// same handler's queue, so it is handled after the search result.
			msg = Message.obtain(
					mUIHandler,
					UIComm.FragmentID.SosButton.ordinal());
			msg.sendToTarget();
		}

			// This break is outside the braces, which only limit the scope of the search case's
			// local variables.
			break;

		// Shows the uppercase panel and hides the lowercase one. The numeric panel is not touched.
		case R.id.btn_shiftbtn_normal_plus_little:
			mLinearLayout_little_english.setVisibility(View.INVISIBLE);
			mLinearLayout_big_english.setVisibility(View.VISIBLE);
			break;

		// The reverse switch: hides the uppercase panel and shows the lowercase one.
		case R.id.btn_shiftbtn_normal_plus_big:
			mLinearLayout_big_english.setVisibility(View.INVISIBLE);
			mLinearLayout_little_english.setVisibility(View.VISIBLE);
			break;

		// The mask and any id not listed above end here with no effect.
		default:
			break;
		}
	}
}
