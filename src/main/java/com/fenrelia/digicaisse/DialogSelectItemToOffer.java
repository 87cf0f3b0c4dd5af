package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import com.fenrelia.digicaisse.adapters.AdapterBasket;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemFidelityDiscount;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * The client has earned a free item: one unit of the basket line picked here is offered. The
 * fidelity discount is added to the basket, whose AddItem handler then goes on with the payment.
 */
@EFragment(R.layout.dialog_select_item_to_offer)
public class DialogSelectItemToOffer extends BaseDialogFragment {

    @FragmentArg protected Order order;

    @ViewById protected ListView listItems;

    @Bean protected AdapterBasket adapterBasket;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Article offert");
        return dialog;
    }

    @AfterViews
    protected void init() {
        adapterBasket.hideDeleteButton();
        adapterBasket.setContent(order);
        listItems.setAdapter(adapterBasket);
    }

    /**
     * Separators and discounts cannot be offered.
     */
    @ItemClick(R.id.listItems)
    protected void offer(BaseItem item) {
        if (item instanceof ItemSimple) {
            Bus.post(new MrepEvents.AddItem(new ItemFidelityDiscount(item.price, item.name)));
            dismiss();
        }
    }
}
