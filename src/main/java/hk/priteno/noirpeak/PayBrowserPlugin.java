/*
 * Opens an https page for payment either in a Chrome Custom Tab or in PayWebActivity, and saves a
 * base64 PNG to the gallery. open picks the browser, records which one it used in the call's data
 * and starts it for a result. closed runs when that screen returns and reports the choice, whether
 * the result was RESULT_OK, and any "log" strings found in the result intent. chromePackage
 * supplies the Chrome choice, and saveQr works on its own.
 */
package hk.priteno.noirpeak;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Opens a page in a Custom Tabs sheet when Chrome is available and falls back
 * to the app-owned PayWebActivity when it is not.
 */
@CapacitorPlugin(name = "PayBrowser")
public class PayBrowserPlugin extends Plugin {
  private static final String CT_SERVICE = "android.support.customtabs.action.CustomTabsService";
  /**
   * Optional keys copied from the call's labels object to PayWebActivity as string extras with the
   * same names.
   */
  private static final String[] LABELS = {"close", "copy", "copied", "noapp", "title"};

  // Preference order: release Chrome first.
  private static final String[] CHROME = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev"};

  /** {url, inApp, labels} to {via, returned, log}: via="chrome" means Chrome was used. */
  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url", "");
    // Only https URLs are accepted; an empty or missing url is also rejected with code
    // invalid_url.
    if (url == null || !url.startsWith("https://")) {
      call.reject("invalid url", "invalid_url");
      return;
    }
    boolean inApp = Boolean.TRUE.equals(call.getBoolean("inApp", false));
    // Setting inApp to true skips the Chrome lookup, so PayWebActivity is always used.
    String chrome = inApp ? null : chromePackage();
    if (chrome != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.setPackage(chrome);
      Bundle empty = new Bundle();
      // Under the Custom Tabs protocol, the session extra, even with a null binder, makes Chrome
      // treat the view intent as a Custom Tab and not as a plain browser tab.
      empty.putBinder("android.support.customtabs.extra.SESSION", null);
      intent.putExtras(empty);
      intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF121218);
      intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
      try {
        // This is stored before launch so that closed can read it back from the same call.
        call.getData().put("via", "chrome");
        startActivityForResult(call, intent, "closed");
        return;
      } catch (ActivityNotFoundException | SecurityException ignored) {
        // Chrome vanished between check and launch; fall back to the app WebView.
      }
    }
    Intent intent = new Intent(getContext(), PayWebActivity.class);
    intent.putExtra("url", url);
    JSObject labels = call.getObject("labels", new JSObject());
    for (String key : LABELS) {
      String value = labels == null ? null : labels.getString(key);
      // Labels that are missing or null are not passed, so those extras are absent.
      if (value != null) intent.putExtra(key, value);
    }
    call.getData().put("via", "app");
    startActivityForResult(call, intent, "closed");
  }

  @ActivityCallback
  private void closed(PluginCall call, ActivityResult result) {
    if (call == null) return;
    JSObject out = new JSObject();
    out.put("via", call.getData().optString("via", "app"));
    out.put("returned", result != null && result.getResultCode() == Activity.RESULT_OK);
    // A missing result or a missing extra becomes an empty log array, so log is always an array.
    ArrayList<String> log = result == null || result.getData() == null
        ? null : result.getData().getStringArrayListExtra("log");
    out.put("log", new JSArray(log == null ? new ArrayList<String>() : log));
    call.resolve(out);
  }

  /** An enabled Chrome package that offers the Custom Tabs service, or null. */
  private String chromePackage() {
    PackageManager packageManager = getContext().getPackageManager();
    for (String candidate : CHROME) {
      try {
        // A candidate counts only if it is installed, enabled and answers the Custom Tabs service
        // action. For example, if the stable package is disabled and the beta is enabled, the beta
        // package is returned.
        if (packageManager.getApplicationInfo(candidate, 0).enabled
            && packageManager
                .resolveService(new Intent(CT_SERVICE).setPackage(candidate), 0) != null) {
          return candidate;
        }
      } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        // Try the next package.
      }
    }
    return null;
  }

  /**
   * Save a base64 PNG to Pictures/NyxPeak in the gallery.
   */
  @PluginMethod
  public void saveQr(PluginCall call) {
    String base64Png = call.getString("png", "");
    String name = "NyxPeak-pay.png";
    String requestedName = call.getString("name", "NyxPeak-pay.png");
    // Each character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
    // "my qr" becomes "my_qr". Then ".png" is appended unless the name already ends with it, in
    // any letter case.
    if (requestedName != null) name = requestedName.replaceAll("[^A-Za-z0-9._-]", "_");
    if (!name.toLowerCase().endsWith(".png")) name += ".png";
    // Saving goes through MediaStore with a relative path, which needs Android 10.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("saving needs Android 10 or newer", "legacy_storage");
      return;
    }
    byte[] png;
    try {
      // An empty or missing png decodes to zero bytes, and the length check below then rejects it.
      png = Base64.decode(base64Png == null ? "" : base64Png, Base64.DEFAULT);
    } catch (IllegalArgumentException error) {
      call.reject("not a png", "bad_png");
      return;
    }
    // Size cap and PNG signature check.
    if (png.length < 8 || png.length > 4_000_000
        || (png[0] & 0xff) != 137 || png[1] != 80 || png[2] != 78 || png[3] != 71) {
      call.reject("not a png", "bad_png");
      return;
    }
    ContentResolver resolver = getContext().getContentResolver();
    Uri created = null;
    try {
      ContentValues fields = new ContentValues();
      fields.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      fields.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
      fields.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NyxPeak");
      // Pending hides the half-written file until it is done.
      fields.put(MediaStore.MediaColumns.IS_PENDING, 1);
      created = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fields);
      if (created == null) throw new IllegalStateException("no gallery item");
      try (OutputStream stream = resolver.openOutputStream(created)) {
        if (stream == null) throw new IllegalStateException("no stream");
        stream.write(png);
      }
      // Clearing the fields first makes the update change only IS_PENDING, which publishes the
      // finished image.
      fields.clear();
      fields.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(created, fields, null, null);
      JSObject out = new JSObject();
      out.put("ok", true);
      call.resolve(out);
    } catch (Exception error) {
      // On any failure the inserted gallery row is deleted, so no empty or partly written pending
      // item is left behind.
      if (created != null) {
        try {
          resolver.delete(created, null, null);
        } catch (Exception ignored) {
        }
      }
      call.reject("could not save", "save_failed");
    }
  }
}
