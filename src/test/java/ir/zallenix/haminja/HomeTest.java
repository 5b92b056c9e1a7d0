/*
 * Robolectric tests of the main screen's story row, the StoryViewerActivity it opens, and the shop
 * list, whose rows expand into product grids. Before signing in, tests change the shared
 * Servers.db JSON store: they mark a business as a market, copy products or store a city in
 * preferences. One also reads Servers.served to count requests. The helpers wait for a
 * RecyclerView holder, look up a stored business by id, advance the main looper's clock and tap a
 * fixed point in a view.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import ir.zallenix.haminja.activities.AllPostsActivity;
import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.activities.ShoppingInfoActivity;
import ir.zallenix.haminja.activities.StoryViewerActivity;
import ir.zallenix.haminja.common.ClickableViewPager;
import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.models.org.OrganizationModel;
import stubs.Servers;

public class HomeTest extends AppTestBase {
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The holder is null until the row at that position is laid out and bound, so it is waited for
     * first.
     */
    private static View row(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the stored JSON object itself, so changes made through it change the entry in the
     * store; null when no entry has the id.
     */
    private static JsonObject org(int id) {
        for (var o : Servers.db.getAsJsonArray("orgs"))
            if (o.getAsJsonObject().get("id").getAsInt() == id)
                return o.getAsJsonObject();
        return null;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The touch lands at (10,10) in the view's own coordinates, with DOWN and UP 50 ms apart,
     * followed by a second of idling so posted handlers run.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1);
    }

    /** Guards the story row, the viewer's paging, pause and logo, and the app's own entry. */
    @Test
    public void storiesOpenTheViewer() {
        signIn();
        MainActivity main = main();
        RecyclerView stories = main.findViewById(R.id.main_lstStory);
        // Position 0 is the app's own entry, which opens AllPostsActivity below; positions 1 and 2
        // open the viewer for businesses.
        waitFor(() -> stories.getAdapter().getItemCount() == 3);
        assertEquals("naranj", ((TextView) row(stories, 2).findViewById(R.id.post_sender_name)).getText().toString());
        row(stories, 1).performClick();
        Intent story = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryViewerActivity.class.getName(), story.getComponent().getClassName());
        StoryViewerActivity viewer = Robolectric.buildActivity(StoryViewerActivity.class, story).setup().get();
        ClickableViewPager pager = viewer.findViewById(R.id.story_pager);
        View page = pager.getChildAt(0);
        assertEquals("sabz", ((TextView) page.findViewById(R.id.story_org_name)).getText().toString());
        page.findViewById(R.id.story_org_logo).performClick();
        Intent shop = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ShoppingInfoActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(12, ((OrganizationModel) shop.getSerializableExtra("org")).getId());
        // Sixteen seconds of clock move the pager to page 1 on its own. A tap then pauses it, so
        // 20 more seconds leave the viewer open; a second tap resumes it, and 16 more seconds
        // finish it.
        idle(16);
        assertEquals(1, pager.getCurrentItem());
        tap(pager);
        idle(20);
        assertFalse(viewer.isFinishing());
        tap(pager);
        idle(16);
        assertTrue(viewer.isFinishing());
        row(stories, 0).performClick();
        Intent posts = shadowOf(main).getNextStartedActivity();
        assertEquals(AllPostsActivity.class.getName(), posts.getComponent().getClassName());
        assertEquals(Constants.HaminjaOrgId, ((OrganizationModel) posts.getSerializableExtra(OrganizationModel.class.getName())).getId());
    }

    /** Guards the start of the story viewer without its "orgs" extra: it closes. */
    @Test
    public void storyViewerWithoutOrgsCloses() {
        // No sign-in is needed, because the viewer finishes during creation when the extra is
        // absent.
        assertTrue(Robolectric.buildActivity(StoryViewerActivity.class, new Intent()).setup().get().isFinishing());
    }

    /** Guards the shop list: expanding a shop shows at most four product thumbnails; its logo opens it. */
    @Test
    public void shopsExpandToProducts() {
        // Marking business 13 as a market makes two shops, and copies 104 to 106 of the first
        // product are added.
        org(13).addProperty("market", true);
        for (int id = 104; id < 107; id++) {
            JsonObject p = Servers.db.getAsJsonArray("products").get(0).getAsJsonObject().deepCopy();
            p.addProperty("id", id);
            Servers.db.getAsJsonArray("products").add(p);
        }
        signIn();
        MainActivity main = main();
        RecyclerView shops = main.findViewById(R.id.main_lstShops);
        waitFor(() -> shops.getAdapter().getItemCount() == 2);
        View row = row(shops, 0);
        assertEquals("فروشگاه سبز", ((TextView) row.findViewById(R.id.org_name)).getText().toString());
        ((View) row.findViewById(R.id.org_logo).getParent().getParent()).performClick();
        GridView grid = row.findViewById(R.id.main_shop_dgvProducts);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, row.findViewById(R.id.expansionLayout).getVisibility());
        row.findViewById(R.id.org_logo).performClick();
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(ShoppingInfoActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(12, ((OrganizationModel) shop.getSerializableExtra("org")).getId());
    }

    /** Guards the city filter: with a city chosen, stories and shops come from that city alone. */
    @Test
    public void homeFollowsTheChosenCity() {
        // Business 14 is made a market and city 301 is stored before the main screen is built, so
        // both lists are filtered from the first load.
        org(14).addProperty("market", true);
        signIn();
        PreferencesHelper.putStringValue(app(), PreferencesHelper.CURRENT_CITY, "{\"id\":301,\"name\":\"بجنورد\"}");
        MainActivity main = main();
        RecyclerView shops = main.findViewById(R.id.main_lstShops), stories = main.findViewById(R.id.main_lstStory);
        waitFor(() -> shops.getAdapter().getItemCount() > 0 && stories.getAdapter().getItemCount() > 0);
        assertEquals(1, shops.getAdapter().getItemCount());
        assertEquals("پوشاک آرین", ((TextView) row(shops, 0).findViewById(R.id.org_name)).getText().toString());
        assertEquals(1, stories.getAdapter().getItemCount());
    }

    /** Guards a shop row rebound to another shop: expanding it fetches that shop's products alone. */
    @Test
    public void reboundShopRowFetchesOnlyItsShop() {
        org(13).addProperty("market", true);
        signIn();
        MainActivity main = main();
        RecyclerView shops = main.findViewById(R.id.main_lstShops);
        waitFor(() -> shops.getAdapter().getItemCount() == 2);
        View row = row(shops, 1);
        // Binding the holder at position 1 to position 0's data mimics a recycled row; expanding
        // it must fill the grid with two items for the newly bound business.
        RecyclerView.Adapter adapter = shops.getAdapter();
        adapter.bindViewHolder(shops.findViewHolderForAdapterPosition(1), 0);
        ((View) row.findViewById(R.id.org_logo).getParent().getParent()).performClick();
        GridView grid = row.findViewById(R.id.main_shop_dgvProducts);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // served holds request paths; a single matching path shows that the row's earlier business
        // was not also fetched.
        assertEquals(1, Servers.served.stream().filter("market/product/org/get"::equals).count());
    }
}
