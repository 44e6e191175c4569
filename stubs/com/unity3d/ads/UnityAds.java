/* Stand-in for the Unity Ads SDK, which is not here: it shows no ads, its initialisation fails
 * and every load answers no-fill, each on the main thread. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }
    public enum UnityAdsLoadError { NO_FILL }
    public enum UnityAdsShowError { NOT_READY }
    public enum UnityAdsShowCompletionState { COMPLETED }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UnityAds() {}

    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener listener) {
        MAIN.post(() -> listener.onInitializationFailed(
                UnityAdsInitializationError.INTERNAL_ERROR, "No ad network here."));
    }

    public static void load(String placement, IUnityAdsLoadListener listener) {
        MAIN.post(() -> listener.onUnityAdsFailedToLoad(placement, UnityAdsLoadError.NO_FILL, "No fill."));
    }

    public static void show(Activity activity, String placement, IUnityAdsShowListener listener) {
        MAIN.post(() -> listener.onUnityAdsShowFailure(placement, UnityAdsShowError.NOT_READY, "Nothing loaded."));
    }
}
