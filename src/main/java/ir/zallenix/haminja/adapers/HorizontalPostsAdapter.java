/*
 * Shows posts in a horizontal RecyclerView. Each card is four fifths of the screen wide and shows
 * the post's Persian date, its text and a preview picked from its file type. Tapping a card opens
 * the full posts screen with the post and its organization as extras.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AllPostsActivity;
import ir.zallenix.haminja.common.SolarCalendar;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.FileModel;
import ir.zallenix.haminja.models.PostModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.List;

public class HorizontalPostsAdapter extends RecyclerView.Adapter<HorizontalPostsAdapter.MyViewHolder> {
    private List<PostModel> data;


    public HorizontalPostsAdapter(List<PostModel> data) {
        this.data = data;
    }

    public List<PostModel> getData() {
        return data;
    }

    /**
     * Only swaps the list. The caller must notify the adapter for the rows to change.
     */
    public void setData(List<PostModel> newData) {
        data = newData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizental_post_item, parent, false);
        // each item takes four fifths of the screen width
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // The multiplication comes before the division so the integers do not truncate; a
        // 1080-pixel-wide screen gives 1080 * 4 / 5 = 864 pixels.
        params.width = HaminjaApplication.getContext().getResources().getDisplayMetrics().widthPixels * 4 /5;
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final PostModel post = data.get(position);
        final Context context = holder.itemView.getContext();
        holder.date.setText(SolarCalendar.getShamsiDate(post.getCreatedAt()));
        holder.caption.setText(post.getText());
        FileModel file = post.getFile();
        // Cancels any load still running for this recycled holder, so an older image cannot land
        // over the icon set below.
        Glide.with(context).clear(holder.postImage);
        if(file != null) {
            // Only image and video files are loaded from their path. Every other type, audio
            // included, shows the document icon; a post with no file shows the no-document icon.
            if(file.getType().startsWith("image") || file.getType().startsWith("video"))
                Glide.with(context).load(file.getFullPath())
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.postImage);
            else
                holder.postImage.setImageResource(R.drawable.document_icon);
        }
        else
            holder.postImage.setImageResource(R.drawable.no_document_icon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AllPostsActivity.class);
                // The post and its organization are passed as extras, so their model classes must
                // be Parcelable or Serializable.
                intent.putExtra("post", post);
                intent.putExtra(OrganizationModel.class.getName(), post.getOrganization());
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Caches the card's views once, so binding does not search the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView caption;
        ImageView postImage;
        public MyViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.post_date);
            caption = view.findViewById(R.id.post_caption);

            postImage = view.findViewById(R.id.post_file_image);
        }
    }
}
