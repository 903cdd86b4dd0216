// Stand-in (test scope) for the operator's API server that the app calls: it replaces the real backend, which is not
// part of this project. One path table serves every host the code uses (only the path after the host matters). It
// answers from in-memory state seeded from api-server-seed.json (stubs/server-data, on the test classpath), checks
// what a real server would check, and "sends" SMS by keeping them (lastSms) and printing them to stdout.
//
// Reply envelope (both ApiRequestTask and Retrofit callers):
//   success: HTTP 200 {"status":200,"code":"OK","message":"..","result":<JSON>}
//   failure: HTTP 4xx {"status":N,"code":"..","message":"..","error":{"status":N,"code":"..","message":".."}}
// except GET /v1/version, which answers the bare version document. The server is also the image CDN: replies name
// https://cdn.telecom-app.example/<path> as <this server>/cdn/<path>, which answers a PNG of one colour.
package com.veldeno.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static com.veldeno.stubs.server.Json.GB;
import static com.veldeno.stubs.server.Json.bool;
import static com.veldeno.stubs.server.Json.contains;
import static com.veldeno.stubs.server.Json.find;
import static com.veldeno.stubs.server.Json.inDays;
import static com.veldeno.stubs.server.Json.integer;
import static com.veldeno.stubs.server.Json.money;
import static com.veldeno.stubs.server.Json.now;
import static com.veldeno.stubs.server.Json.obj;
import static com.veldeno.stubs.server.Json.removeIf;
import static com.veldeno.stubs.server.Json.str;

/**
 * Serves the app's API from one JSON tree kept in memory. The constructor fills a route table. For
 * each request, serve() merges the query and form body, matches the path against the table in
 * order and, where the route needs it, resolves the bearer token to a user. It then runs the
 * handler while holding the server's lock, which the test accessors also take. Handlers read and
 * change the tree directly and throw Fail to refuse a request; serve() wraps both outcomes in the
 * reply envelope. Each start() loads the seed afresh and binds to loopback only, so nothing
 * persists between runs.
 */
public final class ApiServer {
    /** The SMS Retriever hash line the app's OTP parser cuts off: a line break and 11 characters. */
    private static final String SMS_HASH_LINE = "\nQ7fKx2mP9vL";
    private static final Pattern MOBILE = Pattern.compile("09\\d{8}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String S = "/v1/account/services/{id}";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String CDN = "https://cdn.telecom-app.example/";

    private HttpServer http;
    private int port;
    private final JsonObject db;
    /**
     * Only the newest text per number is kept: a second SMS to the same number replaces the first,
     * so a test must read a code before anything else is sent there.
     */
    private final Map<String, String> lastSms = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Together with lastReply this lets busy() tell a test when the app has gone quiet. The
     * counter rises before serve() and falls after it, even when serve() throws.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile long lastReply;

    private interface Handler {
        JsonElement handle(Call c) throws Fail;
    }

    private record Route(String method, Pattern path, boolean auth, boolean raw, Handler handler) {
    }

    /** One request: its parameters (query and form body together), path arguments and the signed-in user. */
    private static final class Call {
        final Map<String, String> params;
        final List<String> args = new ArrayList<>();
        JsonObject user;
        String message = "OK";

        Call(Map<String, String> params) {
            this.params = params;
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        String arg(int i) {
            return args.get(i);
        }
    }

    private static final class Fail extends Exception {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A service of the signed-in user: its link (the id the app knows) and the operator's subscriber record. */
    private record Svc(JsonObject link, JsonObject sub) {
    }

    private ApiServer(JsonObject db) {
        this.db = db;
        routes();
    }

    public static ApiServer start(int port) throws IOException {
        // Each call loads the seed again, so every server starts from the same state and nothing
        // written in one run reaches the next.
        ApiServer server = new ApiServer(Json.loadSeed("/api-server-seed.json"));
        server.listen(port);
        return server;
    }

    private void listen(int port) throws IOException {
        // Binds only to the loopback address, so only this machine can connect; a backlog of 0
        // leaves the queue length to the system.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            inFlight.incrementAndGet();
            try {
                serve(ex);
            } finally {
                lastReply = System.currentTimeMillis();
                inFlight.decrementAndGet();
            }
        });
        http.start();
        // The port is read back after binding, so start(0) gets a free port, which port(),
        // baseUrl() and a later resume() then reuse.
        this.port = http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // With no argument it listens on 8089. Joining its own thread blocks forever, so it runs
        // until the process is killed.
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("API server stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Stops answering (a stopped server refuses every connection); its state stays. */
    public void stop() {
        // A delay of 0 does not wait for exchanges still running. This HttpServer is used no more,
        // and resume() builds a new one.
        http.stop(0);
    }

    /** Answers again after stop(), on the same port and with the state it had. */
    public void resume() throws IOException {
        // Only the HttpServer is new: db and lastSms are the same objects, so everything changed
        // before stop() is still there.
        listen(port());
    }

    /** Whether a request is being answered, or one was answered less than quietMillis ago (real time). */
    public boolean busy(long quietMillis) {
        // For example, busy(500) is true 200 ms after the last reply and false 600 ms after it.
        // lastReply starts at 0, so before any request only in-flight work counts.
        return inFlight.get() > 0 || System.currentTimeMillis() - lastReply < quietMillis;
    }

    // ---- accessors for tests (copies, so tests read but do not change the live state) ----

    /** The last SMS text "sent" to this number, or null. */
    public synchronized String lastSms(String mobileNumber) {
        return lastSms.get(mobileNumber);
    }

    /** The whole state: users, links (the services users added), subscribers, vouchers, coupons, verifications... */
    public synchronized JsonObject state() {
        return db.deepCopy();
    }

    public synchronized JsonObject subscriber(String login) {
        return copy(find(arr("subscribers"), "login", login));
    }

    public synchronized JsonObject user(String mobileNumber) {
        return copy(find(arr("users"), "mobile_number", mobileNumber));
    }

    /** The services (links) the app user with this mobile number has added, including ones removed by others. */
    public synchronized JsonArray services(String mobileNumber) {
        JsonObject u = find(arr("users"), "mobile_number", mobileNumber);
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("links")) {
            if (u != null && str(e.getAsJsonObject(), "user_id").equals(str(u, "id"))) out.add(e.deepCopy());
        }
        return out;
    }

    public synchronized JsonObject voucher(String number) {
        return copy(find(arr("vouchers"), "number", number));
    }

    public synchronized JsonObject coupon(String code) {
        return copy(find(arr("coupons"), "code", code));
    }

    /** Puts the server into maintenance (system-status answers 400 with this message); null or "" ends it. */
    public synchronized void setMaintenance(String message) {
        db.getAsJsonObject("system").addProperty("maintenance", message == null ? "" : message);
    }

    /** The version the version document asks the app to update to (x.y.z). */
    public synchronized void setMinVersion(String versionName) {
        db.getAsJsonObject("version").getAsJsonObject("com.veldeno").addProperty("minVersionName", versionName);
    }

    /** Takes every product out of the catalogue: GET /v1/products answers an empty list. */
    public synchronized void withdrawProducts() {
        db.add("products", new JsonArray());
    }

    // ---- path table ----

    private void routes() {
        // onboarding, catalogues and app settings: no token needed
        open("GET", "/v1/system-status", this::systemStatus);
        open("GET", "/v1/configs", c -> db.get("configs").deepCopy());
        open("GET", "/v1/help", c -> db.get("help").deepCopy());
        open("GET", "/v1/pages/{id}", this::page);
        open("GET", "/v1/advertisements", this::advertisements);
        open("GET", "/v1/services", this::serviceTypes);
        open("GET", "/v1/services/{type}", this::serviceType);
        open("GET", "/v1/products", this::products);
        open("GET", "/v1/products/{id}", this::product);
        open("GET", "/v1/popups", c -> db.get("popups").deepCopy());
        open("GET", "/v1/promotion-slides", c -> db.get("promotion_slides").deepCopy());
        open("GET", "/v1/promotions-catalog", this::catalog);
        open("GET", "/v1/promotions-catalog/{type}/{id}", this::catalogDetails);
        routes.add(new Route("GET", path("/v1/version"), false, true, c -> db.get("version").deepCopy()));
        open("POST", "/v1/mobile/verify", this::verifyMobile);
        open("POST", "/v1/mobile/confirm", this::confirmMobile);
        open("POST", "/v1/account/signup", this::signUp);

        // the signed-in app user
        on("GET", "/v1/validate-token", c -> obj("valid", true));
        on("GET", "/v1/account", c -> profile(c.user));
        on("POST", "/v1/account", this::updateProfile);
        on("DELETE", "/v1/account", this::deleteAccount);
        on("GET", "/v1/account/settings", c -> c.user.get("settings").deepCopy());
        on("GET", "/v1/account/notifications", this::notifications);
        on("POST", "/v1/account/mobile-change", this::requestProfileMobileChange);
        on("POST", "/v1/account/mobile-change/confirm", this::confirmProfileMobileChange);
        on("GET", "/v1/account/promotions", this::accountPromotions);
        on("GET", "/v1/promotions/{id}/applicable-services", this::applicableServices);
        on("POST", "/v1/coupons/validate", this::validateCoupon);
        on("POST", "/v1/coupons/redeem", this::redeemCoupon);

        // adding a service, and freeing a device slot of a service not added yet (identified by its login)
        on("POST", "/v1/account/services", this::addService);
        on("POST", "/v1/account/associated-devices", this::associatedDevices);
        on("DELETE", "/v1/account/associated-devices/{id}", this::deleteAssociatedDevice);

        // one service of the user; {id} is the service id given when it was added
        on("POST", S, c -> serviceView(loggedIn(c, c.arg(0))));
        on("DELETE", S, this::removeService);
        on("POST", S + "/verify", c -> {
            loggedIn(c, c.arg(0));
            c.message = "The login details are correct.";
            return new JsonArray();
        });
        on("POST", S + "/update-friendly-name", this::friendlyName);
        on("GET", S + "/packages", c -> packageGroups(type(svc(c, c.arg(0)).sub)));
        on("POST", S + "/package", this::changePackage);
        on("GET", S + "/extrapackages", this::extraPackages);
        on("POST", S + "/extrapackage", this::buyExtraPackage);
        on("POST", S + "/topup", c -> redeemVoucher(c, loggedIn(c, c.arg(0)), voucherByNumber(c.p("voucher"))));
        on("POST", S + "/topup-dvc", this::topUpDamagedVoucher);
        on("POST", S + "/change-pincode", this::changePin);
        on("POST", S + "/change-password", this::changePassword);
        on("POST", S + "/reset-password", this::resetPassword);
        on("POST", S + "/claim-lost", c -> setLost(c, true));
        on("POST", S + "/unclaim-lost", c -> setLost(c, false));
        on("GET", S + "/auto-recharge", c -> obj("auto_recharge_status", autoRechargeStatus(svc(c, c.arg(0)).sub)));
        on("POST", S + "/auto-recharge", this::setAutoRecharge);
        on("GET", S + "/devices", c -> otherDevices(svc(c, c.arg(0))));
        on("DELETE", S + "/devices/{device}", this::deleteDevice);
        on("GET", S + "/contacts", c -> svc(c, c.arg(0)).sub.get("contacts").deepCopy());
        on("POST", S + "/contacts", this::updateContacts);
        on("POST", S + "/mobile-change", this::requestServiceMobileChange);
        on("POST", S + "/mobile-change/confirm", this::confirmServiceMobileChange);
        on("GET", S + "/history", c -> records(c, "history", "startTime", false));
        on("GET", S + "/transactions", c -> records(c, "transactions", "datetime", true));
        on("GET", S + "/payments", c -> records(c, "payments", "date", true));
        on("GET", S + "/pending-orders", c -> newestFirst(svc(c, c.arg(0)).sub.getAsJsonArray("orders"), "created"));
        on("POST", S + "/claim-promotion", c -> {
            Svc s = loggedIn(c, c.arg(0));
            return activatePromotion(c, s, promotion(c.p("promotion_id")), true);
        });
        on("GET", S + "/promotions/{promotion}", this::servicePromotion);
    }

    private void open(String method, String path, Handler h) {
        routes.add(new Route(method, path(path), false, false, h));
    }

    private void on(String method, String path, Handler h) {
        routes.add(new Route(method, path(path), true, false, h));
    }

    private static Pattern path(String template) {
        return Pattern.compile(template.replaceAll("\\{\\w+}", "([^/]+)"));
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/cdn/")) {
            image(ex);
            return;
        }
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        // The body is parsed after the query, so a key given in both takes the body's value; a
        // pair without "=" gets the empty string.
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        // Trailing slashes are cut, so "/v1/account/" finds the same route as "/v1/account".
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        int status = 200;
        JsonElement body;
        synchronized (this) {
            try {
                body = dispatch(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("Authorization"), params);
            } catch (Fail f) {
                status = f.status;
                JsonObject error = obj("status", f.status, "code", f.code, "message", f.getMessage());
                body = obj("status", f.status, "code", f.code, "message", f.getMessage(), "error", error);
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                JsonObject error = obj("status", 500, "code", "SERVER_ERROR", "message", String.valueOf(e));
                body = obj("status", 500, "code", "SERVER_ERROR", "message", String.valueOf(e), "error", error);
            }
        }
        byte[] bytes = GSON.toJson(body).replace(CDN, baseUrl() + "/cdn/").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A 600x300 PNG of one colour, the colour chosen by the path. */
    private static void image(HttpExchange ex) throws IOException {
        BufferedImage img = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The hue is the low eight bits of the path's hash scaled to 0..1, so the same path always
        // gets the same colour.
        g.setColor(Color.getHSBColor((ex.getRequestURI().getPath().hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, 600, 300);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private JsonElement dispatch(String method, String path, String auth, Map<String, String> params) throws Fail {
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!r.method.equalsIgnoreCase(method) || !m.matches()) continue;
            Call c = new Call(params);
            for (int i = 1; i <= m.groupCount(); i++) c.args.add(m.group(i));
            // The token is checked before the handler runs, so a signed-in route with a missing or
            // unknown token answers 401 whatever its path arguments are.
            if (r.auth) c.user = signedIn(auth);
            JsonElement result = r.handler.handle(c);
            if (r.raw) return result;
            return obj("status", 200, "code", "OK", "message", c.message, "result", result);
        }
        // Reached when no route matches both method and path, so a known path asked with another
        // method also gets this 404.
        throw new Fail(404, "NOT_FOUND", "No such endpoint: " + method + " " + path);
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Fail bad(String code, String message) {
        return new Fail(400, code, message);
    }

    private static Fail notFound(String code, String message) {
        return new Fail(404, code, message);
    }

    // ---- state helpers ----

    private JsonArray arr(String key) {
        return db.getAsJsonArray(key);
    }

    private static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    private int nextId() {
        int id = db.get("next_id").getAsInt();
        db.addProperty("next_id", id + 1);
        return id;
    }

    private void sendSms(String number, String text) {
        lastSms.put(number, text);
        System.out.println("SMS to " + number + ": " + text);
    }

    private String newCode() {
        // Zero-padded to six digits, e.g. 4217 gives "004217"; tests read the code back through
        // lastSms().
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private String randomText(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    private static void checkMobile(String mobile) throws Fail {
        if (!MOBILE.matcher(mobile).matches()) {
            throw bad("INVALID_MOBILE_NUMBER", "Enter a 10-digit mobile number starting with 09.");
        }
    }

    private static boolean arabic(Call c) {
        return "0".equals(c.p("language"));
    }

    /** Sorted by dateKey (and "time", where a list keeps it apart); items of the same moment last-added first. */
    private static JsonArray newestFirst(JsonArray list, String dateKey) {
        List<JsonObject> items = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) items.add(list.get(i).getAsJsonObject().deepCopy());
        items.sort((a, b) -> (str(b, dateKey) + str(b, "time")).compareTo(str(a, dateKey) + str(a, "time")));
        JsonArray out = new JsonArray();
        items.forEach(out::add);
        return out;
    }

    // ---- system, content and catalogues ----

    private JsonElement systemStatus(Call c) throws Fail {
        String maintenance = str(db.getAsJsonObject("system"), "maintenance");
        if (!maintenance.isEmpty()) throw new Fail(400, "MAINTENANCE", maintenance);
        return obj("status", "up");
    }

    private JsonElement page(Call c) throws Fail {
        JsonObject page = db.getAsJsonObject("pages").getAsJsonObject(c.arg(0));
        if (page == null) throw notFound("PAGE_NOT_FOUND", "This page does not exist.");
        JsonObject text = page.getAsJsonObject(arabic(c) ? "ar" : "en");
        return obj("id", c.arg(0), "title", str(text, "title"), "content", str(text, "content"));
    }

    private JsonElement advertisements(Call c) {
        JsonArray out = new JsonArray();
        String screen = c.p("targeted_screen");
        for (JsonElement e : arr("advertisements")) {
            JsonObject ad = e.getAsJsonObject().deepCopy();
            if (!screen.isEmpty() && !contains(ad.getAsJsonArray("screens"), screen)) continue;
            ad.remove("screens");
            out.add(ad);
        }
        return out;
    }

    private JsonElement serviceTypes(Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("service_types")) {
            JsonObject t = e.getAsJsonObject();
            out.add(obj("id", integer(t, "id"), "name", str(t, "name"), "card_image", str(t, "card_image")));
        }
        return out;
    }

    private JsonElement serviceType(Call c) throws Fail {
        JsonObject t = find(arr("service_types"), "id", c.arg(0));
        if (t == null) throw notFound("SERVICE_TYPE_NOT_FOUND", "This service type does not exist.");
        return t.deepCopy();
    }

    private JsonElement products(Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("products")) {
            JsonObject p = e.getAsJsonObject();
            out.add(obj("id", str(p, "id"), "title", str(p, "title"), "logo_colored", str(p, "logo_colored")));
        }
        return out;
    }

    private JsonElement product(Call c) throws Fail {
        JsonObject p = find(arr("products"), "id", c.arg(0));
        if (p == null) throw notFound("PRODUCT_NOT_FOUND", "This product does not exist.");
        JsonObject out = p.deepCopy();
        out.remove("service_type");
        out.add("groups", packageGroups(integer(p, "service_type")));
        return out;
    }

    /**
     * The package catalogue of a service type as [{type: monthly|payg, packages: [...]}]. The lists give the speed in
     * Mb/s as a bare number ("Unlimited" stays) and the quota in GB, "∞" for a package without a quota limit.
     */
    private JsonArray packageGroups(int serviceType) {
        JsonArray groups = new JsonArray();
        for (String kind : new String[]{"monthly", "payg"}) {
            JsonArray list = new JsonArray();
            for (JsonElement e : arr("packages")) {
                JsonObject pk = e.getAsJsonObject();
                if (integer(pk, "service_type") != serviceType || !kind.equals(str(pk, "type"))) continue;
                JsonObject item = pk.deepCopy();
                item.remove("service_type");
                if (pk.has("speed")) item.addProperty("speed", str(pk, "speed").replace(" Mbps", ""));
                if ("-1".equals(str(pk, "quota"))) item.addProperty("quota", "\u221E");
                list.add(item);
            }
            if (list.size() > 0) groups.add(obj("type", kind, "packages", list));
        }
        return groups;
    }

    private JsonElement catalog(Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("promotion_catalog")) {
            JsonObject p = e.getAsJsonObject();
            out.add(obj("id", integer(p, "id"), "name", str(p, "name"), "description", str(p, "description"),
                    "image_url", str(p, "image_url"), "type", str(p, "type"), "link", str(p, "link")));
        }
        return out;
    }

    /** A catalogue entry with its packages spelled out; "promotion" ids that are no catalogue entry show that promotion. */
    private JsonElement catalogDetails(Call c) throws Fail {
        String type = c.arg(0);
        JsonObject entry = null;
        for (JsonElement e : arr("promotion_catalog")) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "id").equals(c.arg(1)) && str(o, "type").equals(type)) entry = o;
        }
        if (entry != null) {
            JsonObject out = obj("id", integer(entry, "id"), "name", str(entry, "name"), "title", str(entry, "name"),
                    "description", str(entry, "description"), "image_url", str(entry, "image_url"), "type", type);
            if (entry.has("products")) out.add("products", catalogProducts(entry.getAsJsonArray("products")));
            if (entry.has("promotions")) {
                JsonArray groups = new JsonArray();
                for (JsonElement e : entry.getAsJsonArray("promotions")) {
                    JsonObject g = e.getAsJsonObject();
                    groups.add(obj("title", str(g, "title"), "description", str(g, "description"),
                            "products", catalogProducts(g.getAsJsonArray("products"))));
                }
                out.add("promotions", groups);
            }
            return out;
        }
        JsonObject p = "promotion".equals(type) ? promotion(c.arg(1)) : null;
        if (p == null) throw notFound("PROMOTION_NOT_FOUND", "This promotion does not exist.");
        JsonArray products = new JsonArray();
        for (JsonElement t : p.getAsJsonArray("service_types")) {
            JsonObject st = find(arr("service_types"), "id", t.getAsString());
            JsonArray packages = new JsonArray();
            packages.add(catalogPackage(p));
            products.add(obj("code", t.getAsString(), "title", str(st, "name"), "packages", packages));
        }
        return obj("id", integer(p, "id"), "name", str(p, "title"), "title", str(p, "title"), "description", str(p, "description"),
                "image_url", str(p, "image"), "type", "promotion", "products", products);
    }

    private JsonArray catalogProducts(JsonArray products) {
        JsonArray out = new JsonArray();
        for (JsonElement e : products) {
            JsonObject product = e.getAsJsonObject();
            JsonArray packages = new JsonArray();
            for (JsonElement id : product.getAsJsonArray("packages")) packages.add(catalogPackage(promotion(id.getAsString())));
            out.add(obj("code", str(product, "code"), "title", str(product, "title"), "packages", packages));
        }
        return out;
    }

    private static JsonObject catalogPackage(JsonObject p) {
        return obj("promotion_id", integer(p, "id"), "title", str(p, "title"), "logo", str(p, "image"),
                "availability", p.get("availability").deepCopy(), "validity", integer(p, "validity"), "type", str(p, "type"),
                "value", integer(p, "value"), "cost", integer(p, "cost"), "offpeak", p.has("offpeak") ? p.get("offpeak").deepCopy() : null);
    }

    // ---- sign-up and the app user's profile ----

    private JsonElement verifyMobile(Call c) throws Fail {
        String mobile = c.p("mobile_number"), device = c.p("device_unique_id");
        checkMobile(mobile);
        if (device.isEmpty()) throw bad("DEVICE_ID_REQUIRED", "The device id is missing.");
        removeIf(arr("verifications"), v -> "signup".equals(str(v, "purpose")) && mobile.equals(str(v, "mobile_number")));
        newVerification("signup", mobile, device, null, null);
        c.message = "A verification code was sent to " + mobile + ".";
        return obj("mobile_number", mobile, "code_length", 6);
    }

    /** Stores a code for this number, "sends" it in the app's OTP format and returns the request id. */
    private String newVerification(String purpose, String mobile, String device, String userId, String linkId) {
        String requestId = "REQ" + nextId();
        String code = newCode();
        arr("verifications").add(obj("request_id", requestId, "purpose", purpose, "mobile_number", mobile,
                "device_unique_id", device, "user_id", userId, "link_id", linkId, "code", code, "confirmed", false, "created", now()));
        sendSms(mobile, "<#> Your verification code is: " + code + SMS_HASH_LINE);
        return requestId;
    }

    /** Confirms the code of a sign-up or profile-number verification for this number and device. */
    private JsonElement confirmMobile(Call c) throws Fail {
        String mobile = c.p("mobile_number");
        JsonObject v = null;
        for (JsonElement e : arr("verifications")) {
            JsonObject o = e.getAsJsonObject();
            if (mobile.equals(str(o, "mobile_number")) && !"service".equals(str(o, "purpose"))
                    && str(o, "device_unique_id").equals(c.p("device_unique_id"))) v = o;
        }
        if (v == null) throw bad("VERIFICATION_NOT_REQUESTED", "No verification code was requested for this number on this device.");
        if (!str(v, "code").equals(c.p("verification_code"))) throw bad("INVALID_VERIFICATION_CODE", "The verification code is not correct.");
        v.addProperty("confirmed", true);
        c.message = "Your mobile number is verified.";
        return obj("mobile_number", mobile, "verified", true);
    }

    /** Creates the user of a confirmed number and device (or signs an existing one in on this device): a new token. */
    private JsonElement signUp(Call c) throws Fail {
        String mobile = c.p("mobile_number"), device = c.p("device_unique_id");
        JsonObject v = null;
        for (JsonElement e : arr("verifications")) {
            JsonObject o = e.getAsJsonObject();
            if ("signup".equals(str(o, "purpose")) && mobile.equals(str(o, "mobile_number"))
                    && device.equals(str(o, "device_unique_id")) && bool(o, "confirmed")) v = o;
        }
        if (v == null) throw bad("MOBILE_NOT_VERIFIED", "Verify your mobile number on this device first.");
        if (c.p("firstname").isEmpty()) throw bad("INVALID_FIRSTNAME", "Enter your first name.");
        if (c.p("lastname").isEmpty()) throw bad("INVALID_LASTNAME", "Enter your last name.");
        if (!c.p("email").isEmpty() && !EMAIL.matcher(c.p("email")).matches()) throw bad("INVALID_EMAIL", "Enter a valid e-mail address.");
        arr("verifications").remove(v);
        JsonObject user = find(arr("users"), "mobile_number", mobile);
        if (user == null) {
            user = obj("id", nextId(), "mobile_number", mobile, "signup_type", "mobile",
                    "settings", obj("notifications_enabled", true), "notifications", new JsonArray());
            arr("users").add(user);
        }
        // A new random token replaces the user's only one, so after signing up again on any device
        // the earlier token answers 401. Tokens have no expiry here.
        String token = "tok-" + randomText(32);
        user.addProperty("device_unique_id", device);
        user.addProperty("token", token);
        for (String k : new String[]{"firstname", "lastname", "email"}) user.addProperty(k, c.p(k));
        c.message = "Welcome, " + c.p("firstname") + ".";
        JsonObject out = profile(user);
        out.addProperty("token", token);
        return out;
    }

    private JsonObject signedIn(String authorization) throws Fail {
        // Takes the token with or without a "Bearer " prefix, in any letter case.
        String token = authorization == null ? "" : authorization.replaceFirst("(?i)^Bearer\\s+", "").trim();
        JsonObject user = token.isEmpty() ? null : find(arr("users"), "token", token);
        if (user == null) throw new Fail(401, "UNAUTHORIZED", "Your session is no longer valid. Please sign up again.");
        return user;
    }

    private static JsonObject profile(JsonObject u) {
        return obj("mobile_number", str(u, "mobile_number"), "firstname", str(u, "firstname"), "lastname", str(u, "lastname"),
                "email", str(u, "email"), "signup_type", str(u, "signup_type"));
    }

    private JsonElement updateProfile(Call c) throws Fail {
        boolean any = false;
        for (String k : new String[]{"firstname", "lastname", "email"}) {
            if (!c.params.containsKey(k)) continue;
            String v = c.p(k);
            if (k.equals("email") ? !EMAIL.matcher(v).matches() : v.isEmpty()) {
                throw bad("INVALID_" + k.toUpperCase(), k.equals("email") ? "Enter a valid e-mail address." : "The name cannot be empty.");
            }
            c.user.addProperty(k, v);
            any = true;
        }
        if (!any) throw bad("NOTHING_TO_UPDATE", "Nothing to update.");
        c.message = "Your profile was updated.";
        return profile(c.user);
    }

    private JsonElement deleteAccount(Call c) {
        String id = str(c.user, "id");
        removeIf(arr("links"), l -> id.equals(str(l, "user_id")));
        arr("users").remove(c.user);
        c.message = "Your profile was deleted.";
        return obj("deleted", true);
    }

    private JsonElement notifications(Call c) {
        JsonArray all = arr("notifications").deepCopy();
        all.addAll(c.user.getAsJsonArray("notifications"));
        return newestFirst(all, "datetime");
    }

    private JsonElement requestProfileMobileChange(Call c) throws Fail {
        String mobile = c.p("mobile_number");
        checkMobile(mobile);
        if (mobile.equals(str(c.user, "mobile_number"))) throw bad("SAME_MOBILE_NUMBER", "This is already your mobile number.");
        if (find(arr("users"), "mobile_number", mobile) != null) throw bad("MOBILE_NUMBER_IN_USE", "This mobile number belongs to another account.");
        String requestId = newVerification("profile", mobile, str(c.user, "device_unique_id"), str(c.user, "id"), null);
        c.message = "A verification code was sent to " + mobile + ".";
        return obj("request_id", requestId);
    }

    /** After POST /v1/mobile/confirm accepted the code sent to the new number, the profile takes that number. */
    private JsonElement confirmProfileMobileChange(Call c) throws Fail {
        JsonObject v = find(arr("verifications"), "request_id", c.p("request_id"));
        if (v == null || !"profile".equals(str(v, "purpose")) || !str(v, "user_id").equals(str(c.user, "id"))) {
            throw bad("INVALID_REQUEST", "This mobile number change request is not valid.");
        }
        if (!bool(v, "confirmed")) throw bad("MOBILE_NOT_VERIFIED", "Confirm the code sent to the new number first.");
        if (find(arr("users"), "mobile_number", str(v, "mobile_number")) != null) throw bad("MOBILE_NUMBER_IN_USE", "This mobile number belongs to another account.");
        c.user.addProperty("mobile_number", str(v, "mobile_number"));
        arr("verifications").remove(v);
        c.message = "Your mobile number was changed to " + str(v, "mobile_number") + ".";
        return profile(c.user);
    }

    // ---- services: links between app users and the operator's subscribers ----

    private JsonObject subscriberOf(JsonObject link) {
        return find(arr("subscribers"), "login", str(link, "login"));
    }

    private static int type(JsonObject sub) {
        return integer(sub, "service_type");
    }

    private static boolean isPhone(JsonObject sub) {
        return type(sub) == 9 || type(sub) == 10;
    }

    /** Logins are kept without the "@domain" suffix the app shows beside the field. */
    private static String normLogin(String login) {
        int at = login.indexOf('@');
        return (at < 0 ? login : login.substring(0, at)).trim();
    }

    /** A link of the signed-in user that the service still accepts. */
    private Svc svc(Call c, String id) throws Fail {
        JsonObject link = ownLink(c, id);
        if (bool(link, "removed")) {
            throw bad("ACCOUNT_IS_NOT_ASSOCIATED_WITH_SERVICE", "This device was removed from the service. Add the service again to use it.");
        }
        return new Svc(link, subscriberOf(link));
    }

    private JsonObject ownLink(Call c, String id) throws Fail {
        JsonObject link = find(arr("links"), "id", id);
        if (link == null || !str(link, "user_id").equals(str(c.user, "id"))) {
            throw notFound("SERVICE_NOT_FOUND", "This service is not in your account.");
        }
        return link;
    }

    /** svc() plus the service's own login check on the identity params the app sends. */
    private Svc loggedIn(Call c, String id) throws Fail {
        Svc s = svc(c, id);
        checkLogin(s.sub, c);
        return s;
    }

    /** Identity params: username or number, password (ADSL/WiMAX/FTTH), pin or lte_pin (required for phone lines). */
    private static void checkLogin(JsonObject sub, Call c) throws Fail {
        String login = normLogin(c.p("number").isEmpty() ? c.p("username") : c.p("number"));
        String pin = c.p("lte_pin").isEmpty() ? c.p("pin") : c.p("lte_pin");
        boolean ok = (login.isEmpty() || login.equals(str(sub, "login")))
                && (isPhone(sub) || c.p("password").equals(str(sub, "password")))
                && (isPhone(sub) ? pin.equals(str(sub, "pin")) : pin.isEmpty() || pin.equals(str(sub, "pin")));
        if (!ok) throw bad("INVALID_LOGIN", "The login details of this service are not correct.");
    }

    /** The subscriber named by service_type and username/number, with its login checked. */
    private JsonObject subscriberByLogin(Call c) throws Fail {
        String login = normLogin(c.p("number").isEmpty() ? c.p("username") : c.p("number"));
        for (JsonElement e : arr("subscribers")) {
            JsonObject sub = e.getAsJsonObject();
            if (str(sub, "login").equals(login) && str(sub, "service_type").equals(c.p("service_type"))) {
                checkLogin(sub, c);
                return sub;
            }
        }
        throw bad("INVALID_LOGIN", "No service of this type matches these login details.");
    }

    private List<JsonObject> devicesOf(JsonObject sub) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr("links")) {
            JsonObject l = e.getAsJsonObject();
            if (str(l, "login").equals(str(sub, "login")) && !bool(l, "removed")) out.add(l);
        }
        return out;
    }

    /** The app users (devices) that use a service: [{id, mobile_number}], id being their service id. */
    private JsonArray deviceList(JsonObject sub) {
        JsonArray out = new JsonArray();
        for (JsonObject l : devicesOf(sub)) {
            JsonObject u = find(arr("users"), "id", str(l, "user_id"));
            out.add(obj("id", integer(l, "id"), "mobile_number", str(u, "mobile_number")));
        }
        return out;
    }

    /** The devices of a service but the caller's own, which the app lists itself as "(you)". */
    private JsonArray otherDevices(Svc s) {
        JsonArray out = new JsonArray();
        for (JsonElement d : deviceList(s.sub)) if (!str(d.getAsJsonObject(), "id").equals(str(s.link, "id"))) out.add(d);
        return out;
    }

    private JsonElement addService(Call c) throws Fail {
        JsonObject sub = subscriberByLogin(c);
        for (JsonObject l : devicesOf(sub)) {
            if (str(l, "user_id").equals(str(c.user, "id"))) throw bad("SERVICE_ALREADY_ADDED", "This service is already in your account.");
        }
        int max = integer(sub, "max_devices");
        // Only links not marked removed count here: with max_devices 2 and two devices in use, a
        // third is refused until one is removed.
        if (devicesOf(sub).size() >= max) {
            throw bad("MAX_ACCOUNTS_PER_SERVICE_EXCEEDED", "This service is already used on " + max + " device(s). Remove one to add it here.");
        }
        int id = nextId();
        String name = c.p("friendly_name").isEmpty() ? str(sub, "login") : c.p("friendly_name");
        arr("links").add(obj("id", id, "user_id", integer(c.user, "id"), "login", str(sub, "login"), "friendly_name", name));
        c.message = "The service was added to your account.";
        return obj("service_id", String.valueOf(id));
    }

    private JsonElement associatedDevices(Call c) throws Fail {
        return deviceList(subscriberByLogin(c));
    }

    private JsonElement deleteAssociatedDevice(Call c) throws Fail {
        return removeDevice(c, subscriberByLogin(c), c.arg(0));
    }

    private JsonElement deleteDevice(Call c) throws Fail {
        return removeDevice(c, svc(c, c.arg(0)).sub, c.arg(1));
    }

    /** The device's link stays, marked removed, so its owner learns the service is no longer associated. */
    private JsonElement removeDevice(Call c, JsonObject sub, String deviceId) throws Fail {
        JsonObject link = null;
        for (JsonObject l : devicesOf(sub)) if (str(l, "id").equals(deviceId)) link = l;
        if (link == null) throw notFound("DEVICE_NOT_FOUND", "This device does not use this service.");
        link.addProperty("removed", true);
        c.message = "The device was removed from the service.";
        return deviceList(sub);
    }

    private JsonElement removeService(Call c) throws Fail {
        JsonObject link = ownLink(c, c.arg(0));
        arr("links").remove(link);
        c.message = "The service was removed from your account.";
        return obj("service_id", c.arg(0));
    }

    private JsonElement friendlyName(Call c) throws Fail {
        Svc s = svc(c, c.arg(0));
        if (c.p("friendly_name").isEmpty()) throw bad("INVALID_FRIENDLY_NAME", "The name cannot be empty.");
        s.link.addProperty("friendly_name", c.p("friendly_name"));
        c.message = "The service was renamed.";
        return obj("friendly_name", c.p("friendly_name"));
    }

    /** The refresh object: what the service screens show, from the current state. */
    private JsonObject serviceView(Svc s) {
        JsonObject sub = s.sub;
        boolean lost = bool(sub, "lost");
        // the app reads the credit in dirham (1/1000 LYD)
        JsonObject balances = sub.getAsJsonObject("balances").deepCopy();
        // Credit is held in LYD with decimals and sent in thousandths, rounded half up: "12.3455"
        // becomes "12346".
        balances.getAsJsonObject("credit").addProperty("amount", credit(sub).movePointRight(3).setScale(0, RoundingMode.HALF_UP).toPlainString());
        return obj("id", str(s.link, "id"), "username", str(sub, "login"), "service_type", str(sub, "service_type"),
                "status", lost ? "Lost" : str(sub, "status"), "isLost", String.valueOf(lost), "sms_account_id", str(sub, "sms_account_id"),
                "friendly_name", str(s.link, "friendly_name"), "balances", balances,
                "package", packageView(sub), "allowed_actions", allowedActions(sub), "promotions", promotionsOf(sub));
    }

    private JsonObject packageOf(JsonObject sub) {
        return find(arr("packages"), "id", str(sub, "package_id"));
    }

    private static boolean monthly(JsonObject pk) {
        return "monthly".equals(str(pk, "type"));
    }

    private JsonObject packageView(JsonObject sub) {
        JsonObject pk = packageOf(sub);
        String quota = str(pk, "quota");
        // Bought extra gigabytes add to the quota: a quota of "50" with extra_quota_gb 10 shows
        // "60", while "-1" and an empty quota stay as they are.
        if (!quota.isEmpty() && !quota.equals("-1")) quota = String.valueOf(Integer.parseInt(quota) + integer(sub, "extra_quota_gb"));
        JsonObject v = obj("id", str(pk, "id"), "name", str(pk, "title"), "type", str(pk, "type"), "max_speed", str(pk, "speed"),
                "quota", quota, "peak_price", pk.has("price_peak") ? str(pk, "price_peak") : str(pk, "price"),
                "off_peak_price", str(pk, "price_off_peak"), "status", str(sub, "package_status"));
        for (String k : new String[]{"peak_start_time", "peak_end_time", "off_peak_start_time", "off_peak_end_time",
                "minutes_quota", "sms_quota", "mms_quota", "gprs_quota"}) {
            if (pk.has(k)) v.add(k, pk.get(k).deepCopy());
        }
        v.add("offpeak", pk.has("offpeak") ? pk.get("offpeak").deepCopy() : obj("enabled", false, "quota_gb", 0, "start_time", "", "end_time", ""));
        return v;
    }

    // The reasons an action is refused ("" = allowed); allowed_actions and the actions themselves use the same ones.

    private static String lostBlock(JsonObject sub) {
        return bool(sub, "lost") ? "Not available while the service is reported lost." : "";
    }

    private String reorderBlock(JsonObject sub) {
        JsonObject pk = packageOf(sub);
        if (!lostBlock(sub).isEmpty()) return lostBlock(sub);
        if (!monthly(pk)) return "Pay-as-you-go packages are not renewed.";
        if (credit(sub).compareTo(money(str(pk, "price"))) < 0) return "Your balance is not enough to renew this package.";
        return "";
    }

    private String extraBlock(JsonObject sub) {
        JsonObject pk = packageOf(sub);
        if (!lostBlock(sub).isEmpty()) return lostBlock(sub);
        if (!monthly(pk)) return "Extra packages are for monthly packages only.";
        if ("-1".equals(str(pk, "quota"))) return "Your package is already unlimited.";
        if (extrasOf(sub).size() == 0) return "No extra packages are offered for this service.";
        return "";
    }

    private JsonObject allowedActions(JsonObject sub) {
        return obj("reorder", allowed(reorderBlock(sub)), "change_package", allowed(lostBlock(sub)), "buy_extra", allowed(extraBlock(sub)));
    }

    private static JsonObject allowed(String reason) {
        return obj("enabled", reason.isEmpty(), "reason", reason);
    }

    private static void require(String block) throws Fail {
        if (!block.isEmpty()) throw bad("ACTION_NOT_ALLOWED", block);
    }

    private static BigDecimal credit(JsonObject sub) {
        return money(str(sub.getAsJsonObject("balances").getAsJsonObject("credit"), "amount"));
    }

    private static void charge(JsonObject sub, BigDecimal amount) throws Fail {
        BigDecimal left = credit(sub).subtract(amount);
        if (left.signum() < 0) throw bad("INSUFFICIENT_BALANCE", "Your balance is not enough: " + money(amount) + " LYD are needed.");
        sub.getAsJsonObject("balances").getAsJsonObject("credit").addProperty("amount", money(left));
    }

    /** Notes what the user did in the service's transactions (and payments / orders) and in the user's notifications. */
    private static void record(Call c, Svc s, String label, BigDecimal payment, String order) {
        String t = now();
        s.sub.getAsJsonArray("transactions").add(obj("label", label, "datetime", t));
        if (payment != null) {
            s.sub.getAsJsonArray("payments").add(obj("description", label, "date", t.substring(0, 10), "time", t.substring(11), "amount", money(payment)));
        }
        if (order != null) s.sub.getAsJsonArray("orders").add(obj("title", order, "created", t, "status", "Completed"));
        c.user.getAsJsonArray("notifications").add(obj("text", label + " (" + str(s.link, "friendly_name") + ")", "label", "Service", "datetime", t));
    }

    /** A new monthly period: the package's allowances are granted again and the service is active. */
    private static void startPeriod(JsonObject sub, JsonObject pk) {
        JsonObject b = sub.getAsJsonObject("balances");
        String valid = inDays(30);
        if (type(sub) == 9) {
            for (String k : new String[]{"minutes", "sms", "mms"}) b.add(k, obj("amount", str(pk, k + "_quota"), "validDate", valid));
        } else {
            // A package with no quota limit ("-1") gets a quota balance of 0 bytes here.
            long quota = Math.max(0, Long.parseLong(str(pk, "quota")));
            b.add("quota", obj("amount", String.valueOf(quota * GB), "validDate", valid));
        }
        JsonObject credit = b.getAsJsonObject("credit");
        if (str(credit, "validDate").compareTo(valid) < 0) credit.addProperty("validDate", valid);
        sub.addProperty("extra_quota_gb", 0);
        sub.addProperty("status", "Active");
        sub.addProperty("package_status", "Active");
    }

    private JsonElement changePackage(Call c) throws Fail {
        Svc s = loggedIn(c, c.arg(0));
        JsonObject pk = find(arr("packages"), "id", c.p("package_id"));
        if (pk == null || integer(pk, "service_type") != type(s.sub)) throw notFound("PACKAGE_NOT_FOUND", "This package is not offered for this service.");
        boolean renew = str(pk, "id").equals(str(s.sub, "package_id"));
        // A renewal must pass reorderBlock's balance check; a change to another package is refused
        // only while the service is lost. A pay-as-you-go package costs nothing here.
        require(renew ? reorderBlock(s.sub) : lostBlock(s.sub));
        BigDecimal price = monthly(pk) ? money(str(pk, "price")) : BigDecimal.ZERO;
        charge(s.sub, price);
        s.sub.addProperty("package_id", str(pk, "id"));
        if (monthly(pk)) startPeriod(s.sub, pk);
        String what = (renew ? "Package renewed: " : "Package changed to ") + str(pk, "title");
        record(c, s, what, price.signum() > 0 ? price : null, what);
        c.message = renew ? "Your package " + str(pk, "title") + " was renewed." : "Your package is now " + str(pk, "title") + ".";
        return packageView(s.sub);
    }

    private JsonArray extrasOf(JsonObject sub) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("extra_packages")) {
            JsonObject x = e.getAsJsonObject();
            if (integer(x, "service_type") == type(sub)) out.add(obj("id", str(x, "id"), "amount", str(x, "amount"), "price", str(x, "price")));
        }
        return out;
    }

    private JsonElement extraPackages(Call c) throws Fail {
        return extrasOf(svc(c, c.arg(0)).sub);
    }

    private JsonElement buyExtraPackage(Call c) throws Fail {
        Svc s = loggedIn(c, c.arg(0));
        JsonObject x = find(extrasOf(s.sub), "id", c.p("extrapackage_id"));
        if (x == null) throw notFound("EXTRA_PACKAGE_NOT_FOUND", "This extra package is not offered for this service.");
        require(extraBlock(s.sub));
        charge(s.sub, money(str(x, "price")));
        s.sub.addProperty("extra_quota_gb", integer(s.sub, "extra_quota_gb") + Integer.parseInt(str(x, "amount")));
        String what = "Extra package: " + str(x, "amount") + " GB";
        record(c, s, what, money(str(x, "price")), what);
        c.message = str(x, "amount") + " GB were added to your package.";
        return obj("extrapackage_id", str(x, "id"), "amount", str(x, "amount"));
    }

    // ---- top-ups ----

    private JsonObject voucherByNumber(String number) throws Fail {
        JsonObject v = find(arr("vouchers"), "number", number.replaceAll("[^0-9]", ""));
        if (v == null) throw bad("INVALID_VOUCHER", "This voucher number is not valid.");
        return v;
    }

    private JsonElement redeemVoucher(Call c, Svc s, JsonObject voucher) throws Fail {
        if (!str(voucher, "used_by").isEmpty()) throw bad("VOUCHER_ALREADY_USED", "This voucher was already used.");
        BigDecimal value = money(str(voucher, "value"));
        JsonObject credit = s.sub.getAsJsonObject("balances").getAsJsonObject("credit");
        credit.addProperty("amount", money(credit(s.sub).add(value)));
        if (str(credit, "validDate").compareTo(inDays(30)) < 0) credit.addProperty("validDate", inDays(30));
        if ("Expired".equals(str(s.sub, "status"))) s.sub.addProperty("status", "Active");
        voucher.addProperty("used_by", str(s.sub, "login"));
        voucher.addProperty("used_at", now());
        record(c, s, "Voucher top-up: " + money(value), value, null);
        c.message = "Your balance was topped up with " + money(value) + " LYD.";
        return obj("credit", str(credit, "amount"), "value", money(value));
    }

    /** A damaged voucher: its serial number and its digits, 'x' for each unreadable one. */
    private JsonElement topUpDamagedVoucher(Call c) throws Fail {
        Svc s = loggedIn(c, c.arg(0));
        JsonObject conf = db.getAsJsonObject("configs");
        if (!bool(conf, "dvc_enabled")) throw bad("DVC_DISABLED", "Damaged vouchers cannot be used at the moment.");
        String serial = c.p("serial_number"), digits = c.p("voucher").toLowerCase();
        if (serial.length() != integer(conf, "dvc_serial_length")) throw bad("INVALID_SERIAL", "This serial number is not valid.");
        if (!digits.matches("[0-9x]*") || digits.length() != integer(conf, "dvc_voucher_length")) {
            throw bad("INVALID_VOUCHER", "This voucher number is not valid.");
        }
        // With a dvc_voucher_length of 6 and dvc_max_missing_digits 1, "12x4x6" counts 2 missing
        // digits and is refused.
        int missing = digits.replaceAll("[0-9]", "").length();
        int max = integer(conf, "dvc_max_missing_digits");
        if (missing > max) throw bad("TOO_MANY_MISSING_DIGITS", "At most " + max + " digits may be unreadable.");
        JsonObject voucher = find(arr("vouchers"), "serial", serial);
        if (voucher == null) throw bad("INVALID_SERIAL", "This serial number is not valid.");
        String number = str(voucher, "number");
        for (int i = 0; i < digits.length(); i++) {
            if (digits.charAt(i) != 'x' && digits.charAt(i) != number.charAt(i)) {
                throw bad("VOUCHER_SERIAL_MISMATCH", "The voucher digits do not match this serial number.");
            }
        }
        return redeemVoucher(c, s, voucher);
    }

    // ---- service settings ----

    private JsonElement changePin(Call c) throws Fail {
        Svc s = loggedIn(c, c.arg(0));
        if (!c.p("old_pin_code").equals(str(s.sub, "pin"))) throw bad("INVALID_OLD_PIN", "The old PIN is not correct.");
        if (!c.p("new_pin_code").matches("\\d{4,8}")) throw bad("INVALID_PIN", "The new PIN must have 4 to 8 digits.");
        s.sub.addProperty("pin", c.p("new_pin_code"));
        record(c, s, "PIN changed", null, null);
        c.message = "The PIN was changed.";
        return obj("changed", true);
    }

    private JsonElement changePassword(Call c) throws Fail {
        Svc s = loggedIn(c, c.arg(0));
        if (!c.p("old_password").equals(str(s.sub, "password"))) throw bad("INVALID_OLD_PASSWORD", "The old password is not correct.");
        if (c.p("new_password").length() < 6) throw bad("INVALID_PASSWORD", "The new password must have at least 6 characters.");
        s.sub.addProperty("password", c.p("new_password"));
        record(c, s, "Password changed", null, null);
        c.message = "The password was changed.";
        return obj("changed", true);
    }

    /** A new password, sent by SMS to the mobile number in the service's contact information. */
    private JsonElement resetPassword(Call c) throws Fail {
        Svc s = svc(c, c.arg(0));
        if (!c.p("pin").equals(str(s.sub, "pin"))) throw bad("INVALID_PIN", "The PIN code of this service is not correct.");
        String mobile = str(s.sub.getAsJsonObject("contacts"), "mobile_phone_number");
        if (mobile.isEmpty()) throw bad("NO_CONTACT_NUMBER", "This service has no mobile number to send a new password to.");
        String password = randomText(8);
        s.sub.addProperty("password", password);
        sendSms(mobile, "Your new password for " + str(s.sub, "login") + " is: " + password);
        record(c, s, "Password reset", null, null);
        c.message = "A new password was sent by SMS to the mobile number of this service.";
        // E.g. "0912345678" is shown as "091*****78".
        return obj("sent_to", mobile.substring(0, 3) + "*****" + mobile.substring(mobile.length() - 2));
    }

    private JsonElement setLost(Call c, boolean lost) throws Fail {
        Svc s = loggedIn(c, c.arg(0));
        if (bool(s.sub, "lost") == lost) {
            throw bad(lost ? "ALREADY_LOST" : "NOT_LOST", lost ? "This service is already reported lost." : "This service is not reported lost.");
        }
        s.sub.addProperty("lost", lost);
        record(c, s, lost ? "Reported lost" : "Reported found", null, null);
        c.message = lost ? "The service is reported lost and blocked." : "The service is active again.";
        return obj("isLost", String.valueOf(lost));
    }

    /** "1" on, "0" off, "-1" not offered (pay-as-you-go). */
    private String autoRechargeStatus(JsonObject sub) {
        return !monthly(packageOf(sub)) ? "-1" : bool(sub, "auto_recharge") ? "1" : "0";
    }

    private JsonElement setAutoRecharge(Call c) throws Fail {
        Svc s = svc(c, c.arg(0));
        String on = c.p("satuts");
        if (!on.equals("1") && !on.equals("0")) throw bad("INVALID_STATUS", "The auto-recharge status must be 1 or 0.");
        if (autoRechargeStatus(s.sub).equals("-1")) throw bad("ACTION_NOT_ALLOWED", "Auto-recharge is for monthly packages only.");
        s.sub.addProperty("auto_recharge", on.equals("1"));
        record(c, s, on.equals("1") ? "Auto-recharge switched on" : "Auto-recharge switched off", null, null);
        c.message = on.equals("1") ? "Auto-recharge is now on." : "Auto-recharge is now off.";
        return obj("auto_recharge_status", on);
    }

    private JsonElement updateContacts(Call c) throws Fail {
        Svc s = loggedIn(c, c.arg(0));
        JsonObject contacts = s.sub.getAsJsonObject("contacts");
        boolean any = false;
        if (c.params.containsKey("email")) {
            if (!EMAIL.matcher(c.p("email")).matches()) throw bad("INVALID_EMAIL", "Enter a valid e-mail address.");
            contacts.addProperty("email", c.p("email"));
            any = true;
        }
        if (c.params.containsKey("home_phone_number")) {
            if (!c.p("home_phone_number").matches("\\d{6,15}")) throw bad("INVALID_PHONE_NUMBER", "Enter a valid phone number.");
            contacts.addProperty("home_phone_number", c.p("home_phone_number"));
            any = true;
        }
        if (!any) throw bad("NOTHING_TO_UPDATE", "Nothing to update.");
        record(c, s, "Contact information updated", null, null);
        c.message = "The contact information was updated.";
        return contacts.deepCopy();
    }

    /** Sends a code to the new contact number of a service; confirmServiceMobileChange checks it. */
    private JsonElement requestServiceMobileChange(Call c) throws Fail {
        Svc s = loggedIn(c, c.arg(0));
        String mobile = c.p("mobile_number");
        checkMobile(mobile);
        String requestId = newVerification("service", mobile, "", str(c.user, "id"), str(s.link, "id"));
        c.message = "A verification code was sent to " + mobile + ".";
        return obj("request_id", requestId);
    }

    private JsonElement confirmServiceMobileChange(Call c) throws Fail {
        Svc s = loggedIn(c, c.arg(0));
        JsonObject v = find(arr("verifications"), "request_id", c.p("request_id"));
        if (v == null || !"service".equals(str(v, "purpose")) || !str(v, "link_id").equals(str(s.link, "id"))
                || (!c.p("mobile_number").isEmpty() && !c.p("mobile_number").equals(str(v, "mobile_number")))) {
            throw bad("INVALID_REQUEST", "This mobile number change request is not valid.");
        }
        if (!str(v, "code").equals(c.p("verification_code"))) throw bad("INVALID_VERIFICATION_CODE", "The verification code is not correct.");
        s.sub.getAsJsonObject("contacts").addProperty("mobile_phone_number", str(v, "mobile_number"));
        arr("verifications").remove(v);
        record(c, s, "Contact mobile number changed", null, null);
        c.message = "The mobile number of this service is now " + str(v, "mobile_number") + ".";
        return s.sub.get("contacts").deepCopy();
    }

    /**
     * History, transactions or payments between startDate and endDate (yyyy-MM-dd, either may be empty), newest
     * first, or oldest first (the usage history, which the app draws along time).
     */
    private JsonElement records(Call c, String list, String dateKey, boolean newest) throws Fail {
        Svc s = svc(c, c.arg(0));
        String from = c.p("startDate"), to = c.p("endDate");
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement e : newestFirst(s.sub.getAsJsonArray(list), dateKey)) {
            JsonObject o = e.getAsJsonObject();
            String day = str(o, dateKey).substring(0, 10);
            if ((!from.isEmpty() && day.compareTo(from) < 0) || (!to.isEmpty() && day.compareTo(to) > 0)) continue;
            // The app reads money in dirhams (1/1000 LYD).
            for (String k : new String[]{"chargeAmount", "amount"}) {
                // Unlike the credit in serviceView, these amounts are truncated, not rounded:
                // "12.3456" becomes "12345".
                if (o.has(k)) o.addProperty(k, money(str(o, k)).movePointRight(3).toBigInteger().toString());
            }
            out.add(o);
        }
        if (!newest) Collections.reverse(out);
        int start = c.p("startRow").isEmpty() ? 1 : Integer.parseInt(c.p("startRow"));
        int rows = c.p("rowsNumber").isEmpty() ? out.size() : Integer.parseInt(c.p("rowsNumber"));
        JsonArray page = new JsonArray();
        // startRow counts from 1: over five records, startRow=3 with rowsNumber=2 gives the third
        // and fourth, and startRow=0 gives an empty page.
        for (int i = start - 1; i >= 0 && i < out.size() && page.size() < rows; i++) page.add(out.get(i));
        return obj("records", page);
    }

    // ---- promotions and coupons ----

    private JsonObject promotion(String id) {
        return find(arr("promotions"), "id", id);
    }

    private static JsonObject promotionRecord(JsonObject sub, JsonObject p) {
        return find(sub.getAsJsonArray("promotions"), "promotion_id", str(p, "id"));
    }

    /** active, available, coming_soon, ended or not_applicable, for this subscriber. */
    private static String promotionState(JsonObject sub, JsonObject p) {
        if (!contains(p.getAsJsonArray("service_types"), str(sub, "service_type"))) return "not_applicable";
        JsonObject rec = promotionRecord(sub, p);
        if (rec != null && str(rec, "valid").compareTo(now()) > 0) return "active";
        JsonObject window = p.getAsJsonObject("availability");
        if (now().compareTo(str(window, "from")) < 0) return "coming_soon";
        if (now().compareTo(str(window, "to")) > 0) return "ended";
        return "available";
    }

    /** The promotion's whole amount: balance in 1/1000 LYD, data in bytes, "-1" unlimited. */
    private static String fullAmount(JsonObject p) {
        long value = integer(p, "value");
        if (value == -1) return "-1";
        return String.valueOf("balance".equals(str(p, "type")) ? value * 1000 : value * GB);
    }

    /** The app's Promotion object; with a record of the subscriber it shows that activation. */
    private static JsonObject promotionView(JsonObject p, JsonObject rec) {
        JsonObject v = p.deepCopy();
        v.remove("service_types");
        boolean on = rec != null && str(rec, "valid").compareTo(now()) > 0;
        String valid = rec != null ? str(rec, "valid") : inDays(integer(p, "validity"));
        v.addProperty("validDate", valid);
        v.addProperty("effectDate", rec != null ? str(rec, "activated") : now());
        v.addProperty("expireDate", valid);
        v.addProperty("amount", rec != null ? str(rec, "amount") : fullAmount(p));
        v.addProperty("quota", fullAmount(p));
        v.addProperty("status", rec == null ? "available" : on ? "active" : "expired");
        String reason = rec == null ? "Not active on this service." : on ? "The promotion is still active." : "";
        v.add("allowed_actions", obj("reorder", allowed(reason)));
        return v;
    }

    private JsonObject promotionsOf(JsonObject sub) {
        JsonArray active = new JsonArray(), available = new JsonArray(), coming = new JsonArray();
        for (JsonElement e : arr("promotions")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject rec = promotionRecord(sub, p);
            if (rec != null) active.add(promotionView(p, rec));
            String state = promotionState(sub, p);
            if (state.equals("available")) available.add(promotionView(p, null));
            if (state.equals("coming_soon")) coming.add(promotionView(p, null));
        }
        return obj("active", active, "available", available, "coming_soon", coming);
    }

    /** The promotions of all the user's services together. */
    private JsonElement accountPromotions(Call c) {
        JsonObject all = obj("active", new JsonArray(), "available", new JsonArray(), "coming_soon", new JsonArray());
        for (JsonElement e : arr("links")) {
            JsonObject l = e.getAsJsonObject();
            if (!str(l, "user_id").equals(str(c.user, "id")) || bool(l, "removed")) continue;
            JsonObject mine = promotionsOf(subscriberOf(l));
            for (String list : new String[]{"active", "available", "coming_soon"}) {
                for (JsonElement p : mine.getAsJsonArray(list)) {
                    JsonArray into = all.getAsJsonArray(list);
                    // Active entries are kept once per service, while available and coming_soon
                    // entries appear once per promotion id across all services.
                    if (list.equals("active") || find(into, "id", str(p.getAsJsonObject(), "id")) == null) into.add(p);
                }
            }
        }
        return all;
    }

    private JsonElement applicableServices(Call c) throws Fail {
        JsonObject p = promotion(c.arg(0));
        if (p == null) throw notFound("PROMOTION_NOT_FOUND", "This promotion does not exist.");
        JsonArray available = new JsonArray(), active = new JsonArray();
        for (JsonElement e : arr("links")) {
            JsonObject l = e.getAsJsonObject();
            if (!str(l, "user_id").equals(str(c.user, "id")) || bool(l, "removed")) continue;
            String state = promotionState(subscriberOf(l), p);
            JsonObject item = obj("id", integer(l, "id"), "label", str(l, "friendly_name"), "username", str(l, "login"));
            if (state.equals("available")) available.add(item);
            if (state.equals("active")) active.add(item);
        }
        return obj("available", available, "active", active);
    }

    private JsonElement servicePromotion(Call c) throws Fail {
        Svc s = svc(c, c.arg(0));
        JsonObject p = promotion(c.arg(1));
        if (p == null || promotionState(s.sub, p).equals("not_applicable")) {
            throw notFound("PROMOTION_NOT_FOUND", "This promotion is not offered for this service.");
        }
        return promotionView(p, promotionRecord(s.sub, p));
    }

    private JsonElement activatePromotion(Call c, Svc s, JsonObject p, boolean paid) throws Fail {
        if (p == null) throw notFound("PROMOTION_NOT_FOUND", "This promotion does not exist.");
        switch (promotionState(s.sub, p)) {
            case "not_applicable" -> throw bad("PROMOTION_NOT_APPLICABLE", "This promotion is not offered for this service.");
            case "coming_soon" -> throw bad("PROMOTION_NOT_STARTED", "This promotion starts on " + str(p.getAsJsonObject("availability"), "from") + ".");
            case "ended" -> throw bad("PROMOTION_ENDED", "This promotion has ended.");
            case "active" -> throw bad("PROMOTION_ALREADY_ACTIVE", "This promotion is already active on this service.");
            default -> {
            }
        }
        require(lostBlock(s.sub));
        if (paid) charge(s.sub, BigDecimal.valueOf(integer(p, "cost")));
        JsonObject old = promotionRecord(s.sub, p);
        if (old != null) s.sub.getAsJsonArray("promotions").remove(old);
        s.sub.getAsJsonArray("promotions").add(obj("promotion_id", integer(p, "id"), "activated", now(),
                "valid", inDays(integer(p, "validity")), "amount", fullAmount(p)));
        String what = "Promotion activated: " + str(p, "title");
        record(c, s, what, null, what);
        c.message = str(p, "title") + " is now active on " + str(s.link, "friendly_name") + ".";
        return promotionView(p, promotionRecord(s.sub, p));
    }

    private JsonObject usableCoupon(String code) throws Fail {
        JsonObject coupon = find(arr("coupons"), "code", code.trim().toUpperCase());
        if (coupon == null) throw bad("INVALID_COUPON", "This coupon code is not valid.");
        if (!str(coupon, "used_by").isEmpty()) throw bad("COUPON_ALREADY_USED", "This coupon was already used.");
        JsonObject p = promotion(str(coupon, "promotion_id"));
        if (p == null || now().compareTo(str(p.getAsJsonObject("availability"), "to")) > 0) {
            throw bad("COUPON_EXPIRED", "This coupon has expired.");
        }
        return coupon;
    }

    private JsonElement validateCoupon(Call c) throws Fail {
        JsonObject coupon = usableCoupon(c.p("code"));
        c.message = "The coupon is valid.";
        return obj("promotion_id", integer(coupon, "promotion_id"));
    }

    /** The coupon pays for the promotion, once, on one of the user's services. */
    private JsonElement redeemCoupon(Call c) throws Fail {
        JsonObject coupon = usableCoupon(c.p("code"));
        if (!str(coupon, "promotion_id").equals(c.p("promotion_id"))) {
            throw bad("COUPON_NOT_FOR_PROMOTION", "This coupon is not valid for this promotion.");
        }
        Svc s = loggedIn(c, c.p("service_account_id"));
        JsonElement result = activatePromotion(c, s, promotion(c.p("promotion_id")), false);
        // The coupon is marked used only after activation succeeds, so a refused activation leaves
        // it usable.
        coupon.addProperty("used_by", str(c.user, "mobile_number"));
        coupon.addProperty("used_at", now());
        return result;
    }
}
