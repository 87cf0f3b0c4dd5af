/*
 * Handles the validate-delivery button for a positive total. When the
 * displayDeliveryOrdersServices preference is off, it optionally runs the stock check, then opens
 * the delivery confirmation dialog. When the preference is on, it clicks the fast card button
 * instead. Zero and negative totals get the same messages as sending an order.
 */
package com.fenrelia.digicaisse;

import android.view.View;

class FragmentBasketValidateDeliveryClickListener implements View.OnClickListener {
    final FragmentBasket fragment;

    FragmentBasketValidateDeliveryClickListener(FragmentBasket fragment) {
        this.fragment = fragment;
    }

    public void onClick(final View v) {
        if (this.fragment.order.totalPrice > 0) {
            // When the preference is true, the stock check and the dialog are skipped and
            // btnFastCB is clicked.
            if (!this.fragment.app.prefs.displayDeliveryOrdersServices().get().booleanValue()) {
                String msg;
                if (Application.MODULE_STOCKS) {
                    if (this.fragment.forceStock) {
                        this.fragment.forceStock = false;
                    } else {
                        msg = this.fragment.checkStocks();
                        if (msg != null) {
                            Popup.dialog("Stocks", msg, "Continuer", "Annuler", new Runnable() {
                                public void run() {
                                    FragmentBasketValidateDeliveryClickListener.this.fragment.forceStock = true;
                                    // Re-enters through fragment.validateDelivery with the same
                                    // view; forceStock makes that pass skip the check once.
                                    FragmentBasketValidateDeliveryClickListener.this.fragment.validateDelivery.onClick(v);
                                }
                            });
                            return;
                        }
                    }
                }
                // The dialog is shown under the tag ConfirmDelivery and receives the fragment's
                // current order.
                Fragments.dialog(DialogDelivery_.builder().order(this.fragment.order).build(), "ConfirmDelivery");
                return;
            }
            this.fragment.btnFastCB.performClick();
        } else if (this.fragment.order.totalPrice == 0) {
            Popup.dialog("Panier", "Le panier est vide.");
        } else {
            Popup.dialog("Panier", "Le price ne peut être inférieur à 0. Veuillez enlever des promotions.");
        }
    }
}
