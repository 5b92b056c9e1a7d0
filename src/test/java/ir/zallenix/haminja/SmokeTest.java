package ir.zallenix.haminja;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ir.zallenix.haminja.activities.IntroActivity;
import ir.zallenix.haminja.activities.SplashActivity;
import ir.zallenix.haminja.core.HaminjaApplication;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() {
        assertTrue(org.robolectric.RuntimeEnvironment.getApplication() instanceof HaminjaApplication);
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        assertNotNull(intro.findViewById(R.id.intro_pager));
    }
}
