/*
 * Exposes Google Play Billing to the web layer through Capacitor plugin methods that all go
 * through ready, which runs work at once when the BillingClient is connected or queues it behind a
 * single connection attempt. products queries in-app then subscription details and caches each
 * result in details; purchase reads that cache, claims the single purchaseCall slot and launches
 * the flow on the UI thread. The outcome arrives later in onPurchasesUpdated, which empties the
 * slot and resolves the stored call, while updates with no open call go to the "purchases"
 * listener. unfinished, consume and acknowledge let the web side settle the returned tokens.
 */
package hk.priteno.noirpeak;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Bridge to Google Play Billing.
 *
 * Only one purchase flow is open at a time. Product details are fetched by
 * `products` and cached by product id for `purchase`. Purchases, including
 * their tokens, are reported to the caller, which acknowledges or consumes them.
 */
@CapacitorPlugin(name = "PlayBilling")
public class PlayBillingPlugin extends Plugin implements PurchasesUpdatedListener {

  /**
   * Built once in load with this plugin as its listener, so every purchase result lands in
   * onPurchasesUpdated.
   */
  private BillingClient client;
  /** This plugin instance has at most one purchase flow (page-level), in flight. */
  private PluginCall purchaseCall;
  /** Detail cache filled by `products` queries; purchase launch reads it. Keys are product ids. */
  private final Map<String, ProductDetails> details = new HashMap<>();
  /** Tasks queued while the connection is being established. */
  private final List<Runnable> waiting = new ArrayList<>();
  /** Callers paired with [waiting] — all of them fail alike when setup fails. */
  private final List<PluginCall> waitingCalls = new ArrayList<>();
  /**
   * True from startConnection until its setup or disconnect callback; guarded by the plugin's
   * monitor so that a second ready call queues instead of starting another connection.
   */
  private boolean connecting = false;

  /**
   * Enabling pending one-time purchases means a purchase can come back in the pending state before
   * it completes.
   */
  @Override
  public void load() {
    // enableAutoServiceReconnection: the client re-establishes its own connection
    // after a disconnect before the next operation.
    client = BillingClient.newBuilder(getContext())
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build();
  }

  @Override
  protected void handleOnDestroy() {
    // The null check covers a teardown where load never built the client.
    if (client != null) client.endConnection();
  }

  /**
   * Runs [runnable] once the billing connection is ready; reports the setup error
   * to [call] when connecting fails outright.
   */
  private synchronized void ready(PluginCall call, Runnable runnable) {
    // Fast path with no queuing: the task runs on the caller's thread while the plugin lock is
    // held.
    if (client.isReady()) {
      runnable.run();
      return;
    }
    // The task and its caller are appended at the same index, so the two lists stay parallel.
    waiting.add(runnable);
    waitingCalls.add(call);
    // An attempt is already pending, and its setup callback will run this task too. Example:
    // products and purchase called back to back both queue, and only the first calls
    // startConnection.
    if (connecting) return;
    connecting = true;
    client.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        List<Runnable> run;
        List<PluginCall> owners;
        // Snapshots and clears both queues under the lock, then runs the tasks without holding it;
        // ready calls made from here on start a fresh queue.
        synchronized (PlayBillingPlugin.this) {
          connecting = false;
          run = new ArrayList<>(waiting);
          owners = new ArrayList<>(waitingCalls);
          waiting.clear();
          waitingCalls.clear();
        }
        // On success every queued task runs in queue order, and each task reports its own later
        // failures.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          for (Runnable task : run) task.run();
        } else {
          // On failure no task runs; each waiting caller is rejected with the setup result
          // instead.
          for (PluginCall owner : owners) {
            // A purchase that never reached the flow must not keep the slot busy.
            synchronized (PlayBillingPlugin.this) {
              if (purchaseCall == owner) purchaseCall = null;
            }
            fail(owner, result);
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Only clears the flag; queued tasks stay in waiting, and the next ready call starts a new
        // attempt whose setup callback runs them too.
        synchronized (PlayBillingPlugin.this) { connecting = false; }
      }
    });
  }

  // ---- Helpers ----

  private static String codeName(int code) {
    // Maps a response code to the lowercase code string the web side branches on; OK and any
    // unlisted code both fall to the generic "error".
    switch (code) {
      case BillingClient.BillingResponseCode.USER_CANCELED: return "user_canceled";
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "service_disconnected";
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "feature_not_supported";
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "service_unavailable";
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "billing_unavailable";
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "item_unavailable";
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "item_already_owned";
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "item_not_owned";
      case BillingClient.BillingResponseCode.NETWORK_ERROR: return "network_error";
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "developer_error";
      default: return "error";
    }
  }

  /** Message carries the store text or code name; error CODE is always the semantic code (web branching). */
  private static void fail(PluginCall call, BillingResult result) {
    // Example: DEVELOPER_ERROR with an empty debug message rejects with both message and code set
    // to "developer_error".
    String message = (result.getDebugMessage() == null || result.getDebugMessage().isEmpty())
        ? codeName(result.getResponseCode())
        : result.getDebugMessage();
    call.reject(message, codeName(result.getResponseCode()));
  }

  /**
   * Flattens a Purchase into the JSON shape shared by purchase results, listener events and
   * unfinished; the token is what consume and acknowledge later take.
   */
  private static JSObject purchaseJson(Purchase purchase) {
    JSObject object = new JSObject();
    object.put("token", purchase.getPurchaseToken());
    object.put("orderId", purchase.getOrderId());
    JSArray products = new JSArray();
    for (String product : purchase.getProducts()) products.put(product);
    object.put("products", products);
    // Any state other than purchased or pending reports as "unknown".
    object.put("state", purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "purchased"
        : purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? "pending" : "unknown");
    object.put("acknowledged", purchase.isAcknowledged());
    object.put("autoRenewing", purchase.isAutoRenewing());
    object.put("quantity", purchase.getQuantity());
    AccountIdentifiers account = purchase.getAccountIdentifiers();
    // accountId appears only when the purchase carries the account id that purchase attached to
    // the billing flow.
    if (account != null && account.getObfuscatedAccountId() != null) {
      object.put("accountId", account.getObfuscatedAccountId());
    }
    return object;
  }

  /**
   * A null list yields an empty array rather than failing.
   */
  private static JSArray purchasesJson(List<Purchase> purchases) {
    JSArray array = new JSArray();
    if (purchases != null) {
      for (Purchase purchase : purchases) array.put(purchaseJson(purchase));
    }
    return array;
  }

  // ---- Distribution ----

  @PluginMethod
  public void info(PluginCall call) {
    // Stays null when the lookup throws or no installer is recorded; the exception is swallowed,
    // so info always resolves.
    String installer = null;
    try {
      PackageManager manager = getContext().getPackageManager();
      String pkg = getContext().getPackageName();
      // From Android 11 (R) on, getInstallSourceInfo is used; older versions fall back to
      // getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        installer = manager.getInstallSourceInfo(pkg).getInstallingPackageName();
      } else {
        installer = manager.getInstallerPackageName(pkg);
      }
    } catch (Exception ignored) {
    }
    JSObject object = new JSObject();
    object.put("installer", installer); // com.android.vending = Google Play
    // Reports the current connection state without trying to connect.
    object.put("ready", client.isReady());
    call.resolve(object);
  }

  // ---- Products ----

  private void query(String type, List<String> ids, Consumer<List<ProductDetails>> done, PluginCall call) {
    // An empty id list skips the store request and calls done at once, which lets products chain
    // the subscription query even when no in-app ids were given.
    if (ids.isEmpty()) {
      done.accept(Collections.emptyList());
      return;
    }
    List<QueryProductDetailsParams.Product> request = new ArrayList<>();
    for (String id : ids) {
      request.add(QueryProductDetailsParams.Product.newBuilder()
          .setProductId(id)
          .setProductType(type)
          .build());
    }
    client.queryProductDetailsAsync(
        QueryProductDetailsParams.newBuilder().setProductList(request).build(),
        (result, found) -> {
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            fail(call, result);
            return;
          }
          List<ProductDetails> list = found.getProductDetailsList();
          // details is also read from purchase's task, so writes lock on the map itself rather
          // than on the plugin. Ids the store does not know are simply absent from the list.
          synchronized (details) {
            for (ProductDetails detail : list) {
              details.put(detail.getProductId(), detail);
            }
          }
          done.accept(list);
        });
  }

  @PluginMethod
  public void products(PluginCall call) {
    // Ids are read and deduplicated before ready, so the queued task captures plain lists. The
    // subscription query starts from the in-app callback, so one response holds both types, and a
    // failure in either rejects the call and skips the rest.
    List<String> inapp = ids(call, "inapp");
    List<String> subs = ids(call, "subs");
    ready(call, () -> query(BillingClient.ProductType.INAPP, inapp, inappDetails ->
        query(BillingClient.ProductType.SUBS, subs, subDetails -> {
          JSArray result = new JSArray();
          for (ProductDetails detail : inappDetails) {
            ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
            if (offer == null) continue; // no one-time offer; skip
            JSObject object = new JSObject();
            object.put("id", detail.getProductId());
            object.put("type", "inapp");
            object.put("title", detail.getName());
            object.put("price", offer.getFormattedPrice());
            object.put("priceMicros", offer.getPriceAmountMicros());
            object.put("currency", offer.getPriceCurrencyCode());
            result.put(object);
          }
          for (ProductDetails detail : subDetails) {
            List<ProductDetails.SubscriptionOfferDetails> offers = detail.getSubscriptionOfferDetails();
            // Products without subscription offers are left out.
            if (offers == null) continue;
            // Only base plans (no offer id) are listed; explicit offers are skipped.
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
              if (offer.getOfferId() != null) continue;
              List<ProductDetails.PricingPhase> priced = offer.getPricingPhases().getPricingPhaseList();
              // A base plan with no pricing phases has no price to report and is skipped.
              if (priced.isEmpty()) continue;
              // 末 phase = 周期价 (= price label); 前置 phase = trial / intro.
              ProductDetails.PricingPhase phase = priced.get(priced.size() - 1);
              JSObject object = new JSObject();
              object.put("id", detail.getProductId());
              object.put("type", "subs");
              object.put("title", detail.getName());
              object.put("basePlanId", offer.getBasePlanId());
              // purchase needs this offerToken for a subscription; one product yields one row per
              // base plan.
              object.put("offerToken", offer.getOfferToken());
              object.put("price", phase.getFormattedPrice());
              object.put("priceMicros", phase.getPriceAmountMicros());
              object.put("currency", phase.getPriceCurrencyCode());
              object.put("period", phase.getBillingPeriod());
              result.put(object);
            }
          }
          JSObject response = new JSObject();
          response.put("products", result);
          call.resolve(response);
        }, call), call));
  }

  /**
   * Reads a string-array argument, dropping empty entries and duplicates while keeping first-seen
   * order; a missing key gives an empty list. Example: ["a","","a","b"] gives [a, b].
   */
  private static List<String> ids(PluginCall call, String key) {
    List<String> out = new ArrayList<>();
    JSArray array = call.getArray(key, new JSArray());
    for (int i = 0; i < array.length(); i++) {
      String id = array.optString(i, "");
      if (!id.isEmpty() && !out.contains(id)) out.add(id);
    }
    return out;
  }

  // ---- Purchase ----

  @PluginMethod
  public void purchase(PluginCall call) {
    String id = call.getString("id", "");
    String accountId = call.getString("accountId", "");
    // A missing offerToken stays null, and the subscription branch below rejects that.
    String offerToken = call.getString("offerToken", null);
    // Argument checks come before the slot is claimed, so a bad call never blocks another
    // purchase.
    if (id.isEmpty() || accountId.isEmpty()) {
      call.reject("id and accountId are required", "invalid_argument");
      return;
    }
    if (getActivity() == null) {
      call.reject("no activity", "no_activity");
      return;
    }
    // Claims the single purchase slot; a second purchase while one is open is rejected as busy,
    // not queued. Every exit below must release the slot or leave it to onPurchasesUpdated.
    synchronized (this) {
      if (purchaseCall != null) {
        call.reject("another purchase is open", "busy");
        return;
      }
      purchaseCall = call;
    }
    // If setup fails, ready's failure path frees the slot for this call before rejecting it.
    ready(call, () -> {
      ProductDetails detail;
      synchronized (details) {
        detail = details.get(id);
      }
      // Only a product returned by an earlier products call on this plugin instance is in the
      // cache.
      if (detail == null) {
        clearPurchase(call, "products() must list this product first", "item_unavailable");
        return;
      }
      BillingFlowParams.ProductDetailsParams.Builder line =
          BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail);
      // Subscriptions need the caller's offerToken from products; one-time products use the token
      // of their one-time offer when there is one.
      if (BillingClient.ProductType.SUBS.equals(detail.getProductType())) {
        if (offerToken == null || offerToken.isEmpty()) {
          clearPurchase(call, "offerToken is required for a subscription", "invalid_argument");
          return;
        }
        line.setOfferToken(offerToken);
      } else {
        ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
        if (offer != null && offer.getOfferToken() != null) line.setOfferToken(offer.getOfferToken());
      }
      List<BillingFlowParams.ProductDetailsParams> lines = new ArrayList<>();
      lines.add(line.build());
      BillingFlowParams params = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(lines)
          .setObfuscatedAccountId(accountId)
          .build();
      // On an OK launch the slot stays held until onPurchasesUpdated reports the result.
      getActivity().runOnUiThread(() -> {
        BillingResult launched = client.launchBillingFlow(getActivity(), params);
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          // this is the plugin here, since lambdas do not rebind it; the identity check leaves a
          // newer call's slot untouched.
          synchronized (this) {
            if (purchaseCall == call) purchaseCall = null;
          }
          fail(call, launched);
        }
      });
    });
  }

  /**
   * Releases the slot only if it still belongs to call, then rejects call with the given reason
   * and code.
   */
  private void clearPurchase(PluginCall call, String reason, String code) {
    synchronized (this) {
      if (purchaseCall == call) purchaseCall = null;
    }
    call.reject(reason, code);
  }

  /** Result of an in-flight purchase, or an update that arrives with no open purchase. */
  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    PluginCall call;
    // Taking and clearing the slot together means each open purchase is answered at most once and
    // the next purchase can start.
    synchronized (this) {
      call = purchaseCall;
      purchaseCall = null;
    }
    int code = result.getResponseCode();
    if (call == null) {
      // No caller: only successful, non-empty updates are forwarded to listeners.
      if (code == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
        JSObject spurious = new JSObject();
        spurious.put("purchases", purchasesJson(purchases));
        notifyListeners("purchases", spurious);
      }
      return;
    }
    JSObject object = new JSObject();
    // OK, user cancel and already-owned resolve with a status the web side branches on; every
    // other code rejects through fail. Example: ITEM_ALREADY_OWNED resolves {status: "owned"} with
    // no purchases.
    if (code == BillingClient.BillingResponseCode.OK) {
      object.put("status", "purchased");
      object.put("purchases", purchasesJson(purchases));
    } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
      object.put("status", "cancelled");
    } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      object.put("status", "owned");
    } else {
      fail(call, result);
      return;
    }
    call.resolve(object);
  }

  // ---- Ownership and settle ----

  @PluginMethod
  public void unfinished(PluginCall call) {
    // Queries owned in-app purchases, then subscriptions, and returns both in one array; if the
    // first query fails the call is rejected and the second never runs.
    ready(call, () -> client.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        (result, inapp) -> {
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            fail(call, result);
            return;
          }
          client.queryPurchasesAsync(
              QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
              (result2, subs) -> {
                if (result2.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                  fail(call, result2);
                  return;
                }
                // In-app purchases come first in the merged list; null lists count as empty.
                List<Purchase> all = new ArrayList<>();
                if (inapp != null) all.addAll(inapp);
                if (subs != null) all.addAll(subs);
                JSObject object = new JSObject();
                object.put("purchases", purchasesJson(all));
                call.resolve(object);
              });
        }));
  }

  @PluginMethod
  public void consume(PluginCall call) {
    String token = call.getString("token", "");
    if (token.isEmpty()) {
      call.reject("token is required", "invalid_argument");
      return;
    }
    // Store errors resolve rather than reject. done is true on OK, and ITEM_NOT_OWNED also counts
    // as done, so a token whose item is no longer owned still reads as settled.
    ready(call, () -> client.consumeAsync(
        ConsumeParams.newBuilder().setPurchaseToken(token).build(),
        (result, consumed) -> {
          JSObject object = new JSObject();
          object.put("done", result.getResponseCode() == BillingClient.BillingResponseCode.OK
              || result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
          call.resolve(object);
        }));
  }

  @PluginMethod
  public void acknowledge(PluginCall call) {
    String token = call.getString("token", "");
    if (token.isEmpty()) {
      call.reject("token is required", "invalid_argument");
      return;
    }
    // Unlike consume, only OK counts as done; every other result resolves with done false rather
    // than rejecting.
    ready(call, () -> client.acknowledgePurchase(
        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
        result -> {
          JSObject object = new JSObject();
          object.put("done", result.getResponseCode() == BillingClient.BillingResponseCode.OK);
          call.resolve(object);
        }));
  }

  @PluginMethod
  public void manageSubscriptions(PluginCall call) {
    // With an id, the Play subscriptions page opens with sku and package query parameters, both
    // URI-encoded; without one, the general subscriptions page opens.
    String sku = call.getString("id", "");
    String url = "https://play.google.com/store/account/subscriptions";
    if (!sku.isEmpty()) {
      url += "?sku=" + Uri.encode(sku) + "&package=" + Uri.encode(getContext().getPackageName());
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // NEW_TASK is needed because the intent is started from the plugin's context rather than
      // from an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception error) {
      // Any failure to start the intent, such as no app handling the URL, rejects with
      // no_activity.
      call.reject("could not open Google Play", "no_activity");
    }
  }
}
