/*
 * Stand-in for the update server that the AppUpdates plugin asks (not part of this repository): one
 * published release of one application, served on localhost.
 *   GET /api/v1/apps/{key}/update?version_code=&sdk_int=&package_name=  whether that release is an
 *       update for the caller, with its details; an unknown key or package gets 404.
 *   GET /api/v1/apps/{key}/releases/1/download  the release's APK, with its Content-Length.
 * Size and SHA-256 are computed from the APK file at each request.
 *
 * java stubs/UpdateServer.java PORT KEY APK PACKAGE VERSION_CODE VERSION_NAME MIN_SDK [NOTES]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String key = args[1], packageName = args[3], versionName = args[5], notes = args.length > 7 ? args[7] : "";
        Path apk = Path.of(args[2]);
        long versionCode = Long.parseLong(args[4]);
        int minSdk = Integer.parseInt(args[6]);
        String base = "/api/v1/apps/" + key;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                if (path.equals(base + "/releases/1/download")) {
                    send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                    return;
                }
                Map<String, String> query = query(exchange.getRequestURI().getQuery());
                if (!path.equals(base + "/update") || !packageName.equals(query.get("package_name"))) {
                    send(exchange, 404, "application/json", "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                long installed;
                int sdk;
                try {
                    installed = Long.parseLong(query.get("version_code"));
                    sdk = Integer.parseInt(query.get("sdk_int"));
                } catch (RuntimeException e) {
                    send(exchange, 400, "application/json", "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] file = Files.readAllBytes(apk);
                boolean newer = versionCode > installed, compatible = minSdk <= sdk;
                String reason = !newer ? "up_to_date" : !compatible ? "android_not_supported" : "update_available";
                String download = "http://" + exchange.getRequestHeaders().getFirst("Host") + base + "/releases/1/download";
                String json = "{\"schema_version\":1,\"application_key\":" + quote(key) + ",\"package_name\":" + quote(packageName)
                    + ",\"compatible\":" + compatible + ",\"update_available\":" + (newer && compatible) + ",\"reason\":" + quote(reason)
                    + ",\"latest\":{\"release_id\":1,\"version_code\":" + versionCode + ",\"version_name\":" + quote(versionName)
                    + ",\"min_sdk\":" + minSdk + ",\"size_bytes\":" + file.length + ",\"sha256\":"
                    + quote(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)))
                    + ",\"download_url\":" + quote(download) + ",\"notes\":" + quote(notes) + "}}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("Update server on http://localhost:" + port + base + "/update");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String query) {
        Map<String, String> out = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
