/*
 * Stand-in for the app's own server (app.example), which can't be had here. It serves the four
 * endpoints that the app calls, answering from a data file of users, roles and versions.
 * The app reaches it as its HTTP proxy (http.proxyHost and http.proxyPort), so each request
 * carries its absolute URL. HTTPS requests reach it as their proxy too (https.proxyHost and
 * https.proxyPort): each CONNECT opens a tunnel to a TLS server of the same endpoints, whose key
 * and certificate for app.example are in a PKCS12 keystore. The upload token, which takes the
 * user's password, is given over HTTPS only.
 *
 * Usage: java server.AppServer <port> <data.properties> <https port> <keystore.p12> <keystore password>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    private final Properties data = new Properties();

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        AppServer app = new AppServer();
        try (Reader in = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            app.data.load(in);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", app::handle);
        server.start();
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[3], args[4].toCharArray())));
        tls.createContext("/", app::handle);
        tls.start();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[2]), 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, tls.getAddress().getPort())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        System.out.println("app server on ports " + args[0] + " (HTTP) and " + args[2] + " (HTTPS)");
    }

    private static SSLContext sslContext(String keystore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Answers a CONNECT request, then passes bytes both ways between the client and the TLS server. */
    private static void tunnel(Socket client, int tlsPort) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), tlsPort)) {
            InputStream in = client.getInputStream();
            for (int c, last = 0; (c = in.read()) >= 0 && !(c == '\n' && last == '\n'); ) {
                if (c != '\r') {
                    last = c;
                }
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                    // the other direction has ended and closed both sockets
                }
            }).start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            System.out.println("tunnel: " + e);
        }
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
                if (known == null || !known.equals(q.get("password")) || !"POST".equals(exchange.getRequestMethod())
                        || !(exchange instanceof HttpsExchange)) {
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
