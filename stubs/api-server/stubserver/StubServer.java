// Stand-in for the city guide's API server (in the app: https://app.example/api/1_0 with
// /tour/all, /sight/single, /sight/bbox, /view_taxonomy.json and the media files the JSON links
// to, all behind HTTP Basic auth) and for the Google Directions web service
// (/maps/api/directions/json). Plain JDK 17, no dependencies, bound to 127.0.0.1.
// Every answer is computed from the request and the JSON files of the data folder (system
// property stub.data, default stubs/api-server/data, relative to the working directory).
// Start from the repository root: java stubs/api-server/stubserver/StubServer.java [port]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    /** The credentials the app sends (literally these placeholder strings). */
    public static final String USER = "<username>", PASSWORD = "<password>";
    public static final String DATA_PROPERTY = "stub.data", DEFAULT_DATA = "stubs/api-server/data";
    public static final String API = "/api/1_0", MEDIA = "/media/", DIRECTIONS = "/maps/api/directions/json";
    /** Travel speeds in metres per second for the directions modes. */
    private static final Map<String, Double> SPEEDS = Map.of("walking", 1.4, "bicycling", 4.2, "driving", 8.3);
    private static volatile boolean verbose;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path mediaDir;
    private final List<Map<String, Object>> tours = new ArrayList<>();
    private final Map<Long, Map<String, Object>> sights = new LinkedHashMap<>();
    private final List<Map<String, Object>> terms = new ArrayList<>();

    /** Starts a server on the given port (0 = any free port) with the data folder from {@code stub.data}. */
    public static StubServer start(int port) {
        return start(port, Path.of(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)));
    }

    public static StubServer start(int port, Path dataDir) {
        try {
            return new StubServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port, Path dataDir) throws IOException {
        mediaDir = dataDir.resolve("media").toAbsolutePath().normalize();
        loadData(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + API; }

    public String directionsUrl() { return "http://127.0.0.1:" + port() + DIRECTIONS; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("API base URL:   " + s.baseUrl());
        System.out.println("Directions URL: " + s.directionsUrl());
        System.out.println("Credentials:    " + USER + " / " + PASSWORD + "   (Ctrl-C stops)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data

    @SuppressWarnings("unchecked")
    private void loadData(Path dir) throws IOException {
        Path sightsFile = dir.resolve("sights.json");
        if (Files.exists(sightsFile)) {
            for (Object s : (List<Object>) read(sightsFile)) addSight((Map<String, Object>) s);
        }
        for (Object o : (List<Object>) read(dir.resolve("tours.json"))) {
            Map<String, Object> tour = (Map<String, Object>) o;
            // A tour lists its sights by id, or inline as full objects; both are kept as ids here.
            List<Object> ids = new ArrayList<>();
            for (Object s : (List<Object>) tour.getOrDefault("sights", List.of())) {
                if (s instanceof Map) s = addSight((Map<String, Object>) s);
                long id = ((Number) s).longValue();
                if (!sights.containsKey(id)) throw new IllegalStateException("tour " + tour.get("id") + ": no sight " + id);
                ids.add(id);
            }
            tour.put("sights", ids);
            tours.add(tour);
        }
        for (Object t : (List<Object>) read(dir.resolve("taxonomy.json"))) terms.add((Map<String, Object>) t);
    }

    private long addSight(Map<String, Object> sight) {
        long id = ((Number) sight.get("id")).longValue();
        sights.put(id, sight);
        return id;
    }

    private static Object read(Path file) throws IOException {
        return Json.parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- HTTP

    /** An answer other than 200, with its status code. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 500;
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                throw new HttpError(405, "method not allowed");
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals(DIRECTIONS)) {
                code = sendJson(ex, 200, directions(query));
            } else if (path.startsWith(API + "/") || path.startsWith(MEDIA)) {
                if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub-api\"");
                    throw new HttpError(401, "unauthorized");
                }
                code = path.startsWith(MEDIA) ? sendMedia(ex, path.substring(MEDIA.length()))
                        : sendJson(ex, 200, absoluteMedia(api(path.substring(API.length()), query), origin(ex)));
            } else {
                throw new HttpError(404, "not found: " + path);
            }
        } catch (HttpError e) {
            code = sendJson(ex, e.code, Json.obj("error", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = sendJson(ex, 500, Json.obj("error", String.valueOf(e)));
        } finally {
            if (verbose) System.out.println(code + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
            ex.close();
        }
    }

    static boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(USER + ":" + PASSWORD);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String origin(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port() : host.trim());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int sendJson(HttpExchange ex, int code, Object body) throws IOException {
        return send(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
        return code;
    }

    // ---------------------------------------------------------------- API

    private Object api(String route, Map<String, String> q) {
        switch (route) {
            case "/tour/all": {
                boolean withSights = "true".equalsIgnoreCase(q.get("sights"));
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> tour : tours) {
                    Map<String, Object> t = new LinkedHashMap<>(tour);
                    if (withSights) {
                        List<Object> list = new ArrayList<>();
                        for (Object id : (List<?>) tour.get("sights")) list.add(sights.get((Long) id));
                        t.put("sights", list);
                    } else {
                        t.remove("sights");
                    }
                    out.add(t);
                }
                return out;
            }
            case "/sight/single": {
                String id = q.get("id");
                if (id == null || !id.trim().matches("\\d{1,18}")) throw new HttpError(400, "bad or missing id: " + id);
                Map<String, Object> sight = sights.get(Long.parseLong(id.trim()));
                if (sight == null) throw new HttpError(404, "no sight " + id);
                return sight;
            }
            case "/sight/bbox":
                return bbox(q.get("bounds"));
            case "/view_taxonomy.json": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> t : terms) {
                    out.add(Json.obj("Begriff-ID", String.valueOf(t.get("tid")),
                            "Vokabular-ID", String.valueOf(t.get("vid")), "name", t.get("name")));
                }
                return out;
            }
            default:
                throw new HttpError(404, "not found: " + API + route);
        }
    }

    /** bounds = westLng,southLat,eastLng,northLat; a west edge east of the east edge wraps round 180°. */
    private List<Object> bbox(String bounds) {
        double[] b = bounds == null ? null : numbers(bounds, 4);
        if (b == null || b[1] > b[3] || Math.abs(b[1]) > 90 || Math.abs(b[3]) > 90
                || Math.abs(b[0]) > 180 || Math.abs(b[2]) > 180) {
            throw new HttpError(400, "bounds must be westLng,southLat,eastLng,northLat: " + bounds);
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : sights.values()) {
            if (!(s.get("lat") instanceof Number) || !(s.get("lng") instanceof Number)) continue;
            double lat = ((Number) s.get("lat")).doubleValue(), lng = ((Number) s.get("lng")).doubleValue();
            boolean inLng = b[0] <= b[2] ? lng >= b[0] && lng <= b[2] : lng >= b[0] || lng <= b[2];
            if (lat >= b[1] && lat <= b[3] && inLng) out.add(s);
        }
        return out;
    }

    /** Parses exactly n comma-separated finite numbers, or returns null. */
    static double[] numbers(String text, int n) {
        String[] parts = text.split(",", -1);
        if (parts.length != n) return null;
        double[] v = new double[n];
        try {
            for (int i = 0; i < n; i++) {
                v[i] = Double.parseDouble(parts[i].trim());
                if (!Double.isFinite(v[i])) return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return v;
    }

    /** Deep copy in which every string starting with /media/ becomes an absolute URL on this host. */
    static Object absoluteMedia(Object v, String origin) {
        if (v instanceof String && ((String) v).startsWith(MEDIA)) return origin + v;
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put((String) k, absoluteMedia(x, origin)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) l.add(absoluteMedia(x, origin));
            return l;
        }
        return v;
    }

    // ---------------------------------------------------------------- media

    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"), Map.entry("webp", "image/webp"), Map.entry("mp3", "audio/mpeg"),
            Map.entry("wav", "audio/wav"), Map.entry("m4a", "audio/mp4"), Map.entry("mp4", "video/mp4"),
            Map.entry("kml", "application/vnd.google-earth.kml+xml"), Map.entry("json", "application/json"));
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");

    private int sendMedia(HttpExchange ex, String name) throws IOException {
        Path file;
        try {
            file = mediaDir.resolve(name).normalize();
        } catch (InvalidPathException e) {
            throw new HttpError(404, "no media file " + name);
        }
        if (name.isEmpty() || !file.startsWith(mediaDir) || !Files.isRegularFile(file)) {
            throw new HttpError(404, "no media file " + name);
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = TYPES.getOrDefault(ext, "application/octet-stream");
        byte[] body = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            return send(ex, 200, type, body);
        }
        // A single byte range, as media players ask for: "a-b", "a-" or the last "-n" bytes.
        long len = body.length, start, end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, len - Long.parseLong(m.group(2)));
            end = len - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
        }
        if (start >= len || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            return send(ex, 416, type, new byte[0]);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        return send(ex, 206, type, Arrays.copyOfRange(body, (int) start, (int) end + 1));
    }

    // ---------------------------------------------------------------- directions

    /** A route in the shape of Google's Directions answer: origin, an L-shaped corner, destination. */
    static Map<String, Object> directions(Map<String, String> q) {
        // Google's Directions service follows the road network and fills each leg's steps. Here a
        // route is only origin, one corner at the destination's latitude and the origin's
        // longitude, and destination. It has empty steps and a duration from one fixed speed per
        // mode.
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        Double speed = SPEEDS.get(q.getOrDefault("mode", "driving").toLowerCase(Locale.ROOT));
        // Google's service also takes addresses, place IDs and the transit mode, and it refuses
        // requests without an API key. This stub checks no key and answers INVALID_REQUEST to
        // anything but a lat,lng pair with walking, bicycling or driving.
        if (from == null || to == null || speed == null) {
            return Json.obj("status", "INVALID_REQUEST", "routes", List.of());
        }
        // North/south first, then east/west; points that coincide are left out.
        List<double[]> points = new ArrayList<>(List.of(from));
        for (double[] p : List.of(new double[] {to[0], from[1]}, to)) {
            double[] last = points.get(points.size() - 1);
            if (p[0] != last[0] || p[1] != last[1]) points.add(p);
        }
        double metres = 0, south = 90, north = -90, west = 180, east = -180;
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            if (i > 0) metres += haversine(points.get(i - 1), p);
            south = Math.min(south, p[0]);
            north = Math.max(north, p[0]);
            west = Math.min(west, p[1]);
            east = Math.max(east, p[1]);
        }
        long distance = Math.round(metres), duration = Math.round(metres / speed);
        Map<String, Object> leg = Json.obj(
                "distance", Json.obj("text", distance >= 1000 ? String.format(Locale.ROOT, "%.1f km", distance / 1000.0) : distance + " m", "value", distance),
                "duration", Json.obj("text", Math.max(1, Math.round(duration / 60.0)) + " mins", "value", duration),
                "start_location", Json.obj("lat", from[0], "lng", from[1]),
                "end_location", Json.obj("lat", to[0], "lng", to[1]),
                "steps", List.of());
        Map<String, Object> route = Json.obj(
                "bounds", Json.obj("northeast", Json.obj("lat", north, "lng", east), "southwest", Json.obj("lat", south, "lng", west)),
                "copyrights", "Stub route data",
                "legs", List.of(leg),
                "overview_polyline", Json.obj("points", encodePolyline(points)),
                "summary", "Stub route",
                "warnings", List.of());
        return Json.obj("status", "OK", "routes", List.of(route));
    }

    private static double[] latLng(String text) {
        double[] p = text == null ? null : numbers(text, 2);
        return p == null || Math.abs(p[0]) > 90 || Math.abs(p[1]) > 180 ? null : p;
    }

    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Google's encoded polyline format: deltas of coordinates in 1e-5 degrees, 5-bit chunks + 63. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        long s = v < 0 ? ~(v << 1) : v << 1;
        while (s >= 0x20) {
            out.append((char) ((0x20 | (s & 0x1f)) + 63));
            s >>= 5;
        }
        out.append((char) (s + 63));
    }

    // ---------------------------------------------------------------- JSON

    /** A small JSON reader and writer: objects as LinkedHashMap, arrays as ArrayList, integers as Long. */
    static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.error("trailing text");
            return v;
        }

        /** An ordered map from alternating keys and values. */
        static Map<String, Object> obj(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
            return m;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        ws();
                        String key = string();
                        expect(':');
                        m.put(key, value());
                    } while (eat(','));
                    expect('}');
                }
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (!eat(']')) {
                    do l.add(value()); while (eat(','));
                    expect(']');
                }
                return l;
            }
            if (c == '"') return string();
            for (Object[] lit : new Object[][] {{"true", true}, {"false", false}, {"null", null}}) {
                if (s.startsWith((String) lit[0], i)) {
                    i += ((String) lit[0]).length();
                    return lit[1];
                }
            }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw error("unexpected character '" + c + "'");
            i = m.end();
            return m.group(2) == null && m.group(3) == null ? (Object) Long.parseLong(m.group()) : (Object) Double.parseDouble(m.group());
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error("string expected");
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                if (e == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    int k = "\"\\/bfnrt".indexOf(e);
                    if (k < 0) throw error("bad escape \\" + e);
                    b.append("\"\\/\b\f\n\r\t".charAt(k));
                }
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw error("'" + c + "' expected");
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at offset " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof String) {
                quote((String) v, b);
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object x : (Collection<?>) v) {
                    b.append(sep);
                    write(x, b);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                b.append(Double.isFinite(d) ? String.valueOf(d) : "null");
            } else {
                b.append(v); // Long, Integer, Boolean, null
            }
        }

        private static void quote(String str, StringBuilder b) {
            b.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
