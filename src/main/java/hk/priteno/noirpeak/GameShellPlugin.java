/*
 * Lets the web layer take over the back key and limit WebView text size. The static guard flag and
 * live instance connect takeBack to the most recently loaded plugin: it sends a back event and
 * returns true only while guarding is on. capTextZoom records the WebView's first textZoom in
 * phoneZoom and clamps to it. restoreTextZoom puts that value back and clears it, so the next cap
 * reads the setting again.
 */
package hk.priteno.noirpeak;

import android.webkit.WebSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 游戏壳原生配合：
 * - guardBack：开启后返回键改为向 JS 发 back 事件，而不是退出；
 * - capTextZoom/restoreTextZoom：系统"字体大小"会放大 WebView 文字把 UI 撑裂，
 *   这里给 WebView textZoom 封顶（不超过原值），复原时恢复记录的原始值。
 */
@CapacitorPlugin(name = "GameShell")
public class GameShellPlugin extends Plugin {
    /**
     * volatile so that a write from guardBack is seen by whichever thread later calls takeBack.
     */
    private static volatile boolean guard = false;
    /**
     * Reassigned on every load, so it points at the last loaded instance. It is null until the
     * first load.
     */
    private static GameShellPlugin live;
    /**
     * null means no original zoom is recorded; it is read and written only inside runOnUiThread
     * blocks.
     */
    private Integer phoneZoom;

    @Override
    public void load() { live = this; }

    /** 返回键时调用：拦截开启则通知 JS 并吞掉本次返回。 */
    static boolean takeBack() {
        GameShellPlugin p = live;
        if (!guard || p == null) return false;
        p.notifyListeners("back", new JSObject());
        return true;
    }

    @PluginMethod
    public void guardBack(PluginCall call) {
        // If "on" is missing, the default is false, which turns guarding off.
        guard = Boolean.TRUE.equals(call.getBoolean("on", false));
        call.resolve();
    }

    @PluginMethod
    public void capTextZoom(PluginCall call) {
        int max = call.getInt("max", 110);
        getActivity().runOnUiThread(() -> {
            if (getBridge() == null || getBridge().getWebView() == null) { call.resolve(); return; }
            WebSettings s = getBridge().getWebView().getSettings();
            if (phoneZoom == null) phoneZoom = s.getTextZoom();       // 首次记录原始 textZoom
            // The cap is raised to at least 50 and never exceeds the recorded original. Original
            // 130 with max 110 gives 110; original 100 with max 110 stays 100; original 100 with
            // max 20 gives 50.
            s.setTextZoom(Math.min(phoneZoom, Math.max(50, max)));
            JSObject r = new JSObject();
            r.put("phone", phoneZoom);
            r.put("now", s.getTextZoom());
            call.resolve(r);
        });
    }

    @PluginMethod
    public void restoreTextZoom(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (phoneZoom != null && getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().getSettings().setTextZoom(phoneZoom);
            }
            // Cleared even when no WebView was available, so the next capTextZoom records a fresh
            // original.
            phoneZoom = null;
            call.resolve();
        });
    }
}
