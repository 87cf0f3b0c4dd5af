/*
 * Handles a successful save of the basket order. It prints the customer ticket or opens the
 * drawer, prints any pending avoir and kitchen tickets, then checks whether the payments cover the
 * total. For a paid order it asks WebserviceLocal to mark it COMMANDE_TERMINEE;
 * FragmentBasketSaveStatusCallback or the basket's closeTab finishes the flow after that. An
 * unpaid order skips the status change and goes straight to closeTab or unloadAndHide.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

class FragmentBasketSaveCallback extends NetworkHelper.Callback {
    final FragmentBasket basket;

    FragmentBasketSaveCallback(FragmentBasket basket) {
        this.basket = basket;
    }

    @Override
    public boolean onSuccess(JSONObject response) {
        // An id of -1 means the order has no id yet. Its local id then comes from the response's
        // idLocal, with -1 as the fallback.
        if (basket.order.id == -1) {
            // A customer ticket is printed only when bar tickets are configured. The drawer opens
            // in its place only when no bar ticket is printed.
            if (PrinterHelper.numBarTickets > 0) {
                PrinterHelper.printCustomerTicket(response.optInt("idLocal", -1), basket.order, basket.giveBack);
            } else if (basket.app.prefs.hasCashDrawer().get()) {
                PrinterHelper.openCashDrawer();
            }
        } else if (basket.app.prefs.hasCashDrawer().get()) {
            PrinterHelper.openCashDrawer();
        }
        // Cleared after printing so the next save does not reuse this change amount.
        basket.giveBack = -1;

        // Reset to 0 once printed, so a later save does not print the same avoir again.
        if (basket.avoirToPrint > 0) {
            PrinterHelper.printAvoir(basket.avoirToPrint);
            basket.avoirToPrint = 0;
        }
        if (basket.order.id == -1 && PrinterHelper.numKitchenTickets > 0 && basket.order.hasCookItems()) {
            // String.replace removes every occurrence of appId plus underscore. For example, with
            // appId 12 and device name 12_front, the result is front.
            String deviceName = basket.app.prefs.deviceName().get().replace(basket.app.prefs.appId().get() + "_", "");
            if (Application.LE_SPECIALE) {
                final Order tmp = basket.order;
                // tmp keeps this order, so the print that runs 1000 ms later still uses it if
                // basket.order has been replaced by then.
                basket.handler.postDelayed(() -> {
                    PrinterHelper.printKitchenTickets(response.optInt("idLocal", -1), tmp, deviceName);
                }, 1000);
            } else {
                PrinterHelper.printKitchenTickets(response.optInt("idLocal", -1), basket.order, deviceName);
            }
        }
        boolean isOrderPayed = false;
        // The order counts as paid only when the six payment fields add up exactly to totalPrice.
        // For example, cash 10 and cb 5.5 with the others at 0 match a total of 15.5.
        if ((basket.order.cash + basket.order.cb + basket.order.tr + basket.order.avoir + basket.order.check + basket.order.credit) == basket.order.totalPrice) {
            isOrderPayed = true;
        }

        if (isOrderPayed) {
            try {
                JSONObject data;
                int idOrder;

                // An order with id -1 has no id of its own, so the status change uses the idOrder
                // the server returned, or -1 if that key is missing.
                if (basket.order.id == -1) {
                    idOrder = response.optInt("idOrder", -1);
                } else {
                    idOrder = basket.order.id;
                }

                data = new JSONObject();
                data.put("idApp", basket.app.prefs.appId().get());
                data.put("idOrder", idOrder);
                data.put("status", OrderStatus.COMMANDE_TERMINEE.code);

                // For an order with id -1, closeTab runs directly after the status change. For any
                // other order, FragmentBasketSaveStatusCallback first posts StatusChanged and then
                // runs unloadAndHide.
                if (basket.order.id == -1)
                    WebserviceLocal.changeStatus(basket.app, data, basket.closeTab);
                else
                    WebserviceLocal.changeStatus(basket.app, data, new FragmentBasketSaveStatusCallback(this));
            } catch (JSONException ignored) {
            }
        } else {
            // Unpaid orders are not marked finished. An order with id -1 closes its tab with a
            // null response; any other order is announced as updated and then unloaded.
            if (basket.order.id == -1) {
                basket.closeTab.onSuccess(null);
            } else {
                Bus.post(new MrepEvents.UpdateOrderAAA(basket.order));
                basket.unloadAndHide.onSuccess(null);
            }
        }
        // Returns true on every path, including when building the JSON fails and no status change
        // is sent.
        return true;
    }
}
