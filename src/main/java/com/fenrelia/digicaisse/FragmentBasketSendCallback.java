/*
 * Handles a successful send of an order that already has an id. A fully paid order is set to
 * COMMANDE_TERMINEE, and FragmentBasketSendStatusCallback then hides the view. An unpaid order is
 * only announced as updated, and this class hides the view itself. Both paths may refetch data
 * when the tablettoServer and useLocalWebservice preferences are both on.
 */
package com.fenrelia.digicaisse;

import android.view.View;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

class FragmentBasketSendCallback extends NetworkHelper.Callback {
    final FragmentBasket basket;

    FragmentBasketSendCallback(FragmentBasket basket) {
        this.basket = basket;
    }

    @Override
    public boolean onSuccess(JSONObject response) {
        boolean isOrderPayed = false; // Pas encore payé.
        // Paid means the six payment fields add up exactly to totalPrice. For example, cb 20 and
        // tr 5 against a total of 25 counts as paid.
        if ((basket.order.cash + basket.order.cb + basket.order.tr + basket.order.avoir + basket.order.check + basket.order.credit) == basket.order.totalPrice) {
            isOrderPayed = true;
        }

        if (isOrderPayed) {
            try {
                JSONObject data;
                data = new JSONObject();
                data.put("idApp", basket.app.prefs.appId().get());
                // Unlike the save path, this uses basket.order.id as it is and never looks in the
                // response for an id.
                data.put("idOrder", basket.order.id);
                data.put("status", OrderStatus.COMMANDE_TERMINEE.code);

                if (!basket.app.prefs.useLocalWebservice().get()) {
                    // Shown only without the local webservice; FragmentBasketSendStatusCallback
                    // hides it once the status change succeeds.
                    basket.progressDialog.show();
                }
                WebserviceLocal.changeStatus(basket.app, data, new FragmentBasketSendStatusCallback(this));
            } catch (JSONException ignored) {
            }
        } else {
            Bus.post(new MrepEvents.UpdateOrderAAA(basket.order));

            // View and dialog changes are posted to the basket's handler, so they run on that
            // handler's thread rather than in this callback.
            basket.handler.post(() -> {
                basket.getView().setVisibility(View.INVISIBLE);
                if (!basket.app.prefs.useLocalWebservice().get()) {
                    basket.progressDialog.hide();
                }
            });

            // A refetch happens only when both preferences are on. It runs right away and is not
            // posted, so it may start before the posted block has run.
            if (basket.app.prefs.tablettoServer().get() && basket.app.prefs.useLocalWebservice().get()) {
                basket.app.fetch();
            }
        }
        return true;
    }
}
