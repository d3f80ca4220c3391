/*
 * Robolectric tests of MainActivity through Page. They check that all fifteen plugins and the
 * WebView are up. They check that the launch splash stays until BootSplash.ready is answered, and
 * that each new launch starts kept again. They also check that the back key reaches the page as an
 * event only while GameShell guards it.
 */
package hk.priteno.noirpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithAllFifteenPlugins() {
        Page page = new Page();
        String[] names = {"AgeSignal", "BootSplash", "Cast", "DeviceGuard", "Feedback", "GameShell", "GmaAds",
            "MusicPlayer", "NativeClipboard", "NativeVideo", "NotifySettings", "PayBrowser", "PlayBilling", "Screen",
            "Wallpaper"};
        for (String name : names) assertNotNull(name, page.bridge.getPlugin(name));
        assertNotNull(page.bridge.getWebView());
        System.out.println("MainActivity is up with its plugins: " + String.join(", ", names));
    }

    @Test
    public void bootSplashReadyWaitsForMainActivity() throws Exception {
        Page page = new Page();
        assertTrue(splashKept(page));
        Page.Call ready = page.call("BootSplash", "ready");
        long end = System.currentTimeMillis() + 5000;
        while (!BootSplashPlugin.ready && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(BootSplashPlugin.ready);
        // With ready set but no answer yet, the call's queue is still empty; ok() then waits for
        // the answer MainActivity gives.
        assertNull("pending until MainActivity answers", ready.answers.poll());
        ready.ok();
        assertFalse(splashKept(page));

        // A second launch in the same process keeps its own splash until its page is ready.
        Page again = new Page();
        // onCreate resets the static flag, so the second activity starts with its splash kept even
        // though the first page reported ready.
        assertTrue(splashKept(again));
        again.call("BootSplash", "ready").ok();
        assertFalse(splashKept(again));
    }

    /** The splash cancels each draw of the content while it stays. */
    private static boolean splashKept(Page page) {
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true here means the
        // splash is still kept.
        return page.activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void guardedBackKeyGoesToThePage() throws Exception {
        Page page = new Page();
        // The listener is registered before the key press, so the back event has somewhere to
        // arrive.
        Page.Call back = page.listen("GameShell", "back");
        page.call("GameShell", "guardBack", new JSObject().put("on", true)).ok();
        page.activity.onBackPressed();
        assertNotNull("back event", back.next(2000));
        assertFalse(page.activity.isFinishing());

        page.call("GameShell", "guardBack", new JSObject().put("on", false)).ok();
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
        // Unguarded, the key goes to BridgeActivity's default handling and the activity finishes
        // with no further event.
        assertEquals(0, back.answers.size());
    }
}
