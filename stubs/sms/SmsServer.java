package sms;

import backoffice.BackOfficeServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SMS server sms.cashdesk.example (WebserviceRemote.URL_GET_SMS_DATA and
 * URL_SEND_SMS), which can't be had here. It listens on 127.0.0.1, port 80, keeps each access
 * token's SMS credit (none until setCredit gives one) and records the messages it accepts:
 * - GET /api/client/getDataByToken/<token>: {"numSMS": credit};
 * - POST /api/send {"customer_phone", "message", "token"}: takes one unit per started block of 160
 *   characters from the token's credit and records the message, or answers {"error": "sms"} when
 *   the credit is short.
 * Run: java -cp <classes and org.json> sms.SmsServer [port].
 */
public class SmsServer {
    public static final int PORT = 80;

    private final HttpServer server;
    private final Map<String, Integer> credits = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();

    public SmsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/client/getDataByToken/", this::getData);
        server.createContext("/api/send", this::send);
        server.createContext("/", exchange -> reply(exchange, 404, "{\"error\":\"not_found\"}"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new SmsServer(port).start();
        System.out.println("SMS server stand-in on http://127.0.0.1:" + port);
    }

    public SmsServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setCredit(String token, int numSMS) {
        credits.put(token, numSMS);
    }

    public synchronized int getCredit(String token) {
        return credits.getOrDefault(token, 0);
    }

    /** The messages accepted so far, as they were posted. */
    public synchronized List<JSONObject> getMessages() {
        return new ArrayList<>(messages);
    }

    private void getData(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestURI().getPath().substring("/api/client/getDataByToken/".length());
        reply(exchange, 200, "{\"numSMS\":" + getCredit(token) + "}");
    }

    private void send(HttpExchange exchange) throws IOException {
        try {
            JSONObject message = new JSONObject(BackOfficeServer.read(exchange.getRequestBody()));
            String token = message.getString("token");
            int units = Math.max(1, (message.getString("message").length() + 159) / 160);
            boolean sent;
            synchronized (this) {
                int credit = getCredit(token);
                sent = credit >= units;
                if (sent) {
                    credits.put(token, credit - units);
                    messages.add(message);
                }
            }
            reply(exchange, 200, sent ? "{\"status\":\"OK\"}" : "{\"error\":\"sms\"}");
        } catch (JSONException e) {
            reply(exchange, 200, "{\"error\":\"request\"}");
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        BackOfficeServer.send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }
}
