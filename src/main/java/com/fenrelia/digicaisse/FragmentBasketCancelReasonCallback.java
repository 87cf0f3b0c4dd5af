/*
 * Records a cancellation reason on the basket's order once a preceding request succeeds, then
 * saves the order through the local webservice. The outer onSuccess writes the reason and calls
 * updateOrder with the inner CancelCallback. That callback posts the cancelled status on the bus.
 * It then either closes the tab or, through the fragment's handler, dismisses the progress dialog
 * and hides the fragment view, depending on layoutType.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONObject;

class FragmentBasketCancelReasonCallback extends NetworkHelper.Callback {
    final FragmentBasket fragment;
    final String cancelReason;

    class CancelCallback extends NetworkHelper.Callback {
        CancelCallback() {
        }

        public boolean onSuccess(JSONObject data) {
            Bus.post(new MrepEvents.StatusChanged(FragmentBasketCancelReasonCallback.this.fragment.order, OrderStatus.COMMANDE_ANNULEE));
            // A layoutType of 1 reuses the fragment's closeTab callback; any other value hides the
            // view instead.
            if (FragmentBasketCancelReasonCallback.this.fragment.layoutType == 1) {
                FragmentBasketCancelReasonCallback.this.fragment.closeTab.onSuccess(null);
            } else {
                FragmentBasketCancelReasonCallback.this.fragment.handler.post(new Runnable() {
                    public void run() {
                        // The dialog is dismissed only when the local webservice preference is
                        // false, the same condition under which the send-order flow shows it.
                        if (!FragmentBasketCancelReasonCallback.this.fragment.app.prefs.useLocalWebservice().get().booleanValue()) {
                            FragmentBasketCancelReasonCallback.this.fragment.progressDialog.dismiss();
                        }
                        // 4 is View.INVISIBLE, so the hidden view still takes up its layout space.
                        FragmentBasketCancelReasonCallback.this.fragment.getView().setVisibility(4);
                    }
                });
            }
            return true;
        }
    }

    FragmentBasketCancelReasonCallback(FragmentBasket fragment, String str) {
        this.fragment = fragment;
        this.cancelReason = str;
    }

    public boolean onSuccess(JSONObject data) {
        // The reason must be set before toJSON so that the saved order carries it.
        this.fragment.order.cancelReason = this.cancelReason;
        WebserviceLocal.updateOrder(this.fragment.app, this.fragment.order.toJSON(), new CancelCallback());
        return true;
    }
}
