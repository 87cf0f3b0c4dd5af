package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ItemStock;
import com.fenrelia.digicaisse.network.Network;
import com.fenrelia.digicaisse.network.NetworkHelper.Callback;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order server of the device: same calls as WebserviceRemote, stored in the local "orders"
 * table. The callback runs on the caller's thread, once the row is written.
 * <p>
 * On a tabletto client the calls go to the tabletto server instead. The server answers a write
 * with a TablettoEvents.ACK posted on the Bus (FragmentBasket waits for it), so the callback of a
 * write is not called there; getAllOrders gets its callback with the server's list.
 */
public class WebserviceLocal {

    /**
     * Reply given in training mode, where nothing is saved.
     */
    public static final JSONObject DEMO_DATA = new JSONObject();

    // id of the next request sent to the tabletto server, echoed back in its ACK
    private static int nextRequestId = 1;

    static {
        try {
            DEMO_DATA.put("idOrder", 0);
            DEMO_DATA.put("orderId", 0);
            DEMO_DATA.put("idLocal", 0);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Orders keyed by id. params: date_from and date_to in seconds, accept the ';'-separated
     * status codes to keep (or a single code). Each order gets idCommande, order_status,
     * order_time, order_ready and z_ticket from its row.
     */
    public static void getAllOrders(Context context, String params, final Callback callback) {
        if (isTablettoClient(context)) {
            Bus.register(new OrdersListener(callback));
            ((Application) context).client.sendToServer(new TablettoEvents.AskForOrders());
            return;
        }

        JSONObject data = JsonParser.parse(params);
        List<Integer> statuses = new ArrayList<>();
        for (String code : data.optString("accept").split(";")) {
            if (!code.trim().isEmpty()) {
                statuses.add(Integer.valueOf(code.trim()));
            }
        }

        JSONObject orders = new JSONObject();
        try {
            Where<DBEntryOrder, Integer> where = getDao(context).queryBuilder().where()
                    .eq(DBEntryOrder.APP_FIELD, new Settings_(context).appId().get())
                    .and().between(DBEntryOrder.TIME_FIELD, data.optLong("date_from", 0), data.optLong("date_to", Long.MAX_VALUE));
            if (!statuses.isEmpty()) {
                where.and().in(DBEntryOrder.STATUS_FIELD, statuses);
            }
            for (DBEntryOrder entry : where.query()) {
                JSONObject order = JsonParser.parse(entry.order);
                order.put("idCommande", entry.id);
                order.put("order_status", entry.status);
                order.put("order_time", entry.time);
                order.put("order_ready", entry.ready);
                order.put("z_ticket", entry.zTicket);
                orders.put(String.valueOf(entry.id), order);
            }
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            callback.onError(Network.Response.GENERIC_ERROR);
            return;
        }
        callback.onSuccess(orders);
    }

    /**
     * Saves a new order with the status "reçue". The reply holds idOrder (= orderId, the row id)
     * and idLocal, the new ticket number given to the order.
     */
    public static void newOrder(Context context, JSONObject order, Callback callback) {
        if (State.isInTrainingMode) {
            callback.onSuccess(DEMO_DATA);
            return;
        }
        if (isTablettoClient(context)) {
            int id = nextRequestId();
            sendToServer((Application) context, id, new TablettoEvents.NewOrder(id, order.toString(), Application.DEVICE_NAME));
            return;
        }

        try {
            order.put("idLocal", getNewIdLocal(context));
            DBEntryOrder entry = new DBEntryOrder(order.toString(), System.currentTimeMillis() / 1000,
                    OrderStatus.COMMANDE_RECUE.code, new Settings_(context).appId().get());
            entry.credit = creditFlag(order);
            getDao(context).create(entry);

            if (Application.MODULE_STOCKS) {
                ItemStock.adjustStocks(order, ItemStock.SUBSTRACT);
            }
            callback.onSuccess(reply(entry.id, order.optInt("idLocal")));
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            callback.onError(Network.Response.GENERIC_ERROR);
        }
    }

    /**
     * Replaces the content of the order idCommande. Its status and times are kept.
     */
    public static void updateOrder(Context context, JSONObject order, Callback callback) {
        if (State.isInTrainingMode) {
            callback.onSuccess(DEMO_DATA);
            return;
        }
        if (isTablettoClient(context)) {
            int id = nextRequestId();
            sendToServer((Application) context, id, new TablettoEvents.UpdateOrder(id, order.toString(), Application.DEVICE_NAME));
            return;
        }

        try {
            Dao<DBEntryOrder, Integer> dao = getDao(context);
            DBEntryOrder entry = dao.queryForId(order.optInt("idCommande", -1));
            if (entry == null) {
                callback.onError(Network.Response.ORDER_ERROR);
                return;
            }
            JSONObject previous = JsonParser.parse(entry.order);
            if (!order.has("idLocal") && previous.has("idLocal")) {
                order.put("idLocal", previous.optInt("idLocal"));
            }
            entry.order = order.toString();
            entry.credit = creditFlag(order);
            dao.update(entry);

            // Only the difference with the previous content is taken from the stocks, unless the
            // order no longer counts.
            if (Application.MODULE_STOCKS && entry.status != OrderStatus.COMMANDE_ANNULEE.code) {
                ItemStock.adjustStocks(difference(previous, order), ItemStock.SUBSTRACT);
            }
            callback.onSuccess(reply(entry.id, order.optInt("idLocal", -1)));
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            callback.onError(Network.Response.GENERIC_ERROR);
        }
    }

    /**
     * data: idOrder, status and optionally order_ready_offset, the seconds from now at which the
     * order is ready. A cancelled order gives its items back to the stocks.
     */
    public static void changeStatus(Context context, JSONObject data, Callback callback) {
        if (State.isInTrainingMode) {
            callback.onSuccess(null);
            return;
        }
        if (isTablettoClient(context)) {
            int id = nextRequestId();
            sendToServer((Application) context, id, new TablettoEvents.ChangeStatus(id, data.toString()));
            return;
        }

        try {
            Dao<DBEntryOrder, Integer> dao = getDao(context);
            DBEntryOrder entry = dao.queryForId(data.optInt("idOrder", -1));
            if (entry == null) {
                callback.onError(Network.Response.ORDER_ERROR);
                return;
            }
            int status = data.optInt("status", entry.status);
            if (Application.MODULE_STOCKS && status == OrderStatus.COMMANDE_ANNULEE.code
                    && entry.status != OrderStatus.COMMANDE_ANNULEE.code) {
                ItemStock.adjustStocks(JsonParser.parse(entry.order), ItemStock.ADD);
            } else if (Application.MODULE_STOCKS && status != OrderStatus.COMMANDE_ANNULEE.code
                    && entry.status == OrderStatus.COMMANDE_ANNULEE.code) {
                ItemStock.adjustStocks(JsonParser.parse(entry.order), ItemStock.SUBSTRACT);
            }
            entry.status = status;
            if (data.has("order_ready_offset")) {
                entry.ready = System.currentTimeMillis() / 1000 + data.optLong("order_ready_offset");
            }
            dao.update(entry);

            JSONObject reply = new JSONObject();
            reply.put("idOrder", entry.id);
            callback.onSuccess(reply);
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
            callback.onError(Network.Response.GENERIC_ERROR);
        }
    }

    /**
     * Next ticket number, kept in the default preferences under "idLocal" (the number the next
     * order gets, 1 after a reset).
     */
    public static synchronized int getNewIdLocal(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int idLocal = prefs.getInt("idLocal", 1);
        prefs.edit().putInt("idLocal", idLocal + 1).apply();
        return idLocal;
    }

    private static Dao<DBEntryOrder, Integer> getDao(Context context) throws SQLException {
        return DBHelper.getHelper(context).getOrdersDao();
    }

    private static boolean isTablettoClient(Context context) {
        return Application.IS_TABLETTO_CLIENT && context instanceof Application && ((Application) context).client != null;
    }

    // 1 while the order still has an amount on credit (see FragmentCredits)
    private static long creditFlag(JSONObject order) {
        JSONObject orderOrder = order.optJSONObject("order");
        JSONObject payments = orderOrder != null ? orderOrder.optJSONObject("payments") : null;
        return payments != null && Price.get(payments, "credit") > 0 ? 1 : 0;
    }

    /**
     * A ticket whose lines hold, per item or menu, the quantity of order minus that of previous
     * (negative when fewer were ordered). Unchanged lines are left out.
     */
    private static JSONObject difference(JSONObject previous, JSONObject order) throws JSONException {
        Map<String, JSONObject> lines = new LinkedHashMap<>();
        addLines(lines, order, 1);
        addLines(lines, previous, -1);
        JSONArray items = new JSONArray();
        for (JSONObject line : lines.values()) {
            if (line.optInt("quantity") != 0) {
                items.put(line);
            }
        }
        JSONObject content = new JSONObject();
        content.put("new_format", items);
        JSONObject ticket = new JSONObject();
        ticket.put("order", content);
        return ticket;
    }

    private static void addLines(Map<String, JSONObject> lines, JSONObject ticket, int sign) throws JSONException {
        JSONObject content = ticket.optJSONObject("order");
        JSONArray items = content != null ? content.optJSONArray("new_format") : null;
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String key = item.optString("type") + "_" + item.optString("id");
            JSONObject line = lines.get(key);
            if (line == null) {
                line = new JSONObject();
                line.put("type", item.optString("type"));
                line.put("id", item.optString("id"));
                line.put("quantity", 0);
                lines.put(key, line);
            }
            line.put("quantity", line.optInt("quantity") + sign * item.optInt("quantity", 1));
        }
    }

    private static JSONObject reply(int id, int idLocal) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("idOrder", id);
        reply.put("orderId", id);
        reply.put("idLocal", idLocal);
        return reply;
    }

    private static synchronized int nextRequestId() {
        return nextRequestId++;
    }

    /**
     * Sends a write to the tabletto server and shows the wait dialog until its ACK.
     */
    private static void sendToServer(final Application app, int id, Object request) {
        if (app.progressDialog != null) {
            Bus.register(new AckListener(app, id));
            app.runOnUiThread(() -> app.progressDialog.show());
        }
        app.client.sendToServer(request);
    }

    /**
     * Hands the server's list of orders to one getAllOrders callback.
     */
    public static class OrdersListener {
        private final Callback callback;

        OrdersListener(Callback callback) {
            this.callback = callback;
        }

        public void onEventMainThread(TablettoEvents.ListOfOrders event) {
            Bus.unregister(this);
            callback.onSuccess(JsonParser.parse(event.orders));
        }
    }

    /**
     * Closes the wait dialog when the server acknowledges the request.
     */
    public static class AckListener {
        private final Application app;
        private final int id;

        AckListener(Application app, int id) {
            this.app = app;
            this.id = id;
        }

        public void onEventMainThread(TablettoEvents.ACK event) {
            if (event.id == id) {
                Bus.unregister(this);
                if (app.progressDialog.isShowing()) {
                    app.progressDialog.dismiss();
                }
            }
        }
    }
}
