package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONObject;

/**
 * Closes the current tab after a save. An order whose cash, cb, tr, avoir, check and credit do not
 * add up to the total is announced as waiting.
 */
class FragmentBasketCloseCallback extends NetworkHelper.Callback {
    final FragmentBasket basket;

    FragmentBasketCloseCallback(FragmentBasket basket) {
        this.basket = basket;
    }

    @Override
    public boolean onSuccess(JSONObject response) {
        basket.handler.post(() -> {
            boolean isOrderPayed = false;
            if ((basket.order.cash + basket.order.cb + basket.order.tr + basket.order.avoir + basket.order.check + basket.order.credit) == basket.order.totalPrice)
                isOrderPayed = true;

            if (!isOrderPayed) {
                Bus.post(new Events.NewOrderEnAttente());
            }

            // The dialog is touched only when the remote webservice is in use.
            if (!basket.app.prefs.useLocalWebservice().get()) {
                basket.progressDialog.dismiss();
            }
            Bus.post(new TabBar.Events.CloseCurrentTab());

            if (basket.app.prefs.tablettoServer().get() && basket.app.prefs.useLocalWebservice().get()) {
                basket.app.fetch();
            }
        });
        return true;
    }

}
