/*
 * Shows one photo at a time from a caller-supplied list of image files, decoding only the current
 * file scaled toward the screen size and showing it with a one-based counter and a time label
 * taken from the file name. The caller must call setHandler, setImageResourceID and
 * setPhotoResource before the view is created, because onCreateView decodes the photo at the set
 * index right away and posts its path to the handler. The previous and next buttons and horizontal
 * drags on the root view each move the index by one within bounds, calling convertFileToBitmap and
 * the update methods in the same order. Info, delete and police actions are only posted as
 * messages to the shared UI handler. The SOS button hands that handler to a SosHandleUtil dialog,
 * and the emergency panel's visibility is toggled here.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class PhotoFullScreen_fragment extends Fragment
{
    private CustomerImageView    imageFullScreen;
    private Handler         mUIHandler;
    /**
     * Zero-based position in photoFiles of the photo on screen. It must be a valid index before
     * onCreateView runs, and navigation keeps it between 0 and size minus one.
     */
    private int                imageResourceIndex;
    /**
     * Holds only the most recently decoded bitmap, so callers read it at position 0 after
     * convertFileToBitmap. It is created in onCreate.
     */
    private ArrayList<Bitmap>   photos;
    private ArrayList<File>     photoFiles;
    private ImageButton         prevImage, nextImage, imageInfo;
    private TextView            photoIndexText;
    private TextView            timeText;
    private LinearLayout         mBase;
    private ImageButton         mEmergencyBtn, mLeave, mPolice, mSos;
    private FrameLayout         mSosCircle;
    private RelativeLayout      mSosBase;
    /**
     * True while the SOS circle is shown. The emergency and circle click handlers change it
     * together with the circle's visibility.
     */
    private boolean             mSosVisiable;
    /**
     * Created on the first SOS click and reused afterwards. onPause checks it to send a pending
     * SOS at once.
     */
    private SosHandleUtil        sosHandle;
    private FrameLayout          sosLayout;
    private ImageButton         mDeletebtn;
    String                      ampm, date, time, timeInfo;
    private String              indexText;
    private int                totalPhotos;
    private Resources           resources;
    /**
     * Last decoded bitmap. convertFileToBitmap recycles it before decoding the next one.
     */
    Bitmap                      bitmap;
    String[]                    token;
    public static final String  TAG = "PhotoFullScreen";
    private boolean             Debug = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        photos = new ArrayList<Bitmap>();
        if (Debug)
            Log.e(TAG, "onCreate");
        // Resources are cached here because convertFileToBitmap needs the display size, so
        // onCreate must run before any decode.
        resources = getActivity().getResources();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (Debug)
            Log.e(TAG, "onPause");
        // Pausing while an SOS countdown runs sends the SOS right away instead of waiting. If SOS
        // was never pressed, sosHandle is null and nothing is sent.
        if (sosHandle != null)
            if (SosHandleUtil.isCountDown)
                sosHandle.sendSosImmediately();
    }

    Message msg;

    public void setHandler(Handler handler)
    {
        mUIHandler = handler;
    }

    public void setImageResourceID(int resourceID)
    {
        imageResourceIndex = resourceID;
    }

    public void setPhotoResource(ArrayList<File> resource)
    {
        photoFiles = resource;
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the requested
     * size, for use as inSampleSize. Example: a 6000 wide by 8000 high image on a 1080 by 1920
     * screen has halves 3000 and 4000. Both pass at 1 and at 2 (1500 and 2000). At 4 the height
     * half is 1000, which is below 1920, so the result is 4 and the image decodes to 1500 by 2000.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight)
    {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size keep a sample size of 1.
        if (height > reqHeight || width > reqWidth)
        {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes the file at the given index into the single slot of photos, after clearing the list
     * and recycling the previous bitmap, and posts the file's path to the UI handler. It changes
     * neither imageResourceIndex nor the views, so callers follow it with updatePhoto and
     * updatePhotoInfo.
     */
    public void convertFileToBitmap(int index)
    {
        if (photos != null) photos.clear();
        if (bitmap != null && ! bitmap.isRecycled())
            bitmap.recycle();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into options, so the sample size is
        // chosen before any pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFiles.get(index).getPath(), options);
        options.inSampleSize = calculateInSampleSize(options,
                resources.getDisplayMetrics().widthPixels,
                resources.getDisplayMetrics().heightPixels);
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(photoFiles.get(index).getPath(), options);
        // Removes the app files directory from the path, so the handler receives it relative to
        // that directory. A path outside that directory passes through unchanged.
        String path = photoFiles.get(index).getPath().replace(getContext().getFilesDir().getAbsolutePath(), "");

        Bundle bundle = new Bundle();
        bundle.putString("filePath", path);
        // The message's what value is the ordinal of Photo_Show_Path, so the receiving handler
        // must use the same enum order.
        Message m = Message.obtain(mUIHandler, UIComm.FragmentID.Photo_Show_Path.ordinal());
        m.setData(bundle);
        m.sendToTarget();

        photos.add(bitmap);
    }

    /**
     * Builds the time label from the file name split on underscores: the first two parts, plus the
     * third part up to its first dot, joined by spaces. For a name like A_B_C.jpg the label is A B
     * C. Names with fewer than three parts, or a third part without a dot, throw.
     */
    public void updatePhotoInfo(int index)
    {
        token = photoFiles.get(index).getName().split("_");
        date = token[0];
        ampm = token[1];
        time = token[2].substring(0, token[2].indexOf("."));
        timeInfo = date + " " + ampm + " " + time;
        timeText.setText(timeInfo);
    }

    /**
     * Shows the decoded bitmap and a one-based counter. With imageResourceIndex 2 and five files,
     * the text reads 3 / 5.
     */
    public void updatePhoto()
    {
        imageFullScreen.setImageBitmap(photos.get(0));
        indexText =
                Integer.toString(imageResourceIndex + 1) + " / "
                        + Integer.toString(photoFiles.size());
        photoIndexText.setText(indexText);
    }

    public void updatePhoto(int index)
    {
        imageFullScreen.setImageBitmap(photos.get(index));
    }

    /**
     * Expects a number that is already one-based, which is why every caller passes
     * imageResourceIndex + 1.
     */
    public void updatePhotoIndex(int index)
    {
        indexText =
                Integer.toString(index) + " / "
                        + Integer.toString(photoFiles.size());
        photoIndexText.setText(indexText);
    }
    /**
     * Coordinates of the last press and release on the root view. They are kept in fields so that
     * ACTION_UP can compare against the earlier ACTION_DOWN.
     */
    float downX;
    float downY;
    float upX;
    float upY;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Decoding runs before inflation so photos already holds the bitmap when updatePhoto reads
        // it below. It depends on the handler, the file list and the index being set beforehand.
        convertFileToBitmap(imageResourceIndex);
        View v =
                inflater.inflate(R.layout.album_fullscreen_fragment, container,
                        false);
        imageFullScreen =
                (CustomerImageView) v.findViewById(R.id.image_fullscreen);
        photoIndexText =
                (TextView) v.findViewById(R.id.imageindex_fullscreen);
        // photoIndexText must be looked up before this call because updatePhoto writes the
        // counter. timeText is looked up just before updatePhotoInfo, the first method that needs
        // it.
        updatePhoto();
        timeText = (TextView) v.findViewById(R.id.imagetime_fullscreen);
        updatePhotoInfo(imageResourceIndex);
        prevImage = (ImageButton) v.findViewById(R.id.previmage_fullscreen);
        prevImage.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Moves back only when the current photo is not the first. The new file is decoded
                // and labelled before the index is decremented, and then the counter shows the new
                // one-based position.
                if (imageResourceIndex - 1 >= 0)
                {
                    if (Debug)
                        Log.e(TAG, "previous image index = "
                                + (imageResourceIndex - 1));
                    convertFileToBitmap(imageResourceIndex - 1);
                    updatePhoto(0);
                    updatePhotoInfo(imageResourceIndex - 1);
                    imageResourceIndex -= 1;
                    updatePhotoIndex(imageResourceIndex + 1);
                }
            }

        });

        nextImage = (ImageButton) v.findViewById(R.id.nextimage_fullscreen);
        nextImage.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The same sequence going forward, bounded by the list size, so further clicks on
                // the last photo leave it in place.
                if (imageResourceIndex + 1 < photoFiles.size())
                {
                    if (Debug)
                        Log.e(TAG, "next image index = "
                                + (imageResourceIndex + 1));
                    convertFileToBitmap(imageResourceIndex + 1);
                    updatePhoto(0);
                    updatePhotoInfo(imageResourceIndex + 1);
                    imageResourceIndex += 1;
                    updatePhotoIndex(imageResourceIndex + 1);
                }
            }

        });

        imageInfo = (ImageButton) v.findViewById(R.id.imageInfobtn_fullscreen);
        imageInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Info and delete are not acted on here. Each sends the current zero-based index
                // under INDEX to the UI handler with its own message id.
                Bundle mBundle = new Bundle();
                mBundle.putInt("INDEX", imageResourceIndex);
                Message m = Message.obtain(mUIHandler,
                        UIComm.FragmentID.PhotoFullScreen_Photo_Info.ordinal());
                m.setData(mBundle);
                m.sendToTarget();
            }
        });

        mDeletebtn = (ImageButton) v.findViewById(R.id.deleteimage_fullscreen);
        mDeletebtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle mBundle = new Bundle();
                mBundle.putInt("INDEX", imageResourceIndex);
                Message m = Message.obtain(mUIHandler,
                        UIComm.FragmentID.PhotoFullScreen_Delete_Photo.ordinal());
                m.setData(mBundle);
                m.sendToTarget();
            }
        });

        mBase = (LinearLayout)v.findViewById(R.id.photobase_fullscreen);
        // Slides the control bar in when the view appears. The leave button sets the slide-out
        // animation before asking the activity to go back.
        mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.anim_slide_in_down));

        mLeave = (ImageButton)v.findViewById(R.id.leave_fullscreen);
        mLeave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mBase.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.anim_slide_out_up));
                getActivity().onBackPressed();
            }

        });

        // This listener reads mPolice, mSos and mSosCircle, which are looked up further down. That
        // order holds because clicks arrive only after onCreateView has returned.
        mEmergencyBtn = (ImageButton)v.findViewById(R.id.emergencybtn_fullscreen);
        mEmergencyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The emergency panel opens only when the ParseConfig setting is non-empty.
                // Otherwise the click does nothing.
                if (!MySettings.sharedInstance()
                      .getString("ParseConfig")
                      .isEmpty())
                {
                    RelativeLayout.LayoutParams copyParams;
                    // With CallGuard on, which is the default when it is unset, the police button
                    // is a square one fifth of the screen width, inset a tenth of the width from
                    // the left. With CallGuard off, the police button gets zero size and takes no
                    // space.
                    if (MySettings.sharedInstance().getBoolean("CallGuard", true))
                    {
                        copyParams = new RelativeLayout.LayoutParams(
                                (int) (UIComm.ScreenWidth * 0.2),
                                (int) (UIComm.ScreenWidth * 0.2));
                    }
                    else
                    {
                        copyParams = new RelativeLayout.LayoutParams(0, 0);
                    }
                    copyParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    copyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    copyParams.setMargins((int) (UIComm.ScreenWidth * 0.1),
                            0, 0, 0);
                    mPolice.setLayoutParams(copyParams);
                    mPolice.setLayoutParams(copyParams);
                    copyParams = new RelativeLayout.LayoutParams(
                            (int) (UIComm.ScreenWidth * 0.2),
                            (int) (UIComm.ScreenWidth * 0.2));
                    // The SOS button keeps its one-fifth size either way. It is right-aligned
                    // opposite the police button when CallGuard is on, and centred alone when it
                    // is off.
                    if (MySettings.sharedInstance().getBoolean("CallGuard", true))
                    {
                        copyParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        copyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        copyParams.setMargins(0,
                                            0, (int) (UIComm.ScreenWidth * 0.1),
                                            0);
                     }
                     else
                     {
                        copyParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                     }
                     mSos.setLayoutParams(copyParams);
                     // Toggles the circle. Opening it also hides the emergency button, which the
                     // circle's own click listener shows again when the circle is closed.
                     if (mSosVisiable)
                     {
                         mSosCircle.setVisibility(View.INVISIBLE);
                         mSosVisiable = false;
                     }
                     else
                     {
                         mSosCircle.setVisibility(View.VISIBLE);
                         mSosVisiable = true;
                         mEmergencyBtn.setVisibility(View.INVISIBLE);
                     }
                }
            }
        });

        mSosCircle = (FrameLayout)v.findViewById(R.id.frame_sos_fullscreen);
        mSosCircle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {   
                if (mSosVisiable)
                {
                    mSosCircle.setVisibility(View.INVISIBLE);
                    mSosVisiable = false;
                    mEmergencyBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // The circle starts hidden, matching mSosVisiable being false.
        mSosCircle.setVisibility(View.INVISIBLE);
        mSosVisiable = false;

        mSosBase = (RelativeLayout)v.findViewById(R.id.sos_circle_fullscreen);
        // The circle container is a centred square three quarters of the screen width on each
        // side, so a 1080 px wide screen gives 810 by 810.
        FrameLayout.LayoutParams FBase = new FrameLayout.LayoutParams(
        (int)(UIComm.ScreenWidth * 0.75), (int)(UIComm.ScreenWidth * 0.75));
        FBase.gravity = Gravity.CENTER;
        mSosBase.setLayoutParams(FBase);

        mPolice = (ImageButton)v.findViewById(R.id.leftPolice_fullscreen);
        mPolice.setOnClickListener(new View.OnClickListener()
        {
              @Override
            public void onClick(View v)
            {
                // Police sends a voice call-out request to the UI handler, carrying a fixed
                // ContactID.
                Bundle mBundle = new Bundle();
                mBundle.putInt("ContactID", 110110);
                Message m = Message.obtain(mUIHandler, UIComm.FragmentID.Callout_voice.ordinal());
                m.setData(mBundle);
                m.sendToTarget();
            }
        });

        mSos = (ImageButton)v.findViewById(R.id.rightSos_fullscreen);
        mSos.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The SOS helper is created once and reused, but its activity, context and handler
                // are set again on every click before the dialog is built.
                if (sosHandle == null)
                    sosHandle = new SosHandleUtil();
                sosHandle.setActivity(getActivity());
                sosHandle.setContext(getActivity());
                sosHandle.setUIHandler(mUIHandler);
                sosHandle.createDialog();
            }
        });
        /*
        * Only use for Photo function(Left to Right : Previous,Right to Left: Next)
        * */
         new GestureDetector(getActivity(),
                 new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onDown(MotionEvent e)
            {
                if (Debug)
                    Log.e(TAG, "onDown");
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                if (Debug)
                    Log.e(TAG, "onFling has been called!");
                final int SWIPE_MIN_DISTANCE = 120;
                final int SWIPE_MAX_OFF_PATH = 250;
                final int SWIPE_THRESHOLD_VELOCITY = 200;
                try {
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;
                    // right to left swipe
                    if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                    {
                        if (Debug)
                            Log.e(TAG, "Right to Left");
                        onSwipeLeft();

                    }
                    else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                    {  //left to right swipe
                        if (Debug)
                            Log.e(TAG, "Left to Right");
                        onSwipeRight();
                    }
                } catch (Exception e) {
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            public void onSwipeRight(){
                if (imageResourceIndex - 1 >= 0)
                {
                    if (Debug)
                        Log.e(TAG, "previous image index = "
                            + (imageResourceIndex - 1));
                    convertFileToBitmap(imageResourceIndex - 1);
                    updatePhoto(0);
                    updatePhotoInfo(imageResourceIndex - 1);
                    imageResourceIndex -= 1;
                    updatePhotoIndex(imageResourceIndex + 1);
                }
            }
            public void onSwipeLeft(){
                if (imageResourceIndex + 1 < photoFiles.size())
                {
                    if (Debug)
                        Log.e(TAG, "next image index = "
                        + (imageResourceIndex + 1));
                    convertFileToBitmap(imageResourceIndex + 1);
                    updatePhoto(0);
                    updatePhotoInfo(imageResourceIndex + 1);
                    imageResourceIndex += 1;
                    updatePhotoIndex(imageResourceIndex + 1);
                }
            }
        });
        // Returns true for every event so the view keeps receiving the gesture through ACTION_UP.
        // There, only horizontal travel decides navigation, and vertical travel is not checked.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(Debug)
                    Log.e(TAG, "onTouch");
                float curX, curY;

                curX = motionEvent.getX();
                curY = motionEvent.getY();

                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // The press position is stored for comparison on release; move events are
                        // ignored.
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (Debug)
                            Log.d("onTouchEvent-ACTION_UP", "UP");
                        // Example: a press at x 500 released at x 300 gives downX minus upX of
                        // 200, which is above 120, so the next photo loads if there is one. A 100
                        // px drag in either direction changes nothing.
                        upX = motionEvent.getX();
                        upY = motionEvent.getY();
                        float deltaX = Math.abs(upX - downX);
                        float deltaY = Math.abs(upY - downY);
                        // Only a release more than 120 px to the right of the press goes back.
                        // Only a release more than 120 px to the left of the press moves to the
                        // next photo when there is one.
                        if (upX - downX > 120) {
                            if (Debug)
                                Log.e(TAG, "Left to Right");
                            if (imageResourceIndex - 1 >= 0)
                            {
                                if (Debug)
                                    Log.e(TAG, "previous image index = "
                                            + (imageResourceIndex - 1));
                                convertFileToBitmap(imageResourceIndex - 1);
                                updatePhoto(0);
                                updatePhotoInfo(imageResourceIndex - 1);
                                imageResourceIndex -= 1;
                                updatePhotoIndex(imageResourceIndex + 1);
                            }
                        } else if (downX - upX > 120) {
                            if (Debug)
                                Log.e(TAG, "Right to Left");
                            if (imageResourceIndex + 1 < photoFiles.size())
                            {
                                if (Debug)
                                    Log.e(TAG, "next image index = "
                                            + (imageResourceIndex + 1));
                                convertFileToBitmap(imageResourceIndex + 1);
                                updatePhoto(0);
                                updatePhotoInfo(imageResourceIndex + 1);
                                imageResourceIndex += 1;
                                updatePhotoIndex(imageResourceIndex + 1);
                            }
                        }
                        break;
                }
                return true;
            }
        });
        return v;
    }
}
