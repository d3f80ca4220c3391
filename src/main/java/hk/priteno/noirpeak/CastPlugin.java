/*
 * Finds UPnP TVs on the local network and drives their AVTransport service for the page. search
 * resolves a list of id and name pairs and records each id's control URL in control. play and stop
 * look the id up there, so a TV must have come from an earlier search. All network work runs on
 * one single-thread executor, so searches, plays and stops run one after another in the order they
 * were submitted.
 */
package hk.priteno.noirpeak;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LAN TV discovery (SSDP) and UPnP AVTransport playback.
 */
@CapacitorPlugin(name = "Cast")
public class CastPlugin extends Plugin {
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Maps the hex id given to the page to its AVTransport control URL; search writes it on the
     * pool thread, play and stop read it on the calling thread, and nothing here removes entries.
     */
    private final Map<String, String> control = new ConcurrentHashMap<>();

    @PluginMethod
    public void search(PluginCall call) {
        int requestedTimeout = call.getInt("ms", 3500);
        // Clamped to 1000 to 8000 ms: 500 becomes 1000, 20000 becomes 8000, and the default 3500
        // is kept.
        int timeoutMs = Math.max(1000, Math.min(8000, requestedTimeout));
        pool.execute(() -> {
            WifiManager.MulticastLock lock = null;
            try {
                WifiManager wifi =
                    (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    lock = wifi.createMulticastLock("example-cast");
                    // Not reference counted, so the one release() in finally frees it.
                    lock.setReferenceCounted(false);
                    lock.acquire();
                }
                // Each entry's key is used as the description location; its value is the fallback
                // name and an input to avtControl.
                Map<String, String> found = TvLink.ssdp(timeoutMs);
                JSArray tvs = new JSArray();
                Set<String> listedIds = new HashSet<>();
                for (Map.Entry<String, String> entry : found.entrySet()) {
                    // A failure for one device drops only that device; the rest of the list is
                    // still built.
                    try {
                        String location = entry.getKey();
                        String[] fetched = TvLink.http("GET", location, null, null);
                        String xml = fetched[1];
                        String controlUrl = TvLink.avtControl(xml, location, entry.getValue());
                        // Only devices with an AVTransport control URL can play.
                        if (controlUrl == null) continue;
                        String identity = TvLink.tag(xml, "UDN");
                        // The hex hash of the UDN, or of the location when there is no UDN; a
                        // device seen at two locations with the same UDN gets one id and is listed
                        // once.
                        String id = Integer.toHexString((identity == null ? location : identity).hashCode());
                        // Skip a device already listed under the same id in this round.
                        if (!listedIds.add(id)) continue;

                        String name = TvLink.tag(xml, "friendlyName");
                        control.put(id, controlUrl);

                        JSObject tv = new JSObject();
                        tv.put("id", id);
                        // A blank or missing friendlyName falls back to the SSDP value.
                        tv.put("name", name == null || name.trim().isEmpty() ? entry.getValue() : TvLink.unescape(name.trim()));
                        tvs.put(tv);
                    } catch (Exception ignored) {
                    }
                }
                JSObject out = new JSObject();
                out.put("tvs", tvs);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("search_failed");
            } finally {
                // Release the multicast lock whatever happened.
                if (lock != null) {
                    try { lock.release(); } catch (Exception ignored) {}
                }
            }
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url", "");
        String title = call.getString("title", "NyxPeak");
        // Negative start values become 0, which also keeps the seek step below from running.
        int start = Math.max(0, call.getInt("start", 0));
        String controlUrl = control.get(call.getString("id", ""));

        // Only a TV from a previous search and an https:// URL are accepted.
        if (controlUrl == null || url == null || !url.startsWith("https://")) {
            // The id lookup and the https check run before queuing, so bad input rejects without
            // waiting for the pool.
            call.reject("unknown_tv");
            return;
        }

        pool.execute(() -> {
            try {
                // DIDL-Lite metadata for an HLS video item; title and url are XML-escaped, and the
                // whole block is escaped again when it is placed inside CurrentURIMetaData.
                String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" +
                    TvLink.esc(title) + "</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:application/vnd.apple.mpegurl:*\">" +
                    TvLink.esc(url) + "</res></item></DIDL-Lite>";

                try {
                    // A failed Stop is ignored, so SetAVTransportURI is still attempted.
                    TvLink.soap(controlUrl, "Stop", "<InstanceID>0</InstanceID>");
                } catch (Exception ignored) {
                }
                int setStatus =
                    TvLink.soap(
                        controlUrl,
                        "SetAVTransportURI",
                        "<InstanceID>0</InstanceID><CurrentURI>" +
                            TvLink.esc(url) +
                            "</CurrentURI><CurrentURIMetaData>" +
                            TvLink.esc(metadata) +
                            "</CurrentURIMetaData>"
                    );
                // Integer division accepts only 2xx statuses: 204 gives 2 and passes, 500 gives 5
                // and rejects with tv_refused.
                if (setStatus / 100 != 2) {
                    call.reject("tv_refused");
                    return;
                }

                int playStatus =
                    TvLink.soap(
                        controlUrl,
                        "Play",
                        "<InstanceID>0</InstanceID><Speed>1</Speed>"
                    );
                if (playStatus / 100 != 2) {
                    call.reject("tv_refused");
                    return;
                }
            } catch (Exception e) {
                call.reject("tv_unreachable");
                return;
            }
            try {
                // Resolved as soon as Play succeeds, before any seeking, so the page does not wait
                // for the retries.
                call.resolve();

                // Seeks only when start is above 5: up to three tries 1.5 s apart, at start+2, +4
                // and +6 (62, 64 and 66 for start 60), ending at the first 2xx. Meanwhile the
                // single pool thread stays busy, so later searches and stops wait.
                if (start > 5) {
                    for (int i = 0; i < 3; i++) {
                        Thread.sleep(1500);
                        try {
                            int seekStatus =
                                TvLink.soap(
                                    controlUrl,
                                    "Seek",
                                    "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" +
                                        TvLink.hms(start + 2 + (i * 2)) +
                                        "</Target>"
                                );
                            if (seekStatus / 100 == 2) return;
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        String controlUrl = control.get(call.getString("id", ""));
        if (controlUrl == null) {
            // An unknown id resolves rather than rejects, and a failed Stop below also resolves,
            // so stop never rejects.
            call.resolve();
            return;
        }
        pool.execute(() -> {
            try {
                TvLink.soap(controlUrl, "Stop", "<InstanceID>0</InstanceID>");
            } catch (Exception ignored) {
            }
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts a running task, such as a seek sleep, and drops queued tasks without running
        // them.
        pool.shutdownNow();
    }
}
