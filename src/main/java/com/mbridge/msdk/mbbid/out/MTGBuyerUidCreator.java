/*
 * Produces a buyer uid for a caller and delivers it exactly once through MTGBuyerUidCallback.
 * createBuyerUid either calls requestBuyerUid straight away, or dispatches a request that carries
 * a callback and races it against a timeout. Whichever of the callback, the timeout or an
 * exception claims the Completion first decides what happens next. Completion holds the shared
 * state: claim() lets one path proceed, complete() lets one result reach the callback, and the
 * start and end reports share its traceId.
 */
package com.mbridge.msdk.mbbid.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mbridge.msdk.foundation.tools.q0;
import com.mbridge.msdk.mbbid.common.b;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 生成 buyer uid 并回调结果的工具类
 */
public class MTGBuyerUidCreator {
    public static final String TAG = "MTGBuyerUidCreator";

    public static void createBuyerUid(final Context context, final Map<String, String> map, final MTGBuyerUidCallback callback) {
        // Built before any check, so every exit, including a failed map copy, reports through the
        // same once-only completion.
        final Completion completion = new Completion(callback);
        final Map<String, String> extras;
        if (map == null) {
            extras = null;
        } else {
            try {
                // The asynchronous work reads this copy, so later changes the caller makes to map
                // are not seen; a null map stays null.
                extras = new HashMap<>(map);
            } catch (Throwable throwable) {
                completion.complete("", throwable.toString());
                return;
            }
        }
        try {
            if (context == null) {
                // This path calls complete without claim; reportStarted is still false, so no end
                // report is sent.
                completion.complete("", "Context is null");
                return;
            }
            if (com.mbridge.msdk.foundation.controller.c.n().d() == null) {
                com.mbridge.msdk.foundation.controller.c.n().b(context);
            }

            if (!com.mbridge.msdk.config.manager.a.c().d()) {
                if (completion.claim()) {
                    requestBuyerUid(context, extras, completion);
                }
                return;
            }

            // Set before the start report, so complete() sends buyerIdEnd only for runs that sent
            // buyerIdStart.
            completion.reportStarted = true;
            com.mbridge.msdk.mbbid.common.report.a.b("buyerIdStart", completion.traceId, 0, 0L);
            if (!com.mbridge.msdk.config.manager.a.c().e()) {
                if (completion.claim()) {
                    requestBuyerUid(context, extras, completion);
                }
                return;
            }

            Map<String, Object> trackBidPayload = new HashMap<>();
            if (extras != null) {
                trackBidPayload.put("unit_id", extras.get(BidConstants.BID_FILTER_KEY_UNIT_ID));
                trackBidPayload.put("buyer_params", extras);
            }
            Map<String, Object> sdkContext = new HashMap<>();
            sdkContext.put("callback", (com.mbridge.msdk.config.manager.callback.a) (taskCallbackInfo) -> {
                Object buyerId = null;
                if (taskCallbackInfo != null) {
                    buyerId = taskCallbackInfo.get("buyer_id");
                }
                // Returns if the timeout or the catch path claimed first; a successful claim also
                // removes the pending timeout.
                if (!completion.claim()) {
                    return;
                }
                        String buyerIdStr = buyerId instanceof String ? String.valueOf(buyerId) : null;
                        // A buyer_id that is not a String, is empty, or reads "null" in any case
                        // falls back to requestBuyerUid instead of being delivered.
                        if (TextUtils.isEmpty(buyerIdStr) || buyerIdStr.equalsIgnoreCase("null")) {
                            requestBuyerUid(context, extras, completion);
                        } else {
                            completion.complete(buyerIdStr, "");
                        }
            });
            trackBidPayload.put("sdk_context", sdkContext);

            // Armed before dispatch, so the callback and the timeout race from the start; if no
            // callback claims within s, the caller gets an empty uid and "Get buyerUid timeout".
            completion.workHandler.postDelayed(completion.timeoutTask, com.mbridge.msdk.config.manager.a.s);

            com.mbridge.msdk.config.manager.a.c().c(completion.traceId, "c43", trackBidPayload);
        } catch (Throwable throwable) {
            q0.b(TAG, throwable.getMessage());
            // Falls back only if nothing has claimed yet, so a throw after the callback already
            // claimed does not start a second request.
            if (completion.claim()) {
                requestBuyerUid(context, extras, completion);
            }
        }
    }

    private static void requestBuyerUid(final Context context, final Map<String, String> extras, final Completion completion) {
        try {
            com.mbridge.msdk.foundation.same.threadpool.a.b().execute(new Runnable() {
                @Override
                public void run() {
                    if (completion.reported.get()) {
                        return;
                    }
                    try {
                        // Whatever b.b returns is passed on as the uid with an empty error;
                        // complete() reports an empty uid as outcome 2.
                        final String buyerUid = b.b(context, extras);
                        completion.complete(buyerUid, "");
                    } catch (Throwable throwable) {
                        q0.b(TAG, throwable.getMessage());
                        completion.complete("", throwable.toString());
                    }
                }
            });
        } catch (Throwable throwable) {
            q0.b(TAG, throwable.getMessage());
            // Reached when execute itself throws; the caller still gets one answer, with the
            // exception text as the error.
            completion.complete("", throwable.toString());
        }
    }

    private static final class Completion {
        final MTGBuyerUidCallback callback;
        final Handler callbackHandler;
        final Handler workHandler = com.mbridge.msdk.foundation.same.threadpool.a.c();
        /**
         * finished decides which path may proceed and reported guards delivery; they are separate
         * because the null-Context and copy-failure paths complete without claiming.
         */
        final AtomicBoolean finished = new AtomicBoolean();
        final AtomicBoolean reported = new AtomicBoolean();
        final String traceId = com.mbridge.msdk.config.component.common.util.c.a();
        /**
         * Start of the elapsed time sent with buyerIdEnd: created at 1000 ms and completed at 1350
         * ms gives 350.
         */
        final long startTime = SystemClock.elapsedRealtime();
        volatile boolean reportStarted;
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (claim()) {
                    complete("", "Get buyerUid timeout");
                }
            }
        };

        Completion(MTGBuyerUidCallback callback) {
            this.callback = callback;
            Looper looper = Looper.myLooper();
            // The callback runs on the calling thread's Looper when that thread has one; otherwise
            // it is posted to workHandler.
            callbackHandler = looper != null ? new Handler(looper) : workHandler;
        }

        boolean claim() {
            if (!finished.compareAndSet(false, true)) {
                return false;
            }
            workHandler.removeCallbacks(timeoutTask);
            return true;
        }

        void complete(final String buyerUid, final String error) {
            // A second complete() from any path returns here, so the callback fires at most once.
            if (!reported.compareAndSet(false, true)) {
                return;
            }
            workHandler.removeCallbacks(timeoutTask);
            if (reportStarted) {
                // Outcome is 1 for a non-empty uid and 2 for an empty one, which every error path
                // passes.
                com.mbridge.msdk.mbbid.common.report.a.b("buyerIdEnd", traceId, TextUtils.isEmpty(buyerUid) ? 2 : 1, SystemClock.elapsedRealtime() - startTime);
            }
            if (callback != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An exception thrown by the caller's callback is caught and handed to
                            // q0.b, so it does not escape the posted Runnable.
                            callback.onBuyerUidCreated(buyerUid, error);
                        } catch (Throwable throwable) {
                            q0.b(TAG, throwable.getMessage());
                        }
                    }
                });
            }
        }
    }
}
