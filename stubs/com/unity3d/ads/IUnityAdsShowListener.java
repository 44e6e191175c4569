/* Stand-in for the Unity Ads SDK, which is not here: it shows no ads, its initialisation fails
 * and every load answers no-fill, each on the main thread. */
package com.unity3d.ads;

public interface IUnityAdsShowListener {
    void onUnityAdsShowFailure(String placement, UnityAds.UnityAdsShowError error, String message);
    void onUnityAdsShowStart(String placement);
    void onUnityAdsShowClick(String placement);
    void onUnityAdsShowComplete(String placement, UnityAds.UnityAdsShowCompletionState state);
}
