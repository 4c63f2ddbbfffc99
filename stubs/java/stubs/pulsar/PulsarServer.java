/*
 * Stand-in for the Pulsar back-office server, which can't be had here: the REST API under
 * /pulsar/mobile/v10 that app.mobile.MobileApiHelper and app.printer.ErrorReporter call, and the
 * DSM page /pulsar/dispatcher/pagenavi/dsm that DsmActivity shows. An in-memory store seeded from
 * seed.json beside this class; printing, send-to-till and error reports are only recorded.
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.pulsar.PulsarServer -Dexec.args=8080
 */
package stubs.pulsar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PulsarServer extends NanoHTTPD {
    static final String BASE = "/pulsar/mobile/v10";
    /** Reference fields of a stored row and the table each points into. */
    static final Map<String, String> REFS = Map.of("country", "countries", "productClass", "productClasses",
            "mixMatch", "campaigns", "department", "departments", "taxTable", "taxTables");
    /** First path segment to table. */
    static final Map<String, String> TABLES = Map.of("products", "products", "departments", "departments",
            "campaigns", "campaigns", "countries", "countries", "tax-tables", "taxTables",
            "product-classes", "productClasses", "reports", "reports");
    static final Set<String> WRITABLE = Set.of("products", "departments", "campaigns");

    final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    final Map<String, TreeMap<Long, JsonObject>> db = new HashMap<>();
    /** Products created or changed since the last reset of the print status. */
    final Set<Long> pending = new HashSet<>();
    final Set<String> generatedBarcodes = new HashSet<>();
    long barcodeSequence;
    final List<JsonObject> reportPrints = new ArrayList<>();
    final List<JsonObject> receiptPrints = new ArrayList<>();
    final List<JsonObject> tillSends = new ArrayList<>();
    final List<JsonObject> printStatusResets = new ArrayList<>();
    final List<JsonObject> errorReports = new ArrayList<>();

    /** Listens on 127.0.0.1:port once started; port 0 takes a free port. */
    public PulsarServer(int port) {
        super("127.0.0.1", port);
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                PulsarServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (String table : List.of("users", "taxTables", "departments", "campaigns", "countries", "productClasses", "reports", "products")) {
            TreeMap<Long, JsonObject> rows = new TreeMap<>();
            for (JsonElement e : seed.getAsJsonArray(table)) {
                JsonObject row = e.getAsJsonObject();
                if (WRITABLE.contains(table)) row.add("audit", audit(now, 1L, now, 1L));
                rows.put(row.get("id").getAsLong(), row);
            }
            db.put(table, rows);
        }
        for (JsonElement e : seed.getAsJsonArray("pending")) pending.add(e.getAsLong());
    }

    public static void main(String[] args) throws Exception {
        PulsarServer server = new PulsarServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Pulsar stand-in listening on http://127.0.0.1:" + server.getListeningPort() + "/");
        Thread.currentThread().join();
    }

    /** POST /reports/print: {reportId, reportName, userId, time} each. */
    public synchronized List<JsonObject> getReportPrints() { return new ArrayList<>(reportPrints); }
    /** POST /reports/printReceipt: {userId, time} each. */
    public synchronized List<JsonObject> getReceiptPrints() { return new ArrayList<>(receiptPrints); }
    /** POST /sync/send-to-till: {userId, time} each. */
    public synchronized List<JsonObject> getTillSends() { return new ArrayList<>(tillSends); }
    /** POST /products/reports/reset: {userId, time} each. */
    public synchronized List<JsonObject> getPrintStatusResets() { return new ArrayList<>(printStatusResets); }
    /** POST /errors: the body as sent, plus time. */
    public synchronized List<JsonObject> getErrorReports() { return new ArrayList<>(errorReports); }
    /** A stored row ("products", "departments", "campaigns"...) as the API returns it, or null. */
    public synchronized JsonObject row(String table, long id) { JsonObject r = db.get(table).get(id); return r == null ? null : expand(r); }

    @Override
    public Response serve(IHTTPSession session) {
        String requestId = session.getHeaders().get("x-request-id");
        try {
            String length = session.getHeaders().get("content-length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            new DataInputStream(session.getInputStream()).readFully(body);
            return handle(session, requestId, new String(body, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return fail(requestId, Response.Status.BAD_REQUEST, "BAD_REQUEST", String.valueOf(e.getMessage()));
        }
    }

    synchronized Response handle(IHTTPSession session, String requestId, String body) {
        String uri = session.getUri();
        Method method = session.getMethod();
        Map<String, String> query = session.getParms();
        if (uri.equals("/pulsar/dispatcher/pagenavi/dsm")) return dsmPage(query.get("clerkCode"));
        if (!uri.startsWith(BASE + "/")) return fail(requestId, Response.Status.NOT_FOUND, "NOT_FOUND", "No such path: " + uri);
        String path = uri.substring(BASE.length());
        // ErrorReporter posts with its own connection, which carries no Authorization header
        if (method == Method.POST && path.equals("/errors")) return record(errorReports, json(body), requestId);
        String auth = session.getHeaders().get("authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            return fail(requestId, Response.Status.UNAUTHORIZED, "UNAUTHORIZED", "Missing bearer token");
        }
        Long userId = number(query.get("userId"));
        String[] seg = path.substring(1).split("/");
        String table = TABLES.get(seg[0]);
        Long id = seg.length == 2 && seg[1].matches("\\d+") ? Long.valueOf(seg[1]) : null;
        if (method == Method.GET && seg.length == 3 && path.startsWith("/products/barcode/")) {
            for (JsonObject p : db.get("products").values()) {
                if (seg[2].equals(text(p, "barcode"))) return ok(requestId, expand(p));
            }
            return fail(requestId, Response.Status.NOT_FOUND, "PRODUCT_NOT_FOUND", "No product with barcode " + seg[2]);
        }
        switch (method + " " + (id != null ? "/" + seg[0] + "/{id}" : path)) {
            case "POST /login": return login(requestId, json(body));
            case "GET /products/listProducts": return ok(requestId, listProducts(query));
            case "GET /products/reports/pending": return ok(requestId, pendingCounts());
            case "POST /products/reports/reset": pending.clear(); return record(printStatusResets, entry(userId), requestId);
            case "POST /reports/printReceipt": return record(receiptPrints, entry(userId), requestId);
            case "POST /sync/send-to-till": return record(tillSends, entry(userId), requestId);
            case "POST /barcodes/generate": {
                JsonObject data = new JsonObject();
                data.addProperty("barcode", newBarcode());
                return ok(requestId, data);
            }
            case "POST /reports/print": {
                JsonObject request = json(body);
                JsonObject report = db.get("reports").get(number(text(request, "reportId")));
                if (report == null) return fail(requestId, Response.Status.NOT_FOUND, "REPORT_NOT_FOUND", "No report " + text(request, "reportId"));
                JsonObject printed = entry(number(text(request, "userId")));
                printed.add("reportId", report.get("id"));
                printed.add("reportName", report.get("name"));
                return record(reportPrints, printed, requestId);
            }
            case "DELETE /campaigns/{id}": {
                if (db.get("campaigns").remove(id) == null) return fail(requestId, Response.Status.NOT_FOUND, "NOT_FOUND", "No campaign " + id);
                for (JsonObject p : db.get("products").values()) {
                    if (id.equals(refId(p, "mixMatch"))) p.add("mixMatch", JsonNull.INSTANCE);
                }
                return ok(requestId, null);
            }
            default:
        }
        if (table != null && seg.length == 1 && method == Method.GET) {
            JsonArray rows = new JsonArray();
            for (JsonObject row : db.get(table).values()) rows.add(expand(row));
            return ok(requestId, rows);
        }
        if (table != null && seg.length == 1 && method == Method.POST && WRITABLE.contains(table)) {
            return save(requestId, table, null, json(body), userId, null);
        }
        JsonObject current = table == null || id == null ? null : db.get(table).get(id);
        if (current != null && method == Method.GET) return ok(requestId, expand(current));
        if (current != null && method == Method.PATCH && WRITABLE.contains(table)) {
            return save(requestId, table, current, json(body), userId, session.getHeaders().get("if-match"));
        }
        return fail(requestId, Response.Status.NOT_FOUND, "NOT_FOUND", "Not found: " + method + " " + path);
    }

    Response login(String requestId, JsonObject request) {
        for (JsonObject user : db.get("users").values()) {
            if (user.get("username").getAsString().equals(text(request, "username"))
                    && user.get("password").getAsString().equals(text(request, "password"))) {
                JsonObject data = user.deepCopy();
                data.remove("password");
                data.add("userId", data.remove("id"));
                return ok(requestId, data);
            }
        }
        return fail(requestId, Response.Status.UNAUTHORIZED, "INVALID_CREDENTIALS", "Wrong user name or password");
    }

    /** Creates (current null) or merges the fields sent into current; references arrive as {"id":X}. */
    Response save(String requestId, String table, JsonObject current, JsonObject changes, Long userId, String ifMatch) {
        JsonObject before = current == null ? null : current.getAsJsonObject("audit");
        if (ifMatch != null && before != null && !ifMatch.equals("\"" + before.get("updateDate").getAsLong() + "\"")) {
            return fail(requestId, Response.Status.PRECONDITION_FAILED, "PRECONDITION_FAILED", "Changed by someone else since it was read; reload it");
        }
        JsonObject row = current == null ? new JsonObject() : current.deepCopy();
        for (Map.Entry<String, JsonElement> field : changes.entrySet()) {
            String key = field.getKey();
            JsonElement value = field.getValue();
            if (key.equals("id") || key.equals("audit")) continue;
            if (REFS.containsKey(key) && value.isJsonObject()) {
                Long ref = number(text(value.getAsJsonObject(), "id"));
                if (ref != null && !db.get(REFS.get(key)).containsKey(ref)) {
                    return fail(requestId, Response.Status.BAD_REQUEST, "INVALID_REFERENCE", "No " + key + " " + ref);
                }
                JsonObject link = new JsonObject();
                link.addProperty("id", ref);
                value = ref == null ? JsonNull.INSTANCE : link;
            }
            row.add(key, value);
        }
        TreeMap<Long, JsonObject> rows = db.get(table);
        long id = current != null ? current.get("id").getAsLong() : rows.isEmpty() ? 1 : rows.lastKey() + 1;
        long now = System.currentTimeMillis();
        row.addProperty("id", id);
        row.add("audit", before == null ? audit(now, userId, now, userId)
                : audit(before.get("createDate").getAsLong(), number(text(before, "createUserId")),
                        Math.max(now, before.get("updateDate").getAsLong() + 1), userId));
        rows.put(id, row);
        if (table.equals("products")) pending.add(id);
        return ok(requestId, expand(row));
    }

    JsonArray listProducts(Map<String, String> query) {
        String name = query.get("name");
        Long campaignId = number(query.get("campaignId"));
        Long departmentId = number(query.get("departmentId"));
        Long limit = number(query.get("limit"));
        JsonArray found = new JsonArray();
        for (JsonObject p : db.get("products").values()) {
            if (limit != null && limit > 0 && found.size() >= limit) break;
            String productName = text(p, "name");
            if (name != null && (productName == null || !productName.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))) continue;
            if (campaignId != null && !campaignId.equals(refId(p, "mixMatch"))) continue;
            if (departmentId != null && !departmentId.equals(refId(p, "department"))) continue;
            found.add(expand(p));
        }
        return found;
    }

    JsonObject pendingCounts() {
        int withBarcode = 0, withoutBarcode = 0;
        for (Long id : pending) {
            JsonObject p = db.get("products").get(id);
            if (p == null) continue;
            String barcode = text(p, "barcode");
            if (barcode == null || barcode.isEmpty()) withoutBarcode++;
            else withBarcode++;
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("nonBarcodeProducts", withoutBarcode);
        counts.addProperty("barcodeProducts", withBarcode);
        return counts;
    }

    /** Next unused in-store EAN-13 (prefix 20) with its check digit. */
    long newBarcode() {
        while (true) {
            String digits = "20" + String.format("%010d", ++barcodeSequence);
            int sum = 0;
            for (int i = 0; i < 12; i++) sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            String code = digits + (10 - sum % 10) % 10;
            boolean used = false;
            for (JsonObject p : db.get("products").values()) used |= code.equals(text(p, "barcode"));
            if (!used && generatedBarcodes.add(code)) return Long.parseLong(code);
        }
    }

    Response dsmPage(String clerkCode) {
        String code = clerkCode == null ? "" : clerkCode.replaceAll("[^\\w-]", "");
        String clerk = "unknown clerk";
        for (JsonObject user : db.get("users").values()) {
            if (code.equals(text(user, "clerkCode"))) clerk = text(user, "displayName").replaceAll("[<>&\"'\\\\]", "");
        }
        String receipt = "DSM sale\\nClerk " + code + " " + clerk + "\\n" + LocalDateTime.now().withNano(0) + "\\nThank you";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>DSM</title></head><body>"
                + "<h1>DSM</h1><p>Clerk: <b id=\"clerkCode\">" + code + "</b> (" + clerk + ")</p>"
                + "<button id=\"printReceipt\" onclick=\"if (window.Android) Android.printReceipt('" + receipt + "');\">"
                + "Print receipt</button></body></html>";
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html);
    }

    /** Copy of a row with each {"id":X} reference replaced by the row it names (null once gone). */
    JsonObject expand(JsonObject row) {
        JsonObject out = row.deepCopy();
        for (String key : REFS.keySet()) {
            Long ref = refId(out, key);
            if (ref == null) continue;
            JsonObject target = db.get(REFS.get(key)).get(ref);
            out.add(key, target == null ? JsonNull.INSTANCE : expand(target));
        }
        return out;
    }

    Response record(List<JsonObject> list, JsonObject entry, String requestId) {
        entry.addProperty("time", System.currentTimeMillis());
        list.add(entry);
        return ok(requestId, null);
    }

    static JsonObject entry(Long userId) {
        JsonObject entry = new JsonObject();
        entry.addProperty("userId", userId);
        return entry;
    }

    static JsonObject audit(long createDate, Long createUserId, long updateDate, Long updateUserId) {
        JsonObject audit = new JsonObject();
        audit.addProperty("createDate", createDate);
        audit.addProperty("updateDate", updateDate);
        audit.addProperty("createUserId", createUserId);
        audit.addProperty("updateUserId", updateUserId);
        return audit;
    }

    static JsonObject json(String body) {
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Long number(String s) {
        return s == null || s.isEmpty() ? null : Long.valueOf(s);
    }

    static Long refId(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e != null && e.isJsonObject() ? number(text(e.getAsJsonObject(), "id")) : null;
    }

    Response ok(String requestId, JsonElement data) {
        return reply(requestId, Response.Status.OK, data, null);
    }

    /**
     * The envelope's error; "message" is repeated at the top, where the app reads HTTP errors. Only
     * sign-in refusals are HTTP errors: the app reads every other error from the envelope of a
     * 200 answer (success=false), so those go back as 200.
     */
    Response fail(String requestId, Response.Status status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("details", JsonNull.INSTANCE);
        return reply(requestId, status == Response.Status.UNAUTHORIZED ? status : Response.Status.OK, null, error);
    }

    Response reply(String requestId, Response.Status status, JsonElement data, JsonObject error) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", error == null);
        envelope.add("data", data == null ? JsonNull.INSTANCE : data);
        envelope.add("error", error == null ? JsonNull.INSTANCE : error);
        if (error != null) envelope.add("message", error.get("message"));
        JsonObject meta = new JsonObject();
        meta.addProperty("apiVersion", "10");
        meta.addProperty("requestId", requestId);
        meta.addProperty("serverTime", System.currentTimeMillis());
        envelope.add("meta", meta);
        return newFixedLengthResponse(status, "application/json; charset=utf-8", gson.toJson(envelope));
    }
}
