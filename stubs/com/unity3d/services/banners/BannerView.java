/* Stand-in for the Unity Ads SDK, which is not here: it shows no ads, its initialisation fails
 * and every load answers no-fill, each on the main thread. */
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain empty view; its load always fails. */
public class BannerView extends View {
    public interface IListener {
        void onBannerLoaded(BannerView banner);
        void onBannerShown(BannerView banner);
        void onBannerClick(BannerView banner);
        void onBannerFailedToLoad(BannerView banner, BannerErrorInfo error);
        void onBannerLeftApplication(BannerView banner);
    }

    private IListener listener;

    public BannerView(Activity activity, String placement, UnityBannerSize size) { super(activity); }

    public void setListener(IListener l) { listener = l; }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onBannerFailedToLoad(this, new BannerErrorInfo());
        });
    }

    public void destroy() { listener = null; }
}
