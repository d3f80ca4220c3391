/*
 * Runs the Wallpaper plugin's set, save and saveVideo against a LocalServer, with
 * StandInWallpaperManager as the wallpaper service and StandInMediaStore, which Page registers, as
 * the gallery. setUp builds a small PNG and a server that serves it directly and behind a
 * redirect, beside a video header, an HTML page and a redirect to ftp; tearDown closes the server
 * after each test. The tests then read back the bytes, wallpapers and gallery rows the plugin
 * wrote.
 */
package hk.priteno.noirpeak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import standin.StandInWallpaperManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWallpaperManager.class)
public class WallpaperPluginTest {
    private LocalServer server;
    private Page page;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        // A 4×3 bitmap, so the width check of 4 in the set test identifies this image.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // For the 302 and 301 entries, the third argument is the target the tests expect the
        // plugin to follow or refuse.
        server = new LocalServer().put("/p.png", 200, "image/png", png).put("/moved", 302, "/p.png", new byte[0])
            .put("/v.mp4", 200, "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'})
            .put("/page", 200, "text/html", "<html></html>".getBytes()).put("/ftp", 301, "ftp://127.0.0.1/p.png", new byte[0]);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private byte[] read(Uri item) throws Exception {
        try (InputStream in = page.activity.getContentResolver().openInputStream(item)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void setMakesTheImageTheWallpaper() throws Exception {
        // The plugin must follow the 302 to the PNG. Target "home" fills only FLAG_SYSTEM and
        // leaves FLAG_LOCK unset.
        assertTrue(page.call("Wallpaper", "set", new JSObject().put("url", server.url("/moved")).put("target", "home")).ok().getBool("ok"));
        assertEquals(4, StandInWallpaperManager.screens.get(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertFalse(StandInWallpaperManager.screens.containsKey(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void saveAndSaveVideoWriteIntoTheGallery() throws Exception {
        JSObject saved = page.call("Wallpaper", "save", new JSObject().put("url", server.url("/p.png")).put("name", "my photo?.png")).ok();
        Uri image = Uri.parse(saved.getString("uri"));
        assertArrayEquals(png, read(image));
        try (Cursor rows = page.activity.getContentResolver().query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            rows.moveToFirst();
            // In "my photo?.png" the space and the "?" each become "-".
            assertEquals("my-photo-.png", rows.getString(rows.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals("image/png", rows.getString(rows.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
            // IS_PENDING 0 shows that the plugin cleared the pending flag once the bytes were
            // written.
            assertEquals(0, rows.getInt(rows.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
        }
        JSObject video = page.call("Wallpaper", "saveVideo", new JSObject().put("url", server.url("/v.mp4")).put("name", "clip")).ok();
        // The eight served bytes (a box size of 24, then "ftyp") come back unchanged.
        assertEquals(8, read(Uri.parse(video.getString("uri"))).length);
        try (Cursor rows = page.activity.getContentResolver().query(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            rows.moveToFirst();
            // The test fixes the stored name for "clip" as clip.jpg.mp4, under Movies/NyxPeak.
            assertEquals("clip.jpg.mp4", rows.getString(rows.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals("Movies/NyxPeak", rows.getString(rows.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
        }
    }

    private String failure(String method, String url) throws Exception {
        // Uses next rather than error() so that both the code and the message can be read.
        JSObject answer = page.call("Wallpaper", method, new JSObject().put("url", url)).next(10000);
        assertEquals(false, answer.getBool("success"));
        JSObject data = answer.getJSObject("data");
        return data.getString("code") + ":" + data.getString("message");
    }

    @Test
    public void badAddressesAndBodiesAreRefused() throws Exception {
        assertEquals("invalid_url", page.call("Wallpaper", "set", new JSObject().put("url", "content://x/p.png")).error());
        assertEquals("failed:bad redirect", failure("save", server.url("/ftp")));
        assertEquals("failed:not a picture", failure("set", server.url("/page")));
        assertEquals("failed:not a video", failure("saveVideo", server.url("/p.png")));
        assertEquals("failed:download failed (404)", failure("save", server.url("/none")));
        // Nothing listens on port 1, so only the code is checked; the message comes from the
        // failed connection.
        assertTrue(failure("save", "http://127.0.0.1:1/p.png").startsWith("failed:"));
        // Each failed save must delete any row it inserted, or the count here would not be zero.
        try (Cursor rows = page.activity.getContentResolver().query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            assertEquals("no gallery entry is left behind", 0, rows.getCount());
        }
    }
}
