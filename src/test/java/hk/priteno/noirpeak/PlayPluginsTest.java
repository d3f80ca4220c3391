/*
 * Drives the Play-backed plugins (AgeSignal, DeviceGuard, GmaAds, PlayBilling) through Page on a
 * Robolectric device, where the tests expect those services to be absent, so each test checks the
 * answer a plugin gives without its service and the parts it works out on its own. Each test
 * builds its own Page, so MainActivity and its bridge start fresh every time. Answers come through
 * Call.ok() and Call.error(), which wait up to 30 seconds and fail on silence or on the wrong kind
 * of answer.
 */
package hk.priteno.noirpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.security.MessageDigest;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayPluginsTest {

    @Test
    public void ageSignalsCheckWithoutPlayIsUnavailable() throws Exception {
        // Without an age signal service, check still resolves rather than rejects; isNull also
        // passes when over18 is missing altogether.
        JSObject out = new Page().call("AgeSignal", "check").ok();
        assertFalse(out.getBool("available"));
        assertEquals("unavailable", out.getString("status"));
        assertTrue(out.isNull("over18"));
    }

    @Test
    public void deviceGuardInfoIdAndRisks() throws Exception {
        Page page = new Page();
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5c2a9e01b7d3f466");
        // Repeats the plugin's derivation: SHA-256 over "ANDROID_ID:package", of which only the
        // first 16 bytes are used. A change of salt, separator, length or case in the plugin
        // breaks this assertion.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("5c2a9e01b7d3f466:hk.priteno.noirpeak".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // Each signed byte gives two lowercase hex digits (a byte of -1 prints "ff"), so 16 bytes
        // make the 32-character id.
        for (int i = 0; i < 16; i++) hex.append(String.format("%02x", digest[i]));
        assertEquals(hex.toString(), page.call("DeviceGuard", "info").ok().getString("id"));

        // A shared placeholder ANDROID_ID falls back to one random id kept in preferences.
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Three checks: the fallback id is 32 hex digits, a second call returns the same one, and
        // it is stored under "rid" in the "nyxpeak_device" preferences.
        String own = page.call("DeviceGuard", "info").ok().getString("id");
        assertTrue(own.matches("[0-9a-f]{32}"));
        assertEquals(own, page.call("DeviceGuard", "info").ok().getString("id"));
        assertEquals(own, page.activity.getSharedPreferences("nyxpeak_device", 0).getString("rid", null));

        // An emulator-like fingerprint and a JVM-wide proxy setting should each add a risk.
        ShadowBuild.setFingerprint("generic/sdk_gphone/x:15");
        System.setProperty("http.proxyHost", "127.0.0.1");
        try {
            String risks = page.call("DeviceGuard", "info").ok().getJSONArray("risks").toString();
            // The pattern fixes the order: emulator, then an optional hook, then proxy, and allows
            // nothing else.
            assertTrue(risks, risks.matches("\\[\"emulator\",(\"hook\",)?\"proxy\"\\]"));
        } finally {
            // The proxy property belongs to the whole JVM, so it is cleared even when the
            // assertion fails, or it would reach later tests.
            System.clearProperty("http.proxyHost");
        }
    }

    @Test
    public void deviceGuardAttestChecksTheNonceThenAsksPlayIntegrity() throws Exception {
        Page page = new Page();
        // The nonce is checked before Play Integrity is asked. "short" (5 characters) fails, and
        // so does the 20-character nonce, which therefore fails on its spaces rather than its
        // length.
        assertEquals("bad_nonce", page.call("DeviceGuard", "attest", new JSObject().put("nonce", "short")).error());
        assertEquals("bad_nonce", page.call("DeviceGuard", "attest", new JSObject().put("nonce", "has space in it 0123")).error());
        // An 18-character nonce of letters, digits, "_" and "-" passes that check, so the
        // rejection now comes from the integrity request.
        String code = page.call("DeviceGuard", "attest", new JSObject().put("nonce", "Abc_def-0123456789")).error();
        assertEquals("unsupported", code);
    }

    @Test
    public void gmaAdsConfigureThenNoFill() throws Exception {
        Page page = new Page();
        JSObject ad = new JSObject().put("adUnitId", "ca-app-pub-3940256099942544/5224354917");
        // Before configure, a show resolves with outcome "unavailable" instead of rejecting.
        assertEquals("unavailable", page.call("GmaAds", "showRewarded", ad).ok().getString("outcome"));
        JSObject ready = page.call("GmaAds", "configure").ok();
        assertTrue(ready.getBool("ready"));
        assertTrue(ready.getBool("sampleApp"));
        // The stub posts no fill to the main looper; Call.next idles that looper, so the failure
        // arrives and preload resolves with loaded false and failed true.
        JSObject preload = page.call("GmaAds", "preloadRewarded", ad).ok();
        assertFalse(preload.getBool("loaded"));
        assertTrue(preload.getBool("failed"));
        // A failed preload leaves nothing to show, so both ad kinds still answer "unavailable".
        assertEquals("unavailable", page.call("GmaAds", "showRewarded", ad).ok().getString("outcome"));
        assertEquals("unavailable", page.call("GmaAds", "showInterstitial", ad).ok().getString("outcome"));
        page.call("GmaAds", "cancel").ok();
    }

    @Test
    public void billingWithoutPlayStoreAnswersUnpaid() throws Exception {
        Page page = new Page();
        JSObject info = page.call("PlayBilling", "info").ok();
        // The test app was not installed by a store, so info leaves out the installer key.
        assertFalse(info.has("installer"));
        // Argument checks come before any store contact: purchase needs accountId as well as id,
        // and consume and acknowledge need a token.
        assertEquals("invalid_argument", page.call("PlayBilling", "purchase", new JSObject().put("id", "vip")).error());
        assertEquals("invalid_argument", page.call("PlayBilling", "consume").error());
        assertEquals("invalid_argument", page.call("PlayBilling", "acknowledge").error());
        String unavailable = page.call("PlayBilling", "products", new JSObject().put("inapp", new org.json.JSONArray().put("coins"))).error();
        // Listing products or unfinished purchases with no billing connection rejects with
        // "service_disconnected".
        assertEquals("service_disconnected", unavailable);
        assertEquals("service_disconnected", page.call("PlayBilling", "unfinished").error());
        // No product was listed, so there is nothing to buy.
        assertEquals("item_unavailable", page.call("PlayBilling", "purchase", new JSObject().put("id", "vip").put("accountId", "u1")).error());
        // With a token, consume and acknowledge resolve with done false instead of rejecting.
        assertFalse(page.call("PlayBilling", "consume", new JSObject().put("token", "t")).ok().getBool("done"));
        assertFalse(page.call("PlayBilling", "acknowledge", new JSObject().put("token", "t")).ok().getBool("done"));

        page.call("PlayBilling", "manageSubscriptions", new JSObject().put("id", "vip month")).ok();
        // The "vip month" id is percent-encoded as vip%20month, and the package name is appended
        // to the subscriptions address.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=vip%20month&package=hk.priteno.noirpeak",
            store.getDataString());
    }

    @Test
    public void storePurchasesReachThePageAsAnEvent() throws Exception {
        Page page = new Page();
        Page.Call events = page.listen("PlayBilling", "purchases");
        // Calls run in order, so once this answers the listener is registered.
        page.call("PlayBilling", "info").ok();
        // The plugin instance is fetched so the test can call the billing listener directly, as
        // the store's client would.
        PlayBillingPlugin plugin = (PlayBillingPlugin) page.bridge.getPlugin("PlayBilling").getInstance();
        // A purchase the store reports with no purchase open (a paid one: test code only).
        Purchase paid = new Purchase(new JSONObject().put("orderId", "GPA.1").put("purchaseToken", "tok")
            .put("productIds", new org.json.JSONArray().put("coins")).put("purchaseState", 1).put("quantity", 1)
            .put("acknowledged", false).toString(), "sig");
        plugin.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            Collections.singletonList(paid));
        // The first event carries the purchase mapped for the page: purchaseToken becomes token,
        // productIds becomes products, and purchaseState 1 becomes "purchased". A null from
        // next(2000) means no event came within two seconds, and the test then fails.
        JSONObject first = events.next(2000).getJSObject("data").getJSONArray("purchases").getJSONObject(0);
        assertEquals("tok", first.getString("token"));
        assertEquals("purchased", first.getString("state"));
        assertEquals("coins", first.getJSONArray("products").getString(0));
    }
}
