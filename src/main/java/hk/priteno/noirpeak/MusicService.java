/*
 * Owns the ExoPlayer and Media3 library session that play the music, streaming through
 * MusicCache's data source. A player listener saves the whole queue on playlist changes and the
 * index and position on item or play-state changes through MusicStore. Connections are filtered by
 * allowed(). The Library callback serves a root with two folders, liked and queue, resolves
 * requested items from those stored lists and rebuilds the last queue on playback resumption. The
 * static instance is set at the end of onCreate and cleared first in onDestroy, and the plugin
 * checks it to tell whether the service is running.
 */
package hk.priteno.noirpeak;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class MusicService extends MediaLibraryService {
    static final String ROOT = "root";
    /**
     * Listed names alone are not enough: allowed() also checks the uid and whether the package is
     * a system app or installed by com.android.vending.
     */
    private static final Set<String> CAR_APPS = new HashSet<>(Arrays.asList(
        "com.google.android.projection.gearhead",
        "com.google.android.carassistant",
        "com.google.android.googlequicksearchbox",
        "com.google.android.wearable.app",
        "com.android.bluetooth",
        "com.android.systemui"));

    /**
     * Volatile because the plugin reads it from other threads; null means not yet created or
     * already destroyed.
     */
    static volatile MusicService instance;
    private ExoPlayer player;
    private MediaLibrarySession session;

    @Override public void onCreate() {
        super.onCreate();
        MusicOffline.init(this);
        // The true flag lets the player manage audio focus; it pauses when audio becomes noisy,
        // and the network wake mode keeps streaming with the screen off.
        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, MusicCache.dataSource(this))))
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build();
        player.addListener(new Player.Listener() {
            @Override public void onTimelineChanged(Timeline timeline, int reason) {
                // Only playlist edits rewrite the saved queue; item and play-state changes use the
                // lighter savePosition.
                if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) saveQueue();
            }

            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                savePosition();
            }

            @Override public void onIsPlayingChanged(boolean playing) {
                savePosition();
            }
        });
        PendingIntent activity = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        session = new MediaLibrarySession.Builder(this, player, new Library())
            .setSessionActivity(activity)
            .build();
        // Published only after the session is built, so the plugin never sees an instance without
        // one.
        instance = this;
    }

    /// Permit the app, its system surfaces, and Google's bundled Auto/Wear host
    /// packages. Arbitrary apps cannot control playback just by registering an
    /// intent-filter in their own AndroidManifest.
    private boolean allowed(MediaSession.ControllerInfo controller) {
        String packageName = controller.getPackageName();
        if (getPackageName().equals(packageName)
            || controller.getUid() == Process.myUid()
            || controller.getUid() == Process.SYSTEM_UID
            || controller.isTrusted()) return true;
        // Before API 28, legacy controllers are reported under this generic package name rather
        // than the real caller.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            && "android.media.session.MediaController".equals(packageName)) return true;
        if (!CAR_APPS.contains(packageName)) return false;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo application = packageManager.getApplicationInfo(packageName, 0);
            // A uid mismatch means the caller is not the installed package with that name.
            if (application.uid != controller.getUid()) return false;
            // System or updated system copies are accepted; other copies
            // must have been installed from the Play Store.
            if ((application.flags & (ApplicationInfo.FLAG_SYSTEM
                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return true;
            // getInstallSourceInfo exists from Android 11; older versions use
            // getInstallerPackageName. An unknown package or any failed lookup falls to the catch
            // and denies access.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? packageManager.getInstallSourceInfo(packageName).getInstallingPackageName() : packageManager.getInstallerPackageName(packageName);
            return "com.android.vending".equals(installer);
        } catch (Exception error) { return false; }
    }

    @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controller) {
        // Returning null refuses the connection.
        return allowed(controller) ? session : null;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        Player current = player;
        // When the task is swiped away, the service keeps running only if items are queued and set
        // to play.
        if (current != null && current.getPlayWhenReady() && current.getMediaItemCount() != 0) return;
        stopSelf();
    }

    @Override public void onDestroy() {
        instance = null;
        // Saved before the player is released, while it can still report its position.
        savePosition();
        if (session != null) session.release();
        if (player != null) player.release();
        session = null; player = null;
        super.onDestroy();
    }

    void libraryChanged() {
        MediaLibrarySession current = session;
        if (current == null) return;
        // Re-reads the stored liked list for the count, so browsers refresh that folder after
        // setLibrary.
        int count = MusicStore.items(this, "liked").size();
        current.notifyChildrenChanged("liked", count, null);
    }

    private void saveQueue() {
        if (player == null) return;
        JSONArray queue = new JSONArray();
        for (int i = 0; i < player.getMediaItemCount(); i++) queue.put(MusicStore.trackOf(player.getMediaItemAt(i)));
        MusicStore.saveQueue(this, queue, player.getCurrentMediaItemIndex(), Math.max(0, player.getCurrentPosition()));
        MediaLibrarySession current = session;
        if (current != null) current.notifyChildrenChanged("queue", queue.length(), null);
    }

    private void savePosition() {
        // Skipped on an empty queue, so clearing the player does not overwrite the saved index and
        // position.
        if (player == null || player.getMediaItemCount() <= 0) return;
        MusicStore.savePosition(this, player.getCurrentMediaItemIndex(), Math.max(0, player.getCurrentPosition()));
    }

    private static MediaItem folder(String id, String title) {
        return new MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(title)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .build())
            .build();
    }

    private List<MediaItem> folders() {
        // The first configured locale decides: English titles when its language is "en", the other
        // titles otherwise.
        boolean english = "en".equals(getResources().getConfiguration()
            .getLocales().get(0).getLanguage());
        return ImmutableList.of(
            folder("liked", english ? "Liked" : "我喜欢的"),
            folder("queue", english ? "Queue" : "播放列表"));
    }

    /**
     * Items with a request URI play from that URI; others are looked up by id, and ids not found
     * are dropped, so the result can be shorter than the request.
     */
    private List<MediaItem> resolve(List<MediaItem> requested) {
        List<MediaItem> resolved = new ArrayList<>();
        for (MediaItem item : requested) {
            if (item.requestMetadata.mediaUri != null) {
                resolved.add(item.buildUpon().setUri(item.requestMetadata.mediaUri).build());
                continue;
            }
            MediaItem found = find(item.mediaId);
            if (found != null) resolved.add(found);
        }
        return resolved;
    }

    private MediaItem find(String mediaId) {
        // liked is searched before queue, so an id in both returns the liked entry.
        for (String parent : new String[]{"liked", "queue"}) {
            for (MediaItem item : MusicStore.items(this, parent)) {
                if (item.mediaId.equals(mediaId)) return item;
            }
        }
        return null;
    }

    private final class Library implements MediaLibrarySession.Callback {
        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession s, MediaSession.ControllerInfo c, MediaLibraryService.LibraryParams p) {
            return Futures.immediateFuture(LibraryResult.ofItem(folder(ROOT, "NyxPeak｜黑山"), p));
        }

        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibrarySession s, MediaSession.ControllerInfo c, String parent, int page, int pageSize, MediaLibraryService.LibraryParams p) {
            List<MediaItem> all;
            if (ROOT.equals(parent)) all = folders();
            else if ("liked".equals(parent) || "queue".equals(parent)) all = MusicStore.items(MusicService.this, parent);
            else return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
            // Pages are zero-based, negative pages count as 0 and sizes below 1 as 1; page 2 of
            // size 10 over 25 items gives items 20 to 24, and a page past the end is empty.
            int start = Math.max(0, page) * Math.max(1, pageSize);
            int end = Math.min(all.size(), start + Math.max(1, pageSize));
            List<MediaItem> pageItems = start < end ? ImmutableList.copyOf(all.subList(start, end)) : ImmutableList.of();
            return Futures.immediateFuture(LibraryResult.ofItemList(pageItems, p));
        }

        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession s, MediaSession.ControllerInfo c, String mediaId) {
            MediaItem item = find(mediaId);
            // Falls back to the two top folders so they can be fetched by id; the root id is not
            // matched here.
            if (item == null) for (MediaItem root : folders()) if (root.mediaId.equals(mediaId)) item = root;
            return Futures.immediateFuture(item == null ? LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE) : LibraryResult.ofItem(item, null));
        }

        @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession s, MediaSession.ControllerInfo c, List<MediaItem> items) {
            return Futures.immediateFuture(resolve(items));
        }

        @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(MediaSession s, MediaSession.ControllerInfo c, List<MediaItem> items, int startIndex, long startPositionMs) {
            // A single browsed item without a URI expands to its whole folder: "queue:42" splits
            // at the first colon into parent "queue", and playback starts at the matching entry
            // from the default position.
            if (items.size() == 1 && items.get(0).requestMetadata.mediaUri == null) {
                String id = items.get(0).mediaId;
                int separator = id.indexOf(':');
                if (separator > 0) {
                    String parent = id.substring(0, separator);
                    List<MediaItem> queue = MusicStore.items(MusicService.this, parent);
                    for (int i = 0; i < queue.size(); i++) {
                        if (queue.get(i).mediaId.equals(id)) return Futures.immediateFuture(
                            new MediaSession.MediaItemsWithStartPosition(queue, i, C.TIME_UNSET));
                    }
                }
            }
            // Otherwise, or when no entry matches, each item is resolved and the requested start
            // index and position are kept.
            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(resolve(items), startIndex, startPositionMs));
        }

        @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(MediaSession s, MediaSession.ControllerInfo c) {
            List<MediaItem> queue = MusicStore.items(MusicService.this, "queue");
            int index = MusicStore.queueIndex(MusicService.this);
            long position = MusicStore.queuePosition(MusicService.this);
            // Without a saved queue it falls back to the liked songs from the start, and an
            // out-of-range index restarts at the first item.
            if (queue.isEmpty()) { queue = MusicStore.items(MusicService.this, "liked"); index = 0; position = 0; }
            if (index < 0 || index >= queue.size()) index = 0;
            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(queue, index, position));
        }
    }
}
