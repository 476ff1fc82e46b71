/*
 * Stand-in for the hosts that the app names and that can't be had here: the SDK's sign-in, member info and logout
 * (connect.d.cn), its billing page (zf.d.cn, which answers unpaid) and the game's files host (files.game.example).
 * An HTTP proxy; https reaches it as plain http. Start: java stubs/server/hosts/HostStub.java [PORT]
 */
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HostStub implements HttpHandler {

    private final Map<String, String[]> members = new ConcurrentHashMap<>(); // token -> mid, username
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HostStub());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).getAddress().getPort();
        System.out.println("hosts stand-in: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> q = query(uri.getRawQuery());
        String page = uri.getHost() + uri.getPath();
        if (page.equals("connect.d.cn/open/login.html")) {
            login(exchange, q);
        } else if (page.equals("connect.d.cn/open/member/info")) {
            String[] m = members.get(String.valueOf(q.get("token")));
            answer(exchange, 200, m == null ? invalid() : "{\"error_code\":\"0\",\"token\":" + json(q.get("token"))
                    + ",\"memberId\":" + json(m[0]) + ",\"username\":" + json(m[1]) + ",\"nickname\":" + json(m[1])
                    + ",\"gender\":\"\",\"level\":\"1\",\"avatar_url\":\"\",\"created_date\":\"20260101\"}");
        } else if (page.equals("connect.d.cn/open/member/logout")) {
            answer(exchange, 200, members.remove(String.valueOf(q.get("token"))) == null ? invalid() : "{\"error_code\":\"0\"}");
        } else if (page.equals("zf.d.cn/189pay2/wap2paylist.do")) {
            String bakurl = q.remove("bakurl");
            q.remove("verstring");
            q.put("status", "unpaid");
            redirect(exchange, bakurl + "?" + encode(q));
        } else if (uri.getHost().equals("files.game.example") && exchange.getRequestMethod().equals("POST")) {
            String name = "/" + ids.incrementAndGet() + ".img";
            files.put(name, exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, "http://files.game.example" + name);
        } else if (uri.getHost().equals("files.game.example") && files.containsKey(uri.getPath())) {
            send(exchange, 200, files.get(uri.getPath()));
        } else {
            answer(exchange, 404, "not found");
        }
    }

    /** The sign-in page adds the username to its URL; then the browser goes to redirect_uri with a new token. */
    private void login(HttpExchange exchange, Map<String, String> q) throws IOException {
        String username = q.remove("username");
        String redirect = q.get("redirect_uri");
        if (username == null) {
            answer(exchange, 200, "<html><body><input id=\"u\"><button onclick=\"location.href += '&username='"
                    + " + encodeURIComponent(u.value)\">OK</button></body></html>");
        } else if (username.trim().isEmpty()) {
            redirect(exchange, redirect + "?error_code=101&error_msg=" + URLEncoder.encode("username required", StandardCharsets.UTF_8));
        } else {
            String token = UUID.randomUUID().toString();
            String mid = String.valueOf(ids.incrementAndGet());
            members.put(token, new String[] {mid, username});
            Map<String, String> values = new LinkedHashMap<>();
            values.put("token", token);
            values.put("mid", mid);
            values.put("username", username);
            values.put("nickname", username);
            redirect(exchange, redirect + "?" + encode(values));
        }
    }

    private static String invalid() {
        return "{\"error_code\":\"102\",\"error_msg\":\"invalid token\"}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static String encode(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, new byte[0]);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
