/*
 * OptionChoice reads one choice's display name and price from its definition JSON, taking the
 * price from Price.get on the "price" key. It removes at most one leading "Z-", "Y-" (either case)
 * or "/" marker from the name, so "Z-Frites" becomes "Frites".
 */
package com.fenrelia.digicaisse.basket;

import com.fenrelia.digicaisse.Price;

import org.json.JSONObject;

public class OptionChoice {

    public final String id;
    public final String name;
    public long price;

    public OptionChoice(String id, JSONObject info) {
        String name = info.optString("name", "Choix inconnu");
        if (name.startsWith("Z-") || name.startsWith("z-"))
            name = name.substring(2);
        else if (name.startsWith("Y-") || name.startsWith("y-"))
            name = name.substring(2);
        else if (name.startsWith("/"))
            name = name.substring(1);
        this.id = id;
        this.name = name;
        this.price = Price.get(info, "price");
    }
}
