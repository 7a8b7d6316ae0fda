package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * THE BACKEND STAND-IN. Not the real backend: a small HTTP server on 127.0.0.1 that answers every
 * call of com.lanviza.network.client.NetworkClient from what it received and stored.
 *
 * <p>Command line: {@code java backend.BackendStub <port> [builds-file]}; a builds file has lines
 * {@code appToken appVersion [autoUpdateUrl]}, the builds whose distribution is enabled.
 * In-process: {@code BackendStub b = BackendStub.start(0); b.url(); ... b.stop();}
 *
 * <p>Paths (POST form or multipart fields unless said; replies are JSON, status 200 unless said):
 * <ul>
 * <li>POST /session, field "token" (app token): issues a session and answers
 *     {"sessionToken","sessionUrl","identifier","collector" (a URL: this stub's),"timestamp" (its
 *     clock, ms)} plus "update" (an object) when
 *     {@link #offerUpdate} was called for that app token. 400 without "token".</li>
 * <li>POST /events, fields sessionToken, version, events (a JSON batch).</li>
 * <li>POST /viewnode, fields sessionToken, version, viewNode (JSON).</li>
 * <li>POST /frame?sessionToken=..&amp;seq=..&amp;... raw JPEG body (image/jpeg; application/octet-stream
 *     when encrypted).</li>
 * <li>POST /screenshot, multipart: fields (sessionToken, seq, ...) and file "screenshot".</li>
 * <li>POST /feedback (form, or multipart with file "screenshot") and POST /session/feedback (the
 *     same with field sessionToken).</li>
 * <li>POST /crash, fields sessionToken, data (the report JSON); POST /crash/anonymous, the report's
 *     own fields.</li>
 * <li>GET /distribution?appToken=..&amp;appVersion=..: {"status":"OK","autoUpdateUrl":..} for a known
 *     build, {"status":"disabled"} otherwise.</li>
 * </ul>
 * Paths that carry a sessionToken answer 403 unless this stub issued that token. Unknown paths: 404.
 *
 * <p>Test API: {@link #start}, {@link #url}, {@link #stop}, {@link #addBuild}, {@link #offerUpdate},
 * {@link #issueSession} (a session without a request), {@link #requests(String)} (every request to a
 * path, in arrival order, answered or refused), {@link #await(String, int)} (waits up to 10 s for at
 * least n requests to a path).
 */
public class BackendStub {

    /** One request as it arrived, and the status the stub answered. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String contentType;
        /** Query parameters, form fields and multipart text fields together. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** Multipart files: field name to content. */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final byte[] body;
        public volatile int status;

        Request(String method, String path, String contentType, byte[] body) {
            this.method = method;
            this.path = path;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> builds = new HashMap<>();
    private final Map<String, Map<String, String>> updates = new HashMap<>();
    private int identifiers;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(Integer.parseInt(args[0]));
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] p = line.trim().split("\\s+");
                if (p.length >= 2) {
                    stub.addBuild(p[0], p[1], p.length > 2 ? p[2] : null);
                }
            }
        }
        System.out.println("Backend stand-in listening at " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the build known, so its distribution status is enabled, with this auto-update URL (may be null). */
    public synchronized void addBuild(String appToken, String appVersion, String autoUpdateUrl) {
        builds.put(appToken + " " + appVersion, autoUpdateUrl == null ? "" : autoUpdateUrl);
    }

    /** Sessions started later for this app token carry this object as "update" in their reply. */
    public synchronized void offerUpdate(String appToken, Map<String, String> offer) {
        updates.put(appToken, offer);
    }

    /** Issues a session token for the app token, as POST /session does. */
    public synchronized String issueSession(String appToken) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, appToken);
        return token;
    }

    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    public List<Request> await(String path, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<Request> found = requests(path);
        while (found.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            found = requests(path);
        }
        return found;
    }

    private void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), type, readAll(ex.getRequestBody()));
        parseForm(ex.getRequestURI().getRawQuery(), r.fields);
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.fields);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(r, type.substring(type.indexOf("boundary=") + 9));
        }
        String reply;
        synchronized (this) {
            reply = answer(r);
            requests.add(r);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(r.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(Request r) {
        r.status = 200;
        String sessionToken = r.fields.get("sessionToken");
        switch (r.path) {
            case "/session":
                String appToken = r.fields.get("token");
                if (appToken == null || appToken.isEmpty()) {
                    r.status = 400;
                    return "{\"error\":\"token missing\"}";
                }
                String token = issueSession(appToken);
                int identifier = ++identifiers;
                StringBuilder sb = new StringBuilder("{\"sessionToken\":\"").append(token)
                        .append("\",\"sessionUrl\":\"").append(url()).append("/sessions/").append(identifier)
                        .append("\",\"identifier\":\"").append(identifier)
                        .append("\",\"collector\":\"").append(url())
                        .append("\",\"timestamp\":").append(System.currentTimeMillis());
                Map<String, String> offer = updates.get(appToken);
                if (offer != null) {
                    sb.append(",\"update\":").append(toJson(offer));
                }
                return sb.append('}').toString();
            case "/events":
            case "/viewnode":
            case "/frame":
            case "/screenshot":
            case "/session/feedback":
            case "/crash":
                if (sessionToken == null || !sessions.containsKey(sessionToken)) {
                    r.status = 403;
                    return "{\"error\":\"unknown session\"}";
                }
                return "{\"status\":\"ok\"}";
            case "/feedback":
            case "/crash/anonymous":
                return "{\"status\":\"ok\"}";
            case "/distribution":
                String url = builds.get(r.fields.get("appToken") + " " + r.fields.get("appVersion"));
                if (url == null) {
                    return "{\"status\":\"disabled\"}";
                }
                Map<String, String> status = new LinkedHashMap<>();
                status.put("status", "OK");
                status.put("autoUpdateUrl", url);
                return toJson(status);
            default:
                r.status = 404;
                return "{\"error\":\"no such path\"}";
        }
    }

    private static String toJson(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':').append(e.getValue() == null ? "null" : quote(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits the body at the boundary; ISO-8859-1 keeps every byte of file parts as it was. */
    private static void parseMultipart(Request r, String boundary) {
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) {
                r.files.put(name, bytes);
            } else {
                r.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 4;
        return head.substring(start, head.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
