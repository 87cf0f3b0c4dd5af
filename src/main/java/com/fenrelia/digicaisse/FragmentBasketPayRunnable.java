/*
 * Starts a single-payment checkout, using the same stock gate with the one-shot forceStock bypass.
 * In free-article mode it clears fastCashType and opens the item-to-offer dialog, and no payin is
 * shown. Otherwise it shows the total on the customer display and opens the payin dialog with
 * singlePayment true.
 */
package com.fenrelia.digicaisse;

class FragmentBasketPayRunnable implements Runnable {
    final FragmentBasket basket;

    FragmentBasketPayRunnable(FragmentBasket basket) {
        this.basket = basket;
    }

    public void run() {
        if (Application.MODULE_STOCKS) {
            // The bypass is consumed here, so only the run that follows a Continuer click skips
            // the stock check.
            if (this.basket.forceStock) {
                this.basket.forceStock = false;
            } else {
                String missingStocks = this.basket.checkStocks();
                if (missingStocks != null) {
                    Popup.dialog("Stocks", missingStocks, "Continuer", "Annuler", new Runnable() {
                        public void run() {
                            FragmentBasketPayRunnable.this.basket.forceStock = true;
                            // Re-enters through basket.onSinglePayin with forceStock set.
                            FragmentBasketPayRunnable.this.basket.onSinglePayin.run();
                        }
                    });
                    return;
                }
            }
        }
        // Free-article mode diverts to choosing an item to offer, and fastCashType is reset to
        // null before that dialog opens.
        if (this.basket.freeArticle) {
            this.basket.fastCashType = null;
            Fragments.dialog(DialogSelectItemToOffer_.builder().order(this.basket.order).build(), "ItemToOffer");
            return;
        }
        this.basket.app.vfd.alignLeftRight("Total a payer:", Price.format(this.basket.order.totalPrice));
        Fragments.dialog(DialogPayin_.builder().order(this.basket.order).singlePayment(true).callback(this.basket.onPayValidated).build(), "payin");
    }
}
