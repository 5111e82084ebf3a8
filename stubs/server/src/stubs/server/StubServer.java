/*
 * Stand-in for the app's backend, the services behind Global.getServerHost() (the real ones cannot
 * be had): the user service (/user/api/v1), the SMS verify-code service (/verify/api/v1/code; a
 * sent code is printed on stdout instead of texted), the upload-token service
 * (/qiniustorage/api/v1/uptoken), the upload SDK's form upload itself (multipart POST to "/", files
 * kept in memory) and the CDN that serves them back (GET /cdn/{key}), the feedback stand-in (POST
 * /feedback), topics, news, article pages (/pages/news/..), wash weather, the yusen API
 * (/yusen/api/v1) and the discussion service (/social/api/v1).
 *
 * State is plain Gson JSON loaded from a data file (default stubs/server/data.json) and kept in
 * memory; every call reads and changes it, nothing is written back. JSON keys are the app entities'
 * field names. Served with nanohttpd, which keeps header names as written (the upload SDK needs
 * "X-Reqid").
 *
 * Rules the app meets:
 * - Auth: CBSAUTHORIZATION (token) + USER-ID headers. Unknown or stale token -> 403 errorno 4031.
 *   Each connect/login hands out a fresh token and retires the old one. A {uid} in a path that is
 *   not the caller's id -> 403 errorno 4032. Public reads (news, topics, pages, weather, operators,
 *   promotions, tips, car brands, discussion reads) need no auth.
 * - Calls that need a registered user answer a device user with 412 errorno 4123: changing the
 *   password or user name, information PATCH, the birthday gift, adding or changing a car, booking
 *   an order, posting comments, replies and stars, and unstarring. Reads of one's own coupons,
 *   orders, cars and settings work for a device user too (they are simply empty), as do reports.
 *   Verify codes, feedback and upload tokens take no headers; an upload token asked for with
 *   userid and token parameters is refused (403 4031) unless they name a current login.
 * - A device user has no password; it is found by its device id. Passwords are stored exactly as
 *   the client sends them (already hashed by UserModule.getPassword).
 * - Error bodies: {"errorno":n,"errormsg":"..."}. 4000 bad parameter, 4002 wrong password, 4003
 *   wrong verify code, 4011 wrong user name or password / unknown device, 4031, 4032, 4040 not
 *   found, 4091 user name taken, 4092 already starred, 4123. The upload answers {"error": ...}, as
 *   the SDK reads it.
 * - Codes: business 0 wash, 1 crystal plating, 2 film, 3 maintenance, 4 repair, 5 modification
 *   (3-5 need a car); coupon status 0 unused, 1 used; coupon type 0 cash, 1 business; order status
 *   0 booked, 1 finished, 2 cancelled; news type 1 discount; topic type 0 news. Times are seconds.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

public class StubServer {

    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    private static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private static final String[] CAR_KEYS = {"id", "brandid", "modelid", "ownerid", "lastmaintenancemileage",
            "lastmaintenancetime", "lastmaintenanceitem", "lastmaintenanceprice", "nextmaintenancemileage",
            "nextmaintenancetime", "nextastime", "insuranceexpiretime", "insuranceprice", "image"};
    private static final String[] COUPON_KEYS = {"id", "name", "ownerid", "type", "business", "denomination",
            "desc", "effecttime", "deadtime", "distributetime", "status"};
    private static final String[] ORDER_KEYS = {"id", "number", "orderbusiness", "operatorid", "subscriberid",
            "carid", "couponsid", "promotionid", "orderstatus", "ordertime", "frame", "timestamp"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final JsonObject db;
    private final Map<String, String> validCodes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, Integer> upTokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private NanoHTTPD http;

    public StubServer(File dataFile) {
        File file = dataFile != null ? dataFile : new File("stubs/server/data.json");
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
        for (String name : new String[]{"users", "news", "topics", "operators", "promotions", "tips", "carbrands",
                "cars", "maintenances", "coupons", "orders", "gifts", "comments", "stars", "replies", "reports",
                "feedbacks"}) {
            if (!db.has(name)) {
                db.add(name, new JsonArray());
            }
        }
    }

    public void start(int port) {
        start(port, true);
    }

    private void start(int port, boolean daemon) {
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return handle(session);
            }

            @Override
            protected boolean useGzipWhenAccepted(Response r) {
                return false;
            }
        };
        try {
            http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, daemon);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on " + port, e);
        }
    }

    public void stop() {
        if (http != null) {
            http.stop();
            http = null;
        }
    }

    /** The last code sent to this phone (null if none), as the SMS would have delivered it. */
    public synchronized String lastVerifyCode(String phone) {
        return sentCodes.get(phone);
    }

    /** Arguments: [port (default 18080)] [data file (default stubs/server/data.json)]. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StubServer server = new StubServer(args.length > 1 ? new File(args[1]) : null);
        server.start(port, false);
        System.out.println("[stub-server] listening on http://127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Req {
        Method method;
        String path;
        Map<String, String> headers;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String body = "";

        String param(String name) {
            String v = form.containsKey(name) ? form.get(name) : query.get(name);
            return v == null ? null : v.trim();
        }
    }

    private static final class Out {
        final int status;
        final String mime;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Out(int status, String mime, String body) {
            this.status = status;
            this.mime = mime;
            this.body = body;
        }
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final int errno;

        Fail(int status, int errno, String message) {
            super(message);
            this.status = status;
            this.errno = errno;
        }
    }

    private Response handle(IHTTPSession session) {
        Out out;
        Req r = new Req();
        try {
            read(session, r);
            synchronized (this) {
                byte[] file = r.method == Method.GET && r.path.startsWith("/cdn/") ? files.get(r.path.substring(5)) : null;
                // Kept files are always answered as image/png, whatever their bytes, whereas the
                // storage service's CDN returns the content type recorded for each file. Only GET
                // is matched here, so other methods on /cdn/ paths fall through to route.
                if (file != null) {
                    // the CDN in front of the uploads: a kept file by its key
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "image/png", new java.io.ByteArrayInputStream(file), file.length);
                }
                out = route(r);
            }
        } catch (Fail f) {
            out = error(f.status, f.errno, f.getMessage());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            out = error(500, 5000, String.valueOf(e));
        }
        System.out.println("[stub-server] " + r.method + " " + r.path + " -> " + out.status);
        Response.Status status = Response.Status.lookup(out.status);
        String body = r.method == Method.HEAD ? "" : out.body;
        Response response = NanoHTTPD.newFixedLengthResponse(status, out.mime, body);
        for (Map.Entry<String, String> h : out.headers.entrySet()) {
            response.addHeader(h.getKey(), h.getValue());
        }
        return response;
    }

    private void read(IHTTPSession session, Req r) throws IOException {
        r.method = session.getMethod();
        r.path = session.getUri();
        r.headers = session.getHeaders();
        for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
            r.query.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        byte[] raw = new byte[Integer.parseInt(r.headers.getOrDefault("content-length", "0").trim())];
        new java.io.DataInputStream(session.getInputStream()).readFully(raw);
        r.body = new String(raw, StandardCharsets.UTF_8);
        String type = r.headers.getOrDefault("content-type", "").toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : r.body.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    r.form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = r.headers.get("content-type").replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            parseMultipart(raw, boundary, r);
        }
    }

    private static void parseMultipart(byte[] raw, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(raw, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String head = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(raw, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = head.replaceAll("(?is).*[;\\s]name=\"?([^\";\r\n]*)\"?.*", "$1");
            if (head.toLowerCase().contains("filename=") || name.equals("file")) {
                r.files.put(name, data);
            } else {
                r.form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Out json(int status, JsonElement body) {
        return new Out(status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private Out error(int status, int errno, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorno", errno);
        o.addProperty("errormsg", message);
        return json(status, o);
    }

    /** Matches "a/ * /b" style patterns (a * is one path segment); returns the * segments or null. */
    private static String[] match(Req r, Method method, String pattern) {
        if (r.method != method) {
            return null;
        }
        String[] want = pattern.split("/");
        String[] got = r.path.replaceAll("^/+|/+$", "").split("/");
        if (want.length != got.length) {
            return null;
        }
        List<String> captured = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) {
                captured.add(got[i]);
            } else if (!want[i].equals(got[i])) {
                return null;
            }
        }
        return captured.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- routes

    private Out route(Req r) {
        String[] a;
        if (r.method == Method.POST && r.path.replace("/", "").isEmpty()) {
            return upload(r);
        }
        // users
        if (match(r, Method.GET, "user/api/v1/users") != null) return login(r);
        if (match(r, Method.POST, "user/api/v1/users") != null) return createDeviceUser(r);
        if ((a = match(r, Method.PATCH, "user/api/v1/users/*")) != null) return patchUser(r, a[0]);
        if ((a = match(r, Method.HEAD, "user/api/v1/usernames/*")) != null) return checkUserName(a[0]);
        if ((a = match(r, Method.PUT, "user/api/v1/users/*/password")) != null) return forgotPassword(r, a[0]);
        if ((a = match(r, Method.GET, "user/api/v1/users/*/informations")) != null) return information(r, a[0]);
        if ((a = match(r, Method.PATCH, "user/api/v1/users/*/information")) != null) return setInformation(r, a[0]);
        if ((a = match(r, Method.GET, "user/api/v1/users/*/settings/*")) != null) return setting(r, a[0], a[1]);
        if ((a = match(r, Method.GET, "user/api/v1/users/*/settings")) != null) return settings(self(r, a[0]));
        if ((a = match(r, Method.POST, "user/api/v1/users/*/settings/heap")) != null) return setSettings(r, a[0]);
        if ((a = match(r, Method.POST, "user/api/v1/users/*/pushtoken")) != null) return pushToken(r, a[0]);
        // verify codes, upload token, feedback
        if (match(r, Method.POST, "verify/api/v1/code") != null) return sendCode(r);
        if (match(r, Method.GET, "verify/api/v1/code") != null) return checkCode(r);
        if (match(r, Method.GET, "qiniustorage/api/v1/uptoken") != null) return upToken(r);
        if (match(r, Method.POST, "feedback") != null) return feedback(r);
        // news, topics, weather
        if (match(r, Method.GET, "topic/api/v1/topics") != null) return topics();
        if (match(r, Method.GET, "news/api/v1/news") != null) return newsList(r);
        if ((a = match(r, Method.GET, "news/api/v1/news/*")) != null) return json(200, newsJson(find("news", num(a[0]))));
        if (r.method == Method.GET && r.path.startsWith("/pages/news/")) return page(r.path.substring("/pages/news/".length()));
        if (match(r, Method.GET, "weather/api/v1/washingpoint") != null) return washingPoint();
        // yusen
        if (match(r, Method.GET, "yusen/api/v1/operators") != null) return operators(r);
        if ((a = match(r, Method.GET, "yusen/api/v1/operators/*")) != null) return json(200, operatorJson(find("operators", num(a[0]))));
        if (match(r, Method.GET, "yusen/api/v1/promotions") != null) return promotions(r);
        if ((a = match(r, Method.GET, "yusen/api/v1/promotions/*")) != null) return json(200, pick(find("promotions", num(a[0])), "id", "name"));
        if (match(r, Method.GET, "yusen/api/v1/tips") != null) return tips(r);
        if ((a = match(r, Method.GET, "yusen/api/v1/users/*/coupons")) != null) return coupons(r, a[0]);
        if ((a = match(r, Method.GET, "yusen/api/v1/coupons/*")) != null) return json(200, pick(own(r, "coupons", a[0]), COUPON_KEYS));
        if ((a = match(r, Method.GET, "yusen/api/v1/users/*/cars")) != null) return cars(r, a[0]);
        if ((a = match(r, Method.POST, "yusen/api/v1/users/*/cars")) != null) return addCar(r, a[0]);
        if ((a = match(r, Method.PATCH, "yusen/api/v1/users/*/cars/*")) != null) return changeCar(r, a[0], a[1]);
        if ((a = match(r, Method.GET, "yusen/api/v1/cars/*")) != null) return json(200, carJson(own(r, "cars", a[0])));
        if ((a = match(r, Method.GET, "yusen/api/v1/cars/*/maintenances")) != null) return maintenances(r, a[0]);
        if (match(r, Method.GET, "yusen/api/v1/carbrands") != null) return carBrands();
        if ((a = match(r, Method.GET, "yusen/api/v1/carbrands/*/models")) != null) return carModels(a[0]);
        if ((a = match(r, Method.GET, "yusen/api/v1/users/*/orders")) != null) return orders(r, a[0]);
        if ((a = match(r, Method.POST, "yusen/api/v1/users/*/orders")) != null) return addOrder(r, a[0]);
        if ((a = match(r, Method.GET, "yusen/api/v1/orders/*")) != null) return json(200, pick(own(r, "orders", a[0]), ORDER_KEYS));
        if ((a = match(r, Method.GET, "yusen/api/v1/users/*/gift")) != null) return gift(r, a[0]);
        // discussion
        String base = "social/api/v1/forums/*/subjects/*/comments";
        if ((a = match(r, Method.GET, base)) != null) return comments(r, a, false);
        if ((a = match(r, Method.GET, base + "/top")) != null) return comments(r, a, true);
        if ((a = match(r, Method.HEAD, base)) != null) return commentCount(a);
        if ((a = match(r, Method.POST, base)) != null) return addComment(r, a);
        if ((a = match(r, Method.GET, base + "/*")) != null) return json(200, commentJson(comment(a), Integer.MAX_VALUE));
        if ((a = match(r, Method.POST, base + "/*/stars")) != null) return star(r, a);
        if ((a = match(r, Method.DELETE, base + "/*/stars/*")) != null) return unstar(r, a);
        if ((a = match(r, Method.POST, base + "/*/reports")) != null) return report(r, a);
        if ((a = match(r, Method.POST, base + "/*/replies")) != null) return reply(r, a);
        throw new Fail(404, 4040, "没有这个接口: " + r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- state helpers

    private JsonArray list(String name) {
        return db.getAsJsonArray(name);
    }

    private List<JsonObject> all(String name) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : list(name)) {
            result.add(e.getAsJsonObject());
        }
        return result;
    }

    private JsonObject findOrNull(String name, int id) {
        for (JsonObject o : all(name)) {
            if (i(o, "id") == id) {
                return o;
            }
        }
        return null;
    }

    private JsonObject find(String name, int id) {
        JsonObject o = findOrNull(name, id);
        if (o == null) {
            throw new Fail(404, 4040, "没有找到: " + name + " " + id);
        }
        return o;
    }

    private int nextId(String name) {
        int max = 0;
        for (JsonObject o : all(name)) {
            max = Math.max(max, i(o, "id"));
        }
        return max + 1;
    }

    private static int i(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject result = new JsonObject();
        for (String key : keys) {
            if (o.has(key)) {
                result.add(key, o.get(key).deepCopy());
            }
        }
        return result;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            throw new Fail(400, 4000, "参数错误: " + s);
        }
    }

    private static int intParam(Req r, String name, int fallback) {
        String v = r.param(name);
        return empty(v) ? fallback : num(v);
    }

    private static String required(Req r, String name) {
        String v = r.param(name);
        if (empty(v)) {
            throw new Fail(400, 4000, "缺少参数: " + name);
        }
        return v;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static int dayStart(long seconds) {
        Calendar c = Calendar.getInstance(ZONE);
        c.setTimeInMillis(seconds * 1000);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
    }

    // ---------------------------------------------------------------- auth

    /** The user the CBSAUTHORIZATION/USER-ID headers name, or 403 4031. */
    private JsonObject auth(Req r) {
        String token = r.headers.get("cbsauthorization");
        String uid = r.headers.get("user-id");
        for (JsonObject u : all("users")) {
            if (token != null && token.equals(s(u, "token")) && String.valueOf(i(u, "id")).equals(uid)) {
                return u;
            }
        }
        throw new Fail(403, 4031, "登录已过期");
    }

    /** The caller, who must be the user {uid} names. */
    private JsonObject self(Req r, String uid) {
        JsonObject u = auth(r);
        if (!String.valueOf(i(u, "id")).equals(uid)) {
            throw new Fail(403, 4032, "无权访问");
        }
        return u;
    }

    private static JsonObject registered(JsonObject u) {
        if (!isRegistered(u)) {
            throw new Fail(412, 4123, "请先登录");
        }
        return u;
    }

    /** A record of the caller (its ownerid is the caller's id). */
    private JsonObject own(Req r, String name, String id) {
        JsonObject u = auth(r);
        JsonObject o = find(name, num(id));
        int owner = o.has("ownerid") ? i(o, "ownerid") : i(o, "subscriberid");
        if (owner != i(u, "id")) {
            throw new Fail(403, 4032, "无权访问");
        }
        return o;
    }

    // ---------------------------------------------------------------- users

    private JsonObject userJson(JsonObject u, boolean withToken) {
        JsonObject o = pick(u, "id", "username", "registered", "nickname", "realname", "sex", "birthday", "avatar",
                "homeimage");
        if (!o.has("sex")) {
            o.addProperty("sex", -1);
        }
        if (withToken) {
            o.addProperty("token", s(u, "token"));
        }
        return o;
    }

    private static boolean isRegistered(JsonObject u) {
        return u.has("registered") && u.get("registered").getAsBoolean();
    }

    private JsonObject byUserName(String name) {
        for (JsonObject u : all("users")) {
            if (isRegistered(u) && name.equals(s(u, "username"))) {
                return u;
            }
        }
        return null;
    }

    /** Log in by user name and password, or (empty user name) as the device user of deviceid. */
    private Out login(Req r) {
        String username = r.param("username");
        String password = r.query.getOrDefault("password", "");
        String deviceId = r.param("deviceid");
        JsonObject found = null;
        if (!empty(username)) {
            JsonObject u = byUserName(username);
            if (u != null && password.equals(s(u, "password"))) {
                found = u;
            }
        } else if (!empty(deviceId)) {
            for (JsonObject u : all("users")) {
                if (!isRegistered(u) && deviceId.equals(s(u, "deviceid"))) {
                    found = u;
                }
            }
        }
        if (found == null) {
            throw new Fail(401, 4011, empty(username) ? "未知设备" : "用户名或密码错误");
        }
        found.addProperty("token", newToken());
        return json(200, userJson(found, true));
    }

    private Out createDeviceUser(Req r) {
        String deviceId = required(r, "deviceid");
        JsonObject u = new JsonObject();
        u.addProperty("id", nextId("users"));
        u.addProperty("deviceid", deviceId);
        u.addProperty("registered", false);
        u.addProperty("token", newToken());
        list("users").add(u);
        return json(201, userJson(u, true));
    }

    private void checkCode(String phone, String code) {
        if (empty(code) || !code.equals(validCodes.get(phone))) {
            throw new Fail(400, 4003, "验证码错误");
        }
    }

    /** Register (device user), modify user name, or modify password. */
    private Out patchUser(Req r, String uid) {
        JsonObject u = self(r, uid);
        String newName = r.param("newusername");
        String oldPassword = r.form.getOrDefault("oldpassword", "");
        String newPassword = r.form.get("newpassword");
        if (!empty(newName)) {
            if (!newName.matches("\\d{11}")) {
                throw new Fail(400, 4000, "用户名必须是11位手机号");
            }
            String code = r.param("verifycode");
            checkCode(newName, code);
            JsonObject other = byUserName(newName);
            if (other != null && other != u) {
                throw new Fail(409, 4091, "用户已存在");
            }
            if (isRegistered(u)) {
                if (!oldPassword.equals(s(u, "password"))) {
                    throw new Fail(400, 4002, "密码错误");
                }
            } else if (empty(newPassword)) {
                throw new Fail(400, 4000, "缺少参数: newpassword");
            }
            validCodes.remove(newName);
            u.addProperty("username", newName);
            u.addProperty("registered", true);
        } else if (!empty(newPassword)) {
            registered(u);
            if (!oldPassword.equals(s(u, "password"))) {
                throw new Fail(400, 4002, "原密码错误");
            }
        } else {
            throw new Fail(400, 4000, "缺少参数: newusername 或 newpassword");
        }
        if (!empty(newPassword)) {
            u.addProperty("password", newPassword);
        }
        return json(201, userJson(u, true));
    }

    private Out checkUserName(String name) {
        return new Out(byUserName(name) != null ? 200 : 404, "text/plain", "");
    }

    private Out forgotPassword(Req r, String name) {
        JsonObject u = byUserName(name);
        if (u == null) {
            throw new Fail(404, 4040, "用户不存在");
        }
        checkCode(name, r.param("verifycode"));
        u.addProperty("password", required(r, "newpassword"));
        validCodes.remove(name);
        JsonObject o = new JsonObject();
        o.addProperty("username", name);
        return json(201, o);
    }

    private Out information(Req r, String id) {
        JsonObject caller = auth(r);
        JsonObject u = find("users", num(id));
        return json(200, userJson(u, u == caller));
    }

    private Out setInformation(Req r, String uid) {
        JsonObject u = registered(self(r, uid));
        for (String key : new String[]{"nickname", "realname", "avatar", "homeimage"}) {
            if (r.form.containsKey(key)) {
                u.addProperty(key, r.form.get(key));
            }
        }
        if (r.form.containsKey("sex")) {
            u.addProperty("sex", num(r.form.get("sex")));
        }
        String birthday = r.param("birthday");
        if (birthday != null) {
            if (!birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
                throw new Fail(400, 4000, "生日格式应为 yyyy-MM-dd");
            }
            boolean first = empty(s(u, "birthday"));
            u.addProperty("birthday", birthday);
            if (first) {
                grantBirthdayGift(u);
            }
        }
        return json(201, userJson(u, true));
    }

    /** The first birthday set grants the data file's birthday coupons as one gift. */
    private void grantBirthdayGift(JsonObject u) {
        JsonObject template = db.getAsJsonObject("birthdaygift");
        if (template == null) {
            return;
        }
        int t = now();
        JsonArray giftList = new JsonArray();
        for (JsonElement e : template.getAsJsonArray("coupons")) {
            JsonObject c = pick(e.getAsJsonObject(), "name", "type", "business", "denomination", "desc");
            c.addProperty("id", nextId("coupons"));
            c.addProperty("ownerid", i(u, "id"));
            c.addProperty("effecttime", t);
            c.addProperty("deadtime", t + i(e.getAsJsonObject(), "days") * 86400);
            c.addProperty("distributetime", t);
            c.addProperty("status", 0);
            list("coupons").add(c);
            giftList.add(pick(c, COUPON_KEYS));
        }
        JsonObject gift = new JsonObject();
        gift.addProperty("id", nextId("gifts"));
        gift.addProperty("consigneeid", i(u, "id"));
        gift.add("giftlist", giftList);
        gift.addProperty("greetings", s(template, "greetings"));
        gift.addProperty("timestamp", t);
        gift.addProperty("receivetime", 0);
        list("gifts").add(gift);
        System.out.println("[stub-server] birthday gift " + i(gift, "id") + " (" + giftList.size()
                + " coupons) granted to user " + i(u, "id"));
    }

    private Out gift(Req r, String uid) {
        JsonObject u = registered(self(r, uid));
        int since = intParam(r, "time", 0);
        JsonObject latest = null;
        for (JsonObject g : all("gifts")) {
            if (i(g, "consigneeid") == i(u, "id") && i(g, "timestamp") > since
                    && (latest == null || i(g, "timestamp") > i(latest, "timestamp"))) {
                latest = g;
            }
        }
        if (latest == null) {
            throw new Fail(404, 4040, "没有新的礼物");
        }
        if (i(latest, "receivetime") == 0) {
            latest.addProperty("receivetime", now());
        }
        return json(200, latest);
    }

    private JsonObject settingsOf(JsonObject u) {
        if (!u.has("settings")) {
            u.add("settings", new JsonObject());
        }
        return u.getAsJsonObject("settings");
    }

    private Out setting(Req r, String uid, String name) {
        JsonObject settings = settingsOf(self(r, uid));
        JsonObject o = new JsonObject();
        o.addProperty("attr", name);
        o.addProperty("value", settings.has(name) ? settings.get(name).getAsString() : "");
        return json(200, o);
    }

    private Out settings(JsonObject u) {
        JsonArray result = new JsonArray();
        for (Map.Entry<String, JsonElement> e : settingsOf(u).entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("attr", e.getKey());
            o.addProperty("value", e.getValue().getAsString());
            result.add(o);
        }
        return json(200, result);
    }

    private Out setSettings(Req r, String uid) {
        JsonObject u = self(r, uid);
        JsonObject input;
        try {
            input = JsonParser.parseString(r.body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, 4000, "需要 JSON 对象");
        }
        for (Map.Entry<String, JsonElement> e : input.entrySet()) {
            settingsOf(u).addProperty(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        }
        Out out = settings(u);
        return new Out(201, out.mime, out.body);
    }

    private Out pushToken(Req r, String uid) {
        JsonObject u = self(r, uid);
        u.addProperty("pushtoken", required(r, "pushtoken"));
        return json(201, pick(u, "pushtoken"));
    }

    // ---------------------------------------------------------------- verify codes, upload, feedback

    private Out sendCode(Req r) {
        String phone = required(r, "phone");
        if (!phone.matches("\\d{11}")) {
            throw new Fail(400, 4000, "手机号格式错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        validCodes.put(phone, code);
        sentCodes.put(phone, code);
        System.out.println("[stub-server] SMS to " + phone + ": verify code " + code);
        JsonObject o = new JsonObject();
        o.addProperty("phone", phone);
        return json(201, o);
    }

    private Out checkCode(Req r) {
        String phone = required(r, "phone");
        checkCode(phone, r.param("code"));
        JsonObject o = new JsonObject();
        o.addProperty("phone", phone);
        return json(200, o);
    }

    /** An upload token as the SDK parses it, "ak:sign:urlsafe-base64({scope, deadline})", valid 1 hour. */
    private Out upToken(Req r) {
        String module = required(r, "module");
        String operation = required(r, "operation");
        String userId = r.param("userid");
        if (!empty(userId)) {
            JsonObject u = findOrNull("users", num(userId));
            if (u == null || !String.valueOf(r.param("token")).equals(s(u, "token"))) {
                throw new Fail(403, 4031, "登录已过期");
            }
        }
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", module + "-" + operation);
        policy.addProperty("deadline", now() + 3600);
        String encoded = Base64.getUrlEncoder().encodeToString(gson.toJson(policy).getBytes(StandardCharsets.UTF_8));
        // The signature is a plain SHA-1 over a fixed string and the encoded policy. The storage
        // service's tokens instead carry an HMAC-SHA1 of the policy under the account's secret
        // key. Here the signature is never checked: upload accepts only tokens recorded in
        // upTokens.
        String token = "stub:" + Base64.getUrlEncoder().encodeToString(sha1(("stub-secret" + encoded)
                .getBytes(StandardCharsets.UTF_8))) + ":" + encoded;
        upTokens.put(token, now() + 3600);
        JsonObject o = new JsonObject();
        o.addProperty("uptoken", token);
        return json(200, o);
    }

    /** The SDK's form upload: multipart key, token, file; answers {hash, key} with an X-Reqid header. */
    private Out upload(Req r) {
        JsonObject o = new JsonObject();
        Out out;
        Integer deadline = upTokens.get(r.form.get("token"));
        byte[] data = r.files.get("file");
        if (deadline == null || deadline < now()) {
            o.addProperty("error", "bad token");
            out = json(401, o);
        } else if (data == null) {
            o.addProperty("error", "file not specified");
            out = json(400, o);
        } else {
            // The hash is always a single SHA-1 over the whole file after a fixed lead byte. The
            // storage service builds it this way only for files up to 4 MB; it hashes larger files
            // block by block under a different lead byte, so a large upload gets a hash the real
            // service would not return.
            byte[] digest = sha1(data);
            byte[] etag = new byte[digest.length + 1];
            etag[0] = 0x16;
            System.arraycopy(digest, 0, etag, 1, digest.length);
            String hash = Base64.getUrlEncoder().encodeToString(etag);
            String key = empty(r.form.get("key")) ? hash : r.form.get("key");
            files.put(key, data);
            System.out.println("[stub-server] stored upload " + key + " (" + data.length + " bytes)");
            o.addProperty("hash", hash);
            o.addProperty("key", key);
            out = json(200, o);
        }
        out.headers.put("X-Reqid", Long.toHexString(random.nextLong()));
        return out;
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Out feedback(Req r) {
        JsonObject f = new JsonObject();
        f.addProperty("id", nextId("feedbacks"));
        f.addProperty("content", required(r, "content"));
        f.addProperty("timestamp", now());
        list("feedbacks").add(f);
        System.out.println("[stub-server] feedback " + i(f, "id") + ": " + s(f, "content"));
        return json(201, f);
    }

    // ---------------------------------------------------------------- news, topics, weather

    private Out topics() {
        JsonArray result = new JsonArray();
        for (JsonObject t : all("topics")) {
            result.add(pick(t, "title", "type", "contentid", "image"));
        }
        return json(200, result);
    }

    private JsonObject newsJson(JsonObject n) {
        JsonObject o = pick(n, "id", "title", "subtitle", "image", "type", "contenturl");
        o.addProperty("commentcount", subjectComments(0, i(n, "id")).size());
        return o;
    }

    private Out newsList(Req r) {
        int pageNo = intParam(r, "pageno", 0);
        int pageSize = intParam(r, "pagesize", 10);
        JsonArray result = new JsonArray();
        List<JsonObject> news = all("news");
        for (int k = Math.max(0, pageNo * pageSize); k < news.size() && k < (pageNo + 1) * pageSize; k++) {
            result.add(newsJson(news.get(k)));
        }
        return json(200, result);
    }

    private Out page(String contentUrl) {
        JsonObject pages = db.getAsJsonObject("pages");
        if (pages == null || !pages.has(contentUrl)) {
            return new Out(404, "text/html; charset=utf-8", "<html><body>文章不存在</body></html>");
        }
        return new Out(200, "text/html; charset=utf-8", pages.get(contentUrl).getAsString());
    }

    /** The data file's forecast laid over the next six days, today first. */
    private Out washingPoint() {
        JsonObject point = db.getAsJsonObject("washingpoint");
        JsonObject o = pick(point, "score", "scoredesc", "desc");
        JsonArray source = point.getAsJsonArray("weathers");
        JsonArray weathers = new JsonArray();
        Calendar c = Calendar.getInstance(ZONE);
        for (int d = 0; d < 6 && source.size() > 0; d++) {
            JsonObject w = pick(source.get(d % source.size()).getAsJsonObject(), "tempmax", "tempmin", "weather",
                    "weatherindex");
            w.addProperty("week", WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]);
            w.addProperty("date", String.format("%02d", c.get(Calendar.DAY_OF_MONTH)));
            w.addProperty("month", String.format("%02d", c.get(Calendar.MONTH) + 1));
            weathers.add(w);
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        o.add("weathers", weathers);
        return json(200, o);
    }

    // ---------------------------------------------------------------- yusen

    private static boolean serves(JsonObject o, int business) {
        for (JsonElement b : o.getAsJsonArray("business")) {
            if (b.getAsInt() == business) {
                return true;
            }
        }
        return false;
    }

    private JsonObject operatorJson(JsonObject o) {
        return pick(o, "id", "name", "address", "lat", "lng", "noonendtime", "dayendtime");
    }

    private Out operators(Req r) {
        int business = intParam(r, "business", -1);
        JsonArray result = new JsonArray();
        for (JsonObject o : all("operators")) {
            if (business < 0 || serves(o, business)) {
                result.add(operatorJson(o));
            }
        }
        return json(200, result);
    }

    private static boolean active(JsonObject promotion, int time) {
        return i(promotion, "starttime") <= time && time < i(promotion, "endtime");
    }

    private Out promotions(Req r) {
        int business = intParam(r, "business", -1);
        int time = intParam(r, "time", now());
        JsonArray result = new JsonArray();
        for (JsonObject p : all("promotions")) {
            if ((business < 0 || i(p, "business") == business) && active(p, time)) {
                result.add(pick(p, "id", "name"));
            }
        }
        return json(200, result);
    }

    private Out tips(Req r) {
        int business = intParam(r, "business", -1);
        for (JsonObject t : all("tips")) {
            if (i(t, "business") == business) {
                return json(200, pick(t, "id", "business", "tips"));
            }
        }
        throw new Fail(404, 4040, "没有提示");
    }

    private Out coupons(Req r, String uid) {
        JsonObject u = self(r, uid);
        int business = intParam(r, "business", -1);
        JsonArray result = new JsonArray();
        for (JsonObject c : all("coupons")) {
            if (i(c, "ownerid") == i(u, "id") && (business < 0 || i(c, "business") == business)) {
                result.add(pick(c, COUPON_KEYS));
            }
        }
        return json(200, result);
    }

    private JsonObject model(int brandId, int modelId) {
        JsonObject brand = findOrNull("carbrands", brandId);
        if (brand != null) {
            for (JsonElement m : brand.getAsJsonArray("models")) {
                if (i(m.getAsJsonObject(), "id") == modelId) {
                    return m.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject carJson(JsonObject car) {
        JsonObject o = pick(car, CAR_KEYS);
        JsonObject brand = findOrNull("carbrands", i(car, "brandid"));
        JsonObject model = model(i(car, "brandid"), i(car, "modelid"));
        o.addProperty("brandname", brand == null ? "" : s(brand, "brand"));
        o.addProperty("imagepath", brand == null ? "" : s(brand, "imagepath"));
        o.addProperty("modelname", model == null ? "" : s(model, "name"));
        o.addProperty("defaultimage", model == null ? "" : s(model, "defaultimage"));
        return o;
    }

    private Out cars(Req r, String uid) {
        JsonObject u = self(r, uid);
        JsonArray result = new JsonArray();
        for (JsonObject c : all("cars")) {
            if (i(c, "ownerid") == i(u, "id")) {
                result.add(carJson(c));
            }
        }
        return json(200, result);
    }

    /** Brand and model (both sent, or both kept), and any other Car field sent. */
    private void fillCar(JsonObject car, Req r) {
        int brandId = intParam(r, "brandid", i(car, "brandid"));
        int modelId = intParam(r, "modelid", i(car, "modelid"));
        if (model(brandId, modelId) == null) {
            throw new Fail(400, 4000, "车型不存在: brandid=" + brandId + " modelid=" + modelId);
        }
        car.addProperty("brandid", brandId);
        car.addProperty("modelid", modelId);
        for (String key : CAR_KEYS) {
            String v = r.form.get(key);
            if (v == null || key.equals("id") || key.equals("ownerid") || key.equals("brandid") || key.equals("modelid")) {
                continue;
            }
            if (key.equals("image") || key.endsWith("mileage") || key.endsWith("item")) {
                car.addProperty(key, v);
            } else {
                try {
                    car.addProperty(key, Long.parseLong(v.trim()));
                } catch (NumberFormatException e) {
                    throw new Fail(400, 4000, "参数错误: " + key);
                }
            }
        }
    }

    private Out addCar(Req r, String uid) {
        JsonObject u = registered(self(r, uid));
        JsonObject car = new JsonObject();
        for (String key : CAR_KEYS) {
            if (key.equals("image") || key.endsWith("mileage") || key.endsWith("item")) {
                car.addProperty(key, "");
            } else {
                car.addProperty(key, 0);
            }
        }
        car.addProperty("id", nextId("cars"));
        car.addProperty("ownerid", i(u, "id"));
        required(r, "brandid");
        required(r, "modelid");
        fillCar(car, r);
        list("cars").add(car);
        return json(201, carJson(car));
    }

    private Out changeCar(Req r, String uid, String carId) {
        registered(self(r, uid));
        JsonObject car = own(r, "cars", carId);
        fillCar(car, r);
        return json(201, carJson(car));
    }

    private Out maintenances(Req r, String carId) {
        JsonObject car = own(r, "cars", carId);
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject m : all("maintenances")) {
            if (i(m, "carid") == i(car, "id")) {
                records.add(m);
            }
        }
        records.sort(Comparator.comparingInt((JsonObject m) -> i(m, "timestamp")).reversed());
        JsonArray result = new JsonArray();
        for (JsonObject m : records) {
            result.add(pick(m, "business", "timestamp", "extra", "item"));
        }
        return json(200, result);
    }

    private Out carBrands() {
        List<JsonObject> brands = all("carbrands");
        brands.sort(Comparator.comparing((JsonObject b) -> s(b, "indexer")).thenComparingInt(b -> i(b, "id")));
        JsonArray result = new JsonArray();
        for (JsonObject b : brands) {
            result.add(pick(b, "id", "brand", "imagepath", "indexer"));
        }
        return json(200, result);
    }

    private Out carModels(String brandId) {
        JsonArray result = new JsonArray();
        for (JsonElement m : find("carbrands", num(brandId)).getAsJsonArray("models")) {
            result.add(pick(m.getAsJsonObject(), "id", "name"));
        }
        return json(200, result);
    }

    private Out orders(Req r, String uid) {
        JsonObject u = self(r, uid);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject o : all("orders")) {
            if (i(o, "subscriberid") == i(u, "id")) {
                mine.add(o);
            }
        }
        mine.sort(Comparator.comparingInt((JsonObject o) -> i(o, "timestamp")).thenComparingInt(o -> i(o, "id")).reversed());
        JsonArray result = new JsonArray();
        for (JsonObject o : mine) {
            result.add(pick(o, ORDER_KEYS));
        }
        return json(200, result);
    }

    /** Books a slot: status 0 (booked); a coupon it uses becomes used (status 1). */
    private Out addOrder(Req r, String uid) {
        JsonObject u = registered(self(r, uid));
        int business = num(required(r, "orderbusiness"));
        JsonObject operator = find("operators", num(required(r, "operatorid")));
        if (!serves(operator, business)) {
            throw new Fail(400, 4000, "该门店不提供此项服务");
        }
        int orderTime = num(required(r, "ordertime"));
        int frame = num(required(r, "frame"));
        int t = now();
        if (frame != 0 && frame != 1) {
            throw new Fail(400, 4000, "参数错误: frame");
        }
        if (t > orderTime + i(operator, frame == 0 ? "noonendtime" : "dayendtime") || orderTime > t + 7 * 86400) {
            throw new Fail(400, 4000, "该时段不可预约");
        }
        int carId = intParam(r, "carid", 0);
        if (carId != 0 || business >= 3) {
            JsonObject car = findOrNull("cars", carId);
            if (car == null || i(car, "ownerid") != i(u, "id")) {
                throw new Fail(400, 4000, "请选择车辆");
            }
        }
        int couponId = intParam(r, "couponsid", 0);
        JsonObject coupon = null;
        if (couponId != 0) {
            coupon = findOrNull("coupons", couponId);
            if (coupon == null || i(coupon, "ownerid") != i(u, "id") || i(coupon, "status") != 0
                    || i(coupon, "business") != business || i(coupon, "effecttime") > orderTime
                    || orderTime >= i(coupon, "deadtime")) {
                throw new Fail(400, 4000, "优惠券不可用");
            }
        }
        int promotionId = intParam(r, "promotionid", 0);
        if (promotionId != 0) {
            JsonObject promotion = findOrNull("promotions", promotionId);
            if (promotion == null || i(promotion, "business") != business || !active(promotion, orderTime)) {
                throw new Fail(400, 4000, "促销活动不可用");
            }
        }
        JsonObject order = new JsonObject();
        int id = nextId("orders");
        Calendar c = Calendar.getInstance(ZONE);
        c.setTimeInMillis(t * 1000L);
        order.addProperty("id", id);
        order.addProperty("number", String.format("YS%1$tY%1$tm%1$td%2$05d", c, id));
        order.addProperty("orderbusiness", business);
        order.addProperty("operatorid", i(operator, "id"));
        order.addProperty("subscriberid", i(u, "id"));
        order.addProperty("carid", carId);
        order.addProperty("couponsid", couponId);
        order.addProperty("promotionid", promotionId);
        order.addProperty("orderstatus", 0);
        order.addProperty("ordertime", orderTime);
        order.addProperty("frame", frame);
        order.addProperty("timestamp", t);
        list("orders").add(order);
        if (coupon != null) {
            coupon.addProperty("status", 1);
        }
        return json(201, pick(order, ORDER_KEYS));
    }

    // ---------------------------------------------------------------- discussion

    private List<JsonObject> subjectComments(int forum, int subject) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject c : all("comments")) {
            if (i(c, "forumid") == forum && i(c, "subjectid") == subject) {
                result.add(c);
            }
        }
        result.sort(Comparator.comparingInt((JsonObject c) -> i(c, "timestamp")).thenComparingInt(c -> i(c, "id")).reversed());
        return result;
    }

    private JsonObject comment(String[] a) {
        JsonObject c = find("comments", num(a[2]));
        if (i(c, "forumid") != num(a[0]) || i(c, "subjectid") != num(a[1])) {
            throw new Fail(404, 4040, "没有找到评论 " + a[2]);
        }
        return c;
    }

    /** Adds prefix + id, nickname, avatar, sex of a user (nickname falls back to the masked phone). */
    private void person(JsonObject o, String prefix, int userId) {
        JsonObject u = findOrNull("users", userId);
        String nickname = u == null ? "" : s(u, "nickname");
        if (empty(nickname) && u != null && !empty(s(u, "username"))) {
            nickname = s(u, "username").replaceAll("^(\\d{3})\\d{4}(\\d+)$", "$1****$2");
        }
        o.addProperty(prefix + "id", userId);
        o.addProperty(prefix + "nickname", nickname == null ? "" : nickname);
        o.addProperty(prefix + "avatar", u == null || s(u, "avatar") == null ? "" : s(u, "avatar"));
        o.addProperty(prefix + "sex", u == null || !u.has("sex") ? 1 : i(u, "sex"));
    }

    private JsonObject starJson(JsonObject star) {
        return pick(star, "id", "userid", "commentid");
    }

    private JsonObject replyJson(JsonObject reply) {
        JsonObject o = new JsonObject();
        person(o, "sender", i(reply, "senderid"));
        if (i(reply, "consigneeid") > 0) {
            person(o, "consignee", i(reply, "consigneeid"));
        } else {
            o.addProperty("consigneeid", -1);
            o.addProperty("consigneenickname", "");
            o.addProperty("consigneeavatar", "");
            o.addProperty("consigneesex", 1);
        }
        o.addProperty("content", s(reply, "content"));
        o.addProperty("timestamp", i(reply, "timestamp"));
        return o;
    }

    /** A comment with its stars, its reply count and its first maxReplies replies (oldest first). */
    private JsonObject commentJson(JsonObject c, int maxReplies) {
        JsonObject o = pick(c, "id");
        person(o, "sender", i(c, "senderid"));
        o.addProperty("timestamp", i(c, "timestamp"));
        o.addProperty("content", s(c, "content"));
        JsonArray stars = new JsonArray();
        for (JsonObject star : all("stars")) {
            if (i(star, "commentid") == i(c, "id")) {
                stars.add(starJson(star));
            }
        }
        o.add("stars", stars);
        o.addProperty("starcount", stars.size());
        List<JsonObject> replies = new ArrayList<>();
        for (JsonObject reply : all("replies")) {
            if (i(reply, "commentid") == i(c, "id")) {
                replies.add(reply);
            }
        }
        replies.sort(Comparator.comparingInt((JsonObject x) -> i(x, "timestamp")).thenComparingInt(x -> i(x, "id")));
        JsonArray shown = new JsonArray();
        for (int k = 0; k < replies.size() && k < maxReplies; k++) {
            shown.add(replyJson(replies.get(k)));
        }
        o.addProperty("replycount", replies.size());
        o.add("replies", shown);
        return o;
    }

    /** Newest first, or (top) the starred ones, most stars first. */
    private Out comments(Req r, String[] a, boolean top) {
        List<JsonObject> comments = subjectComments(num(a[0]), num(a[1]));
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject c : comments) {
            JsonObject view = commentJson(c, intParam(r, "replycount", 0));
            if (!top || i(view, "starcount") > 0) {
                views.add(view);
            }
        }
        if (top) {
            views.sort(Comparator.comparingInt((JsonObject v) -> -i(v, "starcount")));
        }
        int pageNo = intParam(r, "pageno", 0);
        int pageSize = intParam(r, "pagesize", 10);
        JsonArray result = new JsonArray();
        for (int k = Math.max(0, pageNo * pageSize); k < views.size() && k < (pageNo + 1) * pageSize; k++) {
            result.add(views.get(k));
        }
        return json(200, result);
    }

    private Out commentCount(String[] a) {
        Out out = new Out(200, "text/plain", "");
        out.headers.put("count", String.valueOf(subjectComments(num(a[0]), num(a[1])).size()));
        return out;
    }

    private Out addComment(Req r, String[] a) {
        JsonObject u = registered(auth(r));
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId("comments"));
        c.addProperty("forumid", num(a[0]));
        c.addProperty("subjectid", num(a[1]));
        c.addProperty("senderid", i(u, "id"));
        c.addProperty("content", required(r, "content"));
        c.addProperty("timestamp", now());
        list("comments").add(c);
        return json(201, commentJson(c, 0));
    }

    private Out star(Req r, String[] a) {
        JsonObject u = registered(auth(r));
        JsonObject c = comment(a);
        for (JsonObject star : all("stars")) {
            if (i(star, "commentid") == i(c, "id") && i(star, "userid") == i(u, "id")) {
                throw new Fail(409, 4092, "已经赞过了");
            }
        }
        JsonObject star = new JsonObject();
        star.addProperty("id", nextId("stars"));
        star.addProperty("commentid", i(c, "id"));
        star.addProperty("userid", i(u, "id"));
        list("stars").add(star);
        return json(201, starJson(star));
    }

    private Out unstar(Req r, String[] a) {
        JsonObject u = registered(auth(r));
        JsonObject c = comment(a);
        JsonObject star = find("stars", num(a[3]));
        if (i(star, "commentid") != i(c, "id")) {
            throw new Fail(404, 4040, "没有找到赞 " + a[3]);
        }
        if (i(star, "userid") != i(u, "id")) {
            throw new Fail(403, 4032, "只能取消自己的赞");
        }
        list("stars").remove(star);
        return json(200, starJson(star));
    }

    private Out report(Req r, String[] a) {
        JsonObject u = auth(r);
        JsonObject c = comment(a);
        JsonObject report = new JsonObject();
        report.addProperty("id", nextId("reports"));
        report.addProperty("commentid", i(c, "id"));
        report.addProperty("userid", i(u, "id"));
        report.addProperty("timestamp", now());
        list("reports").add(report);
        System.out.println("[stub-server] report " + i(report, "id") + ": user " + i(u, "id") + " reports comment "
                + i(c, "id") + " \"" + s(c, "content") + "\"");
        return json(201, report);
    }

    private Out reply(Req r, String[] a) {
        JsonObject u = registered(auth(r));
        JsonObject c = comment(a);
        int consignee = intParam(r, "consigneeid", -1);
        if (consignee > 0 && findOrNull("users", consignee) == null) {
            throw new Fail(400, 4000, "回复对象不存在");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", nextId("replies"));
        reply.addProperty("commentid", i(c, "id"));
        reply.addProperty("senderid", i(u, "id"));
        reply.addProperty("consigneeid", consignee > 0 ? consignee : -1);
        reply.addProperty("content", required(r, "content"));
        reply.addProperty("timestamp", now());
        list("replies").add(reply);
        return json(201, replyJson(reply));
    }
}
