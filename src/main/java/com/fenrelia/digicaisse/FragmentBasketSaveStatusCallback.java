/*
 * Runs after a saved, fully paid order has been set to COMMANDE_TERMINEE: it announces the new
 * status, then unloads and hides the basket.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONObject;

class FragmentBasketSaveStatusCallback extends NetworkHelper.Callback {
    final FragmentBasketSaveCallback callback;

    FragmentBasketSaveStatusCallback(FragmentBasketSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onSuccess(JSONObject response) {
        Bus.post(new MrepEvents.StatusChanged(callback.basket.order, OrderStatus.COMMANDE_TERMINEE));
        // Returns whatever unloadAndHide returns for the same response.
        return callback.basket.unloadAndHide.onSuccess(response);
    }
}
