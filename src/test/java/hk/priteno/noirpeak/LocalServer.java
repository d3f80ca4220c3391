/*
 * A loopback HTTP server for tests, built on the JDK HttpServer. put registers a fixed response
 * per path, and one handler on the root context answers every request from that table while
 * counting hits per path. url builds addresses with the bound port, and wav makes a short playable
 * body. The server starts in the constructor, and close stops it without delay.
 */
package hk.priteno.noirpeak;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A web server on 127.0.0.1 for the tests: serves what they put at each path, counting requests. */
final class LocalServer implements AutoCloseable {
    private final HttpServer http;
    /**
     * Maps each path to {status, content type or redirect target, body}. It is a concurrent map
     * because the server thread reads it while the test writes.
     */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // Port 0 asks the system for a free port, which url reads back; a backlog of 0 means the
        // system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            // An unknown path gets 404 with an empty body, and its hit is still counted above.
            Object[] route = routes.getOrDefault(path, new Object[] {404, "text/plain", new byte[0]});
            byte[] body = (byte[]) route[2];
            // For a 3xx route the type slot holds the Location target, so a redirect carries no
            // Content-Type.
            if ((int) route[0] / 100 == 3) exchange.getResponseHeaders().set("Location", (String) route[1]);
            else exchange.getResponseHeaders().set("Content-Type", (String) route[1]);
            // A length of -1 tells HttpServer there is no body; the empty array is still written
            // and the stream closed.
            exchange.sendResponseHeaders((int) route[0], body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        http.start();
    }

    /** Serves body at path with a 200, or answers status (a redirect's Location in type). */
    LocalServer put(String path, int status, String type, byte[] body) {
        routes.put(path, new Object[] {status, type, body});
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** A mono 16-bit PCM WAV of the given length, a tone the host can play without a codec. */
    static byte[] wav(int ms) {
        // At 4000 samples a second and 2 bytes each, wav(500) gives 2000 samples and 4000 data
        // bytes, 4044 bytes with the 44-byte header.
        int rate = 4000, samples = rate * ms / 1000, data = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus data. The fmt chunk gives 16 bytes, PCM format 1, one channel,
        // the rate, rate*2 bytes a second, a block align of 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(data);
        // A 440 Hz sine at amplitude 8000.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        return b.array();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
