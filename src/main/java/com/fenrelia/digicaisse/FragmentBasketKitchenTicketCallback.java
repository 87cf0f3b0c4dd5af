/*
 * Handles the reply to saving a basket order that needs kitchen tickets. It picks the local id and
 * prints the kitchen tickets, delayed by one second under LE_SPECIALE. It then optionally prints a
 * headerless customer ticket. Finally it closes the tab for a new order, or unloads and hides the
 * basket for an existing one.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONObject;

class FragmentBasketKitchenTicketCallback extends NetworkHelper.Callback {
    final FragmentBasket fragment;

    FragmentBasketKitchenTicketCallback(FragmentBasket fragment) {
        this.fragment = fragment;
    }

    public boolean onSuccess(final JSONObject data) {
        // A new order (id -1) takes idLocal from the response, defaulting to -1; an existing order
        // keeps its own idLocal.
        final int idLocal = this.fragment.order.id == -1 ? data.optInt("idLocal", -1) : this.fragment.order.idLocal;
        String deviceName = this.fragment.app.prefs.deviceName().get().replace(this.fragment.app.prefs.appId().get() + "_", "");
        if (Application.LE_SPECIALE) {
            // tmp and str hold the current order and name for the delayed print, which runs after
            // this method returns.
            final Order tmp = this.fragment.order;
            final String str = deviceName;
            this.fragment.handler.postDelayed(new Runnable() {
                public void run() {
                    PrinterHelper.printKitchenTickets(idLocal, tmp, str);
                }
            }, 1000);
        } else {
            PrinterHelper.printKitchenTickets(idLocal, this.fragment.order, deviceName);
        }
        if (this.fragment.app.prefs.printCustomerTicketWhenPendingOrder().get().booleanValue()) {
            // The last argument is true only for an existing order, i.e. when id is not -1.
            PrinterHelper.printCustomerTicketNoHeader(idLocal, this.fragment.order, this.fragment.order.id != -1);
        }
        if (this.fragment.order.id == -1) {
            this.fragment.closeTab.onSuccess(null);
        } else {
            this.fragment.unloadAndHide.onSuccess(null);
        }
        return true;
    }
}
