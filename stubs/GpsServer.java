/*
 * Stand-in for the GPS server that the RouteTracking plugin uploads to (not part of this
 * repository), on localhost.
 *   POST /api/mobile/gps and /api/mobile/envios/gps with "Authorization: Bearer TOKEN" and a batch
 *   {route_id, route_source, session_id, device_id, points: [{id, at, lat, lng, accuracy, ...}]}
 *   answers {route_id, session_id, route_source, accepted: [id], rejected: [{id, reason}], route_active}.
 * A wrong token gets 401 and an unknown route 404. A point is rejected for quality (accuracy over
 * 100 m), for its clock (more than 5 minutes ahead of this server's clock) or because its route is
 * closed; each accepted point is printed.
 *
 * java stubs/GpsServer.java PORT TOKEN OPEN_ROUTES CLOSED_ROUTES   (routes comma-separated, - for none)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GpsServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        Set<Long> open = routes(args[2]), closed = routes(args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/mobile/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (!exchange.getRequestMethod().equals("POST") || !path.equals("/api/mobile/gps") && !path.equals("/api/mobile/envios/gps")) {
                    send(exchange, 404, "{\"error\":\"not_found\"}");
                    return;
                }
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"error\":\"unauthorized\"}");
                    return;
                }
                Map<?, ?> batch;
                long route;
                try {
                    batch = (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
                    route = ((Double) batch.get("route_id")).longValue();
                } catch (RuntimeException e) {
                    send(exchange, 400, "{\"error\":\"bad_request\"}");
                    return;
                }
                if (!open.contains(route) && !closed.contains(route)) {
                    send(exchange, 404, "{\"error\":\"unknown_route\"}");
                    return;
                }
                String source = path.equals("/api/mobile/envios/gps") ? "envios" : "rutas";
                List<String> accepted = new ArrayList<>(), rejected = new ArrayList<>();
                for (Object item : (List<?>) batch.get("points")) {
                    Map<?, ?> point = (Map<?, ?>) item;
                    String id = (String) point.get("id");
                    double accuracy = (Double) point.get("accuracy");
                    long at = ((Double) point.get("at")).longValue();
                    String reason = closed.contains(route) ? "route_closed" : accuracy > 100 ? "quality"
                        : at > System.currentTimeMillis() + 300_000L ? "clock" : null;
                    if (reason != null) { rejected.add("{\"id\":" + quote(id) + ",\"reason\":\"" + reason + "\"}"); continue; }
                    accepted.add(quote(id));
                    System.out.println("accepted " + source + " route " + route + ": " + point.get("lat") + "," + point.get("lng")
                        + " ±" + accuracy + " m at " + Instant.ofEpochMilli(at) + (Boolean.TRUE.equals(point.get("background")) ? " (background)" : ""));
                }
                send(exchange, 200, "{\"route_id\":" + route + ",\"session_id\":" + quote((String) batch.get("session_id"))
                    + ",\"route_source\":\"" + source + "\",\"accepted\":" + accepted + ",\"rejected\":" + rejected
                    + ",\"route_active\":" + open.contains(route) + "}");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("GPS server on http://localhost:" + port);
    }

    private static Set<Long> routes(String list) {
        return list.equals("-") ? Set.of() : Arrays.stream(list.split(",")).map(Long::valueOf).collect(Collectors.toSet());
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Just enough of a JSON reader for the batches: objects, arrays, strings, numbers, literals. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) { this.text = text; }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                if (text.charAt(skipAfter()) == '}') { at++; return object; }
                do {
                    String key = (String) value();
                    skip();
                    at++; // :
                    object.put(key, value());
                    skip();
                } while (text.charAt(at++) == ',');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                if (text.charAt(skipAfter()) == ']') { at++; return array; }
                do { array.add(value()); skip(); } while (text.charAt(at++) == ',');
                return array;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                at++;
                for (char d; (d = text.charAt(at++)) != '"'; ) {
                    if (d == '\\') {
                        d = text.charAt(at++);
                        if (d == 'u') { d = (char) Integer.parseInt(text.substring(at, at + 4), 16); at += 4; }
                        else if (d == 'n') d = '\n';
                        else if (d == 't') d = '\t';
                        else if (d == 'r') d = '\r';
                        else if (d == 'b') d = '\b';
                        else if (d == 'f') d = '\f';
                    }
                    out.append(d);
                }
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : word.equals("null") ? null : (Object) Double.valueOf(word);
        }

        private int skipAfter() { at++; skip(); return at; }

        private void skip() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
    }
}
