/*
 * Finishes an update of the basket order on the basket's handler. It dismisses the progress
 * dialog, empties the adapter and hides the view. When the send button reads Mettre à jour, it
 * also writes the new order into the cached DataRefreshed orders and pops the fragment. It then
 * clears basket.order; the refetch runs right away, outside the handler.
 */
package com.fenrelia.digicaisse;

import android.view.View;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

class FragmentBasketUpdateCallback extends NetworkHelper.Callback {
    final FragmentBasket basket;

    FragmentBasketUpdateCallback(FragmentBasket basket) {
        this.basket = basket;
    }

    @Override
    public boolean onSuccess(JSONObject response) {
        // Everything touching views or basket.order runs inside this posted block, so basket.order
        // stays set until the block runs.
        basket.handler.post(() -> {
            if (!basket.app.prefs.useLocalWebservice().get())
                basket.progressDialog.dismiss();
            basket.adapterBasket.setContent(null);
            basket.getView().setVisibility(View.INVISIBLE);

            // The cached copy is patched and the fragment popped only when the button shows this
            // exact text.
            if (basket.btnSendOrder.getText().equals("Mettre à jour")) {
                // The sticky event's orders object is changed in place, so later readers of that
                // event see the new order, total_price and table without a refetch.
                Events.DataRefreshed event = Bus.getSticky(Events.DataRefreshed.class);
                if (event != null) {
                    try {
                        // If the orders object has no entry for this id, the exception is caught
                        // and printed, and Fragments.pop still runs.
                        JSONObject oldOrder = event.orders.getJSONObject(String.valueOf(basket.order.id));
                        JSONObject newOrder = basket.order.toJSON();
                        oldOrder.put("order", newOrder.getJSONObject("order"));
                        oldOrder.put("total_price", newOrder.getDouble("total_price"));
                        oldOrder.put("table", newOrder.getInt("table"));
                        event.orders.put(String.valueOf(basket.order.id), oldOrder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Fragments.pop();
            }
            // Cleared last, because the cache patch above reads basket.order.id and
            // basket.order.toJSON().
            basket.order = null;
        });

        // Runs on the calling thread and is not posted, so the fetch can begin before the posted
        // block has cleared the order.
        if (basket.app.prefs.tablettoServer().get() && basket.app.prefs.useLocalWebservice().get()) {
            basket.app.fetch();
        }
        return true;
    }
}
