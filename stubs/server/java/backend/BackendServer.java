/*
 * Stand-in for the SDK's backend (not the real server): a small HTTP server answering the five
 * calls of eu.sollatix.sdk.api.LimeServer from a JSON data file. Run it with
 * `java ... backend.BackendServer <port> <data file>` (port 0 picks a free one) and point
 * LimeConfig.URL at the URL it prints.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackendServer {

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer server;
    private final List<JsonObject> analyticsEvents = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public BackendServer(int port, InputStream dataFile) throws IOException {
        data = gson.fromJson(new InputStreamReader(dataFile, StandardCharsets.UTF_8), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String file = args.length > 1 ? args[1] : "stubs/server/data/backend.json";
        BackendServer backend = new BackendServer(port, Files.newInputStream(Paths.get(file)));
        System.out.println("Backend stand-in at " + backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The analytics events posted so far, as the SDK sent them. */
    public List<JsonObject> analyticsEvents() {
        return analyticsEvents;
    }

    /** "METHOD /path" of each request so far. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        JsonObject body = "POST".equals(exchange.getRequestMethod())
                ? gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class)
                : new JsonObject();
        if ("/configuration".equals(path)) {
            body.addProperty("app_key", queryParameter(exchange, "app_key"));
        }
        JsonObject answer;
        if (body == null || !body.has("app_key") || body.get("app_key").isJsonNull()
                || !data.get("app_key").equals(body.get("app_key"))) {
            answer = null;
        } else if ("/configuration".equals(path)) {
            answer = new JsonObject();
            answer.add("uuids", data.get("uuids"));
        } else if ("/beacon/rule/list".equals(path)) {
            answer = beaconRules(body.getAsJsonArray("beacons"));
        } else if ("/geofence/nearby/list".equals(path)) {
            answer = nearestGeofences(body.get("count").getAsInt(),
                    body.get("latitude").getAsDouble(), body.get("longitude").getAsDouble());
        } else if ("/geofence/rule/list".equals(path)) {
            answer = geofenceRules(body.getAsJsonArray("geofences"));
        } else if ("/analytics/events/create".equals(path)) {
            for (JsonElement event : body.getAsJsonArray("events")) {
                analyticsEvents.add(event.getAsJsonObject());
                System.out.println("analytics: " + event);
            }
            answer = new JsonObject();
            answer.addProperty("ok", true);
        } else {
            send(exchange, 404, "{}");
            return;
        }
        if (answer == null) {
            send(exchange, 403, "{\"error\":\"unknown app key\"}");
        } else {
            send(exchange, 200, gson.toJson(answer));
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private JsonObject beaconRules(JsonArray asked) {
        JsonArray rules = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("beacons")) {
            JsonObject beacon = element.getAsJsonObject();
            for (JsonElement a : asked) {
                JsonObject b = a.getAsJsonObject();
                if (beacon.get("uuid").getAsString().equalsIgnoreCase(b.get("uuid").getAsString())
                        && beacon.get("major").getAsInt() == b.get("major").getAsInt()
                        && beacon.get("minor").getAsInt() == b.get("minor").getAsInt()) {
                    addRules(rules, beacon, "beacon");
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("content_rules", rules);
        return answer;
    }

    private JsonObject geofenceRules(JsonArray askedIds) {
        JsonArray rules = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("geofences")) {
            JsonObject geofence = element.getAsJsonObject();
            for (JsonElement id : askedIds) {
                if (geofence.get("server_id").getAsLong() == id.getAsLong()) {
                    addRules(rules, geofence, "geofence");
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("content_rules", rules);
        return answer;
    }

    /**
     * Each rule goes out with its region (without the region's rules), and a payload kept in the
     * data file as JSON goes out as the text the SDK stores.
     */
    private void addRules(JsonArray rules, JsonObject region, String regionKey) {
        JsonObject regionOnly = copy(region);
        regionOnly.remove("rules");
        for (JsonElement r : region.getAsJsonArray("rules")) {
            JsonObject rule = copy(r.getAsJsonObject());
            rule.add(regionKey, regionOnly);
            JsonObject content = rule.getAsJsonObject("content");
            if (content != null && content.has("payload") && !content.get("payload").isJsonPrimitive()) {
                content.addProperty("payload", gson.toJson(content.get("payload")));
            }
            rules.add(rule);
        }
    }

    private JsonObject nearestGeofences(int count, final double latitude, final double longitude) {
        List<JsonObject> geofences = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("geofences")) {
            JsonObject geofence = copy(element.getAsJsonObject());
            geofence.remove("rules");
            geofences.add(geofence);
        }
        geofences.sort(Comparator.comparingDouble(g -> distance(latitude, longitude,
                g.get("latitude").getAsDouble(), g.get("longitude").getAsDouble())));
        JsonArray nearest = new JsonArray();
        for (JsonObject geofence : geofences.subList(0, Math.max(0, Math.min(count, geofences.size())))) {
            nearest.add(geofence);
        }
        JsonObject answer = new JsonObject();
        answer.add("geofences", nearest);
        return answer;
    }

    private JsonObject copy(JsonObject object) {
        return gson.fromJson(gson.toJson(object), JsonObject.class);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
