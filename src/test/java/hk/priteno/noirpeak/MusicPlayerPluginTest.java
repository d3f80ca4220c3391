/*
 * Drives the MusicPlayer plugin through the Page bridge, as the web page does, against a
 * LocalServer that serves two WAV bodies of different lengths under the audio paths. Tests that
 * need playback first create MusicService and register its binder, so the plugin's bind reaches
 * that same instance. The one test that skips this step checks that the plugin stays idle and
 * unbound. Besides plugin answers, the assertions read the service's player field, the queue
 * stored in MusicStore and the server's hit counts, and one test browses the service as a
 * MediaBrowser client. Each test ends by destroying any started service, clearing downloads and
 * closing the server.
 */
package hk.priteno.noirpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSObject;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerPluginTest {
    /**
     * Two track ids; setUp turns each into a server path, and track() turns each into a queue
     * entry.
     */
    private static final String A = "0123456789abcdef01234567", B = "76543210fedcba9876543210";
    private final Context app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Page page;
    /**
     * Set only by startService, so tearDown destroys a service just when the test started one.
     */
    private ServiceController<MusicService> service;

    @Before
    public void setUp() throws Exception {
        // The bodies come from wav(60000) and wav(50000), so they differ in length; the download
        // test compares byte counts against wav(60000).
        server = new LocalServer().put(path(A), 200, "audio/wav", LocalServer.wav(60000)).put(path(B), 200, "audio/wav", LocalServer.wav(50000));
        page = new Page();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        // clearDownloads must resolve even in tests that downloaded nothing, or tearDown fails.
        page.call("MusicPlayer", "clearDownloads").ok();
        server.close();
    }

    private static String path(String id) {
        // For A this gives /media/audio/ followed by A and .m4a; the server answers with the WAV
        // body whatever the extension says.
        return "/media/audio/" + id + ".m4a";
    }

    private JSObject track(String id) throws Exception {
        // The title uses the id's first character, so B gives "Song 7", as the browser test
        // checks.
        return new JSObject().put("id", id).put("title", "Song " + id.charAt(0)).put("url", server.url(path(id)));
    }

    /** The host's part: binding to MusicService creates it, as Android does. */
    private Player startService() {
        ComponentName name = new ComponentName(app, MusicService.class);
        service = Robolectric.buildService(MusicService.class).create();
        // Registering the binder makes the shadow answer any bindService for this component with
        // it, so the plugin connects to the service built here; the returned player is the
        // service's private field, read by reflection so the tests can inspect it directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
            service.get().onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(name)));
        return ReflectionHelpers.getField(service.get(), "player");
    }

    private <T> T await(ListenableFuture<T> future) throws Exception {
        // Runs the main looper 20 ms at a time, for at most 500 rounds (10 s of device time),
        // until the future is done; get() then returns or throws, and it blocks if the future is
        // still pending.
        for (int i = 0; i < 500 && !future.isDone(); i++) page.pass(20);
        return future.get();
    }

    @Test
    public void queuePlaysThroughTheServiceAndReportsState() throws Exception {
        Player player = startService();
        Page.Call state = page.listen("MusicPlayer", "state");
        // The first track has no url; three tracks go in and the queue holds two, with index 1
        // pointing at B.
        JSONArray tracks = new JSONArray().put(new JSObject().put("id", "x").put("title", "no url")).put(track(A)).put(track(B));
        page.call("MusicPlayer", "setQueue", new JSObject().put("tracks", tracks).put("index", 1).put("play", false)).ok();
        JSObject now = page.call("MusicPlayer", "getState").ok();
        assertEquals(1, now.getInt("index"));
        assertFalse(now.getBool("playing"));
        assertEquals(2, now.getJSONArray("queue").length());
        assertEquals(B, now.getJSONArray("queue").getJSONObject(1).getString("id"));

        // Seeking is offered once the track is prepared (its duration known).
        for (int i = 0; i < 100 && page.call("MusicPlayer", "getState").ok().getLong("durationMs") == 0; i++) page.pass(50);
        // The loop above polls up to 100 times with 50 ms each, so seekTo waits at most 5 s of
        // device time for a nonzero durationMs.
        page.call("MusicPlayer", "seekTo", new JSObject().put("positionMs", 1200)).ok();
        // The seek applies while paused, and the position reads back as exactly 1200.
        assertEquals(1200, page.call("MusicPlayer", "getState").ok().getLong("positionMs"));

        page.call("MusicPlayer", "play").ok();
        page.pass(100);
        assertTrue(player.getPlayWhenReady());
        // play also starts MusicService as a started service, which the shadow records as the next
        // started service.
        assertEquals(new ComponentName(app, MusicService.class), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        // The state listener's event carries an index; next(1000) waits up to one second for it.
        assertTrue(state.next(1000).getJSObject("data").has("index"));
        page.call("MusicPlayer", "pause").ok();
        assertFalse(page.call("MusicPlayer", "getState").ok().getBool("playing"));
        // Playback here runs as fast as the host's audio sink takes it, so one track repeats.
        page.call("MusicPlayer", "setRepeat", new JSObject().put("mode", "one")).ok();
        page.call("MusicPlayer", "skipTo", new JSObject().put("index", 0)).ok();
        assertEquals(0, page.call("MusicPlayer", "getState").ok().getInt("index"));
        // skipTo resumes playback, so playWhenReady is true again after the pause.
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        // 1.4 is requested and the player ends at 1.0, so the volume is capped at 1; the getState
        // call between them runs the main looper so the change reaches the player.
        page.call("MusicPlayer", "setVolume", new JSObject().put("volume", 1.4)).ok();
        page.call("MusicPlayer", "getState").ok();
        assertEquals(1f, player.getVolume(), 0f);

        page.call("MusicPlayer", "stop").ok();
        page.pass(100);
        // stop empties the player, the plugin's queue and the queue saved in MusicStore; pass(100)
        // gives the player time to apply it.
        assertEquals(0, player.getMediaItemCount());
        assertEquals(0, page.call("MusicPlayer", "getState").ok().getJSONArray("queue").length());
        assertEquals(0, MusicStore.load(app, MusicStore.QUEUE).length());
    }

    @Test
    public void withoutTheServiceNothingConnects() throws Exception {
        // The only track has no url, so nothing is left to queue and setQueue rejects with
        // empty_queue.
        assertEquals("empty_queue", page.call("MusicPlayer", "setQueue",
            new JSObject().put("tracks", new JSONArray().put(new JSObject().put("id", A)))).error());
        JSObject idle = page.call("MusicPlayer", "getState").ok();
        // An idle getState answers index -1 and an empty queue.
        assertEquals(-1, idle.getInt("index"));
        assertEquals(0, idle.getJSONArray("queue").length());
        page.call("MusicPlayer", "stop").ok();
        page.call("MusicPlayer", "setVolume", new JSObject().put("volume", 0.5)).ok();
        // stop and setVolume resolve with nothing to act on, and none of these calls leaves a
        // service connection bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void downloadsPlayFromTheLocalCopy() throws Exception {
        // download resolves with the number of bytes saved, which equals the served body's length.
        assertEquals(LocalServer.wav(60000).length, page.call("MusicPlayer", "download",
            new JSObject().put("id", A).put("url", server.url(path(A)))).ok().getLong("bytes"));
        JSObject info = page.call("MusicPlayer", "offlineInfo").ok();
        assertEquals(A, info.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(LocalServer.wav(60000).length, info.getLong("bytes"));

        Player player = startService();
        // This hit count is taken before playback; it is unchanged afterwards, so the player read
        // the saved file through a file URI and sent no request.
        int fetched = server.hits(path(A));
        page.call("MusicPlayer", "setQueue", new JSObject().put("tracks", new JSONArray().put(track(A)))).ok();
        page.pass(300);
        assertEquals("file", player.getCurrentMediaItem().localConfiguration.uri.getScheme());
        assertEquals(fetched, server.hits(path(A)));

        // removeDownload drops one entry; the later clearDownloads removes B, and the total byte
        // count falls to 0.
        page.call("MusicPlayer", "removeDownload", new JSObject().put("id", A)).ok();
        assertEquals(0, page.call("MusicPlayer", "offlineInfo").ok().getJSONArray("items").length());
        page.call("MusicPlayer", "download", new JSObject().put("id", B).put("url", server.url(path(B)))).ok();
        page.call("MusicPlayer", "clearDownloads").ok();
        assertEquals(0, page.call("MusicPlayer", "offlineInfo").ok().getLong("bytes"));
    }

    @Test
    public void failedDownloadsSayWhy() throws Exception {
        server.put("/gone", 404, "text/plain", new byte[0]).put("/secret", 403, "text/plain", new byte[0]);
        assertEquals("bad_request", page.call("MusicPlayer", "download", new JSObject().put("id", "nope").put("url", server.url(path(A)))).error());
        assertEquals("http_404", page.call("MusicPlayer", "download", new JSObject().put("id", A).put("url", server.url("/gone"))).error());
        assertEquals("forbidden", page.call("MusicPlayer", "download", new JSObject().put("id", A).put("url", server.url("/secret"))).error());
        assertEquals("network", page.call("MusicPlayer", "download", new JSObject().put("id", A).put("url", "http://127.0.0.1:1/x")).error());
        assertEquals(0, page.call("MusicPlayer", "offlineInfo").ok().getJSONArray("items").length());
    }

    @Test
    public void streamingFillsTheCacheAndClearCacheEmptiesIt() throws Exception {
        startService();
        page.call("MusicPlayer", "setQueue", new JSObject().put("tracks", new JSONArray().put(track(B)))).ok();
        page.pass(300);
        // Streaming B for 300 ms of device time puts some bytes in the cache.
        assertTrue(page.call("MusicPlayer", "cacheInfo").ok().getLong("bytes") > 0);
        page.call("MusicPlayer", "stop").ok();
        // Playback is stopped first, and clearCache then reports 0 bytes.
        page.call("MusicPlayer", "clearCache").ok();
        assertEquals(0, page.call("MusicPlayer", "cacheInfo").ok().getLong("bytes"));
    }

    @Test
    public void mediaLibraryAsABrowserSeesIt() throws Exception {
        page.call("MusicPlayer", "setLibrary", new JSObject().put("liked", new JSONArray().put(track(A)).put(track(B)))).ok();
        // The liked list holds A then B; the saved queue holds B then A with index 1, so a resume
        // should land on A.
        MusicStore.saveQueue(app, new JSONArray().put(track(B)).put(track(A)), 1, 500);
        Player player = startService();
        // Connects a MediaBrowser to the service's session token; await drives the looper until
        // the connection completes.
        MediaBrowser browser = await(new MediaBrowser.Builder(app, new SessionToken(app, new ComponentName(app, MusicService.class))).buildAsync());
        assertEquals(MusicService.ROOT, await(browser.getLibraryRoot(null)).value.mediaId);
        ImmutableList<MediaItem> folders = await(browser.getChildren(MusicService.ROOT, 0, 10, null)).value;
        assertEquals("liked", folders.get(0).mediaId);
        // The root lists liked before queue.
        assertEquals("queue", folders.get(1).mediaId);
        ImmutableList<MediaItem> liked = await(browser.getChildren("liked", 0, 10, null)).value;
        // A child id is the folder name, a colon and the track id.
        assertEquals("liked:" + A, liked.get(0).mediaId);
        // Page 1 with page size 1 yields a single item out of the two.
        assertEquals(1, await(browser.getChildren("liked", 1, 1, null)).value.size());
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, await(browser.getChildren("nope", 0, 10, null)).resultCode);
        assertEquals("Song 7", await(browser.getItem("queue:" + B)).value.mediaMetadata.title.toString());
        // An unknown parent and an unknown queue id both answer RESULT_ERROR_BAD_VALUE instead of
        // an empty result.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, await(browser.getItem("queue:zzz")).resultCode);

        // Play on an empty player resumes the saved queue where it stopped.
        browser.play();
        page.pass(300);
        // The saved queue [B, A] at index 1 comes back as two items with A current.
        assertEquals(2, player.getMediaItemCount());
        assertEquals("queue:" + A, player.getCurrentMediaItem().mediaId);
        browser.release();
    }
}
