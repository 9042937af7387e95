/*
 * Builds one page per entry of the drawable-id array. Each page is a fresh viewitem layout whose
 * img view shows that drawable; it is added to the pager's container when shown and removed when
 * dropped.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of the home pager: one viewitem page per drawable id, in the order given.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private LayoutInflater mInflater;
    private int[] mResources;

    public ViewPagerAdapter(Context context, int[] resources) {
        mInflater = LayoutInflater.from(context);
        mResources = resources;
    }

    @Override
    public int getCount() {
        return mResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is the whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated detached (false) because addView below attaches it. Attaching here
        // as well would make that addView fail, since the view would already have a parent.
        View itemView = mInflater.inflate(R.layout.viewitem, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.img);
        imageView.setImageResource(mResources[position]);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
