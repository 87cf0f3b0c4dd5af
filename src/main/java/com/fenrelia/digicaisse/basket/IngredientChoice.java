/*
 * An option choice whose price is reset to zero right after OptionChoice has set it.
 */
package com.fenrelia.digicaisse.basket;

import org.json.JSONObject;

public class IngredientChoice extends OptionChoice {
    public IngredientChoice(String id, JSONObject info) {
        super(id, info);
        this.price = 0;
    }
}
