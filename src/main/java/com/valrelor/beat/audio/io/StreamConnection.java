/*
 * Opens a raw HTTP/1.0 GET over a plain or TLS socket for a stream URI, follows 301–303 redirects,
 * and wraps the connected socket and its streams in a StreamConnection whose input is positioned
 * just past the response headers. create builds the request by hand, adding quality, Range and
 * authorization headers, then parseHeaders reads the status line and headers byte by byte. Sockets
 * to the session host can come from a shared pool that a background Pooler thread refills:
 * getConnectedSocket takes from the list under pooledSocketLock and wakes the Pooler through
 * poolLock. startPooling must have run before create, since getConnectedSocket reads sessionConfig
 * on every non-pool connect.
 */
package com.valrelor.beat.audio.io;

import org.apache.commons.io.IOUtils;

import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.api.services.session.SessionConfiguration;
import com.valrelor.beat.audio.IDecodeExecutor;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.net.Request;
import com.valrelor.beat.net.SSLContextHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.DebugUtil;
import com.valrelor.beat.utils.L;
import com.valrelor.beat.utils.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class StreamConnection implements Closeable {
    public boolean preview;
    String quality;
    Socket sock;
    InputStream in;
    OutputStream out;
    IDecodeExecutor parent;
    private boolean nextExists = false;
    private final Object nextLock = new Object();
    /**
     * Stays -1024 when the response carried no Content-Length; otherwise holds the parsed header
     * value.
     */
    long contentLength;
    /**
     * Byte offset the body really starts at: the requested offset when the server answered 206,
     * otherwise 0.
     */
    int startOffset;
    private String contentType;
    /**
     * One factory is shared by every TLS connect, pooled or not.
     */
    private static SSLSocketFactory socketFactory = SSLContextHelper.createSSLSocketFactory();
    private StreamConnection(Socket sock, InputStream in, OutputStream out) {
        this.sock = sock;
        this.in = in;
        this.out = out;
        this.contentLength = -1024;
        this.preview = false;
    }

    /**
     * Stream failures are swallowed and socket close errors ignored, so calling it on a half-built
     * or already failed connection does not throw.
     */
    public void close() {
        IOUtils.closeQuietly(in, out);
        try {
            sock.close();
        } catch (IOException e) {
        }
    }

    /**
     * True only when the response Content-Type contains audio/mp4; create uses it to label quality
     * as aac, otherwise mp3_192.
     */
    public boolean isAdvancedAudioCodingWithHighEfficiency() {
        return contentType != null && contentType.contains("audio/mp4");
    }

    /**
     * Delegates with offset 0, no quality override and the parent's own URI.
     */
    public static StreamConnection create(IDecodeExecutor parent, int bytes) throws IOException {
        return create(parent, 0, null, null);
    }

    /**
     * Returns a connection whose in starts at the body, or null when a failure other than
     * StopPlayException was caught inside the loop; StopPlayException is rethrown after its socket
     * is closed. Location is replaced on each redirect, and only a redirect with a Location header
     * goes round the loop again.
     */
    public static StreamConnection create(IDecodeExecutor parent, int startOffset, String forceQualityString, String uri) throws IOException {
        StreamConnection con = null;
        String Location = null;
        if (uri == null)
            Location = parent.getUri();
        else
            Location = uri;
        String contentType = null;
        Map<String, String> responseHeaders = null;
        // Boxed so null means not yet seen: the first response carrying a Content-Type decides
        // preview, and later redirect hops do not change it.
        Boolean preview = null;

        while (true) {
            URL url = null;
            String host = null;
            int port;
            String proto;
            Socket sock = null;
            InputStream in = null;
            OutputStream out = null;

            url = new URL(Location);
            host = url.getHost();
            if (url.getPort() == -1) {
                port = url.getDefaultPort();
            } else {
                port = url.getPort();
            }
            proto = url.getProtocol();

            try {
                DebugUtil.stopWatch("Connecting " + Location);
                sock = getConnectedSocket(host, port, proto.equalsIgnoreCase("https"), false);
                // Gives the parent a chance to abort after the connect and before the request is
                // written.
                parent.checkStopRequested();
                DebugUtil.stopWatch("Connected");
                StringBuilder sb = new StringBuilder();
                // GET
                sb.append("GET ").append(url.getPath());
                if (!TextUtils.isEmpty(url.getQuery()))
                    sb.append('?').append(url.getQuery());
                sb.append(" HTTP/1.0\r\n");
                sb.append("Host: ").append(host).append("\r\n");
                sb.append("User-Agent: BeatMediaPlayer/1.0\r\n");
                Request.appendDefaultHeaders(sb);
                sb.append("Accept: */*\r\n");
                sb.append("Connection: close\r\n");

                // True when high-quality streaming is switched off for the current network type:
                // on mobile data with isStreamingHQData false a radio stream asks for aac, while
                // on Wi-Fi with isStreamingHQWifi true it asks for mp3_192.
                boolean advancedAudioCodingWithHighEfficiency = (!NetworkUtil.isWiFi() && !BeatPreference.isStreamingHQData()) || (NetworkUtil.isWiFi() && !BeatPreference.isStreamingHQWifi());

                // Quality MP3 vs AAC
                if (Location.contains("/radio/stream/") && forceQualityString == null) {
                    String quality = advancedAudioCodingWithHighEfficiency ? "aac" : "mp3_192";
                    sb.append("X-BEAT-QUALITY: ").append(quality).append("\r\n");
                } else if (forceQualityString != null) {
                    sb.append("X-BEAT-QUALITY: ").append(forceQualityString).append("\r\n");

                }

                // For example, startOffset 4096 sends "Range: bytes=4096-", asking for everything
                // from that byte onward.
                if (startOffset > 0) {
                    sb.append("Range: bytes=").append(startOffset).append("-\r\n");
                }

                boolean isAuthorizationAdded = false;
                // A caller-supplied Authorization header is forwarded only when requesting the
                // original URI; after a redirect to a different Location it is skipped.
                boolean isOrigin = parent.getUri().equals(Location);
                for (String key : parent.getHeaders().keySet()) {
                    if (key.equals("Authorization")) {
                        if (!isOrigin)
                            continue;
                        isAuthorizationAdded = true;
                    }
                    String value = parent.getHeaders().get(key);
                    sb.append(key).append(": ").append(value).append("\r\n");
                }

                final NetworkSession session = SessionBuilder.defaultBuilder().with(BeatApp.getInstance());
                // The session bearer token is the fallback: it is added only when no Authorization
                // was forwarded and the URL host equals the session hostname with any :port suffix
                // removed.
                if (!isAuthorizationAdded && session.token != null) {
                    NetworkSession.Config config = session.config;
                    int idx = config.hostname.indexOf(':');
                    String headerHost = (idx != -1) ? config.hostname.substring(0, idx) : config.hostname;
                    if (headerHost.equals(url.getHost())) {
                        sb.append("Authorization: Bearer ").append(session.token).append("\r\n");
                    }
                }

                // end header
                sb.append("\r\n");

                out = sock.getOutputStream();
                // Header text is encoded as ASCII, so any non-ASCII character in the path or a
                // header value is replaced by '?'.
                out.write(sb.toString().getBytes("ascii"));

                // parse headers
                in = sock.getInputStream();
                responseHeaders = new HashMap<String, String>();
                // Stops at the blank line that ends the headers, leaving in at the first body
                // byte; a status of 400 or above raises StopPlayException once a header line is
                // read.
                int res = parseHeaders(in, responseHeaders);

                for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                    StringBuffer sbE = new StringBuffer();
                    sbE.append(entry.getKey()).append(": ").append(entry.getValue());
                }

                String ContentType = responseHeaders.get("Content-Type");
                if (ContentType != null) {
                    contentType = ContentType;
                    if (preview == null)
                        preview = ContentType.contains("preview=true");
                }
                // An unparsable Content-Length throws NumberFormatException, which the generic
                // catch turns into a null result.
                long contentLength = -1024;
                String cntLengthStr = responseHeaders.get("Content-Length");
                if (cntLengthStr != null) {
                    contentLength = Long.parseLong(cntLengthStr);
                }
                // Only 301, 302 and 303 are followed; any other status, such as 307, is treated as
                // the final response.
                boolean redirect = (res >= 301 && res <= 303); // 301: 영구이동, 302: 임시이동, 303: 기타

                // A redirect status without a Location header falls through and is wrapped like
                // any other final response.
                if (redirect && responseHeaders.containsKey("Location")) {
                    // Each hop opens a new socket, possibly from the pool when the new host is the
                    // session host, so the old one is closed first.
                    IOUtils.closeQuietly(in, out);
                    if (sock != null)
                        sock.close();
                    Location = responseHeaders.get("Location");
                    StringBuffer sbL = new StringBuffer();
                    sbL.append("redirect(").append(res).append(") ").append(Location);
                    continue;
                }

                // A server that ignores Range answers 200 with the whole body, so the recorded
                // offset drops to 0 and the stream is known to start at the beginning.
                if (res != 206) {
                    startOffset = 0; // Range 미지원?
                }

                con = new StreamConnection(sock, in, out);
                con.parent = parent;
                con.startOffset = startOffset;
                con.contentType = contentType;
                // Quality follows what the server actually sent, judged from Content-Type, not
                // what was requested.
                con.quality = con.isAdvancedAudioCodingWithHighEfficiency() ? "aac" : "mp3_192";
                if (preview != null) {
                    con.preview = preview;
                }
                con.contentLength = contentLength;

            } catch (StopPlayException e) {
                IOUtils.closeQuietly(in, out);
                if (sock != null)
                    sock.close();

                // Beta builds log the failure and report its code, status, final Location and
                // every response header as one ampersand-joined string before the exception
                // propagates.
                if (BeatApp.isBetaBuild()) {
                    Log.e("beat.player.stream", "error on beat stream server: " + e.errorCode + " / " + e.detail);

                    StringBuilder sb = new StringBuilder();
                    sb.append("errorCode=").append(e.errorCode).append("&detail=").append(e.detail).append("&");
                    if (Location != null)
                        sb.append("localUri=").append(Location).append("&");
                    if (responseHeaders != null) {
                       for (String k : responseHeaders.keySet()) sb.append(k).append("=").append(responseHeaders.get(k)).append("&");
                    }

                    BeatUtil.reportError("beat.player.streamConnection", sb.toString());
                }
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                IOUtils.closeQuietly(in, out);
                if (sock != null)
                    sock.close();
            }
            break;
        }

        return con;
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed from the body. The first
     * colon-free line while res is still 0 is the status line, with the code between the first and
     * second space: "HTTP/1.1 206 Partial Content" gives 206. End of stream before the blank line
     * throws SocketException, and a repeated header name keeps its last value.
     */
    private static int parseHeaders(InputStream in, Map<String, String> out) throws IOException {
        int res = 0, c, length = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        while (true) {
            c = in.read();
            if (c == -1) {
                throw new SocketException("Connection closed before parsing headers");
            }
            if (c == '\n') {
                // trim removes the trailing CR and the LF carried over from the previous line.
                String line = baos.toString("UTF-8").trim();
                if (line.length() == 0) {
                    // end of headers
                    break;
                }
                int i = line.indexOf(':');
                if (i == -1 && res == 0) {
                    // HTTP/1.x 200
                    i = line.indexOf(' ');
                    if (i == -1) {
                        throw new ProtocolException("Invalid status line");
                    }
                    // With no second space, as in "HTTP/1.0 200", the code runs to the end of the
                    // line.
                    int j = line.indexOf(' ', i + 1);
                    if (j == -1) {
                        j = line.length();
                    }
                    line.substring(0, i);
                    try {
                        res = Integer.parseInt(line.substring(i + 1, j));
                    } catch (NumberFormatException nfe) {
                        throw new ProtocolException("Invalid status code: " + line.substring(i + 1, j));
                    }
                    DebugUtil.stopWatch("Response got " + "[" + res + "]");
                    length = 0;
                    baos.reset();
                    continue;
                }
                String k = line.substring(0, i).trim();
                String v = line.substring(i + 1).trim();
                if (k.equals("X-Cache") || k.equals("Age") || k.equals("Location") || k.equals("Content-Range")) {
                    L.b(k + ": " + v);
                }

                out.put(k, v);

                // Runs for each header line once the status is known, so an error response is
                // rejected at its first header; errorCode is always 400 and detail holds the real
                // status.
                if (res >= 400)
                    throw new StopPlayException().setErrorCode(400, res);
                length = 0;
                baos.reset();
            }
            // the line feed of a header line stays at the start of the next line's buffer
            baos.write(c);
            // length is reset on every line, so the 1024-byte limit applies to each line, not to
            // the whole header block.
            if (++length > 1024) {
                throw new ProtocolException("Too long http header. > 1024");
            }
        }
        return res;
    }

    private static Pooler pooler;

    private static SessionConfiguration sessionConfig;

    private static final Object poolLock = new Object();
    private static final Object pooledSocketLock = new Object();
    /**
     * Additions and removals hold pooledSocketLock, so the empty check and remove(0) happen
     * together.
     */
    private static List<PooledSocket> pooledSockets = new Vector<PooledSocket>();

    /**
     * Starts the refill thread that keeps a spare socket to the session host; a second call starts
     * another thread over the same list.
     */
    public static void startPooling(SessionConfiguration conf) {
        sessionConfig = conf;
        pooler = new Pooler();
        pooler.start();
    }

    static final class Pooler extends Thread {
        public Pooler() {
            super();
            this.setName("Stream connection pool");
        }

        @Override
        public void run() {
            int port;
            // The port comes from hostName after ':' when present, otherwise 443 with SSL or 80
            // without; "host:8080" gives 8080.
            String host = sessionConfig.getHost();
            int portIdx = sessionConfig.hostName.indexOf(':');
            if (portIdx == -1) {
                if (sessionConfig.enableSsl) {
                    port = 443;
                } else {
                    port = 80;
                }
            } else {
                port = Integer.parseInt(sessionConfig.hostName.substring(portIdx + 1));
            }
            boolean isHTTPS = sessionConfig.enableSsl;

            while (true) {
                // The inner loop runs only when the pool is empty: a size of 0 gives one iteration
                // and any positive size gives none, so each wake adds at most one socket.
                int spare = pooledSockets.size();
                for (int i = spare; i <= 0; i++) {
                    try {
                        // createOnly set to true bypasses the pool, so the Pooler never takes its
                        // own sockets back.
                        Socket sock = getConnectedSocket(host, port, isHTTPS, true);
                        L.b("Created pooled socket: " + sock);
                        synchronized (pooledSocketLock) {
                            pooledSockets.add(new PooledSocket(sock));
                        }
                    } catch (UnknownHostException e) {
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                synchronized (poolLock) {
                    try {
                        // Sleeps until a taker or purge calls notify; an interrupt just starts
                        // another refill round.
                        poolLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * With all set to true, every pooled socket is closed and dropped; otherwise only closed
         * sockets or those older than 30 seconds are removed. The Pooler is woken either way so it
         * can refill.
         */
        public static void purge(boolean all) {
            synchronized (pooledSocketLock) {
                for (Iterator<PooledSocket> iterator = pooledSockets.iterator(); iterator.hasNext();) {
                    StreamConnection.PooledSocket ps = iterator.next();
                    if (all || !ps.isHealthy()) {
                        try {
                            ps.socket.close();
                        } catch (IOException e) {
                        }
                        iterator.remove();
                    }
                }
            }

            synchronized (poolLock) {
                // wake pooler
                poolLock.notify();
            }
        }
    }

    public static void cleanPool(boolean all) {
        Pooler.purge(all);
    }

    public static void cleanPool() {
        Pooler.purge(false);
    }

    /**
     * For the session host, the oldest pooled socket is tried first: a healthy one is returned
     * already connected and, for TLS, already handshaken, while an unhealthy one is closed and a
     * fresh socket opened instead. Either way the Pooler is woken to replace what was taken.
     */
    private static Socket getConnectedSocket(String host, int port, boolean isHTTPS, boolean createOnly) throws IOException {
        Socket sock;
        if (!createOnly) {
            if (sessionConfig.getHost().equals(host)) {
                if (pooledSockets.size() > 0) {
                    PooledSocket ps;
                    synchronized (pooledSocketLock) {
                        ps = pooledSockets.isEmpty() ? null : pooledSockets.remove(0);
                    }
                    if (ps != null && ps.isHealthy()) {
                        synchronized (poolLock) {
                            // wake pooler
                            poolLock.notify();
                        }
                        return ps.socket;
                    }
                    if (ps != null) {
                        try {
                            ps.socket.close();
                        } catch (IOException e) {
                        }
                    }
                }
                synchronized (poolLock) {
                    // wake pooler
                    poolLock.notify();
                }
            }
        }

        if (!isHTTPS) {
            sock = new Socket();
        } else {
            sock = socketFactory.createSocket();
        }
        sock.setKeepAlive(true);
        sock.setTcpNoDelay(true);
        // The connect times out after 15 seconds and each later read after 60 seconds, raising
        // SocketTimeoutException.
        sock.connect(new InetSocketAddress(host, port), 15000);
        sock.setSoTimeout(60000);
        if (sock instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) sock;
            ssl.startHandshake();
            // An SSLSocket does not check the hostname on its own, so the session is checked
            // against the platform's default verifier and the socket is closed on a mismatch.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Hostname not verified: " + host);
            }
        }
        return sock;
    }

    static final class PooledSocket {
        final Socket socket;
        private long created;

        PooledSocket(Socket s) {
            super();
            this.socket = s;
            this.created = System.currentTimeMillis();
        }

        /**
         * Healthy means not closed and at most 30 seconds old: a socket created at t ms passes
         * until t+30000 ms inclusive.
         */
        public boolean isHealthy() {
            if (socket.isClosed()) {
                return false;
            }
            long now = System.currentTimeMillis();
            return created + 30 * 1000 >= now;
        }

        @Override
        public String toString() {
            return "PooledSocket{" + "socket=" + socket + ", created=" + created + ", isHealthy=" + isHealthy() + '}';
        }
    }
}
