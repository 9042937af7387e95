/*
 * Fragment page that inflates layout one and shows drawable s01 in its TouchImageView img01.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutOne extends Fragment {
    TouchImageView mImage;

    public static Fragment newInstance(Context context) {
        LayoutOne f = new LayoutOne();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the view is not attached here and its root layout
        // parameters are not resolved against the container; the fragment manager adds it itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.one, null);
        mImage = (TouchImageView) root.findViewById(R.id.img01);
        mImage.setImageResource(R.drawable.s01);

        return root;
    }
}
