/*
 * Holds BootSplash.ready() calls until answer() releases them; in any other Activity the call
 * resolves at once.
 */
package hk.priteno.noirpeak;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/** BootSplash.ready(): the page reports it has drawn; the call stays pending until MainActivity answers. */
@CapacitorPlugin(name = "BootSplash")
public class BootSplashPlugin extends Plugin {

    static volatile boolean ready;

    /**
     * Static, so it is shared by all plugin instances; ready() and answer() both synchronize on
     * the list itself.
     */
    private static final List<PluginCall> waiting = new ArrayList<>();

    @PluginMethod
    public void ready(PluginCall call) {
        ready = true;
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            // Keep the call pending until MainActivity calls answer().
            synchronized (waiting) {
                waiting.add(call);
            }
            // bootDrawn is posted before bootAnswer, so the UI thread runs them in that order.
            activity.runOnUiThread(activity::bootDrawn);
            activity.runOnUiThread(activity::bootAnswer);
        } else {
            call.resolve();
        }
    }

    static void answer() {
        List<PluginCall> calls;
        synchronized (waiting) {
            // Calls are copied and the list is cleared under the lock, then resolved outside it,
            // so each pending call resolves once.
            calls = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (PluginCall call : calls) call.resolve();
    }
}
