/*
 * The Capacitor host: registers the fifteen plugins, keeps the launch splash until the page reports
 * it has drawn (BootSplash.ready), answers the waiting ready() calls, and hands the back key to
 * GameShell while the page guards it.
 */
package hk.priteno.noirpeak;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

import java.util.Arrays;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each launch keeps its own splash until its page reports ready.
        BootSplashPlugin.ready = false;
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> !BootSplashPlugin.ready);
        registerPlugins(Arrays.asList(
            AgeSignalPlugin.class, BootSplashPlugin.class, CastPlugin.class, DeviceGuardPlugin.class,
            FeedbackPlugin.class, GameShellPlugin.class, GmaAdsPlugin.class, MusicPlayerPlugin.class,
            NativeClipboardPlugin.class, NativeVideoPlugin.class, NotifySettingsPlugin.class,
            PayBrowserPlugin.class, PlayBillingPlugin.class, ScreenPlugin.class, WallpaperPlugin.class));
        super.onCreate(savedInstanceState);
    }

    /** The page has drawn: redraw, so the splash reads its keep condition again and leaves. */
    void bootDrawn() {
        getWindow().getDecorView().invalidate();
    }

    /** Releases the BootSplash.ready() calls that wait for this activity. */
    void bootAnswer() {
        BootSplashPlugin.answer();
    }

    @Override
    public void onBackPressed() {
        if (!GameShellPlugin.takeBack()) super.onBackPressed();
    }
}
