/*
 * Builds the pages of the story viewer, one per organization, each with the logo, nickname, a
 * relative post time and the post image. instantiateItem inflates a fresh story_viewer view, fills
 * it, adds it to the container and returns that view as the page key. destroyItem removes it
 * again, and isViewFromObject matches by identity. Once the image loads, its most common color
 * becomes the page background.
 */
package ir.zallenix.haminja.adapers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.ImageLetterView;
import ir.zallenix.haminja.common.SolarCalendar;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StoryPagerAdapter extends PagerAdapter {

    private BaseActivity mContext;
    /**
     * The list passed in is used as is, so getCount always follows its current size.
     */
    private final List<OrganizationModel> mData;

    public StoryPagerAdapter(BaseActivity mContext, List<OrganizationModel> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        // Each page is inflated new, never recycled, so fields that are skipped, such as a missing
        // logo, keep the layout's defaults.
        View view = View.inflate(mContext, R.layout.story_viewer, null);

        ImageLetterView logo = view.findViewById(R.id.story_org_logo);
        final View bg = view.findViewById(R.id.story_bg);
        TextView orgName = view.findViewById(R.id.story_org_name);
        TextView date = view.findViewById(R.id.story_date);
        ImageView image = view.findViewById(R.id.story_image);

        final OrganizationModel model = mData.get(position);
        if (model.getLogo() != null)
            logo.setValue(model.getLogo().getUrl(), model.getName());
        orgName.setText(model.getNickname());
        // Pages for organizations with no post show no date or image.
        if (model.getPost() != null) {
            date.setText(getPublishedHour(model.getPost().getCreatedAt()));
            String fullPath = model.getPost().getFile().getFullPath();
            // Both callbacks return false, so Glide still places the bitmap into the ImageView
            // itself; the listener only adds the background step.
            Glide.with(image).asBitmap().listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Use the most populous swatch of the image as the page background
                    new Palette.Builder(resource).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            try {
                                // Picks the swatch with the highest population, e.g. populations
                                // 120, 340 and 90 give index 1.
                                List<Palette.Swatch> swatches = palette.getSwatches();
                                int max = 0;
                                int index = 0;
                                for (int i = 0; i < swatches.size(); i++) {
                                    Palette.Swatch swatch = swatches.get(i);
                                    if (swatch.getPopulation() > max) {
                                        max = swatch.getPopulation();
                                        index = i;
                                    }
                                }
                                // With no swatches, index stays 0 and is not used; the background
                                // falls back to black.
                                int _backgroundColor = swatches.size() > 0 ? swatches.get(index).getRgb() : Color.BLACK;
                                bg.setBackgroundColor(_backgroundColor);
                            } catch (Exception ex) {
                                bg.setBackgroundColor(Color.BLACK);
                            }
                        }
                    });
                    return false;
                }
            }).load(fullPath).fitCenter().into(image);
        }

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo view is passed along with the model so the info page can use it.
                Constants.showOrgInfoPage(mContext, logo, model);
            }
        });

        // The page must be added to the container before it is returned, or the pager shows
        // nothing for this position.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    String getPublishedHour(String timeStamp) {
        Date date;
        String timeAgo = "";
        try {
            // Parses the timestamp in the device's default time zone and passes its milliseconds
            // to SolarCalendar.getTimeAgo; a null, malformed or unparsable value gives an empty
            // string.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp);
            timeAgo = SolarCalendar.getTimeAgo(date.getTime());

        } catch (Exception ignored) {

        }
        return timeAgo;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Works because instantiateItem returns the page view itself as the key.
        return object == view;
    }
}
