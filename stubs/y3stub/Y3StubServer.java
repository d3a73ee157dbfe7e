/*
 * Stand-in for the Y3 server, which can't be had here: an HTTP server on 127.0.0.1 with only the
 * consumer update. It takes a multipart form: the consumer as JSON in "json", the photo in "image". A consumer without an id is refused with a message; else
 * it is stored under its id, replacing what was held, with its photo's bytes.
 */
package y3stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Y3StubServer implements HttpHandler {

    public static final String UPDATE_CONSUMER_PATH = "/api/update_consumer";
    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    public final Map<String, JSONObject> consumers = new ConcurrentHashMap<>();
    public final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer server;

    /** Starts the server; port 0 takes a free port. */
    public Y3StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(UPDATE_CONSUMER_PATH, this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, byte[]> form = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        String id = "";
        try {
            JSONObject consumer = new JSONObject(new String(form.getOrDefault("json", new byte[0]), StandardCharsets.UTF_8));
            id = consumer.optString("id");
            if (!id.isEmpty()) {
                consumers.put(id, consumer);
                if (form.containsKey("image")) {
                    photos.put(id, form.get("image"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] body = (id.isEmpty() ? "{\"status\":\"error\",\"message\":\"The consumer has no id.\"}"
                : "{\"status\":\"success\",\"message\":\"Consumer updated.\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(id.isEmpty() ? 400 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The fields of a multipart form by name. */
    static Map<String, byte[]> parseForm(String contentType, byte[] body) {
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = FIELD_NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (name.find()) {
                form.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }
}
