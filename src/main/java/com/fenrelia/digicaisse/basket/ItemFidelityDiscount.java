/*
 * A loyalty discount line with a caller-supplied detail text. The amount is held as a negative
 * price and written back as a positive "value".
 */
package com.fenrelia.digicaisse.basket;

import com.fenrelia.digicaisse.Price;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemFidelityDiscount extends BaseItem {
    public ItemFidelityDiscount(long value, String detail) {
        name = "Promotion fidélité";
        this.detail = detail;
        // A value of 500 gives a price of -500, so adding up line prices subtracts the discount;
        // toJSON negates the price again.
        price = -value;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject orderItem = new JSONObject();
        try {
            orderItem.put("type", "offer");
            orderItem.put("subtype", "fidelity");
            orderItem.put("value", Price.format(-price));
            orderItem.put("detail", detail);
        } catch(JSONException ignore) { }
        return orderItem;
    }

    public static ItemFidelityDiscount fromJSON(JSONObject orderItem) {
        long value = Price.get(orderItem, "value");
        String detail = orderItem.optString("detail");
        return new ItemFidelityDiscount(value, detail);
    }
}
