/*
 * Robolectric tests of ordering: picking products in ShoppingInfoActivity, then the step fragments
 * of ConfirmOrderActivity (basket, address, shipping, invoice and payment), plus
 * AddAddressActivity for adding, editing, deleting and locating addresses. shop builds the shop
 * screen for the first stored business and adds products by row. It then hands the started intent
 * to a new ConfirmOrderActivity. The other helpers find a step's fragment view, pick rows in
 * picker dialogs, press buttons and read text. Every test reads or changes the shared Servers.db
 * JSON store, and several check what the screens sent by reading that store afterwards.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.location.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.*;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import ir.zallenix.haminja.activities.*;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.fragments.*;
import ir.zallenix.haminja.models.org.OrganizationModel;
import stubs.Servers;

public class CheckoutTest extends AppTestBase {
    /**
     * Adds one unit per listed row, so a repeated index adds that product again: shop(0, 0, 1)
     * gives two units of row 0 and one of row 1. The clicks wait until three rows are shown, and
     * the floating button's started intent is consumed to build the order screen.
     */
    private static ConfirmOrderActivity shop(int... rows) {
        OrganizationModel org = new Gson().fromJson(Servers.db.getAsJsonArray("orgs").get(0), OrganizationModel.class);
        ShoppingInfoActivity shop = Robolectric.buildActivity(ShoppingInfoActivity.class,
                new Intent(app(), ShoppingInfoActivity.class).putExtra("org", org)).setup().get();
        ListView products = shop.findViewById(R.id.shop_dgvProducts);
        waitFor(() -> products.getChildCount() == 3);
        for (int row : rows)
            products.getChildAt(row).findViewById(R.id.product_add).performClick();
        shop.findViewById(R.id.shop_fab).performClick();
        return Robolectric.buildActivity(ConfirmOrderActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the view of the first attached fragment of the given class, and throws an
     * AssertionError carrying the class instead of returning null when none matches.
     */
    private static View page(FragmentActivity a, Class<? extends Fragment> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f)) return f.getView();
        throw new AssertionError(c);
    }

    /**
     * The picker fragment is found by its tag ("state" or "city" here), and its row is clicked as
     * a visible child, so that row must already be laid out.
     */
    private static void pick(FragmentActivity a, String picker, int row) {
        ListView rows = a.getSupportFragmentManager().findFragmentByTag(picker).getView().findViewById(R.id.list_data);
        rows.performItemClick(rows.getChildAt(row), row, row);
    }

    private static ListView list(View page, int id) {
        return page.findViewById(id);
    }

    private static void next(View page) {
        page.findViewById(R.id.order_next).performClick();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Formats the number with the app's locale and digit grouping, so expected strings use the
     * same digits and separators as the screens show.
     */
    private static String toman(int n) {
        return String.format(HaminjaApplication.appLocale, "%,d تومان", n);
    }

    /**
     * Confirms the delete dialog's positive button for the top row, then idles the looper so the
     * list update is applied before rows are read.
     */
    private static void deleteFirst(ListView rows) {
        rows.getChildAt(0).findViewById(R.id.address_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(ListView rows, int row) {
        return ((CompoundButton) rows.getChildAt(row).findViewById(R.id.address_check)).isChecked();
    }

    /** The five steps order the basket online at the server's price; the basket is cleared on return from the gateway. */
    @Test
    public void checkoutPaysOnlineAndClearsBasketOnReturn() {
        signIn();
        // Two units of product row 0 and one of row 1 make two basket lines totalling 32000.
        ConfirmOrderActivity a = shop(0, 0, 1);
        View basket = page(a, OrderFragmentBasket.class);
        assertEquals(2, list(basket, R.id.basket_lstItems).getCount());
        assertEquals("جمع کل: " + toman(32000), text(basket, R.id.basket_totalPrice));
        next(basket);

        // One address is stored at the start; the second is added through the form.
        View address = page(a, OrderFragmentSelectAddress.class);
        ListView addresses = list(address, R.id.address_lstAddress);
        waitFor(() -> addresses.getChildCount() == 1);
        address.findViewById(R.id.address_add).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class, add).setup().get();
        TextView city = form.findViewById(R.id.add_address_city);
        // The form fills in the city text after it starts; the state picker is opened only once
        // that text has appeared.
        waitFor(() -> city.getText().length() > 0);
        form.findViewById(R.id.add_address_state).performClick();
        // Picking state row 1 changes the shown city, which is checked by name.
        pick(form, "state", 1);
        waitFor(() -> city.getText().toString().equals("بجنورد"));
        form.findViewById(R.id.address_add_location_current).performClick();
        // The permission grant is fed back with the request code Robolectric recorded, and any
        // activities started so far are cleared.
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(form).clearNextStartedActivities();
        // The GPS fix carries the current time and is pushed through the shadow location manager;
        // idling the looper delivers it, and the form stores it as "lat,lng", checked below as
        // 37.47,57.33.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.47);
        here.setLongitude(57.33);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        type(form, R.id.add_address_title, "محل کار");
        type(form, R.id.add_address_detail, "بجنورد، میدان شهدا");
        form.findViewById(R.id.add_address_save).performClick();
        waitFor(form::isFinishing);
        // The new address is the second stored entry, with the cityId of the city picked through
        // the state list.
        JsonObject stored = Servers.db.getAsJsonArray("addresses").get(1).getAsJsonObject();
        assertEquals(301, stored.get("cityId").getAsInt());
        assertEquals("37.47,57.33", stored.get("location").getAsString());
        // The form's result is returned to the order screen by hand before the new row at index 1
        // is selected.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        addresses.performItemClick(addresses.getChildAt(1), 1, 1);
        next(address);
        View shipping = page(a, OrderFragmentShipping.class), invoice = page(a, OrderFragmentInvoice.class), payment = page(a, OrderFragmentPayment.class);
        waitFor(() -> list(shipping, R.id.shipping_lstMethods).getChildCount() == 2);
        next(shipping);
        // The invoice shows 39880, not the 32000 basket total, so the wait passes only once the
        // server's amount is displayed.
        waitFor(() -> text(invoice, R.id.invoice_bill_amount).equals(toman(39880)));
        next(invoice);
        waitFor(() -> list(payment, R.id.payment_lstMethods).getChildCount() == 2);
        next(payment);
        // Paying starts a view intent. The order created on the server is the second "orders"
        // entry: its token ends the gateway URL and its status is 1.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent gate = shadowOf(a).getNextStartedActivity();
        JsonObject order = Servers.db.getAsJsonArray("orders").get(1).getAsJsonObject();
        assertEquals(Intent.ACTION_VIEW, gate.getAction());
        assertTrue(gate.getDataString().endsWith(order.get("token").getAsString()));
        assertEquals(1, order.get("status").getAsInt());
        assertEquals("محل کار", order.getAsJsonObject("user_address").get("title").getAsString());

        // A RESULT_OK return from the gateway empties the basket and starts MainActivity.
        shadowOf(a).receiveResult(gate, Activity.RESULT_OK, null);
        assertEquals(0, BasketHelper.getBasketSize());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Editing an address sends the city picked in edit mode and updates its row; delete removes it on the server. */
    @Test
    public void addressIsEditedAndDeleted() {
        signIn();
        ConfirmOrderActivity a = shop(1);
        next(page(a, OrderFragmentBasket.class));
        ListView rows = list(page(a, OrderFragmentSelectAddress.class), R.id.address_lstAddress);
        waitFor(() -> rows.getChildCount() == 1);
        // The edit button starts the form with the stored address; after city row 1 and a new
        // title are picked, the first stored address must carry cityId 130 and that title.
        rows.getChildAt(0).findViewById(R.id.address_edit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class, edit).setup().get();
        waitFor(() -> text(form.getWindow().getDecorView(), R.id.add_address_city).length() > 0);
        form.findViewById(R.id.add_address_city).performClick();
        pick(form, "city", 1);
        type(form, R.id.add_address_title, "خانه جدید");
        form.findViewById(R.id.add_address_save).performClick();
        waitFor(form::isFinishing);
        JsonObject stored = Servers.db.getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals(130, stored.get("cityId").getAsInt());
        assertEquals("خانه جدید", stored.get("title").getAsString());
        // Feeding back the result and idling the looper is what refreshes the first row's title.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("خانه جدید", text(rows.getChildAt(0), R.id.address_title));
        // Confirming the delete removes the only stored address, so the server array becomes
        // empty.
        rows.getChildAt(0).findViewById(R.id.address_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Servers.db.getAsJsonArray("addresses").size() == 0);
    }

    /** The address form: a return from settings with GPS still off leaves the form, leaving it stops locating, and a save lost to the network says so and resets the button. */
    @Test
    public void addressFormLocatingAndFailedSave() {
        signIn();
        // GPS is turned off before the form is built, so the permission grant leads to the
        // location settings screen.
        ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<AddAddressActivity> controller = Robolectric.buildActivity(AddAddressActivity.class).setup();
        AddAddressActivity form = controller.get();
        // The same code, 3000, is passed for the permission result and for both returns from
        // settings.
        form.onRequestPermissionsResult(3000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());
        // Returning with GPS still off starts nothing; after GPS is turned on, the same return
        // registers a GPS location request.
        shadowOf(form).callOnActivityResult(3000, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(form).getNextStartedActivity());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(form).callOnActivityResult(3000, Activity.RESULT_CANCELED, null);
        assertFalse(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // With the stub server stopped, a save must show the connection-error toast, set the
        // button's progress back to 0 and keep the form open.
        Servers.stop();
        type(form, R.id.add_address_title, "خانه");
        form.findViewById(R.id.add_address_save).performClick();
        waitFor(() -> "خطا در ارتباط با سرور".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ActionProcessButton) form.findViewById(R.id.add_address_save)).getProgress());
        assertFalse(form.isFinishing());
        // Destroying the activity must remove the GPS request registered above.
        controller.destroy();
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** An empty basket cannot go on to the address step. */
    @Test
    public void emptyBasketCannotGoOn() {
        signIn();
        // Built with no basket contents, so Next stays on step 0 and shows the empty-basket toast.
        ConfirmOrderActivity a = Robolectric.buildActivity(ConfirmOrderActivity.class).setup().get();
        next(page(a, OrderFragmentBasket.class));
        assertEquals(0, a.stepper.getCurrentItem());
        assertEquals("سبد خرید شما خالی است", ShadowToast.getTextOfLatestToast());
    }

    /** A shipping method whose minimum is above the basket total is refused; the total follows the basket and meeting the minimum goes on. */
    @Test
    public void minimumOrderFollowsBasketTotal() {
        signIn();
        // One unit of product row 1 gives 5000. Shipping method 5 is refused at that total and
        // accepted at 10000 below.
        ConfirmOrderActivity a = shop(1);
        View basket = page(a, OrderFragmentBasket.class), shipping = page(a, OrderFragmentShipping.class);
        assertEquals("جمع کل: " + toman(5000), text(basket, R.id.basket_totalPrice));
        next(basket);
        View address = page(a, OrderFragmentSelectAddress.class);
        // The address step's Next button turns on only after its addresses load, so the test waits
        // for it.
        waitFor(() -> address.findViewById(R.id.order_next).isEnabled());
        next(address);
        waitFor(() -> list(shipping, R.id.shipping_lstMethods).getChildCount() == 2);
        // At 5000 the stepper stays at index 2 and no shipping method is set.
        next(shipping);
        assertEquals(2, a.stepper.getCurrentItem());
        assertNull(a.shippingMethod);
        // Two back presses return to the basket step; the increase button then doubles the single
        // line to 10000.
        a.onBackPressed();
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        list(basket, R.id.basket_lstItems).getChildAt(0).findViewById(R.id.basket_increase).performClick();
        assertEquals("جمع کل: " + toman(10000), text(basket, R.id.basket_totalPrice));
        // With 10000, the same path reaches index 3 and keeps method 5.
        next(basket);
        next(address);
        next(shipping);
        assertEquals(3, a.stepper.getCurrentItem());
        assertEquals(5, a.shippingMethod.getId());
    }

    /** Recreating the address form with its state list open, as a rotation does, closes the list; a new one still picks. */
    @Test
    public void stateListSurvivesRecreation() {
        signIn();
        // The controller is kept so the activity can be recreated while the state picker is open,
        // before any pick.
        ActivityController<AddAddressActivity> c = Robolectric.buildActivity(AddAddressActivity.class).setup();
        TextView city = c.get().findViewById(R.id.add_address_city);
        waitFor(() -> city.getText().length() > 0);
        c.get().findViewById(R.id.add_address_state).performClick();
        c.recreate();
        AddAddressActivity form = c.get();
        // Pending fragment transactions are run so that a restored picker would already be
        // attached; none may have the tag "state".
        form.getSupportFragmentManager().executePendingTransactions();
        assertNull(form.getSupportFragmentManager().findFragmentByTag("state"));
        TextView recreated = form.findViewById(R.id.add_address_city);
        // The recreated form loads its city again, and a new picker still changes it.
        waitFor(() -> recreated.getText().length() > 0);
        form.findViewById(R.id.add_address_state).performClick();
        pick(form, "state", 1);
        waitFor(() -> recreated.getText().toString().equals("بجنورد"));
    }

    /** The check mark stays on its address when a row above it is deleted; a deleted checked address is not taken on. */
    @Test
    public void checkMarkStaysWithItsAddressOnDelete() {
        // Adds addresses 4 and 5 as copies of the first stored one, giving three rows.
        for (int id = 4; id <= 5; id++) {
            JsonObject other = Servers.db.getAsJsonArray("addresses").get(0).getAsJsonObject().deepCopy();
            other.addProperty("id", id);
            other.addProperty("title", "آدرس " + id);
            Servers.db.getAsJsonArray("addresses").add(other);
        }
        signIn();
        ConfirmOrderActivity a = shop(1);
        next(page(a, OrderFragmentBasket.class));
        View address = page(a, OrderFragmentSelectAddress.class);
        ListView rows = list(address, R.id.address_lstAddress);
        waitFor(() -> rows.getChildCount() == 3);
        // Row 1 (address 4) is checked, then the top row is deleted; the check mark must follow
        // address 4 to row 0 rather than stay at index 1.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        deleteFirst(rows);
        assertEquals("آدرس 4", text(rows.getChildAt(0), R.id.address_title));
        assertTrue(checked(rows, 0));
        assertFalse(checked(rows, 1));
        // Deleting address 4 itself clears the only check, so Next stays on step 1 and shows the
        // address-required toast.
        deleteFirst(rows);
        assertFalse(checked(rows, 0));
        next(address);
        assertEquals(1, a.stepper.getCurrentItem());
        assertEquals("انتخاب آدرس الزامی است", ShadowToast.getTextOfLatestToast());
    }
}
