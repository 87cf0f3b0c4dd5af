/*
 * A discount of a fixed amount with fixed label texts. It is held as a negative price and written
 * back as a positive "value" under subtype "fixed"; unlike the loyalty discount, it writes no
 * detail.
 */
package com.fenrelia.digicaisse.basket;

import com.fenrelia.digicaisse.Price;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemFixedDiscount extends BaseItem {
    public ItemFixedDiscount(long value) {
        name = "Promotion";
        detail = "Somme fixe";
        // A value of 300 becomes a price of -300.
        price = -value;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject orderItem = new JSONObject();
        try {
            orderItem.put("type", "offer");
            orderItem.put("subtype", "fixed");
            orderItem.put("value", Price.format(-price));
        } catch(JSONException ignore) { }
        return orderItem;
    }

    public static ItemFixedDiscount fromJSON(JSONObject orderItem) {
        long value = Price.get(orderItem, "value");
        return new ItemFixedDiscount(value);
    }
}
