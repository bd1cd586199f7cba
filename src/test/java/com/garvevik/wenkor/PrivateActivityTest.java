package com.garvevik.wenkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garvevik.wenkor.SplashActivityTest.nextScreen;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateActivityTest {

    @Test
    public void agreeStoresConsentAndOpensMainScreen() {
        PrivateActivity privacy = Robolectric.setupActivity(PrivateActivity.class);
        privacy.findViewById(R.id.yes).performClick();
        assertEquals("1", privacy.getSharedPreferences("wendu", Context.MODE_PRIVATE)
                .getString("isAgress", ""));
        assertEquals(MainActivity.class.getName(), nextScreen(privacy));
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void declineClosesPrivacyScreen() {
        PrivateActivity privacy = Robolectric.setupActivity(PrivateActivity.class);
        privacy.findViewById(R.id.no).performClick();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void mainScreenOpens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Lifecycle.State.RESUMED, main.getLifecycle().getCurrentState());
    }
}
