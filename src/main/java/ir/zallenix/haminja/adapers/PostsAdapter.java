/*
 * Shows a list of posts in a RecyclerView and lets the user like, report, delete or edit each one.
 * Each row uses one of four layouts, chosen by the prefix of the attached file's MIME type.
 * getItemViewType and onCreateViewHolder share the numbers 1 to 4 (no file, image, video or audio,
 * other document), and onBindViewHolder fills whichever views that layout has. The hosting
 * AllPostsActivity is taken from the bound row and stored in context, which the delete, edit and
 * report dialogs all use. Delete and edit send a POST through Ion and change data only on status
 * 0, while report removes the post locally at once.
 */
package ir.zallenix.haminja.adapers;

import android.Manifest;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.stfalcon.imageviewer.StfalconImageViewer;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AllPostsActivity;
import ir.zallenix.haminja.common.ImageLetterView;
import ir.zallenix.haminja.common.SolarCalendar;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.FileModel;
import ir.zallenix.haminja.models.PostModel;
import ir.zallenix.haminja.models.org.Logo;

import java.util.ArrayList;
import java.util.List;

import uk.co.jakelee.vidsta.VidstaPlayer;

public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.MyViewHolder> {

    /**
     * The backing list for the adapter. getItemCount reads this same instance, and delete, edit
     * and report change it in place.
     */
    private List<PostModel> data;
    /**
     * Set again on every bind from the row's view context and cast to AllPostsActivity, so a host
     * of any other type throws ClassCastException. It stays null until the first row is bound.
     */
    private AllPostsActivity context;

    /**
     * When true, rows show the edit and delete toolbar and hide the report control; when false,
     * the reverse.
     */
    private boolean mIsAdmin = false;
    /**
     * Holds the report reason last chosen in report(). It is reset to the first report_post entry
     * each time that dialog opens.
     */
    private String reportText = "";


    public List<PostModel> getData() {
        return data;
    }

    /**
     * Swaps the list reference only and does not notify the RecyclerView of the change.
     */
    public void setData(List<PostModel> data) {
        this.data = data;
    }

    public PostsAdapter(boolean isAdmin, List<PostModel> data) {
        this.data = data;
        this.mIsAdmin = isAdmin;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // viewType comes from getItemViewType. Any value other than 2, 3 or 4, such as 1 for a
        // post with no file, falls to the plain post layout.
        switch (viewType) {
            case 2: {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.post_item_image, parent, false);
                break;
            }
            case 3: {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.post_item_media, parent, false);
                break;
            }
            case 4: {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.post_item_file, parent, false);
                break;
            }
            default: {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.post_item, parent, false);
                break;
            }
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        PostModel post = data.get(position);

        // Posts from the organization whose id equals Constants.HaminjaOrgId hide the operations
        // bar. Both visibility states are set explicitly because a recycled holder keeps whatever
        // state the previous row left.
        if (post.getOrganization().getId() == Constants.HaminjaOrgId) {
            holder.operations.setVisibility(View.GONE);
        } else {
            holder.operations.setVisibility(View.VISIBLE);
        }
        if (mIsAdmin) {
            holder.actions.setVisibility(View.VISIBLE);
            holder.reportC.setVisibility(View.GONE);
        } else {
            holder.actions.setVisibility(View.GONE);
            holder.reportC.setVisibility(View.VISIBLE);

        }
        // A new listener is attached on each bind so the menu acts on the post now in this holder.
        // Returning false leaves the click unconsumed.
        holder.actions.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_post_delete:
                        showDeletePost(post);
                        break;
                    case R.id.mnu_post_edit:
                        showEitPost(post);
                        break;

                }
                return false;
            }
        });
        holder.senderName.setText(post.getOrganization().getName());

        Logo logo = post.getOrganization().getLogo();
        // The context is captured here because the adapter receives none in its constructor.
        context = (AllPostsActivity) holder.itemView.getContext();

        if (logo != null) {
            holder.senderImage.setValue(logo.getUrl(), post.getOrganization().getName());
        } else {
            holder.senderImage.setValue(null, post.getOrganization().getName());
        }
        holder.viewCount.setText(String.valueOf(post.getView()));
        holder.commentCount.setText(String.valueOf(post.getCommentsCount()));

        // A liked value of 1 shows the filled icon; any other value shows the outline.
        holder.likeBtn.setImageResource(post.getLiked() == 1 ? R.drawable.ic_like : R.drawable.ic_like_outline);
        holder.likeCount.setText(String.valueOf(post.getRating()));
        holder.date.setText(SolarCalendar.getShamsiDate(post.getCreatedAt()));
        holder.reportC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(post);
            }
        });

        holder.caption.setText(post.getText());


        // The server call is started first, and the local state flips without waiting for its
        // result. Liked 1 becomes 0 and the rating drops by one; liked 0 becomes 1 and the rating
        // rises by one. For example, an unliked post at rating 5 becomes liked at 6. Any other
        // liked value leaves both fields unchanged.
        holder.likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RestManager.like(context, post);
                if (post.getLiked() == 1) {
                    post.setLiked(0);
                    post.setRating(post.getRating() - 1);
                } else if (post.getLiked() == 0) {
                    post.setLiked(1);
                    post.setRating(post.getRating() + 1);
                }
                holder.likeBtn.setImageResource(post.getLiked() == 1 ? R.drawable.ic_like : R.drawable.ic_like_outline);
                holder.likeCount.setText(String.valueOf(post.getRating()));
            }
        });
        // Taps on the wider like container are forwarded to the button, so both paths run the same
        // toggle.
        holder.likeC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.likeBtn.performClick();
            }
        });
        // These branches must agree with getItemViewType, because each branch touches only the
        // views its own layout contains.
        FileModel file = post.getFile();
        if (file != null) {
            final String path = file.getFullPath();


            // The viewer builder is made here with a one-URL list, and the click listener below
            // shows it on each tap.
            if (file.getType().startsWith("image") ) {
                List<String> urls =new ArrayList<String>();
                urls.add(path);
                StfalconImageViewer.Builder<String> builder= Constants.imageViewBuilder(context, urls, null);
                builder.build();
                Glide.with(context)
                        .load(path)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.postImage);
                holder.postImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.show();
                    }
                });


            }
            else if (file.getType().startsWith("video") || file.getType().startsWith("audio")) {

                // Exceptions from setting the player source are caught and printed, so one bad
                // media path does not stop the rest of the row from binding.
                if (path != null) {
                    try {
                        holder.postVideo.setVideoSource(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Documents
                holder.postFileName.setText(file.getOriginalName());
                holder.postFileSize.setText(file.getFriendlySize());
                // The permission request returns at once, so setFile runs before the user answers.
                // This leaves the file stored on the activity for when a result arrives under
                // REQUEST_STORAGE_CODE.
                holder.postFileDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String perms[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
                        ActivityCompat.requestPermissions(context, perms, context.REQUEST_STORAGE_CODE);
                        context.setFile(file);
                    }
                });
                // Document rows reset the file container to full width and content height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.fileC.setLayoutParams(params);
            }
        } else {
            // fileC is checked for null because it is looked up in every layout, including the
            // plain post layout.
            if (holder.fileC != null)
                holder.fileC.setVisibility(View.GONE);
        }
    }

    /**
     * The role id comes from the activity's current organization. A negative id returns early with
     * no dialog; otherwise it is sent as the CurrentRole header.
     */
    private void showDeletePost(PostModel post) {
        int currentRole = context.org.getRole().getId();
        if (currentRole < 0) {
            return;
        }
        final AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(context.getString(R.string.app_name));
        ab.setMessage("آیا میخواهید پست را حذف کنید؟");
        ab.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.showProgressDialog();
                // The post, organization and owner ids travel as one JSON string in the js query
                // parameter, alongside the bearer token and role headers.
                JsonObject js = new JsonObject();
                js.addProperty("postId", post.getId());
                js.addProperty("orgId", post.getOrganization().getId());
                js.addProperty("postOwner", post.getPerson().getId());

                Ion.with(context)
                        .load("POST", Constants.ApiUrl + "post/delete")
                        .addHeader("Authorization", "Bearer " + HaminjaApplication.token)
                        .addHeader("CurrentRole", String.valueOf(currentRole))
                        .addQuery("js", js.toString())
                        .as(BaseModel.class)
                        .setCallback(new FutureCallback<BaseModel>() {
                            @Override
                            public void onCompleted(Exception ex, BaseModel result) {
                                // Only status 0 removes the post. Other statuses show the
                                // server's message and request errors a failure toast. The
                                // progress dialog is closed in every case.
                                try {
                                    if (ex != null)
                                        throw ex;
                                    if (result.getStatus() == 0) {
                                        Toast.makeText(context, "پست حذف شد.", Toast.LENGTH_SHORT).show();
                                        // The post is removed by object equality from the shared
                                        // list, and every row is redrawn because no position is
                                        // tracked.
                                        data.remove(post);
                                        PostsAdapter.this.notifyDataSetChanged();
                                    } else
                                        Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(context, "اشکال در حذف پست", Toast.LENGTH_SHORT).show();
                                } finally {
                                    context.dismissProgressDialog();
                                }
                            }
                        });
            }
        });
        ab.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ab.show();
    }

    private void showEitPost(PostModel post) {
        // Uses the same role check as delete: a negative role id shows no dialog.
        int currentRole = context.org.getRole().getId();
        if (currentRole < 0) {
            return;
        }
        final AlertDialog.Builder ab = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_edit_post, null);
        final EditText edit = view.findViewById(R.id.post_text);
        edit.setText(post.getText());

        ab.setView(view);
        // Not cancelable, so the dialog closes only through its two buttons.
        ab.setCancelable(false);
        ab.setPositiveButton("ویرایش", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.showProgressDialog();
                JsonObject js = new JsonObject();
                js.addProperty("postId", post.getId());
                js.addProperty("orgId", post.getOrganization().getId());
                js.addProperty("postOwner", post.getPerson().getId());
                // The new text is read from the EditText when the button is pressed, and read
                // again from the same field on success to update the local post.
                js.addProperty("text", edit.getText().toString());
                Ion.with(context)
                        .load("POST", Constants.ApiUrl + "post/edit")
                        .addHeader("Authorization", "Bearer " + HaminjaApplication.token)
                        .addHeader("CurrentRole", String.valueOf(currentRole))
                        .addQuery("js", js.toString())
                        .as(BaseModel.class)
                        .setCallback(new FutureCallback<BaseModel>() {
                            @Override
                            public void onCompleted(Exception ex, BaseModel result) {
                                try {
                                    if (ex != null)
                                        throw ex;
                                    if (result.getStatus() == 0) {
                                        Toast.makeText(context, "پست ویرایش شد.", Toast.LENGTH_SHORT).show();
                                        // If the post has already left data, indexOf gives -1 and
                                        // get throws. The catch shows the failure toast, and the
                                        // finally block still closes the progress dialog.
                                        int index = data.indexOf(post);
                                        data.get(index).setText(edit.getText().toString());

                                        PostsAdapter.this.notifyDataSetChanged();
                                    } else
                                        Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(context, "اشکال در ویرایش پست", Toast.LENGTH_SHORT).show();
                                } finally {
                                    context.dismissProgressDialog();
                                }
                            }
                        });
            }
        });
        ab.setNegativeButton("لغو", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ab.show();
    }

    /**
     * The numbers returned here must match the cases in onCreateViewHolder. For example, a type of
     * "application/pdf" matches neither prefix and returns 4.
     */
    @Override
    public int getItemViewType(int position) {
        FileModel f = data.get(position).getFile();
        if (f == null) {
            return 1;
        }
        String type = f.getType();
        if (type.startsWith("image")) {
            return 2;
        }
        if (type.startsWith("video") || type.startsWith("audio")) {
            return 3;
        }
        return 4;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    /**
     * Holds the union of views across all four row layouts. A lookup that is absent from the
     * inflated layout stays null, so each bind uses only the fields that match its row type.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        Toolbar actions;
        View operations;
        TextView senderName;
        ImageLetterView senderImage;
        TextView viewCount;
        TextView commentCount;
        AppCompatImageView likeBtn;
        TextView likeCount;
        TextView date;
        TextView caption;
        FrameLayout fileC;
        ImageView postImage;
        VidstaPlayer postVideo;
        TextView postFileName;
        TextView postFileSize;
        View postFileOther;
        View postFileDownload;
        View likeC;
        View reportC;

        public MyViewHolder(View itemView) {
            super(itemView);

            actions = itemView.findViewById(R.id.post_menu_actions);
            operations = itemView.findViewById(R.id.post_operations);
            senderName = itemView.findViewById(R.id.post_sender_name);
            date = itemView.findViewById(R.id.post_date);
            caption = itemView.findViewById(R.id.post_caption);
            likeCount = itemView.findViewById(R.id.post_likes_count);
            likeC = itemView.findViewById(R.id.post_like_container);
            reportC = itemView.findViewById(R.id.post_report_container);
            commentCount = itemView.findViewById(R.id.post_comments_count);
            viewCount = itemView.findViewById(R.id.post_view_count);
            fileC = itemView.findViewById(R.id.post_file_container);
            likeBtn = itemView.findViewById(R.id.post_like_btn);
            senderImage = itemView.findViewById(R.id.post_sender_image);
            postImage = itemView.findViewById(R.id.post_file_image);
            postVideo = itemView.findViewById(R.id.post_file_media);
            postFileName = itemView.findViewById(R.id.post_file_name);
            postFileSize = itemView.findViewById(R.id.post_file_size);
            postFileOther = itemView.findViewById(R.id.post_file_other);
            postFileDownload = itemView.findViewById(R.id.post_file_download);

        }
    }

    /**
     * Opens a dialog with a spinner of report reasons. On confirm, the chosen reason goes to
     * RestManager.reportPost and the post is removed from the list at once, without waiting for
     * the server.
     */
    private void report(PostModel post) {

        final AlertDialog.Builder bd = new AlertDialog.Builder(context);
        View v = View.inflate(context, R.layout.dialog_report, null);
        bd.setView(v);
        // Starts from the first reason, so reportText holds a listed entry even before the user
        // confirms.
        reportText = context.getResources().getStringArray(R.array.report_post)[0];
        final Spinner select_report = v.findViewById(R.id.select_report_cause);
        bd.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportText = select_report.getSelectedItem().toString();
                RestManager.reportPost(context, post.getId(), reportText);
                data.remove(post);
                PostsAdapter.this.notifyDataSetChanged();
                Toast.makeText(context, "پست مورد نظر به تیم پشتیبانی گزارش شد", Toast.LENGTH_SHORT).show();
            }
        });
        // A null listener just closes the dialog.
        bd.setNegativeButton("بستن", null);
        bd.show();
    }
}
