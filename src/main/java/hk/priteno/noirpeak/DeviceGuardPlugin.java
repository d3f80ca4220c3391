/*
 * Gives the web layer two Capacitor calls. info returns a device id plus a list of risk tags, and
 * attest asks Play Integrity for a token bound to a nonce the caller supplies. The id is a SHA-256
 * of ANDROID_ID and the package name; when ANDROID_ID is missing or a known shared value, it falls
 * back to a random id kept in SharedPreferences. Each risk tag comes from an independent check
 * (root files, build fields, PC traits, hook traces, proxy settings, debugger state). Each check
 * swallows its own errors and then counts as not detected.
 */
package hk.priteno.noirpeak;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.model.IntegrityErrorCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备风险检测 + Play Integrity 认证。
 * <p>
 * info()    给 JS 用：稳定设备 id + 风险标记（root / 模拟器 / PC 模拟器 / hook / 代理 / 调试）。
 * attest()  请求 Play Integrity token，绑定调用方给的 nonce。
 */
@CapacitorPlugin(name = "DeviceGuard")
public class DeviceGuardPlugin extends Plugin {

    /**
     * Resolves { id, name, risks }. name is manufacturer and model joined by a space and trimmed,
     * so an empty manufacturer leaves just the model. risks is an empty array when no check fires.
     */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject r = new JSObject();
        r.put("id", deviceId());
        r.put("name", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        r.put("risks", new JSArray(risks()));
        call.resolve(r);
    }

    /**
     * Play Integrity（classic 请求）：返回 { platform: "android", token }。
     * nonce 须 16-500 字符 (A-Za-z0-9_-)；cloudProjectNumber 可选，须为 1-19 位数字。
     */
    @PluginMethod
    public void attest(PluginCall call) {
        String nonce = call.getString("nonce");
        // matches tests the whole string, so one character outside the set, or a length outside
        // 16–500, rejects with code bad_nonce before Play Integrity is contacted.
        if (nonce == null || !nonce.matches("[A-Za-z0-9_-]{16,500}")) {
            call.reject("bad nonce", "bad_nonce");
            return;
        }
        IntegrityTokenRequest.Builder b = IntegrityTokenRequest.builder().setNonce(nonce);
        String project = call.getString("cloudProjectNumber");
        // An absent or malformed project number is ignored rather than rejected, and the request
        // then goes out without one.
        if (project != null && project.matches("[0-9]{1,19}")) {
            b.setCloudProjectNumber(Long.parseLong(project));
        }
        // Anything thrown synchronously while creating the manager or issuing the request is
        // reported as unsupported. Failures delivered later go to the failure listener, which uses
        // unsupported(e) to choose between unsupported and failed.
        try {
            IntegrityManagerFactory.create(getContext().getApplicationContext())
                .requestIntegrityToken(b.build())
                .addOnSuccessListener(resp -> {
                    JSObject r = new JSObject();
                    r.put("platform", "android");
                    r.put("token", resp.token());
                    call.resolve(r);
                })
                .addOnFailureListener(e -> call.reject(String.valueOf(e.getMessage()), unsupported(e) ? "unsupported" : "failed"));
        } catch (Throwable t) {
            call.reject("unsupported", "unsupported");
        }
    }

    /** 这些错误码表示 Integrity 在本机不可用（API 不可用 / 未装 Play 商店或 Play 服务 / 版本过旧）。 */
    private static boolean unsupported(Exception e) {
        // Only IntegrityServiceException carries an error code, so every other exception type is
        // reported as failed.
        if (e instanceof IntegrityServiceException) {
            int c = ((IntegrityServiceException) e).getErrorCode();
            return c == IntegrityErrorCode.API_NOT_AVAILABLE
                || c == IntegrityErrorCode.PLAY_STORE_NOT_FOUND
                || c == IntegrityErrorCode.PLAY_SERVICES_NOT_FOUND
                || c == IntegrityErrorCode.PLAY_STORE_VERSION_OUTDATED
                || c == IntegrityErrorCode.PLAY_SERVICES_VERSION_OUTDATED;
        }
        return false;
    }

    /**
     * Returns 32 lowercase hex characters taken from the first 16 bytes of SHA-256 over
     * ANDROID_ID, a colon and the package name. The same device therefore yields a different id
     * for each package. Each byte prints as two digits, so 0x0a becomes 0a.
     */
    private String deviceId() {
        Context c = getContext();
        String aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // null/空/已知共享占位值不能当设备身份，改用本地随机 id。
        if (sharedAndroidId(aid)) return ownId(c);
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                .digest((aid + ":" + c.getPackageName()).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 16; i++) s.append(String.format(Locale.ROOT, "%02x", d[i]));
            return s.toString();
        } catch (Exception e) {
            // Used only if the digest can't be computed. It keeps the alphanumerics of "a" plus
            // aid and appends 16 zeros, so the result is never empty, but its length follows aid.
            return ("a" + aid).replaceAll("[^A-Za-z0-9]", "") + "0000000000000000";
        }
    }

    /** 旧机型/模拟器可能给共享的固定 ANDROID_ID，这些不能当作设备身份。 */
    static boolean sharedAndroidId(String aid) {
        if (aid == null) return true;
        // The value is trimmed and lowercased before the tests, so " NULL " counts as shared. "0+"
        // catches an all-zero value of any length.
        String s = aid.trim().toLowerCase(Locale.ROOT);
        return s.isEmpty()
            || s.matches("0+")
            || s.equals("9774d56d682e549c")
            || s.equals("unknown")
            || s.equals("null");
    }

    /** 备用随机 id（ANDROID_ID 不可用时）：首次生成后存入 SharedPreferences，之后复用。 */
    private String ownId(Context c) {
        SharedPreferences p = c.getSharedPreferences("nyxpeak_device", Context.MODE_PRIVATE);
        String t = p.getString("rid", null);
        // A stored value is reused only if it is exactly 32 lowercase hex characters; anything
        // else is replaced below.
        if (t != null && t.matches("[0-9a-f]{32}")) return t;
        // A UUID string without its hyphens is 32 lowercase hex digits, so it passes the check
        // above on the next call.
        String r = UUID.randomUUID().toString().replace("-", "");
        // commit writes synchronously, so the id is persisted before it is returned. Its boolean
        // result is not checked.
        p.edit().putString("rid", r).commit();
        return r;
    }

    /**
     * Tags are added in a fixed order: root, emulator or pcemu, hook, proxy, debug. onPc runs only
     * when emulator() is false, so emulator and pcemu never appear together.
     */
    private List<String> risks() {
        List<String> r = new ArrayList<>();
        if (rooted()) r.add("root");
        if (emulator()) r.add("emulator");
        else if (onPc()) r.add("pcemu");
        if (hooked()) r.add("hook");
        if (proxied()) r.add("proxy");
        if (debugged()) r.add("debug");
        return r;
    }

    // —— 信号 ——

    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/vendor/bin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/su/bin/su",
        "/system/sd/xbin/su", "/system/bin/failsafe/su", "/system/app/Superuser.apk",
        "/data/adb/magisk", "/sbin/.magisk", "/cache/.disable_magisk", "/dev/.magisk.unblock",
    };

    /**
     * The first listed path that exists returns true. File.exists gives false for paths it cannot
     * inspect, so those count as absent.
     */
    private boolean rooted() {
        for (String p : SU_PATHS) {
            if (new File(p).exists()) return true;
        }
        return false;
    }

    private boolean emulator() {
        // Each Build field is lowercased once so every test below ignores case. The first match
        // returns true.
        String fp = Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        String model = Build.MODEL.toLowerCase(Locale.ROOT);
        String mf = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String hw = Build.HARDWARE.toLowerCase(Locale.ROOT);
        String prod = Build.PRODUCT.toLowerCase(Locale.ROOT);
        if (fp.startsWith("generic") || fp.startsWith("unknown")
            || fp.contains("emulator") || fp.contains("sdk_gphone")) return true;
        if (model.contains("google_sdk") || model.contains("emulator")
            || model.contains("android sdk built for")) return true;
        if (mf.contains("genymotion") || hw.equals("goldfish") || hw.equals("ranchu")
            || hw.contains("vbox")) return true;
        if (prod.contains("sdk") || prod.contains("emulator") || prod.contains("simulator")) return true;
        // QEMU 启动属性标记
        if ("1".equals(prop("ro.kernel.qemu")) || "1".equals(prop("ro.boot.qemu"))) return true;
        // Waydroid（容器内跑 Android，只能靠特征串识别）
        if (fp.contains("waydroid") || model.contains("waydroid") || prod.contains("waydroid")
            || hw.contains("waydroid")) return true;
        // 常见桌面模拟器的硬件名
        if (hw.equals("vbox86") || hw.contains("nox") || hw.contains("ttvm")
            || hw.equals("android_x86")) return true;
        return false;
    }

    /** 运行在 PC 上：x86 ABI、WSA / ChromeOS 特征或已知 PC 模拟器文件。 */
    private boolean onPc() {
        // Any supported ABI that starts with x86 tags the device as PC, whatever its other traits.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi != null && abi.toLowerCase(Locale.ROOT).startsWith("x86")) return true;
        }
        // WSA 特征：Microsoft/Subsystem 字样、windows 硬件名
        String mf = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String model = Build.MODEL.toLowerCase(Locale.ROOT);
        String hw = Build.HARDWARE.toLowerCase(Locale.ROOT);
        if ((mf.contains("microsoft") && model.contains("subsystem")) || hw.startsWith("windows")) return true;
        // ChromeOS 设备名（_cheets）
        if (Build.DEVICE != null && Build.DEVICE.endsWith("_cheets")) return true;
        // ChromeOS ARC 系统特性
        try {
            // The feature lookups are wrapped so that an error here skips straight to the file
            // checks instead of failing info.
            PackageManager pm = getContext().getPackageManager();
            if (pm.hasSystemFeature("org.chromium.arc")
                || pm.hasSystemFeature("org.chromium.arc.device_management")) return true;
        } catch (Exception ignored) {}
        // 已知 PC 模拟器文件路径
        for (String p : PC_EMU_FILES) {
            if (new File(p).exists()) return true;
        }
        return false;
    }

    /**
     * Marker files checked last by onPc. If any one exists, onPc returns true.
     */
    private static final String[] PC_EMU_FILES = {
        "/data/.bluestacks.prop",        // BlueStacks
        "/system/bin/nox-prop",          // 夜神
        "/system/lib/libnoxspeedup.so",
        "/system/bin/ldinit",            // 雷电
        "/system/lib/libldutils.so",
        "/system/bin/nemuVM-prop",       // MuMu
        "/system/lib/libnemuVMprop.so",
        "/dev/socket/qemud",             // QEMU
        "/dev/qemu_pipe",
        "/system/bin/androVM-prop",      // AndroVM
        "/system/bin/microvirtd",        // 逍遥（Microvirt）
        "/system/bin/microvirt-prop",
        "/system/lib/libdroid4x.so",     // Droid4X
        "/system/bin/windroyed",         // Windroy
        "/system/bin/ttVM-prop",         // 天天模拟器
        "/system/bin/genybaseband",      // Genymotion
    };

    /** hook 框架：进程 maps 里的库名特征 / Xposed 类 / Frida 默认端口。 */
    private boolean hooked() {
        // ① 进程 maps 里的 hook 框架运行时库
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            // Each line of this process's memory map is lowercased and searched for every
            // HOOK_MARKS substring. A mapped library path containing any of them anywhere returns
            // true.
            String ln;
            while ((ln = br.readLine()) != null) {
                ln = ln.toLowerCase(Locale.ROOT);
                for (String mark : HOOK_MARKS) {
                    if (ln.contains(mark)) return true;
                }
            }
        } catch (Exception ignored) {}
        // ② Xposed 框架类在进程里可加载 = 注入
        try {
            // This succeeds only if the class can be loaded through this app's class loader. A
            // ClassNotFoundException means the check continues to the port test.
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException ignored) {}
        // ③ Frida 默认本地端口
        try (Socket s = new Socket()) {
            // The 150 ms timeout bounds the wait when nothing is listening. A refused, failed or
            // timed-out connect throws, and that is treated as not hooked.
            s.connect(new InetSocketAddress("127.0.0.1", 27042), 150);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * These are matched as plain substrings against lowercased lines, so every entry must stay
     * lowercase.
     */
    private static final String[] HOOK_MARKS = {
        "frida", "gadget", "xposed", "lsposed", "edxp", "substrate", "riru", "zygisk",
    };

    /** 代理/抓包：系统属性里的 http 代理 或 当前默认网络代理。 */
    private boolean proxied() {
        // Any non-empty http.proxyHost system property counts as proxied.
        String host = System.getProperty("http.proxyHost");
        if (host != null && !host.isEmpty()) return true;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getDefaultProxy returns null when no proxy is set, so only a configured proxy
            // returns true.
            if (cm != null && cm.getDefaultProxy() != null) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * True if a debugger is attached right now or the app is built debuggable, so debuggable
     * builds always report debug.
     */
    private boolean debugged() {
        return Debug.isDebuggerConnected()
            || (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Reads a system property through reflection. Any failure returns an empty string, which the
     * "1".equals checks treat as not set.
     */
    private static String prop(String k) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, k);
        } catch (Exception e) {
            return "";
        }
    }
}
