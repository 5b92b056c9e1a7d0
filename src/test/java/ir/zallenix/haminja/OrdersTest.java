/*
 * Checks the order pages: the history list opens a chosen order's detail, and its status button's
 * comment dialog accepts or rejects the order on the stub server. delivered prepares a second
 * order, signs in and opens the detail from the history list. comment opens the dialog with the
 * text filled in, and the caller presses accept (positive) or reject (neutral). Results are read
 * back from the stub's live orders array and from the state and progress of the
 * ActionProcessButton.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import ir.zallenix.haminja.activities.*;
import ir.zallenix.haminja.core.HaminjaApplication;
import stubs.Servers;

public class OrdersTest extends AppTestBase {
    /**
     * Appends a copy of order 0 with id 2 and status 2, so the history list shows two rows. The
     * detail is built from the intent that the click on row 1 started.
     */
    private static OrderDetailActivity delivered() {
        JsonObject second = Servers.db.getAsJsonArray("orders").get(0).getAsJsonObject().deepCopy();
        second.addProperty("id", 2);
        second.addProperty("status", 2);
        Servers.db.getAsJsonArray("orders").add(second);
        signIn();
        OrdersHistoryActivity history = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();
        ListView orders = history.findViewById(R.id.orders_lstOrder);
        waitFor(() -> orders.getChildCount() == 2);
        // Formats the count with the app's own locale so that the digits match the title's, with
        // "(2)" expected at the end.
        assertTrue(history.getSupportActionBar().getTitle().toString().endsWith(String.format(HaminjaApplication.appLocale, "(%d)", 2)));
        orders.performItemClick(orders.getChildAt(1), 1, 1);
        return Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the dialog without pressing anything, so that each test can choose between the
     * positive and neutral buttons or retype the text.
     */
    private static AlertDialog comment(OrderDetailActivity detail, String text) {
        detail.findViewById(R.id.order_change_status).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.comment_text)).setText(text);
        return dialog;
    }

    /**
     * Returns the live stub row for the first order, so each read shows the latest change made
     * through the server.
     */
    private static JsonObject order1() {
        return Servers.db.getAsJsonArray("orders").get(0).getAsJsonObject();
    }

    /** History opens a delivered order's detail with its items, totals and comments, and accepting it keeps the comment. */
    @Test
    public void deliveredOrderIsAccepted() {
        OrderDetailActivity detail = delivered();
        assertEquals(2, ((ListView) detail.findViewById(R.id.invoice_lstItems)).getCount());
        // 39880 is formatted with grouping separators in the app's locale and followed by the
        // currency word, the same way the bill field shows it.
        assertEquals(String.format(HaminjaApplication.appLocale, "%,d تومان", 39880),
                ((TextView) detail.findViewById(R.id.invoice_bill_amount)).getText().toString());
        ListView comments = detail.findViewById(R.id.invoice_lstComments);
        // Waits for all three comments to load. The comment sent below then becomes the third
        // entry in the order's comments.
        waitFor(() -> comments.getCount() == 3);
        comment(detail, "همه چیز سالم رسید").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !detail.findViewById(R.id.order_change_status).isEnabled());
        // After acceptance the order's status is 5, and the button is left disabled at progress
        // 100.
        assertEquals(5, order1().get("status").getAsInt());
        assertEquals(100, ((ActionProcessButton) detail.findViewById(R.id.order_change_status)).getProgress());
        assertEquals("همه چیز سالم رسید", order1().getAsJsonArray("comments").get(2).getAsJsonObject().get("comment").getAsString());
    }

    /** A comment under five letters keeps the dialog open and sends nothing; reject with a real comment returns the order. */
    @Test
    public void shortCommentIsRefusedAndRejectReturns() {
        OrderDetailActivity detail = delivered();
        // Two letters are under the five-letter minimum, so pressing reject shows the toast and
        // keeps the dialog open.
        AlertDialog dialog = comment(detail, "بد");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("لطفا نظر خود را وارد کنید (حداقل 5 حرف)", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.comment_text)).setText("بسته آسیب دیده بود");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A rejection with a long enough comment sets the status to 6 and closes the dialog.
        waitFor(() -> order1().get("status").getAsInt() == 6);
        assertFalse(dialog.isShowing());
    }

    /** A status change the server refuses, or one lost to the network, tells the user and leaves the button ready. */
    @Test
    public void failedStatusChangeLeavesButtonReady() {
        OrderDetailActivity detail = delivered();
        ActionProcessButton button = detail.findViewById(R.id.order_change_status);
        // Setting status 5 on the stub first makes the server refuse the change. The app shows the
        // server's message and resets the button to enabled at progress 0.
        order1().addProperty("status", 5);
        comment(detail, "همه چیز سالم رسید").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "وضعیت این سفارش قابل تغییر نیست".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isEnabled());
        assertEquals(0, button.getProgress());
        // With the servers stopped, the same action ends in the network-error toast, and the
        // button is reset in the same way.
        Servers.stop();
        comment(detail, "همه چیز سالم رسید").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "خطا در ارتباط با سرور".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isEnabled());
        assertEquals(0, button.getProgress());
    }
}
