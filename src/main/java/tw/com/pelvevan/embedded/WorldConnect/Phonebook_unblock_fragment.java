/*
 * Shows one blocked contact in a full-screen panel where the user can unblock them, leave, or open
 * an emergency panel with police-call and SOS buttons. The host must call setHandler and
 * setContactID before the view is built. onCreateView then reads the contact's row once through
 * ContactDBHelper, fills the text views, sizes widgets as fractions of UIComm.ScreenWidth and
 * wires the click listeners. The unblock, leave and police actions report to the host by posting
 * Messages whose what is a UIComm.FragmentID ordinal. The helper stays open for the unblock write
 * until onDestroyView closes it.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class Phonebook_unblock_fragment extends Fragment  {
    final private String TAG = "PhonebookUnBlock";
    private Resources resources;

    private Handler mUIHandler;
    private RelativeLayout mRingBase;
    /**
     * Mirrors whether mSosCircle is shown. It is reset to false when the view is built, and
     * changed only by the emergency button and by tapping the circle.
     */
    private boolean mSosVisiable;
    private RelativeLayout mBase;
    private FrameLayout mSosCircle;
    private ImageButton mLeave,mUnblockBtn;
    private ImageButton mEmergencyBtn,mPolice,mSos;
    private TextView mFloorInfo,mContactName,mContactUnitID;
    private FrameLayout mMask;
    private ImageView mBlockRing,mFloorIcon;
    private Cursor mContactDetail;
    ContactDBHelper mContactDB;
    Message msg;
    private int mContactID;
    private String mName,mFloor,mUnitID;
    private boolean Debug = false;
    /**
     * Created on the first SOS tap and reused after that; onPause checks it for a running
     * countdown.
     */
    private SosHandleUtil sosHandle;

    /**
     * Every Message posted by the listeners targets this handler, so it must be set before any
     * button can be tapped.
     */
    public void setHandler(Handler mHandler){
        mUIHandler = mHandler;
    }

    /**
     * Used to load the row in onCreateView and again for the unblock write, so it must be set
     * before the view is created.
     */
    public void setContactID(int id){
        mContactID = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getActivity().getResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(Debug)   Log.e(TAG, "onPause");
        // If SosHandleUtil's countdown is still running when the fragment pauses, the SOS is sent
        // at once instead of waiting for the countdown to finish.
        if(sosHandle!=null && SosHandleUtil.isCountDown)
            sosHandle.sendSosImmediately();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.callout_voice_book_unblock, container, false);

        mRingBase = (RelativeLayout) view.findViewById(R.id.ringbase_book_unblock);
        ViewGroup.LayoutParams ringBaseParams;
        ringBaseParams = mRingBase.getLayoutParams();
        // Width and height both use the screen width, so the base is square. For example, a 1080
        // px wide screen gives 972 x 972.
        ringBaseParams.width = (int) (UIComm.ScreenWidth * 0.9);
        ringBaseParams.height = (int) (UIComm.ScreenWidth * 0.9);
        mRingBase.setLayoutParams(ringBaseParams);

        mContactDB = new ContactDBHelper(getActivity());
        // The getString calls below read the cursor straight away, so the helper must return it
        // already placed on the contact's row.
        mContactDetail = mContactDB.getContactDataCursorById(mContactID);

        mMask = (FrameLayout) view.findViewById(R.id.backgroundmask_callout_book_unblock);
        //  Swallow clicks so they don't reach views underneath
        mMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        mFloorInfo = (TextView) view.findViewById(R.id.floorInfo_unblock);
        mContactName = (TextView) view.findViewById(R.id.contactname_unblock);
        mContactUnitID = (TextView) view.findViewById(R.id.contactunitid_unblock);
        // Joins building and floor. For example, building "A" and floor "3" give "A / 3F".
        mFloor = mContactDetail.getString(mContactDetail.getColumnIndexOrThrow("BUILDING_NUMBER"))
                + " / "
                + mContactDetail.getString(mContactDetail.getColumnIndexOrThrow("FLOOR"))
                + "F";
        mName = mContactDetail.getString(mContactDetail.getColumnIndexOrThrow("CONTACT_NAME"));
        mUnitID = mContactDetail.getString(mContactDetail.getColumnIndexOrThrow("HOUSE_NUMBER"));
        // Only the cursor is closed here, after its three values are copied. The helper stays open
        // because the unblock listener still writes through it.
        mContactDetail.close();

        mFloorInfo.setText(mFloor);
        mContactName.setText("  "+mName);
        mContactUnitID.setText(mUnitID);

        mUnblockBtn = (ImageButton) view.findViewById(R.id.unblockicon_book_unblock);
        mUnblockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is stored as the string "false", which is what Boolean.toString
                // produces.
                mContactDB.updateContactData(mContactID, "IS_BLOCK", Boolean.toString(false));
                // Leaves this screen first, then tells the host to refresh its block list and
                // sends SosButton.
                getActivity().onBackPressed();
                // update blocklist
                Message.obtain(mUIHandler,UIComm.FragmentID.BlockList_Update.ordinal()).sendToTarget();
                Message.obtain(mUIHandler, UIComm.FragmentID.SosButton.ordinal()).sendToTarget();
            }
        });

        mEmergencyBtn = (ImageButton) view.findViewById(R.id.emergencybtn_book_unblock);
        mEmergencyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emergency panel works only when the ParseConfig setting is non-empty;
                // otherwise the click does nothing.
                if (!MySettings.sharedInstance().getString("ParseConfig").isEmpty()) {

                    RelativeLayout.LayoutParams policeIconParams;
                    // CallGuard defaults to true. When it is off, the police icon gets zero size,
                    // so it takes no space, and the SOS icon is centred instead of aligned right.
                    if (MySettings.sharedInstance().getBoolean("CallGuard", true)) {
                        policeIconParams = new RelativeLayout.LayoutParams(
                                (int) (UIComm.ScreenWidth * 0.2), (int) (UIComm.ScreenWidth * 0.2));
                    } else {
                        policeIconParams = new RelativeLayout.LayoutParams(0, 0);
                    }

                    policeIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    policeIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    policeIconParams.setMargins((int) (UIComm.ScreenWidth * 0.1), 0, 0, 0);
                    mPolice.setLayoutParams(policeIconParams);

                    mPolice.setLayoutParams(policeIconParams);

                    RelativeLayout.LayoutParams sosIconParams = new RelativeLayout.LayoutParams(
                            (int) (UIComm.ScreenWidth * 0.2), (int) (UIComm.ScreenWidth * 0.2));

                    if (MySettings.sharedInstance().getBoolean("CallGuard", true)) {
                        sosIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        sosIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        sosIconParams.setMargins(0, 0, (int) (UIComm.ScreenWidth * 0.1), 0);
                    } else {
                        sosIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    }
                    mSos.setLayoutParams(sosIconParams);

                    // Opening the panel also hides the emergency button. From then on, only a tap
                    // on the circle (listener below) can close the panel and bring the button
                    // back.
                    if (mSosVisiable) {
                        mSosCircle.setVisibility(FrameLayout.INVISIBLE);
                        mSosVisiable = false;
                    } else {
                        mSosCircle.setVisibility(FrameLayout.VISIBLE);
                        mSosVisiable = true;
                        v.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        //  Cancel sos button
        mSosCircle = (FrameLayout) view.findViewById(R.id.frame_sos_book_unblock);
        mSosCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the panel and restores the emergency button. The flag check means a tap
                // does nothing when the panel is already hidden.
                if(mSosVisiable) {
                    mSosCircle.setVisibility(FrameLayout.INVISIBLE);
                    mSosVisiable = false;
                    mEmergencyBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // The panel starts hidden. mPolice and mSos are assigned below, which works because the
        // emergency listener only reads them at click time, after onCreateView has returned.
        mSosCircle.setVisibility(FrameLayout.INVISIBLE);
        mSosVisiable = false;

        //  Call police
        mPolice = (ImageButton) view.findViewById(R.id.leftPolice_book_unblock);
        mPolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();

                // The call request carries a fixed ContactID in its bundle, not mContactID.
                bundle.putInt("ContactID", 110110);

                Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Callout_voice.ordinal());
                msg.setData(bundle);
                msg.sendToTarget();
            }
        });

        //  Open the SOS dialog
        mSos = (ImageButton) view.findViewById(R.id.rightSos_book_unblock);
        mSos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Activity, context and handler are set again on every tap before the dialog is
                // built, so a reused instance gets the current values.
                if(sosHandle==null)
                    sosHandle = new SosHandleUtil();

                sosHandle.setActivity(getActivity());
                sosHandle.setContext(getActivity());
                sosHandle.setUIHandler(mUIHandler);
                sosHandle.createDialog();
            }
        });

        //  animation
        mBlockRing = (ImageView) view.findViewById(R.id.callout_book_unblock_ring);
        // Spins about the image's own centre from 0 to 359 degrees. At 2000 ms per turn, with
        // endless repeats and a linear interpolator, the speed stays constant.
        RotateAnimation rotateAnim = new RotateAnimation(0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(2000);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setInterpolator(new LinearInterpolator());
        mBlockRing.startAnimation(rotateAnim);
        RelativeLayout.LayoutParams ringParams;
        // At 88% of screen width the ring is slightly smaller than the 90% base, and it is centred
        // inside it.
        ringParams = new RelativeLayout.LayoutParams(
                (int) (UIComm.ScreenWidth * 0.88), (int) (UIComm.ScreenWidth * 0.88));
        ringParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mBlockRing.setLayoutParams(ringParams);

        mFloorIcon = (ImageView) view.findViewById(R.id.flooricon_unblock);
        RelativeLayout.LayoutParams floorIconParams = new RelativeLayout.LayoutParams(
                (int) (UIComm.ScreenWidth * 0.15), (int) (UIComm.ScreenWidth * 0.15));
        floorIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // A square 15% of screen width on each side, pushed down from the top by the same 15%.
        floorIconParams.setMargins(0, (int) (UIComm.ScreenWidth * 0.15), 0, 0);
        mFloorIcon.setLayoutParams(floorIconParams);

        //  background
        mBase = (RelativeLayout) view.findViewById(R.id.callout_base_book_unblock);
        // setAnimation only schedules the slide-in; it runs when the view is next drawn.
        mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_in_down));

        //  arrow
        mLeave = (ImageButton) view.findViewById(R.id.arrowicon_book_unblock);
        mLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slide-out is attached before the back press removes the fragment. The
                // SosButton message follows the back press, the same order the unblock path uses.
                mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_out_up));
                getActivity().onBackPressed();
                Message.obtain(mUIHandler, UIComm.FragmentID.SosButton.ordinal()).sendToTarget();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper opened in onCreateView. The null check covers a fragment whose view
        // was never created.
        if(mContactDB!=null)
            mContactDB.close();
    }

}
