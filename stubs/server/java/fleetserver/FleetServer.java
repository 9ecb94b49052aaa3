// Replacement of the fleet service for tests and the start: an HTTPS server answering the methods of docs/server-api.md from data.json.
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The fleet service of the app, answering from a data file (system property fleet.data, else
 * stubs/server/data.json) over HTTPS on 127.0.0.1 with stubs/server/server.p12 (or fleet.keystore).
 * Every reply is one line of JSON as the app's parsers read it; refusals are a non-200 status with
 * {"error":...}, except where the app reads a refusal inside a 200 reply (GetEquipmentPosition
 * {"d":null}, LockEquipment {"d":"0"}, LoginV2 Status ERROR). Reports are recorded in outbox(),
 * LockEquipment commands in commands(); both are live thread-safe lists (a test may clear them).
 */
public class FleetServer {

    /** Android's Patterns.EMAIL_ADDRESS, so every address the app lets through is taken. */
    private static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@"
            + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /** Minimum times as the report screens build them: h:m:s, each part up to two digits, maybe empty. */
    private static final Pattern HMS = Pattern.compile("\\d{0,2}:\\d{0,2}:\\d{0,2}");
    private static final Set<String> AREA_KEYS = Set.of("groupAreaId", "areaId", "groupReport", "timeMin", "onlyEntrys", "showTimeOffArea");

    private final JSONObject data;
    private final HttpsServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> locked = new ConcurrentHashMap<>();
    private final List<Map<String, String>> outbox = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> commands = new CopyOnWriteArrayList<>();

    /** A reply: HTTP status, content type and body. */
    private static final class Reply {
        final int status; final String type; final String body;
        Reply(int status, String type, String body) { this.status = status; this.type = type; this.body = body; }
    }

    /** Thrown to answer at once with a refusal. */
    private static final class Refused extends RuntimeException {
        final Reply reply;
        Refused(Reply reply) { super(reply.body, null, false, false); this.reply = reply; }
    }

    private FleetServer(JSONObject data, int port) throws Exception {
        this.data = data;
        for (JSONObject e : list("equipments")) locked.put(e.getString("id"), e.getBoolean("locked"));
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "fleet-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        baseUrl = "https://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one). Its threads are daemons. */
    public static FleetServer start(int port) {
        try {
            String file = System.getProperty("fleet.data", "stubs/server/data.json");
            FleetServer server = new FleetServer(new JSONObject(Files.readString(Paths.get(file), StandardCharsets.UTF_8)), port);
            // The dispatcher thread takes the daemon state of the thread that starts it.
            Thread starter = new Thread(server.http::start, "fleet-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("fleet server did not start: " + e, e);
        }
    }

    public String baseUrl() { return baseUrl; }

    public List<Map<String, String>> outbox() { return outbox; }

    public List<Map<String, String>> commands() { return commands; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs alone on port 8443 (or args[0]) until Ctrl-C. */
    public static void main(String[] args) throws InterruptedException {
        FleetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { server.stop(); stopped.countDown(); }));
        System.out.println("Fleet server at " + server.baseUrl() + " (Ctrl-C stops it)");
        stopped.await();
    }

    /**
     * The JDK's own TLS (SunJSSE), robust to Robolectric's Conscrypt. The JDK's TLS classes set
     * themselves up once, on the first engine, through the first provider, and with Conscrypt first
     * that fails for good: the first engine is made here with Conscrypt taken out of the list and put
     * back after. Each key exchange later goes through the first provider too, and Conscrypt's
     * refuses the JDK's X25519 keys: so the key exchange keeps to NIST curves (jdk.tls.namedGroups,
     * unless set). Both take effect when this is the JVM's first TLS use, as at a test run's start.
     */
    private static SSLContext sslContext() throws Exception {
        if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
        Provider[] providers = Security.getProviders();
        List<Integer> removed = new ArrayList<>();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().toLowerCase(Locale.ROOT).contains("conscrypt")) {
                Security.removeProvider(providers[i].getName());
                removed.add(i);
            }
        }
        try {
            char[] password = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("fleet.keystore", "stubs/server/server.p12")))) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keys.getKeyManagers(), null, null);
            context.createSSLEngine().getSupportedCipherSuites();
            return context;
        } finally {
            for (int i : removed) Security.insertProviderAt(providers[i], i + 1);
        }
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String[] segments = exchange.getRequestURI().getPath().split("/");
            String method = segments.length == 0 ? "" : segments[segments.length - 1];
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                reply = dispatch(method, exchange.getRequestMethod(), body, exchange.getRequestURI().getQuery());
            } catch (Refused r) {
                reply = r.reply;
            }
        } catch (JSONException | RuntimeException e) {
            reply = error(500, "server error: " + e);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply dispatch(String method, String verb, byte[] body, String query) throws JSONException {
        switch (method) {
            case "LoginV2": return login(request(verb, body));
            case "GetTrackableEquipments": return d(trackableEquipments(user(request(verb, body))));
            case "GetTrackableEquipmentsGroups": return d(groupList(user(request(verb, body))));
            case "GetEquipmentsPosition": return d(positions(user(request(verb, body))));
            case "GetEquipmentPosition": return position(request(verb, body));
            case "GetLocationByProximity": return d(nearby(request(verb, body)));
            case "GetEquipmentRoute": return route(request(verb, body));
            case "LockEquipment": return lock(request(verb, body));
            case "GetEquipmentsWithGroups": {
                JSONObject user = listUser(request(verb, body));
                return d(withGroups(equipmentGroups(user), equipmentsOf(user)));
            }
            case "GetDriversWithGroups": listUser(request(verb, body)); return d(withGroups(list("driverGroups"), list("drivers")));
            case "GetAreasWithGroups": listUser(request(verb, body)); return d(withGroups(list("areaGroups"), list("areas")));
            case "GetPoisWithGroups": listUser(request(verb, body)); return d(withGroups(list("poiGroups"), list("pois")));
            case "GetRelatorioDiario":
            case "GetRelatorioResumoActividade":
            case "GetRelatorioImobilizacoes":
            case "GetRelatorioUsoNaoAutorizado":
            case "GetRelatorioPassagemMarcos": return report(method, request(verb, body));
            case "ipadv2.php": return feed(verb, query);
            default: return error(404, "no such method: " + method);
        }
    }

    /** The fields of a request: every method but the feed is a POST of one JSON object. */
    private static JSONObject request(String verb, byte[] body) {
        if (!"POST".equals(verb)) throw new Refused(error(405, "POST only"));
        try {
            return new JSONObject(decode(body));
        } catch (JSONException e) {
            throw new Refused(error(400, "body is not a JSON object"));
        }
    }

    /** UTF-8, else ISO-8859-1 (the app's writeBytes sends Latin-1 for non-ASCII). */
    private static String decode(byte[] body) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", value.toString());
    }

    private static Reply d(Object value) {
        return json(200, one("d", value));
    }

    private static Reply error(int status, String message) {
        return json(status, one("error", message));
    }

    private static JSONObject one(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Refused bad(String message) { return new Refused(error(400, message)); }

    // ---------------------------------------------------------------- data access

    private List<JSONObject> list(String key) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) result.add(array.optJSONObject(i));
        return result;
    }

    private static List<String> strings(JSONObject o, String key) {
        List<String> result = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) result.add(array.optString(i));
        return result;
    }

    /** The equipment groups a user sees: the user's equipmentGroups, or all (user null: the company). */
    private List<JSONObject> equipmentGroups(JSONObject user) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject g : list("equipmentGroups")) {
            if (user == null || !user.has("equipmentGroups") || strings(user, "equipmentGroups").contains(g.getString("id"))) result.add(g);
        }
        return result;
    }

    /** The equipments a user sees: those in one of the user's groups (user null: the company's). */
    private List<JSONObject> equipmentsOf(JSONObject user) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        Set<String> groups = ids(equipmentGroups(user));
        for (JSONObject e : list("equipments")) {
            boolean seen = user == null || !user.has("equipmentGroups");
            for (String g : strings(e, "groups")) seen |= groups.contains(g.toLowerCase(Locale.ROOT));
            if (seen) result.add(e);
        }
        return result;
    }

    private JSONObject equipment(JSONObject user, String id) throws JSONException {
        for (JSONObject e : equipmentsOf(user)) if (e.getString("id").equalsIgnoreCase(id)) return e;
        return null;
    }

    private static Set<String> ids(List<JSONObject> items) throws JSONException {
        Set<String> result = new HashSet<>();
        for (JSONObject item : items) result.add(item.getString("id").toLowerCase(Locale.ROOT));
        return result;
    }

    private static JSONObject latestFix(JSONObject equipment) throws JSONException {
        JSONObject latest = null;
        JSONArray fixes = equipment.optJSONArray("positions");
        for (int i = 0; fixes != null && i < fixes.length(); i++) {
            JSONObject fix = fixes.getJSONObject(i);
            if (latest == null || fix.getLong("id") > latest.getLong("id")) latest = fix;
        }
        return latest;
    }

    private String absolute(String url) {
        return url == null || url.isEmpty() ? "" : url.startsWith("/") ? baseUrl + url : url;
    }

    // ---------------------------------------------------------------- requests and checks

    /** The user of the request's token; refuses (401) a missing or unknown one. */
    private JSONObject user(JSONObject request) {
        Object token = request.opt("token");
        JSONObject user = token instanceof String ? tokens.get(token) : null;
        if (user == null) throw new Refused(error(401, "invalid or missing token"));
        return user;
    }

    /** For the list and report calls the legacy screens send without a token: null (the company) then. */
    private JSONObject listUser(JSONObject request) {
        return request.has("token") ? user(request) : null;
    }

    private static String text(JSONObject request, String key) {
        Object value = request.opt(key);
        if (value == null || value == JSONObject.NULL) throw bad("missing " + key);
        if (value instanceof JSONObject || value instanceof JSONArray) throw bad(key + " must be a text");
        return value.toString();
    }

    private static double number(JSONObject request, String key) {
        Object value = request.opt(key);
        try {
            double n = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text(request, key));
            if (Double.isNaN(n) || Double.isInfinite(n)) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            throw bad(key + " must be a number");
        }
    }

    private static boolean bool(JSONObject request, String key) {
        String value = text(request, key);
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        throw bad(key + " must be true or false");
    }

    private static LocalDate day(JSONObject request, String key) {
        try {
            return LocalDate.parse(text(request, key));
        } catch (DateTimeParseException e) {
            throw bad(key + " must be a day yyyy-MM-dd");
        }
    }

    private static void period(JSONObject request) {
        if (day(request, "dayFrom").isAfter(day(request, "dayTo"))) throw bad("dayFrom is after dayTo");
    }

    /** A report flag: the text TRUE or FALSE. */
    private static void flag(JSONObject request, String key) {
        String value = text(request, key);
        if (!value.equalsIgnoreCase("TRUE") && !value.equalsIgnoreCase("FALSE")) throw bad(key + " must be TRUE or FALSE");
    }

    private static void time(JSONObject request, String key) {
        if (!HMS.matcher(text(request, key)).matches()) throw bad(key + " must be h:m:s");
    }

    /** A filter id: absent, "", "all" or "0" mean no filter; anything else must be one of known. */
    private static void filter(JSONObject request, String key, Set<String> known, boolean required) {
        if (!request.has(key) && !required) return;
        String value = text(request, key).trim();
        if (value.isEmpty() || value.equalsIgnoreCase("all") || value.equals("0")) return;
        if (!known.contains(value.toLowerCase(Locale.ROOT))) throw bad("unknown " + key + ": " + value);
    }

    // ---------------------------------------------------------------- methods

    private Reply login(JSONObject request) throws JSONException {
        String username = text(request, "username");
        String password = text(request, "password");
        JSONObject inner = new JSONObject();
        JSONObject user = null;
        for (JSONObject u : list("users")) if (u.getString("username").equalsIgnoreCase(username.trim())) user = u;
        if (user == null || !user.getString("password").equals(password)) {
            inner.put("Status", "ERROR");
            inner.put("ErrorType", "LOGIN_FAILED");
            inner.put("ErrorMessage", "Invalid username or password");
        } else if (user.optBoolean("licenceLocked")) {
            inner.put("Status", "ERROR");
            inner.put("ErrorType", "LICENCE_LOCKED");
            inner.put("ErrorMessage", user.optString("licenceMessage", "Licence locked"));
        } else {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) token.append(String.format("%02x", b));
            tokens.put(token.toString(), user);
            JSONObject message = new JSONObject();
            message.put("authToken", token.toString());
            message.put("permissions", new JSONArray(strings(user, "permissions")));
            JSONObject notification = user.optJSONObject("notification");
            if (notification != null) message.put("notifications", new JSONArray().put(notification));
            message.put("agente", user.optString("agente", data.getJSONObject("company").optString("agente", "")));
            message.put("refreshTime", Math.max(1, user.optInt("refreshTime", 60)));
            inner.put("Status", "OK");
            inner.put("Message", message);
        }
        // The parser takes "d" and "Message" as objects or as JSON texts holding them; objects here.
        return d(inner);
    }

    private JSONArray trackableEquipments(JSONObject user) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject e : equipmentsOf(user)) {
            JSONObject o = new JSONObject();
            for (String key : new String[]{"id", "name"}) o.put(key, e.getString(key));
            o.put("imageUrl", absolute(e.optString("image", "")));
            for (String key : new String[]{"brand", "model", "gsm", "lockSMS", "unlockSMS"}) o.put(key, e.getString(key));
            o.put("locked", locked.get(e.getString("id")));
            o.put("lockEnabled", e.getBoolean("lockEnabled"));
            o.put("lockByGPRSEnabled", e.getBoolean("lockByGPRSEnabled"));
            if (e.has("iridium")) o.put("iridium", e.getBoolean("iridium"));
            o.put("groups", new JSONArray(strings(e, "groups")));
            result.put(o);
        }
        return result;
    }

    private JSONArray groupList(JSONObject user) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject g : equipmentGroups(user)) result.put(pair(g));
        return result;
    }

    private static JSONObject pair(JSONObject item) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", item.getString("id"));
        o.put("name", item.getString("name"));
        return o;
    }

    private static JSONObject fixJson(JSONObject equipment, JSONObject fix, boolean withId) throws JSONException {
        JSONObject o = new JSONObject();
        if (withId) o.put("id", fix.getLong("id"));
        o.put("equipmentId", equipment.getString("id"));
        o.put("position", latLng(fix));
        for (String key : new String[]{"place", "date", "time"}) o.put(key, fix.getString(key));
        o.put("ignition", fix.getInt("ignition"));
        o.put("speed", fix.getInt("speed"));
        return o;
    }

    private static JSONObject latLng(JSONObject point) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("lat", point.getDouble("lat"));
        o.put("lng", point.getDouble("lng"));
        return o;
    }

    private JSONArray positions(JSONObject user) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject e : equipmentsOf(user)) {
            JSONObject fix = latestFix(e);
            if (fix != null) result.put(fixJson(e, fix, false));
        }
        return result;
    }

    /** The latest fix, or with fromLastID > 0 the first fix after it (the latest when none is newer). */
    private Reply position(JSONObject request) throws JSONException {
        JSONObject user;
        try {
            user = user(request);
        } catch (Refused r) {
            return d(JSONObject.NULL);
        }
        JSONObject equipment = equipment(user, text(request, "equipmentId"));
        long from = request.has("fromLastID") ? (long) number(request, "fromLastID") : 0;
        if (equipment == null || latestFix(equipment) == null) return d(JSONObject.NULL);
        JSONObject fix = latestFix(equipment);
        JSONArray fixes = equipment.getJSONArray("positions");
        for (int i = 0; from > 0 && i < fixes.length(); i++) {
            JSONObject f = fixes.getJSONObject(i);
            if (f.getLong("id") > from && f.getLong("id") < fix.getLong("id")) fix = f;
        }
        return d(fixJson(equipment, fix, true));
    }

    private JSONArray nearby(JSONObject request) throws JSONException {
        JSONObject user = user(request);
        double lat = number(request, "lat");
        double lng = number(request, "lng");
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw bad("lat/lng out of range");
        if (request.has("orderBy") && !text(request, "orderBy").equals("distanceKm")) throw bad("orderBy must be distanceKm");
        int limit = request.has("limit") ? (int) number(request, "limit") : Integer.MAX_VALUE;
        if (limit < 1) throw bad("limit must be at least 1");
        List<Object[]> found = new ArrayList<>();
        for (JSONObject e : equipmentsOf(user)) {
            JSONObject fix = latestFix(e);
            if (fix != null) found.add(new Object[]{haversineKm(lat, lng, fix.getDouble("lat"), fix.getDouble("lng")), e, fix});
        }
        found.sort(Comparator.comparingDouble(f -> (Double) f[0]));
        JSONArray result = new JSONArray();
        for (Object[] f : found.subList(0, Math.min(limit, found.size()))) {
            double km = (Double) f[0];
            JSONObject o = new JSONObject();
            o.put("equipmentId", ((JSONObject) f[1]).getString("id"));
            o.put("fromPoint", latLng((JSONObject) f[2]));
            o.put("distanceKm", String.format(Locale.ROOT, "%.2f", km));
            o.put("duration", hms(Math.round(km / 50.0 * 3600)));   // at 50 km/h
            result.put(o);
        }
        return result;
    }

    static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String hms(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static long seconds(String hms) {
        String[] parts = hms.split(":");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }

    private Reply route(JSONObject request) throws JSONException {
        JSONObject user = user(request);
        String id = text(request, "equipmentId");
        String day = day(request, "day").toString();
        JSONObject equipment = equipment(user, id);
        if (equipment == null) throw new Refused(error(404, "unknown equipment: " + id));
        JSONArray trips = new JSONArray();
        for (JSONObject trip : list("trips")) {
            if (!trip.getString("equipmentId").equalsIgnoreCase(equipment.getString("id")) || !trip.getString("day").equals(day)) continue;
            JSONArray points = trip.getJSONArray("points");
            JSONObject first = points.getJSONObject(0), last = points.getJSONObject(points.length() - 1);
            long duration = Duration.between(LocalTime.parse(first.getString("time")), LocalTime.parse(last.getString("time"))).getSeconds();
            JSONObject o = new JSONObject();
            o.put("startDate", day + " " + first.getString("time"));
            o.put("startPlace", placeWithPoint(first));
            o.put("startPoint", latLng(first));
            o.put("endDate", day + " " + last.getString("time"));
            o.put("endPlace", placeWithPoint(last));
            o.put("endPoint", latLng(last));
            o.put("duration", hms(duration));
            o.put("idleTime", trip.getString("idleTime"));
            o.put("stoppedTime", trip.getString("stoppedTime"));
            o.put("km", trip.getDouble("km"));
            o.put("drivingTime", hms(Math.max(0, duration - seconds(trip.getString("idleTime")) - seconds(trip.getString("stoppedTime")))));
            JSONArray routePoints = new JSONArray();
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.getJSONObject(i), rp = new JSONObject();
                rp.put("time", p.getString("time"));
                rp.put("ignition", p.getInt("ignition"));
                rp.put("speed", p.getInt("speed"));
                rp.put("place", p.getString("place"));
                rp.put("position", latLng(p));
                routePoints.put(rp);
            }
            o.put("points", routePoints);
            trips.put(o);
        }
        JSONObject result = new JSONObject();
        result.put("trips", trips);
        return d(result);
    }

    private static String placeWithPoint(JSONObject p) throws JSONException {
        return String.format(Locale.ROOT, "%s - [Lat: %.4f, Lng: %.4f]", p.getString("place"), p.getDouble("lat"), p.getDouble("lng"));
    }

    /** Immobilize (bloquear true) or release over the network: sets the equipment's locked state. */
    private Reply lock(JSONObject request) throws JSONException {
        String id = text(request, "equipmentId");
        boolean lock = bool(request, "bloquear");
        boolean iridium = request.has("useIridium") && bool(request, "useIridium");
        JSONObject user;
        try {
            user = user(request);
        } catch (Refused r) {
            return d("0");
        }
        JSONObject equipment = equipment(user, id);
        if (equipment == null || !strings(user, "permissions").contains("lockEquipments") || !equipment.getBoolean("lockEnabled")
                || !(iridium ? equipment.optBoolean("iridium") : equipment.getBoolean("lockByGPRSEnabled"))) {
            return d("0");
        }
        commands.add(record("LockEquipment", request));
        locked.put(equipment.getString("id"), lock);
        return d("1");
    }

    private static JSONObject withGroups(List<JSONObject> groups, List<JSONObject> dependents) throws JSONException {
        JSONArray g = new JSONArray(), deps = new JSONArray();
        for (JSONObject group : groups) g.put(pair(group));
        Set<String> known = ids(groups);
        for (JSONObject dependent : dependents) {
            JSONObject o = pair(dependent);
            JSONArray in = new JSONArray();
            for (String id : strings(dependent, "groups")) if (known.contains(id.toLowerCase(Locale.ROOT))) in.put(id);
            o.put("groups", in);
            deps.put(o);
        }
        JSONObject result = new JSONObject();
        result.put("groups", g);
        result.put("dependents", deps);
        return result;
    }

    /** A report by e-mail: checks its fields, records it in the outbox (no mail is sent). */
    private Reply report(String method, JSONObject request) throws JSONException {
        JSONObject user = listUser(request);
        if (!EMAIL.matcher(text(request, "email")).matches()) throw bad("email is not an e-mail address");
        switch (method) {
            case "GetRelatorioDiario":
                day(request, "day");
                flag(request, "isMapTypeEstrada");
                flag(request, "simple");
                break;
            case "GetRelatorioResumoActividade":
                period(request);
                boolean area = false;
                for (String key : AREA_KEYS) area |= request.has(key);
                if (area) {   // the out-of-area report
                    filter(request, "groupAreaId", ids(list("areaGroups")), true);
                    filter(request, "areaId", ids(list("areas")), true);
                    flag(request, "groupReport");
                    time(request, "timeMin");
                    flag(request, "onlyEntrys");
                    flag(request, "showTimeOffArea");
                }
                break;
            case "GetRelatorioImobilizacoes":
                period(request);
                time(request, "timeMinStop");
                flag(request, "includeIdle");
                flag(request, "onlyIdle");
                break;
            case "GetRelatorioUsoNaoAutorizado":
                period(request);
                if (!text(request, "unitId").equalsIgnoreCase("KM")) throw bad("unitId must be KM");
                if (!text(request, "distanceMin").trim().isEmpty()) number(request, "distanceMin");
                time(request, "timeMinTrip");
                flag(request, "residence");
                break;
            default:   // GetRelatorioPassagemMarcos
                period(request);
                filter(request, "groupPoiId", ids(list("poiGroups")), true);
                filter(request, "poiId", ids(list("pois")), true);
        }
        Set<String> equipments = ids(equipmentsOf(user));
        for (JSONObject e : equipmentsOf(user)) equipments.add(e.getString("name").toLowerCase(Locale.ROOT));   // legacy screens send the name
        filter(request, "groupEquipmentId", ids(equipmentGroups(user)), false);
        filter(request, "equipmentId", equipments, false);
        filter(request, "groupDriverId", ids(list("driverGroups")), false);
        filter(request, "driverId", ids(list("drivers")), false);
        outbox.add(record(method, request));
        return d("OK");
    }

    /** The publicity feed (XML): the data file's items in the language the query asks (idioma=EN), or all. */
    private Reply feed(String verb, String query) throws JSONException {
        if (!"GET".equals(verb) && !"POST".equals(verb)) return error(405, "GET or POST only");
        String language = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("idioma=")) language = pair.substring(7);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><publicidade>");
        for (JSONObject item : list("publicity")) {
            if (!language.isEmpty() && !language.equalsIgnoreCase(item.optString("idioma", language))) continue;
            xml.append("<item>");
            for (String key : new String[]{"imagem", "url", "titulo", "texto", "idioma"}) {
                String value = item.optString(key, "");
                if (key.equals("imagem") || key.equals("url")) value = absolute(value);
                xml.append('<').append(key).append('>').append(escape(value)).append("</").append(key).append('>');
            }
            xml.append("</item>");
        }
        return new Reply(200, "text/xml; charset=utf-8", xml.append("</publicidade>").toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** "method" and every request field as sent, in the order sent. */
    private static Map<String, String> record(String method, JSONObject request) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("method", method);
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, String.valueOf(request.opt(key)));
        }
        return Collections.unmodifiableMap(fields);
    }
}
