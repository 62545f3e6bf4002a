// Stand-in for the Adivery ad SDK (not the real service): the listener of one banner.
package com.adivery.sdk;

public interface AdiveryAdListener {
    void onAdLoaded();
    void onAdClicked();
    void onAdShown();
}
