/*
 * Exercises the NativeVideo plugin against a LocalServer HLS stream: a master playlist with a
 * 640x360 and a 1280x720 rendition, each a VOD media playlist of three 6-second segments. Segments
 * are MPEG-TS bytes built here. They are empty by default and are replaced with parameter-set-only
 * segments where the video format must be known. A H.264 decoder is added to the shadow codec list
 * because Robolectric lists none by itself. Events arrive on one nv listener, and until() picks
 * them out by their t field. player() reads the plugin's ExoPlayer by reflection to check the
 * state a call leaves behind.
 */
package hk.priteno.noirpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
// A 1280x720 screen, so the 720p rendition fits the viewport.
@Config(qualifiers = "w1280dp-h720dp")
public class NativeVideoPluginTest {
    private LocalServer server;
    private Page page;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The two renditions declare 800000 and 2500000 bandwidth, and their URIs are absolute
        // paths on the same server.
        server.put("/hls/master.m3u8", 200, "application/vnd.apple.mpegurl", ("#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.64001f\"\n/s/show1/v1/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f\"\n/s/show1/v2/index.m3u8\n").getBytes(StandardCharsets.UTF_8));
        for (String v : new String[] {"v1", "v2"}) {
            StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int i = 1; i <= 3; i++) {
                // Each media playlist has three 6 s segments, 18 s in all, the duration the meta
                // event later reports; every segment starts as 20 empty packets, or 3760 bytes.
                media.append("#EXTINF:6.0,\nseg_00").append(i).append(".ts\n");
                server.put("/s/show1/" + v + "/seg_00" + i + ".ts", 200, "video/mp2t", nullPackets(20));
            }
            server.put("/s/show1/" + v + "/index.m3u8", 200, "application/vnd.apple.mpegurl", media.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        // The device's H.264 decoder, which Robolectric does not list by itself.
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        avc.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        // The decoder's capabilities reach 1920x1080 at 60 fps with High profile level 5.1.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(avc)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
            .build());
        page = new Page();
    }

    /** MPEG-TS null packets: a well-formed segment that carries no samples. */
    static byte[] nullPackets(int count) {
        // Makes count packets of 188 bytes, so nullPackets(20) is 3760 bytes, the per-segment size
        // that prefetch counts; each packet is filled with 0xFF, and only its first, second and
        // fourth bytes are set.
        byte[] ts = new byte[188 * count];
        java.util.Arrays.fill(ts, (byte) 0xFF);
        for (int i = 0; i < count; i++) {
            ts[188 * i] = 0x47;
            ts[188 * i + 1] = 0x1F;
            ts[188 * i + 3] = 0x10;
        }
        return ts;
    }

    /** A segment whose one H.264 stream holds just the parameter sets of a 1280x720 picture. */
    static byte[] avcHeaders() {
        java.io.ByteArrayOutputStream ts = new java.io.ByteArrayOutputStream();
        String[][] units = {{"0", "0000B00D0001C100000001F0002AB104B2"}, {"1000", "0002B0120001C10000E100F0001BE100F00015BD4D56"},
            {"100", "000001E0000080800521000100010000000109F0000000016742001FDA014016E40000000168CE3C800000000109F0"}};
        for (String[] unit : units) {
            // Column one is the PID in hex, and column two is the packet payload in hex.
            int pid = Integer.parseInt(unit[0], 16);
            byte[] payload = java.util.HexFormat.of().parseHex(unit[1]);
            byte[] packet = new byte[188];
            java.util.Arrays.fill(packet, (byte) 0xFF);
            // A unit start, then an adaptation field that stuffs the packet ahead of the payload.
            int stuffing = 184 - payload.length;
            // The payload ends exactly at byte 188: 4 header bytes, then stuffing, then the
            // payload, with stuffing = 184 minus the payload length; a 17-byte payload, for
            // example, leaves 167.
            packet[0] = 0x47; packet[1] = (byte) (0x40 | pid >> 8); packet[2] = (byte) pid; packet[3] = 0x30;
            // Byte 4 holds stuffing minus one and byte 5 is zeroed; the rest of the stuffing keeps
            // its 0xFF fill.
            packet[4] = (byte) (stuffing - 1); packet[5] = 0;
            System.arraycopy(payload, 0, packet, 4 + stuffing, payload.length);
            ts.write(packet, 0, 188);
        }
        return ts.toByteArray();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The next "nv" event of that type. */
    private static JSObject until(Page.Call nv, String type) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        // Both the overall deadline and each next() wait are 8 s of wall-clock time, and a null
        // answer ends the loop; events of other types are consumed and lost, so later calls see
        // only what came after.
        for (JSObject e; System.currentTimeMillis() < end && (e = nv.next(8000)) != null; ) {
            if (type.equals(e.getJSObject("data").getString("t"))) return e.getJSObject("data");
        }
        throw new AssertionError("no " + type + " event");
    }

    private ExoPlayer player() {
        return ReflectionHelpers.getField(page.bridge.getPlugin("NativeVideo").getInstance(), "player");
    }

    private JSObject open(boolean autoplay) throws Exception {
        // Session id 7, an estimate of 5,000,000 and a 320x180 box at (10, 20) relative to the
        // WebView.
        return page.call("NativeVideo", "open", new JSObject().put("url", server.url("/hls/master.m3u8")).put("id", 7)
            .put("estimate", 5_000_000).put("autoplay", autoplay).put("box", new JSObject().put("x", 10).put("y", 20).put("w", 320).put("h", 180))).ok();
    }

    @Test
    public void opensTheStreamBehindThePageAndObeysItsControls() throws Exception {
        assertTrue(page.call("NativeVideo", "available").ok().getBool("ok"));
        // A file URL is refused with bad_url.
        assertEquals("bad_url", page.call("NativeVideo", "open", new JSObject().put("url", "file:///sdcard/v.m3u8")).error());
        Page.Call nv = page.listen("NativeVideo", "nv");
        // open resolves with net set to http for this server's URL.
        assertEquals("http", open(true).getString("net"));
        WebView web = page.bridge.getWebView();
        // The host view is the first child of the WebView's parent, so it is drawn beneath the
        // page, and it holds the SurfaceView.
        ViewGroup host = (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(0);
        SurfaceView surface = (SurfaceView) host.getChildAt(0);
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(320, box.width);
        // The box's y is shifted by the WebView's top within that parent: web.getTop() plus 20.
        assertEquals(web.getTop() + 20, box.topMargin);
        // meta reports dur in seconds: three 6 s segments give 18.0.
        assertEquals(18.0, until(nv, "meta").getDouble("dur"), 0);
        JSObject size = until(nv, "size");
        // With the screen from @Config and the 5,000,000 estimate, the 1280-wide rendition is the
        // one that plays.
        assertEquals(1280, size.getInt("w"));

        page.call("NativeVideo", "pause", new JSObject().put("id", 7)).ok();
        assertFalse(player().getPlayWhenReady());
        page.call("NativeVideo", "play", new JSObject().put("id", 99)).ok();
        assertFalse("another session's call is ignored", player().getPlayWhenReady());
        page.call("NativeVideo", "play", new JSObject().put("id", 7)).ok();
        assertTrue(player().getPlayWhenReady());
        page.call("NativeVideo", "rate", new JSObject().put("id", 7).put("rate", 1.5)).ok();
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0f);
        // seq 3 comes back on the seeked event, so the page can match the report to this seek.
        page.call("NativeVideo", "seek", new JSObject().put("id", 7).put("ms", 6000).put("seq", 3)).ok();
        // No frame ever decodes here (the segments carry no samples), so the seek is reported when
        // its 30 s wait runs out.
        page.pass(30_100);
        JSObject seeked = until(nv, "seeked");
        assertEquals(3, seeked.getInt("seq"));
        // pos is in seconds, at or past the 6000 ms target.
        assertTrue(seeked.getDouble("pos") >= 6.0);

        page.call("NativeVideo", "quality", new JSObject().put("id", 7).put("shortCap", 360)).ok();
        // shortCap 360 leaves only the 640x360 rendition, and a new size event reports 640.
        assertEquals(640, until(nv, "size").getInt("w"));
        page.call("NativeVideo", "box", new JSObject().put("id", 7).put("x", 0).put("y", 0).put("w", 640).put("h", 360)).ok();
        // box resizes the existing SurfaceView in place.
        assertEquals(640, surface.getLayoutParams().width);

        page.call("NativeVideo", "close", new JSObject().put("id", 7)).ok();
        page.pass(500);
        // close removes the host view from the WebView's parent once pass(500) lets the main
        // thread run.
        assertTrue(((ViewGroup) web.getParent()).indexOfChild(host) < 0);
    }

    @Test
    public void prefetchAndFillPutSegmentsInTheCache() throws Exception {
        // Starts from an empty cache, so the counts below come only from this test.
        page.call("NativeVideo", "cache", new JSObject().put("op", "clear")).ok();
        org.json.JSONArray urls = new org.json.JSONArray().put(server.url("/s/show1/v1/seg_001.ts")).put(server.url("/s/show1/v1/seg_002.ts")).put(server.url("/hls/master.m3u8"));
        // Two segments of 3760 bytes make 7520; the master playlist in the list is skipped without
        // a request, as its hit count of 0 shows.
        assertEquals(2 * 188 * 20, page.call("NativeVideo", "prefetch", new JSObject().put("urls", urls)).ok().getLong("bytes"));
        assertEquals(0, server.hits("/hls/master.m3u8"));
        JSObject stats = page.call("NativeVideo", "cache").ok();
        assertEquals(2, stats.getInt("count"));

        // The playing rendition declares its picture, so the player knows the format it plays.
        for (int i = 1; i <= 3; i++) server.put("/s/show1/v2/seg_00" + i + ".ts", 200, "video/mp2t", avcHeaders());
        Page.Call nv = page.listen("NativeVideo", "nv");
        open(false);
        until(nv, "size");
        // The format is known once the video renderer has read the first segment.
        for (long t = 0; player().getVideoFormat() == null && t < 8000; t += 100) page.pass(100);
        // Each fill's downloads wait behind a held task, so the clamp it sets is seen while it runs.
        java.util.concurrent.ExecutorService fillIo = ReflectionHelpers.getStaticField(NativeVideoPlugin.class, "fillIo");
        java.util.concurrent.CountDownLatch first = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch second = new java.util.concurrent.CountDownLatch(1);
        fillIo.execute(() -> { try { first.await(); } catch (InterruptedException e) { } });
        // fill resolves at once with total 3, the segment count of the rendition in play.
        assertEquals(3, page.call("NativeVideo", "fill", new JSObject().put("id", 7)).ok().getInt("total"));
        // While the fill runs, maxVideoBitrate is clamped to 2,500,000, the bandwidth of the
        // playing rendition.
        assertEquals(2_500_000, player().getTrackSelectionParameters().maxVideoBitrate);
        first.countDown();
        JSObject end;
        // fill events without end are progress reports, so the loop reads on until the closing
        // one.
        do end = until(nv, "fill"); while (!end.has("end"));
        assertTrue(end.getBool("ok"));
        assertEquals(3, end.getInt("done"));
        // The count is now above the two prefetched entries because the fill added segments.
        assertTrue(page.call("NativeVideo", "cache").ok().getInt("count") > 2);
        assertEquals("the clamp ends with the fill", Integer.MAX_VALUE, player().getTrackSelectionParameters().maxVideoBitrate);
        fillIo.execute(() -> { try { second.await(); } catch (InterruptedException e) { } });
        page.call("NativeVideo", "fill", new JSObject().put("id", 7)).ok();
        page.call("NativeVideo", "stopFill").ok();
        // stopFill lifts the clamp even though this fill's downloads never ran; page.next() runs
        // the main-thread work it queued.
        page.next();
        assertEquals("and with a stop", Integer.MAX_VALUE, player().getTrackSelectionParameters().maxVideoBitrate);
        // fillIo is static, so its blocked task is released before the test ends.
        second.countDown();
        // Session 8 has no player, so fill rejects with no_player.
        assertEquals("no_player", page.call("NativeVideo", "fill", new JSObject().put("id", 8)).error());

        page.call("NativeVideo", "close", new JSObject().put("id", 7)).ok();
        page.pass(500);
        // op limit answers with the new limit in bytes.
        assertEquals(1_000_000, page.call("NativeVideo", "cache", new JSObject().put("op", "limit").put("bytes", 1_000_000)).ok().getLong("limit"));
        // op clear answers with the count that remains, 0.
        assertEquals(0, page.call("NativeVideo", "cache", new JSObject().put("op", "clear")).ok().getInt("count"));
    }

    @Test
    public void aMissingStreamIsReportedAsAnHttpError() throws Exception {
        Page.Call nv = page.listen("NativeVideo", "nv");
        page.call("NativeVideo", "open", new JSObject().put("url", server.url("/hls/gone.m3u8")).put("id", 2)).ok();
        JSObject error = until(nv, "error");
        // A 404 on the master playlist arrives as an error event carrying the player's error code
        // name and the HTTP status.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("code"));
        assertEquals(404, error.getInt("http"));
    }
}
