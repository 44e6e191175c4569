/* Stand-in for the Unity Ads SDK, which is not here: it shows no ads, its initialisation fails
 * and every load answers no-fill, each on the main thread. */
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placement);
    void onUnityAdsFailedToLoad(String placement, UnityAds.UnityAdsLoadError error, String message);
}
