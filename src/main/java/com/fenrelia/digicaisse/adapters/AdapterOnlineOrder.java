/*
 * Feeds an expandable list with online orders held as JSON, one group per list in the array passed
 * to setOrders. getGroupView titles each group from a fixed table and shows its child count, while
 * getChildView reuses row views through a ViewHolder kept in the view's tag and fills it from one
 * order. Only getGroupCount tolerates a null array; the other lookups index the array directly, so
 * setOrders must come first.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.OrderType;
import com.fenrelia.digicaisse.Payment;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Online orders in three groups: to validate, validated and history. The group positions are the
 * indexes of the array given to setOrders.
 */
@EBean
public class AdapterOnlineOrder extends BaseExpandableListAdapter {
    /**
     * Times are always shown in Paris time, whatever the device's time zone.
     */
    public static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("HH:mm").withZone(DateTimeZone.forID("Europe/Paris"));

    /**
     * Indexed by group position; groups beyond these three get an empty title.
     */
    private static final String[] GROUPS = {"\u00c0 valider", "Valid\u00e9es", "Historique"};

    @SystemService
    protected LayoutInflater inflater;

    /**
     * The caller's array itself, so changes made to its lists show after notifyDataSetChanged.
     */
    private List<JSONObject>[] orders;

    /**
     * A null array shows no groups, and a null list inside it counts as an empty group.
     */
    public void setOrders(List<JSONObject>[] orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return (orders != null) ? orders.length : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For example, an array of a list of 2, null and a list of 5 gives counts 2, 0 and 5.
        List<JSONObject> group = orders[groupPosition];
        return (group != null) ? group.size() : 0;
    }

    @Override
    public List<JSONObject> getGroup(int groupPosition) {
        return orders[groupPosition];
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this does not check for a null group.
        return orders[groupPosition].get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids start at 0 in every group, so they repeat across groups.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they change when orders move between groups.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup parent) {
        if (groupView == null) {
            groupView = inflater.inflate(R.layout.adapter_online_order_group, parent, false);
        }

        // Guards against an array longer than the title table.
        String title = (groupPosition < GROUPS.length) ? GROUPS[groupPosition] : "";
        ((TextView) groupView.findViewById(R.id.txtTitle)).setText(title);
        ((TextView) groupView.findViewById(R.id.txtCount)).setText(Integer.toString(getChildrenCount(groupPosition)));

        return groupView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View rowView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets its holder once; a recycled row keeps it in the plain tag, so
        // findViewById runs only at inflation.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.adapter_online_order, parent, false);

            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.update(getChild(groupPosition, childPosition));

        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable, or the list's child click listener is never called.
        return true;
    }

    private static class ViewHolder {
        private final TextView txtNumber;
        private final TextView txtTime;
        private final TextView txtCustomerName;
        private final TextView txtType;
        private final TextView txtPaymentType;
        private final TextView txtTotalPrice;

        public ViewHolder(View view) {
            txtNumber = (TextView) view.findViewById(R.id.txtNumber);
            txtTime = (TextView) view.findViewById(R.id.txtTime);
            txtCustomerName = (TextView) view.findViewById(R.id.txtCustomerName);
            txtType = (TextView) view.findViewById(R.id.txtType);
            txtPaymentType = (TextView) view.findViewById(R.id.txtPaymentType);
            txtTotalPrice = (TextView) view.findViewById(R.id.txtTotalPrice);
        }

        public void update(JSONObject order) {
            String number = "Ind\u00e9finie";
            // isNull is true for a missing key as well as a JSON null, so both show the
            // placeholder.
            if (!order.isNull("idCommande")) {
                number = order.optString("idCommande");
            }

            // order_ready is in seconds; 0 means "as soon as possible".
            long ready = order.optLong("order_ready");
            // A value of 3600 becomes 3 600 000 ms and prints as 02:00, Paris being one hour ahead
            // of UTC at the epoch.
            String time = (ready == 0) ? "D\u00e8s que possible" : dateFormatter.print(ready * 1000l);

            // The nested delivery data carries the customer name, as in Order.fromJSON; without
            // it, or when it is empty, the top-level name is used.
            String customerName = "";
            JSONObject order2 = order.optJSONObject("order");
            JSONObject deliveryData = (order2 != null) ? order2.optJSONObject("delivery_data") : null;
            if (deliveryData != null && !deliveryData.isNull("customer_name")) {
                customerName = deliveryData.optString("customer_name");
            }
            // Also covers a delivery name that is present but empty.
            if (customerName.isEmpty() && !order.isNull("customer_name")) {
                customerName = order.optString("customer_name");
            }

            txtNumber.setText(number);
            txtTime.setText(time);
            txtCustomerName.setText(customerName);
            // The type and payment labels are looked up from the whole order JSON, not from one
            // key.
            txtType.setText(OrderType.get(order).name);
            txtPaymentType.setText(Payment.get(order).shortName);
            // The total is read from total_price through Price.get, the same helper the credit
            // list uses, then formatted with its currency symbol.
            txtTotalPrice.setText(Price.formatWithSymbol2(Price.get(order, "total_price")));
        }
    }
}
