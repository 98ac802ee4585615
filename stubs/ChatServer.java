// Stand-in for the ride service's chat server, which cannot be had here. It keeps each ride
// request's messages in memory and answers the app's two chat calls (URLHelper.CHAT and
// URLHelper.GETMESSAGE), and serves the pictures of image messages.
// Start it with: java stubs/ChatServer.java   (it listens on localhost:8089, URLHelper.BASE)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer implements HttpHandler {
    public static final int PORT = 8089;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Pattern JSON_FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    private final Map<String, List<Map<String, String>>> messages = new HashMap<>();
    private final List<byte[]> pictures = new ArrayList<>();
    private final List<String> pictureTypes = new ArrayList<>();
    private String lastCreatedAt = "";
    private int lastId;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", new ChatServer());
        server.start();
        System.out.println("Chat stand-in listening on http://localhost:" + PORT + "/");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = fields(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        if (path.equals("/api/provider/chat/send")) {
            boolean isImage = fields.containsKey("image");
            String message = fields.getOrDefault("comment", "");
            if (isImage) {
                this.pictures.add(fields.get("image").getBytes(StandardCharsets.ISO_8859_1));
                this.pictureTypes.add(fields.getOrDefault("image.type", "application/octet-stream"));
                message = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pictures/" + (this.pictures.size() - 1);
            }
            Map<String, String> stored = new LinkedHashMap<>();
            stored.put("id", String.valueOf(++this.lastId));
            stored.put("message", message);
            stored.put("is_image", isImage ? "1" : "0");
            stored.put("type", "user".equals(fields.get("type")) ? "user" : "provider");
            stored.put("created_at", nextCreatedAt());
            this.messages.computeIfAbsent(fields.get("request_id"), id -> new ArrayList<>()).add(stored);
            answer(exchange, 200, "application/json", "{\"message\":\"Message sent\",\"id\":" + this.lastId + "}");
        } else if (path.equals("/api/provider/chat/messages")) {
            String since = fields.getOrDefault("last_message_time", "");
            StringBuilder data = new StringBuilder();
            for (Map<String, String> message : this.messages.getOrDefault(fields.get("request_id"), List.of())) {
                if (message.get("created_at").compareTo(since) > 0) {
                    data.append(data.length() == 0 ? "" : ",").append(toJson(message));
                }
            }
            answer(exchange, 200, "application/json", "{\"data\":[" + data + "]}");
        } else if (path.matches("/pictures/\\d+") && Integer.parseInt(path.substring(10)) < this.pictures.size()) {
            int picture = Integer.parseInt(path.substring(10));
            answer(exchange, 200, this.pictureTypes.get(picture), this.pictures.get(picture));
        } else {
            answer(exchange, 404, "application/json", "{\"message\":\"Not found\"}");
        }
    }

    /**
     * A time later than any given before, that sorts as text: milliseconds are added, and an equal
     * one is stepped past.
     */
    private String nextCreatedAt() {
        String now = LocalDateTime.now().format(TIME);
        if (now.compareTo(this.lastCreatedAt) <= 0) {
            now = LocalDateTime.parse(this.lastCreatedAt, TIME).plusNanos(1_000_000).format(TIME);
        }
        return this.lastCreatedAt = now;
    }

    /**
     * The fields of a flat JSON object, or of a multipart/form-data body, where a file's bytes are
     * kept one char a byte (ISO-8859-1) and its type under "name.type".
     */
    private static Map<String, String> fields(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + contentType.substring(contentType.indexOf("boundary=") + 9)))) {
                int headEnd = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (headEnd < 0 || !name.find()) {
                    continue;
                }
                String head = part.substring(0, headEnd);
                String value = part.substring(headEnd + 4, part.length() - 2);
                Matcher type = Pattern.compile("(?i)content-type: *(\\S+)").matcher(head);
                if (type.find()) {
                    fields.put(name.group(1) + ".type", type.group(1));
                }
                fields.put(name.group(1), head.contains("filename=") ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            Matcher field = JSON_FIELD.matcher(new String(body, StandardCharsets.UTF_8));
            while (field.find()) {
                fields.put(unescape(field.group(1)), field.group(2) != null ? unescape(field.group(2)) : field.group(3));
            }
        }
        return fields;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String toJson(Map<String, String> object) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> field : object.entrySet()) {
            out.append(out.length() == 1 ? "" : ",").append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        answer(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
