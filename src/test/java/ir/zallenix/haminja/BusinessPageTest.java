/*
 * Drives the business page, OrgProfileActivity, against the stub servers' seed organizations. It
 * covers the admin's view with its contact and share actions, the upgrade offer for a privacy-3
 * card owner, the exit when the "org" extra is missing, link handling, and recreation. org builds
 * organizations from Servers.db, open starts the page with one as the "org" extra, and clicked
 * taps a view and returns the intent it started. Parts that depend on server replies are awaited
 * with waitFor, which pumps the main looper until a condition holds.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ir.zallenix.haminja.activities.*;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.models.UserProfileModel;
import ir.zallenix.haminja.models.org.OrganizationModel;
import stubs.Servers;

public class BusinessPageTest extends AppTestBase {
    static OrganizationModel org(int id) {
        // Seed organizations are stored in id order from 12, so id 13 is index 1.
        return new Gson().fromJson(Servers.db.getAsJsonArray("orgs").get(id - 12), OrganizationModel.class);
    }

    static OrgProfileActivity open(OrganizationModel o) {
        // setup runs the activity through create, start and resume, so its views exist when this
        // returns.
        return Robolectric.buildActivity(OrgProfileActivity.class, new Intent(app(), OrgProfileActivity.class).putExtra("org", o)).setup().get();
    }

    static Intent clicked(Activity a, int id) {
        a.findViewById(id).performClick();
        // Returns null when the click started nothing; callers dereference it at once, so that
        // case fails the test.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The admin's page: recents, post button, bookmark, share, every contact action and the posts grid. */
    @Test
    public void adminSeesBusinessPage() {
        signIn();
        OrgProfileActivity a = open(org(13));
        // Opening the page records the business in recents, with the newest at index 0.
        assertEquals(13, DbHelper.getRecent().get(0).getId());
        assertEquals("کافه نارنج", ((TextView) a.findViewById(R.id.profile_name)).getText().toString());
        // The post button turns visible only once a reply has arrived, so the test waits before
        // using it.
        waitFor(() -> a.findViewById(R.id.profile_enter).getVisibility() == View.VISIBLE);
        // The bookmark toggles: the first click adds the business and the second removes it.
        a.findViewById(R.id.profile_bookmark).performClick();
        assertTrue(DbHelper.isInBookmarks(org(13)));
        a.findViewById(R.id.profile_bookmark).performClick();
        assertFalse(DbHelper.isInBookmarks(org(13)));
        // Share wraps its intent in a chooser, so the text is read from the inner EXTRA_INTENT:
        // name, a blank line, the description, and the page path at the end.
        String share = clicked(a, R.id.profile_share).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(share, share.startsWith("کافه نارنج\n\nقهوه و کیک خانگی") && share.endsWith("/org/13/info"));
        assertEquals("tel:09120000001", clicked(a, R.id.profile_mobile_call).getDataString());
        assertEquals("sms:09120000001", clicked(a, R.id.profile_mobile_sms).getDataString());
        // The @ of the address is percent-encoded as %40 in the mailto URI.
        assertEquals("mailto:info%40naranj.example", clicked(a, R.id.profile_email_send).getDataString());
        assertEquals("https://naranj.example", clicked(a, R.id.profile_site_open).getDataString());
        assertTrue(clicked(a, R.id.profile_direction).getDataString().contains("35.8045,51.433"));
        assertEquals(View.GONE, a.findViewById(R.id.profile_phone_container).getVisibility());
        GridView grid = a.findViewById(R.id.post_gridView);
        waitFor(() -> grid.getAdapter() != null);
        // Business 13 has three posts in the seed data.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(PostManagementActivity.class.getName(), clicked(a, R.id.profile_enter).getComponent().getClassName());
    }

    /** The owner of a privacy-3 card gets no post button and an upgrade offer on the empty posts tab. */
    @Test
    public void ownerOfSimpleCardIsOfferedUpgrade() {
        signIn();
        // Stores profile id 1 as the current user's profile, which makes the signed-in user the
        // owner of business 14 in this test.
        DbHelper.putProfile(new Gson().fromJson("{\"id\":1}", UserProfileModel.class));
        OrganizationModel o = org(14);
        OrgProfileActivity a = open(o);
        View upgrade = a.findViewById(R.id.post_admin_upgrade);
        // Also waits for o's role to turn non-null, which shows the page writes the role onto the
        // same OrganizationModel instance that was passed in.
        waitFor(() -> upgrade.getVisibility() == View.VISIBLE && o.getRole() != null);
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.profile_enter).getVisibility());
        Intent i = clicked(a, R.id.post_admin_upgrade);
        assertEquals(UpgradePlansActivity.class.getName(), i.getComponent().getClassName());
        // Defaults to 0, so a missing extra fails the assert instead of passing.
        assertEquals(14, i.getIntExtra("orgId", 0));
    }

    /** A business page started without its "org" extra closes. */
    @Test
    public void pageWithoutOrgCloses() {
        // create alone is enough, because the page finishes itself during onCreate.
        assertTrue(Robolectric.buildActivity(OrgProfileActivity.class).create().get().isFinishing());
    }

    /** Directions carry the location as a geo point; opening the site with no browser shows a message. */
    @Test
    public void directionsAndSiteLinks() {
        signIn();
        OrgProfileActivity a = open(org(13));
        // The point appears both as the geo coordinates and as the q query.
        assertEquals("geo:35.8045,51.433?q=35.8045,51.433", clicked(a, R.id.profile_direction).getDataString());
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, which stands for a device with no browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.profile_site_open).performClick();
        assertEquals("برنامه ای برای باز کردن سایت یافت نشد.", ShadowToast.getTextOfLatestToast());
        GridView grid = a.findViewById(R.id.post_gridView);
        // Lets the posts request finish before teardown stops the servers.
        waitFor(() -> grid.getAdapter() != null);
    }

    /** Recreating the page, as a rotation does, brings back its info and posts tabs for the same business. */
    @Test
    public void pageSurvivesRecreation() {
        signIn();
        ActivityController<OrgProfileActivity> c = Robolectric.buildActivity(OrgProfileActivity.class,
                new Intent(app(), OrgProfileActivity.class).putExtra("org", org(13))).setup();
        // recreate destroys and rebuilds the activity as a rotation would, and get then returns
        // the new instance.
        c.recreate();
        OrgProfileActivity a = c.get();
        // The about text is the business's description, the same text that follows the name in the
        // share message.
        assertEquals("قهوه و کیک خانگی", ((TextView) a.findViewById(R.id.profile_about)).getText().toString());
        GridView grid = a.findViewById(R.id.post_gridView);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getCount());
    }
}
