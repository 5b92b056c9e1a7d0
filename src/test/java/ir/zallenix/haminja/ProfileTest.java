/*
 * Checks the profile tab's navigation drawer: loading and editing the name, changing and removing
 * the photo, the cached profile offline, city choice, bookmark and recent lists, store, help and
 * about links, and logout. Each test first calls profileTab, which signs in, opens MainActivity on
 * the profile tab and fills the main, navi and name fields. The other helpers rely on those
 * fields. Server changes are read back from the stub's first user, and local state through
 * DbHelper and PreferencesHelper.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.activities.OrgProfileActivity;
import ir.zallenix.haminja.activities.RecentsActivity;
import ir.zallenix.haminja.activities.WebViewActivity;
import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.fragments.FragmentSelectCity;
import ir.zallenix.haminja.models.UserProfileModel;
import ir.zallenix.haminja.models.org.OrganizationModel;
import stubs.Servers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A tall screen lets more drawer items be laid out at once. tap only finds items that have a child
 * view.
 */
@Config(qualifiers = "h1200dp")
public class ProfileTest extends AppTestBase {
    /**
     * The three fields stay null until profileTab sets them, so every test must call it first.
     */
    private MainActivity main;
    private NavigationView navi;
    private TextView name;

    /**
     * Waits for the drawer view to exist before looking it up, because it appears only after the
     * profile tab is shown.
     */
    private void profileTab() {
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mnu_bottom_profile).performClick();
        waitFor(() -> main.findViewById(R.id.main_drawer_menu) != null);
        navi = main.findViewById(R.id.main_drawer_menu);
        name = navi.getHeaderView(0).findViewById(R.id.drawer_header_name);
    }

    /**
     * The drawer's first child is the RecyclerView of menu rows. Any laid-out row whose item id
     * matches is clicked, and nothing happens when none matches.
     */
    private void tap(int id) {
        RecyclerView list = (RecyclerView) navi.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof MenuView.ItemView && ((MenuView.ItemView) list.getChildAt(i)).getItemData().getItemId() == id)
                list.getChildAt(i).performClick();
    }

    private String title(int id) {
        return navi.getMenu().findItem(id).getTitle().toString();
    }

    /**
     * Takes the next queued start from MainActivity, and gives null when none is queued.
     */
    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the live stub row for the first user, so each read shows the latest server-side
     * change.
     */
    private static JsonObject user1() {
        return Servers.db.getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /**
     * Selects by position in the stub's orgs array, not by id.
     */
    private static OrganizationModel org(int index) {
        return new Gson().fromJson(Servers.db.getAsJsonArray("orgs").get(index), OrganizationModel.class);
    }

    /**
     * Returns null once the city sheet has been dismissed, which the city test waits on.
     */
    private FragmentSelectCity sheet() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentSelectCity) return (FragmentSelectCity) f;
        return null;
    }

    /** First run: the profile loads from the server and an edited name is saved, shown and the dialog closes. */
    @Test
    public void loadsAndEditsName() {
        profileTab();
        // The first name comes from the server, so the test waits for it before clicking.
        waitFor(() -> "علی رضایی".equals(name.getText().toString()));
        name.performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.update_profile_name)).setText("رضا");
        ((EditText) edit.findViewById(R.id.update_profile_family)).setText("محمدی");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !edit.isShowing());
        assertEquals("رضا محمدی", name.getText().toString());
        assertEquals("رضا", user1().get("name").getAsString());
        assertEquals("محمدی", user1().get("family").getAsString());
    }

    /** A name shorter than three letters is refused in place: error shown, dialog open, nothing sent. */
    @Test
    public void shortNameIsRefused() {
        profileTab();
        waitFor(() -> name.getText().length() > 0);
        name.performClick();
        EditText first = dialog().findViewById(R.id.update_profile_name);
        // The spaces are not counted, so " ab " is two letters. It gets an error on the field, and
        // the dialog stays open.
        first.setText(" ab ");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertNotNull(first.getError());
        assertTrue(dialog().isShowing());
        // The server's name is still the original one, so nothing was sent.
        assertEquals("علی", user1().get("name").getAsString());
    }

    /** A picked photo is cropped, uploaded and set as the profile photo; removing it clears it on the server. */
    @Test
    public void changesAndRemovesPhoto() throws Exception {
        profileTab();
        View header = navi.getHeaderView(0), remove = header.findViewById(R.id.profile_image_remove);
        waitFor(() -> name.getText().length() > 0);
        assertEquals(View.GONE, remove.getVisibility());
        // Writes a small 40x30 PNG into the cache folder to stand as the picked image.
        File picked = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        header.findViewById(R.id.profile_image_add).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        // Drops the permission-request start from the queue, so that the next call returns the
        // picker chooser.
        next();
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = next();
        // Runs the real crop activity on the crop intent and passes its result code and data back
        // to MainActivity, which then uploads the image.
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitFor(() -> !user1().get("photo").isJsonNull());
        // The uploaded photo's URL lies under the stub server's files path, and the remove button
        // becomes visible.
        assertTrue(user1().get("photo").getAsString().startsWith(Servers.base + "files/"));
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        waitFor(() -> user1().get("photo").isJsonNull());
        assertEquals(View.GONE, remove.getVisibility());
    }

    /** The cached profile shows without a blocking dialog and stays when the server cannot be reached. */
    @Test
    public void cachedProfileShowsOffline() {
        // Caches a profile before the servers stop, so the tab shows it at once without a blocking
        // dialog.
        DbHelper.putProfile(new Gson().fromJson("{\"name\":\"نام\",\"family\":\"قدیمی\"}", UserProfileModel.class));
        Servers.stop();
        profileTab();
        assertEquals("نام قدیمی", name.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        // Waits a second so that the failed request has time to finish, then checks the cached
        // name is still shown.
        long settle = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals("نام قدیمی", name.getText().toString());
    }

    /** The chosen state's city is stored for searches and named in the menu; clearing removes it. */
    @Test
    public void choosesAndClearsCity() {
        profileTab();
        tap(R.id.mnu_selectCity);
        View sheet = sheet().getView();
        TextView city = sheet.findViewById(R.id.select_city_city);
        waitFor(() -> "تهران".equals(city.getText().toString()));
        sheet.findViewById(R.id.select_city_state).performClick();
        // The state list is a child fragment tagged "state" inside the city sheet.
        ListView states = sheet().getChildFragmentManager().findFragmentByTag("state").getView().findViewById(R.id.list_data);
        waitFor(() -> states.getChildCount() == 2);
        // Picking the second state changes the shown city. Saving stores city id 301 and renames
        // the menu item.
        states.performItemClick(states.getChildAt(1), 1, 1);
        waitFor(() -> "بجنورد".equals(city.getText().toString()));
        sheet.findViewById(R.id.select_city_save).performClick();
        assertEquals(301, DbHelper.currentCity(app()).getId());
        assertEquals("تغییر شهر: بجنورد", title(R.id.mnu_selectCity));
        waitFor(() -> sheet() == null);
        tap(R.id.mnu_selectCity);
        // When opened again, the sheet names the saved default city. Clearing removes it and
        // resets the menu title.
        assertEquals("شهر پیش‌فرض: بجنورد", ((TextView) sheet().getView().findViewById(R.id.select_city_current)).getText().toString());
        sheet().getView().findViewById(R.id.select_city_clear).performClick();
        assertNull(DbHelper.currentCity(app()));
        assertEquals("انتخاب شهر", title(R.id.mnu_selectCity));
    }

    /** Bookmarks and recents each list their own stored businesses; a tap opens one's page and clear empties the list. */
    @Test
    public void bookmarkAndRecentLists() {
        profileTab();
        // Bookmarks orgs 1 and 2 and adds org 0 as recent, so each list must show only its own
        // entries.
        DbHelper.putBookmark(org(1));
        DbHelper.putBookmark(org(2));
        DbHelper.putRecent(org(0));
        tap(R.id.mnu_bookmarks);
        RecentsActivity bookmarks = Robolectric.buildActivity(RecentsActivity.class, next()).setup().get();
        ListView list = bookmarks.findViewById(R.id.orgs_lstOrganizations);
        assertEquals(2, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent page = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(OrgProfileActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(13, ((OrganizationModel) page.getSerializableExtra("org")).getId());
        // Menu item 1 clears the bookmarks, both in the list and in DbHelper.
        shadowOf(bookmarks).clickMenuItem(1);
        assertEquals(0, list.getCount());
        assertTrue(DbHelper.getBookmark().isEmpty());
        tap(R.id.mnu_recent);
        list = Robolectric.buildActivity(RecentsActivity.class, next()).setup().get().findViewById(R.id.orgs_lstOrganizations);
        assertEquals("فروشگاه سبز", ((OrganizationModel) list.getItemAtPosition(0)).getName());
    }

    /** Version opens the store page (a toast when the store is missing); help and about open their pages. */
    @Test
    public void versionHelpAboutLinks() {
        profileTab();
        assertEquals("نسخه برنامه 4.20.24", title(R.id.mnu_version));
        tap(R.id.mnu_version);
        Intent store = next();
        // The version item starts a view intent for the store's details URI, restricted to the
        // store's package.
        assertEquals("bazaar://details?id=ir.zallenix.haminja", store.getDataString());
        assertEquals("com.farsitel.bazaar", store.getPackage());
        tap(R.id.mnu_help);
        assertEquals("https://app.vendor.example/help", next().getDataString());
        tap(R.id.mnu_about);
        assertEquals("https://app.vendor.example/about", next().getDataString());
        // With activity checks on, a start that no installed activity resolves fails, so the
        // version item falls back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(R.id.mnu_version);
        assertEquals("برنامه کافه بازار روی گوشی شما نصب نیست", ShadowToast.getTextOfLatestToast());
    }

    /** Logout asks first; once confirmed, recents, bookmarks, the cached profile and both tokens are gone and the login page opens. */
    @Test
    public void logoutClearsAndOpensLogin() {
        profileTab();
        // Waits until the profile is cached, so that its removal at logout can be checked.
        waitFor(() -> DbHelper.getProfile() != null);
        DbHelper.putRecent(org(0));
        DbHelper.putBookmark(org(1));
        tap(R.id.mnu_logout);
        // The negative button cancels: the dialog closes and nothing is started.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog().isShowing());
        assertNull(next());
        tap(R.id.mnu_logout);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        Intent logout = next();
        assertEquals("LOGOUT", logout.getStringExtra(Constants.EXTRA_WebViewAction));
        // Once the logout page is built, recents, bookmarks, the cached profile and both tokens
        // are gone, and the page has loaded the redirect URL.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, logout).setup().get();
        assertTrue(DbHelper.getRecent().isEmpty() && DbHelper.getBookmark().isEmpty());
        assertNull(DbHelper.getProfile());
        assertNull(PreferencesHelper.getStringValue(app(), PreferencesHelper.TOKEN_FIELD, null));
        assertNull(PreferencesHelper.getStringValue(app(), PreferencesHelper.MARKET_TOKEN_FIELD, null));
        assertTrue(shadowOf((WebView) web.findViewById(R.id.login_webView)).getLastLoadedUrl().endsWith("/auth/action/redirect"));
    }

    /** Offline with nothing cached, the name dialog opens empty; once saved, the server's profile shows and the dialog closes. */
    @Test
    public void editsNameBeforeProfileLoads() throws Exception {
        // Offline with nothing cached, the name stays empty. The servers restart before the dialog
        // is used, so saving reaches them.
        Servers.stop();
        profileTab();
        long settle = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settle);
        Servers.start();
        name.performClick();
        AlertDialog edit = dialog();
        assertEquals("", ((EditText) edit.findViewById(R.id.update_profile_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.update_profile_name)).setText("رضا");
        ((EditText) edit.findViewById(R.id.update_profile_family)).setText("محمدی");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !edit.isShowing() && "رضا محمدی".equals(name.getText().toString()));
        assertEquals("رضا", user1().get("name").getAsString());
    }
}
