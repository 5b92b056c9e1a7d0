/*
 * Fills each grid cell with the first image of one product, using the same cell layout ids as the
 * post grid. Glide loads the image with a centre crop and hides the cell's progress view on
 * success or failure. Filtering is not provided.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.models.product.ProductModel;

import java.util.List;

public class GridProductAdapter extends HaminjaBaseAdapter<ProductModel> {


    public GridProductAdapter(Context context, int resource, List<ProductModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View bindData(View view, int position) {
        if (data.get(position) == null)
            return view;

        ProductModel product = data.get(position);
        ImageView postImage = (ImageView) view.findViewById(R.id.post_thumb);
        final View progress = view.findViewById(R.id.post_thumb_progress);

        RequestBuilder<Drawable> requestBuilder;
        // Only the first image is shown, so each product needs at least one image. MainShopAdapter
        // keeps only products whose image list is not empty before handing them here.
        requestBuilder = Glide.with(_context).load(product.getImages().get(0).getUrl())
                .centerCrop()
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The spinner is hidden whether or not the image arrives.
                        progress.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progress.setVisibility(View.GONE);
                        // Returning false leaves it to Glide to set the drawable on the ImageView.
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                ;
        // The load only starts here, once the built request is given its target view.
        requestBuilder.into(postImage);

        return view;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
