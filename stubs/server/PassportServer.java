// Stand-in for the passport (login) server, on the JDK alone; not the real server.
// Run: java stubs/server/PassportServer.java PORT email=password ...  (listens on 127.0.0.1)
// POST form fields in, JSON out: {"code":100000,"uid":..,"sessionKey":..,"account":..,"password":..}.
// Codes: 100010 wrong password, 100012 no such user, 100002 a missing field, 100404 an unknown path.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PassportServer {

    private final HttpServer server;

    private final Map<String, String> accounts;

    private final Map<String, String> guestPasswords = new HashMap<>();

    private final Map<String, String> uids = new HashMap<>();

    private final SecureRandom random = new SecureRandom();

    public PassportServer(int port, Map<String, String> accounts) throws IOException {
        this.accounts = new HashMap<>(accounts);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split("=", 2);
            accounts.put(account[0], account[1]);
        }
        PassportServer server = new PassportServer(Integer.parseInt(args[0]), accounts);
        System.out.println("passport server stand-in on http://127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        byte[] reply = answer(exchange.getRequestURI().getPath(), form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized String answer(String path, Map<String, String> form) {
        String deviceId = form.get("deviceId");
        if (deviceId == null || form.get("appId") == null) {
            return code(100002);
        }
        switch (path) {
            case "/quick/reg.do": {
                if (form.get("appkey") == null) {
                    return code(100002);
                }
                String password = Long.toHexString(random.nextLong());
                guestPasswords.put(deviceId, password);
                return login("guest:" + deviceId, "guest_" + deviceId, password);
            }
            case "/quick/login.do":
                return check(guestPasswords.get(deviceId), form.get("passwd"),
                        "guest:" + deviceId, "guest_" + deviceId);
            case "/gump/login.do": {
                String email = form.get("email");
                if (email == null || form.get("appkey") == null) {
                    return code(100002);
                }
                return check(accounts.get(email), form.get("passwd"), "email:" + email, email);
            }
            case "/facebook/loginsdk.do": {
                String token = form.get("token");
                if (token == null || form.get("appkey") == null) {
                    return code(100002);
                }
                return login("facebook:" + token, "fb_" + token, null);
            }
            case "/v1/sdk/vk_login.do": {
                String vkId = form.get("vkId");
                if (form.get("token") == null || vkId == null || form.get("appkey") == null) {
                    return code(100002);
                }
                return login("vk:" + vkId, "vk_" + vkId, null);
            }
            default:
                return code(100404);
        }
    }

    private String check(String expected, String password, String person, String account) {
        if (expected == null) {
            return code(100012);
        }
        if (password == null) {
            return code(100002);
        }
        if (!expected.equals(password)) {
            return code(100010);
        }
        return login(person, account, password);
    }

    private String login(String person, String account, String password) {
        String uid = uids.computeIfAbsent(person, p -> String.valueOf(10001 + uids.size()));
        return "{\"code\":100000,\"uid\":\"" + uid + "\",\"sessionKey\":\"" + UUID.randomUUID()
                + "\",\"account\":" + quote(account)
                + (password == null ? "" : ",\"password\":" + quote(password)) + "}";
    }

    private static String code(int code) {
        return "{\"code\":" + code + "}";
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\' || c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
