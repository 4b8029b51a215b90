// Stand-in for the app service at JSONHttpClient.BASE_URL (stubs/, see README): an in-memory
// HTTP server answering the app's JSON POSTs (users, known locations, favourites, orders).
package se.renratec.taxi.stub;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

public class AppServiceStandIn {
    private static final String ROOT = "/appService.svc/";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Gson GSON = new Gson();

    private static class Order {
        long id, lat = 5934000, lng = 1803000;
        int status = 2000;
        JsonObject body, pickup, drop;
        String placed = LocalDateTime.now().format(STAMP), updated = placed;
    }

    private final Map<String, JsonArray> locations = new HashMap<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<Long, Map<String, JsonObject>> favorites = new HashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private long nextOrderId = 1001;
    private int fromHour = 0, toHour = 24;
    private HttpServer server;
    private ExecutorService pool;

    public AppServiceStandIn() {
        JsonArray a = new JsonArray();
        Object[][] seed = {{"Centralstationen", "Centralplan 15", "Stockholm", 5933060, 1805800},
            {"Stortorget", "Stortorget 1", "Stockholm", 5932500, 1807100}, {"Storgatan", "Storgatan 5", "Uppsala", 5985800, 1763900},
            {"Arlanda", "Terminal 5", "Arlanda", 5964900, 1792300}};
        for (Object[] l : seed)
            a.add(obj("LocationId", a.size() + 1, "Name", l[0], "Address", l[1], "City", l[2], "Lat", l[3], "Lng", l[4]));
        locations.put("TAXI01", a);
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ROOT, this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/appService.svc";
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public synchronized void setOpeningHours(int fromHour, int toHour) {
        this.fromHour = fromHour;
        this.toHour = toHour;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(ROOT.length()).replace("/", "");
            JsonObject in;
            try {
                JsonElement e = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                in = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (JsonParseException e) {
                send(ex, 400, "text/plain", "Bad JSON");
                return;
            }
            Object out;
            synchronized (this) { out = dispatch(name, in); }
            if (out == null) send(ex, 404, "text/plain", "Not found");
            else if (out instanceof String s) send(ex, 200, "text/plain; charset=utf-8", s);
            else send(ex, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) out));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private Object dispatch(String name, JsonObject in) {
        String code = str(in, "Code");
        long userid = num(in, "Userid"), orderId = num(in, "OrderId");
        switch (name) {
            case "CreateUser": {
                JsonObject r = obj("Code", code, "Userid", 0);
                String email = str(in, "Email");
                if (users.stream().anyMatch(u -> str(u, "Email").equalsIgnoreCase(email))) return r;
                for (String k : new String[] {"Name", "Email", "PhoneNumber", "Password"}) if (str(in, k).isEmpty()) return r;
                JsonObject u = obj("Code", code, "Userid", users.size() + 1, "Name", str(in, "Name"), "Email", email,
                        "PhoneNumber", str(in, "PhoneNumber"), "Password", str(in, "Password"));
                users.add(u);
                r.addProperty("Userid", users.size());
                return r;
            }
            case "LoginUser":
                for (JsonObject u : users)
                    if (str(u, "Email").equalsIgnoreCase(str(in, "Email")) && str(u, "Password").equals(str(in, "Password"))) {
                        JsonObject r = u.deepCopy();
                        r.remove("Password");
                        return r;
                    }
                return obj("Userid", 0);
            case "GetKnownLocations":
                return locations.getOrDefault(code, new JsonArray()).deepCopy();
            case "SetFavorites": {
                JsonElement loc = in.get("Location");
                JsonObject f = obj("Code", code, "Userid", userid, "Name", str(in, "Name"));
                f.add("Location", loc != null && loc.isJsonObject() ? loc.deepCopy() : new JsonObject());
                favorites.computeIfAbsent(userid, k -> new LinkedHashMap<>()).put(str(in, "Name"), f);
                return obj("Status", 1, "Message", "Saved");
            }
            case "DeleteFavorite": {
                Map<String, JsonObject> m = favorites.get(userid);
                boolean gone = m != null && m.remove(str(in, "Name")) != null;
                return gone ? obj("Status", 1, "Message", "Deleted") : obj("Status", 0, "Message", "Not found");
            }
            case "GetFavorites": {
                JsonArray a = new JsonArray();
                favorites.getOrDefault(userid, Map.of()).values().forEach(f -> a.add(f.deepCopy()));
                return a;
            }
            case "CheckOrderWindow": {
                int h = LocalTime.now().getHour();
                if (fromHour <= h && h < toHour) return obj("IsOrderWindowOpen", true);
                return obj("IsOrderWindowOpen", false,
                        "Message", String.format("Orders are taken between %02d:00 and %02d:00", fromHour, toHour));
            }
            case "PlaceOrder": {
                Order o = new Order();
                o.body = in.deepCopy();
                o.pickup = address(in, 0);
                o.drop = address(in, 1);
                if (str(o.pickup, "StreetName").isEmpty() && str(o.pickup, "LocationName").isEmpty())
                    return obj("OrderId", 0, "Status", 3, "Message", "The pickup address is missing");
                o.id = nextOrderId++;
                orders.put(o.id, o);
                return obj("OrderId", o.id, "Status", 1);
            }
            case "LookupOrder": {
                Order o = orders.get(orderId);
                if (o == null) return obj("OrderNo", orderId, "LatestOrderValue", 0, "Message", "Unknown order");
                boolean car = o.status == 3003 || o.status == 5021 || o.status == 4010;
                JsonObject r = obj("OrderNo", o.id, "LatestOrderValue", o.status, "OrderStatusText", text(o.status),
                        "ExternalOrderNo", o.status == 2000 ? "0" : String.valueOf(70000 + o.id),
                        "ExternalVehicleNo", car ? "12" : null, "License", car ? "ABC 123" : null,
                        "Latitude", car ? o.lat : 0, "Longitude", car ? o.lng : 0, "LatestOrderUpdate", o.updated);
                int next = switch (o.status) { case 2000 -> 2001; case 2001 -> 3003; case 3003 -> 5021; case 5021 -> 4010; default -> o.status; };
                if (next != o.status) { o.status = next; o.updated = LocalDateTime.now().format(STAMP); }
                return r;
            }
            case "GetLocation": {
                Order o = orders.get(orderId);
                if (o == null || (o.status != 3003 && o.status != 5021)) return obj("Latitude", 0, "Longitude", 0);
                long tLat = num(o.pickup, "Latitude"), tLng = num(o.pickup, "Longitude");
                if (tLat > 0 && tLng > 0) { o.lat += (tLat - o.lat) / 2; o.lng += (tLng - o.lng) / 2; }
                return obj("Latitude", o.lat, "Longitude", o.lng);
            }
            case "CancelOrder": {
                Order o = orders.get(orderId);
                if (o == null) return "Order " + orderId + " not found";
                if (o.status == 4010 || o.status == 2011) return "Order " + orderId + " can not be cancelled any more";
                o.status = 2011;
                o.updated = LocalDateTime.now().format(STAMP);
                return "Order " + orderId + " is cancelled";
            }
            case "PreviousOrders": {
                JsonArray a = new JsonArray();
                List<Order> list = new ArrayList<>(orders.values());
                Collections.reverse(list);
                for (Order o : list) {
                    if (num(o.body, "CustomerId") != userid) continue;
                    a.add(obj("OrderId", o.id, "OrderDate", o.placed,
                            "FromAddress", str(o.pickup, "StreetName"), "FromAddressNo", str(o.pickup, "StreetNo"),
                            "FromCity", str(o.pickup, "LocationName"), "FromLat", num(o.pickup, "Latitude"), "FromLong", num(o.pickup, "Longitude"),
                            "ToAddress", str(o.drop, "StreetName"), "ToAddressNo", str(o.drop, "StreetNo"),
                            "ToCity", str(o.drop, "LocationName"), "ToLat", num(o.drop, "Latitude"), "ToLong", num(o.drop, "Longitude")));
                }
                return a;
            }
            default:
                return null;
        }
    }

    private static String text(int status) {
        return switch (status) {
            case 2000 -> "Received"; case 2001 -> "Confirmed"; case 3003 -> "Car sent";
            case 5021 -> "Position available"; case 4010 -> "Completed"; case 2011 -> "Cancelled"; default -> "Unknown";
        };
    }

    // TransportAddresses[i] of the first transport, or an empty object.
    private static JsonObject address(JsonObject order, int i) {
        try {
            return order.getAsJsonArray("Transports").get(0).getAsJsonObject()
                    .getAsJsonArray("TransportAddresses").get(i).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    // Builds an object from key/value pairs; null and empty-string values are left out.
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v instanceof String s && !s.isEmpty()) o.addProperty(k, s);
        }
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    private static long num(JsonObject o, String k) {
        try {
            JsonElement e = o.get(k);
            return e == null || !e.isJsonPrimitive() ? 0 : e.getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new AppServiceStandIn().start());
    }
}
