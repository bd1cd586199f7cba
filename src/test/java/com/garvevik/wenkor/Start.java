/*
 * Runs the app's start against CmsServer serving stubs/cms.json and prints what each screen shows
 * and when it opens the next one. Each step sleeps 100 ms in real time and then advances the main
 * looper by the same amount, so real network replies and virtual timers stay roughly in step. When
 * a screen starts another, that activity is built from the recorded intent and becomes the current
 * screen. The run ends once a screen finishes without opening another, or after 100 steps without
 * a switch.
 */
package com.garvevik.wenkor;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cms.CmsServer;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's start: the CMS stand-in with stubs/cms.json, then the splash, in real time.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        CmsServer.start(Paths.get("stubs/cms.json"));
        Activity screen = Robolectric.setupActivity(SplashActivity.class);
        String shown = "";
        for (int step = 0; step < 100; step++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // The local class name plus the text or image state of every view, printed only when
            // it changes.
            String now = screen.getLocalClassName() + " shows:" + describe(screen.getWindow().getDecorView());
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // The clock is printed in seconds, so 5300 ms prints 5.3.
                System.out.println("at " + SystemClock.uptimeMillis() / 1000.0 + " s opens "
                        + next.getComponent().getShortClassName().substring(1));
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                // Resets the step count so each new screen gets its own 100 steps.
                step = 0;
            } else if (screen.isFinishing()) {
                return;
            }
        }
    }

    /**
     * Depth-first walk; TextView is tested first, so buttons show their text, and any other kind
     * of view adds nothing.
     */
    private static String describe(View v) {
        if (v instanceof TextView) {
            return " [" + ((TextView) v).getText() + "]";
        } else if (v instanceof ImageView) {
            return ((ImageView) v).getDrawable() == null ? " (no image)" : " (image)";
        } else if (v instanceof ViewGroup) {
            String s = "";
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s += describe(((ViewGroup) v).getChildAt(i));
            }
            return s;
        }
        return "";
    }
}
