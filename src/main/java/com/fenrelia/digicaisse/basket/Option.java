/*
 * Option groups the choices picked for one option. fromJSON looks up the option's definition in
 * Data.options by its id, then builds an OptionChoice for each selected item id and passes it to
 * addChoice, which keeps the summed price and the comma-separated description up to date. toJSON
 * writes back only the option id and the selected choice ids, the same two keys fromJSON reads, so
 * the definition is looked up again on every load.
 */
package com.fenrelia.digicaisse.basket;

import com.fenrelia.digicaisse.Data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Option {

    public final String id;
    public final String name;
    public long price;
    public String description;
    public final List<OptionChoice> choices = new ArrayList<>();

    public Option(String id, JSONObject info) {
        this.id = id;
        this.name = info.optString("name", "Option inconnue");
        this.price = 0;
        this.description = "";
    }

    /**
     * Price and description only grow here and nothing removes choices, so both match choices as
     * long as choices changes only through this method. Adding "Cheddar" at 50 and then "Bacon" at
     * 100 gives price 150 and description "Cheddar, Bacon".
     */
    public void addChoice(OptionChoice choice) {
        choices.add(choice);
        price += choice.price;
        description += (description.isEmpty() ? "" : ", ") + choice.name;
    }

    public boolean hasChoices() {
        return choices.size() > 0;
    }

    public JSONObject toJSON() {
        JSONObject option = new JSONObject();
        try {
            option.put("idOption", id);
            JSONArray selectedOptionChoices = new JSONArray();
            for (OptionChoice choice : choices)
                selectedOptionChoices.put(choice.id);
            option.put("selected_option", selectedOptionChoices);
        } catch (JSONException jse) {
        }
        return option;
    }

    public static Option fromJSON(JSONObject option) {
        Option opt = null;
        try {
            String optionId = option.getString("idOption");
            JSONObject optionInfo = Data.options.getJSONObject(optionId);
            JSONObject optionInfoItems = optionInfo.getJSONObject("items");
            JSONArray selectedOptionItems = option.getJSONArray("selected_option");
            opt = new Option(optionId, optionInfo);
            for (int i = 0; i < selectedOptionItems.length(); i++) {
                String optionItemId = selectedOptionItems.getString(i);
                // A selected id equal to the text "null" is skipped instead of being looked up in
                // items.
                if (optionItemId.equals("null"))
                    continue;
                JSONObject optionItemInfo = optionInfoItems.getJSONObject(optionItemId);
                opt.addChoice(new OptionChoice(optionItemId, optionItemInfo));
            }
        } catch (JSONException jse) {
            // A missing key, an unknown option id or an unknown choice id throws here, and the
            // whole option is discarded as null.
            jse.printStackTrace();
            opt = null;
        }
        return opt;

    }
}
