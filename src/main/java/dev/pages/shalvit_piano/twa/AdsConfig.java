package dev.pages.shalvit_piano.twa;

/**
 * The ids and switches for this app's ad networks.
 */
public final class AdsConfig {

    public static final boolean USE_TEST_ADS = false;
    public static final String APP_ID = "YOUR_ADMOB_APP_ID";
    public static final boolean ADMOB_ENABLED = true;
    // Live AdMob unit ids.
    private static final String LIVE_BANNER = "YOUR_ADMOB_BANNER_UNIT_ID";
    private static final String LIVE_INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    private static final String LIVE_REWARDED = "YOUR_ADMOB_REWARDED_UNIT_ID";

    /** True only when all live unit ids are filled in. */
    public static boolean liveReady() {
        // Only emptiness is checked; any non-empty string counts as filled in.
        return LIVE_BANNER.length() > 0
            && LIVE_INTERSTITIAL.length() > 0
            && LIVE_REWARDED.length() > 0;
    }

    /** True only when a real admob ad unit is both compiled in AND the
     *  remote switches have not disabled admob. */
    public static boolean admobLive() {
        // Both must hold: the remote switch alone can turn AdMob off, but it cannot turn AdMob on
        // without ids.
        return liveReady() && AdsSwitches.admobOn();
    }

    public static String bannerId() {
        return LIVE_BANNER;
    }

    public static String interstitialId() {
        return LIVE_INTERSTITIAL;
    }

    public static String rewardedId() {
        return LIVE_REWARDED;
    }

    public static final String STARTIO_APP_ID = "YOUR_STARTIO_APP_ID";
    public static final boolean STARTIO_ENABLED = true;
    public static final boolean STARTIO_TEST_MODE = false;

    public static final boolean UNITY_ENABLED = true;
    public static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    public static final boolean UNITY_TEST_MODE = false;
    public static final String UNITY_BANNER_PLACEMENT = "BP_Banner_Android";
    public static final String UNITY_INTERSTITIAL_PLACEMENT = "BP_Interstitial_Android";
    public static final String UNITY_REWARDED_PLACEMENT = "BP_Rewarded_Android";

    /** The endpoint that serves the remote network switches. */
    public static final String ADS_CONFIG_URL = "https://ads-config.example/api/ads/config";
    /** How often the config is re-read - six hours. */
    public static final long ADS_REFRESH_MS = 6L * 60L * 60L * 1000L;

    private AdsConfig() {}
}
