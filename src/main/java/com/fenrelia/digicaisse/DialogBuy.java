/*
 * Builds the dialog that configures one basket item: its ingredient and option choices, one pick
 * per menu slot, notes, quantity and an optional discount. inflate reads the item's entry in the
 * shared Data catalogues. For each ingredient group, option group or menu slot it reserves a slot
 * index and starts a background task that builds the section view and its tab. finishView waits on
 * lock until numThreads reaches zero, then attaches everything on the UI thread in index order.
 * Choice clicks keep their state in view tags, selection and quantity text, and adjust totalPrice
 * through offsetPrice. addToBasket reads the views back into the item and posts an add, update or
 * delete event on Bus.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.Ingredient;
import com.fenrelia.digicaisse.basket.IngredientChoice;
import com.fenrelia.digicaisse.basket.ItemCustom;
import com.fenrelia.digicaisse.basket.ItemFixedDiscount;
import com.fenrelia.digicaisse.basket.ItemMenu;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Option;
import com.fenrelia.digicaisse.basket.OptionChoice;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.dialog_buy)
public class DialogBuy extends BaseDialogFragment {

  /**
   * Values of the "type" field in a menu's "items" entries, as dispatched by inflate: a single
   * fixed item, a catalogue category, or a category defined in the menu's own "items_perso".
   */
  public static final int TYPE_ITEM = 0, TYPE_CATEGORY = 1, TYPE_CATEGORY_CUSTOM = 2;

  /**
   * pos value for an item not yet in the basket; it selects the "Ajouter" label and an AddItem
   * event instead of UpdateItem.
   */
  private static final   int      NEW_ITEM = -1;
  /**
   * French collator; the static block sets tertiary strength, so base letters, accents and case
   * all affect the order.
   */
  private static final   Collator collator = Collator.getInstance(Locale.FRANCE);
  /**
   * Orders option-choice objects by their raw "name" under the collator; sortOptionChoices uses it
   * for every choice grid.
   */
  private static final   Comparator<JSONObject> optionChoicesComparatorByName;
  /**
   * Base URL for item images, rebuilt in each onCreate from the "host" preference; static so that
   * the static createSubMenuChoiceView can read it.
   */
  public static          String   URL_ITEMS_IMAGES;
  /**
   * Pixel widths of a choice cell and a menu item cell. Each is set by the first caller that finds
   * it at 0 and is then kept by all later dialogs; volatile because background tasks write them.
   */
  private static volatile int     optionChoiceViewSize, subMenuChoiceViewSize;

  @FragmentArg
  protected      int         pos       = NEW_ITEM;
  @FragmentArg
  protected ItemSimple item;
  @InstanceState
  protected long        totalPrice;

  @ViewById
  protected EditText     editNote;
  @ViewById
  protected TextView txtName;
  @ViewById
  protected TextView     txtTotalPrice;
  @ViewById
  protected TextView     txtAdd;
  @ViewById
  protected TextView     txtQuantity;
  @ViewById
  protected LinearLayout tabs;
  @ViewById
  protected LinearLayout listOptions;
  @ViewById
  protected ScrollView   scroller;
  @SystemService
  protected LayoutInflater inflater;

  /**
   * The hosting activity cast to the app's Application class; it supplies screenSize and serves as
   * the Context for resources and preferences.
   */
  private Application app;
  private ImageCache imageCache;
  /**
   * 3dp and 4dp converted to pixels in onCreate; used for cell margins and cell widths.
   */
  private int        padding, padding4;
  /**
   * Quantity shown in txtQuantity; finishView seeds it from item.quantity and offsetQuantity
   * changes it. At 0, confirming deletes the item.
   */
  private int        quantity;
  /**
   * hasClickedDiscount stops addToBasket from dismissing, so addDiscount can post its discount
   * first; isOK reports whether addToBasket got through validation and posted.
   */
  private boolean hasClickedDiscount, isOK;

  /**
   * Bound to the looper of the thread that constructs the fragment; background tasks post through
   * it to touch views.
   */
  private final Handler handler = new Handler();

  /**
   * Dialog size in pixels, computed on the first onStart and reused afterwards; width also drives
   * the grid cell sizes.
   */
  private int width = 0, height = 0;

  /**
   * Guards numThreads and totalPrice; finishView waits on it and each finished task notifies it.
   */
  private final Object lock = new Object();
  /**
   * Count of build tasks still running. Each is raised before its task is submitted and lowered,
   * with a notify, when the task ends.
   */
  private int numThreads = 0;
  /**
   * Next free slot index. addOptions takes one slot per section; menu slot methods take two, for
   * the choice grid and its options container.
   */
  private int currIndex = 0;
  /**
   * Keyed by slot index. finishView attaches the views in ascending key order.
   */
  private final ConcurrentHashMap<Integer, View> viewsToAdd = new ConcurrentHashMap<Integer, View>(16, 0.9f, 1);
  /**
   * Tab views keyed by the same slot index as their section; a menu slot puts its tab only at the
   * first of its two indices, so keys can have gaps.
   */
  private final ConcurrentHashMap<Integer, View> tabsToAdd  = new ConcurrentHashMap<Integer, View>(16, 0.9f, 1);
  /**
   * Makes onStart build the content once; later starts only reapply the window size.
   */
  private boolean firstStart = true;

  static {
    collator.setStrength(Collator.TERTIARY);

    optionChoicesComparatorByName = new Comparator<JSONObject>() {
      public int compare(JSONObject choice1, JSONObject choice2) {
        return collator.compare(choice1.optString("name"), choice2.optString("name"));
      }
    };
  }

  /**
   * Orders entries that are either ingredient objects (looked up by "idOption") or bare option id
   * strings, using the integer after "@" in the option's catalogue name. A name without "@" ranks
   * 0, and a non-numeric tail makes parseInt throw.
   */
  private final Comparator<Object> comparatorIngredientsAndOptions = (obj1, obj2) -> {
    String name1;
    if (obj1 instanceof JSONObject) name1 = Data.options.optJSONObject(((JSONObject) obj1).optString("idOption")).optString("name");
    else name1 = Data.options.optJSONObject((String) obj1).optString("name");
    String name2;
    if (obj2 instanceof JSONObject) name2 = Data.options.optJSONObject(((JSONObject) obj2).optString("idOption")).optString("name");
    else name2 = Data.options.optJSONObject((String) obj2).optString("name");
    int i1 = name1.indexOf("@");
    int i2 = name2.indexOf("@");
    // For example, "Sauces@3" gives 3, so it sorts after "Pain@1" and after any name with no "@".
    int i = i1 != -1 ? Integer.parseInt(name1.substring(i1 + 1)) : 0;
    int j = i2 != -1 ? Integer.parseInt(name2.substring(i2 + 1)) : 0;
    return i - j;
  };

  /**
   * Same rank rule as above, for ingredient objects only; used by sortIngredients.
   */
  private final Comparator<JSONObject> comparatorIngredients = (obj1, obj2) -> {
    String name1 = Data.options.optJSONObject(obj1.optString("idOption")).optString("name");
    String name2 = Data.options.optJSONObject(obj2.optString("idOption")).optString("name");
    int i1 = name1.indexOf("@");
    int i2 = name2.indexOf("@");
    int i = i1 != -1 ? Integer.parseInt(name1.substring(i1 + 1)) : 0;
    int j = i2 != -1 ? Integer.parseInt(name2.substring(i2 + 1)) : 0;
    return i - j;
  };

  /**
   * Same rank rule, for option id strings only; used by sortOptions.
   */
  private final Comparator<String> comparatorOptions = (str1, str2) -> {
    String name1 = Data.options.optJSONObject(str1).optString("name");
    String name2 = Data.options.optJSONObject(str2).optString("name");
    int i1 = name1.indexOf("@");
    int i2 = name2.indexOf("@");
    int i = i1 != -1 ? Integer.parseInt(name1.substring(i1 + 1)) : 0;
    int j = i2 != -1 ? Integer.parseInt(name2.substring(i2 + 1)) : 0;
    return i - j;
  };

  /**
   * Toggle-all box of an option group. Checking gives every choice at quantity 0 a quantity of 1
   * and adds its price, leaving choices already at 1 to 3 as they are. Unchecking clears every
   * choice and subtracts quantity × price.
   */
  private final CompoundButton.OnCheckedChangeListener toggleAllOptionChoices =
      (cbToggleAll, isChecked) -> {
        // The checkbox's grandparent is the option section, which holds the choice grid.
        GridLayout gridOptions = (GridLayout) ((ViewGroup) cbToggleAll.getParent().getParent()).findViewById(R.id.optionChoicesGrid);
        for (int i=0; i<gridOptions.getChildCount(); ++i) {
          View optionChoiceView = gridOptions.getChildAt(i);
          TextView txtQuantity = (TextView) optionChoiceView.findViewById(R.id.txtQuantity);
          int optionQuantity = Integer.parseInt(txtQuantity.getText().toString());

          // Price tag set by createOptionChoiceView; it is 0 for ingredient choices.
          long price = (long) optionChoiceView.getTag(R.id.price);

          if (isChecked) {
            if (optionQuantity == 0) {
              txtQuantity.setVisibility(View.VISIBLE);
              // The selected look is the view's selected state plus white text on its first and
              // third children; the other branch restores Colors.BLUE.
              optionChoiceView.setSelected(true);
              ((TextView) ((ViewGroup) optionChoiceView).getChildAt(0)).setTextColor(Color.WHITE);
              ((TextView) ((ViewGroup) optionChoiceView).getChildAt(2)).setTextColor(Color.WHITE);
              txtQuantity.setText("1");
              offsetPrice(price);
            }
          } else {
            txtQuantity.setVisibility(View.INVISIBLE);
            optionChoiceView.setSelected(false);
            ((TextView) ((ViewGroup) optionChoiceView).getChildAt(0)).setTextColor(Colors.BLUE);
            ((TextView) ((ViewGroup) optionChoiceView).getChildAt(2)).setTextColor(Colors.BLUE);
            txtQuantity.setText("0");
            // Removes everything the choice had added, e.g. quantity 2 at a price of 150 subtracts
            // 300.
            offsetPrice(-optionQuantity * price);
          }
        }
        // The label names what the next toggle will do.
        if (isChecked) cbToggleAll.setText("Aucun");
        else cbToggleAll.setText("Tous");
      };

  /**
   * Ingredient version of the toggle: ingredient choices carry no price, so only selection and the
   * 0/1 quantity change, with no call to offsetPrice.
   */
  private final CompoundButton.OnCheckedChangeListener toggleAllIngredientChoices =
      (cbToggleAll, isChecked) -> {
        GridLayout gridOptions = (GridLayout) ((ViewGroup) cbToggleAll.getParent().getParent()).findViewById(R.id.optionChoicesGrid);
        for (int i=0; i<gridOptions.getChildCount(); ++i) {
          View optionChoiceView = gridOptions.getChildAt(i);
          TextView txtQuantity = (TextView) optionChoiceView.findViewById(R.id.txtQuantity);
          if (isChecked) {
            optionChoiceView.setSelected(true);
            ((TextView) ((ViewGroup) optionChoiceView).getChildAt(0)).setTextColor(Color.WHITE);
            ((TextView) ((ViewGroup) optionChoiceView).getChildAt(2)).setTextColor(Color.WHITE);
            txtQuantity.setText("1");
          } else {
            optionChoiceView.setSelected(false);
            ((TextView) ((ViewGroup) optionChoiceView).getChildAt(0)).setTextColor(Colors.BLUE);
            ((TextView) ((ViewGroup) optionChoiceView).getChildAt(2)).setTextColor(Colors.BLUE);
            txtQuantity.setText("0");
          }
        }
        if (isChecked) cbToggleAll.setText("Aucun");
        else cbToggleAll.setText("Tous");
      };

  /**
   * Long press clears one choice: it hides the count, deselects the view and subtracts quantity ×
   * price. Returning true consumes the long click, so no normal click follows.
   */
  private final View.OnLongClickListener resetOptionChoice =
      optionChoiceView -> {
        TextView txtQuantity = (TextView) optionChoiceView.findViewById(R.id.txtQuantity);
        txtQuantity.setVisibility(View.INVISIBLE);
        int optionQuantity = Integer.parseInt(txtQuantity.getText().toString());
        long price = (long) optionChoiceView.getTag(R.id.price);

        optionChoiceView.setSelected(false);
        ((TextView) ((ViewGroup) optionChoiceView).getChildAt(0)).setTextColor(Colors.BLUE);
        ((TextView) ((ViewGroup) optionChoiceView).getChildAt(2)).setTextColor(Colors.BLUE);
        txtQuantity.setText("0");
        offsetPrice(-optionQuantity * price);
        return true;
      };

  /**
   * Click on an option choice. It sums the quantities of selected choices in the grid; the group's
   * max is a tag on the option section. If the max is nonzero and already reached, the first
   * selected choice in grid order is cleared, then the clicked choice is incremented unless it was
   * the one cleared. Example with max 1 and A selected: clicking B clears A and sets B to 1, while
   * clicking A again just clears A.
   */
  private final View.OnClickListener onOptionChoiceClick =
      selectedOptionChoiceView -> {
        GridLayout optionChoicesGrid = (GridLayout) selectedOptionChoiceView.getParent();
        View optionLayout = (View) optionChoicesGrid.getParent();
        final int optionMax = (int) optionLayout.getTag(R.id.max);
        int optionChoicesSelected = 0, firstOptionChoicesSelected = -1;

        for (int i=0; i<optionChoicesGrid.getChildCount(); ++i) {
          View optionChoiceView = optionChoicesGrid.getChildAt(i);
          if (optionChoiceView.isSelected()) {
            if (firstOptionChoicesSelected == -1) firstOptionChoicesSelected = i;
            TextView txtQuantity = (TextView) optionChoiceView.findViewById(R.id.txtQuantity);
            final String quantity = txtQuantity.getText().toString();
            Log.msg("quantity", quantity);
            optionChoicesSelected += Integer.parseInt(txtQuantity.getText().toString());
          }
        }

        // A max of 0 means no limit here; createOptionView stores 1000 when the catalogue gives no
        // max.
        if (optionMax != 0 && optionChoicesSelected == optionMax) {
          View optionChoiceView = optionChoicesGrid.getChildAt(firstOptionChoicesSelected);
          TextView txtQuantity = (TextView) optionChoiceView.findViewById(R.id.txtQuantity);
          txtQuantity.setVisibility(View.INVISIBLE);
          txtQuantity.setText("0");

          optionChoiceView.setSelected(false);
          ((TextView) ((ViewGroup) optionChoiceView).getChildAt(0)).setTextColor(Colors.BLUE);
          ((TextView) ((ViewGroup) optionChoiceView).getChildAt(2)).setTextColor(Colors.BLUE);

          if (optionChoiceView != selectedOptionChoiceView) optionChoiceClick(selectedOptionChoiceView);
        } else optionChoiceClick(selectedOptionChoiceView);
      };

  /**
   * Ingredient choices flip between 0 and 1 through ingredientChoiceClick, whatever their current
   * state.
   */
  private final View.OnClickListener onIngredientChoiceClick =
      selectedOptionChoiceView -> {
        if (selectedOptionChoiceView.isSelected()) ingredientChoiceClick(selectedOptionChoiceView);
        else ingredientChoiceClick(selectedOptionChoiceView);
      };

  /**
   * Click on an item in a menu slot; views whose alpha is not 1 are ignored. Clicking the selected
   * item deselects it. Otherwise the item remembered as the grid's tag is deselected first, and
   * the clicked one is selected and becomes the new tag.
   */
  private final View.OnClickListener onMenuChoiceClick =
      view -> {
        if (view.getAlpha() == 1) {
          ViewGroup parent = (ViewGroup) view.getParent();
          // Relies on the grid being a direct child of the slot view in listOptions, and on the
          // slot's options container sitting right after it at index + 1.
          int indexMenuChoiceGrid = listOptions.indexOfChild((View) parent.getParent());
          LinearLayout categoryOptions = (LinearLayout) listOptions.getChildAt(indexMenuChoiceGrid + 1);
          if (view.isSelected()) toggleSelected(view, false, categoryOptions);
          else {
            View selectedMenuChoiceView = (View) parent.getTag();
            if (selectedMenuChoiceView != null) toggleSelected(selectedMenuChoiceView, false, categoryOptions);

            // Select item
            toggleSelected(view, true, categoryOptions);
            parent.setTag(view);
          }
        }
      };

  /**
   * The tab's tag is its section view; the scroll is posted so that it runs after pending layout
   * has placed that section.
   */
  private final View.OnClickListener onTabClick =
      tabView -> {
        final View view = (View) tabView.getTag();
        handler.post(new Runnable() {
          @Override
          public void run() {
            scroller.smoothScrollTo(0, view.getTop());
          }
        });
      };

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    app = (Application) getActivity();
    padding = Utils.dpToPx(app, 3);
    padding4 = Utils.dpToPx(app, 4);

    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
    // Falls back to the R.string.host resource when no "host" preference is saved.
    final String host = sharedPref.getString("host", app.getString(R.string.host));
    URL_ITEMS_IMAGES = host + "/uploads/images/items/";

    imageCache = ImageCache.get(app);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Window features must be requested before content is set, so the title bar is removed while
    // the dialog is created.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();

    final Window window = getDialog().getWindow();

    // Computed once from the screen size, e.g. a 1080×1920 screen gives 972×1824.
    if (width == 0) {
      width = (int) (0.9 * app.screenSize.x);
      height = (int) (0.95 * app.screenSize.y);
    }

    window.setLayout(width, height);

    if (firstStart) {
      // inflate raises numThreads for every task before it returns, so finishView cannot see zero
      // before all sections have been queued.
      inflate();
      // finishView blocks while it waits, so it runs as a background task and not on the UI
      // thread.
      BackgroundTask.execute(this::finishView);
      firstStart = false;
    }
  }

  /**
   * Copies the entries into a list, sorts them by "@" rank and returns a new array; the input
   * array is left as it was.
   */
  private JSONArray sortIngredientsAndOptions(JSONArray ingredientsAndOptions) {
    JSONArray sorted = new JSONArray();
    List<Object> objs = new ArrayList<Object>(ingredientsAndOptions.length());
    for (int i=0; i<ingredientsAndOptions.length(); ++i) objs.add(ingredientsAndOptions.opt(i));
    Collections.sort(objs, comparatorIngredientsAndOptions);
    for (Object obj : objs) sorted.put(obj);
    return sorted;
  }

  /**
   * Sorts ingredients by "@" rank only when every ingredient's catalogue name has an "@";
   * otherwise it returns the input unchanged. Collections.sort is stable, so equal ranks keep
   * their catalogue order.
   */
  private JSONArray sortIngredients(JSONArray ingredients) {
    boolean sort = true;
    for (int i=0; i<ingredients.length(); ++i) {
      JSONObject obj = ingredients.optJSONObject(i);
      String id = obj.optString("idOption");
      JSONObject info = Data.options.optJSONObject(id);
      String name = info.optString("name");
      // One unranked name turns sorting off for the whole group.
      if (!name.contains("@")) {sort = false; break;}
    }
    if (sort) {
      JSONArray sorted = new JSONArray();
      List<JSONObject> list = new ArrayList<JSONObject>(ingredients.length());
      for (int i=0; i<ingredients.length(); ++i) list.add(ingredients.optJSONObject(i));
      Collections.sort(list, comparatorIngredients);
      for (JSONObject obj : list) sorted.put(obj);
      ingredients = sorted;
    }
    return ingredients;
  }

  /**
   * Same rule as sortIngredients, for option id strings.
   */
  private JSONArray sortOptions(JSONArray options) {
    boolean sort = true;
    for (int i=0; i<options.length(); ++i) {
      String str = options.optString(i);
      Log.msg("Data.options?", Data.options, str);
      Log.msg("Data.options.optJSONObject(str)?", Data.options.optJSONObject(str));
      JSONObject info = Data.options.optJSONObject(str);
      String name = info.optString("name");
      if (!name.contains("@")) {sort = false; break;}
    }
    if (sort) {
      JSONArray sorted = new JSONArray();
      List<String> list = new ArrayList<String>(options.length());
      for (int i=0; i<options.length(); ++i) list.add(options.optString(i));
      Collections.sort(list, comparatorOptions);
      for (String str : list) sorted.put(str);
      options = sorted;
    }
    return options;
  }

  /**
   * Chooses what to build by item kind. ItemCustom gets no extra sections. ItemMenu gets
   * ingredients, options, then one slot per entry in "items", repeated per its "quantity". Other
   * items get ingredients and options from Data.items. Slot indices follow this call order, so
   * sections appear on screen in the same order. A JSONException ends the build, but sections
   * already queued still appear.
   */
  public void inflate() {
    txtName.setText(item.name);

    if (item instanceof ItemCustom) {

    } else if (item instanceof ItemMenu) {
      JSONObject itemInfo;
      try {
        itemInfo = Data.menus.getJSONObject(item.id);

        JSONArray ingredients = null;
        // "ingredients" may hold a non-array value; only an array is used.
        if (itemInfo.has("ingredients")) {
          Object obj = itemInfo.get("ingredients");
          if (obj instanceof JSONArray) {
            ingredients = (JSONArray) obj;
            if (ingredients.length() > 0) {
              ingredients = sortIngredients(ingredients);
              // The boolean literal selects the addOptions overload whose entries are all of one
              // kind.
              addOptions(listOptions, ingredients, item.ingredients, true);
            }
          }
        }

        // Menus may have no "options"; optJSONArray then gives null and the block is skipped.
        JSONArray options = itemInfo.optJSONArray("options");
        if (options != null && options.length() > 0) {
          options = sortOptions(options);
          addOptions(listOptions, options, item.options, false);
        }

        final JSONArray items = itemInfo.getJSONArray("items");
        String localId;
        int type, quantity;
        for (int i = 0; i < items.length(); ++i) {
          JSONObject typeInfo = items.getJSONObject(i);
          localId = typeInfo.getString("id");
          type = typeInfo.getInt("type");
          // quantity defaults to 1. A quantity of 2 adds two slots whose names end in " 1" and "
          // 2"; a single slot gets no suffix.
          quantity = typeInfo.optInt("quantity", 1);

          for (int j = 0; j < quantity; ++j) {
            String suffix = quantity > 1 ? " " + (j+1) : "";
            switch (type) {
              case TYPE_ITEM:
                addItemSolo(localId, suffix);
                break;

              case TYPE_CATEGORY:
                addCategory(localId, suffix);
                break;

              case TYPE_CATEGORY_CUSTOM:
                // "price_offset" is optional; null means no surcharge for any item in this slot.
                final JSONObject prices = itemInfo.optJSONObject("price_offset");
                final JSONObject itemsPerso = itemInfo.getJSONObject("items_perso");
                final JSONObject category = itemsPerso.getJSONObject(localId);
                addCustomCategory(category, prices, suffix);
                break;

              default:
                break;
            }
          }
        }

      } catch (JSONException e1) {
        e1.printStackTrace();
      }

    } else {
      try {
        JSONObject itemInfo = Data.items.getJSONObject(item.id);
        JSONArray ingredients = new JSONArray();
        if (itemInfo.has("ingredients")) {
          Object obj = itemInfo.get("ingredients");
          if (obj instanceof JSONArray) {
            ingredients = (JSONArray) obj;
            if (ingredients.length() > 0) {
              ingredients = sortIngredients(ingredients);
              addOptions(listOptions, ingredients, item.ingredients, true);
            }
          }
        }

        // Plain items must have an "options" array; getJSONArray throws otherwise, after the
        // ingredients were already queued.
        JSONArray options = itemInfo.getJSONArray("options");
        if (options.length() > 0) {
          options = sortOptions(options);
          addOptions(listOptions, options, item.options, false);
        }

      } catch (JSONException e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * Runs on a background thread and blocks until every task started by addOptions, addItemSolo,
   * addCategory and addCustomCategory has decremented numThreads. Views are then attached in
   * ascending key order, and tabs in ascending key order, on the UI thread.
   */
  protected void finishView() {
    // Waiting in a loop covers wakeups from tasks other than the last one. An interrupt is
    // swallowed and the wait resumes.
    synchronized (lock) {
      while (numThreads != 0) try {lock.wait();} catch (InterruptedException e) {}
    }
    // The maps are read only after every task has finished. A TreeSet orders the keys, e.g. keys
    // stored as 3, 0, 2, 1 come out as 0, 1, 2, 3.
    final View[] views = new View[viewsToAdd.size()];
    int viewIndex = 0;
    for (Integer index : new TreeSet<Integer>(viewsToAdd.keySet())) views[viewIndex++] = viewsToAdd.get(index);
    Set<Integer> sortedIndexes = new TreeSet<Integer>(tabsToAdd.keySet());
    int arrIndex = 0;
    final View[] tabviews = new View[tabsToAdd.size()];
    for (Integer index : sortedIndexes) tabviews[arrIndex++] = tabsToAdd.get(index);

    // All attaching happens on the UI thread.
    handler.post(() -> {
      for (View view : views) {
        listOptions.addView(view);

        // Slot views tagged "menuChoice" get their item images loaded once attached;
        // createSubMenuChoiceView stored each image URL as the image view's tag.
        String tag = (String) view.getTag();
        if (tag != null && tag.equals("menuChoice")) {
          GridLayout grid = (GridLayout) view.findViewById(R.id.menuChoiceGrid);
          for (int i=0; i<grid.getChildCount(); ++i) {
            ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.imgItem);
            imageCache.load((String) image.getTag(), image);
          }
        }
      }

      for (View view : tabviews) tabs.addView(view);

      // The notes tab is always added after every section tab.
      View commentTab = createTabView("Notes", editNote, 2);
      tabs.addView(commentTab);

      editNote.setText(item.notes);

      txtAdd.setText(pos == NEW_ITEM ? "Ajouter" : "Mettre à jour");

      // Background tasks have already added the prices of preselected choices and items, so adding
      // basePrice here makes the total base plus selections.
      offsetPrice(item.basePrice);

      quantity = item.quantity;
      txtQuantity.setText(Integer.toString(quantity));

      View fragmentView = getView();
      if (fragmentView != null) {
        fragmentView.setVisibility(View.VISIBLE);
        fragmentView.setAlpha(0.6f);
        fragmentView.animate().alpha(1.0f).setDuration(50);
      }
    });
  }

  /**
   * Overload for arrays that mix bare option id strings and ingredient objects with "idOption".
   * Strings are matched against itemOptions and objects against itemIngredients to find a saved
   * selection. Slots, counting and storage work as in the other overload.
   */
  public void addOptions(final LinearLayout listOptions, JSONArray objs, final List<? extends Option> itemIngredients, final List<? extends Option> itemOptions) {
    for (int i=0; i<objs.length(); ++i) {
      try {
        final Object obj = objs.get(i);
        // ingredientData is null for string entries, whose id is the entry itself.
        final JSONObject ingredientData = (obj instanceof String) ? null : (JSONObject) obj;
        final String optionId = (obj instanceof String) ? (String) obj : ingredientData.getString("idOption");

        Option tmp = null;
        if (obj instanceof JSONObject && itemIngredients != null) loop1: {
          for (final Option ingredient : itemIngredients) if (ingredient.id.equals(optionId)) {tmp = ingredient; break loop1;}
        }
        if (obj instanceof String && itemOptions != null) loop2: {
          for (final Option option : itemOptions) if (option.id.equals(optionId)) {tmp = option; break loop2;}
        }
        final Option finalItemOption = tmp;

        // The slot is reserved on the calling thread before the task starts, so on-screen order
        // follows call order whichever task finishes first.
        final int index = currIndex++;
        // Raised before the task is submitted, so finishView never sees zero while this task is
        // pending.
        synchronized (lock) {++numThreads;}
        BackgroundTask.execute(() -> {
          // Builds views without attaching them; only finishView attaches them, on the UI thread.
          final View optionView = obj instanceof JSONObject ? createIngredient(listOptions, optionId, ingredientData.optJSONArray("items"), (Ingredient) finalItemOption) : createOption(listOptions, optionId, finalItemOption);
          if (optionView != null) {
            viewsToAdd.put(index, optionView);

            try {
              // Tab type 0 marks an ingredient group and 1 an option group.
              final View tabView = createTabView(Data.options.getJSONObject(optionId).getString("name"), optionView, obj instanceof JSONObject ? 0 : 1);
              tabsToAdd.put(index, tabView);
            } catch (JSONException e1) {e1.printStackTrace();}
          }

          // Lowered and notified even when no view was built, so finishView does not keep waiting
          // for this slot.
          synchronized (lock) {
            --numThreads;
            lock.notify();
          }
        });
      } catch (JSONException e1) {e1.printStackTrace();}
    }
  }

  /**
   * The flag says whether entries are ingredient objects or option id strings. The saved Option
   * with the same id, if any, is passed on so its choices are preselected. Each entry gets its own
   * slot index and background task.
   */
  public void addOptions(final LinearLayout listOptions, JSONArray options, final List<? extends Option> itemOptions, boolean isIngredient) {
    for (int i=0; i<options.length(); ++i) {
      try {
        final JSONObject ingredientData = !isIngredient ? null : options.getJSONObject(i);
        final String optionId = !isIngredient ? options.getString(i) : ingredientData.getString("idOption");

        Option tmp = null;
        // The labelled block ends the search at the first id match.
        if (itemOptions != null) loop: {
          for (final Option option : itemOptions) if (option.id.equals(optionId)) {tmp = option; break loop;}
        }
        final Option finalItemOption = tmp;

        final int index = currIndex++;
        synchronized (lock) {++numThreads;}
        BackgroundTask.execute(() -> {
          final View optionView = isIngredient ? createIngredient(listOptions, optionId, ingredientData.optJSONArray("items"), (Ingredient) finalItemOption) : createOption(listOptions, optionId, finalItemOption);
          if (optionView != null) {
            viewsToAdd.put(index, optionView);

            try {
              final View tabView = createTabView(Data.options.getJSONObject(optionId).getString("name"), optionView, isIngredient ? 0 : 1);
              tabsToAdd.put(index, tabView);
            } catch (JSONException e1) {e1.printStackTrace();}
          }

          synchronized (lock) {
            --numThreads;
            lock.notify();
          }
        });

      } catch (JSONException e1) {e1.printStackTrace();}
    }
  }

  /**
   * Synchronous version used by toggleSelected. Sections are added straight into a menu item's
   * options container on the calling thread, with no slot index, tab or numThreads change.
   */
  public void addCategoryOptions(final LinearLayout categoryOptions, JSONArray options, final List<? extends Option> itemOptions, boolean isIngredient) {
    for (int i=0; i<options.length(); ++i) {
      try {
        final JSONObject ingredientData = !isIngredient ? null : options.getJSONObject(i);
        final String optionId = !isIngredient ? options.getString(i) : ingredientData.getString("idOption");

        Option tmp = null;
        if (itemOptions != null) loop: {
          for (final Option option : itemOptions) if (option.id.equals(optionId)) {tmp = option; break loop;}
        }
        final Option finalItemOption = tmp;

        final View optionView = isIngredient ? createIngredient(categoryOptions, optionId, ingredientData.optJSONArray("items"), (Ingredient) finalItemOption) : createOption(categoryOptions, optionId, finalItemOption);
        if (optionView != null) categoryOptions.addView(optionView);
      } catch (JSONException e1) {e1.printStackTrace();}
    }
  }

  /**
   * Returns null when the entry has no "items" list of defaults, so that ingredient gets no
   * section. Saved choices in itemIngredient take precedence over those defaults.
   */
  private View createIngredient(LinearLayout listOptions, final String ingredientId, final JSONArray itemsToSelect, final Ingredient itemIngredient) {
    if (itemsToSelect == null) return null;
    View ingredientView = null;
    try {
      final JSONObject ingredientData = Data.options.getJSONObject(ingredientId);
      ingredientView = createOptionView(listOptions, ingredientId, ingredientData, true);

      GridLayout ingredientChoicesGrid = (GridLayout) ingredientView.findViewById(R.id.optionChoicesGrid);
      // The first caller fixes the shared cell width at width / (columns + 1) − 3 × padding, e.g.
      // 972 / 5 − 27 = 167 for four columns with a 9-pixel padding.
      if (optionChoiceViewSize == 0) optionChoiceViewSize = width / (ingredientChoicesGrid.getColumnCount() + 1) - padding * 3;

      // sortOptionChoices also writes each choice's key into it as "id", which
      // createOptionChoiceView stores as a tag.
      List<JSONObject> sortedOptionChoices = sortOptionChoices(ingredientData.getJSONObject("items"));
      for (JSONObject ingredientChoiceData : sortedOptionChoices) {
        View ingredientChoiceView = createOptionChoiceView(ingredientChoiceData.getString("id"), ingredientChoiceData, ingredientChoicesGrid, true);
        ingredientChoicesGrid.addView(ingredientChoiceView);

        final String ingredientChoiceId = (String) ingredientChoiceView.getTag(R.id.id);

        //Select options
        if (itemIngredient != null) {
          // A saved choice is switched on once through ingredientChoiceClick, which never adds a
          // price.
          for (OptionChoice ingredientChoice : itemIngredient.choices) {
            if (ingredientChoice.id.equals(ingredientChoiceId)) {
              ingredientChoiceClick(ingredientChoiceView);
              break;
            }
          }
        } else {
          // Without a saved selection, choices listed in the catalogue's default ids start
          // selected.
          for (int k=0; k<itemsToSelect.length(); ++k) {
            final String id = itemsToSelect.getString(k);
            if (id.equals(ingredientChoiceId)) {
              ingredientChoiceClick(ingredientChoiceView);
              break;
            }
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return ingredientView;
  }

  /**
   * Builds an option section and replays saved choices: each occurrence of a choice in
   * itemOption.choices triggers one optionChoiceClick. A choice saved twice therefore returns at
   * quantity 2 with its price added twice.
   */
  private View createOption(LinearLayout listOptions, String optionId, final Option itemOption) {
    View optionView = null;
    try {
      JSONObject optionData = Data.options.getJSONObject(optionId);
      optionView = createOptionView(listOptions, optionId, optionData, false);

      GridLayout optionChoicesGrid = (GridLayout) optionView.findViewById(R.id.optionChoicesGrid);
      if (optionChoiceViewSize == 0) optionChoiceViewSize = width / (optionChoicesGrid.getColumnCount() + 1) - padding * 3;

      List<JSONObject> sortedOptionChoices = sortOptionChoices(optionData.getJSONObject("items"));
      for (JSONObject optionChoiceData : sortedOptionChoices) {
        View optionChoiceView = createOptionChoiceView(optionChoiceData.getString("id"), optionChoiceData, optionChoicesGrid, false);
        optionChoicesGrid.addView(optionChoiceView);

        if (itemOption != null) {
          final String optionChoiceId = (String) optionChoiceView.getTag(R.id.id);
          for (OptionChoice optionChoice : itemOption.choices) {
            // optionChoiceClick is called directly, so the group's max is not applied during this
            // replay.
            if (optionChoice.id.equals(optionChoiceId)) optionChoiceClick(optionChoiceView);
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return optionView;
  }

  /**
   * Reserves two slot indices, for the choice grid and its options container, and builds a slot
   * offering the one item. On success addMenuChoice lowers numThreads; here it is lowered only on
   * failure.
   */
  private void addItemSolo(final String itemId, final String suffix) {
    final int index = currIndex;
    currIndex += 2;

    synchronized (lock) {++numThreads;}
    BackgroundTask.execute(() -> {
      JSONObject itemInfo;
      try {
        itemInfo = Data.items.getJSONObject(itemId);
        final String name = itemInfo.getString("name") + suffix;
        JSONArray items = new JSONArray();
        items.put(itemId);

        addMenuChoice(name, items, null, index);
      } catch (JSONException e) {
        e.printStackTrace();
        // On failure neither index gets a view or tab, and finishView simply skips them.
        synchronized (lock) {
          --numThreads;
          lock.notify();
        }
      }
    });
  }

  /**
   * Same as addItemSolo, but the slot offers every item id in the category's "items".
   */
  private void addCategory(final String categoryId, final String suffix) {
    final int index = currIndex;
    currIndex += 2;

    synchronized (lock) {++numThreads;}
    BackgroundTask.execute(() -> {
      JSONObject categoryInfo;
      try {
        categoryInfo = Data.categories.getJSONObject(categoryId);

        final String name = categoryInfo.getString("name") + suffix;
        JSONArray items = categoryInfo.getJSONArray("items");

        addMenuChoice(name, items, null, index);
      } catch (JSONException e) {
        e.printStackTrace();
        synchronized (lock) {
          --numThreads;
          lock.notify();
        }
      }
    });
  }

  /**
   * Same as addCategory, for a category taken from the menu's "items_perso", with per-item
   * surcharges from prices.
   */
  private void addCustomCategory(final JSONObject category, final JSONObject prices, final String suffix) {
    final int index = currIndex;
    currIndex += 2;

    synchronized (lock) {++numThreads;}
    BackgroundTask.execute(() -> {
      try {
        final String name = category.getString("name") + suffix;
        JSONArray items = category.getJSONArray("items");

        addMenuChoice(name, items, prices, index);
      } catch (JSONException e) {
        e.printStackTrace();
        synchronized (lock) {
          --numThreads;
          lock.notify();
        }
      }
    });
  }

  /**
   * Runs inside a slot's background task. It builds the slot's grid of items, preselects the first
   * one found in the saved menu, and stores the grid at index, the options container at index + 1
   * and the tab at index. The task counts as finished only after these maps are filled.
   */
  private void addMenuChoice(final String name, final JSONArray choices, final JSONObject priceOffsets, final int index) {
    // Category choice
    View menuChoiceView = inflater.inflate(R.layout.adapter_menu_choice, listOptions, false);

    ((TextView) menuChoiceView.findViewById(R.id.txtTitle)).setText(name);
    ((TextView) menuChoiceView.findViewById(R.id.txtTitle)).setBackgroundColor(0xffb84dd3);

    // Subcategory choices, e.g. entree
    final LinearLayout categoryItemOptions = (LinearLayout) inflater.inflate(R.layout.adapter_menu_choice_options, listOptions, false);
    // The grid's tag holds the selected item view; while it is null, each new item is checked
    // against the saved menu.
    GridLayout menuChoiceGrid = (GridLayout) menuChoiceView.findViewById(R.id.menuChoiceGrid);
    for (int i=0; i<choices.length(); ++i) {
      try {
        // Subcategory choice, e.g. hot dog
        String itemId = choices.getString(i);
        JSONObject itemInfo = Data.items.getJSONObject(itemId);

        // Surcharge for this item id from the slot's offsets, or 0 when the slot has none.
        long priceOffset = (priceOffsets != null) ? Price.get(priceOffsets, itemId) : 0;
        View subMenuChoiceView = createSubMenuChoiceView(app, itemInfo, priceOffset, menuChoiceGrid);
        subMenuChoiceView.setOnClickListener(onMenuChoiceClick);
        menuChoiceGrid.addView(subMenuChoiceView);

        // Once a grid has a selected view, its tag is set and later items in the grid are no
        // longer matched.
        if (menuChoiceGrid.getTag() == null) {
          String subMenuChoiceId = (String) subMenuChoiceView.getTag(R.id.id);
          ItemMenu itemMenu = (ItemMenu) item;
          for (ItemSimple item : itemMenu.items) {
            if (item.id.equals(subMenuChoiceId)) {
              // The matched menu item's saved ingredients and options ride along as tags, so
              // toggleSelected can preselect their choices.
              subMenuChoiceView.setTag(R.id.ingredients, item.ingredients);
              subMenuChoiceView.setTag(R.id.options, item.options);
              // Selecting here adds the surcharge and builds the item's options synchronously, on
              // this background thread.
              toggleSelected(subMenuChoiceView, true, categoryItemOptions);
              menuChoiceGrid.setTag(subMenuChoiceView);
              break;
            }
          }
        }

        // Shared width of a menu item cell, e.g. 972 / (3 + 1) = 243 for three columns, before 2 ×
        // padding4 is subtracted below.
        if (subMenuChoiceViewSize == 0) subMenuChoiceViewSize = width / (menuChoiceGrid.getColumnCount() + 1);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = subMenuChoiceViewSize - padding4 * 2;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        subMenuChoiceView.setLayoutParams(params);

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // index + 1 must directly follow index so that onMenuChoiceClick and addToBasket find the
    // container right after its grid.
    viewsToAdd.put(index, menuChoiceView);
    viewsToAdd.put(index+1, categoryItemOptions);

    final View tabView = createTabView(name, menuChoiceView, 3);
    tabsToAdd.put(index, tabView);

    // Marks this slot's task as done and wakes finishView.
    synchronized (lock) {
      --numThreads;
      lock.notify();
    }
  }

  /**
   * Builds the header of an ingredient or option group: a title coloured by kind, a toggle-all
   * box, and tags for id, min, max and kind. The click handlers and extractOption read those tags.
   * The title shows only the part of the name before "@".
   */
  private View createOptionView(LinearLayout listOptions, String optionId, JSONObject optionData, boolean isIngredient) {
    View optionView = inflater.inflate(R.layout.adapter_option, listOptions, false);

    TextView optionTitle = (TextView) optionView.findViewById(R.id.optionTitle);
    if (isIngredient) ((View)optionTitle.getParent()).setBackgroundColor(0xffd3534d);
    else ((View)optionTitle.getParent()).setBackgroundColor(0xff0eb35e);

    CheckBox cbToggleAll = (CheckBox) optionView.findViewById(R.id.cbToggleAll);
    cbToggleAll.setOnCheckedChangeListener(isIngredient ? toggleAllIngredientChoices : toggleAllOptionChoices);
    // Looks up a platform drawable by name at run time; getIdentifier returns 0 when no such
    // resource exists.
    int id = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
    cbToggleAll.setButtonDrawable(id);

    try {
      String name = optionData.getString("name");
      if (name.contains("@")) name = name.substring(0, name.indexOf("@"));
      int optionMin = optionData.optInt("min_items", 0);
      // 1000 stands for "no maximum" and is left out of the title.
      int optionMax = optionData.optInt("max_items", 1000);
      optionView.setTag(R.id.id, optionId);
      optionView.setTag(R.id.min, optionMin);
      optionView.setTag(R.id.max, optionMax);
      optionView.setTag(R.id.isIngredient, isIngredient);

      String title;
      // For example, min 1 and max 2 give "Sauces (1 min, 2 max)", min 0 and max 1 give "Sauces (1
      // max)", and min 0 with no max gives "Sauces".
      if (optionMax > 0 && optionMax != 1000) {
        if (optionMin > 0) title = String.format("%s (%d min, %d max)", name, optionMin, optionMax);
        else title = String.format("%s (%d max)", name, optionMax);
      } else {
        if (optionMin > 0) title = String.format("%s (%d min)", name, optionMin);
        else title = name;
      }

      // Reference comparison is enough because title is the same object as name only in the last
      // branch; String.format always returns a new string.
      if (title != name) {
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(title);
        final TextAppearanceSpan textSpan = new TextAppearanceSpan(app, R.style.TextAppearance_small_italic);
        // Styles everything after the name and its space, e.g. "(1 min, 2 max)", in the small
        // italic appearance.
        stringBuilder.setSpan(textSpan, name.length() + 1, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        optionTitle.setText(stringBuilder);
      } else optionTitle.setText(name);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return optionView;
  }

  /**
   * Builds one choice cell. The click listener depends on its kind, and a long press always resets
   * it. A leading "Z-", "Y-" (either case) or "/" is stripped from the shown name, though sorting
   * used the raw name, so these prefixes still affect order.
   */
  private View createOptionChoiceView(String optionChoiceId, JSONObject optionChoiceData, GridLayout optionChoicesGrid, boolean isIngredient) {
    View optionChoiceView = inflater.inflate(R.layout.option_choice, optionChoicesGrid, false);
    optionChoiceView.setOnClickListener(isIngredient ? onIngredientChoiceClick : onOptionChoiceClick);
    optionChoiceView.setOnLongClickListener(resetOptionChoice);

    try {
      String optionChoiceName = optionChoiceData.getString("name");
      if (optionChoiceName.startsWith("Z-") || optionChoiceName.startsWith("z-")) optionChoiceName = optionChoiceName.substring(2);
      else if (optionChoiceName.startsWith("Y-") || optionChoiceName.startsWith("y-")) optionChoiceName = optionChoiceName.substring(2);
      else if (optionChoiceName.startsWith("/")) optionChoiceName = optionChoiceName.substring(1);

      // Ingredient choices are always priced 0, so their cells hide the value text.
      final long optionChoicePrice = isIngredient ? 0 : Price.get(optionChoiceData, "price");
      optionChoiceView.setTag(R.id.id, optionChoiceId);
      optionChoiceView.setTag(R.id.price, optionChoicePrice);

      ((TextView) optionChoiceView.findViewById(R.id.txtTitle)).setText(optionChoiceName);

      TextView txtValue = (TextView) optionChoiceView.findViewById(R.id.txtValue);
      if (optionChoicePrice != 0) txtValue.setText(Price.formatWithSymbol(optionChoicePrice));
      else txtValue.setVisibility(View.GONE);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
    // Uses the shared width that createIngredient or createOption set just before.
    params.width = optionChoiceViewSize;
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    params.rightMargin = padding;
    params.bottomMargin = padding;
    optionChoiceView.setLayoutParams(params);
    return optionChoiceView;
  }

  /**
   * Rejects any change that would make the total negative, returning false and leaving the total
   * as it was. Otherwise it applies the change under lock and posts a label update. For example, a
   * total of 200 with a delta of −300 returns false. It may be called from any thread.
   */
  public boolean offsetPrice(long delta) {
    synchronized (lock) {
      if (totalPrice + delta < 0) return false;
      totalPrice += delta;
    }
    // The posted update reads totalPrice when it runs, so several quick changes all show the
    // latest total.
    handler.post(() -> {
      synchronized (lock) {
        txtTotalPrice.setText(Price.formatWithSymbol2(totalPrice));
      }
    });
    return true;
  }

  /**
   * Cycles a choice through 0 → 1 → 2 → 3 → 0. Each step up adds the price once; the step from 3
   * subtracts 3 × price. The quantity text changes only when offsetPrice accepts the change.
   */
  private void optionChoiceClick(View optionChoiceView) {
    TextView txtQuantity = (TextView) optionChoiceView.findViewById(R.id.txtQuantity);
    int optionQuantity = Integer.parseInt(txtQuantity.getText().toString());
    long price = (long) optionChoiceView.getTag(R.id.price);

    if (optionQuantity < 3) {
      // Increment
      if (optionQuantity == 0) {
        txtQuantity.setVisibility(View.VISIBLE);
        optionChoiceView.setSelected(true);
        ((TextView) ((ViewGroup) optionChoiceView).getChildAt(0)).setTextColor(Color.WHITE);
        ((TextView) ((ViewGroup) optionChoiceView).getChildAt(2)).setTextColor(Color.WHITE);
      }
      if (offsetPrice(price)) txtQuantity.setText(Integer.toString(optionQuantity + 1));
    } else {
      // Reset
      txtQuantity.setVisibility(View.INVISIBLE);
      optionChoiceView.setSelected(false);
      ((TextView)((ViewGroup)optionChoiceView).getChildAt(0)).setTextColor(Colors.BLUE);
      ((TextView)((ViewGroup)optionChoiceView).getChildAt(2)).setTextColor(Colors.BLUE);
      if (offsetPrice(-3 * price)) txtQuantity.setText("0");
    }
  }

  /**
   * Flips an ingredient choice between quantity 0 and 1 and its matching look; no price is
   * involved.
   */
  private void ingredientChoiceClick(View ingredientChoiceView) {
    TextView txtQuantity = (TextView) ingredientChoiceView.findViewById(R.id.txtQuantity);
    int optionQuantity = Integer.parseInt(txtQuantity.getText().toString());
    if (optionQuantity == 0) {
      ingredientChoiceView.setSelected(true);
      ((TextView)((ViewGroup)ingredientChoiceView).getChildAt(0)).setTextColor(Color.WHITE);
      ((TextView)((ViewGroup)ingredientChoiceView).getChildAt(2)).setTextColor(Color.WHITE);
      txtQuantity.setText("1");
    } else {
      // Reset
      ingredientChoiceView.setSelected(false);
      ((TextView)((ViewGroup)ingredientChoiceView).getChildAt(0)).setTextColor(Colors.BLUE);
      ((TextView)((ViewGroup)ingredientChoiceView).getChildAt(2)).setTextColor(Colors.BLUE);
      txtQuantity.setText("0");
    }
  }

  /**
   * Selecting rebuilds the slot's options container from the item's catalogue "ingredients" and
   * "options", preselecting saved choices passed as tags. It shows the container if anything was
   * added and adds the item's surcharge. Deselecting subtracts the surcharge and empties and hides
   * the container.
   */
  private void toggleSelected(View view, boolean select, LinearLayout categoryOptions) {
    ((TextView) view.findViewById(R.id.txtTitle)).setTextColor(select ? Color.WHITE : Color.BLACK);
    long price = (long) view.getTag(R.id.price);
    JSONArray comp = ((JSONObject) view.getTag(R.id.data)).optJSONArray("ingredients");
    JSONArray opts = ((JSONObject) view.getTag(R.id.data)).optJSONArray("options");

    view.setSelected(select);
    if (select) {
      // Drops sections left by a previously selected item in the same slot.
      if (categoryOptions.getChildCount() > 0) categoryOptions.removeAllViews();
      if (comp != null && comp.length() > 0) {
        List<Ingredient> itemIngredients = (List<Ingredient>) view.getTag(R.id.ingredients);
        addCategoryOptions(categoryOptions, comp, itemIngredients, true);
      }
      if (opts != null && opts.length() > 0) {
        List<Option> itemOptions = (List<Option>) view.getTag(R.id.options);
        addCategoryOptions(categoryOptions, opts, itemOptions, false);
      }
      if (categoryOptions.getChildCount() > 0) categoryOptions.setVisibility(View.VISIBLE);
      view.setSelected(true);
      offsetPrice(price);
    } else {
      view.setSelected(false);
      offsetPrice(-price);
      categoryOptions.removeAllViews();
      categoryOptions.setVisibility(View.GONE);
    }
  }

  /**
   * With quantity 0, posts a delete for pos and closes. Otherwise it resets price, detail,
   * ingredients and options and rebuilds them from the views. For a menu, each child of
   * listOptions is either a section tagged "option" or a slot grid followed by its container; for
   * other items every child is a section. A group below its minimum or a slot with no pick shows a
   * toast and returns with isOK false, and the dialog stays open.
   */
  @Click(R.id.txtAdd)
  protected void addToBasket() {
    isOK = false;
    Utils.hideKeyboard(app);

    if (quantity == 0) {
      Bus.post(new MrepEvents.DeleteItem(pos));
      dismiss();
    } else {
      item.price = item.basePrice;
      item.detail = "";

      // ingredients may be null on the item; options is used without a check.
      if (item.ingredients != null) item.ingredients.clear();
      item.options.clear();

      if (item instanceof ItemMenu) {
        ((ItemMenu) item).items.clear();
        for (int j = 0; j < listOptions.getChildCount(); ++j) {
          final LinearLayout view = (LinearLayout) listOptions.getChildAt(j);
          if (((String) view.getTag()).equals("option")) {
            boolean isIngredient = (boolean) view.getTag(R.id.isIngredient);
            final Option option = extractOption(view, isIngredient);
            if (option == null) return;
            if (!isIngredient) {
              if (option.hasChoices()) item.addOption(option);
            } else item.addIngredient((Ingredient) option);
          } else { // menuChoice
            final ItemSimple menuChoiceItem = extractMenuChoice(view);
            if (menuChoiceItem == null) return;
            // Moves on to the slot's options container, which is consumed together with its grid.
            ++j;
            if (!extractOptions((LinearLayout) listOptions.getChildAt(j), menuChoiceItem)) return;
            ((ItemMenu) item).addItem(menuChoiceItem);
          }
        }
      } else if (!extractOptions(listOptions, item)) return;

      item.setNotes(editNote.getText().toString().trim());
      // The quantity is zeroed first so changeQuantity applies the full chosen quantity from zero.
      item.quantity = 0;
      item.changeQuantity(quantity);

      if (pos == NEW_ITEM) Bus.post(new MrepEvents.AddItem(item));
      else Bus.post(new MrepEvents.UpdateItem(item, pos));

      isOK = true;

      // When a discount was clicked, addDiscount posts the discount and dismisses instead.
      if (!hasClickedDiscount) dismiss();
    }
  }

  /**
   * Reads every section in optionsList into item and stops with false at the first group below its
   * minimum. Options with no selected choice are left out, while ingredients are always added.
   */
  public boolean extractOptions(LinearLayout optionsList, ItemSimple item) {
    for (int j=0; j<optionsList.getChildCount(); ++j) {
      final View optionView = optionsList.getChildAt(j);
      boolean isIngredient = (boolean) optionView.getTag(R.id.isIngredient);
      Option option = extractOption(optionView, isIngredient);
      if (option == null) return false;
      if (!isIngredient) {
        if (option.hasChoices()) item.addOption(option);
      } else item.addIngredient((Ingredient) option);
    }
    return true;
  }

  /**
   * Builds an Option or Ingredient from the catalogue and the selected cells, adding each selected
   * choice as many times as its quantity. The minimum counts distinct selected choices, not
   * quantities: with min 2, one choice at quantity 3 fails with "1 option" missing.
   */
  public Option extractOption(View optionView, boolean isIngredient) {
    final String optionId = (String) optionView.getTag(R.id.id);
    final int optionMin = (int) optionView.getTag(R.id.min);

    try {
      final JSONObject optionData = Data.options.getJSONObject(optionId);
      final Option option = !isIngredient ? new Option(optionId, optionData) : new Ingredient(optionId, optionData);

      int optionChoicesSelected = 0;
      final JSONObject optionChoices = optionData.getJSONObject("items");
      final GridLayout optionChoicesGrid = (GridLayout) optionView.findViewById(R.id.optionChoicesGrid);
      for (int i=0; i<optionChoicesGrid.getChildCount(); ++i) {
        final View optionChoiceView = optionChoicesGrid.getChildAt(i);
        if (optionChoiceView.isSelected()) {
          ++optionChoicesSelected;
          final String optionChoiceID = (String) optionChoiceView.getTag(R.id.id);
          final JSONObject optionChoiceData = optionChoices.getJSONObject(optionChoiceID);
          final OptionChoice optionChoice;
          if (!isIngredient) optionChoice = new OptionChoice(optionChoiceID, optionChoiceData);
          else optionChoice = new IngredientChoice(optionChoiceID, optionChoiceData);
          final TextView txtQuantity = (TextView) optionChoiceView.findViewById(R.id.txtQuantity);
          final int quantity = Integer.parseInt(txtQuantity.getText().toString());
          for (int k=0; k<quantity; ++k) option.addChoice(optionChoice);
        }
      }

      if (optionChoicesSelected < optionMin) {
        final int numChoiceMissing = optionMin - optionChoicesSelected;
        // Pluralises the missing count, e.g. "2 options".
        final String choicesMissing = numChoiceMissing + " option" + (numChoiceMissing > 1 ? "s" : "");
        String optionName = option.name;
        if (optionName.contains("@")) optionName = optionName.substring(0, optionName.indexOf("@"));
        Popup.toast(String.format("Il vous manque %s dans la catégorie '%s'.", choicesMissing, optionName));
        return null;
      }

      return option;
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Takes the first selected item in the slot's grid. It becomes a new ItemSimple whose price is
   * the slot's surcharge for that item. With no selection it shows a toast naming the slot and
   * returns null.
   */
  public ItemSimple extractMenuChoice(View menuChoiceView) {
    final GridLayout menuChoiceGrid = (GridLayout) menuChoiceView.findViewById(R.id.menuChoiceGrid);
    ItemSimple itemChosen = null;
    for (int j=0; j<menuChoiceGrid.getChildCount(); ++j) {
      final View menuChoiceItemView = menuChoiceGrid.getChildAt(j);
      if (!menuChoiceItemView.isSelected()) continue;
      final String menuChoiceItemId = (String) menuChoiceItemView.getTag(R.id.id);
      final long menuChoiceItemPrice = (long) menuChoiceItemView.getTag(R.id.price);
      itemChosen = new ItemSimple(menuChoiceItemId);
      itemChosen.price = menuChoiceItemPrice;
      break;
    }

    if (itemChosen == null) {
      Popup.toast(String.format("Veuillez faire votre choix dans la catégorie '%s'.", ((TextView) menuChoiceView.findViewById(R.id.txtTitle)).getText().toString()));
      return null;
    }
    return itemChosen;
  }

  /**
   * Collects the values of the choices object and writes each key into its value as "id", which
   * changes the catalogue objects themselves. The list is then sorted by name with the collator.
   */
  public static List<JSONObject> sortOptionChoices(JSONObject optionChoices) {
    List<JSONObject> sortedOptionChoices = new ArrayList<JSONObject>();
    JSONArray optionChoicesIds = optionChoices.names();
    for (int i=0; i<optionChoicesIds.length(); ++i) {
      try {
        String optionChoiceId = optionChoicesIds.getString(i);
        JSONObject optionChoiceInfo = optionChoices.getJSONObject(optionChoiceId);
        optionChoiceInfo.put("id", optionChoiceId);
        sortedOptionChoices.add(optionChoiceInfo);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    Collections.sort(sortedOptionChoices, optionChoicesComparatorByName);
    return sortedOptionChoices;
  }

  /**
   * Builds one item cell for a menu slot. "+ price" is shown only for a positive surcharge. The
   * image URL is stored as a tag for finishView to load. Tags hold the "idItem", the surcharge and
   * the whole itemInfo, which toggleSelected and extractMenuChoice read back.
   */
  public static View createSubMenuChoiceView(Context context, JSONObject itemInfo, long priceOffset, ViewGroup parent) {
    View view = LayoutInflater.
        from(context).
        inflate(R.layout.adapter_menu_choice_item, parent, false);

    ((TextView) view.findViewById(R.id.txtTitle)).setText(itemInfo.optString("name"));

    // Image
    ImageView image = (ImageView) view.findViewById(R.id.imgItem);
    TextView price = (TextView) view.findViewById(R.id.txtValue);
    if (priceOffset > 0) {
      price.setText("+ " + Price.formatWithSymbol(priceOffset));
      price.setVisibility(View.VISIBLE);
    } else price.setVisibility(View.GONE);
    // A null or missing "image" leaves the image view without a tag.
    String itemImage = !itemInfo.isNull("image") ? itemInfo.optString("image") : "";
    if (!itemImage.isEmpty()) image.setTag(URL_ITEMS_IMAGES + itemImage);

    // Ids
    String id = itemInfo.optString("idItem");
    view.setTag(R.id.id, id);
    view.setTag(R.id.price, priceOffset);
    view.setTag(R.id.data, itemInfo);
    return view;
  }

  /**
   * The button's tag is parsed as a factor applied to basePrice × quantity, truncated by the cast,
   * e.g. a factor of 0.1 on 500 × 2 gives 100. The discount is posted only after addToBasket
   * succeeds.
   */
  @Click({R.id.discount5, R.id.discount10, R.id.discount20, R.id.discountCustom, R.id.discount100})
  protected void addDiscount(View view) {
    final String strPercent = (String) view.getTag();
    final double percent = Double.parseDouble(strPercent);

    hasClickedDiscount = true;
    addToBasket();
    // When validation failed, the flag is cleared so a later plain confirm dismisses again.
    if (!isOK) hasClickedDiscount = false;
    else {
      // Add the discount only if the item was added
      BaseItem discount = new ItemFixedDiscount((long) (item.basePrice  * quantity * percent));
      Bus.post(new MrepEvents.AddItem(discount));
      dismiss();
    }
  }

  /**
   * The button's tag is parsed as the offset. Going down from 1 relabels the button "Supprimer",
   * and going down from 0 is ignored, so the quantity never drops below 0. Going up from 0
   * restores the add or update label.
   */
  @Click({R.id.txtMinus, R.id.txtPlus})
  protected void offsetQuantity(View view) {
    final String strPercent = (String) view.getTag();
    final int offset = Integer.parseInt(strPercent);
    if (offset == -1) {
      if (quantity == 1) txtAdd.setText("Supprimer");
      else if (quantity == 0) return;
    } else if (quantity == 0) txtAdd.setText(pos == NEW_ITEM ? "Ajouter" : "Mettre à jour");
    quantity += offset;
    txtQuantity.setText(Integer.toString(quantity));
  }

  /**
   * Builds a tab that scrolls to view when clicked, showing the name up to any "@". The type picks
   * the colour: 0 ingredients, 1 options, 2 notes and 3 menu slots, matching the section header
   * colours.
   */
  private View createTabView(String name, View view, int type) {
    TextView tabView = (TextView) inflater.inflate(R.layout.option_tab, tabs, false);
    tabView.setOnClickListener(onTabClick);
    if (name.contains("@")) name = name.substring(0, name.indexOf("@"));
    tabView.setTag(view);
    tabView.setText(name);
    if (type == 0) tabView.setBackgroundColor(0xffd3534d);
    else if (type == 1) tabView.setBackgroundColor(0xff0eb35e);
    else if (type == 2) tabView.setBackgroundColor(0xff4d80d3);
    else if (type == 3) tabView.setBackgroundColor(0xffb84dd3);
    return tabView;
  }

}
