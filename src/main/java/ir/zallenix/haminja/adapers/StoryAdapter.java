/*
 * Shows organizations as a horizontal row of story items, each with a nickname and a logo or
 * letter image. onCreateViewHolder inflates the story_item layout and onBindViewHolder fills it
 * from data. Tapping an item opens either AllPostsActivity for that organization or
 * StoryViewerActivity with the other organizations to page through. The host context must be a
 * BaseActivity, since it is cast to one on every bind.
 */
package ir.zallenix.haminja.adapers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AllPostsActivity;
import ir.zallenix.haminja.activities.StoryViewerActivity;
import ir.zallenix.haminja.common.ImageLetterView;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.models.org.Logo;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.MyViewHolder> {

    private List<OrganizationModel> data;
    /**
     * Taken from the item view on each bind, not passed in, so it is only set once a row has been
     * bound.
     */
    private BaseActivity context;

    public List<OrganizationModel> getData() {
        return data;
    }

    public void setData(List<OrganizationModel> data) {
        this.data = data;
    }

    public StoryAdapter(List<OrganizationModel> data) {
        this.data = data;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageLetterView senderImage;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.post_sender_name);
            senderImage = view.findViewById(R.id.org_logo);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Throws ClassCastException if the RecyclerView is hosted in a context that isn't a
        // BaseActivity.
        context = (BaseActivity) holder.itemView.getContext();

        OrganizationModel item = data.get(position);
        holder.name.setText(item.getNickname());

        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Each item is a fifth of the screen width, e.g. 216 px on a 1080 px screen, so five items
        // fit across.
        params.width = context.getResources().getDisplayMetrics().widthPixels / 5;

        Logo logo = item.getLogo();
        // With no logo the image gets a null URL plus the name, so it is still filled from the
        // name.
        if (logo != null)
            holder.senderImage.setValue(logo.getUrl(), item.getName());
        else
            holder.senderImage.setValue(null, item.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StoryViewerActivity.class);
                // The organization whose id equals Constants.HaminjaOrgId opens AllPostsActivity
                // with the whole model as an extra, not the story viewer.
                if (item.getId() == Constants.HaminjaOrgId) {
                    intent = new Intent(context, AllPostsActivity.class);
                    intent.putExtra(OrganizationModel.class.getName(), item);
                } else {
                    try {
                        // The viewer gets a copy of data without its element 0, so every position
                        // shifts down by one: tapping position 3 sends index 2, which is the same
                        // organization in the shorter list. The list is cast to Serializable for
                        // the extra.
                        List<OrganizationModel> orgs = new ArrayList<>(data);
                        orgs.remove(0);
                        intent.putExtra("index", position - 1);
                        intent.putExtra("orgs", (Serializable) orgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
