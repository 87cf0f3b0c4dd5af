/*
 * Lets the user pick individual entries of an order and keeps a running total. setOrder loads the
 * order's simple items into adapterOrderContent and resets the total. Each row tap flips one
 * selection flag and adds or subtracts that item's price. The select button posts the total, and a
 * later CashedIn event on the Bus marks the selection as paid.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelia.digicaisse.adapters.AdapterOrderContent;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_select_items)
public class FragmentSelectItems extends Fragment {

    /**
     * Flips the flag at the index given by getStartPosition; a row whose background is orange is
     * left unchanged. Selecting an item priced 350 adds 350 to total, and tapping it again
     * subtracts it.
     */
    private final AdapterView.OnItemClickListener toggleItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            ItemSimple item = (ItemSimple) adapterOrderContent.getItem(position);
            int index = adapterOrderContent.getStartPosition(position);
            boolean isSelected = item.isSelected.get(index);
            // Requires each row's background to be a ColorDrawable, since the colour is read from
            // it.
            int color = ((ColorDrawable) view.getBackground()).getColor();
            // orange rows cannot be toggled
            if (color != AdapterOrderContent.orange) {
                if (isSelected) {
                    item.isSelected.set(index, false);
                    total = total - item.price;
                    view.setBackgroundColor(Color.WHITE);
                    numSelectedItems--;
                } else {
                    item.isSelected.set(index, true);
                    total = total + item.price;
                    view.setBackgroundColor(Colors.GRAY);
                    numSelectedItems++;
                }
                txtTotal.setText(Price.formatWithSymbol2(total));
            }
        }
    };
    @Bean
    protected AdapterOrderContent adapterOrderContent;
    @ViewById
    protected ListView listItems;
    @ViewById(R.id.txtTotalPrice)
    protected TextView txtTotal;
    private int numSelectedItems = 0;
    /**
     * Sum of the prices of the selected rows, reset to 0 after payin posts it.
     */
    private long total;
    /**
     * True while no item of the loaded order has numPaid above 0.
     */
    private boolean first;

    @AfterViews
    protected void init() {
        txtTotal.setText(Price.ZERO);
        listItems.setAdapter(adapterOrderContent);
        listItems.setOnItemClickListener(toggleItem);
        adapterOrderContent.displaySeparately();
        adapterOrderContent.displayDetail();
    }

    @Override
    public void onStart() {
        super.onStart();
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    @Click(R.id.btnSelectItems)
    protected void payin() {
        // Posts when something is selected, or, once part of the order has been paid, even with
        // nothing selected and a total of 0.
        if (numSelectedItems > 0 || !first) {
            Bus.post(new Events.ItemsSelected(total));
            total = 0;
            txtTotal.setText(Price.ZERO);
        }
    }

    public void onEvent(Events.CashedIn event) {
        // Only with an order loaded are the selected entries added to numPaid; total was already
        // reset in payin.
        if (adapterOrderContent.order != null) {
            adapterOrderContent.addSelectedToNumPaid();
            numSelectedItems = 0;
            first = false;
        }
    }

    /**
     * Every entry of order.items must be an ItemSimple, as each is cast; txtTotal is null-checked
     * because this can run before the views are injected.
     */
    public void setOrder(Order order) {
        total = 0;
        numSelectedItems = 0;
        if (txtTotal != null) {
            txtTotal.setText(Price.ZERO);
        }
        adapterOrderContent.setContent(order);
        adapterOrderContent.keepOnlyItemsSimple();
        first = true;
        for (BaseItem item : order.items) {
            ItemSimple is = (ItemSimple) item;
            if (is.numPaid > 0) {
                first = false;
                break;
            }
        }
    }
}
