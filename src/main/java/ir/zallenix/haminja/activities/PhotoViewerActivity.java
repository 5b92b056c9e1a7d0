/*
 * Shows one image full screen in a zoomable gesture view. Glide loads it from the url extra and
 * the progress indicator is hidden once the load ends, whether it succeeds or fails.
 */
package ir.zallenix.haminja.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.BaseActivity;

public class PhotoViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        String url = getIntent().getStringExtra("url");
        // With no url there is nothing to show, so the viewer closes at once.
        if (url == null) {
            finish();
            return;
        }

        GestureImageView singlePhotoView = findViewById(R.id.single_photo_viewer);
        View loadImage = findViewById(R.id.progressBarLoadImage);
        // drop the thumbnail size marker so the full image is loaded
        url = url.replaceFirst("200x200", "");
        Glide.with(this)
                .load(url)
                .fitCenter()
                .addListener(new RequestListener<Drawable>() {
                                 // Both callbacks return false so Glide still finishes the request
                                 // itself: on failure it applies any error placeholder, on success
                                 // it sets the drawable into the view.
                                 @Override
                                 public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                     loadImage.setVisibility(View.GONE);
                                     return false;
                                 }

                                 @Override
                                 public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                     loadImage.setVisibility(View.GONE);
                                     return false;
                                 }
                             }
                )
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(singlePhotoView);
    }
}
