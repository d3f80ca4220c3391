/*
 * Plain java.net helpers behind CastPlugin: SSDP discovery of UPnP renderers, HTTP, the AVTransport
 * control URL of a device description, SOAP actions, XML escaping and the H:MM:SS seek target.
 */
package hk.priteno.noirpeak;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated. The two
 * SSDP fields are the only mutable state, shared by every caller in the process.
 */
final class TvLink {
    /** Where M-SEARCH goes: the SSDP multicast group unless the system properties say otherwise. */
    static String ssdpHost = System.getProperty("noirpeak.ssdp.host", "239.255.255.250");
    /**
     * The SSDP port is 1900 unless the system property says otherwise. Like ssdpHost it is not
     * final, so a test can point discovery at a local listener before calling ssdp.
     */
    static int ssdpPort = Integer.getInteger("noirpeak.ssdp.port", 1900);

    /**
     * The service type goes both into the action element's xmlns and into the SOAPACTION header,
     * so the two always name the same service.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";

    private TvLink() {
    }

    /** Sends one M-SEARCH and maps each answer's LOCATION to its SERVER name (or sender address). */
    static Map<String, String> ssdp(int timeoutMs) throws IOException {
        Map<String, String> found = new LinkedHashMap<>();
        // The search asks only for MediaRenderer devices, and MX 2 lets them spread their replies
        // over up to two seconds.
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + ssdpHost + ":" + ssdpPort + "\r\n"
            + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
        byte[] out = search.getBytes(StandardCharsets.UTF_8);
        long end = System.currentTimeMillis() + timeoutMs;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(ssdpHost), ssdpPort));
            byte[] buffer = new byte[8192];
            // left is recomputed from the fixed deadline after every packet, so the whole wait
            // stays within timeoutMs however many answers arrive. The guard keeps left above zero,
            // because setSoTimeout(0) would block without limit. A timeoutMs of zero or less sends
            // the search and returns an empty map.
            for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
                socket.setSoTimeout((int) left);
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException timedOut) {
                    // The first receive that outlasts the remaining time ends discovery; the
                    // timeout never reaches the caller.
                    break;
                }
                String answer = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                String location = header(answer, "LOCATION");
                String server = header(answer, "SERVER");
                if (location != null) {
                    // putIfAbsent keeps the first name seen for a repeated LOCATION, and the
                    // LinkedHashMap keeps arrival order.
                    found.putIfAbsent(location, server != null ? server : in.getAddress().getHostAddress());
                }
            }
        }
        return found;
    }

    private static String header(String message, String name) {
        // Lines split on CRLF or bare LF. The first line whose text before the first colon matches
        // name, ignoring case and spaces, wins. With name SERVER, 'Server: tv 1.0' gives 'tv 1.0';
        // colon > 0 skips lines with nothing before the colon.
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** {status, body} of one request; headers may be null. */
    static String[] http(String method, String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // getResponseCode sends the request. For 400 and above the body comes from the error
            // stream, which may be null, and then an empty body is returned.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream is = stream) {
                    byte[] chunk = new byte[8192];
                    for (int n; (n = is.read(chunk)) > 0; ) read.write(chunk, 0, n);
                }
            }
            return new String[] {String.valueOf(status), read.toString("UTF-8")};
        } finally {
            // disconnect runs on success and on every exception alike.
            connection.disconnect();
        }
    }

    /**
     * The AVTransport service's controlURL in a device description, absolute against URLBase or else
     * location; null without one. name, the SSDP name CastPlugin passes along, is not needed here.
     */
    static String avtControl(String xml, String location, String name) throws IOException {
        // The pattern is non-greedy with DOTALL, so each find yields one service block across
        // lines, with or without a prefix. Blocks are tried in document order.
        Matcher service = Pattern.compile("<(?:\\w+:)?service>(.*?)</(?:\\w+:)?service>", Pattern.DOTALL).matcher(xml);
        while (service.find()) {
            String block = service.group(1);
            String type = tag(block, "serviceType");
            String control = tag(block, "controlURL");
            if (type != null && type.contains(":AVTransport:") && control != null) {
                String base = tag(xml, "URLBase");
                // URLBase is searched in the whole description, not the block. A relative
                // controlURL of 'ctl/avt' against a location path of '/dev/desc.xml' gives
                // '/dev/ctl/avt' on the same host; an absolute one is kept.
                return new URL(new URL(base != null ? base.trim() : location), unescape(control.trim())).toString();
            }
        }
        return null;
    }

    /** The text of the first element of that name, with or without a namespace prefix, or null. */
    static String tag(String xml, String name) {
        // Pattern.quote makes name literal. The optional group allows attributes after whitespace,
        // and the lazy body stops at the first matching close tag.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + Pattern.quote(name) + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?"
            + Pattern.quote(name) + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String unescape(String text) {
        // &amp; is replaced last, so '&amp;lt;' becomes '&lt;' rather than '<': exactly one level
        // of escaping is removed.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
    }

    static String esc(String text) {
        // & is replaced first, so the entities added after it are not escaped again: 'a<b' gives
        // 'a&lt;b'.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Posts one AVTransport action and returns the HTTP status. */
    static int soap(String controlUrl, String action, String argsXml) throws IOException {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body><u:" + action + " xmlns:u=\"" + AVT + "\">" + argsXml + "</u:" + action + "></s:Body></s:Envelope>";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        headers.put("SOAPACTION", "\"" + AVT + "#" + action + "\"");
        // Only the status is returned; the response body, including any SOAP fault, is dropped.
        return Integer.parseInt(http("POST", controlUrl, envelope, headers)[0]);
    }

    static String hms(int seconds) {
        // Hours are not wrapped: 3725 seconds gives 1:02:05 and 62 gives 0:01:02. Locale.ROOT
        // keeps ASCII digits whatever the device locale.
        return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
