/*
 * Gathers this app's finished orders not yet marked synced, oldest first, and sends them to the
 * statistics service in a single JSON payload. Rows are marked synced only in the callback of
 * sendStats, after the server accepted them. forceStop sets a volatile flag that the packing loop
 * checks. doSync clears the flag at its start, so a stop requested before a sync begins has no
 * effect on it. Done is posted after the work and after either caught exception.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.network.NetworkHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the finished orders not synced yet to the online statistics. doSync blocks, so it runs in
 * a background task; Done is posted when it ends, stopped or not.
 */
public abstract class SyncForStats {

    public static class Done {
    }

    /**
     * Volatile so a stop set from the UI thread is seen by the loop running in the background
     * task.
     */
    private static volatile boolean stopped;

    public static void forceStop() {
        stopped = true;
    }

    public static void doSync(Application app, NetworkHelper helper, Settings_ prefs) {
        stopped = false;
        try {
            Dao<DBEntryOrder, Integer> dao = DBHelper.getHelper(app).getOrdersDao();
            List<DBEntryOrder> entries = dao.queryBuilder().orderBy(DBEntryOrder.TIME_FIELD, true).where()
                    .eq(DBEntryOrder.APP_FIELD, prefs.appId().get())
                    .and().eq(DBEntryOrder.STATUS_FIELD, OrderStatus.COMMANDE_TERMINEE.code)
                    .and().eq(DBEntryOrder.SYNCED_FIELD, false)
                    .query();

            // Same layout as CSVExport.exportOpenOrders2
            JSONArray orders = new JSONArray();
            // Holds exactly the rows put into the payload, so the callback marks only what was
            // sent.
            List<DBEntryOrder> sent = new ArrayList<>();
            for (DBEntryOrder entry : entries) {
                // A stop mid-loop also blocks the send below, so nothing is sent and no row is
                // marked.
                if (stopped) {
                    break;
                }
                JSONObject order = new JSONObject();
                order.put("_ID", entry.id);
                order.put("ORDER", entry.order);
                order.put("TIME", entry.time);
                order.put("STATUS", entry.status);
                orders.put(order);
                sent.add(entry);
            }

            // With no pending orders, nothing is sent, but Done is still posted.
            if (!stopped && !sent.isEmpty()) {
                JSONObject data = new JSONObject();
                data.put("app_id", prefs.appId().get());
                // Milliseconds divided by 1000 give whole seconds, e.g. 1500000000999 becomes
                // 1500000000.
                data.put("timestamp", System.currentTimeMillis() / 1000);
                data.put("orders", orders);
                // The orders are marked synced once the server has accepted them; otherwise the
                // next sync sends them again.
                WebserviceRemote.sendStats(helper, data, () -> {
                    // A failed update ends the loop, so the rows after it stay unsynced and go out
                    // again on the next sync.
                    try {
                        for (DBEntryOrder entry : sent) {
                            entry.synced = true;
                            dao.update(entry);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        }
        Bus.post(new Done());
    }
}
