package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.gson.*;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.util.Collections;

import ir.zallenix.haminja.activities.*;
import ir.zallenix.haminja.core.UploadService;
import ir.zallenix.haminja.models.org.OrganizationModel;
import stubs.Servers;

public class WritePostTest extends AppTestBase {
    private static PostManagementActivity compose(String text) {
        signIn();
        OrganizationModel org = new Gson().fromJson(Servers.db.getAsJsonArray("orgs").get(1), OrganizationModel.class);
        OrgProfileActivity profile = Robolectric.buildActivity(OrgProfileActivity.class,
                new Intent(app(), OrgProfileActivity.class).putExtra("org", org)).setup().get();
        View fab = profile.findViewById(R.id.profile_enter);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        PostManagementActivity post = Robolectric.buildActivity(PostManagementActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ((TextView) post.findViewById(R.id.post_text)).setText(text);
        return post;
    }

    private static CharSequence notice() {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** A cropped picture is uploaded and the post is created with it, with progress and completion shown. */
    @Test
    public void postWithPictureIsCreated() throws Exception {
        PostManagementActivity post = compose("کیک جدید امروز");
        post.findViewById(R.id.mnu_post_picture).performClick();
        shadowOf(post).clearNextStartedActivities();
        post.onRequestPermissionsResult(10, post.sd_permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(post).getNextStartedActivity();
        File picked = new File(app().getFilesDir(), "cake.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(post).getNextStartedActivity();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(post).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(View.VISIBLE, post.findViewById(R.id.post_file_container).getVisibility());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), UploadService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        post.findViewById(R.id.post_fab).performClick();
        Robolectric.buildService(UploadService.class, shadowOf(post).getNextStartedService()).create().startCommand(0, 1);
        waitFor(post::isFinishing);
        JsonArray posts = Servers.db.getAsJsonArray("posts");
        JsonObject created = posts.get(posts.size() - 1).getAsJsonObject();
        assertEquals("کیک جدید امروز", created.get("text").getAsString());
        JsonArray files = Servers.db.getAsJsonArray("files");
        assertEquals(files.get(files.size() - 1).getAsJsonObject().get("id"), created.get("fileId"));
        assertEquals("image/jpeg", files.get(files.size() - 1).getAsJsonObject().get("type").getAsString());
        assertEquals(100, ((ProgressBar) post.findViewById(R.id.post_progress)).getProgress());
        assertEquals("پست ارسال شد.", notice().toString());
    }

    /** Cancelling from the notification stops the service and the screen returns to idle. */
    @Test
    public void cancelStopsSending() {
        PostManagementActivity post = compose("متن بدون فایل");
        post.findViewById(R.id.post_fab).performClick();
        assertEquals(View.VISIBLE, post.findViewById(R.id.post_progress).getVisibility());
        Intent cancel = new Intent(shadowOf(post).getNextStartedService()).putExtra("cancel", true);
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, cancel).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, post.findViewById(R.id.post_progress).getVisibility());
        assertEquals(UploadService.class.getName(), shadowOf(post).getNextStoppedService().getComponent().getClassName());
    }

    /** Empty text starts no upload, and a start without the business's ids shows the error instead of throwing. */
    @Test
    public void emptyTextOrBadStartSendsNothing() {
        PostManagementActivity post = compose("");
        post.findViewById(R.id.post_fab).performClick();
        assertEquals("چیزی بنویسید..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(post).getNextStartedService());
        Robolectric.buildService(UploadService.class, new Intent()).create().startCommand(0, 1);
        assertEquals("خطا در ارسال پست", notice().toString());
    }
}
