/*
 * Handles the basket's send-order button. It rejects empty or negative totals, optionally checks
 * stocks, then serializes the order and sends it to the local webservice with a follow-up callback
 * taken from the fragment. New orders (id -1) go through newOrder. Existing orders go through
 * updateOrder, with the callback chosen from updateActions and from whether kitchen tickets are
 * due. The fragment's forceStock flag links a confirmed stock warning to the re-run of this
 * listener.
 */
package com.fenrelia.digicaisse;

import android.view.View;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONObject;

class FragmentBasketSendOrderClickListener implements View.OnClickListener {
    final FragmentBasket fragment;

    FragmentBasketSendOrderClickListener(FragmentBasket fragment) {
        this.fragment = fragment;
    }

    public void onClick(final View v) {
        // Only a positive total is sent; a zero total shows the empty-basket message, and a
        // negative total asks the user to remove promotions.
        if (this.fragment.order.totalPrice > 0) {
            JSONObject orderJSON;
            NetworkHelper.Callback tmpCallback;
            if (Application.MODULE_STOCKS) {
                String msg;
                // forceStock is set by the stock popup's Continuer action and reset here, so the
                // next click runs the stock check again.
                if (this.fragment.forceStock) {
                    this.fragment.forceStock = false;
                } else {
                    msg = this.fragment.checkStocks();
                    if (msg != null) {
                        Popup.dialog("Stocks", msg, "Continuer", "Annuler", new Runnable() {
                            public void run() {
                                FragmentBasketSendOrderClickListener.this.fragment.forceStock = true;
                                // Re-enters through fragment.sendOrder with a null view, which
                                // onClick never reads.
                                FragmentBasketSendOrderClickListener.this.fragment.sendOrder.onClick(null);
                            }
                        });
                        // Unless the user confirms in the popup, nothing is sent.
                        return;
                    }
                }
            }
            try {
                orderJSON = this.fragment.convertToJSON();
                if (this.fragment.order.id == -1) {
                    // closeTab is the default after creation. The checks below override it in
                    // order: delivery orders print all tickets; otherwise kitchen tickets print
                    // when printers are counted and the order has cook items; otherwise a
                    // headerless customer ticket prints if the preference is on.
                    tmpCallback = this.fragment.closeTab;
                    if (this.fragment.order.type == OrderType.COMMANDE_A_LIVRER) {
                        tmpCallback = this.fragment.printAllTickets;
                    } else if (PrinterHelper.numKitchenTickets > 0 && this.fragment.order.hasCookItems()) {
                        tmpCallback = this.fragment.printKitchenTicket;
                    } else if (this.fragment.app.prefs.printCustomerTicketWhenPendingOrder().get().booleanValue()) {
                        tmpCallback = this.fragment.printCustomerTicketNoHeader;
                    }
                    // The progress dialog is shown only when the local webservice preference is
                    // false; callbacks dismiss it under the same condition.
                    if (!this.fragment.app.prefs.useLocalWebservice().get().booleanValue()) {
                        this.fragment.progressDialog.show();
                    }
                    WebserviceLocal.newOrder(this.fragment.app, orderJSON, tmpCallback);
                } else if (PrinterHelper.numKitchenTickets > 0 && this.fragment.order.hasCookItems()) {
                    if (!this.fragment.app.prefs.useLocalWebservice().get().booleanValue()) {
                        this.fragment.progressDialog.show();
                    }
                    // An updateActions of 0 prints kitchen tickets, 1 prints the customer ticket
                    // and 2 only unloads and hides; any other value sends nothing.
                    if (this.fragment.updateActions == 0) {
                        WebserviceLocal.updateOrder(this.fragment.app, orderJSON, this.fragment.printKitchenTicket);
                    } else if (this.fragment.updateActions == 1) {
                        WebserviceLocal.updateOrder(this.fragment.app, orderJSON, this.fragment.printCustomerTicket);
                    } else if (this.fragment.updateActions == 2) {
                        WebserviceLocal.updateOrder(this.fragment.app, orderJSON, this.fragment.unloadAndHide);
                    }
                } else {
                    if (!this.fragment.app.prefs.useLocalWebservice().get().booleanValue()) {
                        this.fragment.progressDialog.show();
                    }
                    // Without kitchen tickets, values 0 and 2 both just unload and hide.
                    if (this.fragment.updateActions == 0) {
                        WebserviceLocal.updateOrder(this.fragment.app, orderJSON, this.fragment.unloadAndHide);
                    } else if (this.fragment.updateActions == 1) {
                        WebserviceLocal.updateOrder(this.fragment.app, orderJSON, this.fragment.printCustomerTicket);
                    } else if (this.fragment.updateActions == 2) {
                        WebserviceLocal.updateOrder(this.fragment.app, orderJSON, this.fragment.unloadAndHide);
                    }
                }
            } catch (Exception e) {
                // An exception while serializing or sending dismisses the dialog and shows a
                // send-failure popup.
                this.fragment.progressDialog.dismiss();
                Popup.dialog("Panier", "La commande n'a pas pu être envoyée.");
            }
        } else if (this.fragment.order.totalPrice == 0) {
            Popup.dialog("Panier", "Le panier est vide.");
        } else {
            Popup.dialog("Panier", "Le price ne peut être inférieur à 0. Veuillez enlever des promotions.");
        }
    }
}
