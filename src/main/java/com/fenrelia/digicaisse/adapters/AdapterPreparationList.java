package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.PreparationItem;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * The preparation list of one day: a name and a quantity per row. items is the list printed by
 * the fragment. The rows use the shopping list row layout, which is the same.
 */
@EBean
public class AdapterPreparationList extends BaseAdapter {

    @SystemService
    protected LayoutInflater inflater;

    public List<PreparationItem> items = new ArrayList<>();

    /**
     * Keeps the given list itself. A null list shows no items.
     */
    public void setContent(List<PreparationItem> items) {
        this.items = (items != null) ? items : new ArrayList<PreparationItem>();
        notifyDataSetChanged();
    }

    public void addItem(PreparationItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to the item; nothing changes if it is absent.
     */
    public void remove(PreparationItem item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PreparationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.adapter_shopping_list, parent, false);
        }

        PreparationItem item = getItem(position);

        ((TextView) rowView.findViewById(R.id.txtName)).setText(item.name);
        ((TextView) rowView.findViewById(R.id.txtQuantity)).setText(Integer.toString(item.quantity));

        return rowView;
    }
}
