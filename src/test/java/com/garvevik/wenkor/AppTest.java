/*
 * Robolectric tests drive the splash, privacy, ad-page and main screens against a local HTTP
 * server from CmsServer, which answers on port 8087 from a temporary JSON file. A test serves data
 * or launches the splash, which starts that server, sets up the activity and then polls in real
 * time while idling the main looper, because network and image loads finish on other threads.
 * Countdowns are then advanced in virtual time, and the next screen is read from the intents the
 * shadow recorded. The server is stopped after each test so the next one can bind the port again.
 */
package com.garvevik.wenkor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cms.CmsServer;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The jobs of ../shared/JOBS.md, against the CMS stand-in.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String IMG = "http://cms.vendor.example:8087/ad.png";
    static final String PAGE = "http://cms.vendor.example:8087/ad.html";
    /**
     * Single-quoted JSON is accepted by org.json's lenient parser, which CmsServer uses to read
     * this before rewrapping the "ads" array as {"data": [...]}.
     */
    static final String AD = "{'ads':[{'delay':5,'imgurl':'" + IMG + "','linkurl':'" + PAGE + "'}]}";
    /**
     * Stays null in tests that never serve data, so stopCms has nothing to stop.
     */
    private HttpServer cms;

    void serve(String data) throws Exception {
        // Writes the data to a fresh temp file and starts a server that reads it on every /api/
        // request.
        cms = CmsServer.start(Files.write(Files.createTempFile("cms", ".json"), data.getBytes("UTF-8")));
    }

    @After
    public void stopCms() {
        // Tests that only use local screens never start a server.
        if (cms != null) {
            cms.stop(0);
        }
    }

    // OkHttp and Glide answer on their own threads: waits in real time, running the main looper.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; on timeout it returns quietly, so the caller's
        // assertions report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs callbacks that background threads posted to the main thread while the test
            // slept.
            shadowOf(getMainLooper()).idle();
        }
    }

    static void seconds(int n) {
        // Moves the paused looper's clock forward and runs every message that falls due, so a
        // 5-second countdown costs no real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    static String nextScreen(Activity a) {
        // Takes the next recorded intent off the queue; with none queued, getComponent fails on
        // null.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    // launches the splash with the CMS serving these data (null: unreachable), waits for its answer
    SplashActivity launch(String data) throws Exception {
        // With null no server is started, so the splash's request fails as if the CMS were
        // unreachable.
        if (data != null) {
            serve(data);
        }
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // A queued message with what 1 on the splash's handler is taken as the sign that the
        // answer arrived and counting began.
        waitFor(() -> splash.handler.hasMessages(1));
        return splash;
    }

    static void opensPrivacyScreenAfter(SplashActivity splash, int n) {
        // For n = 5: after 4 s nothing may have started, and the fifth second must open the
        // privacy screen and finish the splash.
        seconds(n - 1);
        assertNull(shadowOf(splash).getNextStartedActivity());
        seconds(1);
        assertEquals(PrivateActivity.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchAsksCmsForStartUpAd() throws Exception {
        SplashActivity splash = launch(AD);
        // The splash keeps the first ad's imgurl.
        assertEquals(IMG, splash.imgUrl);
    }

    @Test
    public void adShowsImageAndCountsItsDelayDown() throws Exception {
        // a URL of its own: Glide outlives a test and would join an earlier test's unfinished load
        SplashActivity splash = launch(AD.replace(".png", ".png?shown"));
        // Glide decodes on its own thread, so the drawable appears only after some real waiting.
        waitFor(() -> splash.img.getDrawable() != null);
        assertNotNull(splash.img.getDrawable());
        opensPrivacyScreenAfter(splash, 5);
    }

    @Test
    public void unreachableCmsOrAnswerWithoutDataCountsThreeSeconds() throws Exception {
        opensPrivacyScreenAfter(launch(null), 3);
        // "{}" has no "ads" key, so the server's getJSONArray throws and it answers 404, the same
        // outcome as no server.
        opensPrivacyScreenAfter(launch("{}"), 3);
    }

    @Test
    public void emptyAdListCountsThreeSecondsAndImageTapOpensNothing() throws Exception {
        // The server answers {"data":[]}, so no ad exists.
        SplashActivity splash = launch("{'ads':[]}");
        splash.img.performClick();
        // The null check at second 2 also proves the tap started nothing.
        opensPrivacyScreenAfter(splash, 3);
    }

    @Test
    public void skipOpensNextScreenAndSkipOrBackStopsCountdown() throws Exception {
        SplashActivity splash = launch(null);
        // nextScreen consumes this intent, so any later one on splash would come from its
        // countdown.
        splash.text.performClick();
        assertEquals(PrivateActivity.class.getName(), nextScreen(splash));
        // A second splash with no server, used only for the back press.
        ActivityController<SplashActivity> back = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> back.get().handler.hasMessages(1));
        back.get().onBackPressed();
        // Ends the second splash's lifecycle so it does not linger into the virtual time below.
        back.pause().stop().destroy();
        // Five virtual seconds pass the 3-second countdown; the first splash starting nothing
        // shows its tap ended it.
        seconds(5);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void adTapOpensAdPage() throws Exception {
        SplashActivity splash = launch(AD);
        splash.img.performClick();
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(AdverActivity.class.getName(), page.getComponent().getClassName());
        // Built from the recorded intent so the "linkUrl" extra reaches AdverActivity.
        AdverActivity adver = Robolectric.buildActivity(AdverActivity.class, page).setup().get();
        // AdverActivity's WebView is the only child of the content frame.
        WebView web = (WebView) ((ViewGroup) adver.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded URL is the ad's linkurl.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void agreedUserGoesToMainScreen() throws Exception {
        SplashActivity splash = launch(null);
        // commit writes synchronously, so the flag is stored before the tap reads it.
        splash.getSharedPreferences("wendu", Context.MODE_PRIVATE).edit().putString("isAgress", "1").commit();
        splash.text.performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void displayZeroOpensMainScreenAtOnce() throws Exception {
        // Every /api/ path other than appStart gets {"data":"0"} here.
        serve("{'display':'0'}");
        PrivateActivity privacy = Robolectric.setupActivity(PrivateActivity.class);
        // Polls in real time until the privacy screen finishes after its own request.
        waitFor(privacy::isFinishing);
        assertEquals(MainActivity.class.getName(), nextScreen(privacy));
    }

    @Test
    public void otherDisplayKeepsPrivacyScreenUnlessAgreed() throws Exception {
        serve("{'display':'1'}");
        PrivateActivity privacy = Robolectric.setupActivity(PrivateActivity.class);
        // Display "1" never finishes the screen, so this wait runs its full 10 s before the check.
        waitFor(privacy::isFinishing);
        assertFalse(privacy.isFinishing());
        privacy.getSharedPreferences("wendu", Context.MODE_PRIVATE).edit().putString("isAgress", "1").commit();
        PrivateActivity agreed = Robolectric.setupActivity(PrivateActivity.class);
        waitFor(agreed::isFinishing);
        assertEquals(MainActivity.class.getName(), nextScreen(agreed));
    }

    @Test
    public void tappedLinksOpenAgreementAndPolicy() {
        PrivateActivity privacy = Robolectric.setupActivity(PrivateActivity.class);
        for (int id : new int[] {R.id.desc1, R.id.desc2}) {
            TextView desc = privacy.findViewById(id);
            assertTrue(desc.getMovementMethod() instanceof LinkMovementMethod);
            ((Spanned) desc.getText()).getSpans(0, desc.length(), URLSpan.class)[0].onClick(desc);
        }
        for (String page : new String[] {"privacy", "service"}) { // the last opened first
            // Popped in reverse, so desc2 links the privacy agreement and desc1 the service
            // agreement.
            assertEquals("http://t.vendor.example/agreement/" + page + "agreement.html",
                    shadowOf(privacy).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void agreeStoresConsentAndOpensMainScreen() {
        PrivateActivity privacy = Robolectric.setupActivity(PrivateActivity.class);
        privacy.findViewById(R.id.yes).performClick();
        // The empty default makes a missing value fail the comparison with "1".
        assertEquals("1", privacy.getSharedPreferences("wendu", Context.MODE_PRIVATE).getString("isAgress", ""));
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
        // setupActivity runs create, start and resume, so RESUMED proves the screen opened without
        // error.
        assertEquals(Lifecycle.State.RESUMED, main.getLifecycle().getCurrentState());
    }
}
