package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.FragmentCredits;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for the orders that still have a credit, held as JSON. Rows can be narrowed to one
 * client, and an order is checked through its own "isSelected" key.
 */
@EBean
public class AdapterCredit extends BaseAdapter implements Filterable {
    /**
     * Dates are always shown in Paris time, whatever the device's time zone.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm").withZone(DateTimeZone.forID("Europe/Paris"));

    @SystemService
    protected LayoutInflater inflater;

    private final OrderFilter filter = new OrderFilter();

    public List<JSONObject> allOrders = new ArrayList<JSONObject>();

    /**
     * This is either the allOrders list itself (no filter) or a new list of the matching orders.
     * It starts empty, until the first filter pass is published.
     */
    public List<JSONObject> filteredOrders = new ArrayList<JSONObject>();

    /**
     * Reapplies the current client filter to the new list. Filtering is asynchronous, so
     * filteredOrders keeps the old list until publishResults runs.
     */
    public void setOrders(List<JSONObject> orders) {
        allOrders = orders;
        filter.filter(filterByClient);
    }

    @Override
    public int getCount() {
        return (filteredOrders != null) ? filteredOrders.size() : 0;
    }

    @Override
    public JSONObject getItem(int position) {
        return filteredOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change with filtering.
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.adapter_credit, parent, false);

            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        JSONObject order = getItem(position);
        holder.update(order);

        return rowView;
    }

    /**
     * The client's name, trimmed, from the nested order's client_data; empty when there is none.
     */
    private static String getClientName(JSONObject order) {
        JSONObject order2 = order.optJSONObject("order");
        if (order2 != null) {
            JSONObject clientData = order2.optJSONObject("client_data");
            if (clientData != null) {
                return clientData.optString("name").trim();
            }
        }
        return "";
    }

    ////////////////////////////////////////////////////////////////////////////
    // filtering
    ////////////////////////////////////////////////////////////////////////////
    private String filterByClient = null;

    @Override
    public Filter getFilter() {
        return filter;
    }

    ////////////////////////////////////////////////////////////////////////////
    // inner classes
    ////////////////////////////////////////////////////////////////////////////
    private static class ViewHolder {
        private final CheckBox cbSelected;
        private final TextView txtNumber;
        private final TextView txtDate;
        private final TextView txtCustomerName;
        private final TextView txtTotalPrice;
        private final TextView txtCredit;

        public ViewHolder(View view) {
            cbSelected = (CheckBox) view.findViewById(R.id.cbSelected);
            txtNumber = (TextView) view.findViewById(R.id.txtNumber);
            txtDate = (TextView) view.findViewById(R.id.txtDate);
            txtCustomerName = (TextView) view.findViewById(R.id.txtCustomerName);
            txtTotalPrice = (TextView) view.findViewById(R.id.txtTotalPrice);
            txtCredit = (TextView) view.findViewById(R.id.txtCredit);

            // The listener is set once per holder and reads the order from the tag refreshed in
            // update, so a recycled row acts on its current order.
            cbSelected.setOnClickListener(toggleSelected);
        }

        public void update(JSONObject order) {
            String number = "Ind\u00e9finie";
            if (!order.isNull("idLocal")) {
                number = order.optString("idLocal");
            }

            // order_time is in seconds.
            String date = dateFormatter.print(order.optLong("order_time") * 1000l);
            String totalPrice = Price.formatWithSymbol2(Price.get(order, "total_price"));

            long credit = 0;
            JSONObject order2 = order.optJSONObject("order");
            if (order2 != null) {
                JSONObject payments = order2.optJSONObject("payments");
                if (payments != null) {
                    credit = Price.get(payments, "credit");
                }
            }

            txtNumber.setText(number);
            txtDate.setText(date);
            txtCustomerName.setText(getClientName(order));
            txtTotalPrice.setText(totalPrice);
            txtCredit.setText(Price.formatWithSymbol2(credit));

            // The checkbox holds the JSON itself, so toggling does not depend on the row position.
            cbSelected.setTag(order);
            cbSelected.setChecked(order.optBoolean("isSelected"));
        }

        private static final View.OnClickListener toggleSelected = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When onClick runs, isChecked already reflects the new state.
                JSONObject order = (JSONObject) v.getTag();

                try {
                    order.put("isSelected", ((CheckBox) v).isChecked());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bus.post(new FragmentCredits.ToggleOrderEvent(order));
            }
        };
    }

    /**
     * The constraint is a client name, matched exactly after trimming; null or blank shows all
     * orders.
     */
    private class OrderFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // Stored so that setOrders can reapply it. This runs on the filter's worker thread.
            filterByClient = (constraint == null) ? null : constraint.toString().trim();

            List<JSONObject> source = (allOrders != null) ? allOrders : new ArrayList<JSONObject>();

            if (filterByClient != null && filterByClient.length() > 0) {
                List<JSONObject> orders = new ArrayList<JSONObject>();
                for (JSONObject order : source) {
                    if (getClientName(order).equals(filterByClient)) {
                        orders.add(order);
                    }
                }
                filterResults.values = orders;
                filterResults.count = orders.size();
            } else {
                // Passes allOrders itself, not a copy.
                filterResults.values = source;
                filterResults.count = source.size();
            }

            return filterResults;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Runs on the UI thread, after performFiltering.
            filteredOrders = (List<JSONObject>) filterResults.values;

            notifyDataSetChanged();
        }
    }
}
