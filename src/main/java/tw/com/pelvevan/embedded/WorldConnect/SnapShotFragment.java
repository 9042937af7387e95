/*
 * Shows a saved-picture notice over a ring image that spins without end, with layout sizes
 * computed in code from UIComm.ScreenWidth. The ring base and the ring are squares 70 percent of
 * that width, and the icon is a square 20 percent of it, with a top margin of the same 20 percent.
 * The info text is then centred below the icon. Resources are fetched in onCreate because
 * onCreateView needs them for the text.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SnapShotFragment extends Fragment {
    TextView mInfo;
    private Resources resources;
    private RelativeLayout mRingBase;
    private ImageView mRingSnapshot;
    private ImageView mSnapshotIcon;
    private TextView mText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.snapshot_fragment, container, false);

        mInfo = (TextView) layout.findViewById(R.id.snapshotinfo);
        mInfo.setText(resources.getString(R.string.saved_picture));


        mRingBase = (RelativeLayout) layout.findViewById(R.id.ringbase_snapshot);
        ViewGroup.LayoutParams lpBase = mRingBase.getLayoutParams();
        // Example: a width of 1080 gives a square of about 756 pixels; the cast drops any
        // fraction.
        lpBase.width = (int)(UIComm.ScreenWidth*0.7);
        lpBase.height = (int)(UIComm.ScreenWidth*0.7);
        mRingBase.setLayoutParams(lpBase);

        mRingSnapshot = (ImageView) layout.findViewById(R.id.ring_snapshot);
        ViewGroup.LayoutParams lpRingRightImage = mRingSnapshot.getLayoutParams();
        lpRingRightImage.width = (int)(UIComm.ScreenWidth*0.7);
        lpRingRightImage.height = (int)(UIComm.ScreenWidth*0.7);
        mRingSnapshot.setLayoutParams(lpRingRightImage);

        // Pivots at half the view's own width and height, so the ring turns about its centre, one
        // turn every 2000 ms at constant speed.
        RotateAnimation rotate = new RotateAnimation(
                0f, +359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(2000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        mRingSnapshot.startAnimation(rotate);

        mSnapshotIcon = (ImageView) layout.findViewById(R.id.snapshoticon);
        // New params replace any from the layout file, so only the size, margin and centring set
        // here apply; with a width of 1080, both sides and the top margin are about 216 pixels.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int)(UIComm.ScreenWidth*0.2),(int)(UIComm.ScreenWidth*0.2));
        params1.setMargins(0,(int)(UIComm.ScreenWidth*0.2),0,0);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mSnapshotIcon.setLayoutParams(params1);

        // Looks up the same view as mInfo, so these params move the text that was already set
        // above.
        mText = (TextView) layout.findViewById(R.id.snapshotinfo);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Placing the text below R.id.snapshoticon keeps it under the icon whatever size the icon
        // was given.
        params2.addRule(RelativeLayout.BELOW,R.id.snapshoticon);
        mText.setLayoutParams(params2);

        return layout;
    }
}
