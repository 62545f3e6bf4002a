// Stand-in for the Adivery ad SDK (not the real service): the global listener of full-screen ads.
package com.adivery.sdk;

public interface AdiveryListener {
    void onInterstitialAdLoaded(String placementId);
    void onRewardedAdLoaded(String placementId);
    void onInterstitialAdShown(String placementId);
    void onRewardedAdShown(String placementId);
    void onInterstitialAdClicked(String placementId);
    void onRewardedAdClicked(String placementId);
    void onInterstitialAdClosed(String placementId);
    void onRewardedAdClosed(String placementId, boolean completed);
    void onAppOpenAdLoaded(String placementId);
    void onAppOpenAdShown(String placementId);
    void onAppOpenAdClicked(String placementId);
    void onAppOpenAdClosed(String placementId);
    void log(String placementId, String message);
}
