/*
 * Stand-in for the app's own server (app.example), which can't be had here. It serves the four
 * endpoints that the app calls, answering from a data file of users, roles and versions.
 * The app reaches it as its HTTP proxy (http.proxyHost and http.proxyPort), so each request
 * carries its absolute URL.
 *
 * Usage: java server.AppServer <port> <data.properties>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class AppServer {
    private final Properties data = new Properties();

    public static void main(String[] args) throws IOException {
        AppServer app = new AppServer();
        try (Reader in = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            app.data.load(in);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", app::handle);
        server.start();
        System.out.println("app server on port " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            q.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String user = q.getOrDefault("username", "");
        String known = data.getProperty("user." + user + ".password");
        String body = null;
        int status = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/selrebex/update/check_for_updates/": {
                String line = q.getOrDefault("version_line", "");
                String latest = data.getProperty("version." + line + ".latest");
                if (latest == null || !q.containsKey("app_version")) {
                    status = 400;
                    break;
                }
                body = "{\"previous_version\":" + str(data.getProperty("version." + line + ".previous", ""))
                        + ",\"latest_version\":" + str(latest) + ",\"version_line\":" + str(line)
                        + ",\"need_update\":" + (compare(q.get("app_version"), latest) < 0) + "}";
                break;
            }
            case "/selrebex/im/get_im_userinfo/":
                if (known == null) {
                    status = 404;
                    break;
                }
                body = "{\"item\":{\"username\":" + str(user)
                        + ",\"name\":" + str(data.getProperty("user." + user + ".name"))
                        + ",\"thumb\":" + str(data.getProperty("user." + user + ".thumb")) + "}}";
                break;
            case "/selrebex/partner/judge_user_status/": {
                if (known == null) {
                    status = 404;
                    break;
                }
                String roles = data.getProperty("role." + q.get("partner_id") + "." + user, "");
                body = "{\"item\":{\"is_parent\":\"" + (roles.contains("parent") ? "yes" : "no")
                        + "\",\"is_teacher\":\"" + (roles.contains("teacher") ? "yes" : "no") + "\"}}";
                break;
            }
            case "/selrebex/qiniuupload/get_qiniu_uploadToken/":
                if (known == null || !known.equals(q.get("password")) || !"POST".equals(exchange.getRequestMethod())) {
                    status = 403;
                    break;
                }
                body = "{\"key\":" + str(UUID.randomUUID() + "." + q.getOrDefault("ext", "bin"))
                        + ",\"uptoken\":" + str(UUID.randomUUID().toString()) + "}";
                break;
            default:
                status = 404;
        }
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Compares dotted versions part by part, as numbers: "1.10" is newer than "1.9". */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
