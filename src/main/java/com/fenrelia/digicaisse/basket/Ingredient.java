/*
 * Rebuilds an ingredient selection from an order entry. The option definition is looked up in
 * Data.options under "idOption", and one OptionChoice is added for each id listed in
 * "selected_option", using that definition's "items" map for the choice details. Returns null if
 * any lookup fails.
 */
package com.fenrelia.digicaisse.basket;

import com.fenrelia.digicaisse.Data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ingredient extends Option {
    public Ingredient(String id, JSONObject info) {
        super(id, info);
    }

    public static Ingredient fromJSON(JSONObject option) {
        Ingredient ingredient;
        try {
            String optionId = option.getString("idOption");
            JSONObject optionInfo = Data.options.getJSONObject(optionId);
            JSONObject optionInfoItems = optionInfo.getJSONObject("items");
            JSONArray selectedOptionItems = option.getJSONArray("selected_option");
            ingredient = new Ingredient(optionId, optionInfo);
            // Every selected id must exist in the definition's "items". A single unknown id
            // throws, and the whole ingredient is discarded rather than just that choice.
            for(int i = 0; i < selectedOptionItems.length(); i++) {
                String optionItemId = selectedOptionItems.getString(i);
                JSONObject optionItemInfo = optionInfoItems.getJSONObject(optionItemId);
                ingredient.addChoice(new OptionChoice(optionItemId, optionItemInfo));
            }
        } catch (JSONException e) {
            e.printStackTrace(); ingredient = null;
        }
        return ingredient;
    }

}
