/*
 * Shows details for one photo file picked from a list by index: time and date (with weekday)
 * parsed from the file name, pixel height and width read from the image header, and the file size
 * in MB, KB or bytes. The caller must give the file list and index through the setters before the
 * view is created, because onCreateView fills the text views by calling updateInfo at once. The
 * leave button plays a slide-out animation and returns through the activity's back handling.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import tw.com.pelvevan.embedded.WorldConnect.function.MyTimeDate;

public class PhotoInfo_fragment extends Fragment{

    TextView timeText;
    TextView dateText;
    TextView handwText;
    TextView sizeText;
    private ImageButton mLeave;
    LinearLayout mPhotoInfoBase;

    private Handler mUIHandler;
    String timeInfo;
    String ampm;
    String time;
    String date;
    String[] dateSplit;
    String dateInfo;
    String HandWInfo;
    String sizeInfo;

    private ArrayList<File> photoFiles;
    private int imageResourceIndex;
    String[] token;

    public void setHandler(Handler handler){
        mUIHandler = handler;
    }

    public void setImageResourceID(int index){
        imageResourceIndex = index;
    }

    public void setPhotoResource(ArrayList<File> files){
        photoFiles = files;
    }

    /**
     * Reads photoFiles at imageResourceIndex and writes four text views, so it works only after
     * onCreateView has assigned them and both setters have been called.
     */
    public void updateInfo(){
        File file = photoFiles.get(imageResourceIndex);
        // Only the size is shown, so only the bounds are decoded.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);

        // The name must hold at least three '_'-separated parts, "date_ampm_time.ext", or the
        // indexing below throws.
        token = file.getName().split("_");
        date = token[0];
        ampm = token[1];
        // Keeps the third part up to its first '.', which drops the extension; a third part with
        // no '.' makes indexOf return -1 and substring throws.
        time = token[2].substring(0, token[2].indexOf("."));

        timeInfo = " "+ampm+" "+time;
        timeText.setText(timeInfo);

        // The date part must read "year-month-day" as three integers, or parseInt throws.
        dateSplit = date.split("-");
        Calendar cal = Calendar.getInstance();
        int y=Integer.parseInt(dateSplit[0]);
        int m=Integer.parseInt(dateSplit[1])-1; // Calendar.JANUARY(0), etc
        int d=Integer.parseInt(dateSplit[2]);
        // The time of day stays at the current moment, but DAY_OF_WEEK depends only on the year,
        // month and day set here.
        cal.set(y, m, d);

        int firstday = cal.get(Calendar.DAY_OF_WEEK); // Sunday(1), Monday(2), etc

        dateInfo = " "+date+" "+MyTimeDate.genWeekday(getActivity(), firstday);
        dateText.setText(dateInfo);

        // Height comes before width, taken from the bounds decode above.
        HandWInfo = " "+Integer.toString(bounds.outHeight)+" X "+Integer.toString(bounds.outWidth);

        handwText.setText(HandWInfo);

        long length = file.length();
        long kb = length / 1024L;
        long mb = length / 1048576L;

        // The largest unit with a nonzero whole count wins, with truncating division: 2,500,000
        // bytes gives " 2 MB", 500,000 gives " 488 KB", 900 gives " 900 Byte".
        if(mb>0)
            sizeInfo = " "+Long.toString(mb)+" MB";
        else if(kb>0)
            sizeInfo = " "+Long.toString(kb)+" KB";
        else
            sizeInfo = " "+length+" Byte";

        sizeText.setText(sizeInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photoinfo_fragment, container, false);
        timeText = (TextView)v.findViewById(R.id.timetext_photoinfo);
        dateText = (TextView)v.findViewById(R.id.date_weekday_photoinfo);
        handwText = (TextView)v.findViewById(R.id.handw_photoinfo);
        sizeText = (TextView)v.findViewById(R.id.size_photoinfo);
        // Runs after the four text views above are found, since updateInfo writes to them.
        updateInfo();
        mPhotoInfoBase = (LinearLayout)v.findViewById(R.id.photoinfo_base);
        mPhotoInfoBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_in_up));

        mLeave = (ImageButton)v.findViewById(R.id.leave_photoinfo);
        mLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoInfoBase.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_out_down));
                getActivity().onBackPressed();
            }
        });

        return v;
    }
}
