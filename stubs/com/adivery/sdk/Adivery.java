// Stand-in for the Adivery ad SDK (not the real service): full-screen ads load a moment later on the
// main thread, and a shown ad is closed at once (a rewarded ad as completed).
package com.adivery.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Adivery {

    private static final List<AdiveryListener> listeners = new CopyOnWriteArrayList<>();
    /** Loaded placements, each with whether it is a rewarded ad. */
    private static final Map<String, Boolean> loaded = new ConcurrentHashMap<>();
    private static String appId;
    private static String userId;

    private Adivery() {}

    public static void configure(Application application, String appId) {
        Adivery.appId = appId;
    }

    public static void addGlobalListener(AdiveryListener listener) {
        listeners.add(listener);
    }

    public static void removeGlobalListener(AdiveryListener listener) {
        listeners.remove(listener);
    }

    public static void setUserId(String userId) {
        Adivery.userId = userId;
    }

    public static boolean isLoaded(String placementId) {
        return loaded.containsKey(placementId);
    }

    public static void prepareInterstitialAd(Context context, String placementId) {
        prepare(placementId, false);
    }

    public static void prepareRewardedAd(Context context, String placementId) {
        prepare(placementId, true);
    }

    /**
     * Every request loads in this stub, one main-looper task later. No failure ever reaches the
     * listeners, so the tests produce such an answer by calling log themselves.
     */
    private static void prepare(String placementId, boolean rewarded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded.put(placementId, rewarded);
            for (AdiveryListener l : listeners) {
                if (rewarded) l.onRewardedAdLoaded(placementId);
                else l.onInterstitialAdLoaded(placementId);
            }
        });
    }

    public static void showAd(String placementId) {
        Boolean rewarded = loaded.remove(placementId);
        if (rewarded == null) return;
        for (AdiveryListener l : listeners) {
            if (rewarded) {
                l.onRewardedAdShown(placementId);
                l.onRewardedAdClosed(placementId, true);
            } else {
                l.onInterstitialAdShown(placementId);
                l.onInterstitialAdClosed(placementId);
            }
        }
    }
}
