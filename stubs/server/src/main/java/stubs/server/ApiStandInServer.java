/*
 * Stand-in for the app's REST API server, which cannot be had. A small HTTP/1.x server on loopback
 * (JDK sockets only) serving the endpoints that the app's jobs call: /ping/, /1/oauth/access_token,
 * /1/<category>/<action>/<params>/ (see api/services/AbstractService), the log-centre
 * /v1/collect/<kind>/ and the audio behind the stream and download URLs it hands out. Every answer
 * is computed from the state in Store (seeded from seed.json, then changed by the calls).
 *
 * In a test JVM: int port = ApiStandInServer.start(0); ... ApiStandInServer.stop();
 * and point the app at it with System.setProperty("beat.api.host", "127.0.0.1:" + port) and
 * System.setProperty("beat.api.ssl", "false").
 * From the command line: java stubs.server.ApiStandInServer [port] [seed.json]
 *
 * Own sockets instead of com.sun.net.httpserver: the app's stream reader (audio/io/StreamConnection)
 * looks up "Content-Type" and "Content-Length" case-sensitively, which that server's header
 * normalisation would break.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiStandInServer {
    private static ApiStandInServer running;

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-stand-in");
        t.setDaemon(true);
        return t;
    });
    final Store store;
    final Api api;
    private volatile boolean stopped;

    ApiStandInServer(int port, InputStream seed) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        store = new Store("127.0.0.1:" + socket.getLocalPort(), seed);
        api = new Api(store);
        Thread acceptor = new Thread(this::acceptLoop, "api-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the shared instance (0 = any free port) with the bundled seed; returns its port. */
    public static synchronized int start(int port) throws IOException {
        return start(port, null);
    }

    /** As start(int), with a seed file (null = the bundled seed.json). */
    public static synchronized int start(int port, File seedFile) throws IOException {
        stop();
        InputStream seed = seedFile != null ? new FileInputStream(seedFile)
                : ApiStandInServer.class.getResourceAsStream("seed.json");
        if (seed == null) {
            // Source checkout without resources on the class path.
            seed = new FileInputStream("stubs/server/src/main/resources/stubs/server/seed.json");
        }
        try {
            running = new ApiStandInServer(port, seed);
        } finally {
            seed.close();
        }
        return running.getPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /** The running instance's port, or -1. */
    public static synchronized int port() {
        return running == null ? -1 : running.getPort();
    }

    /** "127.0.0.1:port" of the running instance, the value for the beat.api.host setting. */
    public static synchronized String hostSetting() {
        return running == null ? null : running.store.host;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    void close() {
        stopped = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int bound = start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("API stand-in listening on 127.0.0.1:" + bound
                + "  (app settings: -Dbeat.api.host=127.0.0.1:" + bound + " -Dbeat.api.ssl=false)");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (stopped) {
                    return;
                }
            }
        }
    }

    // One request per connection; the answer carries "Connection: close".
    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            InputStream in = sock.getInputStream();
            Req req = readRequest(in);
            if (req == null) {
                return;
            }
            Resp resp;
            try {
                resp = route(req);
            } catch (Api.Fail f) {
                resp = Resp.json(f.status, f.body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp = Resp.json(500, Api.metaOnly(false, "stand-in error: " + e));
            }
            write(sock.getOutputStream(), req, resp);
        } catch (SocketException e) {
            // client went away
        } catch (IOException e) {
            // ignore broken connections
        }
    }

    private Resp route(Req req) {
        List<String> p = req.segments;
        if (p.size() >= 2 && p.get(0).equals("media")) {
            return p.get(1).equals("image") ? new Resp(200, "image/png", Store.image(String.join("/", p))) : refusedDownload(req) ? Resp.json(403,
                    Api.metaOnly(false, "no rights to download this track")) : audio(req);
        }
        return api.handle(req);
    }

    // A track's download (X-BEAT-MODE: DOWNLOAD, TrackDownloadHelper) needs the token's user to hold its rights.
    private boolean refusedDownload(Req req) {
        List<String> p = req.segments;
        if (p.size() < 3 || !p.get(1).equals("track") || !"DOWNLOAD".equalsIgnoreCase(req.header("x-beat-mode"))) {
            return false;
        }
        String trackId = p.get(2).replaceFirst("\\.mp3.*$", "");
        synchronized (store) {
            String uid = req.bearer() == null ? null : store.tokens.get(req.bearer());
            Map<String, Long> held = uid == null ? null : store.rights.get(uid);
            return held == null || !held.containsKey(trackId);
        }
    }

    // Placeholder audio behind every stream/download URL; honours "Range: bytes=N-".
    private Resp audio(Req req) {
        byte[] data = store.audio;
        int from = 0;
        String range = req.header("range");
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-'));
            try {
                from = Math.min(Integer.parseInt(start.trim()), data.length);
            } catch (NumberFormatException e) {
                from = 0;
            }
        }
        byte[] body = new byte[data.length - from];
        System.arraycopy(data, from, body, 0, body.length);
        Resp r = new Resp(from > 0 ? 206 : 200, "audio/mpeg", body);
        if (from > 0) {
            r.headers.put("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        r.headers.put("Accept-Ranges", "bytes");
        synchronized (store) {
            store.countAudioRequest(req.segments);
        }
        return r;
    }

    private static void write(OutputStream out, Req req, Resp resp) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        sb.append("Content-Type: ").append(resp.contentType).append("\r\n");
        boolean head = "HEAD".equals(req.method);
        sb.append("Content-Length: ").append(resp.body.length).append("\r\n");
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(resp.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            default: return status < 400 ? "OK" : "Error";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    static Req readRequest(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null || first.isEmpty()) {
            return null;
        }
        String[] parts = first.split(" ");
        if (parts.length < 2) {
            return null;
        }
        Req req = new Req();
        req.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int i = line.indexOf(':');
            if (i > 0) {
                req.headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
            }
        }
        // body: Content-Length or chunked
        String te = req.header("transfer-encoding");
        String cl = req.header("content-length");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    while ((line = readLine(in)) != null && !line.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (cl != null) {
            copy(in, body, Integer.parseInt(cl.trim()));
        }
        req.body = body.toByteArray();
        int q = target.indexOf('?');
        String rawPath = q >= 0 ? target.substring(0, q) : target;
        req.rawQuery = q >= 0 ? target.substring(q + 1) : "";
        for (String seg : rawPath.split("/")) {
            if (!seg.isEmpty()) {
                // The action segment may carry an encoded "/" ("track%2F5%2Flink"): split it too.
                for (String piece : decode(seg).split("/")) {
                    if (!piece.isEmpty()) {
                        req.segments.add(piece);
                    }
                }
            }
        }
        parseForm(req.rawQuery, req.query);
        String ct = req.header("content-type");
        if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(req.body, StandardCharsets.UTF_8), req.form);
        }
        return req;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, n));
            if (r < 0) {
                break;
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void parseForm(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = decode(i >= 0 ? pair.substring(0, i) : pair);
            String v = i >= 0 ? decode(pair.substring(i + 1)) : "";
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** One parsed request. Header names are lower-cased. */
    static final class Req {
        String method;
        final List<String> segments = new ArrayList<>();
        String rawQuery;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final Map<String, List<String>> form = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name);
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String f(String name) {
            List<String> v = form.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> fAll(String name) {
            List<String> v = form.get(name);
            return v == null ? new ArrayList<>() : v;
        }

        String bearer() {
            String a = header("authorization");
            if (a != null && a.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return a.substring(7).trim();
            }
            return q("access_token");
        }
    }

    /** One answer. */
    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Resp json(int status, Object value) {
            return new Resp(status, "application/json; charset=utf-8", Store.toJson(value));
        }
    }
}
