/*
 * A hand-over marker line with no price; it serializes to just {"type":"next"} and is recreated
 * with no arguments.
 */
package com.fenrelia.digicaisse.basket;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemNext extends BaseItem {
    public ItemNext() {
        name = "Faire suivre";
        detail = "- - - - - - - - - - - - - - - - - - -";
    }

    @Override
    public JSONObject toJSON() {
        JSONObject orderItem = new JSONObject();
        try {
            orderItem.put("type", "next");
        } catch (JSONException ignore) { }
        return orderItem;
    }
}
