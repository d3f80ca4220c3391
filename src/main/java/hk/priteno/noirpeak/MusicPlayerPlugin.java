/*
 * Bridges web calls to a Media3 MediaController connected to MusicService, and handles offline
 * downloads and cache clearing directly. Playback methods go through withController, which builds
 * one controller on the main looper and runs each action there. The controller's listener and a
 * one-second tick push "state" events built by state(). Offline file work runs on two static
 * single-thread executors: one for downloads, one for listing and deleting. Methods that need a
 * controller resolve at once when neither a controller nor a running service exists, so they do
 * not connect to the service.
 */
package hk.priteno.noirpeak;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Thin Capacitor bridge. Playback is owned by MusicService's Media3 session. */
@CapacitorPlugin(name = "MusicPlayer")
public class MusicPlayerPlugin extends Plugin {
    /**
     * Downloads run one at a time here, so a long download does not hold up listing or deleting on
     * OFFLINE_FILES.
     */
    private static final ExecutorService OFFLINE_DOWNLOADS = Executors.newSingleThreadExecutor();
    private static final ExecutorService OFFLINE_FILES = Executors.newSingleThreadExecutor();

    /**
     * Controller work is posted to this handler, so future, controller, lastError and the tick are
     * touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared by calls that arrive while connecting; reset to null on failure so the next call
     * builds a new connection.
     */
    private ListenableFuture<MediaController> future;
    private MediaController controller;
    /**
     * Set by onPlayerError, cleared on an item change or a play/pause change, and sent as "error"
     * with each state while set.
     */
    private String lastError = null;

    @Override
    public void load() {
        super.load();
        // Ensure startup media sources can resolve offline copies.
        MusicOffline.init(getContext());
    }

    /// Lists the downloaded songs with their sizes, the total and the free space.
    @PluginMethod
    public void offlineInfo(PluginCall call) {
        // Runs on the calling thread before queuing, so the executor task finds MusicOffline
        // initialized.
        MusicOffline.init(getContext());
        OFFLINE_FILES.execute(() -> {
            JSArray items = new JSArray();
            long total = 0;
            File folder = MusicOffline.folder();
            // A missing folder or a failed listing both give an empty list and a total of 0.
            File[] files = folder == null ? null : folder.listFiles();
            if (files != null) for (File file : files) {
                String name = file.getName();
                if (!name.endsWith(".m4a")) continue;
                // Strips the 4-character ".m4a" suffix, so "abc.m4a" gives id "abc"; files with
                // invalid ids are left out of both the list and the total.
                String id = name.substring(0, name.length() - 4);
                if (!MusicOffline.validId(id)) continue;
                JSObject item = new JSObject();
                item.put("id", id); item.put("bytes", file.length());
                items.put(item); total += file.length();
            }
            JSObject result = new JSObject();
            result.put("items", items); result.put("bytes", total); result.put("free", MusicOffline.free());
            call.resolve(result);
        });
    }

    /// Downloads one song for offline playback.
    @PluginMethod
    public void download(PluginCall call) {
        MusicOffline.init(getContext());
        // Missing id or url default to empty strings; an IOException from the download rejects the
        // call with its message.
        String id = call.getString("id", ""), url = call.getString("url", "");
        OFFLINE_DOWNLOADS.execute(() -> {
            try { long bytes = MusicOffline.download(id, url); JSObject result = new JSObject(); result.put("bytes", bytes); call.resolve(result); }
            catch (IOException error) { call.reject("Could not save the song", String.valueOf(error.getMessage())); }
        });
    }

    /// Removes one downloaded song.
    @PluginMethod
    public void removeDownload(PluginCall call) {
        MusicOffline.init(getContext());
        String id = call.getString("id", "");
        OFFLINE_FILES.execute(() -> { MusicOffline.remove(id); call.resolve(); });
    }

    /// Removes every downloaded song.
    @PluginMethod
    public void clearDownloads(PluginCall call) {
        MusicOffline.init(getContext());
        OFFLINE_FILES.execute(() -> { MusicOffline.clear(); call.resolve(); });
    }

    /// Connects to the Service once, then runs the action on the main thread.
    private void withController(PluginCall call, Consumer<MediaController> action) {
        main.post(() -> {
            if (controller != null) { run(call, action); return; }
            // Only the first call builds the connection; calls arriving before it completes add
            // their own listener to the same future.
            if (future == null) {
                SessionToken token = new SessionToken(getContext(), new ComponentName(getContext(), MusicService.class));
                future = new MediaController.Builder(getContext(), token).setApplicationLooper(Looper.getMainLooper()).buildAsync();
            }
            // Captured because the field can be reset by a failure or by destroy before this
            // listener runs.
            ListenableFuture<MediaController> pending = future;
            pending.addListener(() -> {
                // The first listener to run stores the controller and attaches the state listener
                // once; later ones just run their action. If get() throws, future is cleared so
                // the next call retries.
                try { if (controller == null) attach(controller = pending.get()); run(call, action); }
                catch (Exception error) { future = null; call.reject("The music player is not available", "music_unavailable"); }
            }, ContextCompat.getMainExecutor(getContext()));
        });
    }

    private void run(PluginCall call, Consumer<MediaController> action) {
        // An exception from the action rejects the call with its message, or with "music_failed"
        // when it has none.
        try { action.accept(controller); }
        catch (Exception error) { call.reject(error.getMessage() == null ? "music_failed" : error.getMessage(), "music_failed"); }
    }

    private void attach(MediaController value) {
        value.addListener(new Player.Listener() {
            @Override public void onEvents(Player player, Player.Events events) {
                // True only in the batch where the state changes into STATE_ENDED, so completion
                // is reported once.
                boolean completed = events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED) && player.getPlaybackState() == Player.STATE_ENDED;
                if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION) || events.contains(Player.EVENT_IS_PLAYING_CHANGED)) lastError = null;
                emit(completed);
                // Removing before reposting keeps at most one pending tick; none is scheduled
                // while paused.
                main.removeCallbacks(tick);
                if (player.isPlaying()) main.postDelayed(tick, 1000);
            }

            @Override public void onPlayerError(PlaybackException error) {
                lastError = "load_failed"; emit(false);
            }
        });
    }

    /**
     * Sends a position update every second while playing and stops rescheduling once playback
     * stops or the controller is gone.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (controller == null || !controller.isPlaying()) return;
            emit(false);
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Without a controller, reports index -1 and zeros and omits ended and error.
     */
    private JSObject state(boolean ended) {
        JSObject result = new JSObject();
        MediaController player = controller;
        if (player == null) {
            result.put("index", -1); result.put("playing", false); result.put("buffering", false);
            result.put("positionMs", 0); result.put("durationMs", 0); return result;
        }
        int status = player.getPlaybackState();
        long duration = player.getDuration();
        result.put("index", player.getMediaItemCount() > 0 ? player.getCurrentMediaItemIndex() : -1);
        // Based on play-when-ready rather than isPlaying, so it stays true while buffering but is
        // false once ended or idle.
        result.put("playing", player.getPlayWhenReady() && status != Player.STATE_ENDED && status != Player.STATE_IDLE);
        result.put("buffering", status == Player.STATE_BUFFERING);
        result.put("positionMs", Math.max(0, player.getCurrentPosition()));
        result.put("durationMs", duration == C.TIME_UNSET ? 0 : duration);
        result.put("ended", ended);
        if (lastError != null) result.put("error", lastError);
        return result;
    }

    private void emit(boolean ended) { notifyListeners("state", state(ended)); }

    private static long positionMs(PluginCall call){
        // Missing positionMs gives 0 and negatives are clamped, e.g. -500 becomes 0.
        return Math.max(0,call.getData().optLong("positionMs",0));
    }

    private static int repeatMode(String mode){
        // Only "one" and "off" are matched; any other value, including null, repeats the whole
        // queue.
        return "one".equals(mode)?Player.REPEAT_MODE_ONE:"off".equals(mode)?Player.REPEAT_MODE_OFF:Player.REPEAT_MODE_ALL;
    }

    /// Sends the complete browser queue and starts at the requested point.
    @PluginMethod
    public void setQueue(PluginCall call){
        JSArray input=call.getArray("tracks",new JSArray());
        int index=call.getInt("index",0);
        long position=positionMs(call);
        boolean play=Boolean.TRUE.equals(call.getBoolean("play",true));
        String repeat=call.getString("repeat","all");
        Double volume=call.getDouble("volume");
        List<MediaItem> items=new ArrayList<>();
        JSONArray saved=new JSONArray();
        // Tracks without a url are dropped first, so index counts the filtered list: with [A
        // without url, B, C] and index 1, playback starts at C.
        for(int i=0;i<input.length();i++){
            JSONObject value=input.optJSONObject(i);
            if(value!=null&&!value.optString("url").isEmpty()){
                // The "queue:" prefix is what onSetMediaItems in the service splits at the colon
                // to find the saved queue.
                items.add(MusicStore.item(value,"queue:"+value.optString("id")));saved.put(value);
            }
        }
        if(items.isEmpty()){call.reject("The queue is empty","empty_queue");return;}
        // Clamped into the list, e.g. 7 with three items becomes 2 and -1 becomes 0.
        int start=Math.max(0,Math.min(items.size()-1,index));
        // Saved before connecting, so the queue persists even if the connection fails.
        MusicStore.saveQueue(getContext(),saved,start,position);
        withController(call,player->{
            // Clearing lastError keeps an earlier load failure from being reported against the new
            // queue.
            lastError=null;player.setMediaItems(items,start,position);
            player.setRepeatMode(repeatMode(repeat));
            if(volume!=null)volume(player,volume);
            player.prepare();
            if(play)player.play();else player.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void setVolume(PluginCall call){
        Double value=call.getDouble("volume");
        // With nothing running there is nothing to adjust, so this resolves without connecting;
        // setQueue carries its own volume.
        if(value==null||controller==null&&MusicService.instance==null){call.resolve();return;}
        withController(call,player->{volume(player,value);call.resolve();});
    }

    private static void volume(MediaController player,double value){
        // Clamped to 0..1, e.g. 1.4 becomes 1.0, and skipped when the session does not offer the
        // volume command.
        if(player.isCommandAvailable(Player.COMMAND_SET_VOLUME))player.setVolume((float)Math.max(0d,Math.min(1d,value)));
    }

    /// Bytes occupied by the streaming audio cache.
    @PluginMethod
    public void cacheInfo(PluginCall call) {
        JSObject result = new JSObject();
        // Unlike the offline methods, cache info and clearing run on the calling thread.
        result.put("bytes", MusicCache.bytes(getContext()));
        call.resolve(result);
    }

    /// Empties only the streaming cache; keeps explicit downloads.
    @PluginMethod
    public void clearCache(PluginCall call) {
        MusicCache.clear(getContext());
        call.resolve();
    }

    /// Starts or resumes playback.
    @PluginMethod
    public void play(PluginCall call) {
        withController(call, player -> {
            // An idle player is prepared first and an ended one restarts its current item from 0,
            // so play also works after completion.
            if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.play(); call.resolve();
        });
    }

    /// Pauses playback.
    @PluginMethod
    public void pause(PluginCall call) {
        withController(call, player -> { player.pause(); call.resolve(); });
    }

    /// Seeks in milliseconds.
    @PluginMethod
    public void seekTo(PluginCall call) {
        long target = positionMs(call);
        withController(call, player -> { player.seekTo(Math.max(0, target)); call.resolve(); });
    }

    /// Jumps to a queue item and starts it.
    @PluginMethod
    public void skipTo(PluginCall call) {
        int target = call.getInt("index", 0);
        withController(call, player -> {
            // Out-of-range indexes, including the default 0 on an empty queue, are ignored but the
            // call still resolves.
            if (target >= 0 && target < player.getMediaItemCount()) {
                player.seekTo(target, 0);
                if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
                player.play();
            }
            call.resolve();
        });
    }

    /// Applies the repeat mode to the live player.
    @PluginMethod
    public void setRepeat(PluginCall call){
        String mode=call.getString("mode","all");
        withController(call,player->{player.setRepeatMode(repeatMode(mode));call.resolve();});
    }

    /// Stops playback, clears the queue and the saved queue.
    @PluginMethod
    public void stop(PluginCall call){
        if(controller==null&&MusicService.instance==null){call.resolve();return;}
        withController(call,player->{
            player.stop();player.clearMediaItems();
            MusicStore.saveQueue(getContext(),new JSONArray(),0,0);call.resolve();
        });
    }

    /// Stores the liked songs shown in the media browser.
    @PluginMethod
    public void setLibrary(PluginCall call){
        JSArray liked=call.getArray("liked",new JSArray());
        MusicStore.saveLiked(getContext(),liked);
        // The liked list is saved on the calling thread; only the browser notification is posted,
        // and it is skipped when the service is not running.
        main.post(()->{MusicService service=MusicService.instance;if(service!=null)service.libraryChanged();});
        call.resolve();
    }

    /// Returns the playback state and complete native queue.
    @PluginMethod
    public void getState(PluginCall call) {
        if (controller == null && MusicService.instance == null) {
            JSObject initial = state(false); initial.put("queue", new JSArray()); call.resolve(initial); return;
        }
        withController(call, player -> {
            JSObject result = state(false);
            JSArray queue = new JSArray();
            // Rebuilt from the controller's items, so it reflects changes made by other
            // controllers, not just the last setQueue.
            for (int i = 0; i < player.getMediaItemCount(); i++) queue.put(MusicStore.trackOf(player.getMediaItemAt(i)));
            result.put("queue", queue); call.resolve(result);
        });
    }

    @Override protected void handleOnDestroy() {
        // Clearing both fields makes a later withController connect from scratch.
        main.removeCallbacks(tick);
        if (future != null) MediaController.releaseFuture(future);
        future = null; controller = null;
    }
}
