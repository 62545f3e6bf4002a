/*
 * Robolectric tests that drive the Adivery plugin through the bridge as the web layer would.
 * Start.post sends each call and Start.settle runs the plugin thread and the main looper until
 * every reply has arrived. Private state of the plugin, the bridge and the stub SDK's static
 * fields is then read by reflection. The banner tests look at the views laid beside the activity's
 * content.
 */
package ir.lorrino.quizofthrones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.AdiveryBannerAdView;
import com.adivery.sdk.AdiveryListener;
import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdiveryPluginTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own activity and
     * bridge.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Bridge bridge = activity.getBridge();

    /** Posts the calls together as the web layer would, and returns what each reply gave, in order. */
    private List<String> call(String... calls) throws Exception {
        // All calls are posted before anything settles, so a call can find an earlier one still
        // pending. The list holds replies in the order they reached the WebView, not the order of
        // posting: an immediate rejection comes ahead of a reply that waits for an ad to load.
        for (String c : calls) Start.post(bridge, "Adivery." + c);
        List<String> results = new ArrayList<>();
        for (JSONObject reply : Start.settle(bridge)) {
            // A success gives its data as text, "null" when the call resolved with none; a failure
            // gives "error: " and the message.
            results.add(reply.getBoolean("success") ? String.valueOf(reply.opt("data"))
                    : "error: " + reply.getJSONObject("error").getString("message"));
        }
        return results;
    }

    /**
     * Reads a private field by reflection; pass a null owner to read a static field, such as the
     * stub SDK's userId.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void setUserIdPassesTheIdOnAndRequiresOne() throws Exception {
        // The first call resolves with no data, and the empty userId is rejected. The stored id
        // stays "u1".
        assertEquals("[null, error: userId is required]",
                call("setUserId {\"userId\":\"u1\",\"appId\":\"a1\"}", "setUserId {\"userId\":\"\"}").toString());
        assertEquals("u1", field(Adivery.class, null, "userId"));
    }

    @Test
    public void interstitialIsShownAndResolvesOnceClosed() throws Exception {
        // The stub loads the ad one main-looper task later and closes it at once, so a single
        // settle sees it resolve as shown.
        assertEquals("[{\"shown\":true}]", call("showInterstitialAd {\"appId\":\"a1\",\"placementId\":\"i1\"}").toString());
    }

    @Test
    public void interstitialRejectsMissingParametersAndASecondRequest() throws Exception {
        // Trace: the first call lacks placementId and fails at once. i2 waits for its load, so i3
        // is rejected while i2 is pending. i2's reply comes last, once its ad has loaded and
        // closed.
        assertEquals("[error: appId and placementId are required, error: Another ad request is in progress, {\"shown\":true}]",
                call("showInterstitialAd {\"appId\":\"a1\"}",
                        "showInterstitialAd {\"appId\":\"a1\",\"placementId\":\"i2\"}",
                        "showInterstitialAd {\"appId\":\"a1\",\"placementId\":\"i3\"}").toString());
    }

    @Test
    public void aLogForThePendingPlacementResolvesItAsNotShown() throws Exception {
        // Posted but not settled, so the ad has not loaded when the log below arrives.
        Start.post(bridge, "Adivery.showInterstitialAd {\"appId\":\"a1\",\"placementId\":\"i4\"}");
        AdiveryListener listener = (AdiveryListener) field(AdiveryPlugin.class,
                bridge.getPlugin("Adivery").getInstance(), "globalListener");
        // The ad service answers on the plugin thread, before the ad has loaded.
        bridge.execute(() -> listener.log("i4", "no fill"));
        // call() with no calls only settles and collects the pending reply, which carries the log
        // message as its reason.
        assertEquals("[{\"shown\":false,\"reason\":\"no fill\"}]", call().toString());
    }

    @Test
    public void rewardedAdRewardsAndPassesTheUserIdOn() throws Exception {
        assertEquals("[{\"rewarded\":true}]",
                call("showRewardedAd {\"appId\":\"a1\",\"placementId\":\"r1\",\"userId\":\"u2\"}").toString());
        assertEquals("u2", field(Adivery.class, null, "userId"));
    }

    @Test
    public void cancelEndsOnlyAPendingInterstitial() throws Exception {
        // Cancelling a pending interstitial first resolves it as not shown with reason
        // "cancelled", then resolves the cancel call itself with no data.
        assertEquals("[{\"shown\":false,\"reason\":\"cancelled\"}, null]",
                call("showInterstitialAd {\"appId\":\"a1\",\"placementId\":\"i5\"}", "cancelInterstitialAd").toString());
        // With only a rewarded ad pending, cancel resolves first, and the rewarded ad still
        // completes afterwards.
        assertEquals("[null, {\"rewarded\":true}]",
                call("showRewardedAd {\"appId\":\"a1\",\"placementId\":\"r2\"}", "cancelInterstitialAd").toString());
        // Ended requests are no longer kept by the bridge.
        assertEquals("{}", field(Bridge.class, bridge, "savedCalls").toString());
    }

    @Test
    public void destroyingTheActivityTakesItsListenerOffTheSdk() throws Exception {
        // A separate controller lets this activity be destroyed without touching the one the other
        // tests share.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Bridge bridge = controller.get().getBridge();
        Start.post(bridge, "Adivery.setUserId {\"userId\":\"u3\",\"appId\":\"a1\"}");
        Start.settle(bridge);
        // The listener is read only after the call has settled, and the test then looks for that
        // same object in the stub SDK's static list.
        Object listener = field(AdiveryPlugin.class, bridge.getPlugin("Adivery").getInstance(), "globalListener");
        controller.destroy();
        assertFalse(((List<?>) field(Adivery.class, null, "listeners")).contains(listener));
    }

    /** The banners laid over the content that are visible and hold an ad. */
    private List<ViewGroup> banners() {
        List<ViewGroup> banners = new ArrayList<>();
        for (ViewGroup overlay : Start.overlays(activity)) {
            // Hidden or empty containers are left out, so a banner that was removed by hiding or
            // emptying its container does not count.
            if (overlay.getVisibility() == View.VISIBLE && overlay.getChildCount() > 0) banners.add(overlay);
        }
        return banners;
    }

    @Test
    public void showBannerLaysOneBannerAtTheBottomCentre() throws Exception {
        // Both banners are asked for before either ad has loaded.
        assertEquals("[null, error: appId and placementId are required, null]",
                call("showBanner {\"appId\":\"a1\",\"placementId\":\"b1\"}", "showBanner {\"placementId\":\"b1\"}",
                        "showBanner {\"appId\":\"a1\",\"placementId\":\"b2\"}").toString());
        // Of the two valid requests, only one visible banner may remain, and it holds exactly one
        // view.
        List<ViewGroup> banners = banners();
        assertEquals(1, banners.size());
        assertEquals(1, banners.get(0).getChildCount());
        // The cast fails unless the container was given FrameLayout layout params, which carry its
        // gravity.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banners.get(0).getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(AdiveryBannerAdView.class, banners.get(0).getChildAt(0).getClass());
    }

    @Test
    public void removeBannerTakesItOffTheWindowAndResolvesWithNone() throws Exception {
        call("showBanner {\"appId\":\"a1\",\"placementId\":\"b3\"}");
        // A second removeBanner, with no banner left, still resolves with no data.
        assertEquals("[null, null]", call("removeBanner", "removeBanner").toString());
        // No overlays remain at all, so the container is taken off the window, not just hidden.
        assertEquals(0, Start.overlays(activity).size());
    }
}
