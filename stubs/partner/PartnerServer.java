package partner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Just Eat partner server (https://partner.just-eat.fr), which can't be had here:
 * the part of its API the app calls, over https on 127.0.0.1, port 443, with the key and
 * certificate of a key store (the tests' hosts file leads partner.just-eat.fr here, and their JVM
 * trusts that certificate). It serves a data folder:
 * - accounts.json: {"login": {"password", "restaurantId"}}, for the login POST /api/login
 *   ({"login", "password"}), answered with a new token and the account's restaurant,
 *   {"user": {"token"}, "restaurants": [{"id"}]}, or an error;
 * - orders/<restaurantId>.json: the restaurant's active orders, an array of {"internalId", ...},
 *   listed by GET /api/orders/notifiable?restaurantId=<id> as {"orders": {"active": [...]}} to the
 *   bearer of a token of that restaurant.
 * Run: java -cp <classes and org.json> partner.PartnerServer keystore password [data folder] [port].
 */
public class PartnerServer {
    public static final int PORT = 443;
    public static final String DATA = "stubs/partner/data";

    private final File data;
    private final HttpsServer server;
    /** The restaurant of each token given at login. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public PartnerServer(File data, int port, File keyStore, String password) throws IOException, GeneralSecurityException {
        this.data = data;
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/login", this::login);
        server.createContext("/api/orders/notifiable", this::orders);
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 2 ? args[2] : DATA);
        new PartnerServer(data, args.length > 3 ? Integer.parseInt(args[3]) : PORT, new File(args[0]), args[1]).start();
        System.out.println("Partner stand-in on https://127.0.0.1 serving " + data.getAbsolutePath());
    }

    public PartnerServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject account = new JSONObject(new String(Files.readAllBytes(new File(data, "accounts.json").toPath()), StandardCharsets.UTF_8))
                    .optJSONObject(request.getString("login"));
            if (account == null || !account.getString("password").equals(request.getString("password"))) {
                send(exchange, 401, "{\"error\":\"password\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, account.getString("restaurantId"));
            send(exchange, 200, new JSONObject().put("user", new JSONObject().put("token", token))
                    .put("restaurants", new JSONArray().put(new JSONObject().put("id", account.getString("restaurantId")))).toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"request\"}");
        }
    }

    private void orders(HttpExchange exchange) throws IOException {
        String restaurant = exchange.getRequestURI().getQuery().replaceFirst("^restaurantId=", "");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !restaurant.equals(tokens.get(authorization.replaceFirst("^Bearer ", "")))) {
            send(exchange, 401, "{\"error\":\"token\"}");
            return;
        }
        File file = new File(data, "orders/" + restaurant.replaceAll("[^0-9A-Za-z]", "") + ".json");
        String active = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "[]";
        send(exchange, 200, "{\"orders\":{\"active\":" + active + "}}");
    }

    private static void send(HttpExchange exchange, int code, String answer) throws IOException {
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
