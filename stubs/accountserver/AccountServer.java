// Stand-in for the account server (a sign-in and billing service, not rebuilt): a small HTTP
// server on this machine holding accounts in memory. Every request is a GET with app_id and
// URL-encoded values; every answer is {"ret":N,"msg":"...","data":{...}} computed from the request.
// The open pay kinds and the real-name switch are set when it starts. No SMS can be sent here, so
// each code it makes is printed.
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Each GET is handled by parsing the raw query into decoded values, with pairs lacking a key or an
 * "=" dropped, and then adding its path (minus the leading slash) under the key "path", which
 * overrides any query value of that name. Under the server's lock, the request is recorded and
 * then routed: "page", and "sign" with pay_type 5, 11, 40 or 51, get an HTML order page, while
 * every other path goes through answer, which wraps its result with reply and str. sentCode and
 * requests(path) take that same lock to read what was stored. Any exception is printed and the
 * exchange closed with no answer.
 */
public class AccountServer {
    static class Account {
        String name;
        String password;
        String userId;
        String phone = "";
        boolean idAuth = false;
    }

    private final HttpServer server;
    private final String baseUrl;
    private final int[] payTypes;
    private final boolean idAuthOn;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Random random = new Random();
    private int nextUserId = 10001;
    /** Every request received, as its path and decoded query values. */
    public final List<Map<String, String>> requests = new ArrayList<>();

    public static AccountServer start(int port, boolean idAuthOn, int... payTypes) throws Exception {
        return new AccountServer(port, idAuthOn, payTypes);
    }

    private AccountServer(int port, boolean idAuthOn, int[] payTypes) throws Exception {
        this.idAuthOn = idAuthOn;
        this.payTypes = payTypes;
        this.baseUrl = "http://127.0.0.1:" + port + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent for a user name, or for a phone to bind. */
    public synchronized String sentCode(String key) {
        return codes.get(key);
    }

    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (path.equals(request.get("path"))) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            String path = exchange.getRequestURI().getPath().substring(1);
            q.put("path", path);
            String body;
            String type = "application/json";
            synchronized (this) {
                requests.add(q);
                if (path.equals("page") || (path.equals("sign") && isWebPay(q.get("pay_type")))) {
                    body = "<html><body>order " + q.get("order_id") + ", " + q.get("money") + " yuan</body></html>";
                    type = "text/html";
                } else {
                    body = answer(path, q);
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static boolean isWebPay(String payType) {
        return "5".equals(payType) || "11".equals(payType) || "40".equals(payType) || "51".equals(payType);
    }

    private String answer(String path, Map<String, String> q) throws Exception {
        String name = q.getOrDefault("user_name", "");
        Account account = accounts.get(name);
        String code = q.getOrDefault("code", "");
        switch (path) {
            case "config": {
                StringBuilder types = new StringBuilder();
                for (int t : payTypes) {
                    types.append(types.length() > 0 ? "," : "").append(t);
                }
                return reply(0, "", "\"pay_types\":[" + types + "],\"id_auth\":" + (idAuthOn ? 1 : 0));
            }
            case "login": {
                String password = q.getOrDefault("password", "");
                if (name.isEmpty() || password.isEmpty()) {
                    return reply(-201, "empty field", null);
                }
                if (account == null) {
                    return reply(-1, "no such account", null);
                }
                if (!account.password.equals(password)) {
                    return reply(-2, "wrong password", null);
                }
                return reply(0, "", "\"user_id\":" + str(account.userId) + ",\"session_id\":" + str(UUID.randomUUID().toString())
                        + ",\"is_bindphone\":" + (account.phone.isEmpty() ? 0 : 1) + ",\"is_idauth\":" + (account.idAuth ? 1 : 0));
            }
            case "register": {
                String password = q.getOrDefault("password", "");
                if (name.isEmpty() || password.isEmpty()) {
                    return reply(-201, "empty field", null);
                }
                if (account != null) {
                    return reply(1, "name taken", null);
                }
                if (!code.isEmpty() && !code.equals(codes.get(name))) {
                    return reply(3, "验证码错误", null);
                }
                account = new Account();
                account.name = name;
                account.password = password;
                account.userId = "" + nextUserId++;
                account.phone = code.isEmpty() ? "" : name;
                accounts.put(name, account);
                return reply(0, "", null);
            }
            case "send_code": {
                String key = "bind_phone".equals(q.get("type")) ? q.getOrDefault("phone", "") : name;
                String sent = String.format("%06d", random.nextInt(1000000));
                codes.put(key, sent);
                System.out.println("[account server] " + q.get("type") + " code for " + key + ": " + sent);
                return reply(0, "", null);
            }
            case "modify": {
                if (!code.isEmpty()) {
                    if (!code.equals(codes.get(name))) {
                        return reply(3, "验证码错误", null);
                    }
                    account = account != null ? account : byPhone(name);
                } else if (account != null && !account.password.equals(q.get("old_password"))) {
                    return reply(-2, "wrong old password", null);
                }
                if (account == null) {
                    return reply(-1, "no such account", null);
                }
                account.password = q.getOrDefault("new_password", "");
                return reply(0, "", "\"user_name\":" + str(account.name));
            }
            case "bind_phone": {
                String phone = q.getOrDefault("phone", "");
                if (code.isEmpty() || !code.equals(codes.get(phone))) {
                    return reply(3, "验证码错误", null);
                }
                Account owner = byPhone(phone);
                if (owner != null && owner != account) {
                    return reply(-4, "phone bound to another account", null);
                }
                if (account == null) {
                    return reply(-1, "no such account", null);
                }
                account.phone = phone;
                return reply(0, "", null);
            }
            case "real_name": {
                for (Account a : accounts.values()) {
                    if (a.userId.equals(q.get("user_id"))) {
                        a.idAuth = true;
                        return reply(0, "", null);
                    }
                }
                return reply(-1, "no such account", null);
            }
            case "report":
                return reply(0, "", null);
            case "sign":
                return sign(q);
            default:
                return reply(-404, "unknown request " + path, null);
        }
    }

    private String sign(Map<String, String> q) throws Exception {
        String order = q.getOrDefault("order_id", "");
        String money = q.getOrDefault("money", "");
        String goods = q.getOrDefault("goods_name", "");
        String info = "app_id=" + q.get("app_id") + "&order_id=" + order + "&total_amount=" + money + "&subject=" + goods;
        switch (q.getOrDefault("pay_type", "")) {
            case "1":
                return reply(0, "", "\"pay_info\":" + str(info));
            case "10":
                return reply(0, "", "\"token_id\":" + str("token_" + order) + ",\"agent_id\":" + str(q.get("app_id"))
                        + ",\"order_id\":" + str(order));
            case "20":
            case "21":
                return reply(0, "", "\"pay_url\":" + str(baseUrl + "page?order_id=" + URLEncoder.encode(order, "UTF-8")
                        + "&money=" + URLEncoder.encode(money, "UTF-8")));
            case "50":
                return reply(0, "", "\"pay_info\":" + str(URLEncoder.encode(info, "UTF-8")));
            default:
                return reply(-1, "pay type not open", null);
        }
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (!phone.isEmpty() && phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private static String reply(int ret, String msg, String data) {
        return "{\"ret\":" + ret + ",\"msg\":" + str(msg) + ",\"data\":{" + (data == null ? "" : data) + "}}";
    }

    // A JSON string, everything past ASCII escaped, so the answer reads the same in any charset.
    private static String str(String value) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : (value == null ? "" : value).toCharArray()) {
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                s.append(String.format("\\u%04x", (int) c));
            } else {
                s.append(c);
            }
        }
        return s.append('"').toString();
    }
}
