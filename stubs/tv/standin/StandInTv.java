/*
 * Stand-in TV: a small UPnP media renderer on this machine (a TV is a device, not rebuilt here).
 * It answers an SSDP M-SEARCH sent to its port with a LOCATION, serves a device description
 * (friendlyName, UDN, an AVTransport service and its controlURL) and accepts the AVTransport SOAP
 * actions, recording each one; with refuse set it answers them with HTTP 500.
 *
 * Run it alone:  java stubs/tv/standin/StandInTv.java [ssdpPort] [name]
 * and point the app's discovery at it: -Dnoirpeak.ssdp.host=127.0.0.1 -Dnoirpeak.ssdp.port=<ssdpPort>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The constructor binds the SSDP socket and an HTTP server on a free port, both on loopback, then
 * starts a daemon thread whose search replies carry that HTTP port, so discovery leads to the
 * description and control handlers until close stops both.
 */
public class StandInTv implements AutoCloseable {
    public static final String UDN = "uuid:5a1e-0000-stand-in-tv";
    /** Each SOAP action received, as "Action" followed by a newline and the request body. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean refuse;
    private final String name;
    private final DatagramSocket ssdp;
    private final HttpServer http;

    public StandInTv(int ssdpPort, String name) throws IOException {
        this.name = name;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/description.xml", this::describe);
        http.createContext("/upnp/control/AVTransport1", this::control);
        http.start();
        Thread answering = new Thread(this::answerSearches, "stand-in-tv-ssdp");
        answering.setDaemon(true);
        answering.start();
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    /** The SOAP actions received so far, in order. */
    public List<String> actions() {
        List<String> names = new CopyOnWriteArrayList<>();
        for (String r : received) names.add(r.substring(0, r.indexOf('\n')));
        return names;
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(in);
                // Any M-SEARCH gets this reply at once, whatever its ST asks for; a UPnP device
                // answers only searches for its own types or ssdp:all, after a random delay up to
                // MX seconds.
                if (!new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) continue;
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                    + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n"
                    + "SERVER: StandIn/1.0 UPnP/1.0\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                    + "USN: " + UDN + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void describe(HttpExchange exchange) throws IOException {
        reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
            + "<friendlyName>" + name.replace("&", "&amp;").replace("<", "&lt;") + "</friendlyName><UDN>" + UDN + "</UDN>"
            + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
            + "<controlURL>/upnp/control/AVTransport1</controlURL></service></serviceList></device></root>");
    }

    private void control(HttpExchange exchange) throws IOException {
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        received.add(action + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (refuse) {
            // This fault has no detail with a UPnPError errorCode, which a UPnP device's control
            // error response carries.
            reply(exchange, 500, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>");
        } else {
            reply(exchange, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"/></s:Body></s:Envelope>");
        }
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1900;
        StandInTv tv = new StandInTv(port, args.length > 1 ? args[1] : "Stand-in TV");
        System.out.println("Stand-in TV: SSDP on 127.0.0.1:" + tv.ssdpPort() + ", description at http://127.0.0.1:"
            + tv.http.getAddress().getPort() + "/description.xml");
        while (true) {
            Thread.sleep(2000);
            for (String r : tv.received) System.out.println("told: " + r.substring(0, r.indexOf('\n')));
            tv.received.clear();
        }
    }
}
