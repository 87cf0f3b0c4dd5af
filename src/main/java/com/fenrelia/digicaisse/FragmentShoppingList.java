/*
 * Keeps a per-day shopping list stored through an ORMLite DAO. Items are shown for the day picked
 * in the action bar's date selector and edited with a name field, a name spinner and a quantity
 * keypad reached over the event bus; they can be printed for that day or summed over a chosen
 * month. A background load of all distinct names waits on lock until view injection finishes, then
 * init wires the list and spinner on the UI thread. fetch queries the day off the UI thread and
 * posts the result through handler, dropping it if the date changed meanwhile. shoppingItem holds
 * the current selection, which switches validate between creating and updating a row.
 */
package com.fenrelia.digicaisse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import org.androidannotations.annotations.UiThread;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.fenrelia.digicaisse.adapters.AdapterShoppingList;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ShoppingItem;
import com.fenrelia.digicaisse.models.StocksKeypad;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

@EFragment(R.layout.fragment_shopping_list)
public class FragmentShoppingList extends HardwareAcceleratedFragment {

    @OrmLiteDao(helper = DBHelper.class)
    Dao<ShoppingItem, Integer> shoppingItemsDAO;
    @Bean
    protected AdapterShoppingList adapterShoppingList;

    @ViewById protected View txtNoItems;
    @ViewById protected ListView listItems;
    @ViewById protected ClearableEditText2 editItemName;
    @ViewById protected CustomSpinner spinItems;
    private ArrayAdapter<String> adapterSpinItems;

    /**
     * This same list backs the spinner adapter, so addToSpinItems only has to append to it and
     * notify the adapter.
     */
    private ArrayList<String> uniqueItems;

    private Application app;
    private View dateSelector;
    private LinearLayout printers;
    private ImageView printer;
    /**
     * Today at midnight, as the date selector starts; only the year and day of year change after
     * construction. Items are stored with date.toDate() and fetched by equality on that same value.
     */
    private final MutableDateTime date = new DateTime().withTimeAtStartOfDay().toMutableDateTime();
    /**
     * The row picked in the list, or null while a new item is being entered; validate updates this
     * row when it is set and creates a new one otherwise.
     */
    private ShoppingItem shoppingItem;
    /**
     * The last value reported by the keypad through StocksKeypad.ValueChanged, saved as the
     * quantity on validate; it is 0 if the keypad never reported a value.
     */
    private int quantity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getActivity();

        // The date selector and the printers group are built once here and handed to the action
        // bar in onActivityCreated.
        dateSelector = new DateSelector(app);

        printers = new LinearLayout(app);
        printer = new ImageView(app);
        printer.setImageResource(R.drawable.printer_white);
        printer.setOnClickListener(printTicket);

        printer.setScaleX(0.6f);
        printer.setScaleY(0.6f);

        printers.addView(printer);

        printerMonth = new ImageView(app);
        printerMonth.setImageResource(R.drawable.note);
        printerMonth.setOnClickListener(printTicketMonth);

        printerMonth.setScaleX(0.6f);
        printerMonth.setScaleY(0.6f);

        printers.addView(printerMonth);
    }

    @AfterInject
    @Background
    protected void loadItemsFromDatabase() {
        // Runs off the UI thread once injection finishes. The set drops duplicate names, and if
        // the query fails the spinner simply gets whatever names were read before the error.
        Set<String> uniqueItems = new HashSet<>();
        GenericRawResults<String[]> rawResults = null;
        try {
            rawResults = shoppingItemsDAO.queryRaw("SELECT DISTINCT name FROM shopping_items");
            for (String[] ss : rawResults) {
                uniqueItems.add(ss[0]);
            }
            rawResults.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
            try {
                if (rawResults != null)
                    rawResults.close();
            } catch (SQLException ex1) {
                ex1.printStackTrace();
            }
        }
        // This is assigned before init runs, because init hands this very list to the spinner
        // adapter.
        this.uniqueItems = new ArrayList<>(uniqueItems);

        // Waits until the views have been injected.
        synchronized (lock) {
            // The loop re-checks listItems after every wake-up, so a notify that came before this
            // thread started waiting, or a spurious wake-up, cannot let init run on views that are
            // not bound yet.
            while(listItems == null) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    // nothing
                }
            }
        }

        init();
    }

    private final Object lock = new Object();

    @AfterViews
    protected void notifyListClientsInjected() {
        synchronized (lock) {
            lock.notify();
        }
    }

    @UiThread
    protected void init() {
        listItems.setAdapter(adapterShoppingList);
        listItems.setEmptyView(txtNoItems);
        adapterSpinItems = new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, uniqueItems);
        adapterSpinItems.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinItems.setAdapter(adapterSpinItems);
        spinItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call is skipped so that showing the screen does not copy the spinner's
                // first name into editItemName; every later pick fills the field.
                if (first) {
                    // Avoids "onItemSelected" triggered too early.
                    first = false;
                } else {
                    editItemName.setText(adapterSpinItems.getItem(position));
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // empty
            }
        });
    }

    private boolean first = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, dateSelector, printers));
        // The first load is for the starting value of date, which is today at midnight.
        fetch();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means date and keypad events are
        // handled only while the fragment is started.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    @ItemClick(R.id.listItems)
    protected void select(int position) {
        // Picking a row puts the screen in edit mode: the keypad is set to the row's quantity, and
        // validate will update this row instead of creating one.
        shoppingItem = adapterShoppingList.getItem(position);
        editItemName.setText(shoppingItem.name);
        Bus.post(new StocksKeypad.Set(shoppingItem.quantity));
    }

    @Click(R.id.btnDelete)
    protected void askToDelete() {
        if (shoppingItem != null) {
            Popup.dialog("Suppression", "Êtes-vous sûr de vouloir supprimer ce produit de la liste?",
                    "Supprimer", "Annuler", () -> {
                        try {
                            // The adapter row, selection and keypad are cleared only when exactly
                            // one database row was deleted; the print icon is hidden once the list
                            // is empty, the same rule fetch applies.
                            if (shoppingItemsDAO.delete(shoppingItem) == 1) {
                                adapterShoppingList.remove(shoppingItem);
                                shoppingItem = null;
                                editItemName.setText("");
                                Bus.post(new StocksKeypad.Clear());
                                if (adapterShoppingList.isEmpty())
                                    printer.setVisibility(View.GONE);
                            }
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    });
        }
    }

    @Background
    protected void fetch() {
        List<ShoppingItem> _items;
        final Date day;
        synchronized (date) {
            // The date is copied under its lock because onEvent changes it when the date selector
            // fires; this copy is both the query value and what the result is checked against
            // later.
            day = date.toDate();
        }

        try {
            _items = shoppingItemsDAO.queryBuilder().orderBy("name", true).where().eq("date", day).query();
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query shows an empty list instead of leaving the previous day's rows on
            // screen.
            _items = new ArrayList<>();
        }
        final List<ShoppingItem> items = _items;
        // Results return through handler before any view is touched. If the date changed while the
        // query ran, this result is stale and is dropped, because the fetch started by that change
        // will show the current day.
        handler.post(() -> {
            synchronized (date) {
                if (!day.equals(date.toDate()))
                    return;
            }
            adapterShoppingList.setContent(items);
            if (!items.isEmpty())
                printer.setVisibility(View.VISIBLE);
            else
                printer.setVisibility(View.GONE);
        });
    }

    public void onEvent(DateSelector.DateChangedEvent event) {
        // Only the year and day of year are copied, so date stays at midnight and keeps matching
        // the stored dates that fetch compares with eq.
        int year = event.time.getYear();
        int dayOfYear = event.time.getDayOfYear();
        synchronized (date) {
            date.setYear(year);
            date.setDayOfYear(dayOfYear);
        }
        // A selection belongs to the previous day, so it is dropped and the keypad cleared before
        // the new day is loaded.
        shoppingItem = null;
        editItemName.setText("");
        Bus.post(new StocksKeypad.Clear());
        fetch();
    }

    @Click(R.id.btnValidate)
    public void validate() {
        if (shoppingItem == null) {
            String name = editItemName.getText();
            if (name.isEmpty())
                Popup.dialog("Nom du produit", "Merci de renseigner le nom du produit.");
            else {
                // The new row takes the shown date rather than today, so items can be added to any
                // day picked in the selector.
                ShoppingItem shoppingItem = new ShoppingItem(name, quantity, date.toDate());
                try {
                    int success = shoppingItemsDAO.create(shoppingItem);
                    if (success == 1) {
                        adapterShoppingList.addItem(shoppingItem);
                        printer.setVisibility(View.VISIBLE);
                        addToSpinItems(name);
                        editItemName.setText("");
                        Bus.post(new StocksKeypad.Clear());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            String name = editItemName.getText();
            if (name.isEmpty())
                Popup.dialog("Nom du produit", "Merci de renseigner le nom du produit.");
            else {
                // A separate object is written so that the displayed item changes only after the
                // update reports one row changed; it keeps the original id and date.
                final ShoppingItem proxy = new ShoppingItem(shoppingItem.id, name, quantity, shoppingItem.date);
                try {
                    final int success = shoppingItemsDAO.update(proxy);
                    if (success == 1) {
                        shoppingItem.name = name;
                        shoppingItem.quantity = quantity;
                        adapterShoppingList.notifyDataSetChanged();
                        addToSpinItems(name);
                        editItemName.setText("");
                        // Clearing the selection returns the screen to create mode for the next
                        // validate.
                        shoppingItem = null;
                        Bus.post(new StocksKeypad.Clear());
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void addToSpinItems(String name) {
        // We add this name to the spinner only if we don't have it already.
        for (String item : uniqueItems) {
            if (item.equals(name))
                return;
        }
        uniqueItems.add(name);
        adapterSpinItems.notifyDataSetChanged();
    }

    public void onEvent(StocksKeypad.ValueChanged event) {
        quantity = event.value;
    }

    private final Handler handler = new Handler();

    private final View.OnClickListener printTicket = v -> {
        // Prints the rows currently held by the adapter, which are those of the shown day.
        PrinterHelper.printShoppingList(date, adapterShoppingList.items, false);
    };
    private ImageView printerMonth;

    private final View.OnClickListener printTicketMonth = v -> {
        LinearLayout ll = new LinearLayout(app);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(Utils.dpToPx(app, 10), Utils.dpToPx(app, 10), Utils.dpToPx(app, 10), Utils.dpToPx(app, 10));

        ArrayAdapter<CharSequence> adapterMonth = ArrayAdapter.createFromResource(app,
                R.array.months, android.R.layout.simple_spinner_item);
        adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinnerMonth = new Spinner(app);
        spinnerMonth.setAdapter(adapterMonth);

        LinearLayout.LayoutParams paramsMonth =
                new LinearLayout.LayoutParams(Utils.dpToPx(app, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsMonth.topMargin = Utils.dpToPx(app, 8f);
        paramsMonth.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerMonth.setLayoutParams(paramsMonth);

        ArrayAdapter<CharSequence> adapterYear = ArrayAdapter.createFromResource(app,
                R.array.years, android.R.layout.simple_spinner_item);
        adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinnerYear = new Spinner(app);
        spinnerYear.setAdapter(adapterYear);
        // Selects the current year minus 2015 as the position in the years array, so each later
        // year moves the default one entry further down.
        spinnerYear.setSelection(new DateTime().getYear() - 2015);

        LinearLayout.LayoutParams paramsYear =
                new LinearLayout.LayoutParams(Utils.dpToPx(app, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsYear.topMargin = Utils.dpToPx(app, 20f);
        paramsYear.bottomMargin = Utils.dpToPx(app, 20f);
        paramsYear.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerYear.setLayoutParams(paramsYear);

        ll.addView(spinnerMonth);
        ll.addView(spinnerYear);

        new AlertDialog.Builder(app)
                .setTitle("Choisissez le mois et l'année")
                .setView(ll)
                .setPositiveButton("OK", (dialog, which) -> {

                    // Spinner positions start at 0 while Joda months start at 1, so position 0
                    // gives month 1.
                    int monthOfYear = spinnerMonth.getSelectedItemPosition() + 1;
                    // The year is parsed from the chosen entry's text, so every entry of the years
                    // array must be a plain number.
                    int year = Integer.parseInt((String)spinnerYear.getSelectedItem());

                    List<ShoppingItem> monthItems = null;
                    // Both bounds are at midnight, on the first and the last day of the month; for
                    // the second month of a non-leap year that is day 1 and day 28. between is
                    // inclusive and items are stored at midnight, so the last day's items are
                    // counted.
                    final Date start = new DateTime().withYear(year).withMonthOfYear(monthOfYear)
                            .dayOfMonth().withMinimumValue().withTimeAtStartOfDay().toDate();
                    final Date end = new DateTime().withYear(year).withMonthOfYear(monthOfYear)
                            .dayOfMonth().withMaximumValue().withTimeAtStartOfDay().toDate();

                    try {
                        monthItems = shoppingItemsDAO.queryBuilder().orderBy("name", true).where().between("date", start, end).query();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }

                    // A failed query or a month with no items prints nothing.
                    if (monthItems != null && !monthItems.isEmpty()) {
                        // Sums the quantities of the items sharing the same name.
                        Map<String, Integer> itemsByName = new HashMap<>();
                        for (ShoppingItem item:monthItems) {
                            // For rows A with 2, A with 3 and B with 1, the map ends with A=5 and
                            // B=1, so each name is printed once with its total.
                            Integer qty = itemsByName.get(item.name);
                            if (qty == null)
                                qty = item.quantity;
                            else
                                qty += item.quantity;
                            itemsByName.put(item.name, qty);
                        }
                        // The summed entries come out in HashMap order, not in the name order of
                        // the query.
                        List<ShoppingItem> items = new ArrayList<>();
                        ShoppingItem si;
                        for (Map.Entry<String, Integer> entry:itemsByName.entrySet()) {
                            si = new ShoppingItem();
                            si.name = entry.getKey();
                            si.quantity = entry.getValue();
                            items.add(si);
                        }
                        // The date passed here is the fragment's shown day, not the chosen month.
                        PrinterHelper.printShoppingList(date, items, true);
                    }
                })
                .show();
    };

}
