/*
 * Shows the order passed as an argument as a read-only ticket dialog: the title names its table
 * unless that is -1, the basket adapter lists its lines with the delete button hidden, and the
 * total is shown formatted with its symbol.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelia.digicaisse.adapters.AdapterBasket;
import com.fenrelia.digicaisse.basket.Order;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * Read-only ticket of the current order: its lines and its total.
 */
@EFragment(R.layout.fragment_ticket)
public class FragmentTicket extends BaseDialogFragment {

    /**
     * Must be set before the dialog is created, since both onCreateDialog and init read it.
     */
    @FragmentArg protected Order order;

    @ViewById protected ListView listItems;
    @ViewById protected TextView txtTotal;

    @Bean protected AdapterBasket adapterBasket;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A table of -1 means no table, so the title is just "Ticket"; table 5 gives "Ticket -
        // Table 5".
        dialog.setTitle(order.table == -1 ? "Ticket" : "Ticket - Table " + order.table);
        return dialog;
    }

    @AfterViews
    protected void init() {
        adapterBasket.hideDeleteButton();
        adapterBasket.setContent(order);
        listItems.setAdapter(adapterBasket);
        txtTotal.setText(Price.formatWithSymbol2(order.totalPrice));
    }
}
