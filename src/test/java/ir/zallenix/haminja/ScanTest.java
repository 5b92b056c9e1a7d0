/*
 * Checks how the scanner routes its input. A link to a business that the stub server knows opens
 * that business's profile or shop page, any other input sends the app to the main activity and the
 * scanner finishes, and an unknown id shows a toast while scanning goes on. Input comes either
 * from a deep-link intent at launch or from a blank launch followed by a direct handleResult call.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ir.zallenix.haminja.activities.*;
import ir.zallenix.haminja.models.org.OrganizationModel;

public class ScanTest extends AppTestBase {
    /**
     * LINK takes the business id through %d. HOME is what went() returns when the main activity
     * opened and the scanner finished.
     */
    static final String LINK = "https://app.sample-org.example/#/org/%d/info", HOME = MainActivity.class.getName() + " finished";

    static BarcodeScannerActivity scan(Intent start, String text) {
        // With no start intent, the scanner is launched plainly and text is fed as a scan; a null
        // text becomes a null Result. With a start intent, its data is the input and nothing is
        // fed.
        BarcodeScannerActivity a = Robolectric.buildActivity(BarcodeScannerActivity.class, start == null ? new Intent(app(), BarcodeScannerActivity.class) : start).setup().get();
        if (start == null)
            a.handleResult(text == null ? null : new Result(text, null, null, null));
        return a;
    }

    static Intent opened(BarcodeScannerActivity a) {
        // The one-element array lets the lambda keep the intent. Intents without an explicit
        // component are skipped until one that has a component arrives.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    static String went(String text) {
        BarcodeScannerActivity a = scan(null, text);
        // Joins the destination with the finishing state, so one string comparison checks both.
        return opened(a).getComponent().getClassName() + (a.isFinishing() ? " finished" : "");
    }

    /** A scanned business link loads the business and opens its page. */
    @Test
    public void scannedLinkOpensBusinessPage() {
        signIn();
        BarcodeScannerActivity a = scan(null, String.format(LINK, 13));
        Intent page = opened(a);
        assertEquals(OrgProfileActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("کافه نارنج", ((OrganizationModel) page.getSerializableExtra("org")).getName());
        assertTrue(a.isFinishing());
    }

    /** The same link opened from outside reaches the scanner through the manifest and opens the shop. */
    @Test
    public void deepLinkOpensShop() {
        signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(LINK, 12))).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app().getPackageName());
        // Resolving the link against the package manager proves the manifest's filter routes it to
        // the scanner.
        assertEquals(BarcodeScannerActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Intent shop = opened(scan(link, null));
        assertEquals(ShoppingInfoActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(12, ((OrganizationModel) shop.getSerializableExtra("org")).getId());
    }

    /** The link pattern: other text, a wrong scheme, path or missing id go home; an unknown business is reported and scanning goes on. */
    @Test
    public void linkPattern() {
        signIn();
        assertEquals(HOME, went("سلام دنیا"));
        assertEquals(HOME, went("http://app.sample-org.example/#/org/13/info"));
        assertEquals(HOME, went("https://app.sample-org.example/#/org/13/edit"));
        assertEquals(HOME, went("https://app.sample-org.example/#/org//info"));
        assertEquals(HOME, went(null));
        // Id 99 is unknown to the stub, so the scanner shows a toast and keeps running.
        BarcodeScannerActivity a = scan(null, String.format(LINK, 99));
        waitFor(() -> "اطلاعات مورد نظر یافت نشد".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // The link is preceded by other text here and is still found and opened.
        a.handleResult(new Result("کارت: " + String.format(LINK, 14), null, null, null));
        assertEquals(OrgProfileActivity.class.getName(), opened(a).getComponent().getClassName());
    }
}
