// Stand-in for the app's servers (word/add, translate, vocab word/add, stt), which can't be had here.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * One small HTTP server on 127.0.0.1 for every server the app names, and the routing of
 * {@code https://*.example/...} to it (the device's network is the host's part). Words and their
 * cards come from stubs/dictionary.tsv. Every route wants the X-Device-Id header.
 * <ul>
 * <li>/api/word/add: {"word"} -> {"card":{"word","translation","example_en","situation_ru"}}; the word is stored.</li>
 * <li>/api/translate: {"text"} -> {"translation"}, word by word; unknown words stay as they are.</li>
 * <li>/vocab-app/word/add: {"word"} -> stored, 200.</li>
 * <li>/stt: multipart upload; speech recognition is a stand-in: the audio part read as UTF-8 text.</li>
 * </ul>
 * An empty word or text is answered 400. Started once per JVM; the port is kept in the system
 * property stub.port.
 */
public final class StubServer {
    public static final List<String> addedWords = new CopyOnWriteArrayList<>();

    public static synchronized int start() throws IOException {
        String running = System.getProperty("stub.port");
        if (running != null) {
            return Integer.parseInt(running);
        }
        Map<String, String[]> dictionary = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs", "dictionary.tsv"), StandardCharsets.UTF_8)) {
            String[] columns = line.split("\t");
            dictionary.put(columns[0], columns);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/word/add", route(body -> {
            String word = json(body, "word").toLowerCase(Locale.ROOT);
            String[] entry = dictionary.getOrDefault(word, new String[] {word, "", "", ""});
            addedWords.add(word);
            JsonObject card = new JsonObject();
            card.addProperty("word", word);
            card.addProperty("translation", entry[1]);
            card.addProperty("example_en", entry[2]);
            card.addProperty("situation_ru", entry[3]);
            JsonObject answer = new JsonObject();
            answer.add("card", card);
            return word.isEmpty() ? null : answer;
        }));
        server.createContext("/api/translate", route(body -> {
            StringBuilder translation = new StringBuilder();
            for (String word : json(body, "text").split("\\s+")) {
                String key = word.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}']", "");
                translation.append(translation.length() == 0 ? "" : " ")
                        .append(dictionary.containsKey(key) ? dictionary.get(key)[1] : word);
            }
            return translation.length() == 0 ? null : answer("translation", translation.toString());
        }));
        server.createContext("/vocab-app/word/add", route(body -> {
            String word = json(body, "word");
            addedWords.add(word);
            return word.isEmpty() ? null : answer("word", word);
        }));
        server.createContext("/stt", route(body -> answer("text", audioPart(body))));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("stub.port", String.valueOf(port));
        // Made before the factory is installed, so it holds the JDK's own https handler; URLs
        // resolved against it inherit that handler instead of coming back to this factory.
        URL jdkHttps = new URL("https://localhost/");
        // Returning null for every other protocol leaves it to the JDK's default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().endsWith(".example")) {
                    return new URL(jdkHttps, url.toExternalForm()).openConnection();
                }
                // Unlike the JDK, .example hosts go over plain http to the local server; stub.port
                // is read on every connection, so offline() sending it to a closed port makes
                // these calls fail.
                return new URL("http", "127.0.0.1", Integer.getInteger("stub.port"), url.getFile()).openConnection();
            }
        });
        return port;
    }

    /** Answers the body a route makes from the request, 400 when it makes none. */
    private static HttpHandler route(Route route) {
        return exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
            boolean known = device != null && !device.isEmpty();
            JsonObject answer = known ? route.answer(body) : null;
            respond(exchange, !known ? 401 : answer == null ? 400 : 200, answer == null ? "{\"error\":\"bad request\"}" : answer.toString());
        };
    }

    private interface Route {
        JsonObject answer(String body);
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(String body, String key) {
        JsonObject object = JsonParser.parseString(body).getAsJsonObject();
        return object.has(key) ? object.get(key).getAsString().trim() : "";
    }

    private static JsonObject answer(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    /** The text of the multipart's audio part (between its blank line and the next boundary), else "". */
    private static String audioPart(String body) {
        int part = body.indexOf("name=\"audio\"");
        int start = part < 0 ? -1 : body.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : body.indexOf("\r\n--", start + 4);
        return end < 0 ? "" : body.substring(start + 4, end).trim();
    }
}
