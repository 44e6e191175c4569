/*
 * Routes banner, interstitial and rewarded ad requests to one provider in a fixed order, keeping
 * all state in static fields. init reads the switches, lazyInit starts the SDKs once, and banner
 * hands the activity a slot view whose first child is a wordmark. attachBanner then fills that
 * slot on its UI thread: it goes through Ads when AdsConfig.admobLive() is true, otherwise to a
 * Unity banner, then a StartApp banner. Interstitials and rewarded ads prefer a preloaded Unity ad
 * and fall back to StartApp, and every provider call is wrapped so a thrown error is swallowed
 * rather than reaching the caller.
 */
package dev.pages.shalvit_piano.twa;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

/*
 * HouseAds - bridge to the ad cascade. When AdsConfig.admobLive() it binds
 * AdMob (Ads.java); otherwise it falls through to Unity banner +
 * interstitial + rewarded, then StartApp, each gated by the AdsSwitches
 * and a non-empty app id.
 */
public final class HouseAds {

    // -------- Provider app ids and Unity placements --------
    private static final String UNITY_ID      = "YOUR_UNITY_GAME_ID";
    private static final String STARTIO_ID    = "YOUR_STARTIO_APP_ID";

    private static final String UNITY_BANNER  = "BP_Banner_Android";
    private static final String UNITY_INTER   = "BP_Interstitial_Android";
    private static final String UNITY_REWARD  = "BP_Rewarded_Android";

    // A provider is on only when its switch is on and it has an app id.
    public static boolean unityOn()    { return AdsSwitches.unityOn()    && !UNITY_ID.isEmpty(); }

    /**
     * As with unityOn, an empty app id turns the provider off even when its switch is on.
     */
    public static boolean startioOn()  { return AdsSwitches.startioOn() && !STARTIO_ID.isEmpty(); }
    /**
     * True when the Ads path is live, even if both Unity and StartApp are off.
     */
    public static boolean anyOn()      { return unityOn() || startioOn() || AdsConfig.admobLive(); }

    /**
     * These flags are written from SDK listener callbacks and read by later calls, hence volatile.
     */
    private static volatile boolean lazyStarted = false;
    private static volatile boolean unityReady = false;
    private static volatile boolean unityInterLoaded = false, unityRewardLoaded = false;
    /**
     * Only a Unity banner is tracked here, so it can be destroyed when the slot is replaced; a
     * StartApp banner is found only by the slot's child count.
     */
    private static BannerView bannerView;
    private static FrameLayout bannerSlot;   // host
    private static Activity   slotActivity;

    /** Reads the ad switches so the ad functions honour them. Call once early. */
    public static void init(Activity a) {
        // Any failure is swallowed so that reading the switches cannot stop the activity from
        // starting.
        try { AdsSwitches.init(a); } catch (Throwable ig) {}
    }

    /** Starts the third-party ad SDKs; runs only once. */
    public static void lazyInit(Activity a) {
        if (lazyStarted) return;
        // The flag is set before any SDK call, so a failed start is not retried on a later call.
        lazyStarted = true;
        if (startioOn()) {
            try {
                StartAppSDK.init(a.getApplicationContext(), STARTIO_ID, false);
            } catch (Throwable ig) {}
        }
        if (unityOn()) {
            try {
                UnityAds.initialize(a.getApplicationContext(), UNITY_ID, false, new IUnityAdsInitializationListener() {
                    @Override public void onInitializationComplete() {
                        // On success, the banner is attached again so Unity can now be chosen, and
                        // both full-screen placements start loading.
                        unityReady = true;
                        attachBanner();
                        preloadInterstitial();
                        preloadRewarded();
                    }
                    @Override public void onInitializationFailed(UnityAds.UnityAdsInitializationError e, String m) {
                        // On failure, attachBanner still runs so the chain can move on to
                        // StartApp.
                        unityReady = false;
                        attachBanner();
                    }
                });
            } catch (Throwable ig) {}
        }
        if (AdsConfig.admobLive()) {
            try { Ads.init(a); } catch (Throwable ig) {}
        }
        // At this point Unity has usually not reported ready, so this pass may add a StartApp
        // banner. The later call from the Unity listener then returns early, because the slot
        // already holds a second child.
        attachBanner();
    }

    /**
     * Returns a banner slot the host activity inserts into its layout.
     * It shows a wordmark until an ad banner is attached; on failure an
     * empty view is returned.
     */
    public static View banner(Activity a) {
        try {
            FrameLayout f = new FrameLayout(a);
            f.setBackgroundColor(0xFF0B1730);
            TextView t = new TextView(a);
            t.setText("S H A L V I T   P I A N O");
            t.setTextColor(Color.rgb(0xD4, 0xAF, 0x37));
            t.setTextSize(12f);
            t.setTypeface(Typeface.create("serif", Typeface.BOLD));
            t.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            tp.gravity = Gravity.CENTER;
            f.addView(t, tp);
            // Each call builds a new slot, so a Unity banner that belongs to the previous slot is
            // destroyed and forgotten.
            if (bannerView != null) {
                // If an earlier Unity banner existed on the previous slot, destroy it.
                try { bannerView.destroy(); } catch (Throwable ig) {}
                bannerView = null;
            }
            bannerSlot = f;
            slotActivity = a;
            // Before lazyInit has run, nothing is attached here; lazyInit's own attachBanner call
            // fills the slot later.
            if (lazyStarted) attachBanner();
            return f;
        } catch (Throwable t) {
            // If building the slot fails, an empty view keeps the caller's layout code working.
            return new View(a);
        }
    }

    private static void attachBanner() {
        final FrameLayout slot = bannerSlot;
        final Activity act = slotActivity;
        if (slot == null || act == null) return;
        // The work is posted to the slot because this method is also called from SDK callbacks,
        // which may not run on the UI thread.
        slot.post(() -> {
            try {
                // If a banner child (other than the wordmark TextView) is already attached, bail.
                if (slot.getChildCount() > 1) return;
                if (AdsConfig.admobLive()) {
                    // attachFallbackBanner is handed to the Ads path as the runnable it can use to
                    // continue the chain.
                    Ads.bannerInto(act, slot, () -> attachFallbackBanner());
                } else {
                    attachFallbackBanner();
                }
            } catch (Throwable ig) {}
        });
    }

    private static void attachFallbackBanner() {
        final FrameLayout slot = bannerSlot;
        final Activity act = slotActivity;
        if (slot == null || act == null) return;
        slot.post(() -> {
            try {
                // Only one Unity banner is kept per slot.
                if (bannerView != null) return;
                if (unityOn() && unityReady) {
                    BannerView bv = new BannerView(act, UNITY_BANNER, new UnityBannerSize(320, 50));
                    bv.setListener(new BannerView.IListener() {
                        @Override public void onBannerLoaded(BannerView b) {}
                        @Override public void onBannerShown(BannerView b) {}
                        @Override public void onBannerClick(BannerView b) {}
                        // The failed view is removed, and the field is cleared only if it still
                        // points to this banner, so a newer banner is not forgotten. The chain
                        // then continues to StartApp.
                        @Override public void onBannerFailedToLoad(BannerView b, BannerErrorInfo e) {
                            try { slot.removeView(b); } catch (Throwable ig) {}
                            if (bannerView == b) bannerView = null;
                            attachStartioBanner();  // fall through
                        }
                        @Override public void onBannerLeftApplication(BannerView b) {}
                    });
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    slot.addView(bv, lp);
                    // The field is set before load() so that the failure listener can match this
                    // instance.
                    bannerView = bv;
                    bv.load();
                } else {
                    attachStartioBanner();  // Unity off -> try StartApp as last banner fallback
                }
            } catch (Throwable ig) {}
        });
    }

    private static void attachStartioBanner() {
        final FrameLayout slot = bannerSlot;
        final Activity act = slotActivity;
        if (slot == null || act == null) return;
        // This is checked before posting, so with StartApp off the slot keeps only the wordmark.
        if (!startioOn()) return;
        slot.post(() -> {
            try {
                // Re-checked on the UI thread so a StartApp banner is never stacked over a Unity
                // or Ads banner.
                if (slot.getChildCount() > 1) return;  // already a child
                Banner sb = new Banner(act);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                slot.addView(sb, lp);
            } catch (Throwable ig) {}
        });
    }

    /** Preload a Unity interstitial / rewarded ad if none is loaded yet. */
    public static void preloadInterstitial() {
        // No load is started before the SDK is ready, or while an ad for this placement is already
        // loaded.
        if (!unityOn() || !unityReady || unityInterLoaded) return;
        try { UnityAds.load(UNITY_INTER, loadListener(false)); } catch (Throwable ig) {}
    }
    public static void preloadRewarded() {
        if (!unityOn() || !unityReady || unityRewardLoaded) return;
        try { UnityAds.load(UNITY_REWARD, loadListener(true)); } catch (Throwable ig) {}
    }
    /**
     * One listener type serves both placements, and reward selects which loaded flag it updates.
     */
    private static IUnityAdsLoadListener loadListener(final boolean reward) {
        return new IUnityAdsLoadListener() {
            @Override public void onUnityAdsAdLoaded(String p) { if (reward) unityRewardLoaded = true; else unityInterLoaded = true; }
            @Override public void onUnityAdsFailedToLoad(String p, UnityAds.UnityAdsLoadError e, String m) {
                if (reward) unityRewardLoaded = false; else unityInterLoaded = false;
            }
        };
    }

    /**
     * The rewarded paths below call exactly one of these methods for each ad that is started.
     */
    public interface RewardCallback { void onReward(); void onClosed(); }

    /** Show an interstitial. Returns true if one was started; false lets the caller finish normally. */
    public static boolean showInterstitial(final Activity act) {
        if (unityOn() && unityReady && unityInterLoaded) {
            // The flag is cleared before show, so a second call cannot reuse the same ad. A new
            // one is loaded when the show completes or fails.
            unityInterLoaded = false;
            try {
                UnityAds.show(act, UNITY_INTER, new IUnityAdsShowListener() {
                    @Override public void onUnityAdsShowFailure(String p, UnityAds.UnityAdsShowError e, String m) { preloadInterstitial(); }
                    @Override public void onUnityAdsShowStart(String p) {}
                    @Override public void onUnityAdsShowClick(String p) {}
                    @Override public void onUnityAdsShowComplete(String p, UnityAds.UnityAdsShowCompletionState s) { preloadInterstitial(); }
                });
                return true;
            } catch (Throwable ig) {}
        }
        // StartApp loads and shows on demand. true is returned as soon as the load is requested,
        // even if no ad arrives later.
        if (startioOn()) {
            try {
                final StartAppAd sa = new StartAppAd(act);
                sa.loadAd(new AdEventListener() {
                    @Override public void onReceiveAd(Ad ad) { sa.showAd(); }
                    @Override public void onFailedToReceiveAd(Ad ad) {}
                });
                return true;
            } catch (Throwable ig) {}
        }
        // Returns false when no provider is on, or when each attempt threw.
        return false;
    }

    /** Show a rewarded ad. cb fires exactly once. */
    public static boolean showRewarded(final Activity act, final RewardCallback cb) {
        if (unityOn() && unityReady && unityRewardLoaded) {
            unityRewardLoaded = false;
            // A one-element array lets the anonymous listener change the flag, so a late second
            // event cannot fire cb twice.
            final boolean[] done = new boolean[]{false};
            try {
                UnityAds.show(act, UNITY_REWARD, new IUnityAdsShowListener() {
                    @Override public void onUnityAdsShowFailure(String p, UnityAds.UnityAdsShowError e, String m) {
                        if (!done[0]) { done[0] = true; preloadRewarded(); cb.onClosed(); }
                    }
                    @Override public void onUnityAdsShowStart(String p) {}
                    @Override public void onUnityAdsShowClick(String p) {}
                    @Override public void onUnityAdsShowComplete(String p, UnityAds.UnityAdsShowCompletionState s) {
                        if (!done[0]) {
                            done[0] = true;
                            preloadRewarded();
                            // Only a COMPLETED show grants the reward; any other completion state,
                            // such as a skip, counts as closed.
                            if (s == UnityAds.UnityAdsShowCompletionState.COMPLETED) cb.onReward(); else cb.onClosed();
                        }
                    }
                });
                return true;
            } catch (Throwable ig) {}
        }
        if (startioOn()) {
            try {
                final StartAppAd sa = new StartAppAd(act);
                final boolean[] earned = new boolean[]{false};
                final boolean[] done   = new boolean[]{false};
                // The video listener only records that the reward was earned; adHidden then
                // decides which callback to fire.
                sa.setVideoListener(() -> earned[0] = true);
                sa.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
                    @Override public void onReceiveAd(Ad ad) {
                        sa.showAd(new AdDisplayListener() {
                            @Override public void adHidden(Ad ad) {
                                if (!done[0]) { done[0] = true;
                                    if (earned[0]) cb.onReward(); else cb.onClosed(); }
                            }
                            @Override public void adNotDisplayed(Ad ad) { if (!done[0]) { done[0] = true; cb.onClosed(); } }
                            @Override public void adDisplayed(Ad ad) {}
                            @Override public void adClicked(Ad ad) {}
                        });
                    }
                    // A failed load ends the flow with onClosed, so the caller is not left
                    // waiting.
                    @Override public void onFailedToReceiveAd(Ad ad) { if (!done[0]) { done[0] = true; cb.onClosed(); } }
                });
                return true;
            } catch (Throwable ig) {}
        }
        // Returns false with cb untouched, so the caller must handle this case itself.
        return false;
    }

    private HouseAds() {}
}
