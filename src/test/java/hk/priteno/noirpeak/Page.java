package hk.priteno.noirpeak;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandInMediaStore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Plays the web page: starts MainActivity and calls plugin methods through its bridge, as the page does. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    private final AtomicInteger ids = new AtomicInteger();

    Page() {
        // The device's system WebView, which Capacitor checks for its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The device's gallery.
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    /** One call's answers: its result or error, and for a listener each event. */
    final class Call {
        final LinkedBlockingQueue<JSObject> answers = new LinkedBlockingQueue<>();
        final PluginCall call;

        Call(String plugin, String method, JSObject data) {
            MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
                @Override
                public void sendResponseMessage(PluginCall c, PluginResult success, PluginResult error) {
                    try {
                        PluginResult result = error != null ? error : success != null ? success : new PluginResult();
                        answers.add(new JSObject().put("success", error == null).put("data", new JSObject(result.toString())));
                    } catch (org.json.JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            call = new PluginCall(handler, plugin, String.valueOf(ids.incrementAndGet()), method, data);
            bridge.callPluginMethod(plugin, method, call);
        }

        /** The next answer, running the main looper while waiting; null when none came. */
        JSObject next(long ms) {
            long end = System.currentTimeMillis() + ms;
            try {
                do {
                    // The device's clock moves on as the wait goes on, so timed work is due.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    JSObject answer = answers.poll(20, TimeUnit.MILLISECONDS);
                    if (answer != null) return answer;
                } while (System.currentTimeMillis() < end);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        /** The resolved data; fails on a rejection or silence. */
        JSObject ok() throws Exception {
            JSObject answer = next(30000);
            if (answer == null) throw new AssertionError("no answer");
            if (!answer.getBool("success")) throw new AssertionError("rejected: " + answer.getJSObject("data"));
            return answer.getJSObject("data");
        }

        /** The rejection's code (or message when it has none); fails on a resolve or silence. */
        String error() throws Exception {
            JSObject answer = next(30000);
            if (answer == null) throw new AssertionError("no answer");
            if (answer.getBool("success")) throw new AssertionError("resolved: " + answer.getJSObject("data"));
            JSObject data = answer.getJSObject("data");
            return data.has("code") ? data.getString("code") : data.getString("message");
        }
    }

    /** Runs what is queued on the main thread. */
    void next() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of the device's time pass, with the app's threads running alongside. */
    void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(4);
        }
    }

    Call call(String plugin, String method, JSObject data) {
        return new Call(plugin, method, data);
    }

    Call call(String plugin, String method) {
        return call(plugin, method, new JSObject());
    }

    /** Registers for a plugin's event; its next() answers are the events. */
    Call listen(String plugin, String event) {
        return call(plugin, "addListener", new JSObject().put("eventName", event));
    }
}
