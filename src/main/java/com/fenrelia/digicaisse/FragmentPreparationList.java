/*
 * Shows and edits the list of preparation items for one day, stored through an ORMLite DAO, and
 * prints either that day's list or a month's quantities summed per name. loadItemsFromDatabase
 * runs in the background after injection and collects every distinct name. It then blocks on lock
 * until notifyListClientsInjected signals that the views exist, and posts init to wire the list
 * and the name spinner. fetch queries the shown day off the main thread and drops its result if
 * the day changed meanwhile. Selecting a row makes validate update that row instead of creating
 * one, and the quantity arrives as keypad events over the Bus between onStart and onStop.
 */
package com.fenrelia.digicaisse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.UiThread;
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
import com.fenrelia.digicaisse.adapters.AdapterPreparationList;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.PreparationItem;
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
public class FragmentPreparationList extends HardwareAcceleratedFragment {

    @Bean
    protected AdapterPreparationList adapterPreparationList;
    @OrmLiteDao(helper = DBHelper.class)
    Dao<PreparationItem, Integer> preparationItemsDAO;
    @ViewById
    protected ListView listItems;
    @ViewById
    protected CustomSpinner spinItems;
    @ViewById
    protected View txtNoItems;
    @ViewById
    protected ClearableEditText2 editItemName;
    /**
     * The day being shown at midnight, changed in place by onEvent. fetch matches it with eq, and
     * new items are stored with date.toDate(), so a day's items are found again on a later visit.
     */
    private final MutableDateTime date = new DateTime().withTimeAtStartOfDay().toMutableDateTime();
    /**
     * Monitor shared by loadItemsFromDatabase and notifyListClientsInjected: the background thread
     * waits on it until listItems has been injected.
     */
    private final Object lock = new Object();
    /**
     * Bound to the looper of the thread that constructs the fragment; init and fetch results are
     * posted through it so they touch views there.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the spinner listener skip its first onItemSelected call, so wiring the spinner does
     * not fill the name field.
     */
    private boolean first = true;
    /**
     * Row picked in the list: non-null makes validate update it, null makes validate create a new
     * item; deleting, updating and changing the date all reset it to null.
     */
    private PreparationItem preparationItem;
    /**
     * Latest keypad value, used by validate for both creating and updating.
     */
    private int quantity;
    /**
     * Backing list of adapterSpinItems, so addToSpinItems adds to it directly and then notifies
     * the adapter.
     */
    private ArrayList<String> uniqueItems;
    private ArrayAdapter<String> adapterSpinItems;
    private View dateSelector;
    private ImageView printer;
    private ImageView printerMonth;
    private LinearLayout printers;
    private Application app;

    /**
     * Prints the rows currently in the adapter for the shown date, with the last argument false.
     */
    private final View.OnClickListener printTicket = v -> PrinterHelper.printPreparationList(date, adapterPreparationList.items, false);

    /**
     * Builds a dialog with month and year spinners; on OK it loads every row of that month, sums
     * quantities per name and prints the totals.
     */
    private final View.OnClickListener printTicketMonth = v -> {
        LinearLayout ll = new LinearLayout(app);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(Utils.dpToPx(app, 10), Utils.dpToPx(app, 10), Utils.dpToPx(app, 10), Utils.dpToPx(app, 10));
        ArrayAdapter<CharSequence> adapterMonth = ArrayAdapter.createFromResource(app, R.array.months,
                android.R.layout.simple_spinner_item);
        adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinnerMonth = new Spinner(app);
        spinnerMonth.setAdapter(adapterMonth);
        LinearLayout.LayoutParams paramsMonth = new LinearLayout.LayoutParams(Utils.dpToPx(app, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsMonth.topMargin = Utils.dpToPx(app, 8);
        paramsMonth.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerMonth.setLayoutParams(paramsMonth);
        ArrayAdapter<CharSequence> adapterYear = ArrayAdapter.createFromResource(app, R.array.years,
                android.R.layout.simple_spinner_item);
        adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinnerYear = new Spinner(app);
        spinnerYear.setAdapter(adapterYear);
        // Preselects the current year as an offset from 2015, e.g. 2024 gives position 9; this
        // lines up only if R.array.years runs upward from 2015.
        spinnerYear.setSelection(new DateTime().getYear() - 2015);
        LinearLayout.LayoutParams paramsYear = new LinearLayout.LayoutParams(Utils.dpToPx(app, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsYear.topMargin = Utils.dpToPx(app, 20);
        paramsYear.bottomMargin = Utils.dpToPx(app, 20);
        paramsYear.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerYear.setLayoutParams(paramsYear);
        ll.addView(spinnerMonth);
        ll.addView(spinnerYear);

        new AlertDialog.Builder(app)
                .setTitle("Choisissez le mois et l'année")
                .setView(ll)
                .setPositiveButton("OK", (dialogInterface, i) -> {
                    // Spinner positions start at 0 and Joda months at 1, so position 0 becomes
                    // January (1).
                    int monthOfYear = spinnerMonth.getSelectedItemPosition() + 1;
                    int year = Integer.parseInt((String) spinnerYear.getSelectedItem());
                    List<PreparationItem> items_ = null;
                    // a and b are midnight on the first and last day of the month, e.g. February
                    // 2024 gives Feb 1 00:00 and Feb 29 00:00; stored dates are midnights, so the
                    // inclusive between covers every day.
                    Date a = new DateTime().withYear(year).withMonthOfYear(monthOfYear).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().toDate();
                    Date b = new DateTime().withYear(year).withMonthOfYear(monthOfYear).dayOfMonth().withMaximumValue().withTimeAtStartOfDay().toDate();

                    // On SQLException items_ stays null and nothing is printed.
                    try {
                        items_ = preparationItemsDAO.queryBuilder().orderBy("name", true).where().between("date", a, b).query();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (items_ != null && !items_.isEmpty()) {
                        // sum the quantities of the month per product name
                        Map<String, Integer> itemsByName = new HashMap<>();

                        // Two rows "Pain" 3 and "Pain" 2 become one entry with 5.
                        for (PreparationItem item : items_) {
                            Integer qty = itemsByName.get(item.name);

                            if (qty == null) {
                                qty = item.quantity;
                            } else {
                                qty += item.quantity;
                            }

                            itemsByName.put(item.name, qty);
                        }

                        // Built from HashMap iteration, so the printed order is not the name order
                        // of the query.
                        List<PreparationItem> items = new ArrayList<>();

                        for (Map.Entry<String, Integer> entry : itemsByName.entrySet()) {
                            PreparationItem pi = new PreparationItem();
                            pi.name = entry.getKey();
                            pi.quantity = entry.getValue();
                            items.add(pi);
                        }

                        // Passes the displayed day held in date, not the chosen month, together
                        // with the flag true.
                        PrinterHelper.printPreparationList(date, items, true);
                    }
                }).show();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be the app's Application class; its btnGoHome is used in
        // onActivityCreated.
        app = (Application) getActivity();
        // Action bar views are built once here and handed over in onActivityCreated: the date
        // selector and a row with the day and month print icons.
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

    /**
     * Runs on a background thread right after bean injection, possibly before the views exist,
     * which is why it waits on lock before posting init.
     */
    @AfterInject
    @Background
    protected void loadItemsFromDatabase() {
        Set<String> uniqueItems = new HashSet<>();
        GenericRawResults<String[]> rawResults = null;

        try {
            // Distinct names across every date, which feed the name spinner.
            rawResults = preparationItemsDAO.queryRaw("SELECT DISTINCT name FROM preparation_items");

            for (String[] ss : rawResults) {
                uniqueItems.add(ss[0]);
            }

            // Closed here on success; on failure the catch block closes it.
            rawResults.close();
        } catch (SQLException e) {
            e.printStackTrace();

            if (rawResults != null) {
                try {
                    rawResults.close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Duplicates are dropped by the HashSet, so the spinner order is unspecified.
        this.uniqueItems = new ArrayList<>(uniqueItems);

        // wait until the views are injected
        synchronized (lock) {
            // The condition is rechecked, so no wait happens if the views were injected before
            // this point, and a swallowed interrupt just loops again.
            while (listItems == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        // init touches views, so it is posted rather than called from this background thread.
        handler.post(this::init);
    }

    /**
     * Wakes the waiting background thread, which then rechecks listItems.
     */
    @AfterViews
    protected void notifyListClientsInjected() {
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Reads uniqueItems, so it must run after loadItemsFromDatabase has filled it; that method is
     * the one that posts it.
     */
    @UiThread
    protected void init() {
        listItems.setAdapter(adapterPreparationList);
        listItems.setEmptyView(txtNoItems);
        adapterSpinItems = new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, uniqueItems);
        adapterSpinItems.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinItems.setAdapter(adapterSpinItems);
        spinItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Copies the chosen name into the edit field on every selection except the first.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first selection is the spinner's initial one
                if (first) first = false;
                else editItemName.setText(adapterSpinItems.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the action bar to the home button, date selector and print icons, then loads the
        // current day.
        Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, dateSelector, printers));
        fetch();
    }

    @Override
    public void onStart() {
        super.onStart();
        // While registered, the onEvent methods receive date changes and keypad values.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    /**
     * Loads the tapped row into the name field and keypad, and makes validate update this row.
     */
    @ItemClick(R.id.listItems)
    protected void select(int position) {
        preparationItem = adapterPreparationList.getItem(position);
        editItemName.setText(preparationItem.name);
        Bus.post(new StocksKeypad.Set(preparationItem.quantity));
    }

    @Click(R.id.btnDelete)
    protected void askToDelete() {
        // Acts only when a row is selected; after confirmation the list and selection change only
        // if exactly one database row was deleted, and the day print icon hides once the list is
        // empty.
        if (preparationItem != null) Popup.dialog("Suppression", "Êtes-vous sûr de vouloir supprimer ce produit de la liste?", "Supprimer", "Annuler", () -> {
            try {
                if (preparationItemsDAO.delete(preparationItem) == 1) {
                    adapterPreparationList.remove(preparationItem);
                    preparationItem = null;
                    editItemName.setText("");
                    Bus.post(new StocksKeypad.Clear());
                    if (adapterPreparationList.isEmpty()) printer.setVisibility(View.GONE);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Copies date under its lock, queries rows equal to that midnight ordered by name, and falls
     * back to an empty list on SQLException.
     */
    @Background
    protected void fetch() {
        List<PreparationItem> items;
        final Date day;
        synchronized (date) {
            day = date.toDate();
        }
        try {
            items = preparationItemsDAO.queryBuilder().orderBy("name", true).where().eq("date", day).query();
        } catch (SQLException e) {
            e.printStackTrace();
            items = new ArrayList<>();
        }
        final List<PreparationItem> finalItems = items;
        handler.post(() -> {
            synchronized (date) {
                // Drops the result if the date changed during the query, so a slow fetch for an
                // earlier day cannot overwrite the list of the day now shown.
                if (!day.equals(date.toDate())) return;
            }
            adapterPreparationList.setContent(finalItems);
            // Only the day print icon follows the content; the month icon always stays.
            if (!finalItems.isEmpty()) printer.setVisibility(View.VISIBLE);
            else printer.setVisibility(View.GONE);
        });
    }

    /**
     * Copies only year and day of year, so date keeps its midnight time, e.g. an event at
     * 2024-03-05 15:30 sets 2024-03-05 00:00.
     */
    public void onEvent(DateSelector.DateChangedEvent event) {
        int year = event.time.getYear();
        int dayOfYear = event.time.getDayOfYear();
        synchronized (date) {
            date.setYear(year);
            date.setDayOfYear(dayOfYear);
        }
        // Clearing the selection makes the next validate create an item on the new day.
        preparationItem = null;
        editItemName.setText("");
        Bus.post(new StocksKeypad.Clear());
        fetch();
    }

    @Click(R.id.btnValidate)
    public void validate() {
        if (preparationItem == null) {
            String name = editItemName.getText();
            if (name.isEmpty()) Popup.dialog("Nom du produit", "Merci de renseigner le nom du produit.");
            else {
                // The local variable shadows the field, so the field stays null and the next
                // validate creates another item.
                PreparationItem preparationItem = new PreparationItem(name, quantity, date.toDate());
                try {
                    int success = preparationItemsDAO.create(preparationItem);
                    // create returns the number of rows written; the UI changes only when it is 1.
                    if (success == 1) {
                        adapterPreparationList.addItem(preparationItem);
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
            if (name.isEmpty()) Popup.dialog("Nom du produit", "Merci de renseigner le nom du produit.");
            else {
                // The proxy keeps the row's id and original date, so only the name and quantity
                // change; the displayed object is edited only after update reports one row.
                PreparationItem proxy = new PreparationItem(preparationItem.id, name, quantity, preparationItem.date);

                try {
                    int success = preparationItemsDAO.update(proxy);

                    if (success == 1) {
                        preparationItem.name = name;
                        preparationItem.quantity = quantity;
                        adapterPreparationList.notifyDataSetChanged();
                        addToSpinItems(name);
                        editItemName.setText("");
                        preparationItem = null;
                        Bus.post(new StocksKeypad.Clear());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Linear scan that keeps names unique before adding to the list behind the spinner.
     */
    private void addToSpinItems(String name) {
        for (String item : uniqueItems) {
            if (item.equals(name)) return;
        }
        uniqueItems.add(name);
        adapterSpinItems.notifyDataSetChanged();
    }

    /**
     * Keeps the latest keypad value for validate to read.
     */
    public void onEvent(StocksKeypad.ValueChanged event) {
        quantity = event.value;
    }
}
