package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONObject;

/**
 * Runs after the cancel request succeeds. It stores the reason on the order, then pushes the whole
 * order through updateOrder.
 */
class FragmentBasket$21 extends NetworkHelper.Callback {
    final FragmentBasket fragment;
    final String cancelReason;

    class CancelCallback extends NetworkHelper.Callback {
        CancelCallback() {
        }

        public boolean onSuccess(JSONObject data) {
            Bus.post(new MrepEvents.StatusChanged(FragmentBasket$21.this.fragment.order, OrderStatus.COMMANDE_ANNULEE));
            // Layout type 1 closes the tab. Other layouts hide the basket, dismissing progress
            // only when the local webservice is off.
            if (FragmentBasket$21.this.fragment.layoutType == 1) {
                FragmentBasket$21.this.fragment.closeTab.onSuccess(null);
            } else {
                FragmentBasket$21.this.fragment.handler.post(new Runnable() {
                    public void run() {
                        if (!FragmentBasket$21.this.fragment.app.prefs.useLocalWebservice().get().booleanValue()) {
                            FragmentBasket$21.this.fragment.progressDialog.dismiss();
                        }
                        // 4 is View.INVISIBLE, so the view keeps its layout space.
                        FragmentBasket$21.this.fragment.getView().setVisibility(4);
                    }
                });
            }
            return true;
        }
    }

    FragmentBasket$21(FragmentBasket fragment, String str) {
        this.fragment = fragment;
        this.cancelReason = str;
    }

    public boolean onSuccess(JSONObject data) {
        this.fragment.order.cancelReason = this.cancelReason;
        WebserviceLocal.updateOrder(this.fragment.app, this.fragment.order.toJSON(), new CancelCallback());
        return true;
    }
}
