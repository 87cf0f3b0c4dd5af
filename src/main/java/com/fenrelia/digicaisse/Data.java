/*
 * Loads the menu catalogue and the business settings from two bundled JSON files into static
 * fields that the rest of the app reads directly. init must be called before any field is used; it
 * copies each catalogue section, using an empty object when a section is absent, null or not an
 * object, and forces four of them empty when GIGI is true. After items are loaded, grouped
 * duplicate items are folded into one holder and removed from each category's item list. Delivery
 * modes and business details are then read; any JSONException resets the catalogue through clear.
 */
package com.fenrelia.digicaisse;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Data {
    /**
     * Each catalogue field holds a JSON object keyed by id, or an empty object, once init has run;
     * it is null before that.
     */
    public static JSONObject categoriesMenu;
    public static JSONObject menus;
    public static JSONObject categories;
    public static JSONObject items;
    public static JSONObject options;
    public static JSONObject ingredients;
    public static JSONObject infos;

    public static double latitude, longitude;
    public static String businessName, restaurantName, phoneNumber;

    public static long freeDeliveryFrom, deliveryPrice;
    public static boolean isOnTheSpotActive, isTakeawayActive, isDeliveryActive;

    public static void init(Context context) {
        try {
            infos = JsonParser.parse(context, "json/infos.json");
            JSONObject data = JsonParser.parse(context, "json/items_fr.json");

            Log.msg("data?", data);

            // Both files must contain at least one key, otherwise this raises JSONException and
            // the catch block empties everything.
            if (infos.length() == 0 || data.length() == 0) {
                throw new JSONException("fichiers manquant");
            }

            // When GIGI is true, menu categories, menus, categories and items are left empty;
            // options and ingredients further down are always read.
            if(!GIGI) {
                if(!data.isNull("categories_menu")) {
                    Object jsonObject = data.get("categories_menu");

                    // A value that is present but not a JSON object (an array, say) is treated
                    // like a missing section.
                    if (jsonObject instanceof JSONObject) {
                        categoriesMenu = (JSONObject) jsonObject;

                    } else {
                        categoriesMenu = new JSONObject();
                    }
                } else {
                    categoriesMenu = new JSONObject();
                }
            } else {
                categoriesMenu = new JSONObject();
            }

            if(!GIGI) {
                if(!data.isNull("menus")) {
                    Object jsonObject = data.get("menus");

                    if (jsonObject instanceof JSONObject) {
                        menus = (JSONObject) jsonObject;

                    } else {
                        menus = new JSONObject();
                    }
                } else {
                    menus = new JSONObject();
                }
            } else {
                menus = new JSONObject();
            }

            if(!GIGI) {
                // Categories must be assigned before items, because the merge triggered by items
                // rewrites the item lists inside categories.
                if(!data.isNull("categories")) {
                    Object jsonObject = data.get("categories");

                    if (jsonObject instanceof JSONObject) {
                        categories = (JSONObject) jsonObject;

                    } else {
                        categories = new JSONObject();
                    }
                } else {
                    categories = new JSONObject();
                }
            } else {
                categories = new JSONObject();
            }

            if(!GIGI) {
                if(!data.isNull("items")) {
                    Object jsonObject = data.get("items");

                    if (jsonObject instanceof JSONObject) {
                        items = (JSONObject) jsonObject;

                        // The merge runs only when items is a real object, so categories is never
                        // filtered against an empty item set.
                        mergeItemsIfDuplicated();
                    } else {
                        items = new JSONObject();
                    }
                } else {
                    items = new JSONObject();
                }
            } else {
                items = new JSONObject();
            }

            if(!data.isNull("options")) {
                Object jsonObject = data.get("options");

                if (jsonObject instanceof JSONObject) {
                    options = (JSONObject) jsonObject;

                } else {
                    options = new JSONObject();
                }
            } else {
                options = new JSONObject();
            }

            if(!data.isNull("ingredients")) {
                Object jsonObject = data.get("ingredients");

                if (jsonObject instanceof JSONObject) {
                    ingredients = (JSONObject) jsonObject;

                } else {
                    ingredients = new JSONObject();
                }
            } else {
                ingredients = new JSONObject();
            }

            // getJSONObject throws when a key is missing, so a missing modes or business block
            // sends control to the catch block and clears the loaded data.
            JSONObject modes = infos.getJSONObject("modes");
            isOnTheSpotActive = modes.getJSONObject("on_the_spot").getBoolean("active");
            isTakeawayActive = modes.getJSONObject("takeaway").getBoolean("active");

            JSONObject deliveryData = modes.getJSONObject("delivery");
            isDeliveryActive = deliveryData.getBoolean("active");
            // The delivery amounts are updated only when delivery is active; otherwise they keep
            // their previous values, which are 0 on first load.
            if(isDeliveryActive) {
                freeDeliveryFrom = Price.get(deliveryData, "free_shipping");
                deliveryPrice = Price.get(deliveryData, "price");
            }

            JSONObject businessData = infos.getJSONObject("business");

            JSONObject location = businessData.getJSONObject("location");
            // Coordinates default to 0 when absent or not numeric.
            latitude = location.optDouble("lat", 0);
            longitude = location.optDouble("lng", 0);

            businessName = businessData.optString("name");
            // Builds a compact form of the business name by replacing the listed accented vowels
            // and deleting spaces; for example "Café du Port" becomes "CafeduPort".
            restaurantName = businessName.replace("é", "e")
                    .replace("è", "e").replace("à", "a").replace("ù", "u")
                    .replace("ê", "e").replace("û", "u").replace("â", "a")
                    .replace(" ", "");

            phoneNumber = businessData.optString("phone_number");

        } catch (JSONException e) {
            e.printStackTrace();
            // clear resets the JSON sections, infos and both name strings; coordinates, phone
            // number, mode flags and delivery amounts keep their current values.
            clear();
        }
    }

    /**
     * Read only by init, so changing it affects the next call to init and not data already loaded.
     */
    public static boolean GIGI = false;
    private static void mergeItemsIfDuplicated() {
        Set<String> itemsToKeep = new HashSet<>();

        Iterator<String> keys = items.keys();
        while (keys.hasNext()) {
            String idItem = keys.next();
            JSONObject itemData = items.optJSONObject(idItem);

            boolean keepItem = true;

            // Mode 1 groups ids whose final digits differ by 3; mode 3 groups consecutive final
            // digits; any other value keeps the item unchanged.
            int duplicationModeItem = itemData.optInt("duplication_mode");
            if (duplicationModeItem == 1) {
                // The group is chosen from the id's last digit: 1, 4 and 7 start at 1; 2, 5 and 8
                // start at 2; 3, 6, 9 and 0 start at 3. For example "x_5" belongs to group 2, 5,
                // 8.
                int currentIndex = Integer.parseInt(idItem.substring(idItem.length() - 1));

                int firstIndex = 3;
                if (currentIndex == 1 || currentIndex == 4 || currentIndex == 7) {
                    firstIndex = 1;
                } else if (currentIndex == 2 || currentIndex == 5 || currentIndex == 8) {
                    firstIndex = 2;
                }

                keepItem = setDuplicatesData(itemData, firstIndex, 3);

            } else if (duplicationModeItem == 3) {
                // Mode 3 always forms the group 1, 2, 3 with step 1.
                keepItem = setDuplicatesData(itemData, 1, 1);
            }

            if (keepItem) {
                itemsToKeep.add(idItem);
            }
        }

        removeDuplicatesFromCategories(itemsToKeep);
    }

    /**
     * Returns false when a lower member of the same group exists, so the item should be dropped;
     * otherwise it keeps the item and stores the ids of the higher members that exist in its
     * "duplicates" array. Example with step 3: for x_1, x_4 and x_7 present, x_4 and x_7 return
     * false and x_1 receives ["x_4","x_7"].
     */
    private static boolean setDuplicatesData(JSONObject itemData, int firstIndex, int modeDuplication) {
        boolean keepItem = true;

        String idItem = itemData.optString("idItem");
        // Uses the "idItem" field, not the map key, and expects ids ending in "_" plus one digit,
        // so dropping two characters leaves the shared prefix.
        String prefixIdItem = idItem.substring(0, idItem.length() - 2);
        int currentIndex = Integer.parseInt(idItem.substring(idItem.length() - 1));

        int secondIndex = firstIndex + modeDuplication;
        int thirdIndex = firstIndex + modeDuplication + modeDuplication;

        if (currentIndex == secondIndex && items.has(prefixIdItem + "_" + firstIndex)) {
            keepItem = false;
        } else if (currentIndex == thirdIndex) {
            if (items.has(prefixIdItem + "_" + firstIndex)
                    || items.has(prefixIdItem + "_" + secondIndex)) {
                keepItem = false;
            }
        } else {
            JSONArray duplicates = new JSONArray();
            if (currentIndex == firstIndex) {
                if (items.has(prefixIdItem + "_" + secondIndex)) {
                    duplicates.put(prefixIdItem + "_" + secondIndex);
                }
                if (items.has(prefixIdItem + "_" + thirdIndex)) {
                    duplicates.put(prefixIdItem + "_" + thirdIndex);
                }
            } else {
                if (items.has(prefixIdItem + "_" + thirdIndex)) {
                    duplicates.put(prefixIdItem + "_" + thirdIndex);
                }
            }

            // The key is added only when there is at least one duplicate, so readers must treat a
            // missing "duplicates" key as none.
            if (duplicates.length() != 0) {
                try {
                    itemData.put("duplicates", duplicates);
                } catch (JSONException e) { }
            }
        }

        return keepItem;
    }

    /**
     * Rebuilds each category's "items" array in its original order, keeping only ids marked to
     * keep; ids that are not in items at all are dropped as well.
     */
    private static void removeDuplicatesFromCategories(Set<String> itemsToKeep) {
        Iterator<String> keys = categories.keys();
        while (keys.hasNext()) {
            String idCategory = keys.next();

            try {
                JSONObject categoryData = categories.getJSONObject(idCategory);
                JSONArray itemsWithDuplicates = categoryData.getJSONArray("items");
                JSONArray itemsWithoutDuplicates = new JSONArray();

                for (int i = 0; i < itemsWithDuplicates.length(); i++) {
                    String idItem = itemsWithDuplicates.getString(i);

                    if (itemsToKeep.contains(idItem)) {
                        itemsWithoutDuplicates.put(idItem);
                    }
                }

                categoryData.put("items", itemsWithoutDuplicates);

            } catch (JSONException e) { }
        }
    }

    public static void clear() {
        // Fresh empty objects, not null, so callers can call length, keys or has without checking
        // for null after a failed load.
        categoriesMenu = new JSONObject();
        menus = new JSONObject();
        categories = new JSONObject();
        items = new JSONObject();
        options = new JSONObject();
        ingredients = new JSONObject();

        infos = new JSONObject();
        businessName = "";
        restaurantName = "";
    }
}
