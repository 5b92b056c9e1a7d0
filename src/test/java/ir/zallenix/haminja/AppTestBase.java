package ir.zallenix.haminja;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import stubs.Servers;

/**
 * Runs each test in the app as the manifest builds it, against fresh replacement servers (stubs/servers)
 * with the app's hosts pointed at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void startServers() throws Exception {
        Servers.start();
        HaminjaApplication.userBasket.clear();
    }

    @After
    public void stopServers() {
        // Runs what the test left queued, so none of it reaches the next test.
        shadowOf(Looper.getMainLooper()).idle();
        Servers.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in as a seed user, as the login page and the market login leave it. */
    protected static void signIn(String token, String marketToken) {
        PreferencesHelper.putStringValue(app(), PreferencesHelper.TOKEN_FIELD, token);
        PreferencesHelper.putStringValue(app(), PreferencesHelper.MARKET_TOKEN_FIELD, marketToken);
        PreferencesHelper.putBooleanValue(app(), PreferencesHelper.SHOW_INTRO_FIELD, false);
        HaminjaApplication.token = token;
        HaminjaApplication.marketToken = marketToken;
    }

    /** Seed user 1: admin of businesses 13 and 14, with an address and a delivered order. */
    protected static void signIn() {
        signIn("user-token-1", "market-token-1");
    }

    /** Runs the main looper until the condition holds: server replies arrive from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
