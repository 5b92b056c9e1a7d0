/*
 * Follows app start from SplashActivity, which finishes and starts the next screen, to the intro
 * pager, the login web view or the main tabs. launch() builds a fresh splash each time and returns
 * the intent it started, so calling it again after a step shows how the stored state now routes a
 * start. The last test checks that the main tabs' fragment back stack survives activity
 * recreation.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ir.zallenix.haminja.activities.IntroActivity;
import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.activities.SplashActivity;
import ir.zallenix.haminja.activities.WebViewActivity;
import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.HaminjaApplication;

public class StartTest extends AppTestBase {
    /**
     * Each call builds a new splash; getNextStartedActivity consumes the started intent, so the
     * next call sees only its own splash's launch.
     */
    private static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The first run walks the five intro pages with next, then enters the login screen and never shows the intro again. */
    @Test
    public void firstRunShowsIntroThenLogin() {
        assertTrue(app() instanceof HaminjaApplication);
        Intent intro = launch();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        ViewPager pager = activity.findViewById(R.id.intro_pager);
        Button next = activity.findViewById(R.id.intro_enter);
        assertEquals(5, pager.getAdapter().getCount());
        // The pager starts on page 0, so four clicks on next reach page 4, the last of the five
        // pages.
        for (int page = 1; page < 5; page++) {
            next.performClick();
            // Idling for a second and then drawing the window onto a 1x1 bitmap lets any posted or
            // draw-time page work run before the current item is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the same button carries the enter label, and the next click leaves the
        // intro.
        assertEquals("ورود به برنامه", next.getText().toString());
        next.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("LOGIN", login.getStringExtra(Constants.EXTRA_WebViewAction));
        assertTrue(activity.isFinishing());
        // A second launch goes straight to the login screen, which shows that finishing the intro
        // was stored.
        assertEquals(WebViewActivity.class.getName(), launch().getComponent().getClassName());
    }

    /** Later starts open the main tabs with a stored token (put in use) and the login screen without one. */
    @Test
    public void laterStartsRouteByStoredToken() {
        signIn();
        HaminjaApplication.token = null;
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("user-token-1", HaminjaApplication.token);
        // Writing null to the preference removes the stored token, so the next launch routes to
        // login.
        PreferencesHelper.putStringValue(app(), PreferencesHelper.TOKEN_FIELD, null);
        Intent login = launch();
        assertEquals(WebViewActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("LOGIN", login.getStringExtra(Constants.EXTRA_WebViewAction));
    }

    /** The main tabs outlive a recreate, as on rotation: the open tab and its back stack stay, and back still returns home. */
    @Test
    public void mainTabsSurviveRecreate() {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening the search tab is expected to push a back stack entry named "search" on top of
        // the existing one.
        controller.get().findViewById(R.id.mnu_bottom_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager tabs = main.getSupportFragmentManager();
        // After recreation, both entries are back, with "search" on top at index 1.
        assertEquals(2, tabs.getBackStackEntryCount());
        assertEquals("search", tabs.getBackStackEntryAt(1).getName());
        assertTrue(tabs.findFragmentByTag("search").isAdded());
        // Back pops the search entry, and the bottom navigation selection returns to the home
        // item, leaving one entry.
        main.onBackPressed();
        assertEquals(R.id.mnu_bottom_home, ((BottomNavigationView) main.findViewById(R.id.navigationView)).getSelectedItemId());
        assertEquals(1, tabs.getBackStackEntryCount());
    }
}
