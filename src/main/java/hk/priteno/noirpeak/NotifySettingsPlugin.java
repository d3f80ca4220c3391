/*
 * Gives the web layer two Capacitor methods that keep no state. status reports whether the app may
 * post notifications and whether Google Play services are usable. open sends the user to the
 * system screen where the app's notifications can be changed.
 */
package hk.priteno.noirpeak;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/** Notification permission status and a deep link into the system settings. */
@CapacitorPlugin(name = "NotifySettings")
public class NotifySettingsPlugin extends Plugin {

  /** {enabled, gms, gmsCode} — gms tells whether Google Play services are available. */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject ret = new JSObject();
    boolean enabled;
    try {
      enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    } catch (Exception error) {
      enabled = true; // Assume enabled when the query fails.
    }
    int gmsCode;
    try {
      gmsCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
    } catch (Exception error) {
      // A failed check counts as missing, so gms reads false and gmsCode carries SERVICE_MISSING.
      gmsCode = ConnectionResult.SERVICE_MISSING;
    }
    ret.put("enabled", enabled);
    ret.put("gms", gmsCode == ConnectionResult.SUCCESS);
    ret.put("gmsCode", gmsCode);
    call.resolve(ret);
  }

  @PluginMethod
  public void open(PluginCall call) {
    String packageName = getContext().getPackageName();
    Intent intent;
    // Android 8 and later have a per-app notification settings screen. Older versions only offer
    // the general app details page, which is addressed by a package: URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
    } else {
      intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + packageName));
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
    } catch (Exception first) {
      // If the first screen cannot be started, the app details page is tried next. The call is
      // rejected only when that also fails.
      try {
        Intent fallback = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + packageName));
        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(fallback);
      } catch (Exception second) {
        call.reject("open");
        return;
      }
    }
    // Resolves with no data once either screen has been started.
    call.resolve();
  }

}
