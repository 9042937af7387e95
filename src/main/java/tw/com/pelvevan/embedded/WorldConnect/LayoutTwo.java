/*
 * Fragment page that inflates layout two and shows drawable s02 in its TouchImageView img02.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutTwo extends Fragment {
    TouchImageView mImage;

    public static Fragment newInstance(Context context) {
        LayoutTwo f = new LayoutTwo();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the view is not attached here and its root layout
        // parameters are not resolved against the container; the fragment manager adds it itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.two, null);
        mImage = (TouchImageView) root.findViewById(R.id.img02);
        mImage.setImageResource(R.drawable.s02);

        return root;
    }
}
