/*
 * Exposes setImmersive, which passes the enabled flag (false by default) to MainActivity's
 * setImmersive on the UI thread, then resolves.
 */
package ir.lorrino.quizofthrones;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemUi")
public class SystemUiPlugin extends Plugin {

    @PluginMethod
    public void setImmersive(PluginCall call) {
        Boolean enable = call.getBoolean("enabled", false);

        getActivity().runOnUiThread(() -> {
            AppCompatActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).setImmersive(enable);
            }
            // Resolves even when the activity is not a MainActivity, in which case the flag has no
            // effect.
            call.resolve();
        });
    }
}
