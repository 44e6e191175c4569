/* Stand-in for the StartApp SDK, which is not here: it shows no ads, and every load answers
 * no-fill on the main thread. */
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdEventListener {
    void onReceiveAd(Ad ad);
    void onFailedToReceiveAd(Ad ad);
}
