/*
 * Lets the user edit or delete one custom catalogue entry and pick a colour for it, working on the
 * shared JSON category tables in Data and the ItemCustom and Color database tables. init runs
 * after the views are bound. It prefills the form from the JSON entry that idItem points to, fills
 * the category and printer spinners, and offers the newest saved colour as a shortcut. The colour
 * buttons post an Events.ColorSet on Bus and close the dialog. update and the delete confirmation
 * write through customItemsDAO and then detach idItem from its current category with
 * removeFromCategory. The `first` flag is one field shared by the colour listener and the category
 * spinner listener.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.christophesmet.android.views.colorpicker.ColorPickerView;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.database.Color;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ItemCustom;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.dialog_custom_item_config)
public class DialogCustomItemConfig extends BaseDialogFragment {
    /**
     * Primary key of the ItemCustom row; both update and delete use it.
     */
    @FragmentArg int idIC;
    @FragmentArg int currentColor;
    /**
     * Key into Data.items, or into Data.menus when isMenu is true; an "ic" prefix marks a custom
     * entry.
     */
    @FragmentArg String idItem;
    @FragmentArg boolean isMenu;
    @ViewById protected ColorPickerView colorPickerView;
    @ViewById protected TextView txtColorCode;
    @ViewById protected TextView btnUseLastColor;
    @ViewById protected EditText editName;
    @ViewById protected EditText editCategory;
    @ViewById protected EditText editPrice;
    @ViewById protected EditText editTax;
    @ViewById protected Spinner spinCategory;
    @ViewById protected Spinner spinPrinters;
    /**
     * Index into printersTypes, set by the printer spinner listener and saved as
     * ItemCustom.printer.
     */
    private int printer;
    @OrmLiteDao(helper = DBHelper.class) protected Dao<Color, Integer> colorsDao;
    @OrmLiteDao(helper = DBHelper.class) protected Dao<ItemCustom, Integer> customItemsDAO;
    @StringArrayRes(R.array.printersTypes) protected String[] printersTypes;

    /**
     * Whichever listener fires first, colour picker or category spinner, clears this and skips its
     * own update; after that, both listeners act on every event.
     */
    boolean first = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @AfterViews
    protected void init() {
        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
        String hexColor = String.format("#%06X", (0xFFFFFF & currentColor));
        txtColorCode.setBackgroundColor(currentColor);
        txtColorCode.setText(hexColor);

        colorPickerView.setColorListener((color) -> {
            if(first) {
                first = false;
                return;
            }
            String colorHex = String.format("#%06X", (0xFFFFFF & color));
            txtColorCode.setBackgroundColor(color);
            txtColorCode.setText(colorHex);
        });

        try {
            // Sorting by _id in descending order with limit 1 returns the most recently inserted
            // colour, or null when the table is empty.
            Color lastColor = colorsDao.queryBuilder()
                    .orderBy("_id", false)
                    .limit(1L)
                    .queryForFirst();
            if(lastColor == null) {
                // With no saved colour there is nothing to reuse, so the shortcut button is
                // hidden.
                btnUseLastColor.setVisibility(View.GONE);
            } else {
                btnUseLastColor.setBackgroundColor(lastColor.color);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Application app = (Application) getActivity();
        // The hint shows the default tax that update falls back to when this field is left empty.
        editTax.setHint(Float.toString(app.prefs.defaultTax().get()));

        List<String> categories = new ArrayList<>();
        boolean isCustom = idItem.startsWith("ic");

        // Custom entries ("ic" prefix) get both regular and menu categories; other entries only
        // get the table that matches isMenu.
        if(isCustom || !isMenu) {
            Iterator<String> keys = Data.categories.keys();
            while (keys.hasNext()) {
                try {
                    String category = Data.categories.getJSONObject(keys.next()).getString("name");
                    // Only the part before the first '@' is shown, so "Pizzas@2" is listed as
                    // "Pizzas".
                    if(category.contains("@")) {
                        category = category.substring(0, category.indexOf('@'));
                    }
                    categories.add(category);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(isCustom || isMenu) {
            Iterator<String> keys = Data.categoriesMenu.keys();
            while (keys.hasNext()) {
                try {
                    String category = Data.categoriesMenu.getJSONObject(keys.next()).getString("name");
                    if(category.contains("@")) {
                        category = category.substring(0, category.indexOf('@'));
                    }
                    categories.add(category);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The placeholder goes in after sorting so it always sits at index 0 and is never sorted
        // among real names.
        Collections.sort(categories, (lhs, rhs) -> lhs.compareTo(rhs));
        categories.add(0, "Choisissez une catégorie");

        ArrayAdapter<String> adapterSpinItems = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, categories);
        adapterSpinItems
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCategory.setAdapter(adapterSpinItems);

        spinCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 is the placeholder, so picking it clears the free-text category instead
                // of copying the placeholder text.
                if(!first) {
                    if(position != 0) {
                        editCategory.setText(adapterSpinItems.getItem(position));
                    } else {
                        editCategory.setText("");
                    }
                } else {
                    first = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> adapterSpinPrinters = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item,
                printersTypes);
        adapterSpinPrinters
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinPrinters.setAdapter(adapterSpinPrinters);

        spinPrinters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the index rather than the label; the printer-IP branch further down
                // relies on the order of printersTypes.
                printer = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        try {
            JSONObject item;
            JSONObject cat;
            // Regular items link to their category through "idCat"; menus link through "idCatmenu"
            // into a separate table.
            if(!isMenu) {
                item = Data.items.getJSONObject(idItem);
                String idCat = item.getString("idCat");
                cat = Data.categories.getJSONObject(idCat);
            } else {
                item = Data.menus.getJSONObject(idItem);
                String idCat = item.getString("idCatmenu");
                cat = Data.categoriesMenu.getJSONObject(idCat);
            }

            String catName = cat.optString("name");
            if(catName.contains("@")) {
                catName = catName.substring(0, catName.indexOf('@'));
            }

            editName.setText(item.optString("name"));
            editCategory.setText(catName);
            // Commas become dots so the text matches what update parses back, e.g. "12,50" is
            // shown as "12.50".
            editPrice.setText(Price.formatClean(Price.get(item, "price")).replace(",", "."));
            editTax.setText(Double.toString(item.optDouble("tax")).replace(",", "."));

            String printerIP = item.optString("printer_ip");
            // An empty IP selects index 2, the kitchen default IP selects 0, and any other IP
            // selects 1.
            if(printerIP.isEmpty()) {
                spinPrinters.setSelection(2);
            } else if(printerIP.equals(ItemSimple.DEFAUKT_KITCHEN_IP)) {
                spinPrinters.setSelection(0);
            } else {
                spinPrinters.setSelection(1);
            }

            // Because of the placeholder, a match lands at index 1 or higher; if no name matches,
            // the spinner stays on the placeholder.
            for (int i = 0; i < categories.size(); i++) {
                String _catName = categories.get(i);
                if(catName.equals(_catName)) {
                    spinCategory.setSelection(i);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Click(R.id.btnValidate)
    protected void validate() {
        // Reads the picker's current colour rather than the value shown in txtColorCode.
        int color = colorPickerView.getColor();
        Bus.post(new Events.ColorSet(color));
        dismiss();
    }

    @Click(R.id.btnUseLastColor)
    protected void useLastColor() {
        ColorDrawable cd = (ColorDrawable) btnUseLastColor.getBackground();
        // Reuses the colour painted on the button by init; if there is no background, 0 is posted.
        Bus.post(new Events.ColorSet(cd == null ? 0 : cd.getColor()));
        dismiss();
    }

    @Click(R.id.btnCancel)
    protected void cancel() {
        dismiss();
    }

    @Click(R.id.btnDelete)
    protected void confirmDelete() {
        Popup.dialog("Suppression", "Êtes-vous sûr de vouloir supprimer ce plat?", "Confirmer", "Annuler",
                () -> {
                    try {
                        customItemsDAO.deleteById(idIC);
                        removeFromCategory();
                        dismiss();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Rebuilds the category's "items" array without idItem, e.g. ["a","x","b"] becomes ["a","b"]
     * when idItem is "x". If nothing is left and the category is flagged "custom", the whole
     * category is removed from its table; if nothing is left and it is not custom, cat stays as it
     * was. A JSON error is logged and leaves the tables as they were.
     */
    private void removeFromCategory() {
        try {
            String idCat;
            JSONObject cat;
            if(!isMenu) {
                idCat = Data.items.getJSONObject(idItem).getString("idCat");
                cat = Data.categories.getJSONObject(idCat);
            } else {
                idCat = Data.menus.getJSONObject(idItem).getString("idCatmenu");
                cat = Data.categoriesMenu.getJSONObject(idCat);
            }

            JSONArray items = cat.getJSONArray("items");
            JSONArray newItems = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                String _id = items.getString(i);
                if(!_id.equals(idItem)) {
                    newItems.put(_id);
                }
            }

            // if there are remaining items we use the newItems array..
            if(newItems.length() > 0) {
                cat.put("items", newItems);
            } else {
                // .. otherwise if the category is a custom category we remove it
                if(cat.optBoolean("custom")) {
                    if(!isMenu) {
                        Data.categories.remove(idCat);
                    } else {
                        Data.categoriesMenu.remove(idCat);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Click(R.id.btnUpdate)
    protected void update() {
        // Price and category must be filled in; name and tax may be empty.
        if(!Utils.checkIsFilled(editPrice, "Prix"))
            return;
        if(!Utils.checkIsFilled(editCategory, "Catégorie")) {
            return;
        }

        String name = editName.getText().toString().trim();
        String price = editPrice.getText().toString().trim();
        String tax = editTax.getText().toString().trim();
        String category = editCategory.getText().toString().trim();

        Application app = (Application) getActivity();
        long iPrice = Price.get(price);
        // An empty tax falls back to the preference default; otherwise a comma is accepted as the
        // decimal mark, so "5,5" becomes 5.5.
        double dTax = (tax.isEmpty() ? (double) app.prefs.defaultTax().get() :
                Double.parseDouble(tax.replace(',', '.')));
        try {
            ItemCustom itemCustom = customItemsDAO.queryForId(idIC);
            // If the row no longer exists, nothing is saved and the dialog stays open.
            if(itemCustom != null) {
                if(itemCustom.extra != null) {
                    try {
                        JSONObject jsonExtra = new JSONObject(itemCustom.extra);
                        // An extra containing "idItem" means the entry is checked against menu
                        // categories; otherwise it is checked against regular ones. The edit is
                        // refused when the typed name matches an existing category in that table.
                        if(jsonExtra.has("idItem")) {
                            if(checkIfCategoryExists(Data.categoriesMenu, category.toLowerCase(Locale.FRANCE))) {
                                Popup.dialog("Changement de catégorie",
                                        "Vous ne pouvez pas déplacer ce plat dans cette catégorie.");
                                return;
                            }
                        } else {
                            if(checkIfCategoryExists(Data.categories, category.toLowerCase(Locale.FRANCE))) {
                                Popup.dialog("Changement de catégorie",
                                        "Vous ne pouvez pas déplacer ce plat dans cette catégorie.");
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                itemCustom.name = name;
                itemCustom.price = iPrice;
                itemCustom.tax = dTax;
                itemCustom.category = category;
                itemCustom.printer = printer;

                customItemsDAO.update(itemCustom);
                // Detaches the entry from its old JSON category only after the row has been saved,
                // then hands the saved row to DialogCustomItem.
                removeFromCategory();
                DialogCustomItem.injectCustomItem(itemCustom);
                dismiss();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at the first entry whose name, lowercased with the French locale and cut at
     * '@', equals categoryName. The caller must lowercase categoryName the same way. Entries that
     * fail to parse are logged and skipped, and an empty table gives false.
     */
    private boolean checkIfCategoryExists(JSONObject categories, String categoryName) {
        boolean categoryExists = false;
        Iterator<String> ids = categories.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            try {
                String _categoryName = categories.getJSONObject(id).getString("name").toLowerCase(Locale.FRANCE);
                if(_categoryName.contains("@")) {
                    _categoryName = _categoryName.substring(0, _categoryName.indexOf('@'));
                }
                if(_categoryName.equals(categoryName)) {
                    categoryExists = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categoryExists;
    }
}
