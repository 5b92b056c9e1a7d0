/*
 * Exercises the main activity's search tab against the stub server. A query fills the list, and
 * tapping a result opens a profile or a shop page. Opening those pages records them, so a freshly
 * built search tab shows them as recent businesses before any query. Each test builds its own main
 * activity from the bottom menu.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.activities.OrgProfileActivity;
import ir.zallenix.haminja.activities.ShoppingInfoActivity;
import ir.zallenix.haminja.models.org.OrganizationModel;

public class SearchTest extends AppTestBase {
    /**
     * The tab content appears only after the bottom item is clicked, so the helper waits for the
     * search bar before returning the activity.
     */
    private static MainActivity searchTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mnu_bottom_search).performClick();
        waitFor(() -> main.findViewById(R.id.search_bar_query) != null);
        return main;
    }

    private static void search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.search_bar_query)).setText(text);
        main.findViewById(R.id.search_bar_button).performClick();
    }

    /**
     * getView builds a real row so the click carries a view; the started intent is read straight
     * after.
     */
    private static Intent open(MainActivity main, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Guards search: results of a query open their page, and visited pages come back as recent businesses. */
    @Test
    public void searchFindsAndRemembers() {
        signIn();
        MainActivity main = searchTab();
        ListView list = main.findViewById(R.id.orgs_lstOrganizations);
        // Before anything is visited, the recent label stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.search_recent_label).getVisibility());
        // The query is padded with spaces and still yields exactly one result.
        search(main, " کافه ");
        waitFor(() -> list.getAdapter().getCount() == 1);
        Intent page = open(main, list, 0);
        assertEquals(OrgProfileActivity.class.getName(), page.getComponent().getClassName());
        // Setting up the page activity is what records the visit; only starting the intent is not
        // enough.
        Robolectric.buildActivity(OrgProfileActivity.class, page).setup();
        search(main, "فروشگاه");
        waitFor(() -> list.getAdapter().getCount() == 1 && ((OrganizationModel) list.getAdapter().getItem(0)).getId() == 12);
        page = open(main, list, 0);
        assertEquals(ShoppingInfoActivity.class.getName(), page.getComponent().getClassName());
        Robolectric.buildActivity(ShoppingInfoActivity.class, page).setup();
        // A new main activity shows both visited businesses with id 13, the first one opened, at
        // the top.
        MainActivity again = searchTab();
        ListView recent = again.findViewById(R.id.orgs_lstOrganizations);
        assertEquals(View.VISIBLE, again.findViewById(R.id.search_recent_label).getVisibility());
        assertEquals(2, recent.getAdapter().getCount());
        assertEquals(13, ((OrganizationModel) recent.getAdapter().getItem(0)).getId());
    }

    /** Guards the one-letter query: no search is sent and the list stays as it was. */
    @Test
    public void oneLetterQuerySendsNothing() {
        signIn();
        MainActivity main = searchTab();
        // A single letter, even padded, shows no dialog and leaves the list empty.
        search(main, " ک ");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((ListView) main.findViewById(R.id.orgs_lstOrganizations)).getAdapter().getCount());
    }
}
