package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fenrelia.digicaisse.adapters.AdapterTables;
import com.fenrelia.digicaisse.basket.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Tables in use: those of the open tabs and those of the saved orders still COMMANDE_RECUE. Shown
 * as a dialog from the order screen, or embedded in the table pickers. A tap goes to that table's
 * order.
 */
@EFragment(R.layout.fragment_tables)
public class FragmentTables extends BaseDialogFragment {

    /**
     * Set on the order update screen, where the tabs are hidden and the edited order must not be
     * left: the list then only shows which tables are taken.
     */
    @FragmentArg protected boolean isUpdate;

    @ViewById protected ListView listTables;
    @ViewById protected View txtNoTables;

    @Bean protected AdapterTables adapterTables;

    /**
     * Only called when shown as a dialog, not when embedded in a picker.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Tables occupées");
        return dialog;
    }

    @AfterViews
    protected void init() {
        listTables.setAdapter(adapterTables);
        listTables.setEmptyView(txtNoTables);
        // The open tabs are listed at once; saved orders are added by the DataRefreshed event.
        adapterTables.setContent(getTables(null));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The last DataRefreshed is delivered at once.
        Bus.registerSticky(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    public void onEventMainThread(Events.DataRefreshed event) {
        adapterTables.setContent(getTables(OrdersManager.sortOrders(event.orders, OrderStatus.COMMANDE_RECUE)));
    }

    @ItemClick(R.id.listTables)
    protected void selectTable(AdapterTables.Entry entry) {
        if (isUpdate) {
            return;
        }
        if (entry.order == null) {
            // Open tab: the tab bar selects it, and the order screen follows its TabSelected.
            Bus.post(new TabBar.Events.SelectTabByTag(entry.numClient));
        } else {
            // Saved order: reopened on the update screen, as the basket's update button does.
            Fragments.replace(FragmentOrder_.builder().isUpdate(true).order(Order.fromJSON(entry.order)).build(), "Order");
        }
        Bus.post(new TableSelected());
        if (getShowsDialog()) {
            dismiss();
        }
    }

    /**
     * A table was picked in this list; a picker that embeds it closes on it.
     */
    public static class TableSelected {
    }

    /**
     * False, with a toast, when an open tab or one of currentOrders (null before the first
     * DataRefreshed) already has this table.
     */
    public static boolean isTableFree(Application app, List<JSONObject> currentOrders, String tableNumber) {
        int table = Integer.parseInt(tableNumber);
        for (AdapterTables.Entry entry : getTables(currentOrders)) {
            if (entry.table == table) {
                Popup.toast("La table " + table + " est déjà occupée.");
                return false;
            }
        }
        return true;
    }

    /**
     * Open tabs get their client number and no JSON; saved orders get their JSON and -1. Table -1
     * (bar or no table) is left out. Sorted by table number.
     */
    private static List<AdapterTables.Entry> getTables(List<JSONObject> currentOrders) {
        List<AdapterTables.Entry> tables = new ArrayList<>();
        for (Map.Entry<Integer, Order> tab : OrdersManager.orders.entrySet()) {
            Order order = tab.getValue();
            if (order.table != -1) {
                tables.add(new AdapterTables.Entry(order.table, order.cutlery, null, tab.getKey()));
            }
        }
        if (currentOrders != null) {
            for (JSONObject order : currentOrders) {
                // Same places as Order.fromJSON: table at the top level, cutlery inside "order".
                int table = order.optInt("table", -1);
                if (table != -1) {
                    JSONObject subOrder = order.optJSONObject("order");
                    int cutlery = (subOrder == null) ? -1 : subOrder.optInt("cutlery", -1);
                    tables.add(new AdapterTables.Entry(table, cutlery, order, -1));
                }
            }
        }
        Collections.sort(tables, (lhs, rhs) -> lhs.table - rhs.table);
        return tables;
    }
}
