// Stands in for the app's cloud config and influx servers: a small HTTP server on 127.0.0.1
// (the JDK's com.sun.net.httpserver) that tests and the start runner start.
//   POST /servers/verify   the config of config.json (next to this file, on the class path),
//                          encoded as CloudConfigManager decodes it: XOR with the app's signing
//                          certificate SHA-1 (SignatureHelper's colon hex form), given as the key.
//   GET  /pkgjson          the default disallowed-package list of pkgjson.json.
//   POST /write?db=connect influx lines, kept for tests to read (influxLines).
// start() sets the system property CloudApi reads (URL_PROPERTY) to url(); influxdb_url comes
// from remote config, so a test sets that to url() itself.
// app-signing.der (next to this file) is a self-signed certificate a test or the runner can give
// the app as its signing certificate; SignatureHelper.getSignatureSha1 then gives the key.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CloudServer {
    /** The setting CloudApi builds API_URL and DISALLOW_URL from. */
    public static final String URL_PROPERTY = "vpn.server.url";

    private final String key;
    private HttpServer http;
    /** The request bodies the app posted to /servers/verify, oldest first. */
    private final List<String> verifyBodies = new CopyOnWriteArrayList<>();
    /** The influx lines the app wrote to /write?db=connect, oldest first. */
    private final List<String> influxLines = new CopyOnWriteArrayList<>();

    /** key: the app's signing-certificate SHA-1 as SignatureHelper.getSignatureSha1 gives it. */
    public CloudServer(String key) {
        this.key = key;
    }

    public CloudServer start() throws IOException {
        return start(0);
    }

    /** Port 0 takes any free port. */
    public synchronized CloudServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/servers/verify", this::verify);
        http.createContext("/pkgjson", this::pkgjson);
        http.createContext("/write", this::write);
        http.start();
        System.setProperty(URL_PROPERTY, url());
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
            System.clearProperty(URL_PROPERTY);
        }
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public List<String> verifyBodies() {
        return verifyBodies;
    }

    public List<String> influxLines() {
        return influxLines;
    }

    /** CloudApi.xorWithKey's counterpart: each byte XOR the key's byte at the same index mod its length. */
    public static byte[] xorWithKey(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    private void verify(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, new byte[0]);
            return;
        }
        verifyBodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        answer(ex, 200, xorWithKey(resource("config.json"), key));
    }

    private void pkgjson(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            answer(ex, 405, new byte[0]);
            return;
        }
        answer(ex, 200, resource("pkgjson.json"));
    }

    private void write(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        if (!"POST".equals(ex.getRequestMethod()) || query == null || !query.contains("db=connect")) {
            answer(ex, 404, new byte[0]);
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String line : body.split("\n")) {
            if (!line.trim().isEmpty()) influxLines.add(line.trim());
        }
        // InfluxDB answers a successful write with 204 and no body.
        ex.sendResponseHeaders(204, -1);
        ex.close();
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = CloudServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing " + name + " next to CloudServer");
            return in.readAllBytes();
        }
    }
}
