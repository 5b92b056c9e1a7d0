/*
 * Replaces the app's servers, which cannot be had here: the app API (Constants.ApiUrl, served under
 * /v1/), the market API (Constants.MarketUrl, /market/), the api2 host (Constants.Api2Url, /api2/),
 * the file host (Constants.FilesUrlPrefix, /files/) and the chat socket
 * (SupportChatActivity.BaseChatUrl, a socket.io server). The state lives in memory in db, starting
 * from stubs/servers/seed.json. The SMS of a business code is not sent: the code is kept in
 * db "codes" under the phone. The payment gateway is not rebuilt: every payment answers a token and
 * stays unpaid in db "payments".
 */
package stubs;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ir.zallenix.haminja.activities.SupportChatActivity;
import ir.zallenix.haminja.core.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Servers {
    /** The whole state: the tables of seed.json, changed by the requests. */
    public static JsonObject db;
    /** http://127.0.0.1:port/ of the HTTP server. */
    public static String base;
    /** The paths of the HTTP requests, in the order they are served. */
    public static final List<String> served = new java.util.concurrent.CopyOnWriteArrayList<>();
    static final String ROOM = "private-private-chat-room-", EVENT = "App\\Events\\PrivateMessageEvent";
    static final String[] STATUS = {"", "در انتظار پرداخت", "ثبت شده", "در حال آماده سازی", "ارسال شده", "تحویل گرفته شد", "مرجوع شده"};
    static final Gson G = new Gson();
    static final Map<String, byte[]> blobs = new HashMap<>();
    static final Map<String, Handler> routes = new HashMap<>();
    static final Comparator<JsonObject> NEWEST = Comparator.comparing((JsonObject o) -> s(o, "created_at")).reversed();
    static HttpServer http;
    static SocketIOServer chat;

    interface Handler {
        Object on(Req q) throws Exception;
    }

    static class Req {
        JsonObject js, user;
        com.sun.net.httpserver.Headers headers;
        byte[] file;
        String fileName, fileType, msg = "عملیات با موفقیت انجام شد";
    }

    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    /** Starts both servers on free local ports, loads the seed and points the app's hosts at them. */
    public static synchronized void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", Servers::serve);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        com.corundumstudio.socketio.Configuration c = new com.corundumstudio.socketio.Configuration();
        c.setHostname("127.0.0.1");
        try (ServerSocket s = new ServerSocket(0)) {
            c.setPort(s.getLocalPort());
        }
        chat = new SocketIOServer(c);
        chat.addEventListener("subscribe", Map.class, (client, data, ack) -> subscribe(client, G.toJsonTree(data).getAsJsonObject()));
        chat.addEventListener("client event", Map.class, (client, data, ack) -> {
            String room = String.valueOf(data.get("channel"));
            if (client.getAllRooms().contains(room))
                chat.getRoomOperations(room).sendEvent(String.valueOf(data.get("event")), client, room, data.get("data"));
        });
        chat.start();
        load();
        Constants.ApiUrl = base + "v1/";
        Constants.MarketUrl = base + "market/";
        Constants.Api2Url = base + "api2/";
        Constants.FilesUrlPrefix = base + "files/";
        SupportChatActivity.BaseChatUrl = "http://127.0.0.1:" + c.getPort() + "/";
    }

    /** Holds no lock: HttpServer.stop waits for a request in flight, which waits for serve()'s lock. */
    public static void stop() {
        HttpServer h = http;
        SocketIOServer c = chat;
        http = null;
        chat = null;
        if (h != null) h.stop(0);
        if (c != null) c.stop();
    }

    /** The code the last business/code/send recorded for this phone, or null. */
    public static synchronized String code(String phone) {
        return s(db.getAsJsonObject("codes"), phone);
    }

    static void load() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/servers/seed.json")), UTF_8);
        db = new JsonParser().parse(text.replace("{files}", base + "files/")).getAsJsonObject();
        blobs.clear();
        served.clear();
        all("files").forEach(f -> blobs.put(s(f, "fileName"), Base64.getDecoder().decode(f.remove("data").getAsString())));
        JsonArray orders = db.remove("orders").getAsJsonArray(), messages = db.remove("messages").getAsJsonArray();
        db.add("orders", new JsonArray());
        db.add("messages", new JsonArray());
        for (JsonElement e : orders) {
            JsonObject seed = e.getAsJsonObject(), o = store(seed.getAsJsonObject("js"), i(seed, "userId"));
            o.add("created_at", seed.get("created_at"));
            if (i(seed, "status") != i(o, "status")) status(o, i(seed, "status"), "shop", s(seed, "comment"));
        }
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            send(byId("users", i(m, "from")), i(m, "to"), s(m, "text")).add("created_at", m.get("created_at"));
        }
    }

    static synchronized void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1), type = "application/json; charset=utf-8";
        served.add(path);
        int code = 200;
        byte[] out;
        if (path.startsWith("files/")) {
            String name = path.substring(6);
            out = blobs.getOrDefault(name, new byte[0]);
            code = blobs.containsKey(name) ? 200 : 404;
            type = all("files").filter(f -> name.equals(s(f, "fileName"))).map(f -> s(f, "type")).findFirst().orElse("text/plain");
        } else {
            JsonObject reply;
            try {
                Req q = parse(x);
                Handler h = routes.get(path);
                String field = path.startsWith("market/") && !path.equals("market/user/login") ? "marketToken" : "token";
                String token = String.valueOf(q.headers.getFirst("Authorization")).replaceFirst("^Bearer ", "");
                q.user = all("users").filter(u -> token.equals(s(u, field))).findFirst().orElse(null);
                if (h == null) {
                    code = 404;
                    reply = envelope(path, null, "آدرس یافت نشد", false);
                } else if (q.user == null && !path.equals("market/product/org/get")) {
                    // An unknown token gets a bare 401: the app's middleware opens the login screen.
                    code = 401;
                    reply = null;
                } else {
                    Object data = h.on(q);
                    reply = envelope(path, data, q.msg, true);
                }
            } catch (Fail f) {
                reply = envelope(path, null, f.getMessage(), false);
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                reply = envelope(path, null, String.valueOf(e), false);
            }
            out = reply == null ? new byte[0] : reply.toString().getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** BaseModel for the app and market APIs, ZallenixBaseModel for api2. */
    static JsonObject envelope(String path, Object data, String message, boolean ok) {
        JsonObject e = new JsonObject();
        boolean api2 = path.startsWith("api2/");
        e.addProperty("status", ok == api2 ? 1 : 0);
        if (!api2) e.addProperty("state", ok ? 1 : 0);
        e.addProperty("message", message);
        e.add(api2 ? "data" : "DataJSON", G.toJsonTree(data));
        return e;
    }

    /** The field "js" from the query, a form body or a multipart body, and a multipart part "file". */
    static Req parse(HttpExchange x) throws IOException {
        Req q = new Req();
        q.headers = x.getRequestHeaders();
        byte[] body = x.getRequestBody().readAllBytes();
        Map<String, String> f = form(x.getRequestURI().getRawQuery());
        String ct = String.valueOf(q.headers.getFirst("Content-Type"));
        if (ct.startsWith("application/x-www-form-urlencoded")) f.putAll(form(new String(body, UTF_8)));
        if (ct.startsWith("multipart/form-data")) {
            String boundary = ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : new String(body, ISO_8859_1).split("--" + boundary)) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), value = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
                if (head.contains("filename=")) {
                    q.file = value.getBytes(ISO_8859_1);
                    q.fileName = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    String given = head.matches("(?is).*content-type:.*") ? head.replaceAll("(?is).*content-type: *([^\r\n]+).*", "$1") : null;
                    q.fileType = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(q.fileName), Objects.requireNonNullElse(given, "application/octet-stream"));
                } else {
                    f.put(head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1"), new String(value.getBytes(ISO_8859_1), UTF_8));
                }
            }
        }
        String js = f.get("js");
        q.js = js == null || js.isBlank() ? new JsonObject() : new JsonParser().parse(js).getAsJsonObject();
        return q;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null)
            for (String kv : s.split("&"))
                if (kv.indexOf('=') > 0)
                    m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
        return m;
    }

    // ---- the tables ----

    static JsonArray t(String table) {
        return db.getAsJsonArray(table);
    }

    static Stream<JsonObject> all(String table) {
        return arr(db, table);
    }

    static Stream<JsonObject> arr(JsonObject o, String key) {
        return o.has(key) ? StreamSupport.stream(o.getAsJsonArray(key).spliterator(), false).map(JsonElement::getAsJsonObject) : Stream.empty();
    }

    static JsonObject byId(String table, int id) {
        return all(table).filter(o -> i(o, "id") == id).findFirst().orElse(null);
    }

    static JsonObject need(JsonObject o, String message) {
        if (o == null) throw new Fail(message);
        return o;
    }

    /** The user's own row of a table, such as an address or an order. */
    static JsonObject mine(Req q, String table, int id) {
        return need(all(table).filter(o -> i(o, "id") == id && i(o, "userId") == uid(q)).findFirst().orElse(null), "یافت نشد");
    }

    static int i(JsonObject o, String k) {
        return o == null || !has(o, k) ? 0 : o.get(k).getAsInt();
    }

    static String s(JsonObject o, String k) {
        return o == null || !has(o, k) ? null : o.get(k).getAsString();
    }

    static boolean b(JsonObject o, String k) {
        return has(o, k) && o.get(k).getAsBoolean();
    }

    static boolean has(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull();
    }

    static int uid(Req q) {
        return i(q.user, "id");
    }

    static int nextId(String table) {
        return all(table).mapToInt(o -> i(o, "id")).max().orElse(0) + 1;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** One page when the request has pageJSON {page, count}, otherwise all. */
    static List<JsonObject> page(Stream<JsonObject> s, JsonObject js) {
        JsonObject p = js.getAsJsonObject("pageJSON");
        if (p != null) s = s.skip((long) (Math.max(1, i(p, "page")) - 1) * Math.max(1, i(p, "count"))).limit(Math.max(1, i(p, "count")));
        return s.collect(Collectors.toList());
    }

    static boolean match(JsonObject org, JsonObject js) {
        String name = s(js, "name"), sub = s(js, "subCategory");
        return (name == null || String.valueOf(s(org, "name")).toLowerCase().contains(name.toLowerCase()))
                && (sub == null || sub.equals(s(org, "subCategory")))
                && (!has(js, "cityId") || i(js, "cityId") == i(org, "cityId"));
    }

    // ---- the reply shapes of the models ----

    static JsonObject org(JsonObject o) {
        JsonObject v = o.deepCopy(), ref = byId("orgs", i(o, "referenceId"));
        if (ref != null) v.add("reference", ref.deepCopy());
        return v;
    }

    static JsonObject file(int id) {
        JsonObject f = byId("files", id);
        if (f == null) return null;
        JsonObject v = f.deepCopy();
        v.addProperty("fullPath", base + "files/" + s(f, "fileName"));
        v.addProperty("friendlySize", String.format("%.1f KB", blobs.get(s(f, "fileName")).length / 1024.0));
        return v;
    }

    static JsonObject post(JsonObject p, JsonObject user) {
        JsonObject v = p.deepCopy();
        v.addProperty("rating", p.getAsJsonArray("likes").size());
        v.addProperty("liked", p.getAsJsonArray("likes").contains(new JsonPrimitive(i(user, "id"))) ? 1 : 0);
        v.add("file", G.toJsonTree(file(i(p, "fileId"))));
        v.add("organization", org(byId("orgs", i(p, "orgId"))));
        v.add("person", person(byId("users", i(p, "personId"))));
        return v;
    }

    static JsonObject person(JsonObject u) {
        JsonObject p = new JsonObject();
        p.add("id", u.get("id"));
        p.add("firstName", u.get("name"));
        p.add("lastName", u.get("family"));
        // read by the app as the last-seen time: that of the person's latest message, else the seed's
        p.addProperty("is_online", all("messages").filter(m -> String.valueOf(i(u, "id")).equals(s(m, "creatorId")))
                .map(m -> s(m, "created_at")).max(Comparator.naturalOrder()).orElse(s(u, "lastSeen")));
        return p;
    }

    static JsonObject profile(JsonObject u) {
        JsonObject p = new JsonObject(), photo = new JsonObject();
        p.add("id", u.get("id"));
        p.add("name", u.get("name"));
        p.add("family", u.get("family"));
        photo.add("url", u.get("photo"));
        if (has(u, "photo")) p.add("photo", photo);
        return p;
    }

    // ---- the work behind the paths ----

    /** An admin role of the user (header CurrentRole) on the organization's profile. */
    static JsonObject admin(Req q, int orgId) {
        JsonObject org = need(byId("orgs", orgId), "کسب و کار یافت نشد");
        JsonObject role = byId("roles", Integer.parseInt(Objects.requireNonNullElse(q.headers.getFirst("CurrentRole"), "0")));
        if (role == null || i(role, "userId") != uid(q) || i(role, "profileId") != i(org, "profileId"))
            throw new Fail("دسترسی ندارید");
        return org;
    }

    /** Records an unpaid payment and answers its gateway token. */
    static String pay(Req q, String kind, int amount) {
        JsonObject p = new JsonObject();
        p.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        p.addProperty("kind", kind);
        p.addProperty("userId", uid(q));
        p.addProperty("amount", amount);
        p.add("request", q.js);
        p.addProperty("paid", false);
        t("payments").add(p);
        return s(p, "token");
    }

    /** operation/simple creates the card; payment/org/pay (a paid plan) answers a gateway token. */
    static Object register(Req q, boolean paid) {
        JsonObject js = q.js, codes = db.getAsJsonObject("codes");
        String phone = s(js, "ownerPhone");
        if (phone == null || !codes.has(phone) || !codes.get(phone).getAsString().equals(s(js, "code")))
            throw new Fail("کد تایید صحیح نیست");
        JsonObject owner = need(all("users").filter(u -> phone.equals(s(u, "mobile"))).findFirst().orElse(null), "مالک عضو نیست");
        JsonObject plan = need(byId("plans", i(js, "privacy")), "پلن معتبر نیست");
        if (paid == b(plan, "free") || i(plan, "id") < 0) throw new Fail("این پلن با این روش ثبت نمی‌شود");
        if (b(plan, "hasReference") && byId("orgs", i(js, "referenceId")) == null) throw new Fail("انتخاب معرف الزامی است");
        codes.remove(phone);
        if (paid) return Map.of("token", pay(q, "card", i(plan, "amount")));
        JsonObject o = new JsonObject();
        String[] keys = {"name", "name", "description", "about", "mobile", "mobile", "phone", "phone", "email", "email", "site", "website",
                "address", "address", "location", "location", "cityId", "cityId", "subCategory", "subCategory", "privacy", "privacy", "referenceId", "referenceId"};
        o.addProperty("id", nextId("orgs"));
        for (int k = 0; k < keys.length; k += 2)
            if (js.has(keys[k + 1])) o.add(keys[k], js.get(keys[k + 1]));
        o.addProperty("market", false);
        o.addProperty("profileId", all("orgs").mapToInt(x -> i(x, "profileId")).max().orElse(0) + 1);
        o.add("ownerId", owner.get("id"));
        if (has(js, "logoLink")) o.add("logo", G.toJsonTree(Map.of("url", s(js, "logoLink"))));
        t("orgs").add(o);
        JsonObject role = new JsonObject();
        role.addProperty("id", nextId("roles"));
        role.add("profileId", o.get("profileId"));
        role.add("userId", owner.get("id"));
        role.addProperty("tag", "administrator");
        t("roles").add(role);
        return org(o);
    }

    static JsonObject address(Req q, JsonObject old) {
        JsonObject a = old == null ? new JsonObject() : old.deepCopy();
        for (String k : new String[]{"title", "address", "postalCode", "location", "cityId"})
            if (q.js.has(k)) a.add(k, q.js.get(k));
        if (s(a, "title") == null || s(a, "title").isBlank() || s(a, "address") == null || s(a, "address").isBlank())
            throw new Fail("عنوان و نشانی الزامی است");
        need(byId("cities", i(a, "cityId")), "شهر معتبر نیست");
        if (old == null) {
            a.addProperty("id", nextId("addresses"));
            a.addProperty("userId", uid(q));
            t("addresses").add(a);
            return a;
        }
        a.entrySet().forEach(e -> old.add(e.getKey(), e.getValue()));
        return old;
    }

    /** Prices the basket from the stored products, discounts, coupon, tax and shipping. */
    static JsonObject invoice(JsonObject js, int user) {
        int orgId = i(js, "orgId");
        JsonObject org = need(byId("orgs", orgId), "فروشگاه یافت نشد");
        need(all("addresses").filter(a -> i(a, "id") == i(js, "addressId") && i(a, "userId") == user).findFirst().orElse(null), "نشانی معتبر نیست");
        JsonObject ship = need(all("shipping").filter(m -> i(m, "id") == i(js, "shippingMethodId") && i(m, "orgId") == orgId).findFirst().orElse(null), "روش ارسال معتبر نیست");
        JsonArray items = new JsonArray();
        long total = 0, discount = 0;
        for (JsonObject it : arr(js, "products").collect(Collectors.toList())) {
            JsonObject p = byId("products", i(it, "productId"));
            int n = i(it, "quantity");
            if (p == null || i(p, "orgId") != orgId) throw new Fail("کالا یافت نشد");
            if (n < 1 || n > i(p, "stock")) throw new Fail("موجودی " + s(p, "title") + " کافی نیست");
            long price = i(p, "price"), off = price * i(p, "discountPercent") / 100;
            JsonObject v = new JsonObject();
            v.add("productId", p.get("id"));
            v.addProperty("quantity", n);
            v.addProperty("totalAmount", price * n);
            v.addProperty("discount", off);
            v.addProperty("totalDiscount", off * n);
            v.addProperty("totalAmountWithDiscount", (price - off) * n);
            v.add("productDetail", p);
            items.add(v);
            total += price * n;
            discount += off * n;
        }
        if (items.size() == 0) throw new Fail("سبد خرید خالی است");
        String code = s(js, "discount");
        if (code != null && !code.isEmpty()) {
            JsonObject c = need(all("coupons").filter(x -> code.equals(s(x, "code")) && i(x, "orgId") == orgId).findFirst().orElse(null), "کد تخفیف معتبر نیست");
            discount += (total - discount) * i(c, "percent") / 100;
        }
        long net = total - discount, tax = net * i(org, "taxPercent") / 100;
        if (net < i(ship, "minOrderAmount")) throw new Fail("مبلغ سفارش کمتر از حداقل این روش ارسال است");
        JsonObject inv = new JsonObject();
        inv.addProperty("totalAmount", total);
        inv.addProperty("totalDiscount", discount);
        inv.addProperty("totalAmountWithDiscount", net);
        inv.addProperty("taxPercent", i(org, "taxPercent"));
        inv.addProperty("totalTax", tax);
        inv.addProperty("billsAmount", net + tax + i(ship, "cost"));
        inv.add("shippingMethod", ship);
        inv.add("items", items);
        return inv;
    }

    /** Stores the priced order and takes its items from the stock. */
    static JsonObject store(JsonObject js, int user) {
        JsonObject inv = invoice(js, user), o = new JsonObject();
        JsonObject pm = need(all("paymentMethods").filter(m -> i(m, "id") == i(js, "paymentMethodId") && i(m, "orgId") == i(js, "orgId")).findFirst().orElse(null), "روش پرداخت معتبر نیست");
        o.addProperty("id", nextId("orders"));
        o.addProperty("userId", user);
        o.add("orgId", js.get("orgId"));
        o.add("user_address", byId("addresses", i(js, "addressId")).deepCopy());
        o.add("shippingMethod", inv.get("shippingMethod"));
        o.add("paymentMethod", pm);
        for (String k : new String[]{"totalAmount", "totalAmountWithDiscount", "totalDiscount", "totalTax"}) o.add(k, inv.get(k));
        o.add("BillsAmount", inv.get("billsAmount"));
        o.addProperty("created_at", now());
        JsonArray items = new JsonArray();
        for (JsonObject it : arr(inv, "items").collect(Collectors.toList())) {
            JsonObject p = it.getAsJsonObject("productDetail"), v = new JsonObject();
            p.addProperty("stock", i(p, "stock") - i(it, "quantity"));
            for (String k : new String[]{"discountPercent", "price", "title", "description"}) v.add(k, p.get(k));
            for (String k : new String[]{"quantity", "totalDiscount", "totalAmountWithDiscount", "totalAmount"}) v.add(k, it.get(k));
            v.add("id", p.get("id"));
            items.add(v);
        }
        o.add("orderItems", items);
        o.add("comments", new JsonArray());
        status(o, b(pm, "online") ? 1 : 2, "user", null);
        t("orders").add(o);
        return o;
    }

    static void status(JsonObject o, int status, String role, String comment) {
        JsonObject c = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("statusTitle", STATUS[status]);
        c.addProperty("created_at", now());
        c.addProperty("role", role);
        c.addProperty("roleTitle", role.equals("user") ? "خریدار" : "فروشگاه");
        c.addProperty("transitionTitle", STATUS[status]);
        c.addProperty("comment", comment);
        o.getAsJsonArray("comments").add(c);
    }

    /** Stores a chat message between the user and the other person and sends it to the chat's room. */
    static JsonObject send(JsonObject from, int to, String text) throws Exception {
        int me = i(from, "id");
        JsonObject c = chatOf(me, to, true), m = new JsonObject();
        m.addProperty("id", nextId("messages"));
        m.addProperty("chatId", String.valueOf(i(c, "id")));
        m.addProperty("text", text);
        m.addProperty("created_at", now());
        m.addProperty("creatorId", String.valueOf(me));
        m.addProperty("stateForReceiver", "sent");
        m.add("creator", person(from));
        t("messages").add(m);
        if (chat != null)
            chat.getRoomOperations(ROOM + i(c, "id")).sendEvent(EVENT, ROOM + i(c, "id"), Map.of("message", new ObjectMapper().readValue(m.toString(), Map.class)));
        return m;
    }

    static JsonObject chatOf(int a, int b, boolean create) {
        JsonObject c = all("chats").filter(x -> x.getAsJsonArray("users").contains(new JsonPrimitive(a))
                && x.getAsJsonArray("users").contains(new JsonPrimitive(b))).findFirst().orElse(null);
        if (c == null && create) {
            c = new JsonObject();
            c.addProperty("id", nextId("chats"));
            c.add("users", G.toJsonTree(new int[]{a, b}));
            t("chats").add(c);
        }
        return c;
    }

    /** Joins the socket to the channel's room when the token in auth.headers is one of the chat's users. */
    static synchronized void subscribe(SocketIOClient client, JsonObject data) {
        JsonObject auth = data.getAsJsonObject("auth"), headers = auth == null ? null : auth.getAsJsonObject("headers");
        String channel = s(data, "channel"), token = String.valueOf(s(headers, "Authorization")).replaceFirst("^Bearer ", "");
        JsonObject user = all("users").filter(u -> token.equals(s(u, "token"))).findFirst().orElse(null);
        JsonObject c = channel == null || !channel.matches(ROOM + "\\d+") ? null : byId("chats", Integer.parseInt(channel.substring(ROOM.length())));
        if (user != null && c != null && c.getAsJsonArray("users").contains(user.get("id")))
            client.joinRoom(channel);
    }

    static void on(String path, Handler h) {
        routes.put(path, h);
    }

    static {
        // the app API
        on("v1/operation/search", q -> all("orgs").filter(o -> match(o, q.js)).map(Servers::org).collect(Collectors.toList()));
        on("v1/global/org/shop/get", q -> page(all("orgs").filter(o -> b(o, "market") && match(o, q.js)).map(Servers::org), q.js));
        on("v1/post/shop/list", q -> all("orgs").filter(o -> match(o, q.js)).map(o -> {
            JsonObject p = all("posts").filter(x -> i(x, "orgId") == i(o, "id") && String.valueOf(s(byId("files", i(x, "fileId")), "type")).startsWith("image"))
                    .sorted(NEWEST).findFirst().orElse(null), v = org(o);
            if (p != null) v.add("post", post(p, q.user));
            return p == null ? null : v;
        }).filter(Objects::nonNull).collect(Collectors.toList()));
        on("v1/operation/subcategories/get", q -> all("categories").flatMap(c -> StreamSupport.stream(c.getAsJsonArray("subCategories").spliterator(), false)).collect(Collectors.toList()));
        on("v1/operation/info", q -> all("orgs").filter(o -> q.js.getAsJsonArray("orgIds").contains(o.get("id"))).map(Servers::org).collect(Collectors.toList()));
        on("v1/operation/my/get", q -> all("orgs").filter(o -> i(o, "ownerId") == uid(q)).map(Servers::org).collect(Collectors.toList()));
        on("v1/role/get", q -> all("roles").filter(r -> i(r, "profileId") == i(q.js, "profileId") && i(r, "userId") == uid(q)).collect(Collectors.toList()));
        on("v1/business/posts/get", q -> page(all("posts").filter(p -> i(p, "orgId") == i(q.js, "orgId")
                && arr(p, "reports").noneMatch(r -> i(r, "userId") == uid(q))).sorted(NEWEST).map(p -> post(p, q.user)), q.js));
        on("v1/business/posts/like", q -> {
            JsonObject p = need(byId("posts", i(q.js, "postId")), "پست یافت نشد");
            if (!p.getAsJsonArray("likes").remove(q.user.get("id"))) p.getAsJsonArray("likes").add(q.user.get("id"));
            return post(p, q.user);
        });
        on("v1/profile/info/get", q -> profile(q.user));
        on("v1/profile/info/update", q -> {
            for (String k : new String[]{"name", "family"}) if (has(q.js, k)) q.user.add(k, q.js.get(k));
            if (q.js.has("photoLink")) q.user.add("photo", String.valueOf(s(q.js, "photoLink")).isEmpty() ? JsonNull.INSTANCE : q.js.get("photoLink"));
            return profile(q.user);
        });
        on("v1/business/plans/get", q -> t("plans"));
        on("v1/business/bases/get", q -> t("bases"));
        on("v1/business/code/send", q -> {
            String phone = s(q.js, "phone");
            if (phone == null) throw new Fail("شماره تلفن الزامی است");
            db.getAsJsonObject("codes").addProperty(phone, String.format("%05d", new Random().nextInt(100000)));
            q.msg = "کد تایید به شماره " + phone + " ارسال شد";
            return null;
        });
        on("v1/operation/simple", q -> register(q, false));
        on("v1/payment/org/pay", q -> register(q, true));
        on("v1/business/plans/upgrading/get", q -> {
            JsonObject org = need(byId("orgs", i(q.js, "orgId")), "کسب و کار یافت نشد");
            return all("plans").filter(p -> !b(p, "free") && i(p, "id") > 0 && i(p, "id") != i(org, "privacy")).collect(Collectors.toList());
        });
        on("v1/payment/org/upgrade", q -> {
            if (i(need(byId("orgs", i(q.js, "orgId")), "کسب و کار یافت نشد"), "ownerId") != uid(q)) throw new Fail("دسترسی ندارید");
            JsonObject plan = need(byId("plans", i(q.js, "planId")), "پلن معتبر نیست");
            if (b(plan, "free") || i(plan, "id") < 0) throw new Fail("پلن معتبر نیست");
            return Map.of("token", pay(q, "upgrade", i(plan, "amount")));
        });
        on("v1/post/create", q -> {
            admin(q, i(q.js, "orgId"));
            if (has(q.js, "fileId")) need(byId("files", i(q.js, "fileId")), "فایل یافت نشد");
            JsonObject p = new JsonObject();
            p.addProperty("id", nextId("posts"));
            p.add("orgId", q.js.get("orgId"));
            p.add("personId", q.user.get("id"));
            p.add("text", q.js.get("text"));
            p.addProperty("created_at", now());
            if (has(q.js, "fileId")) p.add("fileId", q.js.get("fileId"));
            p.add("likes", new JsonArray());
            p.add("reports", new JsonArray());
            t("posts").add(p);
            return post(p, q.user);
        });
        on("v1/post/delete", q -> {
            JsonObject p = need(byId("posts", i(q.js, "postId")), "پست یافت نشد");
            admin(q, i(p, "orgId"));
            t("posts").remove(p);
            return null;
        });
        on("v1/post/edit", q -> {
            JsonObject p = need(byId("posts", i(q.js, "postId")), "پست یافت نشد");
            admin(q, i(p, "orgId"));
            p.add("text", q.js.get("text"));
            return post(p, q.user);
        });
        // the market API
        on("market/user/login", q -> Map.of("marketToken", s(q.user, "marketToken")));
        on("market/product/org/get", q -> page(all("products").filter(p -> i(p, "orgId") == i(q.js, "orgId")), q.js));
        on("market/setting/support/get", q -> all("users").filter(u -> b(u, "support")).map(u -> Map.of("person", person(u))).collect(Collectors.toList()));
        on("market/user/address/get", q -> all("addresses").filter(a -> i(a, "userId") == uid(q)).collect(Collectors.toList()));
        on("market/user/address/store", q -> address(q, null));
        on("market/user/address/edit", q -> address(q, mine(q, "addresses", i(q.js, "id"))));
        on("market/user/address/delete", q -> t("addresses").remove(mine(q, "addresses", i(q.js, "id"))));
        on("market/shipping/method/org/get", q -> all("shipping").filter(m -> i(m, "orgId") == i(q.js, "orgId")).collect(Collectors.toList()));
        on("market/payment/method/org/get", q -> all("paymentMethods").filter(m -> i(m, "orgId") == i(q.js, "orgId")).collect(Collectors.toList()));
        on("market/order/invoice", q -> invoice(q.js, uid(q)));
        on("market/order/store", q -> {
            JsonObject o = store(q.js, uid(q));
            q.msg = "سفارش شما ثبت شد";
            if (i(o, "status") != 1) return null;
            o.addProperty("token", pay(q, "order", i(o, "BillsAmount")));
            return s(o, "token");
        });
        on("market/order/user/get", q -> all("orders").filter(o -> i(o, "userId") == uid(q) && (!has(q.js, "status") || i(q.js, "status") == i(o, "status")))
                .sorted(Comparator.comparing((JsonObject o) -> i(o, "id")).reversed()).map(o -> {
                    JsonObject v = o.deepCopy();
                    v.add("organization", org(byId("orgs", i(o, "orgId"))));
                    return v;
                }).collect(Collectors.toList()));
        on("market/order/user/state/get", q -> mine(q, "orders", i(q.js, "orderId")).get("comments"));
        on("market/order/receive", q -> {
            JsonObject o = mine(q, "orders", i(q.js, "orderId"));
            if (i(o, "status") != 4) throw new Fail("وضعیت این سفارش قابل تغییر نیست");
            String method = String.valueOf(s(q.js, "method"));
            if (!method.equals("accept") && !method.equals("reject")) throw new Fail("درخواست معتبر نیست");
            status(o, method.equals("accept") ? 5 : 6, "user", s(q.js, "comment"));
            q.msg = "وضعیت سفارش ثبت شد";
            return null;
        });
        // the api2 host
        on("api2/general/states/g", q -> all("states").filter(x -> i(x, "countryId") == i(q.js, "id")).collect(Collectors.toList()));
        on("api2/general/cities/g", q -> all("cities").filter(x -> i(x, "stateId") == i(q.js, "id")).collect(Collectors.toList()));
        on("api2/user/inf/c", q -> {
            JsonObject u = all("users").filter(x -> String.valueOf(s(q.js, "username")).equals(s(x, "mobile"))).findFirst().orElse(null);
            return u == null ? Map.of("isNewUser", 1) : Map.of("isNewUser", 0, "firstName", s(u, "name"), "lastName", s(u, "family"));
        });
        on("api2/post/rep", q -> {
            JsonObject r = new JsonObject();
            r.add("userId", q.user.get("id"));
            r.add("text", q.js.get("text"));
            need(byId("posts", i(q.js, "id")), "پست یافت نشد").getAsJsonArray("reports").add(r);
            return null;
        });
        on("api2/comTools/file/save", q -> {
            if (q.file == null) throw new Fail("فایلی ارسال نشد");
            JsonObject f = new JsonObject();
            f.addProperty("id", nextId("files"));
            f.addProperty("type", q.fileType);
            f.addProperty("fileName", i(f, "id") + "-" + q.fileName.replaceAll("[^\\w.-]", "_"));
            f.addProperty("originalName", q.fileName);
            blobs.put(s(f, "fileName"), q.file);
            t("files").add(f);
            return file(i(f, "id"));
        });
        on("api2/chat/g", q -> {
            JsonObject c = chatOf(uid(q), i(q.js, "personId"), false);
            return page(all("messages").filter(m -> c != null && i(m, "chatId") == i(c, "id")).sorted(Comparator.comparing((JsonObject m) -> i(m, "id")).reversed()), q.js);
        });
        on("api2/chat/s", q -> {
            if (String.valueOf(s(q.js, "text")).isBlank()) throw new Fail("متن پیام خالی است");
            return send(q.user, i(need(byId("users", i(q.js, "personId")), "کاربر یافت نشد"), "id"), s(q.js, "text"));
        });
    }
}
