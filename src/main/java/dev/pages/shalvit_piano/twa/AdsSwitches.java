package dev.pages.shalvit_piano.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The remote on/off switches for the ad networks (admob, unity, startio),
 * read from the ads config endpoint and kept in shared preferences.
 *
 * The saved values are the starting point (and the only source offline), the
 * latest config wins. A fetch failure or a network missing from the answer
 * keeps what it had.
 */
public final class AdsSwitches {

    private static final String PREFS = "house_ads_switches";

    // Written from the fetch thread and read from others, so the fields are volatile.
    private static volatile boolean admob = true;
    /**
     * These defaults match the ones loadPrefs falls back to when nothing has been saved.
     */
    private static volatile boolean unity = AdsConfig.UNITY_ENABLED;
    private static volatile boolean startio = AdsConfig.STARTIO_ENABLED;

    private static Context appCtx;
    private static volatile boolean started = false;

    private AdsSwitches() {}

    /**
     * Bound to the main looper, so the timer runs no matter which thread called init; the network
     * work itself goes to its own thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final Runnable REFRESH_LOOP = new Runnable() {
        // The loop reschedules itself, so after init the config is re-read every ADS_REFRESH_MS
        // for the life of the process.
        @Override public void run() { fetch(); UI.postDelayed(this, AdsConfig.ADS_REFRESH_MS); }
    };

    /** Load the saved switches, then fetch the config and keep re-reading it on a timer. */
    public static synchronized void init(Context ctx) {
        // A null context leaves the switches at their defaults and starts nothing.
        if (ctx == null) return;
        // Hold the application context, not the activity that first called in.
        try { appCtx = ctx.getApplicationContext(); } catch (Exception e) { appCtx = ctx; }
        // Saved values are reloaded on every call, but the fetch and the timer start only once.
        loadPrefs();
        if (started) return;
        started = true;
        fetch();
        UI.postDelayed(REFRESH_LOOP, AdsConfig.ADS_REFRESH_MS);
    }

    public static boolean admobOn() { return admob; }
    public static boolean unityOn() { return unity; }
    public static boolean startioOn() { return startio; }

    private static void loadPrefs() {
        try {
            SharedPreferences p = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            admob = p.getBoolean("admob", true);
            unity = p.getBoolean("unity", AdsConfig.UNITY_ENABLED);
            startio = p.getBoolean("startio", AdsConfig.STARTIO_ENABLED);
        } catch (Exception ignore) {
        }
    }

    private static void savePrefs() {
        try {
            appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("admob", admob)
                    .putBoolean("unity", unity)
                    .putBoolean("startio", startio)
                    .apply();
        } catch (Exception ignore) {
        }
    }

    private static void fetch() {
        try {
            new Thread(() -> {                   // off the main thread
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(AdsConfig.ADS_CONFIG_URL).openConnection();
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    conn.setRequestProperty("Accept", "application/json");
                    // Any status but 200 keeps the current values and saves nothing.
                    if (conn.getResponseCode() != 200) return;

                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        // Lines are joined without newlines, which a JSON parser does not need.
                        for (String line; (line = reader.readLine()) != null; ) sb.append(line);
                    }
                    JSONObject nets = new JSONObject(sb.toString()).optJSONObject("networks");
                    // An answer with no "networks" object changes nothing and saves nothing.
                    if (nets == null) return;

                    // Apply, remember. A missing key keeps the current value.
                    admob = nets.optBoolean("admob", admob);
                    unity = nets.optBoolean("unity", unity);
                    startio = nets.optBoolean("startio", startio);
                    // Values are saved only after a parsed answer, so the preferences always hold
                    // the last config that arrived.
                    savePrefs();
                } catch (Exception ignore) {
                    // Weak network, changed shape: keep the last known values.
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }, "house-ads-switches").start();
        } catch (Exception ignore) {
            // Thread refused to start: keep the last known values.
        }
    }
}
