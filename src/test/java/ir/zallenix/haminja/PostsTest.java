/*
 * Checks the posts pages for an admin and for a visitor. Opening a post from the business page's
 * grid, liking, editing, deleting, reporting, viewing an image and downloading then opening a file
 * are all checked against the stub database in Servers.db. row reads a live stub row by id, and
 * org builds the model passed to the screens. item, menu and confirm act on the RecyclerView rows,
 * on a row's toolbar menu and on the latest confirm dialog. Items are fetched again after each
 * change because rows can be rebound or laid out again.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ir.zallenix.haminja.activities.AllPostsActivity;
import ir.zallenix.haminja.activities.OrgProfileActivity;
import ir.zallenix.haminja.models.org.OrganizationModel;
import stubs.Servers;
import ir.zallenix.haminja.models.org.OrgRoleModel;

public class PostsTest extends AppTestBase {
    /**
     * Scans the table in order and returns the live row, so changes made through the server show
     * at once. A null result is how the tests detect a deletion.
     */
    static JsonObject row(String table, int id) {
        for (var e : Servers.db.getAsJsonArray(table))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /**
     * Builds the model from the stub row, so the screen gets what the server stores.
     */
    static OrganizationModel org(int id) {
        return new Gson().fromJson(row("orgs", id), OrganizationModel.class);
    }

    /**
     * findViewByPosition gives null for a position that is not laid out, and the tests use that to
     * tell how the list is scrolled.
     */
    static View item(RecyclerView list, int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Runs the menu action directly on the post's toolbar menu, with no popup opened.
     */
    static void menu(View item, int action) {
        ((Toolbar) item.findViewById(R.id.post_menu_actions)).getMenu().performIdentifierAction(action, 0);
    }

    /**
     * Works only when the latest dialog is an androidx AlertDialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Guards the admin's posts: a post tapped on the business page opens scrolled to it, and like, edit and delete reach the server. */
    @Test
    public void adminOpensPostFromPageThenLikesEditsAndDeletes() {
        signIn();
        // Adds six posts, ids 301 to 306, to org 13, which with the three stored posts makes nine
        // grid cells.
        for (int n = 1; n <= 6; n++)
            Servers.db.getAsJsonArray("posts").add(new JsonParser().parse("{id:" + (300 + n) + ",orgId:13,personId:1,text:'پست " + n
                    + "',created_at:'2024-06-0" + n + " 10:00:00',view:1,commentsCount:0,likes:[],reports:[]}"));
        OrgProfileActivity page = Robolectric.buildActivity(OrgProfileActivity.class, new Intent().putExtra("org", org(13))).setup().get();
        ((ViewPager) page.findViewById(R.id.profile_pager)).setCurrentItem(1);
        GridView grid = page.findViewById(R.id.post_gridView);
        waitFor(() -> grid.getCount() == 9 && page.findViewById(R.id.profile_enter).getVisibility() == View.VISIBLE);
        // Cell 8 is the last one. The posts page it opens must show row 8 laid out and row 0 off
        // screen.
        grid.performItemClick(null, 8, 0);
        AllPostsActivity posts = Robolectric.buildActivity(AllPostsActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        RecyclerView list = posts.findViewById(R.id.posts_list);
        waitFor(() -> list.getAdapter().getItemCount() == 9 && item(list, 8) != null);
        assertNull(item(list, 0));

        // Row 8 is post 201, whose likes grow to two here.
        item(list, 8).findViewById(R.id.post_like_container).performClick();
        waitFor(() -> row("posts", 201).getAsJsonArray("likes").size() == 2);
        assertEquals("2", ((TextView) item(list, 8).findViewById(R.id.post_likes_count)).getText().toString());

        menu(item(list, 8), R.id.mnu_post_edit);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.post_text)).setText("کیک روز: وانیلی");
        confirm();
        waitFor(() -> row("posts", 201).get("text").getAsString().equals("کیک روز: وانیلی")
                && ((TextView) item(list, 8).findViewById(R.id.post_caption)).getText().toString().equals("کیک روز: وانیلی"));

        // Row 7 is post 202, so the delete removes it on the stub and leaves eight rows.
        menu(item(list, 7), R.id.mnu_post_delete);
        confirm();
        waitFor(() -> row("posts", 202) == null && list.getAdapter().getItemCount() == 8);
    }

    /** Guards a visitor's posts: report hides the post and is kept, the image opens in the viewer, a file is downloaded then opened. */
    @Test
    public void visitorReportsViewsImageAndOpensFile() {
        // Signs in as the second user, whose userId 2 appears in the stored report.
        signIn("user-token-2", "market-token-2");
        // Without an org extra the posts page finishes during create.
        assertTrue(Robolectric.buildActivity(AllPostsActivity.class).create().get().isFinishing());
        // The org is passed under the model's class name here, not under "org" as the business
        // page does.
        Intent intent = new Intent().putExtra(OrganizationModel.class.getName(), org(13));
        AllPostsActivity posts = Robolectric.buildActivity(AllPostsActivity.class, intent).setup().get();
        RecyclerView list = posts.findViewById(R.id.posts_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3 && item(list, 1) != null);
        assertEquals(View.GONE, item(list, 1).findViewById(R.id.post_menu_actions).getVisibility());

        // Reporting row 1, which is post 202, stores one report and takes the post out of the
        // list, which drops from three rows to two.
        item(list, 1).findViewById(R.id.post_report_container).performClick();
        confirm();
        waitFor(() -> row("posts", 202).getAsJsonArray("reports").size() == 1 && list.getAdapter().getItemCount() == 2);
        assertEquals("{\"userId\":2,\"text\":\"محتوای نامناسب\"}", row("posts", 202).getAsJsonArray("reports").get(0).toString());

        // Waits until row 1 is laid out again after the removal.
        waitFor(() -> item(list, 1) != null);
        item(list, 1).findViewById(R.id.post_file_image).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertFalse(viewer instanceof AlertDialog);
        assertTrue(viewer.isShowing());

        // The file is expected in the public downloads folder. Its grandparent becomes the shadow
        // external storage root, so the download folder resolves under it.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "menu.txt");
        ShadowEnvironment.setExternalStorageDirectory(saved.getParentFile().getParentFile().toPath());
        // Clicks download on row 0, checks that request code 2000 asked for permissions, grants
        // them and sends back the permission result. new int[perms.length] is all zeros, and zero
        // is PERMISSION_GRANTED, so each permission reads as granted.
        Runnable download = () -> {
            item(list, 0).findViewById(R.id.post_file_download).performClick();
            Intent asked = shadowOf(posts).getNextStartedActivityForResult().intent;
            assertEquals(2000, shadowOf(posts).getLastRequestedPermission().requestCode);
            String[] perms = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(posts.getApplication()).grantPermissions(perms);
            shadowOf(posts).clearNextStartedActivities();
            shadowOf(posts).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[perms.length]));
        };
        download.run();
        waitFor(() -> "فایل در پوشه Download ذخیره شد.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved.length() > 0);

        // A second run finds the file already saved and starts ACTION_VIEW with type text/plain,
        // with no second download.
        download.run();
        Intent open = shadowOf(posts).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
    }

    /** Guards the admin's edit of a post that is gone from the server: the server's message shows. */
    @Test
    public void refusedEditShowsTheServersMessage() {
        signIn();
        // The org is passed with a role set, as for the admin, so the edit menu can be used.
        Intent intent = new Intent().putExtra(OrganizationModel.class.getName(), org(13).setRole(new OrgRoleModel().setId(7)));
        AllPostsActivity posts = Robolectric.buildActivity(AllPostsActivity.class, intent).setup().get();
        RecyclerView list = posts.findViewById(R.id.posts_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3 && item(list, 1) != null);
        // Removing post 202 from the stub after the list loads makes the edit refer to a post the
        // server no longer has, and the server's message is shown.
        Servers.db.getAsJsonArray("posts").remove(row("posts", 202));
        menu(item(list, 1), R.id.mnu_post_edit);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.post_text)).setText("ساعت کاری جدید: ۹ تا ۲۲");
        confirm();
        waitFor(() -> "پست یافت نشد".equals(ShadowToast.getTextOfLatestToast()));
    }
}
