/*
 * Composes a text post for the organization passed as "org" and hands it to UploadService,
 * together with an optional attached file, then follows the upload through broadcasts. The bottom
 * navigation picks an attachment type: attach stores it in _type and requests storage read
 * permission, and onRequestPermissionsResult then opens a content chooser whose reply reaches
 * onActivityResult. Images pass through a UCrop step into the cache directory before initImageInfo
 * records them, while other files go straight to initFileInfo. Both set attachedFile, which the
 * send button passes to the service. isSending switches that button between sending and
 * cancelling, and a receiver registered for each send drives the progress bar.
 */
package ir.zallenix.haminja.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCrop;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.FileUtils;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.UploadService;
import ir.zallenix.haminja.models.org.OrganizationModel;

public class PostManagementActivity extends BaseActivity {
    /**
     * Path returned by FileUtils.getPath, or null when nothing is attached or the attachment was
     * deleted; it becomes the service's "file" extra.
     */
    String attachedFile;
    EditText content;
    ProgressBar sendProgress;
    View fileC, deleteFile;
    AppCompatImageView fileThumb;
    TextView fileName, fileSize, title;
    FloatingActionButton sendPost;

    public String[] sd_permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Registered each time a send starts and unregistered in onDestroy or when the next send
     * replaces it.
     */
    private BroadcastReceiver updateUIReciver;
    /**
     * Decides whether a tap on the send button starts an upload or cancels the running one.
     */
    private boolean isSending;
    /**
     * MIME filter kept between attach and the permission result, because the permission callback
     * does not carry it.
     */
    private String _type;
    /**
     * The image request code sends the chooser's result through UCrop, while the content request
     * code handles it directly; the sd request code matches the permission reply.
     */
    final int image_request = 30;
    final int sd_request = 10;
    final int content_request = 20;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a screen that started a send has a receiver registered, hence the null check before
        // unregistering.
        if (updateUIReciver != null)
            unregisterReceiver(updateUIReciver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OrganizationModel org = (OrganizationModel) getIntent().getSerializableExtra("org");
        if (org == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_post_management);
        fileC = findViewById(R.id.post_file_container);
        sendProgress = findViewById(R.id.post_progress);
        deleteFile = findViewById(R.id.post_file_delete);
        sendPost = findViewById(R.id.post_fab);

        content = findViewById(R.id.post_text);
        title = findViewById(R.id.post_title);

        fileThumb = findViewById(R.id.post_file_icon);
        fileName = findViewById(R.id.post_file_name);
        fileSize = findViewById(R.id.post_file_size);
        final BottomNavigationView bottomNavi = findViewById(R.id.post_navigation);
        bottomNavi.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_post_file:
                        // Each attachment item only records its MIME filter; choosing the file
                        // happens after the permission reply.
                        attach("*/*");
                        return true;
                    case R.id.mnu_post_picture:
                        attach("image/*");
                        return true;
                    case R.id.mnu_post_video:
                        attach("video/*");
                    case R.id.mnu_post_send:
                        return true;
                    case R.id.mnu_post_music:
                        attach("audio/*");
                        return true;
                }
                return false;
            }
        });
        // Selecting the send item at start, and again before each send in the button handler,
        // keeps no attachment item highlighted; that item itself only returns true.
        bottomNavi.setSelectedItemId(R.id.mnu_post_send);

        fileC.setVisibility(View.GONE);
        sendProgress.setVisibility(View.GONE);
        deleteFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the path makes the next send go out without a file.
                fileC.setVisibility(View.GONE);
                attachedFile = null;
            }
        });
        sendPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomNavi.setSelectedItemId(R.id.mnu_post_send);
                // While an upload runs, the same button stops it instead of starting another one.
                if (isSending) cancelSending();
                else {
                    // Empty text blocks sending even when a file is attached.
                    if (content.length() == 0) {
                        Toast.makeText(PostManagementActivity.this, "چیزی بنویسید..", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    isSending = true;

                    sendProgress.setVisibility(View.VISIBLE);
                    // Hiding the delete control keeps the attachment from changing while it is
                    // being uploaded.
                    deleteFile.setVisibility(View.INVISIBLE);
                    sendPost.setImageResource(R.drawable.ic_close_white);
                    sendPost.setSupportBackgroundTintList(ContextCompat.getColorStateList(PostManagementActivity.this, R.color.i_red));

                    // The "js" extra holds text, orgId and profileId as JSON, while the file path
                    // travels separately and may be null.
                    JsonObject o = new JsonObject();
                    o.addProperty("text", content.getText().toString());
                    o.addProperty("orgId", org.getId());
                    o.addProperty("profileId", org.getProfileId());
                    Intent svc = new Intent(PostManagementActivity.this, UploadService.class);
                    svc.putExtra("js", o.toString());
                    svc.putExtra("file", attachedFile);
                    svc.putExtra(OrganizationModel.class.getName(), org);
                    startService(svc);


                    IntentFilter f = new IntentFilter();
                    f.addAction("send_progress_percent");
                    f.addAction("send_progress_cancel");
                    f.addAction("send_progress_complete");
                    // The receiver of an earlier send in this screen is replaced, not kept.
                    if (updateUIReciver != null)
                        unregisterReceiver(updateUIReciver);
                    updateUIReciver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // The service reports progress, cancellation and completion through
                            // these three actions, which match the filter registered below.
                            switch (intent.getAction()) {
                                case "send_progress_percent":
                                    // A missing progress extra counts as 0 and resets the bar.
                                    int progress = intent.getIntExtra("progress", 0);
                                    sendProgress.setProgress(progress);
                                    break;
                                case "send_progress_cancel":
                                    cancelSending();
                                    break;
                                case "send_progress_complete":
                                    Toast.makeText(context, "پست ارسال شد.", Toast.LENGTH_SHORT).show();
                                    // Finishing leads to onDestroy, which unregisters this
                                    // receiver.
                                    finish();
                            }
                        }
                    };
                    registerReceiver(updateUIReciver, f);
                }
            }
        });
    }

    /**
     * Resets the button, tint and progress bar and stops UploadService; both the button tap during
     * sending and the service's cancel broadcast lead here. The receiver stays registered until
     * the next send or onDestroy replaces or removes it.
     */
    private void cancelSending() {
        isSending = false;
        sendPost.setImageResource(R.drawable.ic_send);
        sendPost.setSupportBackgroundTintList(ContextCompat.getColorStateList(PostManagementActivity.this, R.color.colorAccent));

        Intent intent = new Intent(PostManagementActivity.this, UploadService.class);
        stopService(intent);

        sendProgress.setProgress(0);
        deleteFile.setVisibility(View.VISIBLE);
        sendProgress.setVisibility(View.GONE);
    }

    private void attach(String type) {
        _type = type;
        // The chooser opens only from onRequestPermissionsResult, so every attach goes through
        // this request first.
        ActivityCompat.requestPermissions(this, sd_permissions, sd_request);
    }

    /**
     * Any denied entry returns false at once, and an empty array also returns false. For example,
     * {GRANTED} gives true, while {GRANTED, DENIED} gives false.
     */
    public boolean getPermissions(int[] grantResults) {
        boolean granted = false;
        for (int gr : grantResults) {
            if (gr == PackageManager.PERMISSION_GRANTED)
                granted = true;
            else if (gr == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }

        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case sd_request:
                // A refusal only shows a toast, and _type keeps its value for the next attempt.
                if (!getPermissions(grantResults)) {
                    Toast.makeText(this, "لطفا دسترسی کارت حافظه را فعال کنید.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(_type);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, "انتخاب فایل"), _type.equals("image/*") ? image_request : content_request);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers return a result code other than RESULT_OK and fall through every
        // branch, so the attachment is left unchanged.
        if (requestCode == content_request && resultCode == RESULT_OK)
            initFileInfo(data.getData());
        else if (requestCode == image_request && resultCode == RESULT_OK) {
            Uri sourceUri = data.getData();
            // Naming the file by the current millisecond gives each crop a new file in the cache
            // directory.
            String destinationFileName = getCacheDir() + "/" + System.currentTimeMillis() + ".jpg";

            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionQuality(90);
            options.setShowCropGrid(true);
            options.setToolbarTitle("");
            options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            options.setFreeStyleCropEnabled(true);

            // The crop result is capped at 1280 by 720, saved as JPEG at quality 90, and comes
            // back here under UCrop.REQUEST_CROP.
            UCrop.of(sourceUri, Uri.parse(destinationFileName)).withMaxResultSize(1280, 720).withOptions(options).start(PostManagementActivity.this, UCrop.REQUEST_CROP);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri resultUri = UCrop.getOutput(data);
            initImageInfo(resultUri);
        }
    }

    /**
     * Fills the attachment row from the DocumentFile name, size and MIME type. The icon is picked
     * by type prefix: video/mp4 gives ic_video and application/pdf gives ic_file, and a null type
     * is treated as empty and also gives ic_file.
     */
    private void initFileInfo(Uri fileUri) {
        try {
            DocumentFile file = DocumentFile.fromSingleUri(this, fileUri);
            // A null DocumentFile returns quietly, leaving the earlier attachment and row as they
            // were.
            if (file == null) return;

            attachedFile = FileUtils.getPath(this, fileUri);
            fileName.setText(file.getName());
            fileSize.setText(FileUtils.getFriendlySize(file.length()));
            String type = file.getType();
            if (type == null) type = "";

            if (type.startsWith("image"))
                fileThumb.setImageResource(R.drawable.ic_image);
            else if (type.startsWith("video"))
                fileThumb.setImageResource(R.drawable.ic_video);
            else if (type.startsWith("audio"))
                fileThumb.setImageResource(R.drawable.ic_music);
            else fileThumb.setImageResource(R.drawable.ic_file);

            fileC.setVisibility(View.VISIBLE);
            fileSize.setVisibility(View.VISIBLE);
            fileName.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "اشکال در دریافت فایل", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the cropped image itself as the thumbnail. Name and size are made INVISIBLE rather
     * than GONE, so their space in the row is kept.
     */
    private void initImageInfo(Uri fileUri) {
        try {
            DocumentFile file = DocumentFile.fromSingleUri(this, fileUri);
            if (file == null) return;

            attachedFile = FileUtils.getPath(this, fileUri);
            Glide.with(fileThumb).load(fileUri).centerCrop().into(fileThumb);

            fileC.setVisibility(View.VISIBLE);
            fileSize.setVisibility(View.INVISIBLE);
            fileName.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Toast.makeText(this, "اشکال در دریافت فایل", Toast.LENGTH_SHORT).show();
        }
    }
}
