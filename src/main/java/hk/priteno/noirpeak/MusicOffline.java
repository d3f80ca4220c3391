/*
 * Keeps offline songs as files named by a 24-digit lowercase hex id in a music_offline folder
 * under the app files directory, which init creates once. download streams an HTTP response into a
 * .part file and renames it into place, so a finished .m4a appears only after a complete 200
 * response. Failures surface as IOExceptions whose messages are short codes. uriFor lets playback
 * prefer a downloaded file over the remote URL, and bytes, remove and clear manage the folder.
 * Before init, file returns null and the other helpers treat the folder as absent.
 */
package hk.priteno.noirpeak;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 離線下載：每首歌落成單一實體檔 filesDir/music_offline/{songId}.m4a（App 內部空間）。
 * 只接受 24 位 hex 歌曲 id，檔名與路徑由本檔決定；uriFor 把已下載歌曲的音訊 URL 換成 file://。
 */
final class MusicOffline {
    /** 音訊 URL 中的歌曲 id：/media/audio/{id}.m4a */
    private static final Pattern LINK = Pattern.compile("/media/audio/([0-9a-f]{24})\\.m4a(?:[?#]|$)");
    private static final Pattern ID = Pattern.compile("^[0-9a-f]{24}$");
    /** 磁碟守門：可用空間低於此門檻就停下，不把手機塞爆。 */
    static final long MIN_FREE = 300L * 1024 * 1024;

    /**
     * volatile so a folder set by init on one thread is visible to callers on others.
     */
    private static volatile File dir;

    private MusicOffline() {}

    static void init(Context ctx) {
        if (dir != null) return;
        File d = new File(ctx.getApplicationContext().getFilesDir(), "music_offline");
        if (!d.exists()) d.mkdirs();
        dir = d;
    }

    static File folder() { return dir; }

    static boolean validId(String songId) {
        return songId != null && ID.matcher(songId).matches();
    }

    /** id 合法時回對應的檔案路徑（不檢查檔案是否存在）。 */
    static File file(String songId) {
        if (dir == null || !validId(songId)) return null;
        return new File(dir, songId + ".m4a");
    }

    /** URL 指向已下載且非空的歌曲檔時換成 file://，否則原樣解析。 */
    static Uri uriFor(String url) {
        // Example: a URL whose path ends in /media/audio/ followed by 24 lowercase hex digits and
        // .m4a?t=1 matches, with the id in group 1. A suffix like .m4a.bak does not match, because
        // only ?, # or the end may follow .m4a.
        Matcher m = LINK.matcher(url == null ? "" : url);
        if (m.find()) {
            File f = file(m.group(1));
            // A zero-length file is ignored, so an empty leftover never replaces streaming.
            if (f != null && f.isFile() && f.length() > 0) return Uri.fromFile(f);
        }
        return Uri.parse(url == null ? "" : url);
    }

    static long free() {
        // Before init this reports unlimited space, but download has already rejected the request
        // by then because file returned null.
        return dir == null ? Long.MAX_VALUE : dir.getUsableSpace();
    }

    /** 流式下載（64KB 緩衝）。成功回檔案大小；失敗拋錯（連線/讀寫失敗回 "network"，
     *  磁碟滿回 "no_space"）、不留半檔。 */
    static long download(String songId, String url) throws IOException {
        File out = file(songId);
        if (out == null || url == null || url.isEmpty()) throw new IOException("bad_request");
        // Example: 250 MB usable is below the 300 MB floor, so this fails with no_space before any
        // connection is opened. Space is checked only here, not while writing.
        if (free() < MIN_FREE) throw new IOException("no_space");
        File tmp = new File(dir, songId + ".part");
        HttpURLConnection c = null;
        int code;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "NyxPeak Android");
            // getResponseCode performs the connect and request, so any failure up to this point
            // becomes network and the connection is closed.
            code = c.getResponseCode();
        } catch (IOException e) {
            if (c != null) c.disconnect();
            throw new IOException("network");
        }
        try {
            // 403 回專用碼 forbidden
            if (code == 403) throw new IOException("forbidden");
            // Example: a 404 response ends as http_404, with no file written.
            if (code != 200) throw new IOException("http_" + code);
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } catch (IOException e) {
                String msg = String.valueOf(e.getMessage());
                // A full disk is recognized only from the exception text; every other read or
                // write failure reports network.
                throw new IOException(msg.contains("ENOSPC") || msg.contains("No space") ? "no_space" : "network");
            }
            // The finally block deletes the .part file, so a failed rename or any earlier error
            // leaves no partial file behind.
            if (!tmp.renameTo(out)) throw new IOException("file");
            return out.length();
        } finally {
            c.disconnect();
            if (tmp.exists()) tmp.delete();
        }
    }

    static long bytes() {
        long sum = 0;
        File[] fs = dir == null ? null : dir.listFiles();
        // Only .m4a files are counted, so a leftover .part is excluded from the total.
        if (fs != null) for (File f : fs) if (f.getName().endsWith(".m4a")) sum += f.length();
        return sum;
    }

    static void remove(String songId) {
        File f = file(songId);
        if (f != null && f.exists()) f.delete();
    }

    static void clear() {
        File[] fs = dir == null ? null : dir.listFiles();
        // Deletes every file in the folder, .part files included.
        if (fs != null) for (File f : fs) f.delete();
    }
}
