/*
 * Connects a Capacitor web app to the Adivery ad SDK: JavaScript can show interstitial or rewarded
 * ads, set a user id, and add or remove a bottom banner. Full-screen requests run one at a time.
 * showInterstitialAd or showRewardedAd stores the kept-alive call, its placement and its ad type
 * in shared fields, then either shows an ad that is already loaded or asks the SDK to prepare one.
 * The single global listener checks later SDK callbacks against those fields, shows the ad once it
 * loads, and resolves the pending call on close or on a log message. The SDK is configured once,
 * by the first method that supplies an appId while an activity exists.
 */
package ir.lorrino.quizofthrones;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.AdiveryAdListener;
import com.adivery.sdk.AdiveryBannerAdView;
import com.adivery.sdk.AdiveryListener;
import com.adivery.sdk.BannerSize;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Adivery")
public class AdiveryPlugin extends Plugin {

    /**
     * These tags mark which kind of full-screen request is pending, and are compared against
     * activeAdType.
     */
    private static final String AD_REWARDED = "rewarded";
    private static final String AD_INTERSTITIAL = "interstitial";

    /**
     * Set only after configure has run with a live activity, and never reset, so appIds passed
     * later are ignored.
     */
    private boolean configured = false;
    /**
     * This holds the single full-screen ad call in progress. While it is non-null, new show
     * requests are rejected, and only the resolve helpers clear it.
     */
    private PluginCall activeCall = null;
    /**
     * The placement of the pending call. Callbacks for any other placement are ignored.
     */
    private String activePlacementId = null;
    private String activeAdType = null;
    /**
     * The banner container currently added to the window, or null when there is none. It is read
     * and written on the UI thread.
     */
    private FrameLayout bannerLayout = null;

    // Global listener — defined once, registered when the SDK is configured
    private final AdiveryListener globalListener = new AdiveryListener() {

        // ── Loaded → show immediately ──────────────────────────────────────────

        @Override
        public void onInterstitialAdLoaded(String placementId) {
            // A load reacts only when it belongs to the pending interstitial. A preload for
            // another placement, or one arriving after the call has resolved, is ignored.
            if (AD_INTERSTITIAL.equals(activeAdType) && activeCall != null
                    && placementId.equals(activePlacementId)) {
                Activity activity = getActivity();
                if (activity != null) {
                    // The show runs on the UI thread, and isLoaded is checked again inside that
                    // task so showAd runs only for an ad still loaded when the task executes.
                    activity.runOnUiThread(() -> {
                        if (Adivery.isLoaded(placementId)) {
                            Adivery.showAd(placementId);
                        }
                    });
                }
            }
        }

        @Override
        public void onRewardedAdLoaded(String placementId) {
            // Same gating as for interstitials, but for the pending rewarded request.
            if (AD_REWARDED.equals(activeAdType) && activeCall != null
                    && placementId.equals(activePlacementId)) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (Adivery.isLoaded(placementId)) {
                            Adivery.showAd(placementId);
                        }
                    });
                }
            }
        }

        // ── Shown / impression ─────────────────────────────────────────────────

        @Override public void onInterstitialAdShown(String placementId) { }
        @Override public void onRewardedAdShown(String placementId) { }

        // ── Clicked ────────────────────────────────────────────────────────────

        @Override public void onInterstitialAdClicked(String placementId) { }
        @Override public void onRewardedAdClicked(String placementId) { }

        // ── Closed → resolve the plugin call ───────────────────────────────────

        @Override
        public void onInterstitialAdClosed(String placementId) {
            // A close ends the pending interstitial with shown set to true.
            if (AD_INTERSTITIAL.equals(activeAdType) && activeCall != null
                    && placementId.equals(activePlacementId)) {
                resolveActiveInterstitial(true, null);
            }
        }

        @Override
        public void onRewardedAdClosed(String placementId, boolean completed) {
            // The SDK's completed flag becomes the rewarded result. For example, closing before
            // the end gives {rewarded: false}.
            if (AD_REWARDED.equals(activeAdType) && activeCall != null
                    && placementId.equals(activePlacementId)) {
                resolveActiveRewarded(completed, null);
            }
        }

        // ── App open — not used, empty ──────────────────────────────────────────

        @Override public void onAppOpenAdLoaded(String placementId) { }
        @Override public void onAppOpenAdShown(String placementId) { }
        @Override public void onAppOpenAdClicked(String placementId) { }
        @Override public void onAppOpenAdClosed(String placementId) { }

        // ── Error / log ────────────────────────────────────────────────────────

        @Override
        public void log(String placementId, String message) {
            // Any log message for the active placement is treated as failure and ends the request
            // with false and the message as its reason, whichever ad type is pending.
            if (activeCall != null && placementId.equals(activePlacementId)) {
                if (AD_INTERSTITIAL.equals(activeAdType)) {
                    resolveActiveInterstitial(false, message);
                } else if (AD_REWARDED.equals(activeAdType)) {
                    resolveActiveRewarded(false, message);
                }
            }
        }
    };

    // ── Configure ─────────────────────────────────────────────────────────────

    private void ensureConfigured(String appId) {
        // Without an activity nothing is configured and configured stays false, so a later call
        // tries again.
        if (configured) return;
        Activity activity = getActivity();
        if (activity == null) return;
        Adivery.configure(activity.getApplication(), appId);
        // The listener is registered inside the same one-time guard as configure, so each SDK
        // event reaches it once.
        Adivery.addGlobalListener(globalListener);
        configured = true;
    }

    @Override
    protected void handleOnDestroy() {
        // The SDK keeps its listeners beyond this activity, so this plugin's listener leaves with it.
        Adivery.removeGlobalListener(globalListener);
    }

    // ── User ID ───────────────────────────────────────────────────────────────

    @PluginMethod
    public void setUserId(PluginCall call) {
        // userId is required. appId is optional and only triggers configuration when it is given.
        String userId = call.getString("userId");
        if (userId == null || userId.isEmpty()) {
            call.reject("userId is required");
            return;
        }
        String appId = call.getString("appId");
        if (appId != null && !appId.isEmpty()) {
            ensureConfigured(appId);
        }
        Adivery.setUserId(userId);
        call.resolve();
    }

    // ── Interstitial ──────────────────────────────────────────────────────────

    @PluginMethod
    public void showInterstitialAd(PluginCall call) {
        String appId       = call.getString("appId");
        String placementId = call.getString("placementId");

        if (appId == null || appId.isEmpty() || placementId == null || placementId.isEmpty()) {
            call.reject("appId and placementId are required");
            return;
        }
        // A second full-screen request while one is pending is rejected instead of replacing the
        // stored call.
        if (activeCall != null) {
            call.reject("Another ad request is in progress");
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        // The request state is set before configuring and showing, so that callbacks fired by
        // showAd or prepare can find this request. Keep-alive holds the call open until a close or
        // log callback resolves and releases it.
        activeCall = call;
        call.setKeepAlive(true);
        activePlacementId = placementId;
        activeAdType = AD_INTERSTITIAL;

        ensureConfigured(appId);

        // An ad that is already cached is shown at once and its close callback resolves the call.
        // Otherwise prepare is started, and onInterstitialAdLoaded shows the ad when it arrives.
        if (Adivery.isLoaded(placementId)) {
            Adivery.showAd(placementId);
        } else {
            Adivery.prepareInterstitialAd(activity, placementId);
        }
    }

    // ── Rewarded ──────────────────────────────────────────────────────────────

    @PluginMethod
    public void showRewardedAd(PluginCall call) {
        String appId       = call.getString("appId");
        String placementId = call.getString("placementId");
        String userId      = call.getString("userId");

        if (appId == null || appId.isEmpty() || placementId == null || placementId.isEmpty()) {
            call.reject("appId and placementId are required");
            return;
        }
        if (activeCall != null) {
            call.reject("Another ad request is in progress");
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        // Same order as for interstitials: the state is stored before configure and show, so
        // callbacks can match it.
        activeCall = call;
        call.setKeepAlive(true);
        activePlacementId = placementId;
        activeAdType = AD_REWARDED;

        ensureConfigured(appId);
        // The user id is optional and is set after configure, before the ad is shown or prepared.
        if (userId != null && !userId.isEmpty()) {
            Adivery.setUserId(userId);
        }

        if (Adivery.isLoaded(placementId)) {
            Adivery.showAd(placementId);
        } else {
            Adivery.prepareRewardedAd(activity, placementId);
        }
    }

    @PluginMethod
    public void cancelInterstitialAd(PluginCall call) {
        // Only a pending interstitial is cancelled, and it resolves with shown false and reason
        // "cancelled". A pending rewarded request is left alone, and the cancel call itself always
        // resolves.
        if (AD_INTERSTITIAL.equals(activeAdType)) {
            resolveActiveInterstitial(false, "cancelled");
        }
        call.resolve();
    }

    // ── Banner ────────────────────────────────────────────────────────────────

    @PluginMethod
    public void showBanner(PluginCall call) {
        String appId       = call.getString("appId");
        String placementId = call.getString("placementId");

        if (appId == null || appId.isEmpty() || placementId == null || placementId.isEmpty()) {
            call.reject("appId and placementId are required");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        // The banner is built on the UI thread, while this call resolves straight away, before the
        // banner exists or loads.
        activity.runOnUiThread(() -> {
            ensureConfigured(appId);
            // The previous banner is removed first, so at most one banner layout is attached.
            removeBannerInternal();

            bannerLayout = new FrameLayout(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // The banner is placed at the bottom of the window, centred horizontally.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            bannerLayout.setLayoutParams(params);
            activity.getWindow().addContentView(bannerLayout, params);

            // The listener keeps this local copy to compare with the field later. For example, if
            // showBanner runs twice, the first ad's onAdLoaded finds that bannerLayout no longer
            // equals its layout and does not attach.
            FrameLayout layout = bannerLayout;
            AdiveryBannerAdView adView = new AdiveryBannerAdView(activity);
            adView.setBannerSize(BannerSize.BANNER);
            adView.loadAd(placementId);
            adView.setBannerAdListener(new AdiveryAdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad view is attached only once loaded, and only if its own banner layout is
                    // still the current one.
                    if (bannerLayout == layout) layout.addView(adView);
                }
                @Override public void onAdClicked() { }
                @Override public void onAdShown() { }
            });
        });

        // Resolves without waiting for the load, so JavaScript is never told if the banner fails.
        call.resolve();
    }

    @PluginMethod
    public void removeBanner(PluginCall call) {
        Activity activity = getActivity();
        // Removal is queued on the UI thread and the call resolves without waiting. Without an
        // activity nothing is removed.
        if (activity != null) activity.runOnUiThread(this::removeBannerInternal);
        call.resolve();
    }

    private void removeBannerInternal() {
        // The layout is emptied, hidden and detached from the window.
        if (bannerLayout == null) return;
        bannerLayout.removeAllViews();
        bannerLayout.setVisibility(View.GONE);
        ((ViewGroup) bannerLayout.getParent()).removeView(bannerLayout);
        // Clearing the field lets later calls see that no banner exists.
        bannerLayout = null;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void resolveActiveInterstitial(boolean shown, String reason) {
        // The fields are cleared before resolving, so a new request can start at once. When no
        // call is pending this returns early, so a second resolve for the same request, such as a
        // close after a cancel, does nothing.
        PluginCall call = activeCall;
        activeCall = null;
        activePlacementId = null;
        activeAdType = null;
        if (call == null) return;
        // Releasing undoes the keep-alive set when the request began.
        call.release(bridge);
        JSObject result = new JSObject();
        // JavaScript receives {shown} plus a reason only when there is one.
        result.put("shown", shown);
        if (reason != null) result.put("reason", reason);
        call.resolve(result);
    }

    /**
     * Same clearing and release as the interstitial helper, but the result key is rewarded.
     */
    private void resolveActiveRewarded(boolean rewarded, String reason) {
        PluginCall call = activeCall;
        activeCall = null;
        activePlacementId = null;
        activeAdType = null;
        if (call == null) return;
        call.release(bridge);
        JSObject result = new JSObject();
        result.put("rewarded", rewarded);
        if (reason != null) result.put("reason", reason);
        call.resolve(result);
    }
}
