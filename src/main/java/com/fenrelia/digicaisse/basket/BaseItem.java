/*
 * Models one line of an order basket and turns order JSON into a list of such lines. extractItems
 * reads the "order" object in one of two shapes. If it has "new_format", each element is
 * dispatched by fromJSON on its "type", and for offers on its "subtype". Otherwise the older
 * "items" and "menus" arrays are first rewritten by convertToNewFormat and then parsed as simple
 * items and menus. Subclasses write the same "type" key in toJSON that fromJSON reads back.
 */
package com.fenrelia.digicaisse.basket;

import com.fenrelia.digicaisse.OrderType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseItem {
    public String name;
    public String detail;
    public long price;

    /**
     * By default a line is allowed in every order mode; ItemSimple overrides this with its three
     * availability flags.
     */
    public boolean isAvailableInThisMode(OrderType orderType) {
        return true;
    }

    public abstract JSONObject toJSON();

    /**
     *
     * ORDERS AND BASKET
     */

    public static List<BaseItem> extractItems(JSONObject order) {
        // Lines that parse to null are skipped. A JSONException stops parsing but still returns
        // the lines collected so far, so a missing "order" object yields an empty list.
        List<BaseItem> orderContent = new ArrayList<BaseItem>();
        try {
            JSONObject jsonObject = order.getJSONObject("order");
            // The mere presence of "new_format" picks the path. In the old shape, simple items and
            // menus sit in separate arrays, so every simple item ends up before every menu in the
            // result.
            if(jsonObject.has("new_format")) {
                JSONArray orderItems = jsonObject.getJSONArray("new_format");
                for(int i = 0; i < orderItems.length(); i++) {
                    JSONObject orderItem = orderItems.getJSONObject(i);
                    BaseItem item = fromJSON(orderItem);
                    if(item != null) {
                        orderContent.add(item);
                    }
                }
            }
            else {
                // isNull is true both for an absent key and for a JSON null, so either old array
                // may be missing.
                if(!jsonObject.isNull("items")) {
                    JSONArray orderItems = jsonObject.getJSONArray("items");
                    for(int i = 0; i < orderItems.length(); i++) {
                        JSONObject orderItem = convertToNewFormat(orderItems.getJSONObject(i));
                        if(orderItem != null) {
                            // Old entries bypass the type dispatch: every entry of "items" goes to
                            // ItemSimple.fromJSON.
                            BaseItem item = ItemSimple.fromJSON(orderItem);
                            if(item != null) {
                                orderContent.add(item);
                            }
                        }
                    }
                }
                if(!jsonObject.isNull("menus")) {
                    JSONArray orderMenus = jsonObject.getJSONArray("menus");
                    for(int i = 0; i < orderMenus.length(); i++) {
                        JSONObject orderMenu = convertToNewFormat(orderMenus.getJSONObject(i));
                        if(orderMenu != null) {
                            BaseItem menu = ItemMenu.fromJSON(orderMenu);
                            if(menu != null) {
                                orderContent.add(menu);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderContent;
    }

    /**
     * Builds the subclass named by "type". It returns null for an unknown type, or when a required
     * key such as "type" is missing, because the JSONException is caught. "cut" and "next" carry
     * no data, so fresh instances are returned.
     */
    public static BaseItem fromJSON(JSONObject orderItem) {
        try {
            switch (orderItem.getString("type")) {
                case "item":
                    return ItemSimple.fromJSON(orderItem);
                case "menu":
                    return ItemMenu.fromJSON(orderItem);
                case "cut":
                    return new ItemCut();
                case "next":
                    return new ItemNext();
                case "offer":
                    // An unknown offer subtype falls back to a custom line that reads name, price
                    // and tax from the same object.
                    switch (orderItem.getString("subtype")) {
                        case "fixed":
                            return ItemFixedDiscount.fromJSON(orderItem);
                        case "percent":
                            return ItemPercentDiscount.fromJSON(orderItem);
                        case "fidelity":
                            return ItemFidelityDiscount.fromJSON(orderItem);
                        default:
                            return ItemCustom.fromJSON(orderItem);
                    }
                case "custom":
                    return ItemCustom.fromJSON(orderItem);
                default:
                    return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rewrites an old-format entry into the new-format shape by editing the given object, or the
     * object nested inside it, in place rather than copying it. An entry with "idItem" becomes a
     * simple item. Any other entry is read as a single-key wrapper of the kind ItemMenu.toOldJSON
     * writes. For example, {"12":{"items":[{"idItem":"5"}]}} yields the inner object with type
     * "menu", id "12" and items [{"idItem":"5","type":"item","id":"5"}].
     */
    public static JSONObject convertToNewFormat(JSONObject orderItem) {
        JSONObject newOrderItem = null;
        try {
            if(orderItem.has("idItem")) {
                newOrderItem = orderItem;
                newOrderItem.put("type", "item");
                newOrderItem.put("id", orderItem.getString("idItem"));
            }
            else {
                // The menu id is the first key of the wrapper, which matches the single key that
                // ItemMenu.toOldJSON writes.
                String id = orderItem.names().getString(0);
                newOrderItem = orderItem.getJSONObject(id);
                newOrderItem.put("type", "menu");
                newOrderItem.put("id", id);
                // If "items" is absent, the exception is caught and the inner object is returned
                // already marked as a menu.
                JSONArray menuItems = newOrderItem.getJSONArray("items");
                JSONArray newMenuItems = new JSONArray();
                for(int i = 0; i < menuItems.length(); i++) {
                    JSONObject newMenuItem = convertToNewFormat(menuItems.getJSONObject(i));
                    if(newMenuItem != null) {
                        newMenuItems.put(newMenuItem);
                    }
                }
                // Replaces the old components with their converted forms; components that convert
                // to null are left out.
                newOrderItem.put("items", newMenuItems);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newOrderItem;
    }
}
