/*
 * Stand-in for the Locatme backend (rules, device registration, data collection, surveys), which
 * can't be had here. JDK only; it keeps what it receives in memory and prints each request it handles.
 *
 *   java stubs/backend/LocatmeBackend.java PORT RULES.json SURVEYS.json
 *
 * GET  /rules?deviceId=ID          the rules file
 * POST /device, /data              kept in memory, answered {}
 * POST /survey/userlist            the surveys whose email and appName are the request's
 * POST /survey/status/update       the survey with the request's id takes the request's fields
 * Without the x-locatme-key header it answers 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class LocatmeBackend {
    private static final List<Object> received = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String rules = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        List<Object> surveys = (List<Object>) new Json(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)).value();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = exchange.getRequestHeaders().getFirst("x-locatme-key");
            int status = 200;
            String answer = "{}";
            synchronized (received) {
                if (null == key) {
                    status = 401;
                } else if (path.equals("/rules")) {
                    answer = rules;
                } else if (path.equals("/device") || path.equals("/data")) {
                    received.add(new Json(body).value());
                } else if (path.equals("/survey/userlist")) {
                    Map<String, Object> request = (Map<String, Object>) new Json(body).value();
                    List<Object> list = new ArrayList<>();
                    for (Object survey : surveys) {
                        Map<String, Object> fields = (Map<String, Object>) survey;
                        if (request.get("email").equals(fields.get("email")) && request.get("appName").equals(fields.get("appName"))) {
                            list.add(survey);
                        }
                    }
                    answer = Json.write(list);
                } else if (path.equals("/survey/status/update")) {
                    Map<String, Object> update = (Map<String, Object>) new Json(body).value();
                    for (Object survey : surveys) {
                        if (update.get("id").equals(((Map<String, Object>) survey).get("id"))) {
                            ((Map<String, Object>) survey).putAll(update);
                            answer = Json.write(survey);
                        }
                    }
                } else {
                    status = 404;
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " key=" + key + " -> " + status
                    + (body.isEmpty() ? "" : "\n  body: " + body) + (path.startsWith("/survey") ? "\n  answer: " + answer : ""));
            reply(exchange, status, answer);
        });
        server.start();
        System.out.println("Locatme backend stand-in on http://127.0.0.1:" + port + "/");
    }

    private static void reply(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small JSON reader (objects, arrays, strings, numbers, true, false, null) and writer. */
    static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpaces();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                while (next() != '}') {
                    String name = (String) value();
                    next();
                    object.put(name, value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                while (next() != ']') {
                    array.add(value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return array;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char s = text.charAt(at);
                    if (s == '\\') {
                        s = text.charAt(++at);
                        if (s == 'u') {
                            s = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            s = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(s));
                        }
                    }
                    string.append(s);
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : (Object) Double.valueOf(word);
        }

        /** The next significant character, after white space and a name's colon. */
        private char next() {
            skipSpaces();
            if (text.charAt(at) == ':') {
                at++;
                skipSpaces();
            }
            return text.charAt(at);
        }

        private void skipSpaces() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof String) {
                return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
            }
            if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                return String.valueOf(((Double) value).longValue());
            }
            return String.valueOf(value);
        }
    }
}
