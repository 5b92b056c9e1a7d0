/*
 * Pages an intro screen, one page per IntroModel, each with an image, a title and a subtitle. The
 * pager calls instantiateItem to build and attach a page view and destroyItem to detach it. The
 * view itself is the page key, which isViewFromObject compares.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.models.IntroModel;

import java.util.List;

public class IntroPagerAdapter extends PagerAdapter {
    private Context mContext;
    private final List<IntroModel> mData;

    public IntroPagerAdapter(Context mContext, List<IntroModel> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }


    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so identity with the view is the
        // match.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and attached to the container further down.
        View view = View.inflate(mContext, R.layout.intro_page_items, null);
        ImageView item_image = view.findViewById(R.id.intro_item_image);
        TextView item_title = view.findViewById(R.id.intro_item_title);
        TextView item_subTitle = view.findViewById(R.id.intro_item_subTitle);

        IntroModel data = mData.get(position);
        item_image.setImageResource(data.getImageRes());

        Animation anim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        // The image fades in over 1000 ms. setAnimation only schedules it, so it runs when the
        // image is next drawn.
        anim.setDuration(1000);
        item_image.setAnimation(anim);

        item_title.setText(data.getTitle());
        item_subTitle.setText(data.getSubTitle());

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView from instantiateItem.
        container.removeView((View) object);
    }
}
