/* Stand-in for the Google Mobile Ads SDK, which is not here: it shows no ads, and every load
 * answers no-fill on the main thread. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    public interface OnInitializationCompleteListener { void onInitializationComplete(String status); }

    private MobileAds() {}

    /** Reports on the main thread that no ad network could be started. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete("not ready"));
    }
}
