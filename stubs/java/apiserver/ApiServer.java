// Stand-in for the app's JSON API server, for running and testing the app on this machine.
// It is NOT the real service: accounts, codes and texts come from the small JSON files in
// stubs/data (or -Dapiserver.data=<dir>) and all state lives in memory until stop().
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ApiServer {

    public static final int DEFAULT_PORT = 8089;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    /** The app parses dates with TimeZone "EST", a fixed UTC-5 zone. */
    private static final ZoneId EST = ZoneId.of("-05:00");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A failed request: answered with status "error", the code and the message. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        final JsonObject extra;

        ApiError(String code, String message, JsonObject extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }

        ApiError(String code, String message) {
            this(code, message, null);
        }
    }

    private final HttpServer http;
    private final String base;
    private final SecureRandom random = new SecureRandom();

    // Loaded from the data files at each start.
    private final JsonObject settings;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, JsonObject> promoCodes = new HashMap<>();
    private final JsonObject faqs;
    private final JsonObject cashLocations;

    // In-memory state.
    private final Map<String, String> sentCodes = new HashMap<>();      // msisdn -> last texted code
    private final Map<String, String> sessions = new HashMap<>();       // msisdn -> signed-in code
    private final Map<String, Set<String>> usedPromos = new HashMap<>();
    private final Map<String, Set<String>> hiddenNotices = new HashMap<>();
    private final Map<String, String> fcmTokens = new HashMap<>();
    private final List<String> actions = new ArrayList<>();

    private ApiServer(int port, Path dataDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + http.getAddress().getPort();
        try {
            settings = load(dataDir, "settings.json").getAsJsonObject();
            for (JsonElement a : load(dataDir, "accounts.json").getAsJsonArray()) {
                accounts.put(str(a.getAsJsonObject(), "msisdn"), a.getAsJsonObject());
            }
            for (JsonElement p : load(dataDir, "promo_codes.json").getAsJsonArray()) {
                promoCodes.put(str(p.getAsJsonObject(), "code").toUpperCase(), p.getAsJsonObject());
            }
            faqs = load(dataDir, "faqs.json").getAsJsonObject();
            cashLocations = load(dataDir, "cash_locations.json").getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            http.stop(0); // release the port when the data cannot be read
            throw e instanceof IOException ? (IOException) e : new IOException("bad data file: " + e, e);
        }
        http.createContext("/api", this::handleApi);
        http.createContext("/", this::handlePage);
    }

    /** Starts on the given port (0 picks a free one) with the default data folder. */
    public static ApiServer start(int port) {
        return start(port, defaultDataDir());
    }

    public static ApiServer start(int port, Path dataDir) {
        try {
            ApiServer server = new ApiServer(port, dataDir);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in API server: " + e.getMessage(), e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer server = start(port);
        System.out.println("Stand-in API server listening on " + server.base + "/api (data: "
                + defaultDataDir().toAbsolutePath() + ")");
        // The HttpServer's dispatcher thread keeps the JVM running.
    }

    /** The data folder: system property apiserver.data, else stubs/data under the working directory. */
    public static Path defaultDataDir() {
        return Paths.get(System.getProperty("apiserver.data", "stubs/data"));
    }

    // ---- read-only views of the in-memory state, for in-process tests ----

    public int port() {
        return http.getAddress().getPort();
    }

    /** action_type values seen by logAction and by getBalance's nested action, in order. */
    public synchronized List<String> loggedActions() {
        return Collections.unmodifiableList(new ArrayList<>(actions));
    }

    /** The code last "texted" to a number by getLoginCode, or null. */
    public synchronized String lastCode(String msisdn) {
        return sentCodes.get(msisdn);
    }

    public synchronized String fcmToken(String msisdn) {
        return fcmTokens.get(msisdn);
    }

    public synchronized String email(String msisdn) {
        JsonObject account = accounts.get(msisdn);
        return account == null ? null : str(account, "email");
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        JsonObject answer;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new ApiError("1002", "Requests must be an HTTP POST of a JSON object");
            }
            JsonObject req;
            try (InputStream in = ex.getRequestBody()) {
                JsonElement body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!body.isJsonObject()) throw new ApiError("1002", "Malformed request");
                req = body.getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError("1002", "Malformed request");
            }
            synchronized (this) {
                try {
                    answer = dispatch(req);
                } catch (RuntimeException e) { // e.g. an object where a string belongs
                    System.err.println("[api] cannot handle request: " + e);
                    throw new ApiError("1002", "Malformed request");
                }
            }
            answer.addProperty("status", "success");
        } catch (ApiError e) {
            answer = e.extra != null ? e.extra : new JsonObject();
            answer.addProperty("status", "error");
            answer.addProperty("error_code", e.code);
            answer.addProperty("error_message", e.getMessage());
        }
        send(ex, "application/json; charset=utf-8", GSON.toJson(answer));
    }

    /** Any other path (offer, payslip, resources, apk link) gets a plain placeholder page. */
    private void handlePage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replace("<", "&lt;");
        send(ex, "text/html; charset=utf-8", "<html><body><h1>Stand-in page</h1><p>" + path
                + "</p><p>Served by the local stand-in API server.</p></body></html>");
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- requests ----

    private JsonObject dispatch(JsonObject req) throws ApiError {
        String type = str(req, "request_type");
        String msisdn = str(req, "msisdn");
        System.out.println("[api] " + type + " msisdn=" + msisdn);
        if (!str(settings, "api_username").equals(str(req, "api_username"))
                || !str(settings, "api_password").equals(str(req, "api_password"))
                || !str(settings, "api_token").equals(str(req, "api_token"))) {
            throw new ApiError("1000", "Invalid API credentials");
        }
        JsonObject out = new JsonObject();
        switch (type) {
            case "getLoginCode": {
                checkVersion(req);
                if (!accounts.containsKey(msisdn)) {
                    JsonObject offer = new JsonObject();
                    for (String k : new String[] {"campaign_offer_url", "campaign_copy", "campaign_button",
                            "campaign_copy_spanish", "campaign_button_spanish"}) {
                        offer.addProperty(k, str(settings, k));
                    }
                    throw new ApiError("3000", "This number is not a customer account.", offer);
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                sentCodes.put(msisdn, code);
                System.out.println("SMS to " + msisdn + ": Your sign-in code is " + code);
                return out;
            }
            case "login": {
                checkVersion(req);
                String sent = sentCodes.get(msisdn);
                if (sent == null || !sent.equals(str(req, "login_code"))) {
                    throw new ApiError("2000", "The code you entered is not valid.");
                }
                sessions.put(msisdn, sent);
                out.addProperty("lifeline_status", str(accounts.get(msisdn), "lifeline_status"));
                return out;
            }
            case "getBalance":
                checkVersion(req);
                if (req.has("action") && req.get("action").isJsonObject()) {
                    JsonObject a = req.getAsJsonObject("action");
                    System.out.println("[api] action " + str(a, "action_type") + " at "
                            + str(a, "latitude") + "," + str(a, "longitude"));
                    if (!str(a, "action_type").isEmpty()) {
                        actions.add(str(a, "action_type") + (str(a, "latitude").isEmpty() ? ""
                                : " at " + str(a, "latitude") + "," + str(a, "longitude")));
                    }
                }
                return balance(signedIn(req));
            case "applyPromoCode":
                return applyPromo(signedIn(req), str(req, "promo_code").trim().toUpperCase());
            case "verifyEmail": {
                JsonObject account = signedIn(req);
                String email = str(req, "email").trim();
                if (!EMAIL.matcher(email).matches()) throw new ApiError("6000", "Please enter a valid email address.");
                account.addProperty("email", email);
                account.addProperty("email_verified_y_n", "Y");
                return out;
            }
            case "logCustomerInteraction":
                signedIn(req).addProperty("days_since_last_activity", 0);
                return out;
            case "getNotice": {
                JsonObject account = signedIn(req);
                Set<String> hidden = hiddenNotices.getOrDefault(msisdn, Collections.emptySet());
                for (JsonElement n : array(account, "notices")) {
                    if (!hidden.contains(str(n.getAsJsonObject(), "notice_id"))) {
                        out.add("notice", n.deepCopy());
                        break;
                    }
                }
                return out;
            }
            case "noticeDisplay": {
                JsonObject account = signedIn(req);
                String id = str(req, "notice_id");
                boolean known = false;
                for (JsonElement n : array(account, "notices")) known |= id.equals(str(n.getAsJsonObject(), "notice_id"));
                if (!known) throw new ApiError("1003", "Unknown notice.");
                hiddenNotices.computeIfAbsent(msisdn, k -> new HashSet<>()).add(id);
                return out;
            }
            case "getFAQ": {
                String lang = "spanish".equalsIgnoreCase(str(req, "lang")) ? "spanish" : "english";
                out.add("faqs", array(faqs, lang).deepCopy());
                return out;
            }
            case "getCashLocations":
                out.add("cash_locations", array(cashLocations, str(req, "zip").trim()).deepCopy());
                return out;
            case "getPayslipURL":
                signedIn(req);
                out.addProperty("payslip_url", str(settings, "payslip_url").replace("{msisdn}", msisdn));
                return out;
            case "logAction": {
                String action = str(req, "action_type");
                System.out.println("[api] logAction " + action + " device=" + str(req, "device_id")
                        + " at " + str(req, "latitude") + "," + str(req, "longitude"));
                actions.add(action);
                return out;
            }
            case "updateFCMToken":
                fcmTokens.put(msisdn, str(req, "fcm_token"));
                System.out.println("[api] FCM token for " + msisdn + ": " + str(req, "fcm_token"));
                return out;
            default:
                throw new ApiError("1001", "Unknown request type");
        }
    }

    private JsonObject balance(JsonObject account) {
        JsonObject out = new JsonObject();
        for (String k : new String[] {"lifeline_status", "email_verified_y_n"}) out.addProperty(k, str(account, k));
        out.addProperty("firstName", str(account, "first_name"));
        out.addProperty("lastName", str(account, "last_name"));
        out.addProperty("days_since_last_activity", account.get("days_since_last_activity").getAsInt());
        out.addProperty("apk_deep_link", str(settings, "apk_deep_link"));

        ZonedDateTime now = ZonedDateTime.now(EST);
        ZonedDateTime max = null;
        JsonArray plans = new JsonArray();
        for (JsonElement p : array(account, "plans")) {
            JsonObject plan = p.getAsJsonObject();
            ZonedDateTime validTo = now.plusDays(plan.get("plan_days_left").getAsLong());
            if (max == null || validTo.isAfter(max)) max = validTo;
            JsonObject entry = new JsonObject();
            entry.addProperty("VALIDTO", DATE.format(validTo));
            JsonArray balances = new JsonArray();
            balances.add(entry);
            JsonObject pb = new JsonObject();
            pb.addProperty("PLANCODE", str(plan, "plan_code"));
            pb.addProperty("TARIFFNAME", str(plan, "tariff_name"));
            pb.add("BALANCES", balances);
            plans.add(pb);
        }
        JsonObject b = account.getAsJsonObject("balance");
        JsonObject total = new JsonObject();
        for (String k : new String[] {"talk", "text", "data", "talk_allotment", "text_allotment", "data_allotment"}) {
            total.addProperty(k.toUpperCase(), b.get(k).getAsString());
        }
        total.addProperty("MAX_VALIDTO", max == null ? null : DATE.format(max));
        JsonObject balances = new JsonObject();
        balances.add("PLANBALANCES", plans);
        balances.add("TOTALBALANCE", total);
        out.add("balances", balances);
        out.add("components", array(account, "components").deepCopy());
        return out;
    }

    private JsonObject applyPromo(JsonObject account, String code) throws ApiError {
        JsonObject promo = promoCodes.get(code);
        if (code.isEmpty() || promo == null) throw new ApiError("5000", "This promo code is not valid.");
        Set<String> used = usedPromos.computeIfAbsent(str(account, "msisdn"), k -> new HashSet<>());
        if (used.contains(code)) throw new ApiError("5001", "You have already used this promo code.");
        JsonObject b = account.getAsJsonObject("balance");
        for (String k : new String[] {"talk", "text", "data"}) {
            long add = promo.has(k) && !promo.get(k).isJsonNull() ? promo.get(k).getAsLong() : 0;
            b.addProperty(k, b.get(k).getAsLong() + add);
        }
        used.add(code);
        JsonObject out = new JsonObject();
        out.addProperty("message", str(promo, "message"));
        out.add("effect", promo.has("effect") ? promo.get("effect") : JsonNull.INSTANCE);
        return out;
    }

    /** The account of a signed-in session (msisdn with the login_code it signed in with), else "3000". */
    private JsonObject signedIn(JsonObject req) throws ApiError {
        String msisdn = str(req, "msisdn");
        String code = sessions.get(msisdn);
        if (code == null || !code.equals(str(req, "login_code"))) {
            throw new ApiError("3000", "Your session has ended. Please sign in again.");
        }
        return accounts.get(msisdn);
    }

    private void checkVersion(JsonObject req) throws ApiError {
        if (compareVersions(str(req, "apk_version"), str(settings, "min_apk_version")) < 0) {
            JsonObject extra = new JsonObject();
            extra.addProperty("apk_deep_link", str(settings, "apk_deep_link"));
            throw new ApiError("4000", "A newer version of the app is required. Please update.", extra);
        }
    }

    /** Compares dotted version numbers ("1.2.10" > "1.2.9"); missing or non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- JSON helpers ----

    private JsonElement load(Path dir, String file) throws IOException {
        Path path = dir.resolve(file);
        if (!Files.isRegularFile(path)) {
            throw new IOException("missing data file " + path.toAbsolutePath()
                    + " (run from the repository root or set -Dapiserver.data=<dir>)");
        }
        return JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8).replace("{base}", base));
    }

    /** A member as a string; "" when missing or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }
}
