package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.MrepEvents;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.State;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemFidelityDiscount;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * Connect the list of items to the listview. A list of items can have full content, or only be used
 * as a summary (no delete button and options hidden).
 */
@EBean
public class AdapterBasket extends BaseAdapter {

    @SystemService
    protected LayoutInflater inflater;

    private Order order;
    private boolean hideOptions, hideDeleteButton;

    public void setContent(Order order) {
        this.order = order;
        notifyDataSetChanged();
    }

    /**
     * Hides delete button.
     */
    public void hideDeleteButton() {
        hideDeleteButton = true;
    }

    @Override
    public int getCount() {
        return order == null ? 0 : order.items.size();
    }

    @Override
    public BaseItem getItem(int position) {
        return order.items.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    public void hideOptions() {
        this.hideOptions = true;
    }

    private class ViewHolder {
        private final TextView txtName, txtDetail, txtPrice;
        private final View btnRemove;

        public ViewHolder(View view) {
            txtName = (TextView) view.findViewById(R.id.txtName);
            txtDetail = (TextView) view.findViewById(R.id.txtDetail);
            txtPrice = (TextView) view.findViewById(R.id.txtPrice);
            btnRemove = view.findViewById(R.id.btnRemove);

            btnRemove.setOnClickListener(removeItem);
        }

        public void update(BaseItem item, int position) {
            final String desc, price;

            // description
            if (item.detail.isEmpty()) {
                desc = "Aucune option";
            } else {
                desc = item.detail;
            }

            // add a short line if the item is free
            String out_desc = desc;

            if (item instanceof ItemFidelityDiscount) {
                out_desc = "1 " + desc + " offert(e)";
            }

            // price
            // handle free items
            if (item instanceof ItemSimple) {
                final ItemSimple simple = (ItemSimple) item;

                price = (simple.price == 0) ? "" : Price.formatWithSymbol2(item.price * simple.quantity);

                // if quantity is more than 1, show a *
                final String qty = simple.quantity > 1 ? simple.quantity + "* " : "";
                txtName.setText(qty + item.name);
            } else {
                price = (item.price == 0) ? "" : Price.formatWithSymbol2(item.price);
                txtName.setText(item.name);
            }

            txtDetail.setText(out_desc);
            txtPrice.setText(price);

            // hide delete button if caller wants it or if we have no right to remove items
            if (hideDeleteButton || !State.currentUserCanRemoveItems) {
                if (btnRemove.getVisibility() == View.VISIBLE) {
                    btnRemove.setVisibility(View.GONE);
                    btnRemove.setTag(null);
                }
            } else {
                // show delete button
                if (btnRemove.getVisibility() == View.GONE) {
                    btnRemove.setVisibility(View.VISIBLE);
                }

                btnRemove.setTag(position);
            }
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_basket, parent, false);

            if (hideOptions) {
                view.findViewById(R.id.txtDetail).setVisibility(View.GONE);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dpToPx(inflater.getContext(), 40)));
            }

            Log.msg("State.currentUserCanRemoveItems", State.currentUserCanRemoveItems);

            holder = new ViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final BaseItem item = getItem(position);

        holder.update(item, position);

        return view;
    }

    /**
     * Unique handler to ask to remove a specific item
     */
    private final View.OnClickListener removeItem = (view) -> {
        final int position = (Integer) view.getTag();

        final BaseItem item = order.items.get(position);

        if (item instanceof ItemSimple && ((ItemSimple) item).quantity > 1) {
            // if the item is a simple item with quantity strictly higher than 1, decrease quantity
            // and update display
            final ItemSimple it = (ItemSimple) item;
            it.changeQuantity(-1);
            order.calculateTotal();

            notifyDataSetChanged();
        } else {
            // otherwise, remove item
            // view can do nothing and a parent has to implement this
            Bus.post(new MrepEvents.DeleteItem(position));
        }
    };
}
