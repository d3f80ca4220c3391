/*
 * Downloads a picture or video from an http(s) address into a temporary file in the app cache,
 * then either applies it as the device wallpaper or copies it into a gallery folder through
 * MediaStore. Each plugin method checks the address on the calling thread, then hands the rest to
 * one shared single-thread executor, so downloads and writes run one at a time in arrival order.
 * The temporary file is always deleted when the task ends, and a gallery entry whose copy fails is
 * removed. Size caps are applied both while downloading and while copying.
 */
package hk.priteno.noirpeak;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "Wallpaper")
public class WallpaperPlugin extends Plugin {

  /**
   * Picture cap, 60 MiB, which is 62,914,560 bytes.
   */
  private static final long MAX_BYTES = 60L * 1024L * 1024L;
  /**
   * Video cap, 64 MiB, which is 67,108,864 bytes.
   */
  private static final long MAX_VIDEO_BYTES = 64L * 1024L * 1024L;
  /**
   * Shared by all three methods and shut down in handleOnDestroy; its one thread keeps network and
   * disk work off the calling thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void set(PluginCall call) {
    String url = call.getString("url", "");
    String target = call.getString("target", "both");
    // A bad address is rejected at once, before any work is queued.
    if (!isHttp(url)) { call.reject("invalid url", "invalid_url"); return; }

    worker.execute(() -> {
      File temp = null;
      try {
        WallpaperManager manager = WallpaperManager.getInstance(getContext());
        // Checked on the worker before downloading, so a device that refuses wallpapers costs no
        // network traffic.
        if (!manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed()) {
          call.reject("wallpaper not allowed on this device", "not_allowed");
          return;
        }
        temp = download(url, false);
        // Any target other than "home" or "lock" sets both screens; for example "both", "" or
        // "Home" all give FLAG_SYSTEM | FLAG_LOCK.
        int flags = "home".equals(target) ? WallpaperManager.FLAG_SYSTEM : "lock".equals(target) ? WallpaperManager.FLAG_LOCK : (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        try (InputStream in = new FileInputStream(temp)) {
          // A null crop hint applies the whole image, and true marks the wallpaper for backup.
          manager.setStream(in, null, true, flags);
        }
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
      } catch (Exception err) {
        call.reject(err.getMessage() != null ? err.getMessage() : "wallpaper failed", "failed", err);
      } finally {
        if (temp != null) temp.delete();
      }
    });
  }

  @PluginMethod
  public void save(PluginCall call) {
    String url = call.getString("url", "");
    String name = safeName(call.getString("name", "NyxPeak.jpg"));
    if (!isHttp(url)) { call.reject("invalid url", "invalid_url"); return; }
    worker.execute(() -> {
      // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY only exist from Android 10 (API 29),
      // so older devices are turned away.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        call.reject("saving needs Android 10 or newer", "legacy_storage");
        return;
      }
      ContentResolver resolver = getContext().getContentResolver();
      File temp = null;
      Uri pending = null;
      try {
        temp = download(url, false);
        // The MIME type follows only the name's extension, case-insensitively: "a.WEBP" gives
        // image/webp, and anything that is not png or webp is labelled image/jpeg.
        String mime = name.toLowerCase().endsWith(".png") ? "image/png" : name.toLowerCase().endsWith(".webp") ? "image/webp" : "image/jpeg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NyxPeak");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        pending = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (pending == null) throw new IOException("could not create the picture");
        try (InputStream in = new FileInputStream(temp); OutputStream out = resolver.openOutputStream(pending)) {
          if (out == null) throw new IOException("could not write the picture");
          copy(in, out, MAX_BYTES);
        }
        values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(pending, values, null, null);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("uri", pending.toString());
        call.resolve(result);
      } catch (Exception err) {
        // Removes the half-written entry so a failure leaves nothing in the gallery; errors from
        // the delete are dropped so the original error is the one reported.
        if (pending != null) { try { resolver.delete(pending, null, null); } catch (Exception ignored) {} }
        call.reject(err.getMessage() != null ? err.getMessage() : "save failed", "failed", err);
      } finally {
        if (temp != null) temp.delete();
      }
    });
  }

  // save a chat video to the Movies/NyxPeak gallery folder
  @PluginMethod
  public void saveVideo(PluginCall call) {
    String url = call.getString("url", "");
    String name = safeName(call.getString("name", "NyxPeak.mp4"));
    // safeName has already added ".jpg" to a name without a dot, so "clip" becomes "clip.jpg.mp4".
    if (!name.toLowerCase().endsWith(".mp4")) name += ".mp4";
    if (!isHttp(url)) { call.reject("invalid url", "invalid_url"); return; }
    // The lambda needs an effectively final copy because name may be reassigned above.
    String fileName = name;
    worker.execute(() -> {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        call.reject("saving needs Android 10 or newer", "legacy_storage");
        return;
      }
      ContentResolver resolver = getContext().getContentResolver();
      File temp = null;
      Uri pending = null;
      try {
        temp = download(url, true);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/NyxPeak");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        pending = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (pending == null) throw new IOException("could not create the video");
        try (InputStream in = new FileInputStream(temp); OutputStream out = resolver.openOutputStream(pending)) {
          if (out == null) throw new IOException("could not write the video");
          copy(in, out, MAX_VIDEO_BYTES);
        }
        values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(pending, values, null, null);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("uri", pending.toString());
        call.resolve(result);
      } catch (Exception err) {
        if (pending != null) { try { resolver.delete(pending, null, null); } catch (Exception ignored) {} }
        call.reject(err.getMessage() != null ? err.getMessage() : "save failed", "failed", err);
      } finally {
        if (temp != null) temp.delete();
      }
    });
  }

  private static boolean isHttp(String value) {
    return value != null && (value.startsWith("https://") || value.startsWith("http://"));
  }

  private static String safeName(String name) {
    // Each run of path separators, reserved characters or whitespace becomes a single dash; for
    // example "my photo?.png" becomes "my-photo-.png".
    String safe = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\s]+", "-");
    if (safe.isEmpty()) safe = "NyxPeak.jpg";
    if (!safe.contains(".")) safe += ".jpg";
    // Keeps the last 80 characters so the extension survives truncation.
    return safe.length() > 80 ? safe.substring(safe.length() - 80) : safe;
  }

  private File download(String address, boolean isVideo) throws IOException {
    long limit = isVideo ? MAX_VIDEO_BYTES : MAX_BYTES; // videos get a higher cap
    URL url = new URL(address);
    HttpURLConnection connection = null;
    for (int redirects = 0; redirects < 4; redirects++) {
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(60000);
      connection.setInstanceFollowRedirects(false);
      int code = connection.getResponseCode();
      if (code >= 300 && code < 400) {
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        connection = null;
        if (location == null) throw new IOException("redirect without a location");
        // Resolves a relative Location against the current URL.
        url = new URL(url, location);
        if (!"https".equals(url.getProtocol()) && !"http".equals(url.getProtocol())) throw new IOException("bad redirect");
        continue;
      }
      if (code != 200) {
        connection.disconnect();
        throw new IOException("download failed (" + code + ")");
      }
      break;
    }
    if (connection == null) throw new IOException("download failed");
    String contentType = connection.getContentType();
    // A missing content type is allowed, as is application/octet-stream; any other type outside
    // image/ or video/ is refused.
    if (contentType != null && !contentType.toLowerCase().startsWith(isVideo ? "video/" : "image/") && !contentType.toLowerCase().startsWith("application/octet-stream")) {
      connection.disconnect();
      throw new IOException(isVideo ? "not a video" : "not a picture");
    }
    long length = connection.getContentLengthLong();
    // An unknown length comes back as -1 and passes here, so the copy below still enforces the
    // cap.
    if (length > limit) { connection.disconnect(); throw new IOException(isVideo ? "video too large" : "picture too large"); }
    File output = File.createTempFile(isVideo ? "chatvideo" : "wallpaper", isVideo ? ".mp4" : ".img", getContext().getCacheDir());
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(output)) {
      copy(in, out, limit);
      return output;
    } catch (IOException err) {
      // Removes the partial file before rethrowing, because the caller's temp is never assigned
      // when this throws.
      output.delete();
      throw err;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The running total is checked before each write, so no more than limit bytes ever reach out;
   * with a 64 KiB buffer, the read that pushes a 60 MiB picture past its cap is not written.
   */
  private static void copy(InputStream in, OutputStream out, long limit) throws IOException {
    byte[] buffer = new byte[64 * 1024];
    long total = 0;
    int read;
    while ((read = in.read(buffer)) != -1) {
      total += read;
      if (total > limit) throw new IOException("file too large");
      out.write(buffer, 0, read);
    }
    out.flush();
  }

  @Override
  protected void handleOnDestroy() {
    // Interrupts the task that is running and drops queued ones, whose calls are then never
    // resolved or rejected.
    worker.shutdownNow();
  }
}
