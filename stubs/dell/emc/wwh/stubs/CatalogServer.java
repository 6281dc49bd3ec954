/*
 * Stand-in for the WWH catalog server, which is not to be had here. It answers the two catalog
 * requests that utils.CatalogDataBuilder makes, from a JSON file of class instances
 * ({"instances": [{"name": ..., "class": ..., other properties}, ...]}), over the JDK's HTTP server:
 *   GET /catalog/v1/classes/<class>/instances?select=<property>  -> {"value": [that property of each instance of the class]}
 *   GET /catalog/v1/instances/<name>                              -> {"value": the instance of that name}
 */
package dell.emc.wwh.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class CatalogServer implements AutoCloseable {

    private static final String PREFIX = "/catalog/v1/";

    private final JsonArray instances;
    private final HttpServer server;

    public CatalogServer(Path catalogFile, String host, int port) throws IOException {
        instances = JsonParser.parseString(Files.readString(catalogFile)).getAsJsonObject().getAsJsonArray("instances");
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(PREFIX, this::answer);
        server.start();
    }

    /** The instances in the catalog file. */
    public JsonArray instances() {
        return instances;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        JsonElement value = null;
        if (path.length == 3 && path[0].equals("classes") && path[2].equals("instances")) {
            String select = "name";
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.startsWith("select=")) {
                select = URLDecoder.decode(query.substring("select=".length()), StandardCharsets.UTF_8);
            }
            JsonArray selected = new JsonArray();
            for (JsonElement instance : instances) {
                JsonObject object = instance.getAsJsonObject();
                if (object.has("class") && object.get("class").getAsString().equals(path[1]) && object.has(select)) {
                    selected.add(object.get(select));
                }
            }
            value = selected;
        } else if (path.length == 2 && path[0].equals("instances")) {
            String name = URLDecoder.decode(path[1], StandardCharsets.UTF_8);
            for (JsonElement instance : instances) {
                if (instance.getAsJsonObject().has("name") && instance.getAsJsonObject().get("name").getAsString().equals(name)) {
                    value = instance;
                }
            }
        }
        JsonObject body = new JsonObject();
        if (value != null) {
            body.add("value", value);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(value == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
