/*
 * Stand-in for the app's backend hosts api.example and backend.example, which cannot be reached
 * here: a small HTTP server on this machine answering from a data file (read anew for every
 * request). start() points the JVM's http.proxyHost/http.proxyPort at it, so the app keeps its
 * own URLs.
 *   GET /feed/cats.json                  the categories
 *   GET /user/batak/script.php?type=&q=&order=&page=&per_page=
 *       {"result": [...]}: type latest all items, cat those of category id q, search those whose
 *       name holds q (ignoring case), update the newest of category q; newest first unless
 *       order=asc, then the page of per_page items.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Backend {
    private final HttpServer server;
    private final Path catalogue;

    private Backend(Path catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed/cats.json", exchange -> answer(exchange, read().get("categories")));
        server.createContext("/user/batak/script.php", exchange -> {
            JsonObject body = new JsonObject();
            body.add("result", search(read().getAsJsonArray("items"), query(exchange)));
            answer(exchange, body);
        });
        server.start();
    }

    public static Backend start(Path catalogue) throws IOException {
        Backend backend = new Backend(catalogue);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.server.getAddress().getPort()));
        return backend;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private JsonObject read() throws IOException {
        try (Reader in = Files.newBufferedReader(catalogue, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    static JsonArray search(JsonArray items, Map<String, String> params) {
        String type = params.getOrDefault("type", "");
        String q = params.getOrDefault("q", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            boolean match = type.equals("latest")
                    || ((type.equals("cat") || type.equals("update")) && item.get("cid").getAsString().equals(q))
                    || (type.equals("search") && item.get("name").getAsString().toLowerCase(Locale.ROOT)
                            .contains(q.toLowerCase(Locale.ROOT)));
            if (match) {
                found.add(item);
            }
        }
        Comparator<JsonObject> byDate = Comparator.comparing(item -> item.get("date").getAsString());
        found.sort("asc".equals(params.get("order")) ? byDate : byDate.reversed());
        if (type.equals("update") && found.size() > 1) {
            found = found.subList(0, 1);
        }
        int perPage = Integer.parseInt(params.getOrDefault("per_page", "25"));
        int from = (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * perPage;
        JsonArray page = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + perPage, found.size()); i++) {
            page.add(found.get(i));
        }
        return page;
    }

    private static void answer(HttpExchange exchange, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
