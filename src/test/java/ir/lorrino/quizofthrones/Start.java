package ir.lorrino.quizofthrones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: MainActivity under Robolectric, with this class playing the web layer's part. Without
 * -Dcalls it prints the plugins on the bridge. With -Dcalls=FILE it posts each step of the file (steps
 * are split by blank lines, each line a call "Plugin.method {json options}"), then prints every reply
 * and a line on what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String REPLY = "window.Capacitor.fromNative(";
    private static int callbackId = 0;

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        String calls = System.getProperty("calls");
        if (calls == null) {
            Field plugins = Bridge.class.getDeclaredField("plugins");
            plugins.setAccessible(true);
            System.out.println("plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
            return;
        }
        String file = new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8);
        for (String step : file.trim().split("\\n\\s*\\n")) {
            for (String call : step.trim().split("\\n")) {
                System.out.println("> " + call.trim());
                post(bridge, call);
            }
            for (JSONObject reply : settle(bridge)) System.out.println("< " + reply);
            System.out.println(screen(activity));
        }
    }

    /** Posts one call, "Plugin.method {json options}", to the bridge as the web layer does. */
    static void post(Bridge bridge, String call) throws Exception {
        String[] parts = call.trim().split("[.\\s]+", 3);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", parts[0]).put("methodName", parts[1])
                .put("options", new JSONObject(parts.length > 2 ? parts[2] : "{}")).toString());
    }

    /** Runs the plugin thread and the main looper until nothing more is due, and returns each reply. */
    static List<JSONObject> settle(Bridge bridge) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        while (true) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            done.await();
            if (main.isIdle()) return replies;
            // One task at a time: the WebView keeps only the last script it was asked to evaluate.
            main.runOneTask();
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != last && js.startsWith(REPLY)) {
                replies.add(new JSONObject(js.substring(REPLY.length(), js.length() - 1)));
            }
            last = js;
        }
    }

    /** The views laid over the content: AppCompat puts the content in a sub-decor, and addContentView lays views beside it. */
    static List<ViewGroup> overlays(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content).getParent().getParent();
        List<ViewGroup> overlays = new ArrayList<>();
        for (int i = 1; i < root.getChildCount(); i++) overlays.add((ViewGroup) root.getChildAt(i));
        return overlays;
    }

    /** One line on the screen: the decor view's system UI flags and each view laid over the content. */
    static String screen(Activity activity) {
        StringBuilder line = new StringBuilder("screen: systemUiVisibility=0x"
                + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
        for (ViewGroup overlay : overlays(activity)) {
            line.append(", overlay ").append(overlay.getVisibility() == View.VISIBLE ? "visible [" : "gone [");
            for (int j = 0; j < overlay.getChildCount(); j++) {
                View child = overlay.getChildAt(j);
                line.append(child.getClass().getSimpleName()).append(' ')
                        .append(child.getLayoutParams().width).append('x').append(child.getLayoutParams().height);
            }
            line.append(']');
        }
        return line.toString();
    }
}
