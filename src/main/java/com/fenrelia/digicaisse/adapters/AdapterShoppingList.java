package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.ShoppingItem;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * The shopping list of one day: a name and a quantity per row. items is the list printed by the
 * fragment.
 */
@EBean
public class AdapterShoppingList extends BaseAdapter {

    @SystemService
    protected LayoutInflater inflater;

    public List<ShoppingItem> items = new ArrayList<>();

    /**
     * Keeps the given list itself. A null list shows no items.
     */
    public void setContent(List<ShoppingItem> items) {
        this.items = (items != null) ? items : new ArrayList<ShoppingItem>();
        notifyDataSetChanged();
    }

    public void addItem(ShoppingItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to the item; nothing changes if it is absent.
     */
    public void remove(ShoppingItem item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ShoppingItem getItem(int position) {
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

        ShoppingItem item = getItem(position);

        ((TextView) rowView.findViewById(R.id.txtName)).setText(item.name);
        ((TextView) rowView.findViewById(R.id.txtQuantity)).setText(Integer.toString(item.quantity));

        return rowView;
    }
}
