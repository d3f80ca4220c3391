/*
 * Plays an HLS stream natively with Media3 ExoPlayer on a SurfaceView placed behind a transparent
 * WebView, driven from JavaScript through a Capacitor plugin. open builds the bandwidth meter,
 * track selector, load control and a data source chain in which RouterDataSource sends segment
 * paths through a shared on-disk SimpleCache under host-independent keys and everything else
 * through InlineDataSource, which can serve a playlist text supplied by the caller once. Player
 * state is only touched on the main thread; calls carry an id and are ignored unless it matches
 * the current session, and listeners check that they still belong to the live player before
 * reporting. Events reach JavaScript on the "nv" channel as objects with a type "t" and the
 * session "id", while static single-thread executors run prefetch, cache operations, fill
 * downloads and Cronet setup off the main thread.
 */
package hk.priteno.noirpeak;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UriUtil;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.cronet.CronetDataSource;
import androidx.media3.datasource.cronet.CronetUtil;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chromium.net.CronetEngine;

/**
 * Registered with Capacitor as NativeVideo; one plugin instance owns at most one player and one
 * video host view at a time, while the cache, evictor and Cronet engine are static and shared by
 * all instances.
 */
@CapacitorPlugin(name = "NativeVideo")
public class NativeVideoPlugin extends Plugin {
    /**
     * Reported by available and appended to the user agent string sent with every HTTP request.
     */
    static final String MEDIA3 = "1.11.1";

    /**
     * SharedPreferences file that holds the user-set cache "limit" in bytes; 0 or absent means the
     * limit is computed from free space.
     */
    private static final String PREFS = "priteno.nativevideo";
    private static final long GB = 1024L * 1024 * 1024;
    private static final long MB = 1024L * 1024;
    /**
     * Initial bandwidth estimate in bits per second, used when open receives no positive
     * "estimate".
     */
    private static final long DEFAULT_ESTIMATE = 1_500_000L;
    /**
     * Interval of the tick loop that reports position while playing or waiting to play.
     */
    private static final int TICK_MS = 250;

    /**
     * All delayed work (tick, seek polling, host removal, bandwidth and segment events) is posted
     * here so it runs on the same thread as the player calls.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Shared by prefetch and cache operations, so those run one after another in call order.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from io so a long fill never waits behind prefetch or cache requests, or the
     * reverse.
     */
    private static final ExecutorService fillIo = Executors.newSingleThreadExecutor();
    /**
     * Builds the Cronet engine and is also handed to CronetDataSource as its callback executor.
     */
    private static final ExecutorService cronetIo = Executors.newSingleThreadExecutor();
    /**
     * Written on cronetIo and read by httpFactory on other threads; stays null until the engine is
     * built, and for good if building throws.
     */
    private static volatile CronetEngine cronet;
    /**
     * Makes warmCronet schedule the build at most once per process, even with several plugin
     * loads.
     */
    private static volatile boolean cronetTried;

    private ExoPlayer player;
    private DefaultTrackSelector selector;
    private DefaultBandwidthMeter meter;
    private FrameLayout host;
    private SurfaceView surface;

    /**
     * Session id from the latest open; every call carrying a different id is ignored, and 0 is
     * used when open passes none.
     */
    private int id;
    /**
     * top, shortCap and startCap are the caller's quality settings that applySelection turns into
     * track selector limits.
     */
    private boolean top;
    private int shortCap;
    private long startCap;
    /**
     * Decoded video size from onVideoSizeChanged, used by layoutSurface to fit the picture; zero
     * means not yet known and the surface then fills the box.
     */
    private int videoWidth;
    private int videoHeight;
    private float pixelAspect = 1f;
    /**
     * Decides which side shortCap limits: width when portrait, height otherwise; updated from
     * track formats in onTracksChanged.
     */
    private boolean portrait = true;
    /**
     * Box offsets relative to the WebView's on-screen position and its size; a zero width or
     * height means use the WebView's own.
     */
    private int boxX, boxY, boxWidth, boxHeight;
    /**
     * Becomes true on the first rendered frame of a session, which lifts startCap and stops
     * quality from replacing it.
     */
    private boolean firstFrame;
    /**
     * Seq of a seek whose "seeked" event is still owed; -1 means none is pending.
     */
    private int seekSeq = -1;
    /**
     * Uptime of the last seek, used by checkSeek to give up waiting after 30 seconds.
     */
    private long seekSince;
    /**
     * Set when the app went to background while the player wanted to play, so handleOnResume
     * resumes only in that case.
     */
    private boolean resumeOnFront;

    /**
     * Held as fields so removeCallbacks cancels the very same Runnable instance that was posted.
     */
    private final Runnable tick = this::tick;
    private final Runnable dropHost = this::removeHost;
    private final Runnable seekWatch = this::checkSeek;

    @Override
    public void load() {
        // Starts the Cronet build as soon as the plugin loads so that an early open can already
        // use it.
        warmCronet(getContext());
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("media3", MEDIA3);
        call.resolve(r);
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        // startsWith("http") accepts both http and https URLs and refuses anything else before
        // touching the UI thread.
        if (url == null || !url.startsWith("http")) {
            call.reject("bad_url");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // Releasing first and cancelling a pending dropHost from close lets the existing
                // host view be reused rather than removed under the new player.
                releasePlayer();
                ui.removeCallbacks(dropHost);
                ensureHost();
                id = call.getInt("id", 0);
                top = Boolean.TRUE.equals(call.getBoolean("top", false));
                shortCap = call.getInt("shortCap", 0);
                startCap = longOf(call.getData(), "startCap");
                portrait = !Boolean.FALSE.equals(call.getBoolean("portrait", true));
                // Per-session state is reset here because the fields outlive the previous player.
                firstFrame = false;
                seekSeq = -1;
                videoWidth = 0;
                videoHeight = 0;
                pixelAspect = 1f;
                readBox(call.getObject("box"));

                JSObject buffer = call.getObject("buffer");
                // intOf clamps negatives to 0, and the max buffer is raised to at least the min,
                // for example min 30000 with max 20000 gives 30000 for both.
                int backMinMs = intOf(buffer, "min", 30_000);
                int backMaxMs = Math.max(backMinMs, intOf(buffer, "max", backMinMs));
                int playMs = intOf(buffer, "play", 2_000);
                int rebufMs = intOf(buffer, "rebuf", 2_000);
                int backBufMs = intOf(buffer, "back", 10_000);
                long estimate = longOf(call.getData(), "estimate");

                Context context = getContext();
                meter = new DefaultBandwidthMeter.Builder(context)
                    .setInitialBitrateEstimate(estimate > 0 ? estimate : DEFAULT_ESTIMATE)
                    .build();
                selector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
                // Applied right after the selector exists and before the first frame, so startCap
                // is in force from the first load.
                applySelection();

                // Prioritising time over size makes the millisecond buffer durations govern
                // loading instead of byte thresholds; the back buffer is kept from keyframes.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(backMinMs, backMaxMs, playMs, rebufMs)
                    .setBackBuffer(backBufMs, true)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();

                // Only values that begin with #EXTM3U are kept, keyed by URL string; the map is
                // concurrent because loader threads remove entries from it.
                Map<String, byte[]> inline = new ConcurrentHashMap<>();
                JSObject inlineJson = call.getObject("inline");
                if (inlineJson != null) {
                    Iterator<String> keys = inlineJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String text = inlineJson.optString(key, "");
                        if (text.startsWith("#EXTM3U")) {
                            inline.put(key, text.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                // The session id is passed so SegmentMeter can tag its events and drop them once
                // this session is replaced.
                DataSource.Factory dataSource = sourceFactory(context, inline, id);

                // Chunkless preparation lets the player prepare from playlist data without loading
                // segments first; ErrorPolicy decides retries.
                HlsMediaSource source = new HlsMediaSource.Factory(dataSource)
                    .setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(new ErrorPolicy())
                    .createMediaSource(MediaItem.fromUri(Uri.parse(url)));

                // The true flag makes the player manage audio focus, and unplugging headphones
                // pauses it.
                ExoPlayer built = new ExoPlayer.Builder(context)
                    .setLoadControl(loadControl)
                    .setTrackSelector(selector)
                    .setBandwidthMeter(meter)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true)
                    .setHandleAudioBecomingNoisy(true)
                    .build();
                player = built;
                // mine captures the session id for the listeners, because id changes when a later
                // open replaces this player.
                int mine = id;
                DefaultBandwidthMeter.EventListener estListener = (elapsed, bytes, bitrate) -> {
                    // report only while this player is still the current one
                    if (player != built) return;
                    JSObject es = evt("est", mine);
                    es.put("bps", bitrate);
                    send(es);
                };
                // Bandwidth events are delivered on the ui handler, where the player field is
                // read.
                meter.addEventListener(ui, estListener);
                built.addListener(new Listener(mine, built));
                built.setVideoSurfaceView(surface);

                // Rate is applied only when positive and not 1, so the default parameters stay in
                // place otherwise.
                float rate = call.getFloat("rate", 1f);
                if (rate > 0 && rate != 1f) built.setPlaybackParameters(new PlaybackParameters(rate));
                long startMs = longOf(call.getData(), "startMs");
                // A negative or missing startMs starts at 0.
                built.setMediaSource(source, Math.max(0, startMs));
                built.prepare();
                // Autoplay defaults to true; only an explicit false leaves the player paused after
                // preparing.
                built.setPlayWhenReady(!Boolean.FALSE.equals(call.getBoolean("autoplay", true)));
                layoutSurface();
                ui.removeCallbacks(tick);
                // The tick loop is restarted for the new player after any old one was cancelled.
                ui.postDelayed(tick, TICK_MS);

                JSObject ok = new JSObject();
                ok.put("ok", true);
                // Reports which HTTP stack the factory picked at open time; Cronet may still be
                // building, in which case "http" is reported.
                ok.put("net", cronet != null ? "cronet" : "http");
                call.resolve(ok);
            } catch (Throwable t) {
                // Any failure during setup tears down both player and host so no half-built
                // session remains.
                releasePlayer();
                removeHost();
                call.reject("open_failed");
            }
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        // Like pause and the other controls, this goes through onPlayer so a stale session id is
        // ignored.
        onPlayer(call, p -> p.play());
    }

    @PluginMethod
    public void pause(PluginCall call) {
        onPlayer(call, p -> p.pause());
    }

    @PluginMethod
    public void seek(PluginCall call) {
        // Negative positions are clamped to 0; seq is echoed back in the later "seeked" event so
        // JavaScript can match it to this call.
        long ms = Math.max(0, longOf(call.getData(), "ms"));
        int seq = call.getInt("seq", 0);
        onPlayer(call, p -> {
            p.seekTo(ms);
            seekSeq = seq;
            seekSince = SystemClock.uptimeMillis();
            ui.removeCallbacks(seekWatch);
            // The first check runs after 40 ms, then checkSeek polls every 50 ms until the seek
            // settles or times out.
            ui.postDelayed(seekWatch, 40);
        });
    }

    @PluginMethod
    public void rate(PluginCall call) {
        float rate = call.getFloat("rate", 1f);
        // A non-positive rate falls back to normal speed.
        onPlayer(call, p -> p.setPlaybackParameters(new PlaybackParameters(rate > 0 ? rate : 1f)));
    }

    @PluginMethod
    public void quality(PluginCall call) {
        boolean newTop = Boolean.TRUE.equals(call.getBoolean("top", false));
        int newShort = call.getInt("shortCap", 0);
        long newStart = longOf(call.getData(), "startCap");
        onPlayer(call, p -> {
            top = newTop;
            shortCap = newShort;
            if (!firstFrame) startCap = newStart;
            fillCap = 0;
            applySelection();
        });
    }

    @PluginMethod
    public void box(PluginCall call) {
        int callId = call.getInt("id", 0);
        JSObject data = call.getData();
        getActivity().runOnUiThread(() -> {
            if (callId == id) {
                readBox(data);
                layoutSurface();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        int callId = call.getInt("id", 0);
        getActivity().runOnUiThread(() -> {
            if (callId == id || callId == 0) {
                releasePlayer();
                ui.removeCallbacks(dropHost);
                // drop the host a little later; a new open cancels this
                ui.postDelayed(dropHost, 400);
            }
            call.resolve();
        });
    }

    // Downloads the given segment URLs into the cache and reports the bytes fetched.
    @PluginMethod
    public void prefetch(PluginCall call) {
        JSArray urls = call.getArray("urls");
        Context context = getContext().getApplicationContext();
        io.execute(() -> {
            long bytes = 0;
            try {
                SimpleCache c = cache(context);
                List<Object> list = urls == null ? Collections.emptyList() : urls.toList();
                for (Object item : list) {
                    Uri uri = Uri.parse(String.valueOf(item));
                    if (!isSegment(uri)) continue;
                    // One-element array because the progress lambda cannot assign to a local
                    // variable.
                    long[] got = {0};
                    DataSpec spec = new DataSpec.Builder().setUri(uri).setKey(segmentKey(uri)).build();
                    CacheDataSource src =
                        new CacheDataSource(
                            c, httpFactory(context, null).createDataSource(),
                            CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                    try {
                        new CacheWriter(src, spec, null, (length, cached, newly) -> got[0] += newly).cache();
                        bytes += got[0];
                    } catch (IOException ignored) {
                        break;
                    }
                }
            } catch (Throwable ignored) { }
            JSObject ret = new JSObject();
            ret.put("bytes", bytes);
            call.resolve(ret);
        });
    }

    /**
     * Bitrate clamp set by fill while its run lasts, 0 meaning none; when set it overrides both top
     * and startCap in applySelection.
     */
    private int fillCap;
    /**
     * Generation counter for fill runs; bumping it makes a running loop stop at its next check and
     * skip its end event. Volatile because fillIo reads it.
     */
    private volatile int fillSeq;

    // Downloads every segment from the current position to the playlist end into
    // the cache, one at a time, while the quality is clamped to the one playing.
    @PluginMethod
    public void fill(PluginCall call) {
        int callId = call.getInt("id", 0);
        getActivity().runOnUiThread(() -> {
            ExoPlayer p = player;
            if (p == null || callId != id) { call.reject("no_player"); return; }
            Object manifest = p.getCurrentManifest();
            if (!(manifest instanceof HlsManifest)) { call.reject("no_manifest"); return; }
            HlsMediaPlaylist playlist =
                ((HlsManifest) manifest).mediaPlaylist;
            // A segment counts if it ends after the position, so the one partly played is
            // included, for example at 12 s a segment from 10 s lasting 6 s ends at 16 s and is
            // fetched.
            long fromUs = p.getCurrentPosition() * 1000;
            List<Uri> uris = new ArrayList<>();
            for (HlsMediaPlaylist.Segment s : playlist.segments) {
                if (s.relativeStartTimeUs + s.durationUs > fromUs) {
                    // Segment URLs in the playlist may be relative, so they are resolved against
                    // the playlist base URI.
                    uris.add(UriUtil.resolveToUri(playlist.baseUri, s.url));
                }
            }
            // clamp selection to the bitrate now playing while filling
            Format now = p.getVideoFormat();
            // The clamp is set only when the playing format reports a bitrate, so filled segments
            // match what is playing.
            if (now != null && now.bitrate > 0) {
                fillCap = now.bitrate;
                applySelection();
            }
            // Captured generation; releasePlayer, stopFill and a later fill all bump fillSeq and
            // so stop this run.
            final int seq = ++fillSeq;
            final int total = uris.size();
            Context context = getContext().getApplicationContext();
            JSObject ret = new JSObject();
            ret.put("total", total);
            call.resolve(ret);
            fillIo.execute(() -> {
                int done = 0;
                boolean full = false;
                try {
                    SimpleCache c = cache(context);
                    for (Uri uri : uris) {
                        // Checked before and after each download so a cancelled run neither
                        // fetches more nor reports progress.
                        if (seq != fillSeq) return;
                        DataSpec spec = new DataSpec.Builder().setUri(uri).setKey(segmentKey(uri)).build();
                        CacheDataSource src =
                            new CacheDataSource(
                                c, httpFactory(context, null).createDataSource(),
                                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                        try {
                            new CacheWriter(src, spec, null, null).cache();
                        } catch (IOException e) {
                            full = false;
                            return;  // stop at the first failed segment, keep what is cached
                        }
                        done++;
                        if (seq != fillSeq) return;
                        JSObject ev = evt("fill", callId);
                        ev.put("done", done);
                        ev.put("total", total);
                        send(ev);
                    }
                    full = true;
                } catch (Throwable ignored) {
                } finally {
                    // Only the current run sends the end event; ok is true only when every segment
                    // was written.
                    if (seq == fillSeq) {
                        // The clamp lasts while the run does; a later fill keeps its own.
                        ui.post(() -> {
                            if (seq == fillSeq) {
                                fillCap = 0;
                                applySelection();
                            }
                        });
                        JSObject end = evt("fill", callId);
                        end.put("done", done);
                        end.put("total", total);
                        end.put("end", true);
                        end.put("ok", full);
                        send(end);
                    }
                }
            });
        });
    }

    @PluginMethod
    public void stopFill(PluginCall call) {
        fillSeq++;
        ui.post(() -> {
            fillCap = 0;
            applySelection();
        });
        call.resolve();
    }

    @PluginMethod
    public void cache(PluginCall call) {
        String op = call.getString("op", "stats");
        long value = longOf(call.getData(), "bytes");
        Context context = getContext().getApplicationContext();
        io.execute(() -> {
            JSObject out = new JSObject();
            try {
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if ("limit".equals(op)) prefs.edit().putLong("limit", Math.max(0, value)).apply();
                SimpleCache c = cache(context);
                if ("clear".equals(op)) {
                    for (String key : new ArrayList<>(c.getKeys())) c.removeResource(key);
                }
                if (evictor != null) evictor.setMax(limitFor(context), c);
                out.put("bytes", c.getCacheSpace());
                out.put("count", c.getKeys().size());
                out.put("limit", prefs.getLong("limit", 0));
            } catch (Throwable t) {
                out.put("bytes", 0);
                out.put("count", 0);
                out.put("limit", 0);
            }
            call.resolve(out);
        });
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        ExoPlayer p = player;
        if (p != null && p.getPlayWhenReady()) {
            resumeOnFront = true;
            p.pause();
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // The flag is cleared either way so a later resume does not restart playback the user
        // paused.
        if (resumeOnFront && player != null) player.play();
        resumeOnFront = false;
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the player and host before the bridge goes away.
        releasePlayer();
        removeHost();
        super.handleOnDestroy();
    }

    // ---- internals --------------------------------------------------------

    private interface PlayerTask {
        void run(ExoPlayer p);
    }

    /**
     * Runs the task on the UI thread only when a player exists and the id matches; exceptions are
     * swallowed and the call is resolved in every case, so JavaScript cannot tell whether the task
     * ran.
     */
    private void onPlayer(PluginCall call, PlayerTask task) {
        int callId = call.getInt("id", 0);
        getActivity().runOnUiThread(() -> {
            ExoPlayer p = player;
            if (p != null && callId == id) {
                try {
                    task.run(p);
                } catch (Throwable ignored) {
                }
            }
            call.resolve();
        });
    }

    /**
     * For example startCap 800000 with top false gives an 800000 cap until the first frame and no
     * cap after it, while a fillCap of 2500000 gives that cap in either case.
     */
    private void applySelection() {
        DefaultTrackSelector ts = selector;
        if (ts == null) return;
        DefaultTrackSelector.Parameters.Builder b = ts.buildUponParameters()
            .setForceHighestSupportedBitrate(top);
        // Cap the video bitrate at startCap until the first frame renders, unless
        // top is forced. A fill clamp takes precedence over both.
        int capBps = fillCap > 0 ? fillCap
            : (top || firstFrame || startCap <= 0
                ? Integer.MAX_VALUE
                : (int) Math.min(Integer.MAX_VALUE, startCap));
        b.setMaxVideoBitrate(capBps);
        // shortCap limits the short side: width for portrait, height otherwise, so 720 on
        // landscape video allows at most 720 lines.
        if (shortCap > 0) {
            if (portrait) b.setMaxVideoSize(shortCap, Integer.MAX_VALUE);
            else b.setMaxVideoSize(Integer.MAX_VALUE, shortCap);
        } else {
            b.clearVideoSizeConstraints();
        }
        selector.setParameters(b.build());
    }

    /**
     * Cancels the tick and seek runnables, stops any fill and clears its clamp; nulling player
     * makes every Listener and callback of the old player see a stale session. The host view
     * stays.
     */
    private void releasePlayer() {
        ui.removeCallbacks(tick);
        ui.removeCallbacks(seekWatch);
        resumeOnFront = false;
        fillSeq++;
        fillCap = 0;
        ExoPlayer p = player;
        if (p != null) {
            try {
                p.release();
            } catch (Throwable ignored) {
            }
        }
        player = null;
        selector = null;
        meter = null;
    }

    /**
     * Reuses the host while it is still attached to the WebView's parent; otherwise builds a black
     * FrameLayout with a 1x1 surface and inserts it at index 0 so it draws beneath the WebView.
     */
    private void ensureHost() {
        WebView web = getBridge().getWebView();
        ViewGroup parent = (ViewGroup) web.getParent();
        if (host != null && host.getParent() == parent) return;
        removeHost();
        Context context = getContext();
        host = new FrameLayout(context);
        host.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(context);
        host.addView(surface, new FrameLayout.LayoutParams(1, 1));
        parent.addView(host, 0, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // a transparent webview lets the video host behind it show through
        web.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Safe to call when no host exists; after removal the WebView gets an opaque black background
     * again.
     */
    private void removeHost() {
        if (host == null) return;
        ViewGroup parent = (ViewGroup) host.getParent();
        if (parent != null) parent.removeView(host);
        host = null;
        surface = null;
        // restore the webview's opaque background
        WebView web = getBridge() == null ? null : getBridge().getWebView();
        if (web != null) web.setBackgroundColor(Color.BLACK);
    }

    /**
     * Missing keys keep their previous values, and negative sizes become 0, which layoutSurface
     * treats as the WebView's size.
     */
    private void readBox(JSObject json) {
        if (json == null) return;
        boxX = json.optInt("x", boxX);
        boxY = json.optInt("y", boxY);
        boxWidth = Math.max(0, json.optInt("w", boxWidth));
        boxHeight = Math.max(0, json.optInt("h", boxHeight));
    }

    /**
     * Fits the video into the box keeping its aspect; for example a 1000x500 box and 1920x1080
     * video give ratio about 1.78, less than 2, so the surface is 889x500 with 55 px added to the
     * left margin.
     */
    private void layoutSurface() {
        if (surface == null || host == null) return;
        WebView web = getBridge().getWebView();
        int ox = web.getLeft() + Math.round(web.getTranslationX());
        int oy = web.getTop() + Math.round(web.getTranslationY());
        int w = boxWidth > 0 ? boxWidth : web.getWidth();
        int h = boxHeight > 0 ? boxHeight : web.getHeight();
        int tw = w, th = h;
        if (videoWidth > 0 && videoHeight > 0 && w > 0 && h > 0) {
            // pixelAspect widens or narrows the displayed width for non-square pixels before the
            // fit is computed.
            float ratio = videoWidth * pixelAspect / videoHeight;
            if ((float) w / h > ratio) { th = h; tw = Math.round(th * ratio); }
            else { tw = w; th = Math.round(tw / ratio); }
        }
        // At least 1x1, since a zero-sized layout is avoided even before the box or video size is
        // known.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, tw), Math.max(1, th));
        params.leftMargin = ox + boxX + (w - tw) / 2;
        params.topMargin = oy + boxY + (h - th) / 2;
        surface.setLayoutParams(params);
    }

    /**
     * Reports position while playing or while buffering with intent to play, and reschedules
     * itself while a player exists; it ends once player is null.
     */
    private void tick() {
        ExoPlayer p = player;
        if (p == null) return;
        int state = p.getPlaybackState();
        if (p.isPlaying() || (p.getPlayWhenReady() && state == Player.STATE_BUFFERING)) {
            send(position(evt("tick", id)));
        }
        ui.postDelayed(tick, TICK_MS);
    }

    /**
     * Sends "seeked" once the player leaves buffering or after 30 seconds; resetting seekSeq to -1
     * keeps the poll and the state listener from both reporting it.
     */
    private void checkSeek() {
        ExoPlayer p = player;
        if (p == null || seekSeq < 0) return;
        int state = p.getPlaybackState();
        boolean timedOut = SystemClock.uptimeMillis() - seekSince > 30_000;
        if (state == Player.STATE_READY || state == Player.STATE_ENDED
                || state == Player.STATE_IDLE || timedOut) {
            JSObject ev = position(evt("seeked", id));
            ev.put("seq", seekSeq);
            seekSeq = -1;
            send(ev);
        } else {
            ui.postDelayed(seekWatch, 50);
        }
    }

    /**
     * Converts milliseconds to seconds; duration is added only when known and positive.
     */
    private JSObject position(JSObject ev) {
        ExoPlayer p = player;
        if (p != null) {
            ev.put("pos", p.getCurrentPosition() / 1000.0);
            ev.put("buf", p.getBufferedPosition() / 1000.0);
            long dur = p.getDuration();
            if (dur != C.TIME_UNSET && dur > 0) ev.put("dur", dur / 1000.0);
        }
        return ev;
    }

    private static JSObject evt(String type, int id) {
        JSObject ev = new JSObject();
        ev.put("t", type);
        ev.put("id", id);
        return ev;
    }

    /**
     * Failures while notifying listeners are swallowed so event delivery never breaks player
     * callbacks.
     */
    private void send(JSObject data) {
        try {
            notifyListeners("nv", data);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Bound to one player and session id; live() drops events that arrive after a later open or
     * close replaced them.
     */
    private final class Listener implements Player.Listener {
        private final int mine;
        private final ExoPlayer me;

        Listener(int mine, ExoPlayer me) {
            this.mine = mine;
            this.me = me;
        }

        private boolean live() {
            return player == me && id == mine;
        }

        private void state() {
            if (!live()) return;
            JSObject ev = position(evt("state", mine));
            ev.put("s", me.getPlaybackState());
            ev.put("pwr", me.getPlayWhenReady());
            ev.put("playing", me.isPlaying());
            send(ev);
        }

        @Override
        public void onPlaybackStateChanged(int s) {
            state();
            if (live() && seekSeq >= 0 && s != Player.STATE_BUFFERING) checkSeek();
        }

        @Override
        public void onIsPlayingChanged(boolean playing) {
            state();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean pwr, int reason) {
            state();
        }

        @Override
        public void onRenderedFirstFrame() {
            if (!live()) return;
            if (!firstFrame) {
                firstFrame = true;
                // lift the start cap now that the first frame is shown
                if (startCap > 0) applySelection();
            }
            send(position(evt("first", mine)));
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            if (!live()) return;
            if (size.width > 0 && size.height > 0) {
                videoWidth = size.width;
                videoHeight = size.height;
                pixelAspect = size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1f;
                layoutSurface();
                JSObject ev = evt("size", mine);
                ev.put("w", Math.round(videoWidth * pixelAspect));
                ev.put("h", videoHeight);
                send(ev);
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (!live()) return;
            long dur = me.getDuration();
            if (dur != C.TIME_UNSET && dur > 0) {
                JSObject ev = evt("meta", mine);
                ev.put("dur", dur / 1000.0);
                send(ev);
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            if (!live()) return;
            Format selected = null;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                // the track orientation decides which side shortCap limits
                for (int i = 0; i < group.length; i++) {
                    Format f = group.getTrackFormat(i);
                    if (f.width > 0 && f.height > 0) {
                        boolean wasPortrait = portrait;
                        portrait = f.height >= f.width;
                        if (wasPortrait != portrait && shortCap > 0) applySelection();
                    }
                    if (group.isTrackSelected(i)) selected = f;
                }
            }
            if (selected != null && selected.width > 0 && selected.height > 0 && videoWidth == 0) {
                JSObject ev = evt("size", mine);
                ev.put("w", selected.width);
                ev.put("h", selected.height);
                send(ev);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (!live()) return;
            JSObject ev = evt("error", mine);
            ev.put("code", error.getErrorCodeName());
            Throwable cause = error.getCause();
            while (cause != null && !(cause instanceof HttpDataSource.InvalidResponseCodeException)) {
                cause = cause.getCause();
            }
            if (cause != null) ev.put("http", ((HttpDataSource.InvalidResponseCodeException) cause).responseCode);
            send(ev);
        }
    }

    // ---- data sources -----------------------------------------------------

    private static SimpleCache cache;
    private static LruEvictor evictor;

    /**
     * Matches segment paths of the form /s/name/v-digits/seg_digits.ts, capturing name, variant
     * and file name for segmentKey.
     */
    private static final Pattern EDGE_SEG =
        Pattern.compile("^/s/([a-z0-9][a-z0-9_-]{0,80})/(v\\d{1,2})/(seg_\\d{3,5}\\.ts)$");
    /**
     * Hosts matching this pattern, or their subdomains, share one key host in segmentKey.
     */
    private static final Pattern OURS = Pattern.compile("(^|\\.)(streamco|streamhub)\\.example$");

    /**
     * Segments get their host-independent key, others the spec's own key or else the full URI.
     */
    private static final CacheKeyFactory KEYS = spec ->
        isSegment(spec.uri) ? segmentKey(spec.uri) : spec.key != null ? spec.key : spec.uri.toString();

    static boolean isSegment(Uri uri) {
        return uri != null && uri.getPath() != null && EDGE_SEG.matcher(uri.getPath()).matches();
    }

    // Cache key that does not depend on which of our own hosts served the segment.
    static String segmentKey(Uri uri) {
        Matcher m = EDGE_SEG.matcher(uri.getPath() == null ? "" : uri.getPath());
        if (!m.matches()) return uri.toString();
        String host = uri.getHost() == null ? "" : uri.getHost();
        if (OURS.matcher(host).find()) host = "v.streamco.example";
        else if (uri.getPort() > 0) host = host + ":" + uri.getPort();
        return "seg/" + host + "/s/" + m.group(1) + "/" + m.group(2) + "/" + m.group(3);
    }

    /**
     * Created lazily on first use; the evictor starts with the limit computed at that moment.
     */
    private static synchronized SimpleCache cache(Context context) {
        if (cache == null) {
            evictor = new LruEvictor(limitFor(context));
            cache = new SimpleCache(new File(context.getCacheDir(), "nv-seg"), evictor,
                new StandaloneDatabaseProvider(context));
        }
        return cache;
    }

    // A stored limit wins; otherwise free space plus what the cache already holds,
    // less 1 GB, but never under 200 MB.
    private static long limitFor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long stored = prefs.getLong("limit", 0);
        if (stored > 0) return stored;
        try {
            StatFs stat = new StatFs(context.getCacheDir().getPath());
            long own = cache == null ? 0 : cache.getCacheSpace();
            return Math.max(200 * MB, stat.getAvailableBytes() + own - GB);
        } catch (Throwable t) {
            return 2 * GB;
        }
    }

    /**
     * Orders spans by last touch time, oldest first, with ties broken by the span ordering so
     * distinct spans sharing a timestamp are both kept; size is their total length.
     */
    static final class LruEvictor implements CacheEvictor {
        private final TreeSet<CacheSpan> spans = new TreeSet<>((a, b) -> {
            long diff = a.lastTouchTimestamp - b.lastTouchTimestamp;
            return diff == 0 ? a.compareTo(b) : diff < 0 ? -1 : 1;
        });
        private long size;
        private volatile long max;

        LruEvictor(long max) {
            this.max = max;
        }

        /**
         * Applies a new limit at once, trimming down to it. The cache's lock is taken first, in the
         * order the cache takes both when it calls back here.
         */
        void setMax(long max, Cache cache) {
            synchronized (cache) {
                synchronized (this) {
                    this.max = max;
                    trim(cache, 0);
                }
            }
        }

        @Override
        public boolean requiresCacheSpanTouches() {
            return true;
        }

        @Override
        public void onCacheInitialized() {
        }

        @Override
        public synchronized void onStartFile(Cache cache, String key, long pos, long length) {
            if (length != C.LENGTH_UNSET) trim(cache, length);
        }

        @Override
        public synchronized void onSpanAdded(Cache cache, CacheSpan span) {
            spans.add(span);
            size += span.length;
            trim(cache, 0);
        }

        @Override
        public synchronized void onSpanRemoved(Cache cache, CacheSpan span) {
            // Decrements only when the span was present, so a removal reported after trim already
            // dropped it is not counted twice.
            if (spans.remove(span)) size -= span.length;
        }

        @Override
        public synchronized void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
            // A touch moves the span to the newest end of the order.
            onSpanRemoved(cache, oldSpan);
            onSpanAdded(cache, newSpan);
        }

        /**
         * Removes oldest spans until the total plus the expected bytes fits; if the cache's
         * removal did not already report back, the span is dropped here so the loop always shrinks
         * and ends once empty.
         */
        private void trim(Cache cache, long additional) {
            while (size + additional > max && !spans.isEmpty()) {
                CacheSpan span = spans.first();
                cache.removeSpan(span);
                if (spans.contains(span)) {
                    spans.remove(span);
                    size -= span.length;
                }
            }
        }
    }

    // times network loads of segments and reports bytes, duration and time to
    // first byte for each
    private final class SegmentMeter implements TransferListener {
        private final Map<DataSpec, long[]> open = new ConcurrentHashMap<>();
        private final int which;

        SegmentMeter(int which) {
            this.which = which;
        }

        @Override
        public void onTransferInitializing(DataSource source, DataSpec spec, boolean isNetwork) {
            if (isNetwork && isSegment(spec.uri)) {
                open.put(spec, new long[] { SystemClock.elapsedRealtime(), -1, 0 });
            }
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec spec, boolean isNetwork) {
            long[] t = open.get(spec);
            if (t != null) t[1] = SystemClock.elapsedRealtime();
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec spec, boolean isNetwork, int bytes) {
            long[] t = open.get(spec);
            if (t != null) t[2] += bytes;
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec spec, boolean isNetwork) {
            long[] t = open.remove(spec);
            if (t == null || t[2] <= 0) return;
            long end = SystemClock.elapsedRealtime();
            JSObject ev = evt("seg", which);
            ev.put("bytes", t[2]);
            ev.put("ms", end - t[0]);
            ev.put("ttfb", t[1] >= 0 ? (t[1] - t[0]) : -1);
            // Posted to the UI thread, where the session id and player are checked so events from
            // a replaced session are dropped.
            ui.post(() -> {
                if (which != id) return;
                if (player == null) return;
                send(ev);
            });
        }
    }

    /**
     * Serves caller-supplied playlist text for a URL instead of the network, once: the entry is
     * removed on open, so later playlist reloads go upstream.
     */
    static final class InlineDataSource implements DataSource {
        private final DataSource upstream;
        private final Map<String, byte[]> texts;
        private DataSource current;

        InlineDataSource(DataSource upstream, Map<String, byte[]> texts) {
            this.upstream = upstream;
            this.texts = texts;
        }

        @Override
        public void addTransferListener(TransferListener listener) {
            // Only upstream gets listeners, so reads served from inline text are never metered.
            upstream.addTransferListener(listener);
        }

        @Override
        public long open(DataSpec spec) throws IOException {
            byte[] text = texts.isEmpty() ? null : texts.remove(spec.uri.toString());
            if (text != null) {
                current = new ByteArrayDataSource(text);
                return current.open(spec);
            }
            current = upstream;
            return upstream.open(spec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (current == null) throw new IOException("not open");
            return current.read(buffer, offset, length);
        }

        @Override
        public Uri getUri() {
            return current == null ? null : current.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return current == null ? Collections.emptyMap() : current.getResponseHeaders();
        }

        /**
         * Clears current before closing so a failing close still leaves the source reopenable.
         */
        @Override
        public void close() throws IOException {
            DataSource c = current;
            current = null;
            if (c != null) c.close();
        }
    }

    // Routes segments through cache+network under their segment key and
    // everything else (playlists, unknown paths) through the uncached source.
    static final class RouterDataSource implements DataSource {
        private final DataSource cached;
        private final DataSource plain;
        private DataSource current;

        RouterDataSource(DataSource cached, DataSource plain) {
            this.cached = cached;
            this.plain = plain;
        }

        @Override
        public void addTransferListener(TransferListener listener) {
            if (cached != null) cached.addTransferListener(listener);
            plain.addTransferListener(listener);
        }

        @Override
        public long open(DataSpec spec) throws IOException {
            if (cached != null && isSegment(spec.uri)) {
                current = cached;
                // The key is rewritten to segmentKey so playback hits entries stored by prefetch
                // and fill.
                return cached.open(spec.buildUpon().setKey(segmentKey(spec.uri)).build());
            }
            current = plain;
            return plain.open(spec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (current == null) throw new IOException("not open");
            return current.read(buffer, offset, length);
        }

        @Override
        public Uri getUri() {
            return current == null ? null : current.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return current == null ? Collections.emptyMap() : current.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            DataSource c = current;
            current = null;
            if (c != null) c.close();
        }
    }

    // ---- cronet -----------------------------------------------------------

    // Builds the Cronet engine once in the background; until it is ready,
    // httpFactory falls back to the default HTTP stack.
    private static void warmCronet(Context context) {
        if (cronetTried) return;
        cronetTried = true;
        Context app = context.getApplicationContext();
        cronetIo.execute(() -> {
            try {
                cronet = CronetUtil.buildCronetEngine(app, userAgent(app), true);
            } catch (Throwable t) {
                cronet = null;
            }
        });
    }

    /**
     * Falls back to "0" when the package version cannot be read.
     */
    private static String userAgent(Context context) {
        String app = "0";
        try {
            app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
        }
        return "StreamCo/" + app + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
            + ") Media3/" + MEDIA3;
    }

    /**
     * Picks Cronet if it is ready at call time, otherwise the default HTTP stack; both use 10
     * second connect and read timeouts, and the listener is attached when given.
     */
    private static DataSource.Factory httpFactory(Context context, TransferListener listener) {
        CronetEngine engine = cronet;
        if (engine != null) {
            CronetDataSource.Factory f = new CronetDataSource.Factory(engine, cronetIo)
                .setUserAgent(userAgent(context))
                .setConnectionTimeoutMs(10_000)
                .setReadTimeoutMs(10_000)
                .setHandleSetCookieRequests(false);
            if (listener != null) f.setTransferListener(listener);
            return f;
        }
        DefaultHttpDataSource.Factory f = new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent(context))
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(10_000)
            .setAllowCrossProtocolRedirects(true);
        if (listener != null) f.setTransferListener(listener);
        return f;
    }

    /**
     * Each created source pairs a fresh cache-backed source with a fresh inline source over the
     * same upstream factory; the inline map is shared, so each inline playlist is served once per
     * session.
     */
    private DataSource.Factory sourceFactory(Context context, Map<String, byte[]> inline, int which) {
        DataSource.Factory upstream = httpFactory(context, new SegmentMeter(which));
        CacheDataSource.Factory cached = null;
        SimpleCache c = null;
        try {
            c = cache(context.getApplicationContext());
        } catch (Throwable ignored) {
        }
        if (c != null) {
            cached = new CacheDataSource.Factory()
                .setCache(c)
                .setUpstreamDataSourceFactory(upstream)
                .setCacheKeyFactory(KEYS)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }
        CacheDataSource.Factory cachedFactory = cached;
        return () -> new RouterDataSource(
            cachedFactory == null ? null : cachedFactory.createDataSource(),
            new InlineDataSource(upstream.createDataSource(), inline));
    }

    // ---- load policy ------------------------------------------------------

    static final class ErrorPolicy extends DefaultLoadErrorHandlingPolicy {
        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            return Integer.MAX_VALUE;
        }

        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
            IOException error = info.exception;
            long delay = Math.min(4_000L, 1_000L << Math.min(2, Math.max(0, info.errorCount - 1)));
            if (error instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) error).responseCode;
                if (code == 429 || code >= 500) return info.errorCount > 6
                    ? C.TIME_UNSET : delay;
                return C.TIME_UNSET;
            }
            if (error instanceof ParserException
                || error instanceof FileNotFoundException
                || error instanceof HttpDataSource.CleartextNotPermittedException) {
                return C.TIME_UNSET;
            }
            return delay;
        }
    }

    // ---- json helpers -----------------------------------------------------

    private static int intOf(JSObject json, String key, int fallback) {
        if (json == null || !json.has(key)) return fallback;
        double value = json.optDouble(key, fallback);
        return Double.isNaN(value) ? fallback : (int) Math.max(0, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Missing or NaN values give 0 and negatives become 0; large values saturate in the
     * double-to-long cast.
     */
    private static long longOf(JSObject json, String key) {
        if (json == null || !json.has(key)) return 0;
        double value = json.optDouble(key, 0);
        return Double.isNaN(value) ? 0 : (long) Math.max(0, value);
    }
}
