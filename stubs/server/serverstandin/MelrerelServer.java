// Stand-in for the SDK's server (not available here): a small HTTP server on 127.0.0.1 that
// speaks the SDK's JSON protocol (PUT <api_link>/api/v3/device, header X_KEY, body
// {"key": <device id>, "actions": {...}}). It reads the app's settings, inbox messages and
// geofence regions from a JSON file on every request, and keeps in memory what each device
// sends, so its answers come from what was sent.
package serverstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelrerelServer {

    /** What the server keeps of one device. */
    public static class Device {
        public final JSONObject attributes = new JSONObject();
        public final Set<String> tags = new LinkedHashSet<>();
        /** Every action received, in order, as {name: value}. */
        public final List<JSONObject> received = new ArrayList<>();

        /** The values of every action of that name this device sent, in order. */
        public List<Object> received(String action) {
            List<Object> values = new ArrayList<>();
            for (JSONObject entry : received) {
                if (entry.has(action)) {
                    values.add(entry.opt(action));
                }
            }
            return values;
        }
    }

    private final File settingsFile;
    private final HttpServer http;
    private final Map<String, Device> devices = new HashMap<>();

    private MelrerelServer(File settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/v3/device", this::handle);
    }

    public static MelrerelServer start(File settingsFile) throws IOException {
        MelrerelServer server = new MelrerelServer(settingsFile);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Host and port, as the server sends them in app_conf's api_link. */
    public String apiLink() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized Device device(String key) {
        Device device = devices.get(key);
        if (device == null) {
            device = new Device();
            devices.put(key, device);
        }
        return device;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String response;
        try {
            response = respond(exchange).toString();
        } catch (JSONException e) {
            response = "{\"metadata\":{\"error\":true}}";
        }
        byte[] body = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject respond(HttpExchange exchange) throws IOException, JSONException {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8));
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean knownApp = settings.getString("app_key").equals(exchange.getRequestHeaders().getFirst("X_KEY"));
        JSONObject response = new JSONObject().put("metadata", new JSONObject().put("error", !knownApp));
        if (knownApp) {
            response.put("payload", answer(settings, device(request.optString("key")), request.getJSONObject("actions")));
        }
        return response;
    }

    private JSONObject answer(JSONObject settings, Device device, JSONObject actions) throws JSONException {
        JSONObject payload = new JSONObject();
        Iterator<String> names = actions.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object value = actions.get(name);
            device.received.add(new JSONObject().put(name, value));
            switch (name) {
                case "app_conf":
                    JSONObject conf = new JSONObject(settings.getJSONObject("app_conf").toString());
                    conf.put("api_link", apiLink());
                    // The custom inbox is licensed, and this licence server refuses every app.
                    conf.put("customInbox", "0");
                    conf.put("inbox", "0");
                    payload.put("app_conf", conf);
                    break;
                case "default_values":
                    payload.put("default_values", settings.optJSONObject("default_values") == null
                            ? new JSONObject() : settings.getJSONObject("default_values"));
                    break;
                case "time":
                    payload.put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
                    break;
                case "register":
                    register(device, (JSONObject) value);
                    break;
                case "set":
                    if (value instanceof JSONObject) {
                        merge(device.attributes, (JSONObject) value);
                    }
                    break;
                case "unset":
                    Iterator<String> unset = ((JSONObject) value).keys();
                    while (unset.hasNext()) {
                        device.attributes.remove(unset.next());
                    }
                    break;
                case "inc":
                    increase(device.attributes, (JSONObject) value);
                    break;
                case "get":
                    payload.put("get", get(device, (JSONArray) value));
                    break;
                case "tags":
                    JSONObject tags = (JSONObject) value;
                    addAll(device.tags, tags.optJSONArray("set"));
                    JSONArray removed = tags.optJSONArray("remove");
                    for (int i = 0; removed != null && i < removed.length(); i++) {
                        device.tags.remove(removed.getString(i));
                    }
                    break;
                case "app_tags":
                    Set<String> appTags = new LinkedHashSet<>();
                    addAll(appTags, settings.optJSONArray("tags"));
                    for (Device other : devices.values()) {
                        appTags.addAll(other.tags);
                    }
                    payload.put("app_tags", new JSONArray(appTags));
                    break;
                case "messages":
                    payload.put("messages", messagesAfter(settings, ((JSONObject) value).optLong("last_id")));
                    break;
                case "get_regions":
                    JSONObject regions = settings.getJSONObject("regions");
                    payload.put("get_regions", new JSONObject()
                            .put("regions", regions.getJSONArray("regions"))
                            .put("version", regions.getInt("version")));
                    break;
                default:
                    // activation, rich_open, push_open, region_status and the rest are only recorded.
                    break;
            }
        }
        return payload;
    }

    private static void register(Device device, JSONObject registration) throws JSONException {
        merge(device.attributes, registration);
        device.attributes.remove("customFields");
        if (registration.optJSONObject("customFields") != null) {
            merge(device.attributes, registration.getJSONObject("customFields"));
        }
        // Platforms are kept as the server's codes: 1 is Android.
        device.attributes.put("platform", "Android".equals(registration.optString("platform")) ? "1" : "0");
        String locale = registration.optString("locale");
        if (locale.contains("_")) {
            device.attributes.put("countryCode", locale.substring(locale.indexOf('_') + 1));
        }
    }

    private static void merge(JSONObject target, JSONObject values) throws JSONException {
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, values.get(key));
        }
    }

    private static void increase(JSONObject attributes, JSONObject amounts) throws JSONException {
        Iterator<String> keys = amounts.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object old = attributes.opt(key);
            Number current = old instanceof Number ? (Number) old : old == null ? (Number) 0L : Double.valueOf(old.toString());
            Number amount = (Number) amounts.get(key);
            boolean whole = !(current instanceof Double || current instanceof Float)
                    && !(amount instanceof Double || amount instanceof Float);
            attributes.put(key, whole ? (Object) (current.longValue() + amount.longValue())
                    : (Object) (current.doubleValue() + amount.doubleValue()));
        }
    }

    /** The asked attributes, one {"name":"value"} JSON text each, joined with commas. */
    private static String get(Device device, JSONArray names) throws JSONException {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            JSONObject one = new JSONObject();
            if ("tags".equals(name)) {
                one.put(name, new JSONArray(device.tags));
            } else {
                Object value = device.attributes.opt(name);
                one.put(name, value == null ? "" : String.valueOf(value));
            }
            if (i > 0) {
                joined.append(',');
            }
            joined.append(one);
        }
        return joined.toString();
    }

    private static JSONArray messagesAfter(JSONObject settings, long lastId) throws JSONException {
        TreeMap<Long, JSONObject> newer = new TreeMap<>();
        JSONArray messages = settings.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getLong("id") > lastId) {
                newer.put(message.getLong("id"), message);
            }
        }
        return new JSONArray(newer.values());
    }

    private static void addAll(Set<String> target, JSONArray values) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) {
            target.add(values.getString(i));
        }
    }
}
