/*
 * Covers PhotoViewerActivity and the ENTER action of WebViewActivity through Robolectric shadows,
 * with no real rendering. The photo viewer loads an image from the stub file server named by its
 * "url" extra. The web page test reads ShadowWebView's last loaded URL, calls the client's
 * onPageFinished itself, and fills the shadow's history so back presses can be counted.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alexvasilkov.gestures.views.GestureImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import ir.zallenix.haminja.activities.PhotoViewerActivity;
import ir.zallenix.haminja.activities.WebViewActivity;
import ir.zallenix.haminja.core.Constants;
import stubs.Servers;

public class WebPagesTest extends AppTestBase {
    /** The "url" extra's full-size image (thumbnail marker dropped) is shown, zoomable, and the spinner goes. */
    @Test
    public void photoViewerShowsZoomableImage() {
        Intent intent = new Intent(app(), PhotoViewerActivity.class).putExtra("url", Servers.base + "files/200x200milk.png");
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        GestureImageView photo = viewer.findViewById(R.id.single_photo_viewer);
        // The spinner also goes on a failed load, so the drawable check below is what shows that
        // the image arrived.
        waitFor(() -> viewer.findViewById(R.id.progressBarLoadImage).getVisibility() == View.GONE);
        assertNotNull(photo.getDrawable());
        assertTrue(photo.getController().getSettings().isZoomEnabled());
        assertFalse(viewer.isFinishing());
    }

    /** Without the "url" extra the viewer closes. */
    @Test
    public void photoViewerWithoutUrlCloses() {
        assertTrue(Robolectric.buildActivity(PhotoViewerActivity.class).setup().get().isFinishing());
    }

    /** ENTER loads the business's page, strips its footer and back button after each load, and back walks the page history. */
    @Test
    public void businessPageLoadsStripsAndGoesBack() {
        // ENTER with orgId 13 is expected to load that business's info page.
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra(Constants.EXTRA_WebViewAction, "ENTER").putExtra("orgId", 13);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.login_webView);
        ShadowWebView shadow = shadowOf(web);
        String info = "https://app.sample-company.example/#/org/13/info";
        assertEquals(info, shadow.getLastLoadedUrl());
        // Robolectric does not run WebViewClient callbacks by itself, so the test calls
        // onPageFinished to trigger the script that strips the footer and back button.
        shadow.getWebViewClient().onPageFinished(web, info);
        // The stripping script is loaded as a javascript: URL naming both element ids in one
        // array.
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadow.getLastLoadedUrl().contains("['appFooter','backButton']"));
        // Two history entries let the first back press go back one page inside the web view.
        shadow.pushEntryToHistory(info);
        shadow.pushEntryToHistory(info.replace("info", "posts"));
        // The first back goes back once and keeps the screen open. The second finds no page to go
        // back to, so the go-back count stays at 1 and the activity finishes.
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    /** ENTER without the "orgId" extra closes the screen without loading a page. */
    @Test
    public void businessPageWithoutOrgIdCloses() {
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra(Constants.EXTRA_WebViewAction, "ENTER");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertTrue(page.isFinishing());
        // A null last URL shows that the screen closed before any page was loaded.
        assertNull(shadowOf((WebView) page.findViewById(R.id.login_webView)).getLastLoadedUrl());
    }
}
