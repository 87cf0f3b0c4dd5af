/*
 * A free-form article whose name, price and tax are given directly rather than looked up in a
 * catalog. toJSON writes it as type "custom" with its name, formatted price, quantity, detail and
 * numPaid. fromJSON reads those fields back and uses a tax of 5.5 when none is given.
 */
package com.fenrelia.digicaisse.basket;

import com.fenrelia.digicaisse.Price;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemCustom extends ItemSimple {
    private static final double DEFAULT_TAX = 5.5;

    public ItemCustom(String name, long price, double tax) {
        // An empty name falls back to "Article".
        this.name = name.isEmpty() ? "Article" : name;
        // The protected ItemSimple constructor has already run, so quantity is 1 at this point.
        this.basePrice = this.price = price;
        this.tax = tax;
        cook = true;
        notes = "";
        id = "";
        detail = " ";
        availableOnTheSpot = availableInTakeway = availableInDelivery = true;
        printerIP = DEFAUKT_KITCHEN_IP;
        // The guid hashes only what toJSON writes, so two custom lines with the same name, price,
        // detail and numPaid share a guid.
        guid = computeGuid();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject item = new JSONObject();
        try {
            item.put("type", "custom");
            item.put("name", name);
            item.put("price", Price.format(price));
            item.put("quantity", quantity);
            item.put("detail", detail);
            item.put("numPaid", numPaid);
        }
        catch(JSONException ignore) { }
        return item;
    }

    @Override
    public JSONObject toOldJSON() {
        return null;
    }

    public static ItemCustom fromJSON(JSONObject orderItem) {
        String name = orderItem.optString("name");
        long price = Price.get(orderItem, "price");
        double tax = orderItem.optDouble("tax", DEFAULT_TAX);
        ItemCustom item = new ItemCustom(name, price, tax);
        // Quantity is already 1, so only the difference is added: a stored quantity of 3 gives
        // changeQuantity(2), which leaves quantity at 3.
        item.changeQuantity(orderItem.optInt("quantity", 1) - 1);
        item.numPaid = orderItem.optInt("numPaid");
        item.detail = orderItem.optString("detail");
        // Recomputed because detail and numPaid were changed after the constructor computed the
        // guid, and both are part of toJSON.
        item.guid = item.computeGuid();
        return item;
    }
}
