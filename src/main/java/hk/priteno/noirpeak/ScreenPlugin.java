/*
 * Applies window-level screen settings from the web layer, always on the UI thread: orientation
 * lock, keep-awake, FLAG_SECURE and a full-screen cover shown while the screen is recorded. The
 * recording policy and the cover text persist in SharedPreferences, so load can reapply them
 * before any call arrives. secure and recordPolicy both end in applyFlag, which weighs the page
 * flags against the stored policy and whether a recording callback is registered; applyPolicy
 * first registers or removes that callback on API 35 and up. The callback then toggles the cover
 * view on the decor view through shade.
 */
package hk.priteno.noirpeak;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.function.Consumer;

/**
 * Screen controls: orientation, keep-awake, the page secure flag, and the
 * screen-recording cover.
 *
 * FLAG_SECURE is set while the page is secure, or while it is soft-secure, the
 * recording policy is on and no recording callback is registered.
 * On Android 15+, with the policy on, a native cover is shown while the screen
 * is being recorded; its text comes from the stored policy text.
 */
@CapacitorPlugin(name = "Screen")
public class ScreenPlugin extends Plugin {

  private static final String PREFS = "priteno.screen";
  /**
   * Preference key for the recording policy; an absent value counts as on.
   */
  private static final String SHADE = "recAll";
  private static final String SHADETEXT = "recText2";
  /**
   * Cover text used until recordPolicy stores one; the first line becomes the title and the rest
   * the subtitle.
   */
  private static final String SHADE_DEFAULT = "请保护作品版权，谢谢配合\nPlease respect the creator's copyright. Thank you.";

  /**
   * Set only by secure; together with pageSoft and the stored policy it decides FLAG_SECURE in
   * applyFlag.
   */
  private boolean pageSecure = false;
  private boolean pageSoft = false;
  /**
   * Non-null exactly while a recording callback is registered; while it is set, soft-secure pages
   * drop FLAG_SECURE and rely on the cover.
   */
  private Consumer<Integer> recCallback;
  /**
   * The cover currently attached to the decor view, or null.
   */
  private View recShade;

  @Override
  public void load() {
    // Reapplies the stored policy at startup so the watcher and the flag match it before the page
    // calls in.
    getActivity().runOnUiThread(this::applyPolicy);
  }

  // Locks the orientation to landscape or portrait (sensor-based), or releases it.
  @PluginMethod
  public void orientation(PluginCall call) {
    String mode = call.getString("mode", "auto");
    // Any other mode, including the default auto, releases the lock.
    int target = "landscape".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        : "portrait".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    getActivity().runOnUiThread(() -> {
      getActivity().setRequestedOrientation(target);
      call.resolve();
    });
  }

  // Keep-screen-on toggle via FLAG_KEEP_SCREEN_ON.
  @PluginMethod
  public void awake(PluginCall call) {
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    getActivity().runOnUiThread(() -> {
      if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }

  // Page Secure / soft flag.
  @PluginMethod
  public void secure(PluginCall call) {
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    final boolean soft = Boolean.TRUE.equals(call.getBoolean("soft", false));
    getActivity().runOnUiThread(() -> {
      pageSecure = on;
      pageSoft = soft;
      applyFlag();
      call.resolve();
    });
  }

  // Stores the recording policy and cover text, then reapplies the watcher and the flag.
  @PluginMethod
  public void recordPolicy(PluginCall call) {
    // all defaults to true; only an explicit false turns the policy off.
    final boolean shade = !Boolean.FALSE.equals(call.getBoolean("all", true));
    final String text = call.getString("text", "");
    getActivity().runOnUiThread(() -> {
      SharedPreferences.Editor editor = prefs().edit().putBoolean(SHADE, shade);
      // Blank text leaves the stored cover text unchanged; stored text is trimmed.
      if (text != null && !text.trim().isEmpty()) editor.putString(SHADETEXT, text.trim());
      editor.apply();
      applyPolicy();
      JSObject out = new JSObject();
      out.put("all", shade);
      // cover reports whether a recording watcher is now registered, which is false below API 35
      // or when registration failed.
      out.put("cover", recCallback != null);
      call.resolve(out);
    });
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private boolean shade() {
    return prefs().getBoolean(SHADE, true);
  }

  private void applyPolicy() {
    // Below API 35 no recording callback exists, so only the flag applies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      if (shade()) watchRecording();
      else unwatchRecording();
    }
    applyFlag();
  }

  private void applyFlag() {
    // Example: soft page with the policy on and no callback (API 34) sets FLAG_SECURE; on API 35
    // with the callback registered the flag is cleared and the cover is used instead.
    boolean hard = pageSoft && shade() && recCallback == null;
    if (pageSecure || hard) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }

  @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
  private void watchRecording() {
    // Already registered; this avoids stacking a second callback.
    if (recCallback != null) return;
    Consumer<Integer> callback = state -> getActivity().runOnUiThread(
        () -> shade(state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE));
    try {
      // Registration returns the current state, so a recording already running shows the cover
      // immediately.
      int now = getActivity().getWindowManager().addScreenRecordingCallback(
          getActivity().getMainExecutor(), callback);
      recCallback = callback;
      shade(now == WindowManager.SCREEN_RECORDING_STATE_VISIBLE);
    } catch (RuntimeException ignored) {
      recCallback = null;
    }
  }

  @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
  private void unwatchRecording() {
    if (recCallback != null) {
      try {
        getActivity().getWindowManager().removeScreenRecordingCallback(recCallback);
      } catch (RuntimeException ignored) {
      }
      recCallback = null;
    }
    // The cover is removed even when no callback was registered.
    shade(false);
  }

  private void shade(boolean on) {
    ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
    // Turning off removes any cover; turning on is a no-op while a cover exists, so repeated
    // visible events add only one.
    if (!on) {
      if (recShade != null) decor.removeView(recShade);
      recShade = null;
      return;
    }
    if (recShade != null) return;
    float d = getContext().getResources().getDisplayMetrics().density;
    // Splits at the first newline only; text without one gives a title and no subtitle.
    String[] parts = prefs().getString(SHADETEXT, SHADE_DEFAULT).split("\n", 2);
    LinearLayout cover = new LinearLayout(getContext());
    cover.setOrientation(LinearLayout.VERTICAL);
    cover.setGravity(Gravity.CENTER);
    cover.setPadding((int) (32 * d), (int) (32 * d), (int) (32 * d), (int) (32 * d));
    cover.setBackgroundColor(0xFF0B0B0F);

    // Logo above the cover text.
    ImageView logo = new ImageView(getContext());
    logo.setImageResource(R.drawable.nyx_mark);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
        (int) (96 * d), (int) (48 * d));
    ll.bottomMargin = (int) (22 * d);
    cover.addView(logo, ll);

    TextView title = new TextView(getContext());
    title.setText(parts[0]);
    title.setGravity(Gravity.CENTER);
    title.setTextColor(0xFFE8C872);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    cover.addView(title);
    if (parts.length > 1) {
      TextView sub = new TextView(getContext());
      sub.setText(parts[1]);
      sub.setGravity(Gravity.CENTER);
      sub.setTextColor(0xFF9E9E9E);
      sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      sub.setPadding(0, (int) (10 * d), 0, 0);
      cover.addView(sub);
    }
    // Being clickable and raised lets the cover sit above the page and take touches instead of
    // passing them through.
    cover.setClickable(true);
    cover.setElevation(1000f);
    decor.addView(cover, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    recShade = cover;
  }

  @Override
  protected void handleOnDestroy() {
    // Unregisters the callback and removes the cover when the plugin is destroyed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) unwatchRecording();
  }
}
