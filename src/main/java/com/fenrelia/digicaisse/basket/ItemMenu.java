/*
 * A menu is an ItemSimple built from Data.menus that also holds a list of component lines. Its
 * price is the menu price plus whatever each component contributes when it is added. fromJSON sets
 * each component's contribution to the component's surcharges plus its entry in the menu's
 * "price_offset" table, instead of the component's catalog price. toJSON nests each component's
 * toJSON under "items". toOldJSON writes the single-key wrapper that BaseItem.convertToNewFormat
 * unwraps. Every change recomputes the guid, which therefore covers the components.
 */
package com.fenrelia.digicaisse.basket;

import com.fenrelia.digicaisse.Data;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.Price;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemMenu extends ItemSimple {
    /**
     * A component's price is added to the menu price only when addItem runs, so later changes to
     * that component do not reach the menu price.
     */
    public final List<ItemSimple> items = new ArrayList<>();

    public ItemMenu(String idMenu) {
        // A JSONException, for example a missing name or description, leaves the remaining fields
        // at their defaults. fromJSON checks Data.menus.has(id) before calling this constructor.
        try {
            JSONObject info = Data.menus.getJSONObject(idMenu);
            name = info.getString("name");
            detail = "";
            basePrice = price = Price.get(info, "price");
            id = idMenu;
            tax = info.optDouble("tax", Price.DEFAULT_TAX);
            notes = "";
            cook = info.optBoolean("cook", false);
            description = info.getString("description");
            availableOnTheSpot = info.optBoolean("available_on_the_spot", true);
            availableInTakeway = info.optBoolean("available_takeaway", true);
            availableInDelivery = info.optBoolean("available_delivery", true);

            String printerIP = info.optString("printer_ip");
            // An empty printer_ip falls back to DEFAUKT_KITCHEN_IP. Unlike ItemSimple, there is no
            // category lookup and the cook flag plays no part.
            if(!printerIP.isEmpty())
                this.printerIP = printerIP;
            else
                this.printerIP = DEFAUKT_KITCHEN_IP;

            // The items list is created by its field initializer before this body runs, so toJSON
            // sees an empty list here, not null.
            guid = computeGuid();
            duplicationMode = info.optInt("duplication_mode");
            idCatMenu = info.optString("idCatmenu", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addItem(ItemSimple item) {
        items.add(item);
        // Example: a menu price of 900 plus a component that contributes 150 gives 1050.
        price += item.price;
        addToDescription(item.name);
        guid = computeGuid();
    }

    @Override
    public JSONObject toJSON() {
    	// The parent writes type, id, quantity, price, numPaid, notes, options and any
    	// ingredients; the type is then overwritten with "menu".
    	JSONObject menu = super.toJSON();
    	try {
	    	menu.put("type", "menu");
            JSONArray items = new JSONArray();
            for(ItemSimple item : this.items) {
                JSONObject itemAsJSON = item.toJSON();
                // The nested components carry no numPaid; only the menu-level numPaid is written.
                itemAsJSON.remove("numPaid");
                items.put(itemAsJSON);
            }
	    	menu.put("items", items);
		} catch (JSONException ignore) { }
    	return menu;
    }

    @Override
    public JSONObject toOldJSON() {
        // Shape: {menuId: {notes, quantity, items, options}}. Components use their own old form,
        // and neither price nor ingredients are written.
        JSONObject menuWrapper = new JSONObject();
        JSONObject menu = new JSONObject();
        try {
            menu.put("notes", notes);
            menu.put("quantity", quantity);

            JSONArray items = new JSONArray();
            for(ItemSimple item : this.items) {
                items.put(item.toOldJSON());
            }
            menu.put("items", items);

            JSONArray options = new JSONArray();
            for(Option option : this.options) {
                options.put(option.toJSON());
            }
            menu.put("options", options);

            menuWrapper.put(id, menu);
        }
        catch(JSONException ignore) { }
        return menuWrapper;
    }

    /**
     * Returns null when the id is not in Data.menus. On a JSONException, it returns the menu as
     * built up to that point.
     */
    public static ItemMenu fromJSON(JSONObject orderMenu) {
        Log.msg("ItemMenu fromJSON called", orderMenu);

        ItemMenu menu = null;
        try {
            String id = orderMenu.optString("id");
            if(!Data.menus.has(id))
                return null;

            menu = new ItemMenu(id);
            JSONArray menuItems = orderMenu.getJSONArray("items");
            JSONObject priceOffset = Data.menus.getJSONObject(menu.id).optJSONObject("price_offset");
            for(int i = 0; i < menuItems.length(); i++) {
                // Components go through the type dispatch, so each one may be a simple item, a
                // menu or a custom line.
                ItemSimple menuItem = (ItemSimple) BaseItem.fromJSON(menuItems.getJSONObject(i));
                if(menuItem == null) continue;
                // Example: a component with a catalog price of 450 plus a 50 option has price 500.
                // Subtracting 450 leaves 50, and an offset of 100 for its id makes it contribute
                // 150 to the menu. Without a price_offset table, only option surcharges count.
                menuItem.price -= menuItem.basePrice; // 'remove' base price so that offset can be added in
                if(priceOffset != null)
                    menuItem.price += Price.get(priceOffset, menuItem.id);
                menu.addItem(menuItem);
            }

            JSONArray menuIngredients = orderMenu.optJSONArray("ingredients");
            if(menuIngredients != null) {
                for (int i = 0; i < menuIngredients.length(); i++) {
                    Ingredient ingredient = Ingredient.fromJSON(menuIngredients.getJSONObject(i));
                    if(ingredient != null) menu.addIngredient(ingredient);
                }
            }

            // "options" is required. If it is absent, parsing ends here, and notes, quantity and
            // numPaid are not applied.
            JSONArray menuOptions = orderMenu.getJSONArray("options");
            for(int i = 0; i < menuOptions.length(); i++) {
                Option option = Option.fromJSON(menuOptions.getJSONObject(i));
                if(option != null)  menu.addOption(option);
            }

            if(!orderMenu.isNull("notes")) menu.setNotes(orderMenu.optString("notes"));
            menu.changeQuantity(orderMenu.optInt("quantity", 1) - 1);
            menu.numPaid = orderMenu.optInt("numPaid");
            // An explicit stored price replaces the sum of the menu price, component contributions
            // and options.
            if(!orderMenu.isNull("price")) menu.price = Price.get(orderMenu, "price");
            // Recomputed last because numPaid and price, both part of toJSON, may have changed.
            menu.guid = menu.computeGuid();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return menu;
    }


}
