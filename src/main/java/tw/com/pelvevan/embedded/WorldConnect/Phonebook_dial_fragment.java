/*
 * Shows the detail screen for one phonebook contact and lets the user rename it, block it, leave,
 * or raise a police call or SOS. onCreateView loads the contact row by the ID set through
 * setContactID, fills the views, and wires click listeners that write changes through
 * ContactDBHelper. Most results are reported as Message objects sent to the handler from
 * setHandler, identified by UIComm.FragmentID ordinals. setHandler and setContactID must therefore
 * be called before the view is created. MagicTextLengthWatcher caps the editable name by a
 * weighted character count.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class Phonebook_dial_fragment extends Fragment{
	private final String TAG = "PhonebookDialFrag";
    private Resources resources;
    private Context context;
    private Activity activity;
    private Handler mUIHandler;
    private boolean Debug = false;

    private String mCalleeName;
    private String mCalleeXmppID;

    private RelativeLayout mBase;
    private RelativeLayout mRingBase;
    private RelativeLayout mSosBase;
    private ImageView mRing; //ring
    private ImageView mBlockRing;
    private ImageView mFloorIcon;
    private FrameLayout mMask;
    private FrameLayout mSosCircle;
    private ImageButton mLeave;
    private ImageButton mBlockBtn;
    private ImageButton mDialBtn;
    private EditText mContactName;
    private TextView mContactUnitID;
    private TextView mFloorInfo;
    private String mName;
    private String mFloor;
    private String mUnitID;
    private ImageButton mPolice;
    private ImageButton mSos;
    /**
     * True while the SOS circle overlay is shown; the emergency button and the circle's own click
     * listener both read and flip it.
     */
    private boolean mSosVisiable;
    private ImageButton mEmergencyBtn;
    private String selfHouseNumber;

    /**
     * Created on the first SOS button click and kept for later clicks; onPause checks it to see
     * whether a countdown is pending.
     */
    private SosHandleUtil sosHandle;

    private int mContactID;
    /**
     * Name as loaded from the database; the block and leave handlers compare the edited text with
     * it so CONTACT_NAME is only written when the user changed it.
     */
    private String mOriginalName;
    private Cursor mContactDetail;
    
    ContactDBHelper mContactDB;


    public void setHandler(Handler handler) {
        mUIHandler = handler;
    }
    
    /**
     * Must be set before onCreateView, which looks up the contact row by this ID.
     */
    public void setContactID(int dataID) {
        mContactID = dataID;
    }
    
    public void setCalleeName(String name) {
        mCalleeName = name;
    }

    public void setCalleeXmppID(String id) {
        mCalleeXmppID = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
				
        // The application context, not the activity, is kept in context; resources are resolved
        // from it.
        activity = getActivity();
        context = activity.getApplicationContext();
        resources = context.getResources();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (Debug) {
            Log.e(TAG,"onPause");
        }
        // isCountDown is a static flag on SosHandleUtil, so it is read even though sosHandle is
        // per fragment; while a countdown is under way, pausing sends the SOS at once.
        if (sosHandle != null && SosHandleUtil.isCountDown) {
            sosHandle.sendSosImmediately();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        View phonebook_dial_fragment = inflater.inflate(R.layout.callout_voice_book_dial, container, false);

        mRingBase = (RelativeLayout)phonebook_dial_fragment.findViewById(R.id.ringbase_book_dial);
        // The ring area is a square sized from the screen width; for example a ScreenWidth of 1080
        // gives 972 by 972 pixels.
        ViewGroup.LayoutParams mRingBaseParams = mRingBase.getLayoutParams();
        mRingBaseParams.width  = (int)(UIComm.ScreenWidth*0.9);
        mRingBaseParams.height = (int)(UIComm.ScreenWidth*0.9);
        mRingBase.setLayoutParams(mRingBaseParams);
        mContactDB = new ContactDBHelper(getActivity());
        // The helper is kept open after the cursor is read because the click handlers write
        // through it; onDestroyView closes it.
        mContactDetail = mContactDB.getContactDataCursorById(mContactID);
        

        mMask = (FrameLayout)phonebook_dial_fragment.findViewById(R.id.backgroundmask_callout_book_dial);
        // Swallow clicks so they do not reach the views behind the mask
        mMask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	
            }
        });
        
        mFloorInfo = (TextView)phonebook_dial_fragment.findViewById(R.id.floorInfo_book_dial);
        mContactName = (EditText)phonebook_dial_fragment.findViewById(R.id.contactname_book_dial);
        mContactName.addTextChangedListener(new MagicTextLengthWatcher(12));
        mContactUnitID = (TextView)phonebook_dial_fragment.findViewById(R.id.contactunitid_book_dial);
        
        
        // Builds the floor label as building, a slash and the floor with an "F" suffix; building
        // "A" and floor "3" give "A / 3F".
        mFloor = mContactDetail.getString(mContactDetail.getColumnIndexOrThrow("BUILDING_NUMBER")) + " / " + 
        		mContactDetail.getString(mContactDetail.getColumnIndexOrThrow("FLOOR")) +"F";
        mOriginalName = mName = mContactDetail.getString(mContactDetail.getColumnIndexOrThrow("CONTACT_NAME"));
        mUnitID = mContactDetail.getString(mContactDetail.getColumnIndexOrThrow("HOUSE_NUMBER"));
        // All needed columns are copied into strings before closing, so the views never depend on
        // the cursor.
        mContactDetail.close();
        
        mFloorInfo.setText(mFloor);
        mContactName.setText(mName);
        mContactUnitID.setText(mUnitID);
      
        
        mBlockBtn = (ImageButton)phonebook_dial_fragment.findViewById(R.id.blockbtn_book_dial);
        mBlockBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// A contact whose house number equals the CPMSAccount setting is the user's own
            	// unit and cannot be blocked; the handler is told so and nothing is written.
            	if(mUnitID.equals(MySettings.sharedInstance().getString("CPMSAccount"))){
            		Message.obtain(mUIHandler, UIComm.FragmentID.Cant_Block_Self.ordinal()).sendToTarget();
            	}else{
	            	// The block flag is stored as the string "true", which the list screen reads
	            	// back with Boolean.parseBoolean.
	            	mContactDB.updateContactData(mContactID, "IS_BLOCK", Boolean.toString(true));
	            	if(!mContactName.getText().toString().equals(mOriginalName)){
	            		mContactDB.updateContactData(mContactID, "CONTACT_NAME", mContactName.getText().toString());
	            	}
					// The handler messages are queued, so they are handled after this click
					// returns and the back navigation has been started.
					getActivity().onBackPressed();
					Message.obtain(mUIHandler, UIComm.FragmentID.Phonebook_Update.ordinal()).sendToTarget();
					Message.obtain(mUIHandler, UIComm.FragmentID.SosButton.ordinal()).sendToTarget();
            	 }
            }
        });
        
        

        mRing = (ImageView)phonebook_dial_fragment.findViewById(R.id.callout_book_dial_ring);
        // Spins the ring once every 2000 ms forever around its centre, at constant speed because
        // of the linear interpolator.
        RotateAnimation anim = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(2000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        mRing.startAnimation(anim);
        
        // The ring is slightly smaller than its 0.9-width base (0.88 of screen width) and centred
        // in it.
        RelativeLayout.LayoutParams mRingParams = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.88),(int)(UIComm.ScreenWidth*0.88));    
    	mRingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRing.setLayoutParams(mRingParams);
        
        mFloorIcon = (ImageView)phonebook_dial_fragment.findViewById(R.id.flooricon_book_dial);
        // The floor icon and its top margin are both 0.15 of screen width, placing it near the top
        // of the ring.
        RelativeLayout.LayoutParams mFloorIconParams = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.15),(int)(UIComm.ScreenWidth*0.15));    
    	mFloorIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	mFloorIconParams.setMargins(0, (int)(UIComm.ScreenWidth*0.15), 0, 0);
        mFloorIcon.setLayoutParams(mFloorIconParams);
        
        mEmergencyBtn = (ImageButton)phonebook_dial_fragment.findViewById(R.id.emergencybtn_book_dial);
        mEmergencyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	 // The emergency options only open when the ParseConfig setting is non-empty;
            	 // otherwise the click does nothing.
            	 if(!MySettings.sharedInstance().getString("ParseConfig").isEmpty()){ 
                 	
	            	RelativeLayout.LayoutParams mPoliceParams;
	            	// With CallGuard off the police button gets zero size, so only the SOS button
	            	// remains usable; CallGuard defaults to true when unset.
	            	if(MySettings.sharedInstance().getBoolean("CallGuard",true)){
	            		mPoliceParams = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2),(int)(UIComm.ScreenWidth*0.2));   
	            	}else{
	            		mPoliceParams = new RelativeLayout.LayoutParams(0,0);   
	            	}
	    			mPoliceParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    			mPoliceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    			mPoliceParams.setMargins((int)(UIComm.ScreenWidth*0.1), 0, 0, 0);
	    		    mPolice.setLayoutParams(mPoliceParams);
	    		    mPolice.setLayoutParams(mPoliceParams);
	  
	    		    
	    		    RelativeLayout.LayoutParams mSosParams = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2),(int)(UIComm.ScreenWidth*0.2));   
	            	
	    		    // With the police button shown the SOS button sits on the right, mirroring the
	    		    // police button's left margin; without it the SOS button is centred.
	    		    if(MySettings.sharedInstance().getBoolean("CallGuard",true)){
	    		    	mSosParams.addRule(RelativeLayout.CENTER_VERTICAL);
	            		mSosParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            		mSosParams.setMargins(0, 0, (int)(UIComm.ScreenWidth*0.1), 0);
	            	}else{
	            		mSosParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	            	}
	    		   
	    		    mSos.setLayoutParams(mSosParams);
	    			

	    			// Toggles the SOS circle; when it is opened the emergency button is hidden,
	    			// and the circle's own click listener shows it again.
	    			if(mSosVisiable){
	        			mSosCircle.setVisibility(View.INVISIBLE);
	        			mSosVisiable = false;
	        		
	                }else{
	      
	                	mSosCircle.setVisibility(View.VISIBLE);
	        			mSosVisiable = true;

	        		    mEmergencyBtn.setVisibility(View.INVISIBLE);

	                }
            }
            }
        });
        

        mSosCircle = (FrameLayout)phonebook_dial_fragment.findViewById(R.id.frame_sos_book_dial);
        mSosCircle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// Tapping the circle closes it and restores the emergency button; this is the only
            	// path in this class that shows the emergency button again.
            	if(mSosVisiable){
        			mSosCircle.setVisibility(View.INVISIBLE);
        			mSosVisiable = false;
        			mEmergencyBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // The circle starts hidden and the flag is reset to match on every view creation.
        mSosCircle.setVisibility(View.INVISIBLE);
        mSosVisiable = false;

   
        
        
        mSosBase = (RelativeLayout)phonebook_dial_fragment.findViewById(R.id.sos_circle_book_dial);
        // The SOS content is a centred square of 0.75 of screen width inside the circle frame.
        FrameLayout.LayoutParams mSosBaseParams = new FrameLayout.LayoutParams((int)(UIComm.ScreenWidth*0.75),(int)(UIComm.ScreenWidth*0.75));   
        mSosBaseParams.gravity = Gravity.CENTER;
        mSosBase.setLayoutParams(mSosBaseParams);
        
        
        mPolice = (ImageButton)phonebook_dial_fragment.findViewById(R.id.leftPolice_book_dial);
        mPolice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	Bundle bData = new Bundle();
     			// The police call is requested by sending Callout_voice with a fixed ContactID in
     			// the bundle instead of a phonebook entry's ID.
     			bData.putInt("ContactID", 110110);
     			Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Callout_voice.ordinal());
     			msg.setData(bData);
     			msg.sendToTarget();

         		
            }
        });
        
        
        mSos = (ImageButton)phonebook_dial_fragment.findViewById(R.id.rightSos_book_dial);
        mSos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	 // Activity, context and handler are set again on every click, before
            	 // createDialog, so the reused instance always uses the current activity.
            	 if(sosHandle == null)
                     sosHandle = new SosHandleUtil();
                 sosHandle.setActivity( getActivity());
                 sosHandle.setContext( getActivity());
                 sosHandle.setUIHandler(mUIHandler);
                 sosHandle.createDialog();
            }
        });
		
		
		
		mBase = (RelativeLayout)phonebook_dial_fragment.findViewById(R.id.callout_base_book_dial);
		// The slide-in animation is attached to the base layout, so it plays when the view is
		// first drawn.
		Animation scaleIn = AnimationUtils.loadAnimation(getActivity(),R.anim.anim_slide_in_down);
		mBase.setAnimation(scaleIn);
		
		
		mLeave = (ImageButton)phonebook_dial_fragment.findViewById(R.id.arrowicon_book_dial);
	        
	        mLeave.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {

	            	// Leaving saves an edited name the same way blocking does, then posts
	            	// SosButton and Phonebook_Update to the handler.
	            	if(!mContactName.getText().toString().equals(mOriginalName)){
	            		mContactDB.updateContactData(mContactID, "CONTACT_NAME", mContactName.getText().toString());
	            	}
	            	Animation scaleout = AnimationUtils.loadAnimation(getActivity(),R.anim.anim_slide_out_up);
					mBase.setAnimation(scaleout);
					getActivity().onBackPressed();
					Message.obtain(mUIHandler, UIComm.FragmentID.SosButton.ordinal()).sendToTarget(); 
					Message.obtain(mUIHandler, UIComm.FragmentID.Phonebook_Update.ordinal()).sendToTarget();
					
	            }
	        });
        
        
        

        return phonebook_dial_fragment;
    }  

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper may be null if the view was never created.
        if(mContactDB!=null)
            mContactDB.close();
    }
    
    
    /* Limits text length, counting printable ASCII as 1 and other characters as 2 */
    public class MagicTextLengthWatcher implements TextWatcher{

        /**
         * Limit on the weighted length; negative values given to setMaxLength become 0.
         */
        private int maxLength = 0;
        /**
         * Index just after the most recent insertion, recorded in onTextChanged and used by
         * afterTextChanged to decide where to trim.
         */
        private int currentEnd = 0;

        public MagicTextLengthWatcher(int maxLength){
            setMaxLength(maxLength);
        }

        public final void setMaxLength(int maxLength){
            // A negative limit is clamped to 0, which lets no text stay at all.
            if(maxLength>=0){
                this.maxLength = maxLength;
            }else{
                this.maxLength = 0;
            }
        }
        public int getMaxLength(){
            return this.maxLength;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

            // start plus count is the end of the text just inserted; a typed character at index 11
            // gives 12.
            currentEnd = start+count;

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Removes characters one at a time, moving backwards from the end of the latest
            // insertion, until the weighted length fits. With a limit of 12 and eleven ASCII
            // letters, typing one non-ASCII character at the end gives 13; currentEnd 12 becomes
            // 11 and delete(11, 12) removes that character, leaving 11.
            while(calculateLength(s)>maxLength){
                // The pre-decrement is evaluated first, so the range is one character long, ending
                // at the old currentEnd.
                s.delete(--currentEnd, currentEnd+1);

            }

        }

        protected int calculateLength(CharSequence c) {  
            int len = 0;  
            int length = c.length();
            for (int i = 0; i < length; i++) {  
                // Printable ASCII (space through tilde) counts 1; every other char, including
                // control characters and non-ASCII text, counts 2.
                if (c.charAt(i) >= 0x20 && c.charAt(i) <= 0x7E) {  
                    len++;  
                } else {  
                    len += 2;  
                }  
            }  
            return len;  
        }  
    }
    
    
    
    


}
