/*
 * Robolectric tests of the category flow. A category picked from the main screen's category tab,
 * or from CategoriesActivity, yields an intent whose "category" extra names it. That intent is
 * then used to build a fresh OrganizationsActivity, whose list and title are checked. The tests
 * share the Servers.db JSON store, which addCafe extends before sign-in. click drives list rows
 * through the adapter, while tap sends real touch events through the window.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import ir.zallenix.haminja.activities.CategoriesActivity;
import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.activities.OrgProfileActivity;
import ir.zallenix.haminja.activities.OrganizationsActivity;
import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.models.org.OrganizationModel;
import stubs.Servers;
import android.widget.Filterable;

public class CategoriesTest extends AppTestBase {
    /**
     * Appends a deep copy of the second "orgs" entry with a new id, name and cityId, so the copy
     * keeps every other field of that entry and the original is left unchanged; it must run before
     * the screens load for the new row to be listed.
     */
    private static void addCafe(int id, int cityId) {
        JsonObject o = Servers.db.getAsJsonArray("orgs").get(1).getAsJsonObject().deepCopy();
        o.addProperty("id", id);
        o.addProperty("name", "کافه " + id);
        o.addProperty("cityId", cityId);
        Servers.db.getAsJsonArray("orgs").add(o);
    }

    /**
     * Builds the row view from the adapter rather than reading a visible child, so it also works
     * for a position not yet laid out; the position doubles as the row id.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** A touch at the view's place on screen, dispatched through the activity's window. */
    private static void tap(Activity activity, View view) {
        // The touch point is the view's centre in window coordinates: for a view at (0,200) sized
        // 400x100, the tap lands at (200,250).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // DOWN and UP share a down time and are 50 ms apart, well under the long-press timeout, so
        // they count as a tap; idling the looper afterwards lets handlers posted by the touch run.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Guards the category tab, reached after the profile tab: a tap on a category lists its businesses in the chosen city and opens one. */
    @Test
    public void categoryListsItsBusinesses() {
        // Adds one extra café in city 128 and one in 301; with city 128 chosen below, the count of
        // 2 relies on the city-301 copy being left out.
        addCafe(20, 128);
        addCafe(21, 301);
        signIn();
        // The city is stored as JSON in preferences before the activity is built, so the main
        // screen starts with city 128.
        PreferencesHelper.putStringValue(app(), PreferencesHelper.CURRENT_CITY, "{\"id\":128,\"name\":\"تهران\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The category tab is clicked only after the profile tab's drawer menu has appeared, so
        // the switch happens from a fully shown profile tab.
        main.findViewById(R.id.mnu_bottom_profile).performClick();
        waitFor(() -> main.findViewById(R.id.main_drawer_menu) != null);
        main.findViewById(R.id.mnu_bottom_category).performClick();
        waitFor(() -> main.findViewById(R.id.main_lstCategory) != null);
        ListView cats = main.findViewById(R.id.main_lstCategory);
        // Row 1 of the three category rows is tapped with touch events rather than
        // performItemClick, so the row's own touch handling is exercised.
        waitFor(() -> cats.getChildCount() == 3);
        tap(main, cats.getChildAt(1));
        // Robolectric does not start the activity itself, so the consumed intent is used to build
        // the businesses screen directly.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("کافی شاپ", next.getStringExtra("category"));
        OrganizationsActivity orgs = Robolectric.buildActivity(OrganizationsActivity.class, next).setup().get();
        ListView list = orgs.findViewById(R.id.orgs_lstOrganizations);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        // The title repeats the row count in Persian digits.
        assertEquals("کافی شاپ (۲)", orgs.getSupportActionBar().getTitle().toString());
        // Row 1 must hold café 20, as the id asserted below shows; the click passes the model in
        // the "org" extra.
        click(list, 1);
        Intent page = shadowOf(orgs).getNextStartedActivity();
        assertEquals(OrgProfileActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(20, ((OrganizationModel) page.getSerializableExtra("org")).getId());
    }

    /** Guards CategoriesActivity: the search box narrows the categories, a pick opens its businesses, and a reset with no text (a null constraint) shows every category again. */
    @Test
    public void categoriesActivityFilters() {
        signIn();
        CategoriesActivity cats = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        ListView list = cats.findViewById(R.id.main_lstCategory);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // With submit set to false, only the query text changes, so the narrowing to one row comes
        // from the text-change path.
        cats.searchView.setQuery("پوش", false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Position 0 is the only remaining row, so the pick must map the filtered position to its
        // category, not to the unfiltered list.
        click(list, 0);
        Intent next = shadowOf(cats).getNextStartedActivity();
        assertEquals(OrganizationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("پوشاک", next.getStringExtra("category"));
        ((Filterable) list.getAdapter()).getFilter().filter(null);
        // The wait fails unless a null constraint is treated as no filter.
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    /** Guards the missing "category" extra: the businesses page closes. */
    @Test
    public void organizationsWithoutCategoryClose() {
        signIn();
        // isFinishing right after setup shows that finish was called during creation.
        assertTrue(Robolectric.buildActivity(OrganizationsActivity.class, new Intent()).setup().get().isFinishing());
    }
}
