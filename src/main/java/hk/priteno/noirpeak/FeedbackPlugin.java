/*
 * Gives the web layer a short vibration call and a ringer-mode query. haptic finds the vibrator
 * (VibratorManager's default on API 31+, the plain service before that) and picks an effect by
 * type and API level. It always resolves, even with no vibrator or a failed vibrate. ringer maps
 * AudioManager's mode to a string.
 */
package hk.priteno.noirpeak;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 轻量触觉 + 铃声模式探测。
 * haptic()：type 为 tap（默认）/ confirm / reject（双段）/ long。
 * Android 10+ 用系统预定义效果（reject 用波形）；8-9 用单次振动；更老机型直接振动。无振动器静默 resolve。
 * ringer()：返回 silent / vibrate / normal。
 */
@CapacitorPlugin(name = "Feedback")
public class FeedbackPlugin extends Plugin {

    @PluginMethod
    public void haptic(PluginCall call) {
        // A type value that isn't listed falls to the default branch and plays like tap.
        String type = call.getString("type", "tap");
        Vibrator v = vibrator();
        if (v != null && v.hasVibrator()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    VibrationEffect eff;
                    switch (type) {
                        case "long":    eff = VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK); break;
                        case "confirm": eff = VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK); break;
                        // The timings are in milliseconds: wait 0, on 30, off 50, on 30. A repeat
                        // index of -1 plays the pattern once.
                        case "reject":  eff = VibrationEffect.createWaveform(new long[]{0, 30, 50, 30}, -1); break;
                        default:        eff = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK); break;
                    }
                    v.vibrate(eff);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26–28 gets a 30 ms one-shot for long and 10 ms for everything else, so
                    // confirm and reject feel the same as tap there.
                    v.vibrate(VibrationEffect.createOneShot("long".equals(type) ? 30 : 10, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate("long".equals(type) ? 30 : 10);
                }
            } catch (Exception ignored) { /* 振动失败不拦流程 */ }
        }
        call.resolve();
    }

    @PluginMethod
    public void ringer(PluginCall call) {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // If no AudioManager is available, the mode is reported as normal.
        int mode = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
        JSObject r = new JSObject();
        r.put("mode", mode == AudioManager.RINGER_MODE_SILENT ? "silent"
            : mode == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "normal");
        call.resolve(r);
    }

    /**
     * Returns null when VibratorManager is unavailable on API 31+, and haptic treats null as no
     * vibrator.
     */
    private Vibrator vibrator() {
        Context c = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm == null ? null : vm.getDefaultVibrator();
        }
        return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
