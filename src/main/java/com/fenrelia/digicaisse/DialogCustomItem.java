/*
 * Provides a dialog for adding a hand-entered item to the basket, with an option to also store it,
 * plus static helpers that merge stored custom items into the in-memory catalogue held in the Data
 * JSON maps (categories, items, categoriesMenu, menus). Every stored row reaches the catalogue
 * through injectCustomItem, which matches its category by lowercased name, ignoring any '@'
 * suffix, first among item categories, then among menu categories, and otherwise creates a new
 * category. importFromWeb downloads the online catalogue, asks whether to replace or extend it,
 * and saves each entry through addToDB before injecting it. The dialog's init fills the category
 * spinner from Data, and its two buttons post an AddItem event; the second button also saves and
 * injects the item.
 */
package com.fenrelia.digicaisse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ItemCustom;
import com.fenrelia.digicaisse.network.Network;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AndroidAnnotations generates a subclass of this fragment that inflates
 * R.layout.dialog_custom_item and fills the annotated fields below.
 */
@EFragment(R.layout.dialog_custom_item)
public class DialogCustomItem extends BaseDialogFragment {

    /**
     * Hosting activity, set in onCreate; it supplies the context for the spinner adapter and the
     * appId used when a row is saved.
     */
    private Application app;

    /**
     * Injected DAO, used only by addAndSaveCustomItem; the static helpers fetch their own DAO from
     * DBHelper because they have no fragment instance.
     */
    @OrmLiteDao(helper = DBHelper.class) protected Dao<ItemCustom, Integer> customItemsDAO;

    /**
     * Supplies the default tax, both as the hint of editTax and as the value used when that field
     * is left blank.
     */
    @Pref public Settings_ prefs;

    @ViewById protected EditText editName, editPrice, editTax, editCategory;
    @ViewById protected Spinner spinCategory;

    /**
     * Android reports the spinner's initial selection through onItemSelected; this flag makes the
     * listener ignore that first call so it does not clear editCategory.
     */
    private boolean first = true;

    /**
     * Builds a catalogue JSON object for one stored row and registers it in Data under an id taken
     * from extra's idItem or idMenu, or "ic" plus the row id when extra is absent or unparsable
     * (row 7 gives "ic7" with position 107). Injecting a row with an id already in Data.items or
     * Data.menus replaces the earlier object.
     */
    public static void injectCustomItem(ItemCustom itemCustom) {

        // Category match key: lowercase in the French locale with everything from the first '@'
        // cut off, so "Pizzas@2" is compared as "pizzas".
        String sItemCat = itemCustom.category;
        sItemCat = sItemCat.toLowerCase(Locale.FRANCE);
        if (sItemCat.contains("@"))
            sItemCat = sItemCat.substring(0, sItemCat.indexOf('@'));


        JSONObject item = null;
        String idItem = null;
        // Rows saved by a web import carry the full online JSON in extra, and its own id is reused
        // so the item keeps the same key as online.
        if (itemCustom.extra != null) {
            try {
                item = new JSONObject(itemCustom.extra);
                if (item.has("idItem"))
                    idItem = item.optString("idItem");
                else
                    idItem = item.optString("idMenu");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Rows created in this dialog have no extra, so they get default availability flags, an
        // empty options array and a position of id plus 100.
        if (item == null) {
            item = new JSONObject();
            idItem = "ic" + itemCustom.id;

            try {
                item.put("available_on_the_spot", true);
                item.put("available_takeaway", true);
                item.put("available_delivery", true);
                item.put("position", itemCustom.id + 100);
                item.put("options", new JSONArray());
                item.put("ingredients", "");
                item.put("image", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Stored column values are written over the ones from extra, so name, price and tax in the
        // database take precedence. A printer value of 2 sets cook to false and an empty
        // printer_ip, 0 selects DEFAUKT_KITCHEN_IP, and any other value selects
        // PrinterHelper.barIP.
        try {
            item.put("idIC", itemCustom.id);
            item.put("name", itemCustom.name);
            item.put("price", Price.format(itemCustom.price));
            item.put("tax", itemCustom.tax);
            item.put("unactive", null);
            item.put("custom", true);
            item.put("cook", itemCustom.printer != 2);
            if (itemCustom.printer != 2)
                item.put("printer_ip", itemCustom.printer == 0 ? ItemSimple.DEFAUKT_KITCHEN_IP : PrinterHelper.barIP);
            else
                item.put("printer_ip", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first item category whose normalised name equals sItemCat takes the item; a
        // JSONException on one category is printed and the search moves on to the next.
        boolean found = false;
        Iterator<String> i = Data.categories.keys();
        while (i.hasNext()) {
            String sId = i.next();
            try {
                JSONObject arrCat = Data.categories.getJSONObject(sId);
                String sCat = arrCat.getString("name");
                sCat = sCat.toLowerCase(Locale.FRANCE);
                if (sCat.contains("@"))
                    sCat = sCat.substring(0, sCat.indexOf('@'));

                if (sCat.equals(sItemCat)) {
                    // Only rows without extra need idItem and empty descriptions added; imported
                    // rows already have their own.
                    if (itemCustom.extra == null) {
                        item.put("idItem", idItem);
                        item.put("short_description", "");
                        item.put("full_description", "");
                    }
                    item.put("idCat", arrCat.getString("idCat"));

                    // The id is appended to the category's "items" array unless that array
                    // already lists it.
                    if (!listsId(arrCat.getJSONArray("items"), idItem))
                        arrCat.getJSONArray("items").put(idItem);
                    Data.items.put(idItem, item);
                    found = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With no matching item category, menu categories are tried; a row without extra then
        // becomes a menu with empty item lists and price offsets.
        if (!found) {
            i = Data.categoriesMenu.keys();
            while (i.hasNext()) {
                String sId = i.next();
                try {
                    JSONObject arrCat = Data.categoriesMenu.getJSONObject(sId);
                    String sCat = arrCat.getString("name");
                    sCat = sCat.toLowerCase(Locale.FRANCE);
                    if (sCat.contains("@"))
                        sCat = sCat.substring(0, sCat.indexOf('@'));

                    if (sCat.equals(sItemCat)) {
                        if (itemCustom.extra == null) {
                            item.put("idMenu", idItem);
                            item.put("description", "");
                            item.put("items", new JSONArray());
                            item.put("items_perso", new JSONArray());
                            item.put("price_offset", new JSONArray());
                        }
                        item.put("idCatmenu", arrCat.getString("idCatmenu"));

                        arrCat.getJSONArray("items").put(idItem);
                        Data.menus.put(idItem, item);
                        found = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // With no match in either map, a new category keyed "cat" plus the row id is made. A row
        // without extra always becomes a plain item, and a row with extra becomes a menu only when
        // that JSON has idMenu. Row 7 with category "Desserts@3" gives key "cat7", name "Desserts"
        // and position 3.
        if (!found) {
            boolean isMenu = false;
            if (itemCustom.extra == null) {
                try {
                    item.put("idItem", idItem);
                    item.put("short_description", "");
                    item.put("full_description", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                isMenu = item.has("idMenu");

            String idCat = "cat" + itemCustom.id;
            JSONObject arrCat = new JSONObject();
            try {
                arrCat.put(isMenu ? "idCatmenu" : "idCat", idCat);
                sItemCat = itemCustom.category;
                int pos;
                // The part after '@' becomes the category position when it parses as an integer.
                // For "Pizzas@2" the name is "Pizzas" and the position is 2. With no '@' or no
                // valid number, the position is id plus 100.
                if (sItemCat.contains("@")) {
                    String[] arrCatPlusPos = sItemCat.split("@");
                    sItemCat = sItemCat.substring(0, sItemCat.indexOf('@'));
                    try {
                        pos = Integer.parseInt(arrCatPlusPos[1]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        pos = itemCustom.id + 100;
                    }
                } else
                    pos = itemCustom.id + 100;

                arrCat.put("name", sItemCat);
                arrCat.put("position", pos);
                arrCat.put("description", "");
                // The new category takes the item's printer_ip, falling back to DEFAUKT_KITCHEN_IP
                // if the item has none.
                arrCat.put("printer_ip", item.has("printer_ip") ? item.getString("printer_ip") : ItemSimple.DEFAUKT_KITCHEN_IP);
                arrCat.put("display", null);
                arrCat.put("image", null);
                arrCat.put("custom", true);

                JSONArray arrItems = new JSONArray();
                arrItems.put(idItem);
                arrCat.put("items", arrItems);

                // The item goes into the map matching the id field written at the top of this
                // block, so categories and their items stay in the same pair of maps.
                if (isMenu) {
                    Data.categoriesMenu.put(idCat, arrCat);
                    item.put("idCatmenu", idCat);
                    Data.menus.put(idItem, item);
                } else {
                    Data.categories.put(idCat, arrCat);
                    item.put("idCat", idCat);
                    Data.items.put(idItem, item);
                }
            } catch (JSONException e) {
            }
        }

    }

    /**
     * Rows with extra, imported from the web, are injected before hand-made rows. Any categories
     * the imported rows create therefore already exist when hand-made rows are matched by name.
     * Both queries are limited to the current appId.
     */
    public static void injectCustomItems(Context context, Settings_ prefs) {
        try {
            Dao<ItemCustom, Integer> customItemsDAO = DBHelper.getHelper(context).getCustomItemsDAO();
            List<ItemCustom> itemsToImport = customItemsDAO.queryBuilder().where().eq("app", prefs.appId().get()).and().isNotNull("extra").query();
            for (ItemCustom itemCustom : itemsToImport)
                injectCustomItem(itemCustom);

            List<ItemCustom> customItems = customItemsDAO.queryBuilder().where().eq("app", prefs.appId().get()).and().isNull("extra").query();
            for (ItemCustom itemCustom : customItems)
                injectCustomItem(itemCustom);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests items_fr.json for the current app from the configured host; if the DAO cannot be
     * obtained, the method returns before sending any request.
     */
    public static void importFromWeb(final Application app) {
        final Dao<ItemCustom, Integer> customItemsDAO;
        try {
            customItemsDAO = DBHelper.getHelper(app).getCustomItemsDAO();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        String url = app.prefs.host().get() + "/uploads/" + app.prefs.appId().get() + "/json/items_fr.json";
        Network.asyncRequest("GET", url, null, response -> {
            JSONObject data = response.data;

            // A null or empty response only shows a popup; no choice dialog is offered and nothing
            // is changed.
            if (data == null || data.length() == 0) {
                Popup.dialog("Import de la carte", "Les données sont vides. Vérifiez votre connexion à Internet.");
                return;
            }

            // The choice dialog is built inside runOnUiThread because Android requires dialogs to
            // be created and shown on the main thread.
            app.runOnUiThread(() -> {
                AlertDialog alertDialog = new AlertDialog.Builder(app).create();
                alertDialog.setTitle("Import de la carte");
                alertDialog.setMessage("Que souhaitez-vous faire? (ne concerne que les plats/menus importés depuis le net)");
                // Replace: deletes the imported rows (those with extra) for APP_ID, empties all
                // four Data maps, rebuilds them from the response, and then re-injects the
                // remaining stored rows. customItems is queried after the delete, so the deleted
                // rows are not injected again.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Supprimer et remplacer la carte", (DialogInterface dialog, int which) -> {
                    try {
                        DeleteBuilder<ItemCustom, Integer> builder = customItemsDAO.deleteBuilder();
                        builder.where().eq("app", Application.APP_ID).and().isNotNull("extra");
                        builder.delete();

                        Data.categoriesMenu = new JSONObject();
                        Data.menus = new JSONObject();
                        Data.categories = new JSONObject();
                        Data.items = new JSONObject();

                        List<ItemCustom> customItems = customItemsDAO.queryBuilder().where().eq("app", app.prefs.appId().get()).query();

                        try {
                            JSONObject categories = data.getJSONObject("categories");
                            Object objItems = data.get("items");
                            if (objItems instanceof JSONObject) {
                                JSONObject items = (JSONObject) objItems;
                                Iterator<String> ids = items.keys();
                                while (ids.hasNext()) {
                                    String id = ids.next();

                                    JSONObject item = items.getJSONObject(id);
                                    // With useOnlineIPs set, each item takes the printer_ip of its
                                    // online category, and "no printer" maps to
                                    // DEFAUKT_KITCHEN_IP; otherwise every item uses
                                    // DEFAUKT_KITCHEN_IP. A missing category throws a
                                    // JSONException out of the whole loop, so the items after it
                                    // in this response are not processed.
                                    if (app.prefs.useOnlineIPs().get()) {
                                        JSONObject categoryInfo = categories.getJSONObject(item.getString("idCat"));
                                        String printerIP = categoryInfo.getString("printer_ip");
                                        if (printerIP.equals("no printer"))
                                            printerIP = ItemSimple.DEFAUKT_KITCHEN_IP;
                                        item.put("printer_ip", printerIP);
                                    } else
                                        item.put("printer_ip", ItemSimple.DEFAUKT_KITCHEN_IP);

                                    // addToDB returns null when the row cannot be built or saved,
                                    // and such entries are never injected.
                                    ItemCustom ic = addToDB(customItemsDAO, items.getJSONObject(id), categories);
                                    if (ic != null)
                                        injectCustomItem(ic);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Menus are parsed in their own try block, so a JSONException while
                        // reading items does not stop the menus from being imported.
                        try {
                            JSONObject categoriesMenu = data.getJSONObject("categories_menu");
                            Object obj = data.get("menus");
                            if (obj instanceof JSONObject) {
                                JSONObject menus = (JSONObject) obj;
                                Iterator<String> ids = menus.keys();
                                while (ids.hasNext()) {
                                    String id = ids.next();
                                    ItemCustom ic = addToDB(customItemsDAO, menus.getJSONObject(id), categoriesMenu);
                                    if (ic != null)
                                        injectCustomItem(ic);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Stored rows are injected last, so they are placed into the categories
                        // rebuilt from the response.
                        for (ItemCustom itemCustom : customItems)
                            injectCustomItem(itemCustom);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                });
                // Add: keeps every stored row, saves only items and menus whose ids are not stored
                // yet, and refreshes options and ingredients on items that already exist.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ajouter les nouveaux plats", (DialogInterface dialog, int which) -> {
                    Set<String> itemsIds = new HashSet<>();
                    Set<String> menusIds = new HashSet<>();
                    // The ORMLite iterator holds an open database cursor, so it is closed in
                    // finally even if reading fails partway through.
                    CloseableIterator<ItemCustom> it = null;
                    try {
                        // Collects the online ids of imported rows, sorting them by which key
                        // their extra JSON contains; rows with unparsable extra are skipped.
                        it = customItemsDAO.queryBuilder().where().eq("app", Application.APP_ID).and().isNotNull("extra").iterator();
                        while (it.hasNext()) {
                            ItemCustom ic = it.nextThrow();
                            try {
                                JSONObject item = new JSONObject(ic.extra);
                                if (item.has("idItem"))
                                    itemsIds.add(item.optString("idItem"));
                                else
                                    menusIds.add(item.optString("idMenu"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        if (it != null) {
                            try {
                                it.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    List<ItemCustom> existingsItems;
                    try {
                        // All rows are loaded, whatever their app; if the query fails, the list is
                        // empty and no existing item gets updated below.
                        existingsItems = customItemsDAO.queryForAll();
                    } catch (SQLException e) {
                        existingsItems = new ArrayList<>();
                        e.printStackTrace();
                    }

                    try {
                        JSONObject categories = data.getJSONObject("categories");
                        Object objItems = data.get("items");
                        if (objItems instanceof JSONObject) {
                            JSONObject items = (JSONObject) objItems;
                            Iterator<String> ids = items.keys();
                            while (ids.hasNext()) {
                                String id = ids.next();
                                if (!itemsIds.contains(id)) {
                                    JSONObject item = items.getJSONObject(id);
                                    if (app.prefs.useOnlineIPs().get()) {
                                        JSONObject categoryInfo = categories.getJSONObject(item.getString("idCat"));
                                        String printerIP = categoryInfo.getString("printer_ip");
                                        if (printerIP.equals("no printer"))
                                            printerIP = ItemSimple.DEFAUKT_KITCHEN_IP;
                                        item.put("printer_ip", printerIP);
                                    } else
                                        item.put("printer_ip", ItemSimple.DEFAUKT_KITCHEN_IP);

                                    ItemCustom ic = addToDB(customItemsDAO, items.getJSONObject(id), categories);
                                    if (ic != null)
                                        injectCustomItem(ic);
                                } else {
                                    //Already exist => Replace options and ingreds only thing can change
                                    ItemCustom ic = null;
                                    //Looking for the item in DB
                                    for (ItemCustom i : existingsItems) {
                                        Log.msg("i.extra", i.extra);
                                        if (i.extra == null)
                                            continue;

                                        //Parse
                                        JSONObject jsonItem = BaseItem.convertToNewFormat(JsonParser.parse(i.extra));
                                        BaseItem item = BaseItem.fromJSON(jsonItem);
                                        if (item instanceof ItemSimple) {
                                            Log.msg("db id is:", ((ItemSimple) item).id);
                                            if (((ItemSimple) item).id.equals(id)) {
                                                ic = i;
                                                break;
                                            }
                                        }
                                    }
                                    // Only options and ingredients are copied from the online item
                                    // into the stored JSON; name, price and the other fields keep
                                    // their stored values. optJSONArray returns null when the key
                                    // is missing or not an array, and org.json's put with null
                                    // removes the key from dbItem.
                                    if (ic != null) {
                                        JSONObject newItem = BaseItem.convertToNewFormat(items.getJSONObject(id));
                                        JSONObject dbItem = BaseItem.convertToNewFormat(JsonParser.parse(ic.extra));
                                        Log.msg("newItem is:", newItem);
                                        Log.msg("dbItem is:", dbItem);
                                        dbItem.put("options", newItem.optJSONArray("options"));
                                        dbItem.put("ingredients", newItem.optJSONArray("ingredients"));
                                        Log.msg("dbItem is now:", dbItem);
                                        ic.extra = dbItem.toString();
                                        try {
                                            customItemsDAO.update(ic);
                                            injectCustomItem(ic);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject categoriesMenu = data.getJSONObject("categories_menu");
                        Object obj = data.get("menus");
                        if (obj instanceof JSONObject) {
                            JSONObject menus = (JSONObject) obj;
                            Iterator<String> ids = menus.keys();
                            while (ids.hasNext()) {
                                String id = ids.next();
                                // Menus that are already stored are left as they are; only new
                                // menu ids are added.
                                if (!menusIds.contains(id)) {
                                    ItemCustom ic = addToDB(customItemsDAO, menus.getJSONObject(id), categoriesMenu);
                                    if (ic != null)
                                        injectCustomItem(ic);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                alertDialog.show();
            });
        });
    }

    /**
     * Linear scan comparing each entry's string form with id; an empty array returns false.
     */
    private static boolean listsId(JSONArray arr, String id) {
        for (int k = 0; k < arr.length(); k++)
            if (id.equals(arr.optString(k)))
                return true;
        return false;
    }

    /**
     * Saves one online entry as a row whose category column is the category name, '@' and its
     * position, which injectCustomItem splits back apart. With {"name":"Pizzas","position":2} the
     * column becomes "Pizzas@2"; optInt yields 0 when position is missing. Any exception, whether
     * a missing field, an unknown category or a failed insert, returns null.
     */
    private static ItemCustom addToDB(Dao<ItemCustom, Integer> customItemsDAO, JSONObject item, JSONObject categories) {
        ItemCustom itemCustom;
        try {
            String name = item.getString("name");
            long price = Price.get(item, "price");
            double tax = item.getDouble("tax");
            String category;
            if (categories == null)
                category = "Inconnu";
            else if (item.has("idCat")) {
                JSONObject category2 = categories.getJSONObject(item.getString("idCat"));
                category = category2.getString("name") + "@" + category2.optInt("position");
            } else {
                JSONObject category2 = categories.getJSONObject(item.getString("idCatmenu"));
                category = category2.getString("name") + "@" + category2.optInt("position");
            }

            itemCustom = new ItemCustom(name, price, tax, category, Application.APP_ID);

            // The complete entry JSON, including the printer_ip set by the caller, is stored so
            // later injections can reuse the online ids and fields.
            itemCustom.extra = item.toString();

            customItemsDAO.create(itemCustom);
        } catch (Exception e) {
            itemCustom = null;
            e.printStackTrace();
        }
        return itemCustom;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestWindowFeature must be called before the dialog's content is set, so it is done
        // here, straight after the dialog is created.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be the app's Application activity, or this cast throws
        // ClassCastException.
        app = (Application) getActivity();
    }

    /**
     * Runs once the views are bound. It lists the names of item and menu categories without any
     * '@' suffix, sorts them, and puts a prompt at index 0. A name present in both maps appears
     * twice.
     */
    @AfterViews
    protected void init() {
        editTax.setHint(Float.toString(prefs.defaultTax().get()));

        List<String> categories = new ArrayList<>();

        Iterator<String> keys = Data.categories.keys();
        while (keys.hasNext()) {
            try {
                String name = Data.categories.getJSONObject(keys.next()).getString("name");
                if (name.contains("@"))
                    name = name.substring(0, name.indexOf('@'));

                categories.add(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        keys = Data.categoriesMenu.keys();
        while (keys.hasNext()) {
            try {
                String name = Data.categoriesMenu.getJSONObject(keys.next()).getString("name");
                if (name.contains("@"))
                    name = name.substring(0, name.indexOf('@'));

                categories.add(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Plain String ordering, which is case-sensitive, so names starting with capitals sort
        // before names starting with lowercase letters.
        Collections.sort(categories, (lhs, rhs) -> lhs.compareTo(rhs));
        categories.add(0, "Choisissez une catégorie");

        final ArrayAdapter<String> adapterSpinItems = new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, categories);
        adapterSpinItems.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinCategory.setAdapter(adapterSpinItems);
        spinCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the prompt at position 0 clears the category field; any other choice
                // copies the category name into it, and the user can still edit it there.
                if (!first) {
                    if (position != 0)
                        editCategory.setText(adapterSpinItems.getItem(position));
                    else
                        editCategory.setText("");
                } else
                    first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Adds an item to the basket without saving it; only the price is required. A blank tax uses
     * the default, and a comma decimal such as "5,5" is read as 5.5.
     */
    @Click(R.id.btnAddCustomItem)
    protected void addCustomItem() {
        if (Utils.checkIsFilled(editPrice, "Prix")) {
            String name = editName.getText().toString().trim();
            String price = editPrice.getText().toString().trim();
            String tax = editTax.getText().toString().trim();
            long iPrice = Price.get(price);
            double d;
            if (tax.isEmpty())
                d = prefs.defaultTax().get();
            else
                d = Double.parseDouble(tax.replace(',', '.'));
            // Qualified name because the imported ItemCustom is the database entity, while the
            // basket needs its own ItemCustom type.
            com.fenrelia.digicaisse.basket.ItemCustom item = new com.fenrelia.digicaisse.basket.ItemCustom(name, iPrice, d);
            Bus.post(new MrepEvents.AddItem(item));
            Utils.hideKeyboard(getActivity());
            dismiss();
        }
    }

    /**
     * Like addCustomItem, but it also requires a category and saves the item as a row without
     * extra. The basket event is posted before the save, so the item reaches the basket even when
     * the insert fails.
     */
    @Click(R.id.btnAddAndSaveCustomItem)
    protected void addAndSaveCustomItem() {
        if (Utils.checkIsFilled(editPrice, "Prix") && Utils.checkIsFilled(editCategory, "Catégorie")) {
            String name = editName.getText().toString().trim();
            String price = editPrice.getText().toString().trim();
            String tax = editTax.getText().toString().trim();
            String category = editCategory.getText().toString().trim();
            long iPrice = Price.get(price);
            double dTax;
            if (tax.isEmpty())
                dTax = prefs.defaultTax().get();
            else
                dTax = Double.parseDouble(tax.replace(',', '.'));

            com.fenrelia.digicaisse.basket.ItemCustom item = new com.fenrelia.digicaisse.basket.ItemCustom(name, iPrice, dTax);
            Bus.post(new MrepEvents.AddItem(item));

            try {
                ItemCustom itemCustom = new ItemCustom(name, iPrice, dTax, category, app.prefs.appId().get());
                // injectCustomItem runs only after create succeeds, so a failed insert leaves the
                // catalogue in Data unchanged.
                customItemsDAO.create(itemCustom);
                injectCustomItem(itemCustom);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            Utils.hideKeyboard(getActivity());
            dismiss();
        }
    }

}
