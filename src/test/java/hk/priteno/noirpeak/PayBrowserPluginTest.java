/*
 * Checks how the PayBrowser plugin shows a payment page, either in PayWebActivity or in an
 * installed browser's custom tab, and checks its saveQr call; each test builds a fresh Page. For
 * in-app opens, the test takes the intent the plugin started and builds PayWebActivity from it. It
 * drives the activity's WebViewClient through follow() and then hands the activity's result back
 * to MainActivity by hand. The pending open call then resolves with how the page was left and a
 * log of the steps. saveQr is checked through the MediaStore provider that Page registers.
 */
package hk.priteno.noirpeak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayBrowserPluginTest {

    /** The link the page follows inside PayWebActivity's WebView. */
    private static boolean follow(Activity pay, String url) {
        ViewGroup root = (ViewGroup) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
        // In PayWebActivity's layout root, child 0 is the bar and child 1 the WebView.
        WebView web = (WebView) root.getChildAt(1);
        // Calls shouldOverrideUrlLoading as for a main-frame GET with a user gesture and no
        // headers; true means the activity took the link itself instead of loading it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void inAppPageHandsBackItsLog() throws Exception {
        Page page = new Page();
        // Plain http is refused with invalid_url.
        assertEquals("invalid_url", page.call("PayBrowser", "open", new JSObject().put("url", "http://pay.test/")).error());

        Page.Call open = page.call("PayBrowser", "open", new JSObject().put("url", "https://pay.test/order")
            .put("inApp", true).put("labels", new JSObject().put("close", "Done").put("title", "Pay")));
        // next(300) runs the main looper so the plugin starts the activity; the call stays open
        // until a result comes back, so its answer is read later with ok().
        open.next(300);
        ShadowActivity main = shadowOf(page.activity);
        Intent started = main.getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(page.activity, PayWebActivity.class), started.getComponent());
        assertEquals("https://pay.test/order", started.getStringExtra("url"));
        assertEquals("Done", started.getStringExtra("close"));
        assertEquals("Pay", started.getStringExtra("title"));
        // Without a copy label, the copy extra is left out.
        assertFalse(started.hasExtra("copy"));

        // Robolectric does not launch the started intent, so the test builds PayWebActivity from
        // it.
        ActivityController<PayWebActivity> pay = Robolectric.buildActivity(PayWebActivity.class, started).setup();
        assertFalse(follow(pay.get(), "https://pay.test/confirm"));
        // An https link loads in the WebView and is logged as page; the app's own scheme is taken,
        // ends the activity and is logged as return.
        assertTrue(follow(pay.get(), "hk.priteno.noirpeak://paid?order=1"));
        ShadowActivity payShadow = shadowOf(pay.get());
        assertTrue(pay.get().isFinishing());
        // Passing the result back to MainActivity is what resolves the open call.
        main.receiveResult(started, payShadow.getResultCode(), payShadow.getResultIntent());
        JSObject closed = open.ok();
        assertEquals("app", closed.getString("via"));
        assertTrue(closed.getBool("returned"));
        // The log lists the open, each page followed and the return, in that order.
        assertEquals(new JSONArray(Arrays.asList("open https://pay.test/order", "page https://pay.test/confirm",
            "return hk.priteno.noirpeak://paid?order=1")).toString(), closed.getJSONArray("log").toString());
    }

    @Test
    public void closingThePageIsNotAReturn() throws Exception {
        Page page = new Page();
        Page.Call open = page.call("PayBrowser", "open", new JSObject().put("url", "https://pay.test/").put("inApp", true));
        open.next(300);
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        ActivityController<PayWebActivity> pay = Robolectric.buildActivity(PayWebActivity.class, started).setup();
        // checkActivities(true) makes starting an unresolved intent fail, so the external scheme
        // link finds no app and is logged as noapp.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(pay.get(), "weixin://pay?x=1"));
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) pay.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The bar's first child is the close control; clicking it finishes the activity without a
        // return, logged as close.
        bar.getChildAt(0).performClick();
        shadowOf(page.activity).receiveResult(started, shadowOf(pay.get()).getResultCode(), shadowOf(pay.get()).getResultIntent());
        JSObject closed = open.ok();
        assertFalse(closed.getBool("returned"));
        assertEquals(new JSONArray(Arrays.asList("open https://pay.test/", "noapp weixin://pay?x=1", "close")).toString(), closed.getJSONArray("log").toString());
    }

    @Test
    public void opensChromeCustomTabWhenInstalled() throws Exception {
        Page page = new Page();
        // Installs a browser package whose service answers the custom tabs action, so the plugin
        // finds a custom tab provider.
        shadowOf(page.activity.getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{
            packageName = "com.android.chrome";
            applicationInfo = new android.content.pm.ApplicationInfo();
            applicationInfo.packageName = packageName;
            applicationInfo.enabled = true;
        }});
        ComponentName service = new ComponentName("com.android.chrome", "CustomTabsService");
        shadowOf(page.activity.getPackageManager()).addOrUpdateService(new android.content.pm.ServiceInfo() {{
            packageName = "com.android.chrome";
            name = "CustomTabsService";
        }});
        shadowOf(page.activity.getPackageManager()).addIntentFilterForService(service,
            new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // Without inApp, the plugin opens the URL through that package instead of PayWebActivity.
        Page.Call open = page.call("PayBrowser", "open", new JSObject().put("url", "https://pay.test/"));
        open.next(300);
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.chrome", started.getPackage());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A canceled result still resolves the call, with via chrome, no return and an empty log.
        shadowOf(page.activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        JSObject closed = open.ok();
        assertEquals("chrome", closed.getString("via"));
        assertFalse(closed.getBool("returned"));
        assertEquals(0, closed.getJSONArray("log").length());
    }

    @Test
    public void saveQrWritesTheDecodedPngUnderASafeName() throws Exception {
        Page page = new Page();
        byte[] png = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3};
        assertEquals("bad_png", page.call("PayBrowser", "saveQr", new JSObject().put("png", "@@not base64@@")).error());
        // Text that is not Base64 is refused with bad_png, and so is Base64 of bytes that do not
        // start like the accepted array.
        assertEquals("bad_png", page.call("PayBrowser", "saveQr", new JSObject().put("png", Base64.encodeToString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0))).error());
        // The name "my qr/1" becomes my_qr_1.png: the space and the slash turn into underscores
        // and the extension is added.
        assertTrue(page.call("PayBrowser", "saveQr", new JSObject().put("png", Base64.encodeToString(png, 0)).put("name", "my qr/1")).ok().getBool("ok"));
        try (Cursor rows = page.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("my_qr_1.png", rows.getString(rows.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals("Pictures/NyxPeak", rows.getString(rows.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            // The row sits under the Pictures folder, and IS_PENDING is 0, so the write was
            // completed.
            assertEquals(0, rows.getInt(rows.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
            // Column 0 of the row serves as the item id for the content URI, and the stored bytes
            // must equal the input exactly.
            Uri item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getString(0));
            try (InputStream in = page.activity.getContentResolver().openInputStream(item)) {
                assertArrayEquals(png, in.readAllBytes());
            }
        }
    }
}
