/*
 * Fills each grid cell with a thumbnail for one post. The inherited getView inflates or reuses the
 * cell and calls bindData, which chooses an image source from the post's file type. Glide then
 * loads it into the cell and hides the cell's progress view when loading finishes. Filtering is
 * not provided.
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
import ir.zallenix.haminja.models.FileModel;
import ir.zallenix.haminja.models.PostModel;

import java.util.List;

public class GridPostAdapter  extends HaminjaBaseAdapter<PostModel> {

    public GridPostAdapter(Context context, int resource, List<PostModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View bindData(View view, int position) {
        // A null entry returns the view without binding, so a reused cell keeps whatever it showed
        // before.
        if (data.get(position) == null)
            return view;

        PostModel post = data.get(position);
        ImageView postImage = (ImageView) view.findViewById(R.id.post_thumb);
        final View progress = view.findViewById(R.id.post_thumb_progress);

        FileModel file = post.getFile();
        RequestBuilder<Drawable> requestBuilder;
        // The source depends on the file type prefix. No file gives the no-document icon, and
        // "image" or "video" loads the file's full path. "audio" gives the music icon, and
        // anything else, for example "application/pdf", gives the generic document icon.
        if(file == null)
            requestBuilder = Glide.with(_context).load(R.drawable.no_document_icon);
        else if(file.getType().startsWith("image") || file.getType().startsWith("video"))
            requestBuilder = Glide.with(_context).load(file.getFullPath());
        else if(file.getType().startsWith("audio"))
            requestBuilder = Glide.with(_context).load(R.drawable.music_icon);
        else
            requestBuilder = Glide.with(_context).load(R.drawable.document_icon);

        // Every branch shares the same crop, listener and cache settings. DiskCacheStrategy.ALL
        // keeps both the original data and the cropped result on disk.
        requestBuilder
                .centerCrop()
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The spinner is hidden on failure too, so a broken link does not leave it
                        // spinning.
                        progress.setVisibility(View.GONE);
                        // Returning false lets Glide carry on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progress.setVisibility(View.GONE);
                        // Returning false lets Glide place the drawable into the ImageView itself.
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(postImage);

        return view;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
