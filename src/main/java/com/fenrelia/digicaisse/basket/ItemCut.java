/*
 * A separator line with no price; it serializes to just {"type":"cut"}, and BaseItem.fromJSON
 * recreates it with no arguments.
 */
package com.fenrelia.digicaisse.basket;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemCut extends BaseItem {
    public ItemCut() {
        name = "Séparer ticket";
        detail = "- - - - - - - - - - - - - - - - - - -";
    }

    @Override
    public JSONObject toJSON() {
        JSONObject orderItem = new JSONObject();
        try {
            orderItem.put("type", "cut");
        } catch (JSONException ignore) { }
        return orderItem;
    }
}
