package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online orders of the back-office stand-in (BackOfficeServer), which can't be had here. It
 * keeps them in its data folder as orders/<idApp>.json, an object of the orders by their id
 * (idCommande), and answers the app's order paths:
 * - POST /api/orders/new (an order with its idApp): stored under the next id, received
 *   (order_status 1) and placed now (order_time, in seconds) unless it says otherwise; answered
 *   with {"idCommande"};
 * - POST /api/orders/get/<idApp> ({"date_from", "date_to", "accept": "0;1;2"}): the orders placed
 *   in that time whose status is accepted; all of them for an empty body;
 * - POST /api/orders/update (an order with idApp and idCommande): its fields replace the stored
 *   ones;
 * - POST /api/orders/status ({"idApp", "idOrder", "status", "order_ready_offset"}): the new
 *   status, and with an offset (seconds) the ready time order_ready = now + offset;
 * - POST /api/send_email_for_order: the e-mail to the customer about an order, which can't be
 *   sent here; each request is appended, one a line, to emails.txt.
 */
class Orders {
    private final File data;

    private Orders(File data) {
        this.data = data;
    }

    static void register(HttpServer server, File data) {
        Orders orders = new Orders(data);
        server.createContext("/api/orders/", orders::handle);
        server.createContext("/api/send_email_for_order", orders::email);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = BackOfficeServer.read(exchange.getRequestBody());
        try {
            JSONObject answer = new JSONObject();
            if (path.startsWith("/api/orders/get/")) {
                answer = list(load(path.substring("/api/orders/get/".length())), body.isEmpty() ? null : new JSONObject(body));
            } else {
                JSONObject request = new JSONObject(body);
                String idApp = request.getString("idApp");
                JSONObject orders = load(idApp);
                if (path.equals("/api/orders/new")) {
                    int id = 1;
                    for (Iterator<String> ids = orders.keys(); ids.hasNext(); ) {
                        id = Math.max(id, Integer.parseInt(ids.next()) + 1);
                    }
                    request.remove("idApp");
                    request.put("idCommande", id);
                    request.put("order_status", request.optInt("order_status", 1));
                    request.put("order_time", request.optLong("order_time", System.currentTimeMillis() / 1000));
                    orders.put(String.valueOf(id), request);
                    answer.put("idCommande", id);
                } else if (path.equals("/api/orders/update")) {
                    JSONObject order = orders.getJSONObject(request.getString("idCommande"));
                    request.remove("idApp");
                    for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        order.put(key, request.get(key));
                    }
                } else if (path.equals("/api/orders/status")) {
                    JSONObject order = orders.getJSONObject(request.getString("idOrder"));
                    order.put("order_status", request.getInt("status"));
                    if (request.has("order_ready_offset")) {
                        order.put("order_ready", System.currentTimeMillis() / 1000 + request.getLong("order_ready_offset"));
                    }
                } else {
                    BackOfficeServer.send(exchange, 404, BackOfficeServer.error("not_found"));
                    return;
                }
                Files.write(file(idApp).toPath(), orders.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            BackOfficeServer.send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | NumberFormatException e) {
            BackOfficeServer.send(exchange, 200, BackOfficeServer.error("request"));
        }
    }

    private static JSONObject list(JSONObject orders, JSONObject filter) throws JSONException {
        if (filter == null) {
            return orders;
        }
        List<String> accepted = Arrays.asList(filter.optString("accept").split(";"));
        JSONObject found = new JSONObject();
        for (Iterator<String> ids = orders.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject order = orders.getJSONObject(id);
            long time = order.optLong("order_time");
            if (time >= filter.optLong("date_from") && time <= filter.optLong("date_to", Long.MAX_VALUE)
                    && accepted.contains(String.valueOf(order.optInt("order_status")))) {
                found.put(id, order);
            }
        }
        return found;
    }

    private File file(String idApp) {
        return new File(data, "orders/" + Integer.parseInt(idApp) + ".json");
    }

    private JSONObject load(String idApp) throws IOException, JSONException {
        File file = file(idApp);
        file.getParentFile().mkdirs();
        return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    private synchronized void email(HttpExchange exchange) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(data, "emails.txt"), true)) {
            out.write((BackOfficeServer.read(exchange.getRequestBody()) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        BackOfficeServer.send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }
}
