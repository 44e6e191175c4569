/* Stand-in for the StartApp SDK, which is not here: it shows no ads, and every load answers
 * no-fill on the main thread. */
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {}

    public static void init(Context context, String appId, boolean returnAds) {}
}
