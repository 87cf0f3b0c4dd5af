/*
 * Lists online orders from the last two days in three expandable groups: to validate, in progress,
 * and history. Each onStart fetches the orders on a background thread, keeps only those placed
 * from the web, iOS or Android, and splits them by status. Validated orders whose ready time has
 * passed are moved into history before updateListOrders shows the lists on the UI thread. While
 * started, StatusChanged events move single orders between groups in place, without fetching
 * again. The action bar gets a back button instead of the home button when an order fragment is
 * already in the fragment manager.
 */
package com.fenrelia.digicaisse;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fenrelia.digicaisse.adapters.AdapterOnlineOrder;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.network.Network;

import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_online_orders)
public class FragmentOnlineOrders extends NetworkFragment {
    private TextView txtTitle;

    private static final int LOADING = 0;
    private static final int ORDERS = 1;

    /**
     * Index 0 holds orders to validate, 1 holds orders in progress and 2 holds history. All three
     * stay null until the first successful response, which the StatusChanged handler checks for.
     */
    private final List<JSONObject>[] orders = new List[3];

    @ViewById protected ViewAnimator vaLoadingOrders;
    @ViewById protected ExpandableListView listOrders;

    @Bean protected AdapterOnlineOrder adapterOrders;

    private boolean blockOrders;

    private final ExpandableListView.OnChildClickListener showOrder = (parent, view, groupPosition, childPosition, id) -> {
        // Group and child positions index straight into orders, so the adapter must show the
        // groups in the same order as this array.
        Order o = Order.fromJSON(orders[groupPosition].get(childPosition));
        Fragments.dialog(DialogOnlineOrder_.builder().order(o).build(), "OnlineOrder");
        return true;
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        txtTitle.setText("Commandes en ligne");
    }

    @AfterViews protected void init() {
        listOrders.setAdapter(adapterOrders);
        listOrders.setOnChildClickListener(showOrder);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When an "Order" or "Order_" fragment exists, the left button pops the back stack instead
        // of going home.
        boolean fragOrder = (getFragmentManager().findFragmentByTag("Order") != null)
                || (getFragmentManager().findFragmentByTag("Order_") != null);
        if (!fragOrder) {
            Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, Actionbar.EMPTY));
        }
        else {
            ViewGroup actionbarLeft = (ViewGroup) app.findViewById(R.id.actionbar).findViewById(R.id.left);
            View btnGoBack = app.getLayoutInflater().inflate(R.layout.button_go_home, actionbarLeft, false);
            btnGoBack.setOnClickListener(view -> Fragments.pop());
            Bus.post(new Actionbar.Events.SetAll(btnGoBack, txtTitle, Actionbar.EMPTY));
        }
    }

    @Override public void onStart() {
        // Only starts the background request; results reach the list later through
        // updateListOrders.
        getOnlineOrders();
        super.onStart();
        // A sticky registration also delivers the last StatusChanged posted before this fragment
        // started; the handler ignores it if no orders have loaded yet.
        if (!blockOrders) Bus.registerSticky(this);
    }

    @Override public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    private void getOnlineOrders() {
        Log.msg("in getOnlineOrders");
        BackgroundTask.execute(() -> {
            JSONObject data = new JSONObject();
            long now = System.currentTimeMillis() / 1000;
            // Times are Unix seconds here, so 86400 * 2 is two days. Integer.MAX_VALUE for date_to
            // leaves the upper end open.
            long twoDaysAgo = now - (86400 * 2);
            try {
                data.put("accept", "0;1;2;4;5;7");
                data.put("date_from", twoDaysAgo);
                data.put("date_to", Integer.MAX_VALUE);
            } catch (Exception e) { }
            Network.Response response = Network.request("POST", WebserviceRemote.URL_GET_ORDERS,
                    data.toString());
            if (response.isValidWithData()) {
                JSONObject onlineOrders = keepOnlineOrders(response.data);
                List<JSONObject> ordersToValidate = OrdersManager.sortOrders(onlineOrders, OrderStatus.COMMANDE_RECUE);
                List<JSONObject> ordersValidated = OrdersManager.sortOrders(onlineOrders, OrderStatus.COMMANDE_EN_COURS);
                List<JSONObject> ordersHistory = OrdersManager.sortOrders(onlineOrders, OrderStatus.COMMANDE_ANNULEE, OrderStatus.COMMANDE_TERMINEE);
                // Validated orders whose ready time has passed go to the history
                for (Iterator<JSONObject> i = ordersValidated.iterator(); i.hasNext(); ) {
                    JSONObject order = i.next();
                    // order_ready is in seconds and is turned into milliseconds to compare with
                    // the clock. A missing field gives 0, so that order counts as already ready
                    // and goes to history.
                    long readyTime = order.optInt("order_ready") * 1000L;
                    if (readyTime < System.currentTimeMillis()) {
                        i.remove();
                        ordersHistory.add(order);
                    }
                }
                Log.msg("hooray", response.data);
                updateListOrders(ordersToValidate, ordersValidated, ordersHistory);
            } else {
                Popup.dialog("Erreur", "Une erreur s'est produite lors de la récupération des " +
                        "données");
            }
        });
    }

    // Keeps only orders placed from the web or the mobile apps
    private static JSONObject keepOnlineOrders(JSONObject orders) {
        // Keeps the original order ids as keys. optString returns an empty string for a missing
        // field, so an order without device_type or guid fails the test. An entry that is not a
        // JSON object throws JSONException and is skipped.
        JSONObject newOrders = new JSONObject();
        Iterator<String> orderIds = orders.keys();
        while (orderIds.hasNext()) {
            String orderId = orderIds.next();
            try {
                JSONObject order = orders.getJSONObject(orderId);
                String deviceType = order.optString("device_type");
                String guid = order.optString("guid");
                if (deviceType.equals("web") || guid.startsWith("web_") || guid.startsWith("ios_")
                        || guid.startsWith("android_"))
                    newOrders.put(orderId, order);
            } catch (JSONException e) { }
        }
        return newOrders;
    }

    /**
     * Groups are expanded only after the first load, so later refreshes keep whatever groups the
     * user has collapsed.
     */
    boolean firstTime = true;
    @UiThread protected void updateListOrders(List<JSONObject> ordersToValidate,
            List<JSONObject> ordersValidated,
            List<JSONObject> ordersHistory) {
        // Switches from the loading view to the list once; later refreshes find ORDERS already
        // shown.
        if (vaLoadingOrders.getDisplayedChild() == LOADING)
            vaLoadingOrders.setDisplayedChild(ORDERS);
        orders[0] = ordersToValidate;
        orders[1] = ordersValidated;
        orders[2] = ordersHistory;
        // Passes the same array every time; only its three list references are replaced.
        adapterOrders.setOrders(orders);
        if (firstTime) {
            for (int i = 0; i < adapterOrders.getGroupCount(); ++i)
                listOrders.expandGroup(i);
            firstTime = false;
        }
    }

    public void onEventMainThread(MrepEvents.StatusChanged event) {
        // Groups 0 and 1 are searched, never history, and the search stops at the first matching
        // id. An order moving to COMMANDE_EN_COURS goes to group 1 if its ready time is still
        // ahead, for example ten minutes from now, and to group 2 otherwise. Any other new status
        // only removes the order from the list.
        if (orders[0] == null) return;
        boolean found = false;
        for (int i = 0; i < orders.length - 1 && !found; ++i) {
            Iterator<JSONObject> orderIterator = orders[i].iterator();
            while (orderIterator.hasNext() && !found) {
                JSONObject o = orderIterator.next();
                try {
                    // An entry without an integer idCommande throws JSONException; it is logged
                    // and the search goes on to the next entry.
                    if (o.getInt("idCommande") == event.order.id) {
                        orderIterator.remove();
                        if (event.newStatus == OrderStatus.COMMANDE_EN_COURS) {
                            int index = (new DateTime(event.order.ready)).isAfterNow() ? 1 : 2;
                            orders[index].add(event.order.toJSON());
                        }
                        found = true;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Called even when no order matched; the adapter just redraws the unchanged lists.
        adapterOrders.notifyDataSetChanged();
    }
}
