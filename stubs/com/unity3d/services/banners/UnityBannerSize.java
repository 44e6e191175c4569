/* Stand-in for the Unity Ads SDK, which is not here: it shows no ads, its initialisation fails
 * and every load answers no-fill, each on the main thread. */
package com.unity3d.services.banners;

public final class UnityBannerSize {
    public UnityBannerSize(int width, int height) {}
}
