/*
 * Android adapter that shows the point-of-sale catalogue (items, menus, menu categories and
 * categories as JSON objects) in a list or grid, and searches it. The first constructor call runs
 * loadData, which fills static arrays per order type and item type from Data; those arrays stay
 * cached until clearData empties them. Each instance selects one array with switchItemsType,
 * switchOrderType or setItems, and getView binds rows through ViewHolder.update. ViewHolder.update
 * reads static display flags that every constructor call rewrites from preferences. ItemsFilter
 * searches the current order type's flat list and saves the shown array in previousItems so that
 * an empty query can restore it.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.Data;
import com.fenrelia.digicaisse.ImageCache;
import com.fenrelia.digicaisse.OrderType;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.database.ItemStock;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class AdapterItems extends BaseAdapter implements Filterable {

    /**
     * Indices for the second dimension of itemsByOrderTypeAndItemsType, passed to switchItemsType.
     */
    public static final int MENUS_DATA = 0, A_LA_CARTE_DATA = 1, FAVORITES_DATA = 2;

    private final ImageCache imageCache;
    /**
     * Static, so every instance shares them. Each constructor overwrites them from preferences,
     * and the static ViewHolder reads them directly.
     */
    private static boolean displayItemsImagesPref, addColor, bakeryMode, moduleStocks;
    private boolean shouldDisplayImg, dontHideNameSuffix, displayCategoriesImagesPref;
    private static String PATH_ITEMS_IMAGES, PATH_MENUS_IMAGES, PATH_MENUS_CATEGORIES_IMAGES, PATH_CATEGORIES_IMAGES;
    private Context context;
    public static Comparator<JSONObject> objComparator, categoriesComparator;
    private static boolean hidePrice = false, hideInitials;
    public int orderType;
    @SystemService
    protected LayoutInflater inflater;
    /**
     * Exactly one source drives the rows. currentItems wins when it is non-null. While a search is
     * active it is null, filteredItems holds the matches, and previousItems keeps the array to
     * restore.
     */
    private JSONObject[] currentItems, previousItems;
    private List<JSONObject> filteredItems;
    private final ItemsFilter filter = new ItemsFilter();
    /**
     * The first index is OrderType.ordinal(), so the enum must have no more than three constants.
     * A null slot shows as an empty list.
     */
    private static final JSONObject[][][] itemsByOrderTypeAndItemsType = new JSONObject[3][3][];
    private static final JSONObject[][] allItemsByOrderType = new JSONObject[3][];
    /**
     * Flat list over all order types: an item available in two modes appears twice.
     */
    public static final List<JSONObject> allItems = new ArrayList<>();
    private int itemsType;

    static {
        // Names carrying an "@<n>" suffix are ordered by that number, others by position
        //noinspection Convert2Lambda
        categoriesComparator = new Comparator<JSONObject>() {
            public int compare(JSONObject obj1, JSONObject obj2) {
                String name1 = obj1.optString("name");
                String name2 = obj2.optString("name");
                int pos1, pos2 = 0;
                // The "@" rule applies only when both names contain "@". For example, "Plats@1"
                // sorts before "Entrées@2" (1 - 2 = -1). If only one name has "@", both are
                // compared by their "position" field. Text after "@" must parse as an integer,
                // otherwise parseInt throws NumberFormatException.
                if (name1.contains("@") && name2.contains("@")) {
                    int index1 = name1.indexOf("@"), index2 = name2.indexOf("@");
                    pos1 = index1 != -1 ? Integer.parseInt(name1.substring(index1 + 1)) : 0;
                    if (index2 != -1)
                        pos2 = Integer.parseInt(name2.substring(index2 + 1));
                } else {
                    pos1 = obj1.optInt("position");
                    pos2 = obj2.optInt("position");
                }
                return pos1 - pos2;
            }
        };
    }

    /**
     * The comparator must be chosen before loadData, because the static sortByPosition helpers
     * sort with objComparator. Once arrays are cached they keep the order of the comparator in
     * force when they were built.
     */
    public AdapterItems(Context context) {
        hidePrice = false;
        imageCache = ImageCache.get(context);
        this.context = context;

        // The paths are static and computed only once, as "file:" URIs under the app's files
        // directory, which ImageCache.load receives with the image name appended.
        if (PATH_ITEMS_IMAGES == null) {
            String appDir = "file:" + context.getFilesDir().getPath();
            PATH_ITEMS_IMAGES = appDir + "/images/items/";
            PATH_MENUS_IMAGES = appDir + "/images/menus/";
            PATH_MENUS_CATEGORIES_IMAGES = appDir + "/images/menu-categories/";
            PATH_CATEGORIES_IMAGES = appDir + "/images/categories/";
        }

        // The context passed in must be the Application instance; any other Context makes this
        // cast throw.
        Application app = (Application) context;

        bakeryMode = app.prefs.bakeryMode().get();
        moduleStocks = app.prefs.moduleStocks().get();

        // Sort type "1" orders by name with French collation, "2" by price, and "0" or any other
        // value by the "position" field.
        switch (app.prefs.sortType().get()) {
            case "1":
                final Collator frenchCollator = Collator.getInstance(Locale.FRENCH);
                //noinspection Convert2Lambda
                objComparator = new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        String nameA = a.optString("name");
                        String nameB = b.optString("name");
                        return frenchCollator.compare(nameA, nameB);
                    }
                };
                break;
            case "2":
                objComparator = (a, b) -> (int) (Price.get(a, "price") - Price.get(b, "price"));
                break;
            case "0":
            default:
                objComparator = (a, b) -> a.optInt("position") - b.optInt("position");
        }

        // Only the first construction, or the first after clearData, rebuilds the static arrays.
        // Later instances reuse them.
        if (allItemsByOrderType[MENUS_DATA] == null)
            loadData();

        // Images are shown until switchItemsType or setItems applies the category or item image
        // preference.
        shouldDisplayImg = true;
        orderType = app.prefs.defaultOrderType().get();
        displayItemsImagesPref = app.prefs.displayItemsImages().get();
        displayCategoriesImagesPref = app.prefs.displayCategoriesImages().get();
        hideInitials = app.prefs.hideInitials().get();
        addColor = app.prefs.addColor().get();
    }

    /**
     * The flag is static, so it hides prices in every adapter until the next constructor resets it
     * to false.
     */
    public void hidePrice() {
        hidePrice = true;
    }

    /**
     * For each order type, this builds the flat search list from displayable items and menus. It
     * also builds the menus page with sorted menu categories first, then sorted top-level menus.
     * Menus that belong to a menu category stay searchable but are left off that page, because the
     * three-argument sortByPosition excludes them.
     */
    private void loadData() {
        allItems.clear();
        for (OrderType od : OrderType.values()) {
            List<JSONObject> items = new ArrayList<>();
            JSONObject[] categoriesM = null, menusM = null;
            if (Data.items != null && Data.items.length() > 0)
                addItems(items, Data.items, od);
            if (Data.menus != null && Data.menus.length() > 0) {
                addItems(items, Data.menus, od);
                menusM = sortByPosition(Data.menus, od);
            }
            int type = od.ordinal();
            allItemsByOrderType[type] = items.toArray(new JSONObject[items.size()]);
            allItems.addAll(items);

            if (Data.categoriesMenu != null && Data.categoriesMenu.length() > 0)
                categoriesM = sortByPosition(Data.categoriesMenu, od);
            if (categoriesM != null || menusM != null) {
                int num = 0;
                if (categoriesM != null) num += categoriesM.length;
                if (menusM != null) num += menusM.length;
                itemsByOrderTypeAndItemsType[type][MENUS_DATA] = new JSONObject[num];
                int index = 0;
                if (categoriesM != null)
                    for (JSONObject menu : categoriesM)
                        itemsByOrderTypeAndItemsType[type][MENUS_DATA][index++] = menu;
                if (menusM != null)
                    for (JSONObject i : menusM)
                        itemsByOrderTypeAndItemsType[type][MENUS_DATA][index++] = i;
            }

            // Data.categories is dereferenced without a null check, so it must be set before
            // loading.
            if (Data.categories.length() > 0)
                itemsByOrderTypeAndItemsType[type][A_LA_CARTE_DATA] = sortByPosition(Data.categories, od);
        }
    }

    /**
     * Dropping the arrays makes the next constructor reload from Data. allItems is not cleared
     * here because loadData clears it itself.
     */
    public static void clearData() {
        for (OrderType od : OrderType.values()) {
            int type = od.ordinal();
            itemsByOrderTypeAndItemsType[type][MENUS_DATA] = null;
            itemsByOrderTypeAndItemsType[type][A_LA_CARTE_DATA] = null;
            itemsByOrderTypeAndItemsType[type][FAVORITES_DATA] = null;
            allItemsByOrderType[type] = null;
        }
    }

    /**
     * Leaves previousItems untouched; only the active filter results are discarded.
     */
    public void switchItemsType(int type) {
        shouldDisplayImg = displayCategoriesImagesPref;
        itemsType = type;
        currentItems = itemsByOrderTypeAndItemsType[orderType][itemsType];
        filteredItems = null;
        notifyDataSetChanged();
    }

    /**
     * Keeps the current item type, so an array given through setItems is replaced by the cached
     * one for the new mode.
     */
    public void switchOrderType(OrderType ot) {
        orderType = ot.ordinal();
        currentItems = itemsByOrderTypeAndItemsType[orderType][itemsType];
        filteredItems = null;
        notifyDataSetChanged();
    }

    public void empty() {
        currentItems = null;
        filteredItems = null;
        notifyDataSetChanged();
    }

    public void setItems(JSONObject[] items) {
        shouldDisplayImg = displayItemsImagesPref;
        currentItems = items;
        filteredItems = null;
        notifyDataSetChanged();
    }

    private static void addItems(List<JSONObject> allItems, JSONObject items, OrderType orderType) {
        Iterator<String> keys = items.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject item = items.getJSONObject(key);
                if (item.optBoolean("display", true) && isAvailableInThisMode(item, orderType))
                    allItems.add(item);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Returns 0 when both sources are null, for example after empty() or on an unloaded slot.
     */
    public int getCount() {
        return currentItems != null ? currentItems.length : (filteredItems != null ? filteredItems.size() : 0);
    }

    /**
     * Valid only for positions below getCount(). With both sources null this throws
     * NullPointerException.
     */
    public JSONObject getItem(int position) {
        return currentItems != null ? currentItems[position] : filteredItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are reused through the holder stored under R.id.holder. Width and stock visibility are
     * set only when a row is first inflated, because they depend solely on static flags.
     */
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.adapter_item, parent, false);
            if (displayItemsImagesPref && bakeryMode) {
                // The cast requires the parent to be an AbsListView such as a GridView.
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) rowView.getLayoutParams();
                params.width = Utils.dpToPx(context, 200);
            }
            holder = new ViewHolder(rowView);
            rowView.setTag(R.id.holder, holder);
            if (moduleStocks) {
                holder.imgQuantity.setVisibility(View.VISIBLE);
                holder.txtQuantity.setVisibility(View.VISIBLE);
            }
        } else
            holder = (ViewHolder) rowView.getTag(R.id.holder);

        JSONObject item = getItem(position);
        String path;
        // Key precedence decides the image folder: an object with "idItem" is treated as an item
        // even if it also has "idMenu".
        if (item.has("idItem")) path = PATH_ITEMS_IMAGES;
        else if (item.has("idMenu")) path = PATH_MENUS_IMAGES;
        else if (item.has("idCatmenu")) path = PATH_MENUS_CATEGORIES_IMAGES;
        else path = PATH_CATEGORIES_IMAGES;
        holder.update(item, path, shouldDisplayImg, imageCache, dontHideNameSuffix);
        // INVISIBLE, not GONE, so a "Vide" entry still takes its cell and keeps the grid positions
        // of its neighbours.
        if (item.optString("name").trim().equals("Vide"))
            rowView.setVisibility(View.INVISIBLE);
        else
            rowView.setVisibility(View.VISIBLE);
        // Stores the bound JSON on the view, so code holding only the View can get the object
        // back.
        rowView.setTag(R.id.data, item);
        return rowView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void dontHideNameSuffix() {
        this.dontHideNameSuffix = true;
    }

    /**
     * Ids that are missing or not objects are logged and skipped. The result is then re-sorted
     * with objComparator, so the id order survives only among elements the comparator treats as
     * equal, because Collections.sort is stable. objComparator is assigned only by the
     * constructor, so these static helpers need an instance to exist first.
     */
    public static JSONObject[] sortByPosition(JSONObject dataItems, JSONArray idsOfItems) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < idsOfItems.length(); i++) {
            try {
                String itemId = idsOfItems.getString(i);
                JSONObject item = dataItems.getJSONObject(itemId);
                if (item.optBoolean("display", true)) {
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(items, objComparator);
        return items.toArray(new JSONObject[items.size()]);
    }

    public static JSONObject[] sortByPosition(JSONObject dataItems, JSONArray idsOfItems, OrderType orderType) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < idsOfItems.length(); i++) {
            try {
                String itemId = idsOfItems.getString(i);
                JSONObject item = dataItems.getJSONObject(itemId);
                if (item.optBoolean("display", true) && isAvailableInThisMode(item, orderType)) {
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(items, objComparator);
        return items.toArray(new JSONObject[items.size()]);
    }

    /**
     * Iterates every key of dataItems. It keeps entries that are not menus, plus menus whose
     * "idCatmenu" is absent or JSON null, which isNull treats the same way.
     */
    public static JSONObject[] sortByPosition(JSONObject dataItems, OrderType orderType) {
        List<JSONObject> items = new ArrayList<>();
        Iterator<String> it = dataItems.keys();
        while (it.hasNext()) {
            String itemId = it.next();
            try {
                JSONObject item = dataItems.getJSONObject(itemId);
                if (item.optBoolean("display", true) && (!item.has("idMenu") || item.isNull("idCatmenu")) && isAvailableInThisMode(item, orderType)) {
                    items.add(item);
                }
            } catch (JSONException ignored) {
            }
        }
        Collections.sort(items, objComparator);
        return items.toArray(new JSONObject[items.size()]);
    }

    /**
     * A missing availability flag counts as available, and order types outside the three cases are
     * always available.
     */
    public static boolean isAvailableInThisMode(JSONObject item, OrderType orderType) {
        boolean value = true;
        switch (orderType) {
            case COMMANDE_SUR_PLACE:
                value = item.optBoolean("available_on_the_spot", true);
                break;
            case COMMANDE_A_EMPORTER:
                value = item.optBoolean("available_takeaway", true);
                break;
            case COMMANDE_A_LIVRER:
                value = item.optBoolean("available_delivery", true);
        }
        return value;
    }

    /**
     * Static, so it reaches the outer static flags but not instance fields; instance settings
     * arrive as update() arguments.
     */
    public static class ViewHolder {

        private final ImageView imgItem, imgItem2, imgQuantity;

        private final TextView txtItem, txtQuantity;

        public final TextView txtName, txtPrice;

        /**
         * Default background for name and price in bakery mode when the item has no "color".
         */
        private static final int COL1 = 0xff4087b6;

        public ViewHolder(View v) {
            imgItem = v.findViewById(R.id.imgItem);
            txtItem = v.findViewById(R.id.txtItem);
            imgItem2 = v.findViewById(R.id.imgItem2);
            txtName = v.findViewById(R.id.txtName);
            txtPrice = v.findViewById(R.id.txtPrice);
            imgQuantity = v.findViewById(R.id.imgQuantity);
            txtQuantity = v.findViewById(R.id.txtQuantity);
        }

        public void update(JSONObject item, String path, boolean shouldDisplayImg, ImageCache imageCache, boolean dontHideNameSuffix) {
            String name = item.optString("name").trim();
            // Case-insensitive suffix strip: "Pain|kg" becomes "Pain".
            if (name.toUpperCase().endsWith("|KG"))
                name = name.substring(0, name.length() - 3);
            // Guarantees a non-empty name, which the charAt(0) initials code below relies on.
            if (name.isEmpty())
                name = "Pas de nom";
            Integer color = null;
            if (item.has("color")) color = item.optInt("color");

            // Bakery mode ignores shouldDisplayImg. It colours the name and the price's parent
            // view, and puts any image in imgItem2.
            if (bakeryMode) {
                if (imgItem != null) imgItem.setVisibility(View.GONE);
                if (txtItem != null) txtItem.setVisibility(View.GONE);
                if (color == null) {
                    txtName.setBackgroundColor(COL1);
                    ((View) (txtPrice.getParent())).setBackgroundColor(COL1);
                } else {
                    txtName.setBackgroundColor(color);
                    ((View) (txtPrice.getParent())).setBackgroundColor(color);
                }
                if (displayItemsImagesPref) {
                    String imageFile = "";
                    // A missing or JSON-null "image" loads the placeholder instead of a file path.
                    if (!item.isNull("image"))
                        imageFile = item.optString("image");
                    if (!imageFile.isEmpty())
                        imageCache.load(path + imageFile, imgItem2);
                    else {
                        imageCache.loadPlaceholder(imgItem2);
                    }
                    imgItem2.setVisibility(View.VISIBLE);
                } else
                    imgItem2.setVisibility(View.GONE);
            } else if (shouldDisplayImg) {
                String imageFile = "";
                if (!item.isNull("image"))
                    imageFile = item.optString("image");
                if (!imageFile.isEmpty())
                    imageCache.load(path + imageFile, imgItem);
                else {
                    imageCache.loadPlaceholder(imgItem);
                }
                if (txtItem != null) txtItem.setVisibility(View.GONE);
                if (imgItem != null) imgItem.setVisibility(View.VISIBLE);
            } else {
                imgItem.setVisibility(View.GONE);

                int spaceIndex = name.indexOf(' ');
                char initial1, initial2;
                initial1 = Character.toUpperCase(name.charAt(0));
                // The second initial comes from the letter after the first space. With no space,
                // the name's second letter is used. For example, "Café crème" gives "CC". A name
                // of a single character repeats its first letter.
                initial2 = Character.toUpperCase(spaceIndex != -1 ? name.charAt(spaceIndex + 1) : (name.length() > 1 ? name.charAt(1) : name.charAt(0)));
                // Skips an apostrophe in second place. "L'orange" has no space, so its initials
                // become "LO" from charAt(2).
                if (initial2 == '\'')
                    initial2 = Character.toUpperCase(name.charAt(2));

                // Derived fallback colour: for "CC", each channel is (2 * 5) + 50 = 60, giving
                // rgb(60, 60, 0).
                int color2 = Color.rgb((initial1 - 'A') * 5 + 50, (initial2 - 'A') * 5 + 50, 0);
                int col = color != null ? color : color2;

                // When initials are shown, colour goes on their badge. Otherwise the name and
                // price background get it instead.
                if (!hideInitials) {
                    String ini = "" + initial1 + initial2;
                    txtItem.setText(ini.toUpperCase());
                    txtItem.setTextColor(Color.WHITE);
                    txtItem.setVisibility(View.VISIBLE);
                    if (addColor)
                        txtItem.setBackgroundColor(col);
                } else {
                    txtItem.setVisibility(View.GONE);
                    if (addColor) {
                        txtName.setBackgroundColor(col);
                        ((View) (txtPrice.getParent())).setBackgroundColor(col);
                    }
                }
            }
            // Case-sensitive removal of the literal words "junior" and "sénior" from names of
            // items that have "duplicates".
            if (item.has("duplicates") && !dontHideNameSuffix)
                name = name.replace("junior", "").replace("s\u00e9nior", "");
            txtName.setText(name);
            // The price is hidden when it is null and initials are shown, or when the duplicate
            // suffix is being stripped.
            if ((item.isNull("price") && !hideInitials) || (item.has("duplicates") && !dontHideNameSuffix))
                txtPrice.setVisibility(View.INVISIBLE);
            else
                txtPrice.setVisibility(View.VISIBLE);
            if (!item.isNull("price"))
                txtPrice.setText(Price.formatWithSymbol(Price.get(item, "price")));
            // hidePrice() overrides every earlier visibility choice.
            if (hidePrice)
                txtPrice.setVisibility(View.INVISIBLE);

            // Stock keys are prefixed "item_" or "menu_". "duplication_mode" defaults to 0,
            // ItemStock.INFINITY shows as "∞", and categories get empty text.
            if (moduleStocks && ItemStock.DATA != null) {
                String id = null;
                if (item.has("idItem"))
                    id = "item_" + item.optString("idItem");
                else if (item.has("idMenu"))
                    id = "menu_" + item.optString("idMenu");
                if (id != null) {
                    int quantity = ItemStock.GET(id, item.optInt("duplication_mode"));
                    if (quantity == ItemStock.INFINITY)
                        txtQuantity.setText("\u221e");
                    else
                        txtQuantity.setText(Integer.toString(quantity));
                } else
                    txtQuantity.setText("");
            }
        }
    }

    private class ItemsFilter extends Filter {
        /**
         * Android runs this off the UI thread. A non-empty query matches a name containing it,
         * compared in lower case under the French locale, or an "idItem" or "idMenu" starting with
         * it: "12" matches idItem "123". An empty or null query returns null values, which
         * publishResults reads as a request to restore.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            String cmp = constraint == null ? "" : constraint.toString().trim();
            if (cmp.length() > 0) {
                cmp = cmp.toLowerCase(Locale.FRANCE);
                List<JSONObject> result = new ArrayList<>();
                for (JSONObject item : allItemsByOrderType[orderType]) {
                    if (item.optString("name").toLowerCase(Locale.FRANCE).contains(cmp) || item.optString("idItem").startsWith(cmp) || item.optString("idMenu").startsWith(cmp))
                        result.add(item);
                }
                filterResults.values = result;
                filterResults.count = result.size();
            } else filterResults.values = null;
            return filterResults;
        }

        /**
         * Only the first non-empty search saves currentItems into previousItems, so chained
         * searches still restore the list from before searching began. An empty query with nothing
         * saved leaves the view unchanged.
         */
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection ConstantConditions
            if (results.values == null) {
                if (previousItems == null) return;
                currentItems = previousItems;
                filteredItems = null;
                previousItems = null;
            } else {
                if (previousItems == null)
                    previousItems = currentItems;
                currentItems = null;
                //noinspection unchecked
                filteredItems = (List<JSONObject>) results.values;
            }
            notifyDataSetChanged();
        }
    }
}
