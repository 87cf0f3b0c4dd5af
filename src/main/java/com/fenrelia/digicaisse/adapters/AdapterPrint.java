/*
 * Lists orders held as JSON objects, one row each with number, time, type, device, status, table,
 * total and z ticket. setContent replaces the list and clears the shared z ticket map. getView
 * then binds each row through a holder and colours rows that carry a z ticket, giving each
 * distinct ticket a palette colour in the order rows are first drawn. The holder and the order are
 * kept as keyed tags on the row.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.OrderStatus;
import com.fenrelia.digicaisse.OrderType;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@EBean
public class AdapterPrint extends BaseAdapter{

    /**
     * Times are printed as hour:minute in one fixed zone, whatever the device's zone.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("HH:mm").withZone(DateTimeZone.forID("Europe/Paris"));
    /**
     * Static and reset by every constructor to the app id plus an underscore, so the most recently
     * built adapter decides what is stripped from guids.
     */
    private static String PREFIX;
    private static final int[] colors = {Color.parseColor("#16a085"), Color.parseColor("#d35400"), Color.parseColor("#e74c3c"), Color.parseColor("#c0392b"), Color.parseColor("#2c3e50"), Color.parseColor("#8e44ad"), Color.parseColor("#f39c12")};
    /**
     * Maps a z ticket number to its palette index; it is shared by all instances and emptied on
     * each setContent.
     */
    private static final SparseIntArray zTickets = new SparseIntArray();

    private static class ViewHolder {
        private final TextView txtNumber;
        private final TextView txtTime;
        private final TextView txtType;
        private final TextView txtDevice;
        private final TextView txtStatus;
        private final TextView txtTable;
        private final TextView txtTotalPrice;
        private final TextView txtZTicket;

        public ViewHolder(View view){
            txtNumber     = view.findViewById(R.id.txtNumber);
            txtTime       = view.findViewById(R.id.txtTime);
            txtType       = view.findViewById(R.id.txtType);
            txtDevice     = view.findViewById(R.id.txtDevice);
            txtStatus     = view.findViewById(R.id.txtStatus);
            txtTable      = view.findViewById(R.id.txtTable);
            txtTotalPrice = view.findViewById(R.id.txtTotalPrice);
            txtZTicket    = view.findViewById(R.id.txtZTicket);
        }

        public void update(JSONObject order){

            String number = order.isNull("idLocal") ? "Indéfinie" : order.optString("idLocal");
            // order_time is in seconds and the formatter takes milliseconds, hence the
            // multiplication by 1000.
            String time   = dateFormatter.print(order.optLong("order_time") * 1000);
            String type   = OrderType.get(order).name;
            // replaceFirst reads PREFIX as a regular expression and removes its first match,
            // leaving the device part of the guid.
            String device = order.optString("guid").replaceFirst(PREFIX, "");
            String status = OrderStatus.get(order).name;
            int table     = order.optInt("table", -1);
            String totalPrice = Price.formatWithSymbol2(Price.get(order, "total_price"));

            txtNumber.setText(number);
            txtTime.setText(time);
            txtType.setText(type);
            txtDevice.setText(device);
            txtStatus.setText(status);
            // A missing table reads as -1 and is shown as BAR.
            txtTable.setText(table == -1 ? "BAR" : Integer.toString(table));
            txtTotalPrice.setText(totalPrice);
            if(order.optInt("z_ticket") != 0)
                txtZTicket.setText(order.optString("z_ticket"));
            else
                txtZTicket.setText("");

            int zTicket = order.optInt("z_ticket", -1);

            // Rows with a positive z ticket get a coloured background in getView, so their text
            // turns white. The other rows are reset to black because holders are reused across
            // rows.
            if(zTicket > 0){
                txtNumber.setTextColor(Color.WHITE);
                txtTime.setTextColor(Color.WHITE);
                txtType.setTextColor(Color.WHITE);
                txtDevice.setTextColor(Color.WHITE);
                txtStatus.setTextColor(Color.WHITE);
                txtTable.setTextColor(Color.WHITE);
                txtTotalPrice.setTextColor(Color.WHITE);
            }else{
                txtNumber.setTextColor(Color.BLACK);
                txtTime.setTextColor(Color.BLACK);
                txtType.setTextColor(Color.BLACK);
                txtDevice.setTextColor(Color.BLACK);
                txtStatus.setTextColor(Color.BLACK);
                txtTable.setTextColor(Color.BLACK);
                txtTotalPrice.setTextColor(Color.BLACK);
            }

        }

    }

    @SystemService
    protected LayoutInflater inflater;

    private List<JSONObject> orders;
    private boolean showTable;

    /**
     * The context must be the Application instance, since it is cast to read the preferences.
     */
    public AdapterPrint(Context context){
        Application app = (Application)context;
        PREFIX = app.prefs.appId().get() + "_";
        showTable = app.prefs.tablesManager().get();
    }

    public void setContent(List<JSONObject> orders){
        // Clearing first makes colour indexes restart at 0 for the new orders.
        zTickets.clear();
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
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
        if(rowView == null){
            rowView = inflater.inflate(R.layout.adapter_print, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(R.id.holder, holder);

            // Table visibility is set only when a row is first inflated, and showTable is fixed at
            // construction.
            if(showTable)
                holder.txtTable.setVisibility(View.VISIBLE);
        }
        else
            holder = (ViewHolder) rowView.getTag(R.id.holder);

        JSONObject data = getItem(position);
        
        holder.update(data);

        int zTicket = data.optInt("z_ticket");
        Log.msg("zTicket is:", zTicket);

        // With an empty map, the first row drawn with z ticket 42 gets index 0 and a later z
        // ticket 57 gets index 1. The eighth distinct ticket gets index 7, which wraps to the
        // first of the seven colours.
        if (zTicket != 0) {

            // each distinct z ticket gets its own colour, cycling through the palette
            int index = zTickets.get(zTicket, -1);

            Log.msg("index?:", index);
            if (index == -1) {
                index = zTickets.size();
                zTickets.append(zTicket, index);
                Log.msg("index is now:", index);
            }

            rowView.setBackgroundColor(colors[index % colors.length]);
            Log.msg("color is:", colors[index % colors.length]);
        } else
            rowView.setBackgroundColor(Color.WHITE);

        // Lets listeners fetch the bound order from the row with getTag(R.id.data).
        rowView.setTag(R.id.data, data);

        return rowView;
    }

}
