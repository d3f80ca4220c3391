/*
 * Holds one LRU-evicted disk cache for streamed music, capped at 200 MB, in a music folder under
 * the app cache directory, and builds data sources that read through it. Every entry point goes
 * through get, so the directory is opened by a single SimpleCache instance.
 */
package hk.priteno.noirpeak;

import android.content.Context;

import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.util.ArrayList;

/**
 * 串流播放的磁碟快取：音訊經 CacheDataSource 寫進 cache/music，LRU 上限 200 MB。
 * 單例：SimpleCache 同一個目錄開兩個實例會鎖錯。
 */
final class MusicCache {
    /** 快取總上限。 */
    static final long LIMIT = 200L * 1024 * 1024;

    /**
     * synchronized so concurrent first calls create a single instance; the application context
     * keeps the cache from holding an activity.
     */
    private static synchronized SimpleCache get(Context ctx) {
        if (cache == null) {
            Context app = ctx.getApplicationContext();
            cache = new SimpleCache(new File(app.getCacheDir(), "music"),
                    new LeastRecentlyUsedCacheEvictor(LIMIT),
                    new StandaloneDatabaseProvider(app));
        }
        return cache;
    }

    @OptIn(markerClass = UnstableApi.class)
    static DataSource.Factory dataSource(Context ctx) {
        // Reads are served from the cache when present and otherwise fetched upstream, with
        // redirects allowed between http and https. FLAG_IGNORE_CACHE_ON_ERROR makes a cache error
        // fall back to the upstream source instead of failing playback.
        return new CacheDataSource.Factory()
                .setCache(MusicCache.get(ctx))
                .setUpstreamDataSourceFactory(
                        new DefaultDataSource.Factory(ctx, new DefaultHttpDataSource.Factory()
                                .setAllowCrossProtocolRedirects(true)))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    static long bytes(Context ctx) { return MusicCache.get(ctx).getCacheSpace(); }

    static void clear(Context ctx) {
        SimpleCache c = MusicCache.get(ctx);
        // 複製 key 集合後逐一移除資源
        for (String key : new ArrayList<>(c.getKeys())) {
            try { c.removeResource(key); } catch (RuntimeException ignored) {}
        }
    }

    private static SimpleCache cache;
    private MusicCache() {}
}
