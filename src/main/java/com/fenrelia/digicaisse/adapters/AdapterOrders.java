package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Colors;
import com.fenrelia.digicaisse.OrderStatus;
import com.fenrelia.digicaisse.OrderType;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.json.JSONObject;

/**
 * Orders waiting at the counter, as JSON. Each row carries its order under R.id.data, so a click
 * handler can read it back.
 */
@EBean
public class AdapterOrders extends BaseAdapter {

    @SystemService
    protected LayoutInflater inflater;

    /**
     * Starts empty rather than null, because status changes may walk it before the first data
     * arrives.
     */
    public List<JSONObject> orders = new ArrayList<JSONObject>();

    public void setOrders(List<JSONObject> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (orders != null) ? orders.size() : 0;
    }

    @Override
    public JSONObject getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.adapter_orders, parent, false);

            holder = new ViewHolder(rowView);
            rowView.setTag(R.id.holder, holder);
        } else {
            holder = (ViewHolder) rowView.getTag(R.id.holder);
        }

        JSONObject order = getItem(position);
        holder.update(order);

        // Even rows are gray, 0 clears the gray of a recycled odd row.
        rowView.setBackgroundColor((position % 2 == 0) ? Colors.GRAY2 : 0);

        // The row click loads this order in the basket.
        rowView.setTag(R.id.data, order);

        return rowView;
    }

    private static class ViewHolder {
        private final TextView txtNumber;
        private final TextView txtTime;
        private final TextView txtType;
        private final TextView txtTable;
        private final TextView txtStatus;
        private final TextView txtTotalPrice;

        public ViewHolder(View view) {
            txtNumber = (TextView) view.findViewById(R.id.txtNumber);
            txtTime = (TextView) view.findViewById(R.id.txtTime);
            txtType = (TextView) view.findViewById(R.id.txtType);
            txtTable = (TextView) view.findViewById(R.id.txtTable);
            txtStatus = (TextView) view.findViewById(R.id.txtStatus);
            txtTotalPrice = (TextView) view.findViewById(R.id.txtTotalPrice);
        }

        public void update(JSONObject order) {
            String number = "Ind\u00e9finie";
            if (!order.isNull("idLocal")) {
                number = order.optString("idLocal");
            }

            // order_time is in seconds.
            String time = AdapterDelivery.dateFormatter.print(order.optLong("order_time") * 1000l);

            // A missing table, or -1, is the bar.
            int table = order.optInt("table", -1);

            txtNumber.setText(number);
            txtTime.setText(time);
            txtType.setText(OrderType.get(order).name);
            txtTable.setText(table == -1 ? "BAR" : Integer.toString(table));
            txtStatus.setText(OrderStatus.get(order).name);
            txtTotalPrice.setText(Price.formatWithSymbol2(Price.get(order, "total_price")));
        }
    }
}
