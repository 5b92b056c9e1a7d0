/*
 * Drives post creation from a business profile into PostManagementActivity and then UploadService,
 * checking the results in the stub db and in the service's notification with id 1. compose opens
 * the profile of the second org in the db, waits for its enter button, follows the intent it
 * starts and types the text. Robolectric does not run started services by itself, so the tests
 * take the started service intent and run UploadService themselves through a ServiceController,
 * sometimes editing the intent to add a file, send two posts, cancel, or fail.
 */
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
        // Uses the org at index 1 of the stub db's "orgs" array.
        OrganizationModel org = new Gson().fromJson(Servers.db.getAsJsonArray("orgs").get(1), OrganizationModel.class);
        OrgProfileActivity profile = Robolectric.buildActivity(OrgProfileActivity.class,
                new Intent(app(), OrgProfileActivity.class).putExtra("org", org)).setup().get();
        View fab = profile.findViewById(R.id.profile_enter);
        // The enter button only becomes visible after the profile has loaded, so clicking earlier
        // would do nothing.
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        PostManagementActivity post = Robolectric.buildActivity(PostManagementActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ((TextView) post.findViewById(R.id.post_text)).setText(text);
        return post;
    }

    /**
     * Reads the text of notification id 1; this throws NullPointerException if no such
     * notification has been posted yet.
     */
    private static CharSequence notice() {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** A cropped picture is uploaded and the post is created with it, with progress and completion shown. */
    @Test
    public void postWithPictureIsCreated() throws Exception {
        PostManagementActivity post = compose("کیک جدید امروز");
        post.findViewById(R.id.mnu_post_picture).performClick();
        // Clears the intents started so far, so that getNextStartedActivity below returns the
        // chooser started after the permission result.
        shadowOf(post).clearNextStartedActivities();
        // Answers request code 10 for the screen's storage permissions as granted, as the system
        // would after the dialog.
        post.onRequestPermissionsResult(10, post.sd_permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(post).getNextStartedActivity();
        File picked = new File(app().getFilesDir(), "cake.png");
        // Writes a real 64x48 PNG so the cropper has a decodable picture.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the picked file to the chooser request makes the screen start the crop, taken
        // next.
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(post).getNextStartedActivity();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // The real UCropActivity runs on the crop intent, and its result code and data are passed
        // back to the post screen.
        shadowOf(post).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(View.VISIBLE, post.findViewById(R.id.post_file_container).getVisibility());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), UploadService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        post.findViewById(R.id.post_fab).performClick();
        // Runs the service on the intent that the send tap started, with flags 0 and start id 1.
        Robolectric.buildService(UploadService.class, shadowOf(post).getNextStartedService()).create().startCommand(0, 1);
        waitFor(post::isFinishing);
        JsonArray posts = Servers.db.getAsJsonArray("posts");
        JsonObject created = posts.get(posts.size() - 1).getAsJsonObject();
        assertEquals("کیک جدید امروز", created.get("text").getAsString());
        JsonArray files = Servers.db.getAsJsonArray("files");
        assertEquals(files.get(files.size() - 1).getAsJsonObject().get("id"), created.get("fileId"));
        // The stored file is image/jpeg although a PNG was picked, so the cropped output is what
        // gets uploaded.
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
        // Copies the started intent and adds cancel=true, like the cancel action in the
        // notification.
        Intent cancel = new Intent(shadowOf(post).getNextStartedService()).putExtra("cancel", true);
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, cancel).create().startCommand(0, 1);
        // After the cancel the service stops itself; destroying it and idling the main looper lets
        // the screen react before its progress bar is checked.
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
        // An empty text shows the toast and starts no upload service.
        assertNull(shadowOf(post).getNextStartedService());
        // An empty intent carries none of the business's ids, and the service must post the error
        // notification instead of throwing.
        Robolectric.buildService(UploadService.class, new Intent()).create().startCommand(0, 1);
        assertEquals("خطا در ارسال پست", notice().toString());
    }

    /** Taps send and returns the upload service's intent, with the service listed as running, as Ion needs to answer it. */
    private static Intent sending(PostManagementActivity post) {
        // The service is listed as running before the tap, and the intent returned is the one that
        // the tap started.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), UploadService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        post.findViewById(R.id.post_fab).performClick();
        return shadowOf(post).getNextStartedService();
    }

    /**
     * Writes a small text file into the app's files dir and returns its path, for use as the
     * "file" extra.
     */
    private static String attachment(String name) throws IOException {
        File file = new File(app().getFilesDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write("فهرست قیمت");
        }
        return file.getPath();
    }

    /** Sending again after a cancel shows the completion once. */
    @Test
    public void sendAfterCancelCompletesOnce() {
        PostManagementActivity post = compose("متن دوباره");
        View fab = post.findViewById(R.id.post_fab);
        // Three taps in a row, then one completion broadcast sent by the test itself; exactly one
        // toast must follow.
        fab.performClick();
        fab.performClick();
        fab.performClick();
        app().sendBroadcast(new Intent("send_progress_complete"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** A second post started while the first one's file uploads keeps its own text, and the first keeps its file. */
    @Test
    public void twoPostsAtOnceKeepTheirOwn() throws Exception {
        Intent first = sending(compose("پست با فایل"));
        first.putExtra("file", attachment("prices.txt"));
        // The second intent copies the first, swaps the text inside its js extra and sets the file
        // to null, so both posts reach one service instance with start ids 1 and 2.
        JsonObject js = new JsonParser().parse(first.getStringExtra("js")).getAsJsonObject();
        js.addProperty("text", "پست بدون فایل");
        Intent second = new Intent(first).putExtra("js", js.toString()).putExtra("file", (String) null);
        JsonArray posts = Servers.db.getAsJsonArray("posts");
        int before = posts.size();
        Robolectric.buildService(UploadService.class, first).create().startCommand(0, 1).withIntent(second).startCommand(0, 2);
        waitFor(() -> posts.size() == before + 2);
        // After both posts appear, this waits another half second so that any extra post would be
        // caught by the count check.
        long settle = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals(before + 2, posts.size());
        JsonObject withFile = null, withoutFile = null;
        // Only the posts added by this test are scanned, matched by their text.
        for (int i = before; i < posts.size(); i++) {
            JsonObject p = posts.get(i).getAsJsonObject();
            if (p.get("text").getAsString().equals("پست با فایل")) withFile = p;
            if (p.get("text").getAsString().equals("پست بدون فایل")) withoutFile = p;
        }
        assertNotNull(withFile);
        assertNotNull(withoutFile);
        assertTrue(withFile.has("fileId"));
        assertFalse(withoutFile.has("fileId"));
    }

    /** An upload that fails on the network shows the error and stops the service. */
    @Test
    public void failedUploadShowsError() throws Exception {
        Intent svc = sending(compose("پست با فایل"));
        svc.putExtra("file", attachment("prices.txt"));
        // The servers stop after the intent has been built, so the file upload fails on the
        // network.
        Servers.stop();
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, svc).create().startCommand(0, 1);
        waitFor(() -> "خطا در ارسال پست".equals(String.valueOf(notice())));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** A post the server refuses, here after the user's role was taken away, shows the error and stops the service. */
    @Test
    public void refusedPostShowsError() {
        Intent svc = sending(compose("پست رد شده"));
        // Removing the first role in the db before the service runs makes the server refuse the
        // post.
        Servers.db.getAsJsonArray("roles").remove(0);
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, svc).create().startCommand(0, 1);
        waitFor(() -> "خطا در ارسال پست".equals(String.valueOf(notice())));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
