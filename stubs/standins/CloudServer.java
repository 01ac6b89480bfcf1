/*
 * Stand-in for the Pebble timeline API and the Parse server, which can't be had here: one small
 * HTTP server on loopback, on a free port. PUT /v1/user/pins/{id} keeps a valid pin for a known
 * user token; POST /1/classes/{className} keeps the object under its class.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

    private final HttpServer server;
    private final List<String> tokens;
    private final Map<String, List<JSONObject>> classes = new HashMap<String, List<JSONObject>>();

    public CloudServer(String... tokens) throws IOException
    {
        this.tokens = Arrays.asList(tokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/user/pins/", this::putPin);
        server.createContext("/1/classes/", this::postObject);
        server.start();
    }

    public String url(String path)
    {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    // the objects kept under className; the timeline's pins are kept under "timeline"
    public synchronized List<JSONObject> objects(String className)
    {
        return new ArrayList<JSONObject>(classes.getOrDefault(className, new ArrayList<JSONObject>()));
    }

    private synchronized void putPin(HttpExchange exchange) throws IOException
    {
        String id = last(exchange);
        int status = 410;
        if (tokens.contains(exchange.getRequestHeaders().getFirst("X-User-Token"))) {
            try {
                JSONObject pin = new JSONObject(body(exchange));
                // Checks only that the id matches the path, that time and a layout type exist and
                // that reminders and actions are arrays; the Pebble timeline API validates pins
                // more fully, such as whether the layout type is a known one.
                boolean valid = id.equals(pin.getString("id")) && pin.has("time") && pin.getJSONObject("layout").has("type")
                        && (!pin.has("reminders") || pin.get("reminders") instanceof JSONArray)
                        && (!pin.has("actions") || pin.get("actions") instanceof JSONArray);
                status = valid ? 200 : 400;
                if (valid)
                    keep("timeline", pin);
            } catch (JSONException e) {
                status = 400;
            }
        }
        answer(exchange, status, "OK");
    }

    private synchronized void postObject(HttpExchange exchange) throws IOException
    {
        try {
            // Keeps any JSON object under any class name without checking headers; Parse Server
            // refuses requests that lack the application ID header.
            keep(last(exchange), new JSONObject(body(exchange)));
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            answer(exchange, 201, new JSONObject().put("objectId", UUID.randomUUID().toString().substring(0, 10))
                    .put("createdAt", iso.format(new Date())).toString());
        } catch (JSONException e) {
            answer(exchange, 400, "{}");
        }
    }

    private void keep(String className, JSONObject object)
    {
        classes.computeIfAbsent(className, k -> new ArrayList<JSONObject>()).add(object);
    }

    private static String last(HttpExchange exchange)
    {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String body(HttpExchange exchange) throws IOException
    {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
