/*
 * Completes a send for a paid order. It posts StatusChanged with COMMANDE_TERMINEE, hides the
 * basket view and the progress dialog on the basket's handler, and refetches data when both
 * related preferences are on.
 */
package com.fenrelia.digicaisse;

import android.view.View;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONObject;

class FragmentBasketSendStatusCallback extends NetworkHelper.Callback {
    final FragmentBasketSendCallback callback;

    FragmentBasketSendStatusCallback(FragmentBasketSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onSuccess(JSONObject response) {
        // Posted before the UI changes, so listeners learn of the new status before the view is
        // hidden.
        Bus.post(new MrepEvents.StatusChanged(callback.basket.order, OrderStatus.COMMANDE_TERMINEE));

        // The hide undoes the show done in FragmentBasketSendCallback under the same
        // useLocalWebservice condition.
        callback.basket.handler.post(() -> {
            callback.basket.getView().setVisibility(View.INVISIBLE);
            if (!callback.basket.app.prefs.useLocalWebservice().get()) {
                callback.basket.progressDialog.hide();
            }
        });

        // Called outside the posted block, so this refetch does not wait for the view to be
        // hidden.
        if (callback.basket.app.prefs.tablettoServer().get() && callback.basket.app.prefs.useLocalWebservice().get()) {
            callback.basket.app.fetch();
        }

        return true;
    }
}
