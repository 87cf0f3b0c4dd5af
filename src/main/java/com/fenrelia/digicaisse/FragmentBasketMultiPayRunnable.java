/*
 * Starts a multi-payment checkout for the basket's order. When the stock module is on, it first
 * checks stocks and may ask the user whether to continue anyway. It then shows the total on the
 * customer display and opens the payin dialog with singlePayment false and the basket's
 * onPayValidated callback.
 */
package com.fenrelia.digicaisse;

class FragmentBasketMultiPayRunnable implements Runnable {
    final FragmentBasket basket;

    FragmentBasketMultiPayRunnable(FragmentBasket basket) {
        this.basket = basket;
    }

    public void run() {
        if (Application.MODULE_STOCKS) {
            // forceStock is a one-shot bypass set by the popup's Continuer action, so it is
            // cleared here and the next payment checks stocks again.
            if (this.basket.forceStock) {
                this.basket.forceStock = false;
            } else {
                String missingStocks = this.basket.checkStocks();
                if (missingStocks != null) {
                    Popup.dialog("Stocks", missingStocks, "Continuer", "Annuler", new Runnable() {
                        public void run() {
                            FragmentBasketMultiPayRunnable.this.basket.forceStock = true;
                            // Re-enters through basket.onMultiplePayin with forceStock set, so the
                            // stock check is skipped for that one run.
                            FragmentBasketMultiPayRunnable.this.basket.onMultiplePayin.run();
                        }
                    });
                    // Nothing more happens here, and the payin dialog opens only if the popup's
                    // Continuer runnable runs.
                    return;
                }
            }
        }
        this.basket.app.vfd.alignLeftRight("Total a payer:", Price.format(this.basket.order.totalPrice));
        Fragments.dialog(DialogPayin_.builder().order(this.basket.order).singlePayment(false).callback(this.basket.onPayValidated).build(), "payin");
    }
}
