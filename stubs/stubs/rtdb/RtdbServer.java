/*
 * Stand-in for the Firebase Realtime Database server: one JSON tree in memory behind the REST
 * protocol (GET with orderBy/equalTo/startAt/endAt/limitToFirst/limitToLast, PUT, PATCH, POST,
 * DELETE, {".sv":"timestamp"}), with the few security rules the app relies on. It runs on its own
 * (main) or in-process (start/stop); the app and the client stand-in reach it through the
 * string resource firebase_database_url.
 */
package stubs.rtdb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RtdbServer {

    private final Map<String, Object> root = new LinkedHashMap<>();
    private HttpServer http;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Starts a server on 127.0.0.1 at the given port (0: any free port). */
    public static RtdbServer start(int port) throws IOException {
        RtdbServer server = new RtdbServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RtdbServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9710);
        System.out.println("Realtime Database stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    // ---- the tree ----

    /** The value at a path ("A/B/C"), or null. */
    public synchronized Object get(String path) {
        Object node = root;
        for (String part : split(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /** Sets the value at a path; null removes it, and emptied parents with it. */
    @SuppressWarnings("unchecked")
    public synchronized void set(String path, Object value) {
        List<String> parts = split(path);
        if (parts.isEmpty()) {
            root.clear();
            // A primitive written at the root clears the tree and is not kept; the real database
            // can hold a single value at its root.
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<Map<String, Object>> chain = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < parts.size() - 1; i++) {
            chain.add(node);
            Object next = node.get(parts.get(i));
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(parts.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        String last = parts.get(parts.size() - 1);
        if (value == null || (value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
            node.remove(last);
            for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
                chain.get(i).remove(parts.get(i));
                node = chain.get(i);
            }
        } else {
            node.put(last, value);
        }
    }

    private static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String p : path.split("/")) if (!p.isEmpty()) parts.add(p);
        return parts;
    }

    private static String join(String a, String b) {
        return a.isEmpty() ? b : b.isEmpty() ? a : a + "/" + b;
    }

    // ---- JSON ----

    public static Object toJava(JsonElement e, long now) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            double d = p.getAsDouble();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return (long) d;
            return d;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                Object v = toJava(a.get(i), now);
                if (v != null) map.put(String.valueOf(i), v);
            }
            return map.isEmpty() ? null : map;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.size() == 1 && o.has(".sv")) return now;
        for (Map.Entry<String, JsonElement> en : o.entrySet()) {
            Object v = toJava(en.getValue(), now);
            if (v != null) map.put(en.getKey(), v);
        }
        return map.isEmpty() ? null : map;
    }

    // ---- ordering, as the database orders children ----

    private static int typeRank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int ra = typeRank(a), rb = typeRank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static boolean isIndex(String key) {
        return key.matches("-?(0|[1-9][0-9]{0,8})");
    }

    static int compareKeys(String a, String b) {
        boolean ia = isIndex(a), ib = isIndex(b);
        if (ia && ib) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        if (ia) return -1;
        if (ib) return 1;
        return a.compareTo(b);
    }

    private static Object orderValue(String orderBy, String key, Object value) {
        if ("$key".equals(orderBy)) return key;
        if ("$value".equals(orderBy)) return value;
        Object v = value;
        // An orderBy of $priority is read here as a child named $priority, since priorities are
        // not kept; the real server orders by each child's priority.
        for (String part : split(orderBy)) v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        return v;
    }

    /** Children of a node in query order, filtered and limited as the REST query asks. */
    @SuppressWarnings("unchecked")
    Map<String, Object> query(Object node, Map<String, String> params) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (!(node instanceof Map)) return out;
        // An orderBy on a child needs no index rule here, whereas the real REST API answers with
        // an error when that field has no .indexOn rule.
        final String orderBy = params.containsKey("orderBy") ? (String) toJava(JsonParser.parseString(params.get("orderBy")), 0) : "$key";
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Comparator<Map.Entry<String, Object>> byKey = (x, y) -> compareKeys(x.getKey(), y.getKey());
        Comparator<Map.Entry<String, Object>> byValue = (x, y) -> compareValues(orderValue(orderBy, x.getKey(), x.getValue()), orderValue(orderBy, y.getKey(), y.getValue()));
        Comparator<Map.Entry<String, Object>> cmp = "$key".equals(orderBy) ? byKey : byValue.thenComparing(byKey);
        entries.sort(cmp);
        Object startAt = params.containsKey("startAt") ? toJava(JsonParser.parseString(params.get("startAt")), 0) : null;
        Object endAt = params.containsKey("endAt") ? toJava(JsonParser.parseString(params.get("endAt")), 0) : null;
        Object equalTo = params.containsKey("equalTo") ? toJava(JsonParser.parseString(params.get("equalTo")), 0) : null;
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> en : entries) {
            Object ov = orderValue(orderBy, en.getKey(), en.getValue());
            boolean isKey = "$key".equals(orderBy);
            if (params.containsKey("equalTo") && (isKey ? compareKeys((String) ov, String.valueOf(equalTo)) : compareValues(ov, equalTo)) != 0) continue;
            if (params.containsKey("startAt") && (isKey ? compareKeys((String) ov, String.valueOf(startAt)) : compareValues(ov, startAt)) < 0) continue;
            if (params.containsKey("endAt") && (isKey ? compareKeys((String) ov, String.valueOf(endAt)) : compareValues(ov, endAt)) > 0) continue;
            kept.add(en);
        }
        if (params.containsKey("limitToFirst")) {
            int n = Integer.parseInt(params.get("limitToFirst"));
            if (kept.size() > n) kept = kept.subList(0, n);
        }
        if (params.containsKey("limitToLast")) {
            int n = Integer.parseInt(params.get("limitToLast"));
            if (kept.size() > n) kept = kept.subList(kept.size() - n, kept.size());
        }
        // Results keep query order in the JSON sent back; the real REST API leaves the order of
        // filtered results undefined.
        for (Map.Entry<String, Object> en : kept) out.put(en.getKey(), en.getValue());
        return out;
    }

    /** A node with its children sorted by key, as the database returns it. */
    @SuppressWarnings("unchecked")
    static Object sorted(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new TreeMap<>(RtdbServer::compareKeys);
        for (Map.Entry<String, Object> en : ((Map<String, Object>) node).entrySet()) out.put(en.getKey(), sorted(en.getValue()));
        return out;
    }

    // ---- rules ----

    /**
     * The database's rules as the app expects them: a BusyFlag write is refused while another
     * user's unexpired flag stands, and a Users/<uid>/DataCheck write is refused unless the item
     * it names is in the state that check stands for.
     */
    synchronized boolean allowed(String path, Map<String, Object> writes, long now) {
        for (Map.Entry<String, Object> w : writes.entrySet()) {
            List<String> parts = split(w.getKey());
            if (parts.size() >= 2 && parts.get(1).equals("BusyFlag") || parts.size() == 1 && w.getValue() instanceof Map && ((Map<?, ?>) w.getValue()).containsKey("BusyFlag")) {
                if (!busyFlagFree(parts.get(0), writes, now)) return false;
            }
            if (parts.size() == 4 && parts.get(1).equals("Users") && parts.get(3).equals("DataCheck")) {
                if (!dataCheck(parts.get(0), parts.get(2), w.getValue())) return false;
            }
        }
        return true;
    }

    private boolean busyFlagFree(String lang, Map<String, Object> writes, long now) {
        Object flag = get(lang + "/BusyFlag");
        if (!(flag instanceof Map)) return true;
        Object creator = ((Map<?, ?>) flag).get("CreatorID");
        Object expires = ((Map<?, ?>) flag).get("ExpirationStamp");
        if (creator == null || !(expires instanceof Number) || ((Number) expires).longValue() <= now) return true;
        String writer = null;
        for (Map.Entry<String, Object> w : writes.entrySet()) {
            String k = w.getKey();
            Object v = w.getValue();
            if (v == null) continue;
            if (v instanceof Map && ((Map<?, ?>) v).get("CreatorID") != null) writer = String.valueOf(((Map<?, ?>) v).get("CreatorID"));
            else if (v instanceof Map && ((Map<?, ?>) v).get("BusyFlag") instanceof Map) writer = String.valueOf(((Map<?, ?>) ((Map<?, ?>) v).get("BusyFlag")).get("WriterID"));
            else if (k.endsWith("BusyFlag/WriterID") || k.endsWith("BusyFlagRelease")) writer = String.valueOf(v);
        }
        return creator.equals(writer);
    }

    private boolean dataCheck(String lang, String uid, Object body) {
        if (!(body instanceof Map) || ((Map<?, ?>) body).size() != 1) return false;
        Map.Entry<?, ?> check = ((Map<?, ?>) body).entrySet().iterator().next();
        if (!(check.getValue() instanceof Map)) return false;
        Map<?, ?> c = (Map<?, ?>) check.getValue();
        boolean newStyle = c.containsKey("NewStyle");
        boolean excludeOwn = c.containsKey("ExcludeOwn");
        Object k = c.get(check.getKey().equals("NotifyAnswerCheck") ? "AbbrevName" : excludeOwn ? "ExcludeOwn" : "IncludeOwn");
        if (k == null) return false;
        String key = String.valueOf(k);
        Object abbrev = get(lang + "/Abbrevs/" + key);
        if (!(abbrev instanceof Map)) return false;
        Map<?, ?> a = (Map<?, ?>) abbrev;
        String name = newStyle ? String.valueOf(a.get("AbbrevName")) : key;
        String state = stateOf(lang, key, name);
        boolean answered = a.get("AnswerContent") != null;
        boolean own = uid.equals(a.get("QueryAuthor")) || uid.equals(a.get("AnswerAuthor"));
        if (excludeOwn && own) return false;
        switch (String.valueOf(check.getKey())) {
            case "UnknownAbbrevCheck": return "AbbrevsTimestamps".equals(state) && !answered;
            case "AnswerRateCheck": return "AnswersTimestamps".equals(state) && answered;
            case "SyncCandRateCheck": return "SyncCandidatesTimestamps".equals(state) && answered;
            case "NotifyAnswerCheck": return answered && uid.equals(a.get("QueryAuthor"))
                    && ("AnswersTimestamps".equals(state) || "SyncCandidatesTimestamps".equals(state));
            default: return false;
        }
    }

    /** Which of the timestamp lists holds the item (by its node key or its name). */
    private String stateOf(String lang, String key, String name) {
        for (String list : new String[]{"AbbrevsTimestamps", "AnswersTimestamps", "SyncCandidatesTimestamps", "SyncAbbrevsTimestamps"}) {
            Object node = get(lang + "/" + list);
            if (!(node instanceof Map)) continue;
            for (Map.Entry<?, ?> en : ((Map<?, ?>) node).entrySet()) {
                if (en.getKey().equals(key)) return list;
                if (en.getValue() instanceof Map && name.equals(((Map<?, ?>) en.getValue()).get("AbbrevName"))) return list;
            }
        }
        return null;
    }

    // ---- HTTP ----

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A time-ordered, 20-character key, as push() makes them. */
    public static String pushKey(long now) {
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        // Each call draws a fresh random tail, so two keys made in the same millisecond have no
        // set order; the real client raises the previous tail by one in that case, keeping its
        // keys in creation order.
        for (int i = 8; i < 20; i++) id[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        return new String(id);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The .json suffix is optional here; the real REST API needs it on every data URL.
            if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
            path = String.join("/", split(path));
            Map<String, String> params = new LinkedHashMap<>();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String p : rawQuery.split("&")) {
                    int eq = p.indexOf('=');
                    if (eq > 0) params.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
                }
            }
            long now = System.currentTimeMillis();
            String method = ex.getRequestMethod();
            String body = read(ex.getRequestBody());
            Object result;
            synchronized (this) {
                // Every GET gets one JSON answer; the event-stream listening that the real REST
                // API offers is not served.
                if (method.equals("GET")) {
                    Object node = get(path);
                    // Without orderBy the other query parameters are ignored and the whole node
                    // comes back; the real REST API answers filters without orderBy with an error,
                    // and its shallow and print parameters have no effect here.
                    boolean filtered = params.containsKey("orderBy");
                    result = filtered ? query(node, params) : sorted(node);
                } else {
                    Object value = toJava(body.isEmpty() ? null : JsonParser.parseString(body), now);
                    Map<String, Object> writes = new LinkedHashMap<>();
                    if (method.equals("PATCH")) {
                        if (value instanceof Map) for (Map.Entry<?, ?> en : ((Map<?, ?>) value).entrySet()) writes.put(join(path, String.valueOf(en.getKey())), en.getValue());
                        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> en : o.entrySet()) if (en.getValue().isJsonNull()) writes.put(join(path, en.getKey()), null);
                    } else if (method.equals("POST")) {
                        String key = pushKey(now);
                        writes.put(join(path, key), value);
                        value = null;
                        path = join(path, key);
                    } else if (method.equals("DELETE")) {
                        writes.put(path, null);
                    } else {
                        writes.put(path, value);
                    }
                    if (!allowed(path, writes, now)) {
                        send(ex, 401, "{\"error\" : \"Permission denied\"}");
                        return;
                    }
                    for (Map.Entry<String, Object> w : writes.entrySet()) set(w.getKey(), w.getValue());
                    result = method.equals("POST") ? Map.of("name", split(path).get(split(path).size() - 1))
                            : method.equals("PATCH") ? value : get(path);
                }
            }
            send(ex, 200, GSON.toJson(result));
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\" : " + GSON.toJson(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
