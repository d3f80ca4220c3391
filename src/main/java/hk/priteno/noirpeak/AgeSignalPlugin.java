/*
 * Capacitor plugin with three separate calls: microphone permission, the Play age signals check,
 * and routing call audio to the speaker or earpiece. check chains two Play tasks: first an access
 * request tied to the current Activity, then the age range query, which runs only if the access
 * status is SHARED. Every check outcome, failures included, resolves with an object holding
 * available, status and over18 instead of rejecting, so the page branches on status. microphone
 * and speaker reject on failure, each with its own name as the message.
 */
package hk.priteno.noirpeak;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsStatus;

import org.json.JSONObject;

/**
 * 把 Google Play age signals 的年龄分段和 over18 结果交给前端；
 * 另外负责麦克风权限和免提/听筒切换。
 */
@CapacitorPlugin(
    name = "AgeSignal",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class AgeSignalPlugin extends Plugin {

    @PluginMethod
    public void microphone(PluginCall call) {
        // If permission is already granted, the call resolves at once without prompting; otherwise
        // the prompt's outcome goes to microphoneResult, which the string name binds to.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            call.resolve();
            return;
        }
        requestPermissionForAlias("microphone", call, "microphoneResult");
    }

    @PermissionCallback
    private void microphoneResult(PluginCall call) {
        // The state is read again after the prompt; a denial rejects with "microphone".
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("microphone");
        }
    }

    @PluginMethod
    public void check(PluginCall call) {
        // Resolved rather than rejected, so the page reads status "no_activity"; the access
        // request below needs the Activity.
        if (getActivity() == null || getContext() == null) {
            call.resolve(unavailable("no_activity"));
            return;
        }
        AgeSignalsManager manager =
            AgeSignalsManagerFactory.create(getContext().getApplicationContext());

        // 先申请授权；授权结果决定是否能查分段
        manager
            .requestAgeSignalsAccess(
                AgeSignalsAccessRequest.builder().setActivity(getActivity()).build()
            )
            .addOnSuccessListener((AgeSignalsAccessResult result) -> {
                Integer status = result.ageSignalsStatus();
                // null is tested first, so comparing the Integer with SHARED never unboxes null;
                // any other status counts as not shared.
                if (status == null || status != AgeSignalsStatus.SHARED) {
                    // 未共享
                    call.resolve(unavailable("not_shared"));
                    return;
                }
                // 已共享 → 查年龄分段
                AgeSignalsRequest verify = AgeSignalsRequest.builder().build();
                manager
                    .checkAgeSignals(verify)
                    .addOnSuccessListener((AgeSignalsResult r) -> {
                        Integer lower = r.ageLower();
                        Integer upper = r.ageUpper();
                        JSObject ret = new JSObject();
                        ret.put("status", "shared");
                        // Each bound is added only when present, so the page must not assume both
                        // keys exist.
                        if (lower != null) ret.put("ageLower", lower);
                        if (upper != null) ret.put("ageUpper", upper);
                        // 判定规则：
                        //   * ageLower >= 18：成年
                        //   * ageUpper < 18 或 ageLower < 18：未成年
                        //   * 其余（两值都缺等）：available=false，over18 未知
                        if (lower != null && lower >= 18) {
                            ret.put("available", true);
                            ret.put("over18", true);
                        } else if (upper != null && upper < 18) {
                            // 未成年分段：upper 明确低于 18，就算 lower 缺失也落到这一支。
                            ret.put("available", true);
                            ret.put("over18", false);
                        } else if (lower != null && lower < 18) {
                            // ageLower < 18 同样按未成年处理。
                            ret.put("available", true);
                            ret.put("over18", false);
                        } else {
                            // Reached only when lower is null and upper is null or at least 18,
                            // for example upper 20 with no lower, because any non-null lower lands
                            // in the first or third branch.
                            ret.put("available", false);
                            // JSONObject.NULL makes over18 an explicit JSON null rather than a
                            // missing key, matching unavailable().
                            ret.put("over18", JSONObject.NULL);
                        }
                        call.resolve(ret);
                    })
                    .addOnFailureListener(e ->
                        call.resolve(unavailable("check_failed"))
                    );
            })
            .addOnFailureListener(e -> call.resolve(unavailable("unavailable")));
    }

    // Builds the shape every non-shared result uses: available false, over18 null and the given
    // status text.
    private JSObject unavailable(String status) {
        JSObject r = new JSObject();
        r.put("available", false);
        r.put("status", status);
        r.put("over18", JSONObject.NULL);
        return r;
    }

    @PluginMethod
    public void speaker(PluginCall call) {
        // 切换通话音频走免提喇叭还是听筒；reset 清除强制选择。
        AudioManager am = (getContext() == null) ? null
            : (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            call.reject("speaker");
            return;
        }
        // Boolean.TRUE.equals turns a null from getBoolean into false; on defaults to true and
        // reset to false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        boolean reset = Boolean.TRUE.equals(call.getBoolean("reset", false));
        try {
            // Below API 31, reset forces the speakerphone off, because !reset && on is false
            // whenever reset is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+ 走 communication device：选中喇叭或听筒，
                // 找不到对应设备或选择失败时 reject；reset 时清除强制选择。
                if (reset) {
                    am.clearCommunicationDevice();
                } else {
                    int wanted = on ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                    boolean selected = false;
                    // Only the first device of the wanted type is tried; if none is listed, or
                    // setCommunicationDevice returns false, the call rejects.
                    for (AudioDeviceInfo device : am.getAvailableCommunicationDevices()) {
                        if (device.getType() == wanted) {
                            selected = am.setCommunicationDevice(device);
                            break;
                        }
                    }
                    if (!selected) {
                        call.reject("speaker");
                        return;
                    }
                }
            } else {
                // 低版本没有 communication device API。
                am.setSpeakerphoneOn(!reset && on);
            }
            JSObject ret = new JSObject();
            // Echoes the requested on value, even when reset cleared the selection instead of
            // applying it.
            ret.put("on", on);
            call.resolve(ret);
        } catch (Exception ex) {
            call.reject("speaker");
        }
    }
}
