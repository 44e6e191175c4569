package dev.pages.shalvit_piano.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.startapp.sdk.ads.banner.Banner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18 and 19: the information page, and the ad code through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private ActivityController<MainActivity> app;

    @After public void close() {
        code = 404;
        if (app != null) app.pause().stop().destroy();
    }

    private MainActivity start() {
        app = App.start();
        return app.get();
    }

    private static SharedPreferences switches() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("house_ads_switches", Context.MODE_PRIVATE);
    }

    private Activity about() {
        MainActivity screen = start();
        App.click(screen.getWindow().getDecorView(), "About");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AboutActivity.class, next).setup().get();
    }

    @Test public void theSchoolButtonHandsItsSiteToTheBrowser() {
        Activity page = about();
        App.click(page.getWindow().getDecorView(), "Visit our school");
        Intent browse = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://music-school.example", browse.getDataString());
    }

    @Test public void supportThanksAtOnceThroughAdMobWithNothingToShow() {
        Activity page = about();
        App.find(page.getWindow().getDecorView(), "Support*").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for supporting"));
    }

    @Test public void supportWithAdMobSwitchedOffThanksWhenTheHouseAdFindsNone() {
        switches().edit().putBoolean("admob", false).commit();
        Activity page = about();
        App.find(page.getWindow().getDecorView(), "Support*").performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        App.idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for supporting"));
    }

    @Test public void theCascadeLeavesTheWordmarkAndTheLastNetworksBanner() {
        ViewGroup root = (ViewGroup) ((ViewGroup) start().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup slot = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        App.idle(100);
        assertEquals(2, slot.getChildCount());
        assertTrue(slot.getChildAt(0) instanceof TextView);
        assertTrue(slot.getChildAt(1) instanceof Banner);
    }

    @Test public void aNetworksAnswerIsAppliedSavedAndObeyed() throws Exception {
        fetchAgain(200, "{\"networks\":{\"admob\":false,\"unity\":false}}");
        assertFalse(AdsSwitches.admobOn() || AdsConfig.admobLive() || HouseAds.unityOn());
        assertTrue(HouseAds.startioOn());
        assertFalse(switches().getBoolean("admob", true) || switches().getBoolean("unity", true));
        assertTrue(switches().getBoolean("startio", false));
    }

    @Test public void aFailedFetchKeepsTheSavedSwitches() throws Exception {
        switches().edit().putBoolean("admob", false).commit();
        fetchAgain(500, "{\"networks\":{\"admob\":true}}");
        assertFalse(AdsSwitches.admobOn());
        assertFalse(switches().getBoolean("admob", true));
    }

    @Test public void backOffersTheInterstitialAndFinishes() {
        MainActivity screen = start();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    // ── The ads config served from here ──

    private static volatile int code = 404;
    private static volatile String body = "";
    private static final AtomicInteger answered = new AtomicInteger();
    private static boolean serving;

    /**
     * Starts the app as a new process would, so the switches fetch their config again, and waits
     * until the config host has answered with the given code and body.
     */
    private void fetchAgain(int status, String json) throws Exception {
        code = status;
        body = json;
        if (!serving) {
            serving = true;
            final String host = new URL(AdsConfig.ADS_CONFIG_URL).getHost();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!host.equals(u.getHost())) throw new IOException("no network in tests");
                    return new HttpURLConnection(u) {
                        @Override public void connect() {}
                        @Override public int getResponseCode() { return code; }
                        @Override public InputStream getInputStream() {
                            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                        }
                        @Override public boolean usingProxy() { return false; }
                        @Override public void disconnect() { answered.incrementAndGet(); }
                    };
                }
            });
        }
        Field started = AdsSwitches.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        int before = answered.get();
        start();
        for (int i = 0; i < 500 && answered.get() == before; i++) Thread.sleep(10);
        assertEquals(before + 1, answered.get());
    }
}
