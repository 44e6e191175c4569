package dev.pages.shalvit_piano.twa;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * The app's AdMob ads.
 *
 *   BANNER      - a strip of the fixed BANNER size.
 *   INTERSTITIAL- a full screen ad.
 *   REWARDED    - the trade: watch a short ad, get something in return.
 *
 * Load failures are quiet: a missing ad only means nothing is shown.
 */
public final class Ads {

    /**
     * Each field holds at most one loaded ad; null means none is ready.
     */
    private static InterstitialAd interstitial;
    private static RewardedAd rewarded;
    private static boolean inited = false;

    private Ads() {}

    /** Call once, early. Safe to call any number of times. */
    public static void init(Activity a) {
        if (inited) return;
        // The flag is set before initializing, so a second call returns at once.
        inited = true;
        // The empty completion callback means the loads below start without waiting for
        // initialization to finish.
        MobileAds.initialize(a, status -> {});
        loadInterstitial(a);
        loadRewarded(a);
    }

    /** Build a banner and add it to the given parent. */
    public static AdView banner(Activity a, ViewGroup parent) {
        return bannerInto(a, parent, null);
    }

    /**
     * The same banner, but it knows when it has found no ad. onNoFill runs
     * when the ad fails to load, after the banner has been removed from its
     * parent, so the caller can give the space back.
     */
    public static AdView bannerInto(final Activity a, ViewGroup parent, final Runnable onNoFill) {
        final AdView bv = new AdView(a);
        bv.setAdSize(AdSize.BANNER);
        bv.setAdUnitId(AdsConfig.bannerId());
        // The banner is added before it loads so it holds its place in the parent.
        parent.addView(bv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Without onNoFill no listener is set, and a banner that finds no ad stays in its parent.
        if (onNoFill != null) {
            bv.setAdListener(new AdListener() {
                @Override public void onAdFailedToLoad(LoadAdError err) {
                    /* Pull the dead view out, then tell the caller. */
                    try { ((ViewGroup) bv.getParent()).removeView(bv); } catch (Throwable ignored) {}
                    onNoFill.run();
                }
            });
        }
        bv.loadAd(new AdRequest.Builder().build());
        return bv;
    }

    // ---------------------------------------------------------------- interstitial

    private static void loadInterstitial(Activity a) {
        InterstitialAd.load(a, AdsConfig.interstitialId(),
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(InterstitialAd ad) { interstitial = ad; }
                    @Override public void onAdFailedToLoad(LoadAdError e) { interstitial = null; }
                });
    }

    /**
     * Show one if it is ready; once it is dismissed, load the next. If none
     * is ready, start loading one. Returns true if an ad was shown.
     */
    public static boolean showInterstitial(final Activity a) {
        if (interstitial == null) { loadInterstitial(a); return false; }
        // The callback is set before show so the dismissal is always seen. Clearing the field then
        // means the same ad is never shown twice.
        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                interstitial = null;
                loadInterstitial(a);
            }
        });
        interstitial.show(a);
        return true;
    }

    // ---------------------------------------------------------------- rewarded

    private static void loadRewarded(Activity a) {
        RewardedAd.load(a, AdsConfig.rewardedId(),
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(RewardedAd ad) { rewarded = ad; }
                    @Override public void onAdFailedToLoad(LoadAdError e) { rewarded = null; }
                });
    }

    /**
     * Offer a rewarded ad for something the user asked for.
     *
     * The reward is granted when the ad reports it was earned. If no ad is
     * ready, one starts loading and the reward is granted anyway.
     */
    public static void showRewarded(final Activity a, final Runnable onReward) {
        if (rewarded == null) {
            loadRewarded(a);
            // With no ad ready, the reward is granted at once.
            onReward.run();
            return;
        }
        rewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                rewarded = null;
                loadRewarded(a);
            }
        });
        // onReward runs only from the earned-reward callback; closing the ad without earning runs
        // nothing.
        rewarded.show(a, reward -> onReward.run());
    }
}
