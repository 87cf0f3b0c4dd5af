package com.fenrelia.digicaisse.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Colors;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * Read-only list of the lines of an order. Displayed separately, an item of quantity n takes n
 * rows, one per unit, so units can be selected and paid one by one: a paid unit is orange, a
 * selected one gray, the others white. Every row background is a plain colour.
 */
@EBean
public class AdapterOrderContent extends BaseAdapter {

    /**
     * Background of the units already paid. They cannot be selected.
     */
    public static int orange = Colors.ORANGE2;

    @SystemService
    protected LayoutInflater inflater;

    public Order order;

    /**
     * The lines shown, taken from the order. keepOnlyItemsSimple narrows this list, not the order.
     */
    private final List<BaseItem> items = new ArrayList<>();

    /**
     * One entry per row: the line it shows and, displayed separately, the unit of that line (its
     * index in isSelected). Grouped rows use unit 0.
     */
    private final List<BaseItem> rowItems = new ArrayList<>();
    private final List<Integer> rowUnits = new ArrayList<>();

    private boolean separately, detail;

    public void setContent(Order order) {
        this.order = order;

        items.clear();
        if (order != null) {
            items.addAll(order.items);
        }

        buildRows();
    }

    /**
     * Only items with a quantity can be paid unit by unit, so discounts and separators are left out.
     */
    public void keepOnlyItemsSimple() {
        for (Iterator<BaseItem> iterator = items.iterator(); iterator.hasNext(); ) {
            if (!(iterator.next() instanceof ItemSimple)) {
                iterator.remove();
            }
        }

        buildRows();
    }

    /**
     * One row per unit instead of one row per line.
     */
    public void displaySeparately() {
        separately = true;

        buildRows();
    }

    /**
     * Shows the options under the name.
     */
    public void displayDetail() {
        detail = true;

        notifyDataSetChanged();
    }

    /**
     * Index in item.isSelected of the unit shown by this row.
     */
    public int getStartPosition(int position) {
        return rowUnits.get(position);
    }

    /**
     * The selected units are counted in willBePaid and unselected, so they show as paid. FragmentBasket
     * moves willBePaid into numPaid once the whole payment is validated.
     */
    public void addSelectedToNumPaid() {
        for (BaseItem item : items) {
            if (item instanceof ItemSimple) {
                ItemSimple itemSimple = (ItemSimple) item;

                for (int i = 0; i < itemSimple.isSelected.size(); i++) {
                    if (itemSimple.isSelected.get(i)) {
                        itemSimple.isSelected.set(i, false);
                        if (itemSimple.numPaid + itemSimple.willBePaid < itemSimple.quantity) {
                            itemSimple.willBePaid++;
                        }
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    private void buildRows() {
        rowItems.clear();
        rowUnits.clear();

        for (BaseItem item : items) {
            if (separately && item instanceof ItemSimple) {
                int quantity = ((ItemSimple) item).quantity;
                for (int unit = 0; unit < quantity; unit++) {
                    rowItems.add(item);
                    rowUnits.add(unit);
                }
            } else {
                rowItems.add(item);
                rowUnits.add(0);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public BaseItem getItem(int position) {
        return rowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        private final TextView txtName, txtDetail, txtPrice;

        public ViewHolder(View view) {
            txtName = (TextView) view.findViewById(R.id.txtName);
            txtDetail = (TextView) view.findViewById(R.id.txtDetail);
            txtPrice = (TextView) view.findViewById(R.id.txtPrice);

            // The order content cannot be changed from here.
            view.findViewById(R.id.btnRemove).setVisibility(View.GONE);
        }

        public void update(BaseItem item) {
            final long price;

            if (item instanceof ItemSimple && !separately) {
                final ItemSimple simple = (ItemSimple) item;

                // if quantity is more than 1, show a *
                final String qty = simple.quantity > 1 ? simple.quantity + "* " : "";
                txtName.setText(qty + item.name);
                price = item.price * simple.quantity;
            } else {
                txtName.setText(item.name);
                price = item.price;
            }

            // free items show no price
            txtPrice.setText(price == 0 ? "" : Price.formatWithSymbol2(price));

            if (detail && item.detail != null && !item.detail.isEmpty()) {
                txtDetail.setText(item.detail);
                txtDetail.setVisibility(View.VISIBLE);
            } else {
                txtDetail.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_basket, parent, false);

            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final BaseItem item = getItem(position);

        holder.update(item);

        int color = Color.WHITE;
        if (separately && item instanceof ItemSimple) {
            final ItemSimple simple = (ItemSimple) item;
            final int unit = rowUnits.get(position);

            // The first units of a line are the paid ones, whichever rows were selected to pay
            // them.
            if (unit < simple.numPaid + simple.willBePaid) {
                color = orange;
            } else if (unit < simple.isSelected.size() && simple.isSelected.get(unit)) {
                color = Colors.GRAY;
            }
        }
        view.setBackgroundColor(color);

        return view;
    }
}
