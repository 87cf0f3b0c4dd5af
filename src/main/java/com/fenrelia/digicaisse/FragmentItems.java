/*
 * Shows the sellable entries (items, menus and their categories) held in the shared Data JSON maps
 * in a grid, and turns a tap, a typed filter plus Enter, or a scanned barcode into either an
 * AddItem event on Bus or a dialog (buy, per-kilo, choose-size, custom item). In bakery mode a
 * GridLayout of category tiles, built by sortByPosition, replaces the two content buttons, and
 * each tile keeps its own colour in its R.id.holder tag so selection highlights can be undone.
 * Long presses on a cell or a tile record the target in itemLongPressed or itemLongPressed2 and
 * open a colour dialog; the later Events.ColorSet handler stores the colour through createOrUpdate
 * and only then patches the JSON and the views. Views are wired in onCreateView only when
 * Data.menus is non-null, init then selects defaultView, and the onEvent handlers run only between
 * the Bus registration in onStart and the unregistration in onStop.
 */
package com.fenrelia.digicaisse;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterCategories;
import com.fenrelia.digicaisse.adapters.AdapterItems;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemMenu;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.database.Color;
import com.fenrelia.digicaisse.database.DBHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment
public class FragmentItems extends NetworkFragment implements IBackCallback {

    /**
     * Holds the current search text and is kept across instance-state saves; an empty string means
     * no filter is active. The TextWatcher reads it before overwriting it, so it also tells
     * whether a change starts a new search.
     */
    @InstanceState
    protected String filter = "";
    /**
     * Feeds gridItems; its contents are replaced by setItems, switchItemsType, switchOrderType,
     * empty and its Filter.
     */
    @Bean
    protected AdapterItems adapterItems;

    /**
     * Passed to every AdapterItems.sortByPosition call; updated by the OrderTypeChanged and
     * SetOrder handlers and set back to COMMANDE_SUR_PLACE on each bakery-mode view creation.
     */
    private OrderType orderType = OrderType.COMMANDE_SUR_PLACE;
    /**
     * Tagged "menus" or "a_la_carte" in onCreateView, depending on the menusBefore preference;
     * switchContent dispatches on that tag rather than on which button it is.
     */
    private ViewGroup btnContent1;
    private ViewGroup btnContent2;
    private EditText editFilter;
    private View btnClearFilter;
    /**
     * The first content button left visible (btnContent1 unless it was hidden); init and the
     * SetOrder handler return to it. Stays null when Data.menus was null at view creation.
     */
    private View defaultView;
    /**
     * Filled by the generated code after onCreateView returns, so the listeners set up there only
     * read it when they fire.
     */
    @ViewById
    protected View btnGoBack;
    private TextView txtCategoryName;
    private GridLayout gridCategories;
    /**
     * Child views tagged "highlight" inside each content button; their visibility marks the active
     * list, and goBack relies on it to pick which button to re-click.
     */
    private View highlightContent1;
    private View highlightContent2;
    /**
     * Grid cell whose colour is being edited; set on long press and read and cleared by the
     * ColorSet handler, which checks it before itemLongPressed2.
     */
    private JSONObject itemLongPressed;
    /**
     * Category tile whose colour is being edited; pickColor2 clears itemLongPressed so this one
     * wins in the ColorSet handler.
     */
    private AdapterCategories.Category itemLongPressed2;
    /**
     * Back-button visibility saved when a search starts, restored when the search text becomes
     * empty again.
     */
    private int backButtonPrevVisibility;
    /**
     * ORMLite DAO over the stored colour rows; only createOrUpdate uses it.
     */
    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<Color, Integer> colorsDao;
    private View gridCategoriesScroll;
    /**
     * Read from preferences once per onCreateView; when true the filter box stops live-filtering
     * and instead collects a barcode until Enter.
     */
    private boolean barcodeScannerAttached;

    /**
     * Click handler for bakery tiles. Type 2 tiles (menus without a category) add the menu or only
     * highlight it when its price is 0; type 0 and 1 tiles select the category and load its
     * entries; the ITEM_CUSTOM tile opens the custom-item dialog.
     */
    public final View.OnClickListener onCategoryClick = view -> {
        AdapterCategories.Category category = (AdapterCategories.Category) view.getTag(R.id.data);
        if (category != AdapterCategories.ITEM_CUSTOM) {
            if (category.type == 2) {
                try {
                    JSONObject menu = Data.menus.getJSONObject(category.id);

                    // A menu whose price Price.get returns as 0 is not added; the tile is only
                    // highlighted the same way a category tile is.
                    if (Price.get(menu, "price") == 0) {
                        int max = gridCategories.getChildCount();
                        for (int l = 0; l < max; l++) {
                            View child = gridCategories.getChildAt(l);
                            if (child == view) {
                                continue;
                            }
                            // Each tile's own colour lives in its R.id.holder tag, so every other
                            // tile is restored and only the tapped one keeps ColorSelected.
                            child.setBackgroundColor((Integer) child.getTag(R.id.holder));
                        }
                        view.setBackgroundColor(AdapterCategories.ColorSelected);
                        return;
                    }

                    // A menu counts as customizable when options or items is non-empty, or when
                    // ingredients is a non-empty JSONArray; an ingredients value of any other type
                    // is ignored. Example: options [], items [], ingredients ["x"] gives true.
                    boolean customizable = menu.getJSONArray("options").length() > 0 || menu.getJSONArray("items").length() > 0;
                    if (!customizable && menu.has("ingredients")) {
                        Object ingredients = menu.get("ingredients");
                        if (ingredients instanceof JSONArray) {
                            customizable = ((JSONArray) ingredients).length() > 0;
                        }
                    }
                    if (customizable) {
                        FragmentManager fragmentManager = getFragmentManager();
                        // While a dialog tagged "buy" is shown, a customizable entry is not added
                        // at all, even in fast-add mode; this keeps a second buy dialog from
                        // stacking.
                        if (fragmentManager.findFragmentByTag("buy") == null) {
                            // Fast-add mode posts the entry with its default choices instead of
                            // opening DialogBuy.
                            if (app.prefs.fastAddMode().get()) {
                                BaseItem item = new ItemMenu(category.id);
                                Bus.post(new MrepEvents.AddItem(item));
                            } else {
                                ItemMenu item = new ItemMenu(category.id);
                                DialogFragment dialog = DialogBuy_.builder().item(item).build();
                                Fragments.dialog(dialog, "buy");
                            }
                        }
                    } else {
                        // Entries with nothing to customize are added straight away, whether or
                        // not a buy dialog is open.
                        BaseItem item = new ItemMenu(category.id);
                        Bus.post(new MrepEvents.AddItem(item));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The event is posted before the highlight and list update, so listeners see the
                // selection even if the JSON lookup below fails.
                Bus.post(new Events.CategorySelected(category.name));

                int max = gridCategories.getChildCount();
                for (int l = 0; l < max; l++) {
                    View child = gridCategories.getChildAt(l);
                    if (child == view) {
                        continue;
                    }
                    child.setBackgroundColor((Integer) child.getTag(R.id.holder));
                }
                view.setBackgroundColor(AdapterCategories.ColorSelected);
                try {
                    JSONObject[] menus;
                    // Type 1 tiles list menu ids from Data.categoriesMenu resolved against
                    // Data.menus; type 0 tiles list item ids from Data.categories resolved against
                    // Data.items.
                    if (category.type == 1) {
                        JSONObject jc = Data.categoriesMenu.getJSONObject(category.id);
                        JSONArray items = jc.getJSONArray("items");
                        menus = AdapterItems.sortByPosition(Data.menus, items, orderType);
                    } else {
                        JSONObject jc = Data.categories.getJSONObject(category.id);
                        JSONArray items = jc.getJSONArray("items");
                        menus = AdapterItems.sortByPosition(Data.items, items, orderType);
                    }
                    adapterItems.setItems(menus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Fragments.dialog(new DialogCustomItem_(), "CustomItem");
        }
    };

    /**
     * Click handler for grid cells. Cells drawn with an alpha other than 1 are refused as out of
     * stock; the others are dispatched on which id key the cell's JSON carries, checked in the
     * order idItem, idMenu, idCat, idCatmenu.
     */
    private final AdapterView.OnItemClickListener addItemToBasket = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (view.getAlpha() != 1) {
                Popup.dialog("Non disponible", "Cet élément n'est pas en stock.");
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                JSONObject json = (JSONObject) view.getTag(R.id.data);
                try {
                    if (json.has("idItem")) {
                        // Upper-casing with the French locale makes a name ending in "|kg" match
                        // as well; the whole cell JSON is handed to the per-kilo dialog as a
                        // string.
                        String name = json.optString("name").toUpperCase(Locale.FRANCE);
                        if (name.endsWith("|KG")) {
                            DialogFragment dialog = DialogItemPerKilo_.builder().strItemPerKilo(json.toString()).build();
                            Fragments.dialog(dialog, "PerKilo");
                        } else {
                            String idItem = json.getString("idItem");
                            JSONObject item = Data.items.getJSONObject(idItem);
                            // Items that list duplicates (sizes) go to the size chooser first; the
                            // handler for Events.ItemSizePicked further down repeats the
                            // customizable test for a chosen item id.
                            JSONArray duplicates = item.optJSONArray("duplicates");
                            if (duplicates != null) {
                                DialogFragment dialog = DialogChooseItemSize_.builder().strItemInfo(item.toString()).build();
                                Fragments.dialog(dialog, "ChooseSize");
                            } else {
                                // Unlike menus, an item's own items array is not consulted; only
                                // options and a non-empty ingredients array make it customizable.
                                boolean customizable = item.getJSONArray("options").length() > 0;
                                if (!customizable && item.has("ingredients")) {
                                    Object ingredients = item.get("ingredients");
                                    if (ingredients instanceof JSONArray) {
                                        customizable = ((JSONArray) ingredients).length() > 0;
                                    }
                                }
                                if (customizable) {
                                    if (fragmentManager.findFragmentByTag("buy") == null) {
                                        if (app.prefs.fastAddMode().get()) {
                                            BaseItem item_ = new ItemSimple(idItem);
                                            Bus.post(new MrepEvents.AddItem(item_));
                                        } else {
                                            ItemSimple item_ = new ItemSimple(idItem);
                                            DialogFragment dialog = DialogBuy_.builder().item(item_).build();
                                            Fragments.dialog(dialog, "buy");
                                        }
                                    }
                                } else {
                                    BaseItem item_ = new ItemSimple(idItem);
                                    Bus.post(new MrepEvents.AddItem(item_));
                                }
                            }
                        }
                    } else if (json.has("idMenu")) {
                        String idMenu = json.getString("idMenu");
                        JSONObject menu = Data.menus.getJSONObject(idMenu);
                        boolean customizable = menu.getJSONArray("options").length() > 0 || menu.getJSONArray("items").length() > 0;
                        if (!customizable && menu.has("ingredients")) {
                            Object ingredients = menu.get("ingredients");
                            if (ingredients instanceof JSONArray) {
                                customizable = ((JSONArray) ingredients).length() > 0;
                            }
                        }
                        if (customizable) {
                            if (fragmentManager.findFragmentByTag("buy") == null) {
                                if (app.prefs.fastAddMode().get()) {
                                    BaseItem item_ = new ItemMenu(idMenu);
                                    Bus.post(new MrepEvents.AddItem(item_));
                                } else {
                                    ItemMenu item_ = new ItemMenu(idMenu);
                                    DialogFragment dialog = DialogBuy_.builder().item(item_).build();
                                    Fragments.dialog(dialog, "buy");
                                }
                            }
                        } else {
                            BaseItem item = new ItemMenu(idMenu);
                            Bus.post(new MrepEvents.AddItem(item));
                        }
                    } else if (json.has("idCat")) {
                        // Subcategory cells replace the grid contents instead of adding anything;
                        // filling txtCategoryName is what later makes onBackPressed route to
                        // goBack.
                        String idCat = json.getString("idCat");
                        JSONObject category = Data.categories.getJSONObject(idCat);
                        JSONArray items = category.getJSONArray("items");
                        JSONObject[] items_ = AdapterItems.sortByPosition(Data.items, items, orderType);
                        adapterItems.setItems(items_);
                        txtCategoryName.setText(json.getString("name"));
                        btnGoBack.setVisibility(View.VISIBLE);
                        Bus.post(new Events.CategorySelected(json.getString("name")));
                    } else if (json.has("idCatmenu")) {
                        String idCat = json.getString("idCatmenu");
                        JSONObject category = Data.categoriesMenu.getJSONObject(idCat);
                        JSONArray items = category.getJSONArray("items");
                        JSONObject[] items_ = AdapterItems.sortByPosition(Data.menus, items, orderType);
                        adapterItems.setItems(items_);
                        txtCategoryName.setText(json.getString("name"));
                        btnGoBack.setVisibility(View.VISIBLE);
                        Bus.post(new Events.CategorySelected(json.getString("name")));
                    }
                } catch (JSONException e) {
                    // JSON failures here are sent to both crash reporters and printed; the tap is
                    // then dropped.
                    Crashlytics.logException(e);
                    Crittercism.logHandledException(e);
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Long press on a grid cell. The current colour is read from a ColorDrawable background, 0
     * when there is none. Entries flagged "custom" open the custom-item configuration dialog
     * instead of the plain colour picker. Returning true consumes the press so the click handler
     * does not also fire.
     */
    private final AdapterView.OnItemLongClickListener pickColor = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            itemLongPressed = (JSONObject) view.getTag(R.id.data);
            ColorDrawable color = (ColorDrawable) view.getBackground();
            final int currentColor = (color == null) ? 0 : color.getColor();
            if (!itemLongPressed.optBoolean("custom")) {
                DialogFragment dialog = DialogColorPicker_.builder().currentColor(currentColor).build();
                Fragments.dialog(dialog, "ColorPicker");
            } else {
                // optInt gives 0 when idIC is absent; a cell without idMenu is treated as an item
                // and passes its idItem.
                int subcategory = itemLongPressed.optInt("idIC");
                String itemId;
                boolean isMenu;
                if (itemLongPressed.has("idMenu")) {
                    itemId = itemLongPressed.optString("idMenu");
                    isMenu = true;
                } else {
                    itemId = itemLongPressed.optString("idItem");
                    isMenu = false;
                }
                Fragments.dialog(DialogCustomItemConfig_.builder()
                        .currentColor(currentColor)
                        .idIC(subcategory)
                        .idItem(itemId)
                        .isMenu(isMenu)
                        .build(), "CustomItemConfig");
            }
            return true;
        }
    };

    /**
     * Long press on a bakery tile. itemLongPressed is cleared so the ColorSet handler applies the
     * colour to this tile; the ITEM_CUSTOM tile has no stored colour, so the press is consumed and
     * nothing opens.
     */
    private final View.OnLongClickListener pickColor2 = view -> {
        itemLongPressed = null;
        itemLongPressed2 = (AdapterCategories.Category) view.getTag(R.id.data);
        if (itemLongPressed2 == AdapterCategories.ITEM_CUSTOM) {
            itemLongPressed2 = null;
        } else {
            ColorDrawable color = (ColorDrawable) view.getBackground();
            int currentColor = (color == null) ? 0 : color.getColor();
            DialogFragment dialog = DialogColorPicker_.builder().currentColor(currentColor).build();
            Fragments.dialog(dialog, "ColorPicker");
        }
        return true;
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below except the return is skipped when Data.menus is null; the fields stay
        // null and init does not call switchContent because defaultView is also null.
        View view = inflater.inflate(R.layout.fragment_items, container, false);

        LayoutInflater inflaterFinal = inflater;
        barcodeScannerAttached = app.prefs.barcodeScannerAttached().get();
        if (Data.menus != null) {
            // Bakery mode starts every new view at COMMANDE_SUR_PLACE, whatever an earlier
            // OrderTypeChanged set.
            if (app.prefs.bakeryMode().get()) {
                orderType = OrderType.COMMANDE_SUR_PLACE;
            }
            btnContent1 = (ViewGroup) view.findViewById(R.id.btnContent1);
            highlightContent1 = btnContent1.findViewWithTag("highlight");
            btnContent2 = (ViewGroup) view.findViewById(R.id.btnContent2);
            highlightContent2 = btnContent2.findViewWithTag("highlight");

            // The preference decides both label and tag, so switchContent and the highlight
            // mapping must follow the same rule.
            if (app.prefs.menusBefore().get()) {
                btnContent1.setTag("menus");
                ((TextView) btnContent1.getChildAt(0)).setText("Menus");
                btnContent2.setTag("a_la_carte");
                ((TextView) btnContent2.getChildAt(0)).setText("A la carte");
            } else {
                btnContent1.setTag("a_la_carte");
                ((TextView) btnContent1.getChildAt(0)).setText("A la carte");
                btnContent2.setTag("menus");
                ((TextView) btnContent2.getChildAt(0)).setText("Menus");
            }

            GridView gridItems = (GridView) view.findViewById(R.id.gridItems);
            gridItems.setAdapter(adapterItems);
            gridItems.setOnItemClickListener(addItemToBasket);
            gridItems.setOnItemLongClickListener(pickColor);
            gridItems.setEmptyView(view.findViewById(R.id.txtNothing));

            // The menus button is hidden when there are neither menus nor menu categories, the
            // à-la-carte button when there are no item categories. Example: menusBefore true and
            // Data.categories empty hides btnContent2, so defaultView becomes btnContent1.
            if (Data.menus.length() == 0 && Data.categoriesMenu.length() == 0) {
                if (app.prefs.menusBefore().get()) {
                    btnContent1.setVisibility(View.GONE);
                } else {
                    btnContent2.setVisibility(View.GONE);
                }
            }
            if (Data.categories.length() == 0) {
                if (app.prefs.menusBefore().get()) {
                    btnContent2.setVisibility(View.GONE);
                } else {
                    btnContent1.setVisibility(View.GONE);
                }
            }
            // If both buttons were hidden, btnContent2 is still chosen even though it is not
            // visible.
            if (btnContent1.getVisibility() == View.VISIBLE) {
                defaultView = btnContent1;
            } else {
                defaultView = btnContent2;
            }

            // The separator only makes sense between two visible buttons, so it goes as soon as
            // either side is hidden.
            if ((Data.menus.length() == 0 && Data.categoriesMenu.length() == 0) || Data.categories.length() == 0) {
                view.findViewById(R.id.separator).setVisibility(View.GONE);
            }

            btnClearFilter = view.findViewById(R.id.btnClearFilter);
            editFilter = (EditText) view.findViewById(R.id.editFilter);
            // Without a scanner the box filters live as the user types; with one, no watcher is
            // attached and the text is only acted on at Enter.
            if (!barcodeScannerAttached) {
                editFilter.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // filter still holds the text from before this change, so an empty value
                        // means a search is just starting: save the back button state and show the
                        // back and clear buttons. Example: typing "p" then "i" runs this block on
                        // "p" only.
                        if (filter.isEmpty()) {
                            backButtonPrevVisibility = btnGoBack.getVisibility();
                            btnGoBack.setVisibility(View.VISIBLE);
                            btnClearFilter.setVisibility(View.VISIBLE);
                            if (app.prefs.bakeryMode().get()) {
                                gridCategoriesScroll.setVisibility(View.GONE);
                            }
                        }
                        // filter must be updated after the check above and before the branches
                        // below, which use the new value.
                        filter = editable.toString();
                        if (!filter.isEmpty()) {
                            // Only the highlight that is showing is hidden; goBack later checks
                            // highlightContent1 to decide which button to re-click.
                            if (highlightContent1.getVisibility() == View.VISIBLE) {
                                highlightContent1.setVisibility(View.GONE);
                            } else if (highlightContent2.getVisibility() == View.VISIBLE) {
                                highlightContent2.setVisibility(View.GONE);
                            }
                            adapterItems.getFilter().filter(filter);
                        } else {
                            // The text became empty, so undo what the start of the search changed
                            // and pass null to clear the adapter's filter.
                            btnClearFilter.setVisibility(View.GONE);
                            btnGoBack.setVisibility(backButtonPrevVisibility);
                            if (app.prefs.bakeryMode().get()) {
                                gridCategoriesScroll.setVisibility(View.VISIBLE);
                            }
                            adapterItems.getFilter().filter(null);
                        }
                    }
                });
            } else {
                editFilter.setHint("Scannez un code-barre");
            }
            // Reacts only to the key-up of Enter or the numeric-pad Enter and consumes it in every
            // branch; all other keys return false so the EditText still receives typing.
            editFilter.setOnKeyListener((view2, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    if (barcodeScannerAttached) {
                        FragmentManager fragmentManager = getFragmentManager();
                        // Scanner mode: the code is matched against short_description of every
                        // entry in AdapterItems.allItems, the first match is dispatched like a
                        // tap, and the loop breaks. An empty code is consumed with no action.
                        String barcode = editFilter.getText().toString().trim();
                        if (!barcode.isEmpty()) {
                            for (JSONObject item : AdapterItems.allItems) {
                                try {
                                    // The short description holds the item's barcode
                                    String barcode_ = item.getString("short_description");
                                    if (barcode_.equals(barcode)) {
                                        if (item.has("idItem")) {
                                            String name = item.optString("name").toUpperCase(Locale.FRANCE);
                                            if (name.endsWith("|KG")) {
                                                DialogFragment dialog = DialogItemPerKilo_.builder().strItemPerKilo(item.toString()).build();
                                                Fragments.dialog(dialog, "PerKilo");
                                            } else {
                                                String idItem = item.getString("idItem");
                                                JSONObject item_ = Data.items.getJSONObject(idItem);
                                                JSONArray duplicates = item_.optJSONArray("duplicates");
                                                if (duplicates != null) {
                                                    DialogFragment dialog = DialogChooseItemSize_.builder().strItemInfo(item_.toString()).build();
                                                    Fragments.dialog(dialog, "ChooseSize");
                                                    // Returning here skips the clearing and refocus
                                                    // below, so the scanned code stays in the box while
                                                    // the size chooser is open.
                                                    return true;
                                                }
                                                boolean customizable = item_.getJSONArray("options").length() > 0;
                                                if (!customizable && item_.has("ingredients")) {
                                                    Object ingredients = item_.get("ingredients");
                                                    if (ingredients instanceof JSONArray) {
                                                        customizable = ((JSONArray) ingredients).length() > 0;
                                                    }
                                                }
                                                if (customizable) {
                                                    if (fragmentManager.findFragmentByTag("buy") == null) {
                                                        if (app.prefs.fastAddMode().get()) {
                                                            BaseItem item2 = new ItemSimple(idItem);
                                                            Bus.post(new MrepEvents.AddItem(item2));
                                                        } else {
                                                            ItemSimple item2 = new ItemSimple(idItem);
                                                            DialogFragment dialog = DialogBuy_.builder().item(item2).build();
                                                            Fragments.dialog(dialog, "buy");
                                                        }
                                                    }
                                                } else {
                                                    BaseItem item2 = new ItemSimple(idItem);
                                                    Bus.post(new MrepEvents.AddItem(item2));
                                                }
                                            }
                                        } else if (item.has("idMenu")) {
                                            String idMenu = item.getString("idMenu");
                                            JSONObject menu = Data.menus.getJSONObject(idMenu);
                                            boolean customizable = menu.getJSONArray("options").length() > 0 || menu.getJSONArray("items").length() > 0;
                                            if (!customizable && menu.has("ingredients")) {
                                                Object ingredients = menu.get("ingredients");
                                                if (ingredients instanceof JSONArray) {
                                                    customizable = ((JSONArray) ingredients).length() > 0;
                                                }
                                            }
                                            if (customizable) {
                                                if (fragmentManager.findFragmentByTag("buy") == null) {
                                                    if (app.prefs.fastAddMode().get()) {
                                                        BaseItem item2 = new ItemMenu(idMenu);
                                                        Bus.post(new MrepEvents.AddItem(item2));
                                                    } else {
                                                        ItemMenu item2 = new ItemMenu(idMenu);
                                                        DialogFragment dialog = DialogBuy_.builder().item(item2).build();
                                                        Fragments.dialog(dialog, "buy");
                                                    }
                                                }
                                            } else {
                                                BaseItem item2 = new ItemMenu(idMenu);
                                                Bus.post(new MrepEvents.AddItem(item2));
                                            }
                                        }
                                        break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The box is emptied for the next scan and focus is requested again
                            // after 100 ms via handler, after the current key event has been
                            // processed.
                            editFilter.setText("");
                            handler.postDelayed(() -> editFilter.requestFocus(), 100);
                            return true;
                        }
                        return true;
                    } else if (editFilter.getText().toString().trim().length() == 0) {
                        return true;
                    } else {
                        // Manual mode: position 0 of the filtered adapter is dispatched with the
                        // same rules as a tap, so typing a partial name and pressing Enter adds
                        // the first match. With no match only the box is cleared.
                        if (adapterItems.getCount() > 0) {
                            FragmentManager fragmentManager = getFragmentManager();
                            JSONObject json = adapterItems.getItem(0);
                            try {
                                if (json.has("idItem")) {
                                    String name = json.optString("name").toUpperCase(Locale.FRANCE);
                                    if (name.endsWith("|KG")) {
                                        DialogFragment dialog = DialogItemPerKilo_.builder().strItemPerKilo(json.toString()).build();
                                        Fragments.dialog(dialog, "PerKilo");
                                    } else {
                                        String idItem = json.getString("idItem");
                                        JSONObject item = Data.items.getJSONObject(idItem);
                                        JSONArray duplicates = item.optJSONArray("duplicates");
                                        if (duplicates != null) {
                                            DialogFragment dialog = DialogChooseItemSize_.builder().strItemInfo(item.toString()).build();
                                            Fragments.dialog(dialog, "ChooseSize");
                                            return true;
                                        }
                                        boolean customizable = item.getJSONArray("options").length() > 0;
                                        if (!customizable && item.has("ingredients")) {
                                            Object ingredients = item.get("ingredients");
                                            if (ingredients instanceof JSONArray) {
                                                customizable = ((JSONArray) ingredients).length() > 0;
                                            }
                                        }
                                        if (customizable) {
                                            if (fragmentManager.findFragmentByTag("buy") == null) {
                                                if (app.prefs.fastAddMode().get()) {
                                                    BaseItem item_ = new ItemSimple(idItem);
                                                    Bus.post(new MrepEvents.AddItem(item_));
                                                } else {
                                                    ItemSimple item_ = new ItemSimple(idItem);
                                                    DialogFragment dialog = DialogBuy_.builder().item(item_).build();
                                                    Fragments.dialog(dialog, "buy");
                                                }
                                            }
                                        } else {
                                            BaseItem item_ = new ItemSimple(idItem);
                                            Bus.post(new MrepEvents.AddItem(item_));
                                        }
                                    }
                                } else if (json.has("idMenu")) {
                                    String idMenu = json.getString("idMenu");
                                    JSONObject menu = Data.menus.getJSONObject(idMenu);
                                    boolean customizable = menu.getJSONArray("options").length() > 0 || menu.getJSONArray("items").length() > 0;
                                    if (!customizable && menu.has("ingredients")) {
                                        Object ingredients = menu.get("ingredients");
                                        if (ingredients instanceof JSONArray) {
                                            customizable = ((JSONArray) ingredients).length() > 0;
                                        }
                                    }
                                    if (customizable) {
                                        if (fragmentManager.findFragmentByTag("buy") == null) {
                                            if (app.prefs.fastAddMode().get()) {
                                                BaseItem item = new ItemMenu(idMenu);
                                                Bus.post(new MrepEvents.AddItem(item));
                                            } else {
                                                ItemMenu item = new ItemMenu(idMenu);
                                                DialogFragment dialog = DialogBuy_.builder().item(item).build();
                                                Fragments.dialog(dialog, "buy");
                                            }
                                        }
                                    } else {
                                        BaseItem item = new ItemMenu(idMenu);
                                        Bus.post(new MrepEvents.AddItem(item));
                                    }
                                } else if (json.has("idCat")) {
                                    String idCat = json.getString("idCat");
                                    JSONObject category = Data.categories.getJSONObject(idCat);
                                    JSONArray items = category.getJSONArray("items");
                                    JSONObject[] items_ = AdapterItems.sortByPosition(Data.items, items, orderType);
                                    adapterItems.setItems(items_);
                                    txtCategoryName.setText(json.getString("name"));
                                    btnGoBack.setVisibility(View.VISIBLE);
                                    Bus.post(new Events.CategorySelected(json.getString("name")));
                                } else if (json.has("idCatmenu")) {
                                    String idCat = json.getString("idCatmenu");
                                    JSONObject category = Data.categoriesMenu.getJSONObject(idCat);
                                    JSONArray items = category.getJSONArray("items");
                                    JSONObject[] items_ = AdapterItems.sortByPosition(Data.menus, items, orderType);
                                    adapterItems.setItems(items_);
                                    txtCategoryName.setText(json.getString("name"));
                                    btnGoBack.setVisibility(View.VISIBLE);
                                    Bus.post(new Events.CategorySelected(json.getString("name")));
                                }
                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                                Crittercism.logHandledException(e);
                                e.printStackTrace();
                            }
                        }
                        editFilter.setText("");
                        handler.postDelayed(() -> editFilter.requestFocus(), 100);
                        return true;
                    }
                }
                return false;
            });
            // Emptying the text runs the TextWatcher, when one is attached, which restores the
            // back button and tiles. On mini PCs or with a scanner focus stays in the box for the
            // next input; otherwise it moves to the root view and the keyboard is hidden.
            btnClearFilter.setOnClickListener(view2 -> {
                editFilter.setText("");
                if (app.prefs.miniPC().get() || barcodeScannerAttached) {
                    editFilter.requestFocus();
                } else {
                    getView().requestFocus();
                    Utils.hideKeyboard(app);
                }
            });
            txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);
            // Training mode only adds a visible banner here; nothing else in this fragment depends
            // on it.
            if (State.isInTrainingMode) {
                view.findViewById(R.id.txtTrainingMode).setVisibility(View.VISIBLE);
            }
            if (!app.prefs.displaySearch().get()) {
                view.findViewById(R.id.flSearch).setVisibility(View.GONE);
            }

            // Bakery mode hides the top bar with the content buttons and builds the tile strip
            // instead, ordering groups by menusBefore: menu categories, uncategorised menus, then
            // item categories, or item categories first.
            if (app.prefs.bakeryMode().get()) {
                view.findViewById(R.id.llTop).setVisibility(View.GONE);

                List<AdapterCategories.Category> categories = new ArrayList<>();
                if (app.prefs.menusBefore().get()) {
                    if (Data.categoriesMenu.length() > 0) {
                        List<AdapterCategories.Category> categoriesMenu = sortByPosition(Data.categoriesMenu);
                        categories.addAll(categoriesMenu);
                    }
                    if (Data.menus.length() > 0) {
                        List<AdapterCategories.Category> menusNoCategory = sortByPosition(Data.menus);
                        categories.addAll(menusNoCategory);
                    }
                    if (Data.categories.length() > 0) {
                        List<AdapterCategories.Category> categoriesItems = sortByPosition(Data.categories);
                        categories.addAll(categoriesItems);
                    }
                } else {
                    if (Data.categories.length() > 0) {
                        List<AdapterCategories.Category> categoriesItems = sortByPosition(Data.categories);
                        categories.addAll(categoriesItems);
                    }
                    if (Data.categoriesMenu.length() > 0) {
                        List<AdapterCategories.Category> categoriesMenu = sortByPosition(Data.categoriesMenu);
                        categories.addAll(categoriesMenu);
                    }
                    if (Data.menus.length() > 0) {
                        List<AdapterCategories.Category> menusNoCategory = sortByPosition(Data.menus);
                        categories.addAll(menusNoCategory);
                    }
                }
                // The custom-item tile is always last and is left out when a scanner is attached.
                if (!barcodeScannerAttached) {
                    categories.add(AdapterCategories.ITEM_CUSTOM);
                }

                gridCategoriesScroll = view.findViewById(R.id.gridCategoriesScroll);
                gridCategoriesScroll.setVisibility(View.VISIBLE);
                int numRow = app.prefs.numRowCategories().get();
                // Each row takes 72 dp, a 70 dp tile plus its 2 dp bottom margin. Example: numRow
                // 2 makes the strip 144 dp high.
                gridCategoriesScroll.getLayoutParams().height = Utils.dpToPx(app, 72 * numRow);

                gridCategories = (GridLayout) gridCategoriesScroll.findViewById(R.id.gridCategories);
                gridCategories.setRowCount(numRow);

                // Categories fill the grid column by column
                int indexRow = 0;
                int indexColumn = 0;
                // Example with numRow 2 and five tiles: positions are (row 0, col 0), (1, 0), (0,
                // 1), (1, 1), (0, 2); tiles get a left margin except in column 0 and a bottom
                // margin except in the last row.
                for (AdapterCategories.Category category : categories) {
                    GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams();
                    gridParam.width = Utils.dpToPx(app, 150f);
                    gridParam.height = Utils.dpToPx(app, 70f);
                    if (indexColumn != 0) {
                        gridParam.leftMargin = Utils.dpToPx(app, 2f);
                    }
                    if (indexRow != numRow - 1) {
                        gridParam.bottomMargin = Utils.dpToPx(app, 2f);
                    }
                    gridParam.columnSpec = GridLayout.spec(indexColumn, 1);
                    gridParam.rowSpec = GridLayout.spec(indexRow, 1);
                    // The Category is stored on the view under R.id.data (read back by both
                    // listeners and setColor), and each tile is expected to carry its base colour
                    // under R.id.holder.
                    View categoryView = AdapterCategories.getView(category, gridCategories, inflaterFinal);
                    categoryView.setOnClickListener(onCategoryClick);
                    categoryView.setOnLongClickListener(pickColor2);
                    gridCategories.addView(categoryView, gridParam);
                    if (indexRow < numRow - 1) {
                        indexRow++;
                    } else {
                        indexRow = 0;
                        indexColumn++;
                    }
                }
                // Column count of the item grid, applied only in bakery mode: 3 on 4:3 screens,
                // otherwise 4 with images and 5 without.
                if (app.prefs.screenRatio4by3().get()) {
                    ((GridView) view.findViewById(R.id.gridItems)).setNumColumns(3);
                } else {
                    if (app.prefs.displayItemsImages().get()) {
                        ((GridView) view.findViewById(R.id.gridItems)).setNumColumns(4);
                    } else {
                        ((GridView) view.findViewById(R.id.gridItems)).setNumColumns(5);
                    }
                }
            }
        }
        return view;
    }

    /**
     * Turns a JSON map of id to object into ordered tiles. Values that are not objects are skipped
     * by the swallowed exception, and entries with display set to false are left out (display
     * defaults to true). After sorting with AdapterItems.categoriesComparator each entry is
     * classified: a menu whose idCatmenu is null or absent becomes type 2, a menu that has a
     * category is dropped, and anything without idMenu becomes type 1 when it has idCatmenu or
     * type 0 keyed by idCat.
     */
    public static List<AdapterCategories.Category> sortByPosition(final JSONObject source) {
        List<JSONObject> temp = new ArrayList<>();
        for (Iterator<String> i = source.keys(); i.hasNext(); ) {
            String id = i.next();
            try {
                JSONObject tmp = source.getJSONObject(id);
                if (tmp.optBoolean("display", true)) {
                    temp.add(tmp);
                }
            } catch (JSONException e) {
            }
        }
        Collections.sort(temp, AdapterItems.categoriesComparator);

        List<AdapterCategories.Category> returned = new ArrayList<>();
        for (JSONObject item : temp) {
            // color stays null when the entry has no stored colour, which leaves the tile's
            // default look in place.
            Integer color = null;
            if (item.has("color")) {
                color = item.optInt("color");
            }
            // isNull is true both for a missing key and for JSON null. Example:
            // {"idMenu":"5","idCatmenu":"3"} yields no tile, while {"idMenu":"5"} yields a type 2
            // tile with id "5".
            boolean isMenuWithoutCategory = item.has("idMenu") && item.isNull("idCatmenu");
            if (isMenuWithoutCategory) {
                returned.add(new AdapterCategories.Category(2, item.optString("name"), item.optString("idMenu"), color));
            } else if (!item.has("idMenu")) {
                boolean isCatMenus = item.has("idCatmenu");
                String id;
                if (isCatMenus) {
                    id = item.optString("idCatmenu");
                } else {
                    id = item.optString("idCat");
                }
                returned.add(new AdapterCategories.Category(isCatMenus ? 1 : 0, item.optString("name"), id, color));
            }
        }
        return returned;
    }

    /**
     * Runs after the generated code has injected the views; it applies the default list once on
     * creation.
     */
    @AfterViews
    protected void init() {
        if (defaultView != null) {
            switchContent(defaultView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The onEvent handlers below only receive events while registered, so each must tolerate
        // not being called while the fragment is stopped.
        Bus.registerSticky(this, 1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // editFilter is null when Data.menus was null at view creation, hence the check; the box
        // grabs focus so keyboard or scanner input lands there.
        if (editFilter != null && (app.prefs.miniPC().get() || barcodeScannerAttached)) {
            editFilter.requestFocus();
        }
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops events from reaching the fragment during and
        // after its stop.
        Bus.unregister(this);
        super.onStop();
    }

    /**
     * Outside bakery mode the adapter re-sorts for the new type; in bakery mode the adapter's int
     * type is set from the ordinal and the grid emptied, so a tile must be tapped again.
     */
    public void onEvent(final Events.OrderTypeChanged event) {
        orderType = event.orderType;
        if (!app.prefs.bakeryMode().get()) {
            adapterItems.switchOrderType(orderType);
        } else {
            adapterItems.orderType = orderType.ordinal();
            adapterItems.empty();
        }
    }

    /**
     * The incoming order may carry its own type; in every case the view returns to defaultView.
     */
    public void onEvent(final MrepEvents.SetOrder event) {
        if (event.order != null) {
            orderType = event.order.type;
        }
        switchContent(defaultView);
    }

    @Click({R.id.btnContent1, R.id.btnContent2})
    public void switchContent(final View view) {
        Utils.hideKeyboard(app);

        if (app.prefs.bakeryMode().get()) {
            adapterItems.empty();
            if (!filter.isEmpty()) {
                btnClearFilter.performClick();
            }
        } else {
            highlightContent1.setVisibility(View.GONE);
            highlightContent2.setVisibility(View.GONE);

            // The tag, not the button identity, chooses the list; which highlight to show mirrors
            // the menusBefore layout from onCreateView.
            switch ((String) view.getTag()) {
                case "menus":
                    if (app.prefs.menusBefore().get()) {
                        highlightContent1.setVisibility(View.VISIBLE);
                    } else {
                        highlightContent2.setVisibility(View.VISIBLE);
                    }
                    adapterItems.switchItemsType(0);
                    break;
                case "a_la_carte":
                    if (app.prefs.menusBefore().get()) {
                        highlightContent2.setVisibility(View.VISIBLE);
                    } else {
                        highlightContent1.setVisibility(View.VISIBLE);
                    }
                    adapterItems.switchItemsType(1);
                    break;
            }
            // The search is cleared before the back button is set to INVISIBLE because clearing
            // restores the saved back-button visibility through the TextWatcher, which would
            // otherwise override it.
            if (!filter.isEmpty()) {
                btnClearFilter.performClick();
            }
            txtCategoryName.setText("");
            btnGoBack.setVisibility(View.INVISIBLE);
        }
    }

    @Click(R.id.btnGoBack)
    protected void goBack() {
        // Back first clears an active search; otherwise it re-clicks the active content button,
        // which resets the title and hides the back button. When neither highlight shows,
        // btnContent2 is clicked.
        if (!filter.isEmpty()) {
            btnClearFilter.performClick();
        } else if (highlightContent1.getVisibility() == View.VISIBLE) {
            btnContent1.performClick();
        } else {
            btnContent2.performClick();
        }
    }

    @Click(R.id.btnCustomItem)
    protected void addCustomItem() {
        DialogFragment dialog = new DialogCustomItem_();
        Fragments.dialog(dialog, "CustomItem");
    }

    /**
     * Finishes an add once a size is chosen; a null id means nothing was picked and is ignored.
     * Uses the same customizable rule and buy-dialog guard as a tap on an item.
     */
    public void onEvent(final Events.ItemSizePicked event) {
        String itemId = event.itemId;
        if (itemId != null) {
            try {
                JSONObject itemInfo = Data.items.getJSONObject(itemId);
                boolean customizable = itemInfo.getJSONArray("options").length() > 0;
                if (!customizable && itemInfo.has("ingredients")) {
                    Object ingredients = itemInfo.get("ingredients");
                    if (ingredients instanceof JSONArray) {
                        customizable = ((JSONArray) ingredients).length() > 0;
                    }
                }
                if (customizable) {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager.findFragmentByTag("buy") == null) {
                        if (app.prefs.fastAddMode().get()) {
                            BaseItem item_ = new ItemSimple(itemId);
                            Bus.post(new MrepEvents.AddItem(item_));
                        } else {
                            ItemSimple item_ = new ItemSimple(itemId);
                            DialogFragment dialog = DialogBuy_.builder().item(item_).build();
                            Fragments.dialog(dialog, "buy");
                        }
                    }
                } else {
                    BaseItem item_ = new ItemSimple(itemId);
                    Bus.post(new MrepEvents.AddItem(item_));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In bakery mode a tab change drops any tile highlight and scrolls the strip back to its
     * start; the scroll is posted so it runs after pending layout.
     */
    public void onEvent(final TabBar.Events.TabSelected event) {
        if (app.prefs.bakeryMode().get() && gridCategories != null) {
            int max = gridCategories.getChildCount();
            for (int i = 0; i < max; i++) {
                View v = gridCategories.getChildAt(i);
                v.setBackgroundColor((Integer) v.getTag(R.id.holder));
            }
            gridCategoriesScroll.post(() -> gridCategoriesScroll.scrollTo(0, 0));
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean backButtonInterruopted = false;
        // A non-empty title means a subcategory opened from a grid cell is showing; outside bakery
        // mode back then returns to the top list and the press is reported as consumed.
        if (txtCategoryName.length() != 0 && !app.prefs.bakeryMode().get()) {
            goBack();
            backButtonInterruopted = true;
        }
        return backButtonInterruopted;
    }

    /**
     * On mini PCs or with a scanner, focus goes back to the filter box after a table is chosen so
     * the next scan or keystroke lands there.
     */
    public void onEvent(final DialogChooseTable.TableSelected event) {
        if (app.prefs.miniPC().get() || barcodeScannerAttached) {
            editFilter.requestFocus();
        }
    }

    public void onEvent(final Events.OrderTypePicked event) {
        if (app.prefs.miniPC().get() || barcodeScannerAttached) {
            editFilter.requestFocus();
        }
    }

    /**
     * Same refocus after each basket add or update, including adds posted by this fragment itself.
     */
    public void onEvent(final MrepEvents.AddItem event) {
        if (app.prefs.miniPC().get() || barcodeScannerAttached) {
            editFilter.requestFocus();
        }
    }

    public void onEvent(final MrepEvents.UpdateItem event) {
        if (app.prefs.miniPC().get() || barcodeScannerAttached) {
            editFilter.requestFocus();
        }
    }

    /**
     * Applies a picked colour to whatever was long-pressed last. The grid cell target is checked
     * first; a tile's type maps to menu (2), item category (0) or menu category (1). With no
     * target the event is ignored.
     */
    public void onEvent(final Events.ColorSet event) {
        boolean isItem = false;
        boolean isMenu = false;
        boolean isCategoryItems = false;
        boolean isCategoryMenus = false;
        String id;
        if (itemLongPressed != null) {
            if (itemLongPressed.has("idItem")) {
                id = itemLongPressed.optString("idItem");
                isItem = true;
            } else {
                id = itemLongPressed.optString("idMenu");
                isMenu = true;
            }
        } else if (itemLongPressed2 != null) {
            id = itemLongPressed2.id;
            isMenu = itemLongPressed2.type == 2;
            isCategoryItems = itemLongPressed2.type == 0;
            isCategoryMenus = itemLongPressed2.type == 1;
        } else {
            return;
        }

        // Storage comes first; the in-memory JSON and the views change only when exactly one row
        // was created or updated.
        boolean success = createOrUpdate(id, isItem, isMenu, isCategoryItems, isCategoryMenus, event.color);
        if (success) {
            try {
                if (isItem) {
                    JSONObject item = Data.items.getJSONObject(id);
                    item.put("color", event.color);

                    adapterItems.notifyDataSetChanged();
                } else if (isMenu) {
                    JSONObject menu = Data.menus.getJSONObject(id);
                    menu.put("color", event.color);

                    // A menu coloured from a grid cell only needs the grid redrawn; one coloured
                    // from a tile is recoloured in the tile strip.
                    if (itemLongPressed != null) {
                        adapterItems.notifyDataSetChanged();
                    } else {
                        setColor(id, event.color, true, false, false);
                    }
                } else if (isCategoryItems) {
                    JSONObject category = Data.categories.getJSONObject(id);
                    category.put("color", event.color);

                    // id is assigned in several branches and so is not effectively final; the
                    // dialog lambda needs this final copy, and it runs later, after the pending
                    // targets are cleared below.
                    final String finalId = id;
                    setColor(id, event.color, false, true, false);
                    // On "Oui" every item in the category gets the same colour; each one is stored
                    // and patched in Data.items whatever createOrUpdate returns, and a bad id only
                    // skips that entry.
                    Popup.dialog("Changement de couleur", "Souhaitez-vous également appliquer cette couleur à tous les plats dans cette catégorie?", "Oui", "Non", () -> {
                        try {
                            JSONObject category1 = Data.categories.getJSONObject(finalId);
                            JSONArray items = category1.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                try {
                                    String itemId = items.getString(i);
                                    createOrUpdate(itemId, true, false, false, false, event.color);
                                    JSONObject item1 = Data.items.getJSONObject(itemId);
                                    item1.put("color", event.color);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            adapterItems.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                } else if (isCategoryMenus) {
                    JSONObject category = Data.categoriesMenu.getJSONObject(id);
                    category.put("color", event.color);

                    final String finalId = id;
                    setColor(id, event.color, false, false, true);
                    // Same propagation for a menu category, writing menu rows and patching
                    // Data.menus.
                    Popup.dialog("Changement de couleur", "Souhaitez-vous également appliquer cette couleur à tous les plats dans cette catégorie?", "Oui", "Non", () -> {
                        try {
                            JSONObject category12 = Data.categoriesMenu.getJSONObject(finalId);
                            JSONArray items = category12.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                try {
                                    String itemId = items.getString(i);
                                    createOrUpdate(itemId, false, true, false, false, event.color);
                                    JSONObject menu1 = Data.menus.getJSONObject(itemId);
                                    menu1.put("color", event.color);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            adapterItems.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both targets are cleared even when storing failed, so the next ColorSet needs a new long
        // press.
        itemLongPressed = null;
        itemLongPressed2 = null;
    }

    /**
     * One stored row per app id, entry id and the four kind flags. The first matching row has its
     * colour updated; with none a new row is created. Success means the DAO reported exactly 1
     * affected row; an SQLException gives false. Example: colouring item category "12" for the
     * first time creates a row with only is_category_items true.
     */
    private boolean createOrUpdate(final String id, final boolean isItem, final boolean isMenu, final boolean isCategoryItems, final boolean isCategoryMenus, final int iColor) {
        boolean success = false;

        try {
            Color color = colorsDao.queryBuilder().where().eq("app", app.prefs.appId().get()).and().eq("id", id).and().eq("is_item", isItem).and().eq("is_menu", isMenu).and().eq("is_category_items", isCategoryItems).and().eq("is_category_menus", isCategoryMenus).queryForFirst();
            int result;
            if (color == null) {
                color = new Color(id, isItem, isMenu, isCategoryItems, isCategoryMenus, iColor, app.prefs.appId().get());
                result = colorsDao.create(color);
            } else {
                color.color = iColor;
                result = colorsDao.update(color);
            }
            success = result == 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return success;
    }

    private void setColor(final String id, final int color, final boolean isMenu, final boolean isCategoryItems, final boolean isCategoryMenus) {
        // Only reached for tile-originated changes, and tiles only exist in bakery mode, so
        // gridCategories is set whenever this runs.
        int max = gridCategories.getChildCount();
        for (int l = 0; l < max; l++) {
            View child = gridCategories.getChildAt(l);
            AdapterCategories.Category category = (AdapterCategories.Category) child.getTag(R.id.data);
            // The flags are tested in the order isMenu, isCategoryItems, isCategoryMenus, and the
            // loop stops at the first tile whose type and id match.
            if (isMenu) {
                if (category.type == 2) {
                    if (category.id.equals(id)) {
                        // The holder tag is updated too, so later highlight resets restore the new
                        // colour instead of the old one.
                        child.setTag(R.id.holder, color);
                        child.setBackgroundColor(color);
                        break;
                    }
                }
            } else if (isCategoryItems) {
                if (category.type == 0) {
                    if (category.id.equals(id)) {
                        child.setTag(R.id.holder, color);
                        child.setBackgroundColor(color);
                        break;
                    }
                }
            } else if (isCategoryMenus) {
                if (category.type == 1) {
                    if (category.id.equals(id)) {
                        child.setTag(R.id.holder, color);
                        child.setBackgroundColor(color);
                        break;
                    }
                }
            }
        }
    }

    public void onEvent(final Events.UnselectCategory event) {
        // Outside bakery mode this hands off to app.onBackPressed; in bakery mode every tile
        // returns to its own colour and the grid is emptied by passing null to setItems.
        if (!app.prefs.bakeryMode().get()) {
            app.onBackPressed();
        } else {
            int max = gridCategories.getChildCount();
            for (int l = 0; l < max; l++) {
                View child = gridCategories.getChildAt(l);
                child.setBackgroundColor((Integer) child.getTag(R.id.holder));
            }
            adapterItems.setItems(null);
        }
    }
}
