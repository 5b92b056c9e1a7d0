/*
 * Drives the sign-in web page under Robolectric by handing page-start URLs straight to the
 * WebView's client, then checks where the screen goes next, which tokens land in preferences and
 * in HaminjaApplication.marketToken, and what activity is started. loginScreen builds the screen
 * with the LOGIN action, and redirect plays one navigation into it. The tests rely on the stub
 * servers in stubs.Servers, and one test stops and restarts them to make the market login fail and
 * then succeed.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.activities.WebViewActivity;
import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.HaminjaApplication;
import stubs.Servers;

public class LoginTest extends AppTestBase {
    /**
     * Runs the activity through setup so that the web view and its client exist before redirect is
     * called. The "LOGIN" action extra picks the sign-in branch.
     */
    private static WebViewActivity loginScreen() {
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra(Constants.EXTRA_WebViewAction, "LOGIN");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Calling onPageStarted on the client the activity installed runs its URL handling as if the
     * page had navigated, with nothing loaded in the web view.
     */
    private static void redirect(WebViewActivity login, String url) {
        WebView web = login.findViewById(R.id.login_webView);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    /** The sign-in page's redirect with token= stores both tokens and opens the main tabs. */
    @Test
    public void redirectWithTokenSignsIn() {
        WebViewActivity login = loginScreen();
        // The URL carries only the user token, so the expected "market-token-2" has to come
        // through the stub servers, not from the query.
        redirect(login, "https://login.example/done?token=user-token-2");
        // Signing in finishes this screen, so waiting on isFinishing lets the asynchronous market
        // login complete before the asserts read the stored tokens.
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("user-token-2", PreferencesHelper.getStringValue(app(), PreferencesHelper.TOKEN_FIELD, null));
        assertEquals("market-token-2", PreferencesHelper.getStringValue(app(), PreferencesHelper.MARKET_TOKEN_FIELD, null));
        assertEquals("market-token-2", HaminjaApplication.marketToken);
    }

    /** Pages without a token keep the sign-in page open and store nothing; the home host closes it. */
    @Test
    public void redirectWithoutTokenStaysOnSignIn() {
        WebViewActivity login = loginScreen();
        redirect(login, "https://login.example/otp?phone=0912");
        waitFor(() -> true);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_webView).getVisibility());
        assertNull(PreferencesHelper.getStringValue(app(), PreferencesHelper.TOKEN_FIELD, null));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // This assert runs with no wait, so the home-host URL closes the screen during the
        // onPageStarted call itself.
        redirect(login, "https://sc.sample-company.example/");
        assertTrue(login.isFinishing());
    }

    /** A call answered 401 (an unknown token) opens the login screen once. */
    @Test
    public void unauthorizedOpensLoginOnce() {
        WebViewActivity login = loginScreen();
        // The stub servers answer this token with 401, which makes the app open the login screen
        // again.
        redirect(login, "https://login.example/done?token=stale-token");
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // The new login start is looked for on the application's shadow, not on the login
        // activity's shadow.
        waitFor(() -> shadowApp.peekNextStartedActivity() != null);
        Intent again = shadowApp.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("LOGIN", again.getStringExtra(Constants.EXTRA_WebViewAction));
        // Waits a full second and then expects no second start to be queued, so repeated 401
        // answers must open the login screen only once.
        long settle = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertNull(shadowApp.getNextStartedActivity());
        assertNull(HaminjaApplication.marketToken);
    }

    /** A failed market login shows the sign-in page again with an error, and the next redirect signs in. */
    @Test
    public void failedMarketLoginShowsSignInAgain() throws Exception {
        WebViewActivity login = loginScreen();
        // With the stub servers down, the token redirect is followed by a failed market login. The
        // page must then be visible again, with the error toast and no dialog left showing.
        Servers.stop();
        redirect(login, "https://login.example/done?token=user-token-2");
        waitFor(() -> "خطا در ورود".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_webView).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        // Repeating the same redirect after a restart shows that the failure left nothing behind
        // that blocks a second try.
        Servers.start();
        redirect(login, "https://login.example/done?token=user-token-2");
        waitFor(login::isFinishing);
        assertEquals("market-token-2", HaminjaApplication.marketToken);
    }
}
