/*
 * Handles a successful response to sending an order's tickets. It picks the local order id and
 * prints kitchen tickets when they are configured and the order has cook items. It prints a
 * customer ticket when bar tickets are configured. It then finishes through closeTab for an order
 * with id -1, or through unloadAndHide otherwise.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONObject;

class FragmentBasketOrderTicketsCallback extends NetworkHelper.Callback {
    final FragmentBasket basket;

    FragmentBasketOrderTicketsCallback(FragmentBasket basket) {
        this.basket = basket;
    }

    public boolean onSuccess(JSONObject content) {
        int idLocal;
        // An order id of -1 takes idLocal from the response, which is -1 when the key is absent;
        // any other id uses the order's stored idLocal.
        if (this.basket.order.id == -1) {
            idLocal = content.optInt("idLocal", -1);
        } else {
            idLocal = this.basket.order.idLocal;
        }
        if (PrinterHelper.numKitchenTickets > 0 && this.basket.order.hasCookItems()) {
            // Removes the appId prefix and its underscore from the device name, so appId X and
            // device name X_front give front.
            final String deviceName = this.basket.app.prefs.deviceName().get().replace(this.basket.app.prefs.appId().get() + "_", "");
            if (Application.LE_SPECIALE) {
                // The order reference is captured now, so the print delayed by one second uses
                // this order even if basket.order is reassigned before it runs.
                final Order tmp = this.basket.order;
                this.basket.handler.postDelayed(new Runnable() {
                    public void run() {
                        PrinterHelper.printKitchenTickets(idLocal, tmp, deviceName);
                    }
                }, 1000);
            } else {
                PrinterHelper.printKitchenTickets(idLocal, this.basket.order, deviceName);
            }
        }
        if (PrinterHelper.numBarTickets > 0) {
            PrinterHelper.printCustomerTicket(idLocal, this.basket.order, -1);
        }
        if (this.basket.order.id == -1) {
            this.basket.closeTab.onSuccess(null);
        } else {
            this.basket.unloadAndHide.onSuccess(null);
        }
        return true;
    }
}
