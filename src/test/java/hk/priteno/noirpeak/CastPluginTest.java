/*
 * Robolectric tests that drive the Cast plugin through Page against a StandInTv listening on
 * loopback. setUp points TvLink's SSDP host and port at that tv. Each test first searches to get
 * the tv's id. The assertions then read the SOAP action names and request bodies the tv recorded.
 * tearDown closes the tv, so each test gets a fresh one.
 */
package hk.priteno.noirpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class CastPluginTest {
    private StandInTv tv;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // The name carries <, > and &, so the search result shows whether the SSDP name reaches
        // the page unchanged.
        tv = new StandInTv(0, "Living <Room> & TV");
        TvLink.ssdpHost = "127.0.0.1";
        // TvLink's host and port are static fields, so these lines redirect discovery for the
        // whole test process.
        TvLink.ssdpPort = tv.ssdpPort();
        page = new Page();
    }

    @After
    public void tearDown() {
        tv.close();
    }

    private String searchId() throws Exception {
        JSONArray tvs = page.call("Cast", "search", new JSObject().put("ms", 1000)).ok().getJSONArray("tvs");
        assertEquals(1, tvs.length());
        assertEquals("Living <Room> & TV", tvs.getJSONObject(0).getString("name"));
        String id = tvs.getJSONObject(0).getString("id");
        // The id is the hex hashCode of the device UDN, not its LOCATION, so the test derives it
        // the same way.
        assertEquals(Integer.toHexString(StandInTv.UDN.hashCode()), id);
        return id;
    }

    @Test
    public void searchPlaySeekAndStop() throws Exception {
        String id = searchId();
        page.call("Cast", "play", new JSObject().put("id", id).put("url", "https://cdn.test/v.m3u8?a=1&b=2")
            .put("title", "Ep <1>").put("start", 60)).ok();
        // Polls for up to eight seconds, because the four actions may still be arriving after play
        // resolves.
        long end = System.currentTimeMillis() + 8000;
        while (tv.actions().size() < 4 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(Arrays.asList("Stop", "SetAVTransportURI", "Play", "Seek"), tv.actions());
        String set = tv.received.get(1);
        // The & in the media address is escaped once, as a plain SOAP argument value.
        assertTrue(set, set.contains("<CurrentURI>https://cdn.test/v.m3u8?a=1&amp;b=2</CurrentURI>"));
        assertTrue(set, set.contains("<CurrentURIMetaData>&lt;DIDL-Lite "));
        // 'Ep <1>' is escaped once inside the DIDL-Lite metadata, giving &lt;1&gt;. The whole
        // metadata is then escaped again as a SOAP value, so each of those & becomes &amp;.
        assertTrue(set, set.contains("&lt;dc:title&gt;Ep &amp;lt;1&amp;gt;&lt;/dc:title&gt;"));
        assertTrue(tv.received.get(3), tv.received.get(3).contains("<Target>0:01:02</Target>"));

        page.call("Cast", "stop", new JSObject().put("id", id)).ok();
        assertEquals("Stop", tv.actions().get(4));
    }

    @Test
    public void playRejectsUnknownTvsBadUrlsAndRefusals() throws Exception {
        String id = searchId();
        assertEquals("unknown_tv", page.call("Cast", "play", new JSObject().put("id", "nope").put("url", "https://a/b")).error());
        // An http address is turned down with the same unknown_tv code as an unknown id.
        assertEquals("unknown_tv", page.call("Cast", "play", new JSObject().put("id", id).put("url", "http://a/b")).error());
        tv.refuse = true;
        assertEquals("tv_refused", page.call("Cast", "play", new JSObject().put("id", id).put("url", "https://a/b")).error());
        // A refused SetAVTransportURI ends the sequence, so no Play follows.
        assertEquals(Arrays.asList("Stop", "SetAVTransportURI"), tv.actions());
    }
}
