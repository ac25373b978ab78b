// Stand-in for the app's image web API (WEB_ENDPOINT), which is not reachable here. It serves
// /api/image/list/ (search, prev, next) from the catalogue images.tsv and /media/<file> from the
// folder media/ beside it. Run from the project's root: java stubs/server/ImageServer.java <port>
// The app reaches it through the JVM's proxy setting: http.proxyHost=127.0.0.1, http.proxyPort=<port>.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageServer {
    static final Path DIR = Paths.get("stubs", "server");
    static final int PAGE_SIZE = 12;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Image server on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/image/list/", ImageServer::list);
        server.createContext("/media/", ImageServer::media);
        server.start();
        return server;
    }

    // Newest (highest id) first, one page at most: next=<id> gives the page older than it,
    // prev=<id> the images just newer than it, search=<keyword> those whose tags hold it.
    static void list(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        String search = query.getOrDefault("search", "").toLowerCase();
        int next = Integer.parseInt(query.getOrDefault("next", "" + Integer.MAX_VALUE));
        int prev = Integer.parseInt(query.getOrDefault("prev", "0"));

        List<String> images = new ArrayList<>();
        List<String> lines = Files.readAllLines(DIR.resolve("images.tsv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split("\t");
            int id = Integer.parseInt(f[0]);
            if (id < next && id > prev && f[4].toLowerCase().contains(search)) {
                images.add(0, String.format("{\"id\":%d,\"image\":\"%s\",\"thumbnail\":\"%s\",\"created\":\"%s\",\"tags\":\"%s\"}", id, f[1], f[2], f[3], f[4]));
            }
        }
        int from = query.containsKey("prev") ? Math.max(0, images.size() - PAGE_SIZE) : 0;
        String json = "[" + String.join(",", images.subList(from, Math.min(images.size(), from + PAGE_SIZE))) + "]";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    static void media(HttpExchange exchange) throws IOException {
        Path file = DIR.resolve("media").resolve(exchange.getRequestURI().getPath().substring("/media/".length()));
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
