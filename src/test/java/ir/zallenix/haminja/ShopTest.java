/*
 * Drives the shop screen for a signed-in user under Robolectric, opened for organization 12
 * through its "org" extra, and checks filtering, the sort dialog, bookmarking, adding products
 * from the list and from the detail sheet, and the intents for posts and the cart. The helpers
 * build the shop, apply one sort and read back the list order, and wait for a list row to be laid
 * out before it is touched. The expected orders assume organization 12 has three products, with
 * ids 101, 102 and 103.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ir.zallenix.haminja.activities.*;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.models.org.OrganizationModel;
import ir.zallenix.haminja.models.product.ProductModel;

public class ShopTest extends AppTestBase {
    /**
     * Signs in before building, and setup() runs create, start and resume, so the returned
     * activity already has its views.
     */
    static ShoppingInfoActivity shop() {
        signIn();
        Intent i = new Intent(app(), ShoppingInfoActivity.class).putExtra("org", BusinessPageTest.org(12));
        return Robolectric.buildActivity(ShoppingInfoActivity.class, i).setup().get();
    }

    /**
     * Applies one sort option, given as the view id of its choice in the dialog, confirms with the
     * positive button, and returns the product ids in list order joined by single spaces, such as
     * "103 101 102".
     */
    static String sorted(ShoppingInfoActivity a, int option) {
        a.findViewById(R.id.mnu_shop_sort).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(option).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The re-sorted list is only published after the main looper runs, so without this idle
        // the ids could come from the previous order.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.shop_dgvProducts);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            s.append(((ProductModel) list.getItemAtPosition(i)).getId()).append(' ');
        return s.toString().trim();
    }

    /**
     * getChildAt only sees rows that are laid out, so this waits until at least position + 1 rows
     * exist; the child index matches the adapter position only while the list is scrolled to the
     * top.
     */
    static View row(ListView list, int position) {
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /**
     * Reads the OrganizationModel extra under key and returns its id; if the extra is absent, the
     * cast yields null and getId throws NullPointerException.
     */
    static int orgOf(Intent i, String key) {
        return ((OrganizationModel) i.getSerializableExtra(key)).getId();
    }

    /** The shop: products, filter, the five sorts, bookmark, adding from the list and the detail sheet, posts and the cart. */
    @Test
    public void shopSellsProducts() {
        ShoppingInfoActivity a = shop();
        ListView list = a.findViewById(R.id.shop_dgvProducts);
        // Products arrive asynchronously, so the full count of three is awaited before filtering.
        waitFor(() -> list.getCount() == 3);
        SearchView search = a.findViewById(R.id.shop_search);
        // Passing false only sets the query text, which filters the list without submitting the
        // search.
        search.setQuery("نان", false);
        waitFor(() -> list.getCount() == 1);
        search.setQuery("", false);
        waitFor(() -> list.getCount() == 3);
        assertEquals("103 101 102", sorted(a, R.id.sort_maxPrice));
        assertEquals("102 101 103", sorted(a, R.id.sort_minPrice));
        assertEquals("101 102 103", sorted(a, R.id.sort_maxDiscount));
        assertEquals("103 102 101", sorted(a, R.id.sort_recent));
        assertEquals("101 102 103", sorted(a, R.id.sort_default));
        a.findViewById(R.id.mnu_shop_bookmark).performClick();
        assertTrue(DbHelper.isInBookmarks(BusinessPageTest.org(12)));
        // One unit of the first row's product goes into the basket here.
        row(list, 0).findViewById(R.id.product_add).performClick();
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.product_add).getVisibility());
        // Clicking position 1 (with id 1) opens the product sheet; executing the pending
        // transactions commits it so it can be found by its "product" tag.
        list.performItemClick(row(list, 1), 1, 1);
        a.getSupportFragmentManager().executePendingTransactions();
        DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("product");
        View v = sheet.getView();
        for (int i = 0; i < 5; i++)
            v.findViewById(R.id.product_detail_increase).performClick();
        assertEquals("۴", ((TextView) v.findViewById(R.id.product_detail_count)).getText().toString());
        v.findViewById(R.id.product_detail_add).performClick();
        waitFor(() -> !sheet.isAdded());
        // One unit comes from the list row and four from the sheet, so the cart badge shows ۵. The
        // basket holds two distinct products.
        assertEquals(2, BasketHelper.getBasketSize());
        assertEquals("۵", ((TextView) a.findViewById(R.id.shop_cartCount)).getText().toString());
        Intent posts = BusinessPageTest.clicked(a, R.id.mnu_shop_notify);
        assertEquals(AllPostsActivity.class.getName(), posts.getComponent().getClassName());
        // The posts intent carries the organization under the OrganizationModel class name as its
        // key, while the cart intent at the end uses "org".
        assertEquals(12, orgOf(posts, OrganizationModel.class.getName()));
        Intent cart = BusinessPageTest.clicked(a, R.id.shop_fab);
        assertEquals(ConfirmOrderActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals(12, orgOf(cart, "org"));
    }

    /** A shop started without its "org" extra closes. */
    @Test
    public void shopWithoutOrgCloses() {
        // Built without any intent and only created, the activity has no "org" extra to read.
        assertTrue(Robolectric.buildActivity(ShoppingInfoActivity.class).create().get().isFinishing());
    }

    /** Recreating the shop, as a rotation does, brings back the open product sheet with its product. */
    @Test
    public void productSheetSurvivesRecreation() {
        signIn();
        // The controller is kept so the same activity can be recreated and reached afterwards
        // through c.get().
        ActivityController<ShoppingInfoActivity> c = Robolectric.buildActivity(ShoppingInfoActivity.class,
                new Intent(app(), ShoppingInfoActivity.class).putExtra("org", BusinessPageTest.org(12))).setup();
        ListView list = c.get().findViewById(R.id.shop_dgvProducts);
        list.performItemClick(row(list, 1), 1, 1);
        // The product title is read before recreation, so it can later be compared with what the
        // restored sheet shows.
        String title = ((ProductModel) list.getItemAtPosition(1)).getTitle();
        c.get().getSupportFragmentManager().executePendingTransactions();
        // Recreation saves and restores the instance state, and the restored fragment manager is
        // expected to bring back the sheet under the same tag.
        c.recreate();
        DialogFragment sheet = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("product");
        assertEquals(title, ((TextView) sheet.getView().findViewById(R.id.product_detail_name)).getText().toString());
    }

    /** Guards the product filter reset with no text (a null constraint): every product shows again. */
    @Test
    public void filterResetWithNoTextShowsEveryProduct() {
        ShoppingInfoActivity a = shop();
        ListView list = a.findViewById(R.id.shop_dgvProducts);
        waitFor(() -> list.getCount() == 3);
        ((SearchView) a.findViewById(R.id.shop_search)).setQuery("نان", false);
        waitFor(() -> list.getCount() == 1);
        ((Filterable) list.getAdapter()).getFilter().filter(null);
        waitFor(() -> list.getCount() == 3);
    }
}
