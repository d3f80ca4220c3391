/*
 * Stores the music queue and the liked list as JSON arrays of track objects in one private
 * SharedPreferences file, and converts those tracks to Media3 MediaItems and back. Callers save
 * whole arrays with saveLiked or saveQueue, change only the play index and position with
 * savePosition, and read them back through load, queueIndex and queuePosition. items turns a
 * stored array into playable items through item, which puts each track's full JSON in the metadata
 * extras so that trackOf can later recover it unchanged.
 */
package hk.priteno.noirpeak;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native persistence for the media session queue and liked songs. */
final class MusicStore {
  static final String QUEUE = "queue";
  static final String LIKED = "liked";

  private static final String PREFS = "nyx_music";

  private MusicStore() {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void saveLiked(Context context, JSONArray liked) {
    prefs(context).edit().putString(LIKED, liked.toString()).apply();
  }

  /**
   * The array, index and position go through one editor, so they are applied together; apply()
   * writes in the background and reports no errors.
   */
  static void saveQueue(Context context, JSONArray queue, int index, long positionMs) {
    prefs(context).edit().putString(QUEUE, queue.toString())
        .putInt("queue_index", index).putLong("queue_position", positionMs).apply();
  }

  /**
   * The stored queue array is left untouched, so the index must still point into the array last
   * saved with saveQueue.
   */
  static void savePosition(Context context, int index, long positionMs) {
    prefs(context).edit().putInt("queue_index", index)
        .putLong("queue_position", positionMs).apply();
  }

  static int queueIndex(Context context) {
    return prefs(context).getInt("queue_index", 0);
  }

  static long queuePosition(Context context) {
    return prefs(context).getLong("queue_position", 0L);
  }

  /**
   * A missing key reads as "[]" and unparsable text falls back to an empty array, so callers never
   * get an exception or null.
   */
  static JSONArray load(Context context, String key) {
    try {
      return new JSONArray(prefs(context).getString(key, "[]"));
    } catch (JSONException error) {
      return new JSONArray();
    }
  }

  /** Persisted JSON tracks to MediaItems; the mediaId is "key:trackId". */
  static List<MediaItem> items(Context context, String key) {
    JSONArray tracks = load(context, key);
    List<MediaItem> items = new ArrayList<>();
    for (int index = 0; index < tracks.length(); index++) {
      JSONObject track = tracks.optJSONObject(index);
      // Entries that are not objects or have an empty url are dropped, so positions in the
      // returned list can differ from indexes in the stored array.
      if (track == null || track.optString("url").isEmpty()) continue;
      // For example, key "queue" and id "42" give mediaId "queue:42"; a track with no id gives
      // "queue:".
      items.add(item(track, key + ":" + track.optString("id")));
    }
    return items;
  }

  static MediaItem item(JSONObject track, String mediaId) {
    Bundle extras = new Bundle();
    extras.putString("track", track.toString());
    String artwork = track.optString("artwork");
    MediaMetadata.Builder metadata = new MediaMetadata.Builder()
        .setTitle(track.optString("title"))
        .setArtist(track.optString("artist"))
        .setAlbumTitle(track.optString("album"))
        .setIsPlayable(true)
        .setIsBrowsable(false)
        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        .setExtras(extras);
    if (!artwork.isEmpty()) metadata.setArtworkUri(Uri.parse(artwork));
    long durationMs = track.optLong("durationMs");
    if (durationMs > 0) metadata.setDurationMs(durationMs);
    Uri uri = MusicOffline.uriFor(track.optString("url"));
    return new MediaItem.Builder()
        .setMediaId(mediaId)
        .setUri(uri)
        .setMediaMetadata(metadata.build())
        .setRequestMetadata(new MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
        .build();
  }

  /** The stored track JSON, or one rebuilt from the item's metadata. */
  static JSONObject trackOf(MediaItem item) {
    String raw = item.mediaMetadata.extras == null ? null
        : item.mediaMetadata.extras.getString("track");
    if (raw != null) {
      try {
        return new JSONObject(raw);
      } catch (JSONException ignored) {
        // Fall through to metadata-only track below.
      }
    }
    // The rebuilt track uses the whole mediaId as its id, for example "liked:42" rather than "42".
    // Its url comes from the request URI that item set, and it has no album, artwork or duration.
    JSONObject track = new JSONObject();
    try {
      track.put("id", item.mediaId);
      track.put("title", item.mediaMetadata.title == null ? "" : item.mediaMetadata.title.toString());
      track.put("artist", item.mediaMetadata.artist == null ? "" : item.mediaMetadata.artist.toString());
      track.put("url", item.requestMetadata.mediaUri == null ? ""
          : item.requestMetadata.mediaUri.toString());
    } catch (JSONException ignored) {
      // Constant keys.
    }
    return track;
  }
}
