/*
 * Bridges the Google Mobile Ads SDK to Capacitor calls from JavaScript. configure reads the app ID
 * from the manifest meta-data and initializes the SDK once; after that, preloadRewarded,
 * showRewarded and showInterstitial can load and show ads. Show requests move onto the UI thread
 * and run one at a time through the single pending call. Each request is answered through settle,
 * whose per-request settled flag keeps it from resolving twice. cancel bumps a generation counter
 * so that a load finishing after cancellation is dropped rather than shown, and a preloaded
 * rewarded ad is cached per ad unit until the next matching showRewarded uses it.
 */
package hk.priteno.noirpeak;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

/**
 * Google Mobile Ads 的原生橋接：激勵廣告的預載與顯示、插頁廣告的顯示。
 * App ID 未設定或 SDK 未初始化時明確回 {outcome:'unavailable'}。
 */
@CapacitorPlugin(name = "GmaAds")
public class GmaAdsPlugin extends Plugin {

    private static final String SAMPLE_APP = "ca-app-pub-3940256099942544~3347511713"; // Google 官方測試 App ID

    /**
     * Timeouts and the post-initialize resolve are posted here, so they run on the main thread
     * like the UI-thread ad work and touch the same fields there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The one show request still awaiting an outcome; while it is non-null, any other show answers
     * unavailable at once. settle or cancel clears it.
     */
    private volatile PluginCall pending;
    private volatile int generation = 0; // 每次 cancel 就 +1 作世代票，舊的載入回呼不再播放
    private boolean initialized = false; // MobileAds.initialize 只做一次；之後 resolve({ready:true}) 不重觸發
    private boolean starting = false; // 正在 initialize，避免重入
    // 預載快取：先背景載入，顯示時秒現
    private RewardedAd preloaded;
    /**
     * Ad unit and load time of the cached ad; hasPreloaded serves it only to the same unit and
     * only while it is fresh.
     */
    private String preloadedUnit = "";
    private long preloadedAt = 0L;
    /**
     * Set while a preload is in flight, so a second preloadRewarded does not start a duplicate
     * load.
     */
    private boolean preloading = false;

    /**
     * Returns an empty string when there is no meta-data, no such key or no package entry, so
     * callers only need an emptiness check.
     */
    private String appId() {
        try {
            Context ctx = getContext();
            ApplicationInfo ai = ctx.getPackageManager()
                .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            String v = ai.metaData == null
                ? ""
                : ai.metaData.getString("com.google.android.gms.ads.APPLICATION_ID", "");
            return v == null ? "" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** ready 另回 sampleApp：App ID 是否為 Google 的測試 App ID（只會送測試廣告）。 */
    private JSObject ready(boolean r) {
        // The comparison is exact, so any other real ID reports sampleApp:false.
        boolean sample = SAMPLE_APP.equals(appId());
        return new JSObject().put("ready", r).put("sampleApp", sample);
    }

    private JSObject outcome(String v) {
        return new JSObject().put("outcome", v);
    }

    /** timeoutMs 超出合理範圍（200–30000）就退回預設值 */
    private int timeout(PluginCall call, int def) {
        Integer raw = call.getInt("timeoutMs", def);
        // Example: timeoutMs 100 or 60000 falls back to def, 1500 is kept, and an absent key
        // yields def through getInt's default.
        return (raw == null || raw < 200 || raw > 30000) ? def : raw;
    }

    /** 缺 App ID 或仍是佔位 ID = 還沒設定，明確回 ready:false，
     *  **不呼叫任何 Google API**。MobileAds.initialize 只做一次。 */
    @PluginMethod
    public void configure(PluginCall call) {
        String appId = appId();
        // The placeholder-prefix check runs before initialized is looked at, so an unconfigured
        // build never reaches MobileAds.
        if (appId == null || appId.isEmpty() || appId.startsWith("ca-app-pub-0000000000000000")) {
            call.resolve(ready(false));
            return;
        }
        if (initialized) {
            call.resolve(ready(true));
            return;
        }
        if (starting) {
            // 重入：短暫等待 init 完成，避免雙重 initialize
            main.postDelayed(() -> call.resolve(ready(initialized)), 3000);
            return;
        }
        starting = true;
        final Context ctx = getContext();
        // 在背景執行緒 initialize，完成後回主執行緒 resolve
        new Thread(() -> MobileAds.initialize(ctx, (u) -> main.post(() -> {
            initialized = true;
            starting = false;
            call.resolve(ready(true));
        }))).start();
    }

    /** 中斷任何進行中的廣告顯示，把未決的 pending resolve 成 closed。 */
    @PluginMethod
    public synchronized void cancel(PluginCall call) {
        // Show requests compare their captured generation against this one, so a load that
        // completes after cancel is settled as closed without being shown.
        generation++;
        PluginCall p = pending;
        pending = null;
        if (p != null) p.resolve(outcome("closed"));
        call.resolve();
    }

    private boolean hasPreloaded(String unit) {
        // 3_300_000 ms is 55 minutes. An ad cached for unit A is never served for unit B.
        return preloaded != null && unit.equals(preloadedUnit) && (System.currentTimeMillis() - preloadedAt) < 3_300_000L;
    }

    /** 背景載入下一支激勵影片，顯示時直接 show 不卡。 */
    @PluginMethod
    public void preloadRewarded(PluginCall call) {
        String adUnitId = call.getString("adUnitId", "");
        if (!initialized || adUnitId == null || adUnitId.isEmpty() || getActivity() == null) {
            call.resolve(new JSObject().put("loaded", false));
            return;
        }
        if (hasPreloaded(adUnitId)) { call.resolve(new JSObject().put("loaded", true)); return; }
        int timeoutMs = timeout(call, 5000);
        Activity activity = getActivity();
        // Shared by both load callbacks and the timeout, all on the main thread, so the call
        // resolves once, whichever comes first.
        final boolean[] done = {false};
        activity.runOnUiThread(() -> {
            // When another preload is already loading, this call gets no load callback and
            // resolves only through the timeout below, normally with pending:true.
            if (preloading) return; // 已有載入中就不重複發
            preloading = true;
            AdRequest request = new AdRequest.Builder().build();
            RewardedAd.load(activity, adUnitId, request, new RewardedAdLoadCallback() {
                @Override public void onAdLoaded(RewardedAd ad) {
                    preloading = false;
                    preloaded = ad; preloadedUnit = adUnitId; preloadedAt = System.currentTimeMillis();
                    if (!done[0]) { done[0] = true; call.resolve(new JSObject().put("loaded", true)); }
                }
                @Override public void onAdFailedToLoad(LoadAdError err) {
                    preloading = false; // 失敗不卡 preloading，下次才重試得動
                    if (!done[0]) { done[0] = true; call.resolve(new JSObject().put("loaded", false).put("failed", true)); }
                }
            });
        });
        // 逾時：仍在載入就回 pending:true，否則回 loaded 的實際狀態
        main.postDelayed(() -> {
            if (!done[0]) {
                done[0] = true;
                // pending:true means no usable ad is cached yet but a load is still running, so
                // the caller can ask again later.
                boolean stillLoading = !hasPreloaded(adUnitId) && preloading;
                call.resolve(new JSObject().put("loaded", hasPreloaded(adUnitId)).put("pending", stillLoading));
            }
        }, timeoutMs);
    }

    @PluginMethod
    public void showRewarded(PluginCall call) {
        String adUnitId = call.getString("adUnitId", "");
        if (!initialized || adUnitId == null || adUnitId.isEmpty() || getActivity() == null) {
            call.resolve(outcome("unavailable"));
            return;
        }
        String userId = call.getString("userId", "");
        String customData = call.getString("customData", "");
        int timeoutMs = timeout(call, 8000);
        // The generation is captured before the hop to the UI thread, so a cancel issued in
        // between still invalidates this request.
        int gen = generation;
        Activity activity = getActivity();
        activity.runOnUiThread(() -> presentRewarded(call, activity, adUnitId,
            userId == null ? "" : userId, customData == null ? "" : customData, gen, timeoutMs));
    }

    /** 直接載入並播放插頁廣告（一次性，無預載）。 */
    @PluginMethod
    public void showInterstitial(PluginCall call) {
        String adUnitId = call.getString("adUnitId", "");
        if (!initialized || adUnitId == null || adUnitId.isEmpty() || getActivity() == null) {
            call.resolve(outcome("unavailable"));
            return;
        }
        int timeoutMs = timeout(call, 8000);
        int gen = generation;
        Activity activity = getActivity();
        activity.runOnUiThread(() -> presentInterstitial(call, activity, adUnitId, gen, timeoutMs));
    }

    /**
     * Verification options are attached before show. The reward callback only sets earned, and
     * dismissal turns it into the outcome: a user who closes before the reward yields closed,
     * otherwise rewarded. A failure to show yields unavailable.
     */
    private void playRewarded(PluginCall call, RewardedAd ad, Activity activity, String userId, String customData,
                              boolean[] settled, boolean[] shown, boolean[] earned) {
        ad.setServerSideVerificationOptions(
            new ServerSideVerificationOptions.Builder().setUserId(userId).setCustomData(customData).build());
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdShowedFullScreenContent() { shown[0] = true; }
            @Override public void onAdDismissedFullScreenContent() { settle(call, settled, earned[0] ? "rewarded" : "closed"); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) { settle(call, settled, "unavailable"); }
        });
        ad.show(activity, (item) -> earned[0] = true);
    }

    private void presentRewarded(PluginCall call, Activity activity, String adUnitId, String userId, String customData, int gen, int timeoutMs) {
        // Only one full-screen ad may be in progress; a second request is refused instead of
        // queued.
        if (pending != null) {
            call.resolve(outcome("unavailable"));
            return;
        }
        pending = call;
        final boolean[] earned = {false};
        final boolean[] settled = {false};
        final boolean[] shown = {false};
        // 有有效預載就直接用（瞬間顯示），用完即拋（RewardedAd 一次性）
        if (hasPreloaded(adUnitId)) {
            RewardedAd pre = preloaded;
            preloaded = null;
            playRewarded(call, pre, activity, userId, customData, settled, shown, earned);
            return;
        } else {
            AdRequest request = new AdRequest.Builder().build();
            RewardedAd.load(activity, adUnitId, request, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // A stale or already timed-out load is discarded unshown; settle is a no-op if
                    // the timeout already answered.
                    if (gen != generation || settled[0]) { settle(call, settled, "closed"); return; }
                    playRewarded(call, ad, activity, userId, customData, settled, shown, earned);
                }
                @Override
                public void onAdFailedToLoad(LoadAdError err) {
                    settle(call, settled, "unavailable");
                }
            });
        }
        // 逾時仍未顯示廣告就回 unavailable；已顯示則交給關閉回呼結算
        main.postDelayed(() -> {
            // The pending == call check keeps this timeout from answering a later request, and
            // shown keeps it from cutting off an ad the user is already watching.
            if (!settled[0] && pending == call && !shown[0]) {
                settle(call, settled, "unavailable");
            }
        }, timeoutMs);
    }

    /**
     * Follows the same flow as presentRewarded, except there is no preload cache or reward
     * tracking, and dismissal always yields completed.
     */
    private void presentInterstitial(PluginCall call, Activity activity, String adUnitId, int gen, int timeoutMs) {
        if (pending != null) {
            call.resolve(outcome("unavailable"));
            return;
        }
        pending = call;
        final boolean[] settled = {false};
        final boolean[] shown = {false};
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(activity, adUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                if (gen != generation || settled[0]) { settle(call, settled, "closed"); return; }
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override public void onAdShowedFullScreenContent() { shown[0] = true; }
                    @Override public void onAdDismissedFullScreenContent() { settle(call, settled, "completed"); }
                    @Override public void onAdFailedToShowFullScreenContent(AdError e) { settle(call, settled, "unavailable"); }
                });
                ad.show(activity);
            }
            @Override
            public void onAdFailedToLoad(LoadAdError err) {
                settle(call, settled, "unavailable");
            }
        });
        // 同 showRewarded：逾時仍未顯示廣告就回 unavailable
        main.postDelayed(() -> {
            if (!settled[0] && pending == call && !shown[0]) {
                settle(call, settled, "unavailable");
            }
        }, timeoutMs);
    }

    /**
     * Only the request still pending is answered, so a late callback of a cancelled request leaves
     * a newer one alone. pending is cleared before resolving, so a new show can start as soon as
     * the outcome is sent. Synchronized with cancel, which runs on the plugin thread.
     */
    private synchronized void settle(PluginCall call, boolean[] settled, String outcome) {
        if (settled[0]) return;
        settled[0] = true;
        if (pending != call) return;
        pending = null;
        call.resolve(outcome(outcome));
    }
}
