/*
 * Robolectric tests for the device-facing plugins. Each test starts its own Page and calls a
 * plugin method from the page side. It then checks the result object, the rejection code, or what
 * the plugin changed: window flags and views, the audio and vibrator services, the clipboard, the
 * WebView settings or the activities started. The three helpers read window flags, fire the
 * system's screen-recording callback by reflection, and find the recording cover on top of the
 * decor view.
 */
package hk.priteno.noirpeak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    private static int flags(Page page) {
        // The whole flags word of the activity's window; each assertion masks out the one flag it
        // checks.
        return page.activity.getWindow().getAttributes().flags;
    }

    /** What the system tells the app when a screen recording starts or stops showing it. */
    private static void recording(boolean visible) throws Exception {
        // ScreenRecordingCallbacks is not public API, so its singleton and its notifier are
        // reached by reflection.
        Object callbacks = ReflectionHelpers.callStaticMethod(Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(callbacks, "mCallbackNotifier"),
            "onScreenRecordingStateChanged", ClassParameter.from(boolean.class, visible));
    }

    private static LinearLayout cover(Page page) {
        ViewGroup decor = (ViewGroup) page.activity.getWindow().getDecorView();
        // The cover is recognised as the decor view's last child when that child is a LinearLayout
        // at elevation 1000; anything else there means no cover is showing.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof LinearLayout && last.getElevation() == 1000f ? (LinearLayout) last : null;
    }

    @Test
    public void screenOrientationAwakeAndSecure() throws Exception {
        Page page = new Page();
        page.call("Screen", "orientation", new JSObject().put("mode", "landscape")).ok();
        // 'landscape' maps to the sensor variant, so either landscape side is allowed; 'auto'
        // clears the request.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
        page.call("Screen", "orientation", new JSObject().put("mode", "auto")).ok();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());

        page.call("Screen", "awake", new JSObject().put("on", true)).ok();
        assertTrue((flags(page) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.call("Screen", "awake", new JSObject().put("on", false)).ok();
        assertEquals(0, flags(page) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        page.call("Screen", "secure", new JSObject().put("on", true)).ok();
        assertTrue((flags(page) & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Soft-secure with the recording watcher registered relies on the cover, not the flag.
        page.call("Screen", "secure", new JSObject().put("soft", true)).ok();
        assertEquals(0, flags(page) & WindowManager.LayoutParams.FLAG_SECURE);
        // Turning the policy off reports both all and cover as false. A later soft secure still
        // leaves FLAG_SECURE clear.
        JSObject off = page.call("Screen", "recordPolicy", new JSObject().put("all", false)).ok();
        assertFalse(off.getBool("all"));
        assertFalse(off.getBool("cover"));
        page.call("Screen", "secure", new JSObject().put("soft", true)).ok();
        assertEquals(0, flags(page) & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void recordingShowsTheCoverWithLogoAndSavedText() throws Exception {
        Page page = new Page();
        // Android 15 reports recordings only to an app that asks for this permission.
        assertTrue(Arrays.asList(page.activity.getPackageManager().getPackageInfo(page.activity.getPackageName(),
            PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.DETECT_SCREEN_RECORDING));
        // The policy (on by default) is applied at load: a recording is covered before any call.
        recording(true);
        page.next();
        LinearLayout shown = cover(page);
        // The default cover holds an image created from nyx_mark, followed by one line of the
        // default text.
        assertEquals(R.drawable.nyx_mark, shadowOf(((ImageView) shown.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("请保护作品版权，谢谢配合", ((TextView) shown.getChildAt(1)).getText().toString());
        recording(false);
        page.next();
        // Ending the recording removes the cover from the decor.
        assertNull(cover(page));

        // Custom text is trimmed and split at the newline, one TextView per line, so with the logo
        // the cover has three children.
        JSObject on = page.call("Screen", "recordPolicy", new JSObject().put("text", "  No recording\nThanks  ")).ok();
        assertTrue(on.getBool("all"));
        assertTrue(on.getBool("cover"));
        recording(true);
        page.next();
        assertEquals(3, cover(page).getChildCount());
        assertEquals("No recording", ((TextView) cover(page).getChildAt(1)).getText().toString());
        assertEquals("Thanks", ((TextView) cover(page).getChildAt(2)).getText().toString());
        page.call("Screen", "recordPolicy", new JSObject().put("all", false)).ok();
        // Switching the policy off removes a showing cover at once, while the recording is still
        // reported as visible.
        assertNull(cover(page));
        recording(false);
    }

    @Test
    public void feedbackHapticAndRinger() throws Exception {
        Page page = new Page();
        Vibrator vibrator = ((VibratorManager) page.activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        page.call("Feedback", "haptic", new JSObject().put("type", "reject")).ok();
        // A vibration pattern alternates wait and buzz: no delay, 30 ms on, 50 ms off, 30 ms on.
        assertArrayEquals(new long[] {0, 30, 50, 30}, shadowOf(vibrator).getPattern());

        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The ringer mode comes back as a lower-case word, vibrate or silent here.
        assertEquals("vibrate", page.call("Feedback", "ringer").ok().getString("mode"));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals("silent", page.call("Feedback", "ringer").ok().getString("mode"));
    }

    @Test
    public void clipboardWrite() throws Exception {
        Page page = new Page();
        // Without a text argument the call rejects with the message 'no text'.
        assertEquals("no text", page.call("NativeClipboard", "write").error());
        assertTrue(page.call("NativeClipboard", "write", new JSObject().put("text", "order 42")).ok().getBool("ok"));
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("order 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void gameShellCapsAndRestoresTextZoom() throws Exception {
        Page page = new Page();
        page.bridge.getWebView().getSettings().setTextZoom(130);
        // The phone's own zoom comes back as phone and the applied value as now: 130 capped at 110
        // gives 110.
        JSObject capped = page.call("GameShell", "capTextZoom", new JSObject().put("max", 110)).ok();
        assertEquals(130, capped.getInt("phone"));
        assertEquals(110, capped.getInt("now"));
        // A max of 20 still yields 50, a floor the test expects the cap to keep.
        assertEquals(50, page.call("GameShell", "capTextZoom", new JSObject().put("max", 20)).ok().getInt("now"));
        page.call("GameShell", "restoreTextZoom").ok();
        // Restore puts back 130, the value seen before the first cap, not the intermediate 110 or
        // 50.
        assertEquals(130, page.bridge.getWebView().getSettings().getTextZoom());
    }

    @Test
    public void notifySettingsStatusAndOpen() throws Exception {
        Page page = new Page();
        JSObject status = page.call("NotifySettings", "status").ok();
        assertTrue(status.getBool("enabled"));
        // With no Play services package installed, status reports gms false while notifications
        // are enabled.
        assertFalse(status.getBool("gms"));
        // With a Play services package on the device, the code is the library's own check of it.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.setLongVersionCode(250000000);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // The bare package the test installs is judged SERVICE_INVALID by the library's check, and
        // status passes that code through as gmsCode.
        assertEquals(ConnectionResult.SERVICE_INVALID, page.call("NotifySettings", "status").ok().getInt("gmsCode"));
        page.call("NotifySettings", "open").ok();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        // The settings intent names this app in EXTRA_APP_PACKAGE, so the system opens this app's
        // notification page.
        assertEquals("hk.priteno.noirpeak", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric throw when no activity resolves the intent, so a
        // second open rejects with 'open'.
        assertEquals("open", page.call("NotifySettings", "open").error());
    }

    @Test
    public void microphonePermissionGrantedAndDenied() throws Exception {
        Page page = new Page();
        Page.Call asked = page.call("AgeSignal", "microphone");
        // next(300) gives the call time to raise its permission request before the test reads it.
        asked.next(300);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // -1 is PERMISSION_DENIED, so the call rejects with 'microphone'.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        assertEquals("microphone", asked.error());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, the call resolves.
        page.call("AgeSignal", "microphone").ok();
    }

    @Test
    public void speakerPicksTheCommunicationDevice() throws Exception {
        Page page = new Page();
        // With no communication devices available, the call rejects with 'speaker'.
        assertEquals("speaker", page.call("AgeSignal", "speaker").error());
        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio).setAvailableCommunicationDevices(Collections.singletonList(speaker));
        assertTrue(page.call("AgeSignal", "speaker", new JSObject().put("on", true)).ok().getBool("on"));
        assertEquals(speaker, audio.getCommunicationDevice());
        // on false rejects with 'speaker' as well; the reset call below clears the communication
        // device, which then reads null.
        assertEquals("speaker", page.call("AgeSignal", "speaker", new JSObject().put("on", false)).error());
        page.call("AgeSignal", "speaker", new JSObject().put("reset", true)).ok();
        assertNull(audio.getCommunicationDevice());
    }
}
