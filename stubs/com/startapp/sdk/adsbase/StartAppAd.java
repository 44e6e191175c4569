/* Stand-in for the StartApp SDK, which is not here: it shows no ads, and every load answers
 * no-fill on the main thread. */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd extends Ad {
    public enum AdMode { REWARDED_VIDEO }
    public interface VideoListener { void onVideoCompleted(); }

    public StartAppAd(Context context) {}

    public void setVideoListener(VideoListener listener) {}

    public void loadAd(AdEventListener listener) { loadAd(null, listener); }

    public void loadAd(AdMode mode, AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailedToReceiveAd(this));
    }

    /** Nothing is ever received, so there is nothing to show. */
    public boolean showAd() { return false; }

    public boolean showAd(AdDisplayListener listener) {
        listener.adNotDisplayed(this);
        return false;
    }
}
