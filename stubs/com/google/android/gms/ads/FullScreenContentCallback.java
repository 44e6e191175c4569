/* Stand-in for the Google Mobile Ads SDK, which is not here: it shows no ads, and every load
 * answers no-fill on the main thread. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}
}
