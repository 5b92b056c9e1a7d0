/*
 * Checks BasketHelper's basket rules against seed data from the stub servers: only one shop per
 * basket, a stock cap on repeated adds, and the shop screen's badge count. Each test opens the
 * shop screen through ShopTest.shop and builds organizations and products from Servers.db.
 * AppTestBase empties the basket before each test, so counts start at zero. clickLatest presses a
 * button on the newest dialog and drains the main looper, so the button's handler has run before
 * the asserts.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import ir.zallenix.haminja.activities.ConfirmOrderActivity;
import ir.zallenix.haminja.activities.ShoppingInfoActivity;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.models.org.OrganizationModel;
import ir.zallenix.haminja.models.product.ProductModel;
import stubs.Servers;

public class BasketHelperTest extends AppTestBase {
    /**
     * Seed products are stored in id order from 101, so id 101 is index 0 and id 102 is index 1.
     */
    static ProductModel product(int id) {
        return new Gson().fromJson(Servers.db.getAsJsonArray("products").get(id - 101), ProductModel.class);
    }

    /**
     * Returns the dialog so the caller can still read its text after the click.
     */
    static AlertDialog clickLatest(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** A product of another business is refused with a dialog that goes to checkout or empties the basket. */
    @Test
    public void oneShopPerBasket() {
        ShoppingInfoActivity a = ShopTest.shop();
        OrganizationModel sabz = BusinessPageTest.org(12);
        OrganizationModel naranj = BusinessPageTest.org(13);
        boolean[] cleared = {false};
        Callable<Void> onClear = () -> {
            cleared[0] = true;
            return null;
        };
        // The first add to an empty basket succeeds and ties the basket to shop 12.
        assertTrue(BasketHelper.AddProduct(a, sabz, product(101), 1, false, onClear));
        // A product from shop 13 is refused with a dialog, and nothing is added.
        assertFalse(BasketHelper.AddProduct(a, naranj, product(102), 1, false, onClear));
        // The neutral button opens checkout and keeps the basket as it is, which the next three
        // asserts check.
        AlertDialog d = clickLatest(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("فروشگاه سبز"));
        assertEquals(ConfirmOrderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, BasketHelper.getBasketSize());
        // A second refusal shows a new dialog; its positive button empties the basket and runs
        // onClear.
        assertFalse(BasketHelper.AddProduct(a, naranj, product(102), 1, false, onClear));
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertTrue(cleared[0]);
        assertNull(BasketHelper.getBasketOrganization());
    }

    /** Adding more of a product already in the basket may bring its count up to the stock, not past it. */
    @Test
    public void stockLimit() {
        ShoppingInfoActivity a = ShopTest.shop();
        OrganizationModel sabz = BusinessPageTest.org(12);
        // setStock returns the product, so the cap of 5 is set inline.
        ProductModel bread = product(102).setStock(5);
        assertTrue(BasketHelper.AddProduct(a, sabz, bread, 3, false, null));
        // 3 + 2 reaches the stock of 5 exactly, which is still allowed.
        assertTrue(BasketHelper.AddProduct(a, sabz, bread, 2, false, null));
        assertEquals(5, BasketHelper.getItemCount(bread));
        // 5 + 1 would pass the stock, so the add is refused and the count stays 5.
        assertFalse(BasketHelper.AddProduct(a, sabz, bread, 1, false, null));
        assertEquals(5, BasketHelper.getItemCount(bread));
        assertEquals(0, BasketHelper.getItemCount(product(101)));
    }

    /** The shop's badge sums the lines, shows "+" above 99 and hides at zero. */
    @Test
    public void counts() {
        ShoppingInfoActivity a = ShopTest.shop();
        OrganizationModel sabz = BusinessPageTest.org(12);
        TextView badge = a.findViewById(R.id.shop_cartCount);
        BasketHelper.AddProduct(a, sabz, product(101), 2, false, null);
        // Stock 200 makes room for 100; the counts sum to 2 + 100 = 102, above 99.
        BasketHelper.AddProduct(a, sabz, product(102).setStock(200), 100, false, null);
        a.updateBasketCount();
        // The badge shows 102 in the app's digits with a leading "+".
        assertEquals("+۱۰۲", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Emptying the basket brings the sum to zero, which hides the badge.
        BasketHelper.clearBasket();
        a.updateBasketCount();
        assertEquals(View.GONE, badge.getVisibility());
    }
}
