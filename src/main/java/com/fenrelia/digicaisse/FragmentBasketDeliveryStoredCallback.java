/*
 * Runs after a delivery order has been stored. It prints the customer ticket, optionally prints
 * the kitchen tickets, then asks the local webservice to move the order to the in-delivery status.
 * The status request carries the idOrder from the response and the event's when value as
 * order_ready_offset. Its StatusCallback then posts NewOrderEnLivraison, closes the tab and posts
 * StatusChanged for the fragment's order.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

class FragmentBasketDeliveryStoredCallback extends NetworkHelper.Callback {
    final FragmentBasket fragment;
    final Events.DeliveryConfirmed event;

    class StatusCallback extends NetworkHelper.Callback {
        StatusCallback() {
        }

        public boolean onSuccess(JSONObject data) {
            Bus.post(new Events.NewOrderEnLivraison());
            FragmentBasketDeliveryStoredCallback.this.fragment.closeTab.onSuccess(null);
            Bus.post(new MrepEvents.StatusChanged(FragmentBasketDeliveryStoredCallback.this.fragment.order, OrderStatus.COMMANDE_EN_LIVRAISON));
            return true;
        }
    }

    FragmentBasketDeliveryStoredCallback(FragmentBasket fragment, Events.DeliveryConfirmed event) {
        this.fragment = fragment;
        this.event = event;
    }

    public boolean onSuccess(final JSONObject data) {
        // When the response has no idLocal, -1 is passed; the number of bar tickets comes from
        // preferences.
        PrinterHelper.printCustomerTicketNoDrawer(data.optInt("idLocal", -1), this.fragment.order, this.fragment.app.prefs.numBarTickets().get().intValue(), -1);
        if (this.fragment.app.prefs.printKitchenTicketAlsoInDelivery().get().booleanValue()) {
            // Removes every occurrence of appId followed by an underscore, e.g. appId "42" and
            // device "42_comptoir" give "comptoir".
            final String deviceName = this.fragment.app.prefs.deviceName().get().replace(this.fragment.app.prefs.appId().get() + "_", "");
            if (Application.LE_SPECIALE) {
                // tmp holds the order as it is now, so the delayed print uses this order even if
                // fragment.order is replaced during the wait.
                final Order tmp = this.fragment.order;
                // With LE_SPECIALE set, kitchen tickets print 1000 ms after the customer ticket
                // instead of immediately.
                this.fragment.handler.postDelayed(new Runnable() {
                    public void run() {
                        PrinterHelper.printKitchenTickets(data.optInt("idLocal", -1), tmp, deviceName);
                    }
                }, 1000);
            } else {
                PrinterHelper.printKitchenTickets(data.optInt("idLocal", -1), this.fragment.order, deviceName);
            }
        }
        OrderStatus status = OrderStatus.COMMANDE_EN_LIVRAISON;
        JSONObject json = new JSONObject();
        try {
            json.put("idApp", this.fragment.app.prefs.appId().get());
            // When the response has no idOrder, -1 is sent as the order id.
            json.put("idOrder", data.optInt("idOrder", -1));
            json.put("status", status.code);
            json.put("order_ready_offset", this.event.when);
        } catch (JSONException e) {
        }
        // The status change is sent right after the print calls are issued, so under LE_SPECIALE
        // the kitchen print may still be pending.
        WebserviceLocal.changeStatus(this.fragment.app, json, new StatusCallback());
        return true;
    }
}
