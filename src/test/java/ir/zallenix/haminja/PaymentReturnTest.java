/*
 * Checks how the payment screen handles the gateway's return URL and parses a URL's query. pay
 * opens the screen with a gateway token, and redirect feeds a URL to the web view's client, runs
 * the main looper and returns the latest alert dialog. The query's message, orgId and orderId
 * choose between a dialog that opens a business page, one that opens the orders and clears the
 * basket, and one that only closes. The static getUrlParameters is tested directly.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import ir.zallenix.haminja.activities.*;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.order.BasketModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

public class PaymentReturnTest extends AppTestBase {
    /**
     * The return address that the tests add a message value and, when needed, an orgId or orderId
     * to.
     */
    static final String BACK = "https://pay.return.example/callback?message=";

    /**
     * Signs in first and passes "t-1" as the gateway token. Without that extra the screen closes,
     * as missingTokenCloses checks.
     */
    static PaymentActivity pay() {
        signIn();
        return Robolectric.buildActivity(PaymentActivity.class, new Intent(app(), PaymentActivity.class).putExtra("token", "t-1")).setup().get();
    }

    /**
     * Idles the main looper so that work posted from onPageStarted runs first. The dialog returned
     * may be the screen's progress dialog, which is also an AlertDialog.
     */
    static AlertDialog redirect(PaymentActivity a, String url) {
        WebView web = a.findViewById(R.id.web_webView);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so that whatever the button posts runs before the caller's asserts.
     */
    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gateway's return with an orgId shows its message and opens the paid business card. */
    @Test
    public void returnOpensBusiness() {
        PaymentActivity a = pay();
        // The percent-encoded message uses '+' for a space and must appear decoded in the dialog,
        // with the web view hidden.
        AlertDialog d = redirect(a, BACK + "%D9%BE%D8%B1%D8%AF%D8%A7%D8%AE%D8%AA+%D9%85%D9%88%D9%81%D9%82&orgId=13");
        assertEquals("پرداخت موفق", shadowOf(d).getMessage().toString());
        assertEquals(View.GONE, a.findViewById(R.id.web_webView).getVisibility());
        click(d, AlertDialog.BUTTON_POSITIVE);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found while waiting.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(OrgProfileActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(13, ((OrganizationModel) next[0].getSerializableExtra("org")).getId());
        assertTrue(a.isFinishing());
    }

    /** An orderId return clears the basket and opens the orders; a bare message only closes; no message shows nothing. */
    @Test
    public void returnBranches() {
        // Puts an item in the shared basket so that the orderId branch can be seen clearing it.
        HaminjaApplication.userBasket.add(new BasketModel().setCount(1));
        PaymentActivity a = pay();
        click(redirect(a, BACK + "ok&orderId=7"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(OrdersHistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(HaminjaApplication.userBasket.isEmpty());
        PaymentActivity b = pay();
        click(redirect(b, BACK + "ok"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
        PaymentActivity c = pay();
        // A return with no message leaves the progress dialog as the latest dialog, so no message
        // dialog appears and the web view stays visible.
        assertTrue(redirect(c, "https://pay.return.example/callback?status=2") instanceof ProgressDialog);
        assertEquals(View.VISIBLE, c.findViewById(R.id.web_webView).getVisibility());
    }

    /** The payment page without a gateway token closes. */
    @Test
    public void missingTokenCloses() {
        // Only create is run, and with no extras the screen finishes.
        assertTrue(Robolectric.buildActivity(PaymentActivity.class).create().get().isFinishing());
    }

    /** getUrlParameters decodes keys and values, keeps repeats in order and gives an empty map without a query. */
    @Test
    public void urlParameters() {
        // The query repeats 'a', encodes both a space as '+' and '!' as %21, and ends with a key
        // 'e' that has no '='. That key maps to a single empty string.
        Map<String, List<String>> p = PaymentActivity.getUrlParameters("https://x.example/r?a=1&a=2&m=%D8%B3%D9%84%D8%A7%D9%85+%21&e");
        assertEquals(List.of("1", "2"), p.get("a"));
        assertEquals(List.of("سلام !"), p.get("m"));
        assertEquals(List.of(""), p.get("e"));
        assertTrue(PaymentActivity.getUrlParameters("https://x.example/r").isEmpty());
        // Both a URL with no query and a null URL give an empty map rather than failing.
        assertTrue(PaymentActivity.getUrlParameters(null).isEmpty());
    }
}
