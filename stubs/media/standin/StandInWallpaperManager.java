/*
 * Stand-in for the device's wallpaper service under Robolectric, whose own WallpaperManager shadow
 * cannot load at SDK 35 (it names android.app.wallpaper.WallpaperDescription, an API 36 class): the
 * host's part, set up by the tests. It allows wallpapers and keeps the picture last set for each
 * screen.
 */
package standin;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(WallpaperManager.class)
public class StandInWallpaperManager {
    /** The picture on each screen, by WallpaperManager.FLAG_SYSTEM or FLAG_LOCK. */
    public static final Map<Integer, Bitmap> screens = new ConcurrentHashMap<>();

    @Implementation
    protected boolean isWallpaperSupported() {
        return true;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return true;
    }

    @Implementation
    protected int setStream(InputStream stream, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
        Bitmap picture = BitmapFactory.decodeStream(stream);
        if (picture == null) throw new IOException("not a picture");
        for (int flag : new int[] {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            if ((which & flag) != 0) screens.put(flag, picture);
        }
        return 1;
    }
}
