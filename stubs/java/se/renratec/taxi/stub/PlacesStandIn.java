// Stand-in for the Places autocomplete service of GetPlacesTask (stubs/, see README): a fixed set of
// place descriptions, matched when any ", "-separated term starts with the input.
package se.renratec.taxi.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class PlacesStandIn {
    private static final String PATH = "/place/autocomplete/json";
    private static final String[] PLACES = {
        "Stockholm, Sverige", "Storgatan, Stockholm, Sverige", "Stora torget, Uppsala, Sverige",
        "Stenungsund, Sverige", "Göteborg, Sverige", "Drottninggatan, Göteborg, Sverige"};
    private HttpServer server;

    public PlacesStandIn() {}

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals(PATH)) { send(ex, 404, "text/plain", "Not found"); return; }
            String input = "";
            String query = ex.getRequestURI().getRawQuery();
            for (String p : query == null ? new String[0] : query.split("&")) {
                String[] kv = p.split("=", 2);
                // Only input is read: unlike the Places autocomplete service, which refuses
                // requests that lack a key or an input, any key is ignored here and a missing or
                // blank input gives ZERO_RESULTS.
                if (kv[0].equals("input") && kv.length == 2) input = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
            send(ex, 200, "application/json; charset=utf-8", predict(input.trim().toLowerCase(Locale.ROOT)).toString());
        } finally {
            ex.close();
        }
    }

    private static JsonObject predict(String input) {
        JsonArray predictions = new JsonArray();
        for (String d : PLACES) {
            JsonArray terms = new JsonArray();
            boolean match = false;
            int offset = 0;
            for (String t : d.split(", ")) {
                JsonObject term = new JsonObject();
                term.addProperty("offset", offset);
                term.addProperty("value", t);
                terms.add(term);
                match |= !input.isEmpty() && t.toLowerCase(Locale.ROOT).startsWith(input);
                offset += t.length() + 2;
            }
            if (!match) continue;
            JsonObject p = new JsonObject();
            p.addProperty("description", d);
            // Each prediction carries only description and terms, whereas the service's
            // predictions also hold place_id and further fields.
            p.add("terms", terms);
            predictions.add(p);
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
        r.add("predictions", predictions);
        return r;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new PlacesStandIn().start());
    }
}
