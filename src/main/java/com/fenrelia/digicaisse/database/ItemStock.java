/*
 * Tracks stock quantities per item in a static in-memory map, which is loaded from Realm and
 * written back to it. LOAD must run before GET, PUT and REMOVE, which would throw on a null map;
 * adjustStocks simply returns while the map is null. Every lookup first passes the id through
 * getStockId, so several variants of an item can share one stock entry. adjustStocks changes only
 * the map, so SAVE must be called afterwards to persist the new counts.
 */
package com.fenrelia.digicaisse.database;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.Data;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.Popup;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemStock extends RealmObject {

    public static boolean SUBSTRACT = false;
    public static boolean ADD = true;
    public static int INFINITY = Integer.MAX_VALUE;

    /**
     * Keys are stock ids as produced by getStockId. An id with no entry is treated as having
     * unlimited stock.
     */
    static public TObjectIntMap<String> DATA;

    @PrimaryKey
    private String itemId;

    private int quantity;

    public ItemStock() {}

    public ItemStock(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Reuses the existing map when there is one and only clears it. The Realm instance is closed
     * in finally even if the query throws.
     */
    public static void LOAD() {
        if (DATA == null) {
            DATA = new TObjectIntHashMap<>();
        } else {
            DATA.clear();
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<ItemStock> itemStocks = realm.where(ItemStock.class).findAll();
            for (ItemStock itemStock : itemStocks) {
                DATA.put(itemStock.getItemId(), itemStock.getQuantity());
            }
        } finally {
            realm.close();
        }
    }

    public static void SAVE() {
        if (DATA != null) {
            Realm realm = Realm.getDefaultInstance();
            try {
                // Inserts each map entry, or updates it when a row with the same itemId primary
                // key exists, all in one transaction.
                realm.executeTransaction(r -> {
                    TObjectIntIterator<String> it = DATA.iterator();
                    while (it.hasNext()) {
                        it.advance();
                        String itemId = it.key();
                        int quantity = it.value();
                        ItemStock itemStock = new ItemStock(itemId, quantity);
                        r.copyToRealmOrUpdate(itemStock);
                    }
                });
            } finally {
                realm.close();
            }
        }
    }

    /**
     * Returns INFINITY when no entry exists, and adjustStocks then leaves that item untouched.
     */
    public static int GET(String itemId, int duplicateMode) {
        itemId = getStockId(itemId, duplicateMode);
        if (DATA.containsKey(itemId)) {
            return DATA.get(itemId);
        }
        return INFINITY;
    }

    public static void PUT(String itemId, int duplicateMode, int quantity) {
        itemId = getStockId(itemId, duplicateMode);
        DATA.put(itemId, quantity);
    }

    public static void REMOVE(String itemId, int duplicateMode) {
        itemId = getStockId(itemId, duplicateMode);
        DATA.remove(itemId);
    }

    /**
     * Modes 0 and 3 keep the id unchanged. Otherwise the last two characters are replaced by an
     * underscore and a group code taken from the final digit: 1-3 give 1, 4-6 give 4, and anything
     * else gives 7. For example, item_12_5 becomes item_12_4. A final character that is not a
     * digit throws NumberFormatException, and so does an id shorter than two characters.
     */
    private static String getStockId(String itemId, int duplicateMode) {
        if (duplicateMode == 0 || duplicateMode == 3) {
            return itemId;
        }
        String mainId = itemId.substring(0, itemId.length() - 2);
        int code = Integer.parseInt(itemId.substring(itemId.length() - 1));
        if (code >= 1 && code <= 3) {
            code = 1;
        } else if (code >= 4 && code <= 6) {
            code = 4;
        } else {
            code = 7;
        }
        return mainId + "_" + code;
    }

    public static void adjustStocks(JSONObject ticket, boolean add) {
        Log.msg("in adjustStocks 1");
        if (ticket == null || DATA == null) {
            return;
        }
        Log.msg("in adjustStocks 2", ticket.toString(), add);
        try {
            // Only lines in the order's new_format array are counted. A ticket without an order
            // object throws JSONException, and the method returns with nothing changed.
            JSONArray items = ticket.getJSONObject("order").optJSONArray("new_format");
            if (items != null) {
                StringBuilder itemsWithLowStock = new StringBuilder();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String type = item.optString("type");
                    if (type.equals("item") || type.equals("menu")) {
                        String id = item.optString("id");
                        String itemId = type + "_" + id;
                        JSONObject definition = (type.equals("item") ? Data.items : Data.menus).optJSONObject(id);
                        if (definition != null) {
                            int duplicateMode = definition.optInt("duplication_mode");
                            int quantity = GET(itemId, duplicateMode);
                            if (quantity != INFINITY) {
                                // Example: a stock of 5 and a line quantity of 2 with add false
                                // gives 3. A line of 7 would give -2, which is clamped to 0.
                                int diff = item.optInt("quantity", 1);
                                if (!add) {
                                    diff = -diff;
                                }
                                quantity += diff;
                                if (quantity < 0) {
                                    quantity = 0;
                                }
                                // The check runs whether stock was added or removed, so adding
                                // stock to an item that is still at or under the threshold still
                                // lists it.
                                if (quantity <= Application.STOCKS_AMOUNT_ALERT) {
                                    itemsWithLowStock.append("-").append(definition.optString("name")).append("\n");
                                }
                                PUT(itemId, duplicateMode, quantity);
                            }
                        }
                    }
                }
                String lowStockMessage = itemsWithLowStock.toString();
                if (!lowStockMessage.isEmpty()) {
                    Popup.dialog("Alerte stocks", "Vous avez atteint le seuil d'alerte pour les produits suivants:\n" + lowStockMessage);
                }
            }
        } catch (JSONException e) {
            return;
        }
    }

}
