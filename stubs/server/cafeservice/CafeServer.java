// Stand-in for the app's cafe-service REST server (http://api.cafe-service.example/api/v1/), for
// tests and the start. It serves the calls of webServices/RestApiInterface from the cafes and
// accounts in cafes.json, and each cafe's logo and wall picture (uploads/.../*.jpeg beside it) on
// any host; users, confirmation codes, sessions, orders and push ids live in memory.
// Clients reach it through the JVM's HTTP proxy settings, which start() points at it.
package cafeservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CafeServer {

    private static final String BASE = "/api/v1/";
    private static final String SESSION_COOKIE = "cafe_session";
    /** The app's cookie jar keeps only cookies with an expiry across its per-call clients. */
    private static final int SESSION_MAX_AGE_SECONDS = 30 * 24 * 3600;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Pattern MENU = Pattern.compile("cafe/(-?\\d+)/menu");
    private static final Pattern ACTIVE = Pattern.compile("active/(-?\\d+)");
    private static final Pattern ORDERS = Pattern.compile("user/(-?\\d+)/profile/orders");
    private static final Pattern IMAGE = Pattern.compile("/(.+)/Medium\\.jpeg");
    private static final Pattern ITEM_FIELD = Pattern.compile("items\\[(\\d+)\\]\\[(menu_id|count)\\]");

    // ------------------------------------------------------------------ public API

    /** Starts on a free loopback port and points http.proxyHost / http.proxyPort at it. */
    public static CafeServer start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0: any free one) and points the proxy properties at it. */
    public static CafeServer start(int port) throws IOException {
        CafeServer server = new CafeServer(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Stops at once, closing open connections, and clears the proxy properties if they are ours. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if ("127.0.0.1".equals(System.getProperty("http.proxyHost"))
                && String.valueOf(port).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    public int port() {
        return port;
    }

    /** The last confirmation code sent (by SMS or e-mail) for that mobile, or null. */
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    /** The last new password sent by reset-password for that mobile, or null. */
    public synchronized String lastPassword(String mobile) {
        return lastPasswords.get(mobile);
    }

    /** The registered push ids, in the order they came. */
    public synchronized List<String> pushIds() {
        return new ArrayList<String>(pushIds);
    }

    /** The stored orders, oldest first. */
    public synchronized List<Order> orders() {
        return new ArrayList<Order>(orders);
    }

    /** One stored order, as stream/order accepted it. */
    public static final class Order {
        public final String code;
        public final int userId;
        public final int cafeId;
        public final String cafeName;
        public final int totalPrice;
        public final int deliveryTime;
        public final String comment;
        /** "yyyy-MM-dd HH:mm", server's local time. */
        public final String time;
        public final List<OrderLine> items;

        Order(String code, int userId, Cafe cafe, int totalPrice, int deliveryTime, String comment,
              String time, List<OrderLine> items) {
            this.code = code;
            this.userId = userId;
            this.cafeId = cafe.id;
            this.cafeName = cafe.name;
            this.totalPrice = totalPrice;
            this.deliveryTime = deliveryTime;
            this.comment = comment;
            this.time = time;
            this.items = Collections.unmodifiableList(new ArrayList<OrderLine>(items));
        }

        @Override
        public String toString() {
            return "Order " + code + " user " + userId + " cafe " + cafeId + " total " + totalPrice + " " + items;
        }
    }

    /** One line of an order: a menu item, its price at ordering time and the count. */
    public static final class OrderLine {
        public final int menuId;
        public final String name;
        public final String size;
        public final int price;
        public final int count;

        OrderLine(MenuItem item, int count) {
            this.menuId = item.id;
            this.name = item.name;
            this.size = item.size == null ? "" : item.size;
            this.price = item.price;
            this.count = count;
        }

        @Override
        public String toString() {
            return menuId + "x" + count;
        }
    }

    /** Runs the server by itself: {@code java cafeservice.CafeServer [port]}. */
    public static void main(String[] args) throws IOException {
        CafeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("cafe-service stand-in on 127.0.0.1:" + server.port()
                + " (use it as the HTTP proxy for api.cafe-service.example)");
    }

    // ------------------------------------------------------------------ data

    private static final class DataFile {
        List<Cafe> cafes;
        List<User> users;
    }

    private static final class Cafe {
        int id;
        String name;
        String address;
        String logo;
        String wall;
        String bio;
        String lat;
        String lng;
        int service_time;
        List<MenuItem> menu;
    }

    private static final class MenuItem {
        int id;
        String name;
        int price;
        int category_id;
        String size;
    }

    private static final class User {
        int id;
        String mobile;
        String password;
        String name;
        String email;
        String avatar;
        String status;
        boolean confirmed;
        String code;
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final int port;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    // Guarded by this.
    private final List<Cafe> cafes;
    private final Map<String, User> usersByMobile = new LinkedHashMap<String, User>();
    private final Map<Integer, User> usersById = new HashMap<Integer, User>();
    private int nextUserId = 1;
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final Map<String, String> lastPasswords = new HashMap<String, String>();
    private final List<Order> orders = new ArrayList<Order>();
    private int nextOrderNumber = 1001;
    private final List<String> pushIds = new ArrayList<String>();

    private CafeServer(int requestedPort) throws IOException {
        DataFile data = loadData();
        cafes = data.cafes;
        for (User u : data.users) {
            u.confirmed = true;
            addUser(u);
        }

        http = bind(requestedPort);
        port = http.getAddress().getPort();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "cafe-service-" + port);
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    private DataFile loadData() throws IOException {
        InputStream in = CafeServer.class.getResourceAsStream("cafes.json");
        if (in == null) {
            throw new IOException("cafes.json not found next to cafeservice.CafeServer");
        }
        Reader reader = new InputStreamReader(in, UTF8);
        try {
            DataFile data = gson.fromJson(reader, DataFile.class);
            if (data == null || data.cafes == null || data.users == null) {
                throw new IOException("cafes.json needs \"cafes\" and \"users\"");
            }
            return data;
        } finally {
            reader.close();
        }
    }

    private static HttpServer bind(int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        // A port freed by stop() a moment ago may still be held briefly; try again for a while.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(address, 0);
            } catch (BindException e) {
                if (port == 0 || attempt >= 40) {
                    throw e;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private void addUser(User u) {
        usersByMobile.put(u.mobile, u);
        usersById.put(u.id, u);
        nextUserId = Math.max(nextUserId, u.id + 1);
    }

    private Cafe cafe(Integer id) {
        if (id != null) {
            for (Cafe c : cafes) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** Ends a request with an HTTP error status (the body is still JSON). */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The picture file of a cafe's logo or wall path (cafes.json) for GET /<path>/Medium.jpeg, or null. */
    private byte[] image(HttpExchange ex) throws IOException {
        Matcher m = IMAGE.matcher(String.valueOf(ex.getRequestURI().getPath()));
        if (!"GET".equals(ex.getRequestMethod()) || !m.matches()) {
            return null;
        }
        for (Cafe c : cafes) {
            if (m.group(1).equals(c.logo) || m.group(1).equals(c.wall)) {
                InputStream in = CafeServer.class.getResourceAsStream(m.group(1) + ".jpeg");
                if (in == null) {
                    return null;
                }
                try {
                    return HttpForms.readAll(in);
                } finally {
                    in.close();
                }
            }
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] image = image(ex);
        if (image != null) {
            send(ex, 200, "image/jpeg", image);
            return;
        }
        int code = 200;
        JsonElement reply;
        try {
            byte[] body = HttpForms.readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            if (path == null || !path.startsWith(BASE)) {
                throw new HttpError(404, "not found: " + path);
            }
            String route = path.substring(BASE.length());
            while (route.endsWith("/")) {
                route = route.substring(0, route.length() - 1);
            }
            synchronized (this) {
                reply = route(ex, route, body);
            }
        } catch (HttpError e) {
            code = e.code;
            reply = answer(0, "info", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            reply = answer(0, "info", "server error: " + e);
        }
        send(ex, code, "application/json; charset=UTF-8", gson.toJson(reply).getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        try {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(code, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            ex.close();
        }
    }

    private JsonElement route(HttpExchange ex, String route, byte[] body) {
        String method = ex.getRequestMethod();
        Matcher m;
        if (route.equals("cafe")) {
            need(method, "GET");
            return listCafes(HttpForms.urlEncoded(ex.getRequestURI().getRawQuery()));
        }
        if (route.equals("cafe/map")) {
            need(method, "POST");
            return cafesInBounds(fields(ex, body));
        }
        if ((m = MENU.matcher(route)).matches()) {
            need(method, "GET");
            return menu(toInt(m.group(1)));
        }
        if (route.equals("register/sms")) {
            need(method, "POST");
            return registerBySms(json(body));
        }
        if ((m = ACTIVE.matcher(route)).matches()) {
            need(method, "POST");
            return activate(toInt(m.group(1)), fields(ex, body).get("code"));
        }
        if (route.equals("register/email")) {
            need(method, "POST");
            return codeByEmail(json(body));
        }
        if (route.equals("login")) {
            need(method, "POST");
            return login(ex, json(body));
        }
        if (route.equals("reset-password/mobile")) {
            need(method, "POST");
            return resetPassword(HttpForms.urlEncoded(ex.getRequestURI().getRawQuery()).get("mobile"));
        }
        if (route.equals("stream/order")) {
            need(method, "POST");
            return placeOrder(ex, fields(ex, body));
        }
        if ((m = ORDERS.matcher(route)).matches()) {
            need(method, "GET");
            return orderHistory(ex, toInt(m.group(1)));
        }
        if (route.equals("gcm/register")) {
            need(method, "POST");
            return pushRegister(fields(ex, body).get("regId"));
        }
        if (route.equals("gcm/unregister")) {
            need(method, "POST");
            return pushUnregister(fields(ex, body).get("regId"));
        }
        throw new HttpError(404, "no such endpoint: " + route);
    }

    private static void need(String method, String expected) {
        if (!expected.equalsIgnoreCase(method)) {
            throw new HttpError(405, method + " not allowed here");
        }
    }

    /** Form fields of a multipart/form-data or application/x-www-form-urlencoded body. */
    private static Map<String, String> fields(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> parts = HttpForms.multipart(type, body);
        return parts != null ? parts : HttpForms.urlEncoded(HttpForms.utf8(body).trim());
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement e = new JsonParser().parse(HttpForms.utf8(body));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException malformed) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Integer toInt(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double toDouble(String s) {
        if (s == null) {
            return null;
        }
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {"status": status, "message": {field: [text]}}. */
    private static JsonObject answer(int status, String field, String text) {
        JsonObject message = new JsonObject();
        addMessage(message, field, text);
        return answer(status, message);
    }

    private static JsonObject answer(int status, JsonObject message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("message", message);
        return o;
    }

    private static void addMessage(JsonObject message, String field, String text) {
        JsonArray list = message.has(field) ? message.getAsJsonArray(field) : new JsonArray();
        list.add(new JsonPrimitive(text));
        message.add(field, list);
    }

    private static JsonObject dataList(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("data", items);
        return o;
    }

    private Integer sessionUser(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().equals(SESSION_COOKIE)) {
                    Integer user = sessions.get(pair.substring(eq + 1).trim());
                    if (user != null) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    private String randomText(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** The SMS and e-mail stand-in: prints what would go out. */
    private static void deliver(String channel, String to, String text) {
        System.out.println("[cafe-service " + channel + " to " + to + "] " + text);
    }

    private void sendCode(User u, String channel, String to) {
        lastCodes.put(u.mobile, u.code);
        deliver(channel, to, "confirmation code for " + u.mobile + ": " + u.code);
    }

    // ------------------------------------------------------------------ cafes and menus

    private JsonObject listCafes(Map<String, String> query) {
        final Double lat = toDouble(query.get("lat"));
        final Double lng = toDouble(query.get("lng"));
        String name = query.get("name");
        List<Cafe> found = new ArrayList<Cafe>();
        for (Cafe c : cafes) {
            if (name == null || normalize(c.name).contains(normalize(name))) {
                found.add(c);
            }
        }
        if (lat != null && lng != null) {
            Collections.sort(found, new Comparator<Cafe>() {
                @Override
                public int compare(Cafe a, Cafe b) {
                    return Double.compare(distanceTo(a, lat, lng), distanceTo(b, lat, lng));
                }
            });
        }
        return dataList(cafesJson(found));
    }

    private JsonObject cafesInBounds(Map<String, String> f) {
        Double lat0 = toDouble(f.get("location[0][lat]"));
        Double lng0 = toDouble(f.get("location[0][lng]"));
        Double lat1 = toDouble(f.get("location[1][lat]"));
        Double lng1 = toDouble(f.get("location[1][lng]"));
        if (lat0 == null || lng0 == null || lat1 == null || lng1 == null) {
            throw new HttpError(400, "location[0][lat], location[0][lng], location[1][lat] and location[1][lng] are needed");
        }
        // Corner 0 holds the larger values, corner 1 the smaller ones.
        List<Cafe> inside = new ArrayList<Cafe>();
        for (Cafe c : cafes) {
            Double lat = toDouble(c.lat);
            Double lng = toDouble(c.lng);
            if (lat != null && lng != null && lat <= lat0 && lat >= lat1 && lng <= lng0 && lng >= lng1) {
                inside.add(c);
            }
        }
        return dataList(cafesJson(inside));
    }

    private static JsonArray cafesJson(List<Cafe> list) {
        JsonArray out = new JsonArray();
        for (Cafe c : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", c.name);
            o.addProperty("address", c.address);
            o.addProperty("logo", c.logo == null ? "" : c.logo);
            o.addProperty("wall", c.wall == null ? "" : c.wall);
            o.addProperty("bio", c.bio);
            o.addProperty("lat", c.lat);
            o.addProperty("lng", c.lng);
            o.addProperty("service_time", c.service_time);
            out.add(o);
        }
        return out;
    }

    private JsonObject menu(Integer cafeId) {
        JsonArray out = new JsonArray();
        Cafe c = cafe(cafeId);
        if (c != null && c.menu != null) {
            for (MenuItem item : c.menu) {
                JsonObject o = new JsonObject();
                o.addProperty("id", item.id);
                o.addProperty("name", item.name);
                o.addProperty("price", item.price);
                o.addProperty("category_id", item.category_id);
                o.addProperty("size", item.size == null ? "" : item.size);
                out.add(o);
            }
        }
        return dataList(out);
    }

    /** Great-circle distance in metres from the point to the cafe (unknown position: farthest). */
    private static double distanceTo(Cafe c, double lat, double lng) {
        Double cLat = toDouble(c.lat);
        Double cLng = toDouble(c.lng);
        if (cLat == null || cLng == null) {
            return Double.MAX_VALUE;
        }
        double dLat = Math.toRadians(cLat - lat);
        double dLng = Math.toRadians(cLng - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(cLat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** For name search: Arabic yeh/kaf as Persian, ZWNJ as space, one space between words, lower case. */
    private static String normalize(String s) {
        return s.replace('\u064A', '\u06CC').replace('\u0643', '\u06A9').replace('\u200C', ' ')
                .replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ accounts

    private static boolean validMobile(String mobile) {
        return mobile != null && mobile.matches("09[0-9]{9}");
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    }

    private JsonObject registerBySms(JsonObject body) {
        String mobile = text(body, "mobile");
        String password = text(body, "password");
        String email = text(body, "email");
        String name = text(body, "name");
        if (mobile != null && usersByMobile.containsKey(mobile)) {
            return answer(0, "mobile", "این شماره موبایل قبلاً ثبت شده است");
        }
        JsonObject faults = new JsonObject();
        if (!validMobile(mobile)) {
            addMessage(faults, "mobile", "شماره موبایل باید ۱۱ رقم باشد و با ۰۹ شروع شود");
        }
        if (password == null || password.length() < 6) {
            addMessage(faults, "password", "رمز عبور باید دست‌کم ۶ کاراکتر باشد");
        }
        if (!validEmail(email)) {
            addMessage(faults, "email", "ایمیل صحیح نیست");
        } else {
            for (User u : usersByMobile.values()) {
                if (email.equalsIgnoreCase(u.email)) {
                    addMessage(faults, "email", "این ایمیل قبلاً ثبت شده است");
                    break;
                }
            }
        }
        if (name == null || name.trim().isEmpty()) {
            addMessage(faults, "info", "نام را وارد کنید");
        }
        if (faults.entrySet().size() > 0) {
            return answer(2, faults);
        }
        User u = new User();
        u.id = nextUserId;
        u.mobile = mobile;
        u.password = password;
        u.email = email;
        u.name = name.trim();
        u.avatar = "";
        u.status = "active";
        u.confirmed = false;
        u.code = randomText("0123456789", 5);
        addUser(u);
        sendCode(u, "SMS", mobile);
        JsonObject reply = answer(1, "info", "کد تایید پیامک شد");
        JsonObject data = new JsonObject();
        data.addProperty("id", u.id);
        reply.add("data", data);
        return reply;
    }

    private JsonObject activate(Integer userId, String code) {
        User u = userId == null ? null : usersById.get(userId);
        if (u == null) {
            return answer(2, "info", "کاربر یافت نشد");
        }
        if (code == null || u.code == null || !u.code.equals(code.trim())) {
            return answer(0, "info", "کد تایید نادرست است");
        }
        u.confirmed = true;
        return answer(1, "info", "حساب کاربری تایید شد");
    }

    private JsonObject codeByEmail(JsonObject body) {
        String mobile = text(body, "mobile");
        String email = text(body, "email");
        User u = mobile == null ? null : usersByMobile.get(mobile);
        if (u == null) {
            return answer(2, "mobile", "این شماره موبایل ثبت نشده است");
        }
        if (u.confirmed) {
            return answer(2, "info", "این حساب قبلاً تایید شده است");
        }
        if (email == null || !email.trim().equalsIgnoreCase(u.email)) {
            return answer(2, "email", "این ایمیل با ایمیل ثبت‌شده یکی نیست");
        }
        sendCode(u, "e-mail", u.email);
        return answer(1, "info", "کد تایید به ایمیل فرستاده شد");
    }

    private JsonObject login(HttpExchange ex, JsonObject body) {
        String mobile = text(body, "mobile");
        String password = text(body, "password");
        User u = mobile == null ? null : usersByMobile.get(mobile);
        if (u == null || password == null || !password.equals(u.password)) {
            return answer(0, "info", "شماره موبایل یا رمز عبور نادرست است");
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", u.id);
        data.addProperty("name", u.name);
        data.addProperty("avatar", u.avatar == null ? "" : u.avatar);
        if (!u.confirmed) {
            sendCode(u, "SMS", u.mobile);
            data.addProperty("status", "unconfirmed");
            JsonObject reply = answer(105, "info", "حساب هنوز تایید نشده است؛ کد تایید دوباره پیامک شد");
            reply.add("data", data);
            return reply;
        }
        String token = randomText("0123456789abcdef", 32);
        sessions.put(token, u.id);
        ex.getResponseHeaders().add("Set-Cookie",
                SESSION_COOKIE + "=" + token + "; Path=/; Max-Age=" + SESSION_MAX_AGE_SECONDS + "; HttpOnly");
        data.addProperty("status", u.status);
        JsonObject reply = answer(1, "info", "خوش آمدید");
        reply.add("data", data);
        return reply;
    }

    private JsonObject resetPassword(String mobile) {
        User u = mobile == null ? null : usersByMobile.get(mobile.trim());
        if (u == null) {
            return answer(0, "mobile", "این شماره موبایل ثبت نشده است");
        }
        u.password = randomText("abcdefghkmnpqrstuvwxyz23456789", 8);
        lastPasswords.put(u.mobile, u.password);
        deliver("SMS", u.mobile, "new password for " + u.mobile + ": " + u.password);
        return answer(1, "info", "رمز عبور جدید پیامک شد");
    }

    // ------------------------------------------------------------------ orders

    private JsonObject placeOrder(HttpExchange ex, Map<String, String> f) {
        Integer userId = toInt(f.get("user_id"));
        Integer sessionUser = sessionUser(ex);
        if (userId == null || sessionUser == null || !sessionUser.equals(userId)) {
            return answer(0, "info", "ابتدا وارد حساب کاربری شوید");
        }
        Cafe cafe = cafe(toInt(f.get("coffeeShop_id")));
        if (cafe == null) {
            return answer(101, "info", "کافه یافت نشد");
        }
        // items[i][menu_id] and items[i][count], by i
        TreeMap<Integer, String[]> lines = new TreeMap<Integer, String[]>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            Matcher m = ITEM_FIELD.matcher(e.getKey());
            if (m.matches()) {
                Integer index = toInt(m.group(1));
                if (index == null) {
                    return answer(102, "items", "ردیف سفارش نامعتبر است");
                }
                String[] line = lines.get(index);
                if (line == null) {
                    line = new String[2];
                    lines.put(index, line);
                }
                line[m.group(2).equals("menu_id") ? 0 : 1] = e.getValue();
            }
        }
        if (lines.isEmpty()) {
            return answer(102, "items", "سبد خرید خالی است");
        }
        List<OrderLine> items = new ArrayList<OrderLine>();
        long sum = 0;
        for (String[] line : lines.values()) {
            MenuItem item = menuItem(cafe, toInt(line[0]));
            Integer count = toInt(line[1]);
            if (item == null) {
                return answer(102, "items", "این مورد در منوی این کافه نیست: " + line[0]);
            }
            if (count == null || count < 1) {
                return answer(102, "items", "تعداد نامعتبر برای " + item.name);
            }
            items.add(new OrderLine(item, count));
            sum += (long) item.price * count;
        }
        Integer total = toInt(f.get("total_price"));
        if (total == null || total != sum) {
            return answer(103, "info", "مبلغ کل درست نیست");
        }
        Integer delivery = toInt(f.get("delivery_time"));
        String comment = f.get("comment");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
        Order order = new Order(String.valueOf(nextOrderNumber++), userId, cafe, total,
                delivery == null ? 0 : delivery, comment == null ? "" : comment, time, items);
        orders.add(order);
        JsonObject reply = answer(1, "info", "سفارش ثبت شد");
        reply.addProperty("data", "payment/" + order.code);
        return reply;
    }

    private static MenuItem menuItem(Cafe cafe, Integer id) {
        if (id != null && cafe.menu != null) {
            for (MenuItem item : cafe.menu) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    private JsonObject orderHistory(HttpExchange ex, Integer userId) {
        Integer sessionUser = sessionUser(ex);
        if (userId == null || sessionUser == null || !sessionUser.equals(userId)) {
            return answer(0, "info", "ابتدا وارد حساب کاربری شوید");
        }
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) { // newest first
            Order order = orders.get(i);
            if (order.userId != userId) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("order_code", order.code);
            o.addProperty("total_price", String.valueOf(order.totalPrice));
            o.addProperty("cafe_name", order.cafeName);
            o.addProperty("order_time", order.time);
            JsonArray items = new JsonArray();
            for (OrderLine line : order.items) {
                JsonObject it = new JsonObject();
                it.addProperty("id", line.menuId);
                it.addProperty("name", line.name);
                it.addProperty("size", line.size);
                it.addProperty("price", line.price);
                it.addProperty("count", line.count);
                items.add(it);
            }
            o.add("items", items);
            list.add(o);
        }
        JsonObject reply = answer(1, "info", "سفارش‌های شما");
        reply.add("data", list);
        return reply;
    }

    // ------------------------------------------------------------------ push ids

    private JsonObject pushRegister(String regId) {
        if (regId == null || regId.trim().isEmpty()) {
            return answer(0, "info", "regId is needed");
        }
        if (!pushIds.contains(regId.trim())) {
            pushIds.add(regId.trim());
        }
        return answer(1, "info", "push id registered");
    }

    private JsonObject pushUnregister(String regId) {
        if (regId == null || regId.trim().isEmpty()) {
            return answer(0, "info", "regId is needed");
        }
        pushIds.remove(regId.trim());
        return answer(1, "info", "push id removed");
    }
}
