package com.garvevik.wenkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Context;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    // OkHttp answers on its own thread: waits for it in real time, running the main looper between.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    static void seconds(int n) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    static String nextScreen(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static void agree() {
        RuntimeEnvironment.getApplication().getSharedPreferences("wendu", Context.MODE_PRIVATE)
                .edit().putString("isAgress", "1").commit();
    }

    @Test
    public void unreachableCmsCountsThreeSecondsThenOpensPrivacyScreen() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> splash.handler.hasMessages(1));
        seconds(2);
        assertNull(shadowOf(splash).getNextStartedActivity());
        seconds(1);
        assertEquals(PrivateActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void skipOpensNextScreenAndStopsCountdown() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> splash.handler.hasMessages(1));
        splash.text.performClick();
        assertEquals(PrivateActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
        seconds(5);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void agreedUserGoesToMainScreen() {
        agree();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.text.performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
    }
}
