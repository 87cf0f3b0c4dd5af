package com.fenrelia.digicaisse;

import android.view.View;

import org.androidannotations.annotations.EFragment;

/**
 * Basket of the credits screen. It shows the order toggled in FragmentCredits (sticky SetOrder)
 * and hides on HideEvent, both as FragmentBasket does. FragmentCredits settles the credits
 * itself, so the basket's actions are hidden.
 */
@EFragment(R.layout.fragment_basket)
public class FragmentBasketCredit extends FragmentBasket {

    @Override
    public void setLayoutCurrentOrders() {
        super.setLayoutCurrentOrders();
        hideActions();
    }

    @Override
    public void setLayoutDeliveryOrders() {
        super.setLayoutDeliveryOrders();
        hideActions();
    }

    private void hideActions() {
        View[] actions = {btnSendOrder, btnSendOrderAndPayin, btnsEnAttenteEncaisser, btnEnAttenteAvance, llFastCashIn,
                llCancel, btnCancel, btnMaj, llSpecialButtons, llSpecialButtons2, llSpecialButtons3};
        for (View action : actions) {
            action.setVisibility(View.GONE);
        }
    }
}
