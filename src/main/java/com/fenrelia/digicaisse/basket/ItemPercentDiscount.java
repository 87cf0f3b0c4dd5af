/*
 * A discount given as a percentage. Its price stays 0 until calculateDiscount is called with a
 * total, and it is written back as the percentage under subtype "percent".
 */
package com.fenrelia.digicaisse.basket;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPercentDiscount extends BaseItem {
    private final double percent;

    public ItemPercentDiscount(double percent) {
        name = "Promotion";
        detail = percent + " %";
        // Stored as a fraction, so 10 becomes 0.1; detail keeps the text "10.0 %".
        this.percent = percent / 100;
    }

    public void calculateDiscount(long total) {
        // Example: a total of 2345 at 10% gives -234.5, which Math.round rounds toward positive
        // infinity to -234.
        price = Math.round(-total * percent);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject orderItem = new JSONObject();
        try {
            orderItem.put("type", "offer");
            orderItem.put("subtype", "percent");
            orderItem.put("value", percent * 100); // value is in %
        } catch(JSONException ignore) { }
        return orderItem;
    }

    public static ItemPercentDiscount fromJSON(JSONObject orderItem) {
        double percent = orderItem.optDouble("value", 0);
        return new ItemPercentDiscount(percent);
    }
}
