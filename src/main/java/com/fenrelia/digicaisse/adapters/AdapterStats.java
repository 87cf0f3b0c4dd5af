/*
 * Shows statistics rows of name, quantity and total amount. It takes its list from setData and
 * binds each row through a holder kept as the row tag, so recycled rows skip the view lookups.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class AdapterStats extends BaseAdapter{

    /**
     * One row's figures: a label, a count, and a total that Price.formatWithSymbol2 turns into
     * text.
     */
    public static class Entry {
        public final String name;
        public final int    quantity;
        public final long   total;
        public Entry(String name, int quantity, long total){
            this.name         = name;
            this.quantity     = quantity;
            this.total        = total;
        }
    }

    private static class ViewHolder{
        private final TextView txtName;
        private final TextView txtQuantity;
        private final TextView txtCA;

        public ViewHolder(View view){
            txtName     = view.findViewById(R.id.txtName);
            txtQuantity = view.findViewById(R.id.txtQuantity);
            txtCA       = view.findViewById(R.id.txtCA);
        }

        /**
         * Quantity goes through Integer.toString because setText with a bare int would be taken as
         * a string resource id.
         */
        public void update(Entry entry){
            txtName.setText(entry.name);
            txtQuantity.setText(Integer.toString(entry.quantity));
            txtCA.setText(Price.formatWithSymbol2(entry.total));
        }
    }

    @SystemService
    protected LayoutInflater inflater;

    private List<Entry> entries;

    /**
     * The list is kept by reference, so later changes to it show only after another
     * notifyDataSetChanged; null makes the adapter empty.
     */
    public void setData(List<Entry> entries){
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries != null ? entries.size() : 0;
    }

    @Override
    public Entry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row builds its holder once, and recycled rows reuse the one stored in their tag.
        if(rowView == null){
            rowView = inflater.inflate(R.layout.adapter_stats, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        }
        else
            holder = (ViewHolder) rowView.getTag();

        Entry data = getItem(position);
        holder.update(data);

        return rowView;
    }

}
