// Stand-in for the camera resource servers: the resource API (stamp overview with ETag, section
// details, store list, font list, frame list, download logs, stamp shop reservation / confirm /
// available products) under /api, and the download host (section and font zips, stamp images,
// sample images, frame images) under /res2/. Everything is built from the placeholder files in
// stubs/resource: sections.json (the stamp catalogue: each section in its one category, PURCHASED
// holding the paid sections the shop no longer sells, with the names of its sample images),
// fonts.json and frames.json (the font and frame catalogues; each font names its preview image, the
// font's name drawn in it: plain_preview.png, served as the font's list and detail images),
// stamp.png, sample.png, frame.png
// (every image of a listed frame: a white border round a clear window) and plain.ttf (file content)
// and market.key (the key the Play billing stand-in signs receipts with). A purchase is confirmed
// only for a receipt signed with that key whose order is PURCHASED; the billing stand-in makes such
// an order only when a test marked the product as paid.
// Settings point the app here: ServerType.X.setServer("http://127.0.0.1:18081/api") and
// CameraServerHelper.ServerType.X.setServer("http://127.0.0.1:18081/res2/").
package jp.quatenex.pick.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CameraResourceServer {

    public static final int PORT = 18081;
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final Path dir;
    private final HttpServer server;
    /** the catalogue's dates count from the server's start, so an unchanged catalogue keeps its ETag */
    private final long started = System.currentTimeMillis();
    private final AtomicLong orderSequence = new AtomicLong(1);
    /** orderId -> productId of reservations not yet confirmed */
    private final Map<String, String> reservedOrders = new LinkedHashMap<>();
    /** productIds confirmed as bought */
    private final Set<String> soldProducts = new HashSet<>();
    /** push device token -> "deviceId locale" of the registered devices */
    public final Map<String, String> pushDevices = new LinkedHashMap<>();
    /** request lines seen, for tests */
    public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    public CameraResourceServer(Path dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CameraResourceServer s = new CameraResourceServer(Paths.get(System.getProperty("stubs.dir", "stubs/resource")), PORT);
        s.start();
        System.out.println("camera resource server on 127.0.0.1:" + PORT);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public String downloadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/res2/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("If-None-Match"));
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/api/")) {
                api(ex, path.substring(4), body);
            } else if (path.startsWith("/res2/")) {
                download(ex, path.substring(6));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- resource API

    private void api(HttpExchange ex, String path, byte[] body) throws Exception {
        String[] p = path.substring(1).split("/");
        if (path.equals("/stamp/overview")) {
            jsonWithEtag(ex, result(overview()));
        } else if (path.startsWith("/stamp/section/")) {
            String id = p[p.length - 1];
            JsonObject section = findSection(Long.parseLong(id));
            if (section == null) {
                jsonWithEtag(ex, error("NotAccessibleSection", "no section " + id));
            } else {
                jsonWithEtag(ex, result(sectionDetail(section)));
            }
        } else if (path.startsWith("/stamp/log/")) {
            json(ex, result(new JsonObject()));
        } else if (path.equals("/store/overview")) {
            JsonObject stores = new JsonObject();
            stores.add("stores", new JsonArray());
            jsonWithEtag(ex, result(stores));
        } else if (path.equals("/font/v2/overview")) {
            jsonWithEtag(ex, result(fontList()));
        } else if (path.startsWith("/frame/v3")) {
            jsonWithEtag(ex, result(frameList()));
        } else if (path.equals("/stampShop/payReserve")) {
            json(ex, reserve(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), "payConfirm"));
        } else if (path.equals("/stampShop/restoreReserve")) {
            json(ex, reserve(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), "restoreConfirm"));
        } else if (path.equals("/stampShop/availableProduct")) {
            JsonObject r = new JsonObject();
            JsonArray products = new JsonArray();
            synchronized (this) {
                soldProducts.forEach(products::add);
            }
            r.add("products", products);
            json(ex, result(r));
        } else if (path.equals("/push/register")) {
            Map<String, String> f = form(body);
            synchronized (this) {
                pushDevices.put(f.get("deviceToken"), f.get("deviceId") + " " + f.get("locale"));
            }
            send(ex, 200, "text/plain", new byte[0]);
        } else if (path.equals("/push/unregister")) {
            synchronized (this) {
                pushDevices.remove(form(body).get("deviceToken"));
            }
            send(ex, 200, "text/plain", new byte[0]);
        } else if (path.equals("/stampShop/payConfirm")) {
            json(ex, confirm(form(body)));
        } else if (path.equals("/stampShop/restoreConfirm")) {
            json(ex, restoreConfirm(form(body)));
        } else {
            send(ex, 404, "text/plain", ("no api " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonArray sections() throws IOException {
        return JsonParser.parseString(read("sections.json")).getAsJsonArray();
    }

    private JsonObject findSection(long id) throws IOException {
        for (JsonElement e : sections()) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject overview() throws IOException {
        Map<String, JsonArray> categories = new LinkedHashMap<>();
        for (JsonElement e : sections()) {
            JsonObject s = e.getAsJsonObject();
            JsonObject summary = new JsonObject();
            for (String key : new String[] {"id", "name", "saleType", "downloadType", "productId", "backgroundColor"}) {
                if (s.has(key)) {
                    summary.add(key, s.get(key));
                }
            }
            JsonArray names = s.getAsJsonArray("stamps");
            summary.add("representativeStamps", names);
            summary.add("representativeStampsForShop", names);
            if ("AUTO".equals(s.get("downloadType").getAsString())) {
                summary.add("stamps", stamps(s));
            }
            summary.addProperty("newMarkDate", date(started));
            categories.computeIfAbsent(s.get("category").getAsString(), k -> new JsonArray()).add(summary);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> c : categories.entrySet()) {
            JsonObject category = new JsonObject();
            category.addProperty("id", c.getKey());
            category.add("sectionSummaries", c.getValue());
            list.add(category);
        }
        JsonObject container = new JsonObject();
        container.add("categories", list);
        return container;
    }

    private JsonArray stamps(JsonObject s) {
        JsonArray stamps = new JsonArray();
        for (JsonElement n : s.getAsJsonArray("stamps")) {
            JsonObject stamp = new JsonObject();
            stamp.addProperty("id", n.getAsString());
            stamp.addProperty("width", 64);
            stamp.addProperty("height", 64);
            stamp.addProperty("scale", 1.0);
            stamp.addProperty("stampType", s.has("stampType") ? s.get("stampType").getAsString() : "IMAGE");
            if (s.has("details")) {
                stamp.add("details", s.get("details"));
            }
            stamps.add(stamp);
        }
        return stamps;
    }

    private JsonObject sectionDetail(JsonObject s) throws IOException {
        JsonObject d = new JsonObject();
        for (String key : new String[] {"id", "name", "author", "saleType", "productId", "version", "availableDays"}) {
            if (s.has(key)) {
                d.add(key, s.get(key));
            }
        }
        JsonArray names = s.getAsJsonArray("stamps");
        d.addProperty("description", s.get("name").getAsString() + " stamps");
        d.addProperty("copyright", "stub");
        d.addProperty("representativeId", names.get(0).getAsString());
        d.addProperty("downloadableDate", date(started + 365L * 24 * 3600 * 1000));
        d.addProperty("packageSize", sectionZip(s).length);
        d.add("stamps", stamps(s));
        d.add("sampleImageList", s.has("samples") ? s.get("samples") : new JsonArray());
        return d;
    }

    private JsonObject fontList() throws IOException {
        JsonArray fonts = new JsonArray();
        for (JsonElement e : JsonParser.parseString(read("fonts.json")).getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject();
            JsonObject font = new JsonObject();
            for (String key : new String[] {"id", "fileName", "author", "version", "availableDays", "fontFormatType"}) {
                font.add(key, f.get(key));
            }
            font.addProperty("fileSize", fontZip(f).length);
            font.addProperty("newMarkDate", date(started));
            JsonArray details = new JsonArray();
            for (Map.Entry<String, JsonElement> n : f.getAsJsonObject("names").entrySet()) {
                JsonObject detail = new JsonObject();
                detail.addProperty("language", n.getKey());
                detail.add("name", n.getValue());
                details.add(detail);
            }
            font.add("details", details);
            fonts.add(font);
        }
        JsonObject container = new JsonObject();
        container.add("fonts", fonts);
        return container;
    }

    private JsonArray frames() throws IOException {
        return JsonParser.parseString(read("frames.json")).getAsJsonArray();
    }

    private JsonObject frameList() throws IOException {
        JsonObject container = new JsonObject();
        container.add("list", frames());
        return container;
    }

    // ---------------------------------------------------------------- stamp shop

    /** A reservation names the order and where to confirm it; the client's returnParam comes back. */
    private JsonObject reserve(JsonObject request, String confirmPath) {
        String productId = request.has("productId") ? request.get("productId").getAsString() : "";
        String orderId = "ORDER-" + orderSequence.getAndIncrement();
        synchronized (this) {
            reservedOrders.put(orderId, productId);
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", 0);
        r.addProperty("orderId", orderId);
        r.addProperty("nonce", orderSequence.get() * 7919L);
        r.addProperty("billingGatewayPayConfirmUrl", apiUrl() + "/stampShop/" + confirmPath);
        if (request.has("returnParam")) {
            r.add("returnParam", request.get("returnParam"));
        }
        return result(r);
    }

    /** Confirms one order: the receipt must carry the market's signature and the order PURCHASED. */
    private JsonObject confirm(Map<String, String> form) throws Exception {
        JsonObject orders = verifiedReceipt(form);
        JsonObject r = new JsonObject();
        if (orders == null) {
            r.addProperty("status", 401);
            r.addProperty("message", "receipt not verified");
            return result(r);
        }
        int confirmed = 0;
        for (JsonElement e : orders.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            String orderId = JsonParser.parseString(order.get("developerPayload").getAsString()).getAsJsonObject().get("orderId").getAsString();
            synchronized (this) {
                String productId = reservedOrders.get(orderId);
                if (order.get("purchaseState").getAsInt() == 0 && productId != null && productId.equals(order.get("productId").getAsString())) {
                    reservedOrders.remove(orderId);
                    soldProducts.add(productId);
                    confirmed++;
                }
            }
        }
        r.addProperty("status", confirmed > 0 ? 0 : 402);
        if (confirmed == 0) {
            r.addProperty("message", "not purchased");
        }
        return result(r);
    }

    private JsonObject restoreConfirm(Map<String, String> form) throws Exception {
        JsonObject orders = verifiedReceipt(form);
        JsonObject r = new JsonObject();
        if (orders == null) {
            r.addProperty("status", 401);
            r.addProperty("message", "receipt not verified");
            return result(r);
        }
        JsonArray products = new JsonArray();
        for (JsonElement e : orders.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            JsonObject product = new JsonObject();
            product.add("productId", order.get("productId"));
            product.add("purchaseState", order.get("purchaseState"));
            product.addProperty("status", 0);
            products.add(product);
        }
        r.addProperty("status", 0);
        r.add("products", products);
        return result(r);
    }

    private JsonObject verifiedReceipt(Map<String, String> form) throws Exception {
        String receipt = form.get("receipt");
        String signature = form.get("signature");
        if (receipt == null || signature == null) {
            return null;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Files.readAllBytes(dir.resolve("market.key")), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(receipt.getBytes(StandardCharsets.UTF_8)));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        return JsonParser.parseString(receipt).getAsJsonObject();
    }

    // ---------------------------------------------------------------- download host

    private void download(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");
        JsonObject imageSection = p.length == 3 && p[2].endsWith(".png") ? findSection(Long.parseLong(p[1])) : null;
        if (p.length == 3 && p[0].equals("stamp") && p[2].startsWith("android_") && p[2].endsWith(".zip")) {
            JsonObject s = findSection(Long.parseLong(p[1]));
            String version = p[2].substring("android_".length(), p[2].length() - 4);
            if (s == null || !version.equals(String.valueOf(s.get("version").getAsInt()))) {
                send(ex, 404, "text/plain", "no such zip".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/zip", sectionZip(s));
            }
        } else if (p.length == 3 && p[0].equals("font")) {
            for (JsonElement e : JsonParser.parseString(read("fonts.json")).getAsJsonArray()) {
                JsonObject f = e.getAsJsonObject();
                if (!p[1].equals(f.get("id").getAsString())) {
                    continue;
                }
                String name = f.get("id").getAsLong() + "_" + f.get("fileName").getAsString() + "_";
                String version = String.valueOf(f.get("version").getAsInt());
                if (p[2].equals(name + version + ".zip")) {
                    send(ex, 200, "application/zip", fontZip(f));
                    return;
                } else if (p[2].equals(name + "sn_a_" + version + ".png") || p[2].equals(name + "dp_a_" + version + ".png")) {
                    send(ex, 200, "image/png", Files.readAllBytes(dir.resolve(f.get("preview").getAsString())));
                    return;
                }
            }
            send(ex, 404, "text/plain", "no such font".getBytes(StandardCharsets.UTF_8));
        } else if (imageSection != null) {
            boolean font = false;
            for (JsonElement d : imageSection.has("details") ? imageSection.getAsJsonArray("details") : new JsonArray()) {
                font |= p[2].equals(d.getAsJsonObject().get("font").getAsString() + ".png");
            }
            send(ex, 200, "image/png", Files.readAllBytes(dir.resolve(font ? p[2] : "stamp.png")));
        } else if (p.length == 2 && p[0].equals("frame") && p[1].endsWith(".png") && isFrameImage(p[1])) {
            send(ex, 200, "image/png", Files.readAllBytes(dir.resolve("frame.png")));
        } else if (p.length == 3 && p[2].endsWith(".jpg")) {
            send(ex, 200, "image/png", Files.readAllBytes(dir.resolve("sample.png")));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "<frame name>_<ratio, part>.png" of a listed frame, as FramePropertyModel names them. */
    private boolean isFrameImage(String file) throws IOException {
        for (JsonElement frame : frames()) {
            if (file.startsWith(frame.getAsJsonObject().get("name").getAsString() + "_")) {
                return true;
            }
        }
        return false;
    }

    /** The section's stamps as "<name>_o.png" and "<name>_a.png". */
    byte[] sectionZip(JsonObject s) throws IOException {
        byte[] png = Files.readAllBytes(dir.resolve("stamp.png"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (JsonElement n : s.getAsJsonArray("stamps")) {
                for (String suffix : new String[] {"_o.png", "_a.png"}) {
                    zip.putNextEntry(new ZipEntry(n.getAsString() + suffix));
                    zip.write(png);
                    zip.closeEntry();
                }
            }
        }
        return out.toByteArray();
    }

    /** The font file as "<id>_<fileName><ext>". */
    byte[] fontZip(JsonObject f) throws IOException {
        String ext = "OTF".equals(f.get("fontFormatType").getAsString()) ? ".otf" : ".ttf";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(f.get("id").getAsLong() + "_" + f.get("fileName").getAsString() + ext));
            zip.write(Files.readAllBytes(dir.resolve("plain.ttf")));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- plumbing

    private static JsonObject result(JsonObject body) {
        JsonObject r = new JsonObject();
        r.add("result", body);
        return r;
    }

    private static JsonObject error(String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject r = new JsonObject();
        r.add("error", e);
        return r;
    }

    private static String date(long time) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(time));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Answers with an ETag of the body; a request that already has it gets 304. */
    private static void jsonWithEtag(HttpExchange ex, JsonObject json) throws IOException {
        byte[] body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        String etag;
        try {
            etag = "\"" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body)) + "\"";
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        send(ex, 200, "application/json; charset=UTF-8", body);
    }

    private static void json(HttpExchange ex, JsonObject json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
