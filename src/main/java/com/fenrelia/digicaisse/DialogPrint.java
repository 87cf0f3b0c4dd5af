/*
 * Lets the user pick one order from a day's list and print a customer ticket, kitchen tickets or
 * an expense-account note for it. onCreate builds a window from 02:00 to 02:00 the next day, fetch
 * sends it with a fixed "accept" filter as a JSON body to WebserviceLocal.getAllOrders, and the
 * reply is sorted and passed to updateOrdersList on the UI thread. onActivityCreated must run
 * before any fetch because it creates the NetworkHelper. A DateChangedEvent moves the window and
 * fetches again, and each print handler first checks the order field set by a row click.
 */
package com.fenrelia.digicaisse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.fenrelia.digicaisse.adapters.AdapterPrint;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.MutableDateTime;
import org.json.JSONObject;

@EFragment(R.layout.dialog_print)
public class DialogPrint extends BaseDialogFragment {

    /**
     * Child LOADING shows a loader and child ORDERS shows the list or its empty view.
     */
    @ViewById protected ViewAnimator vaLoadingOrders;
    @ViewById protected ListView listOrders;
    @ViewById protected View txtNoOrders;
    @ViewById protected View txtLabelTable;
    @ViewById protected View btnPrintKitchenTicket;
    @ViewById protected View btnPrintCustomerTicket;
    @ViewById protected View btnPrintExpenseAccount;

    private static final int LOADING = 0;
    private static final int ORDERS = 1;

    private Application app;
    @Bean protected AdapterPrint adapterPrint;

    /**
     * Bounds of the fetched period, both mutated in place by onCreate and onEvent and sent in
     * seconds by fetch.
     */
    private final MutableDateTime from = new MutableDateTime();
    private final MutableDateTime to = new MutableDateTime();
    /**
     * Request body reused by every fetch: "accept" is set once and the date bounds are overwritten
     * each time.
     */
    private final JSONObject data = new JSONObject();

    private NumberPicker numCustomersPicker;

    private int width = 0;
    private int height = 0;

    /**
     * Null until a row is clicked; every print handler refuses to print while it is null.
     */
    private Order order;

    private final AdapterView.OnItemClickListener pickOrder = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The row's JSON is read from the view tag R.id.data, so the adapter's row views must
            // carry that tag.
            order = Order.fromJSON((JSONObject) view.getTag(R.id.data));
            if (order.hasCookItems()) {
                btnPrintKitchenTicket.setAlpha(1f);
            } else {
                // The kitchen button is only dimmed and stays clickable; confirmPrintKitchenTicket
                // rejects orders without cook items.
                btnPrintKitchenTicket.setAlpha(0.6f);
            }
            btnPrintCustomerTicket.setAlpha(1f);
            btnPrintExpenseAccount.setAlpha(1f);
        }
    };

    private NetworkHelper networkHelper;
    private final NetworkHelper.Callback sortOrders = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject orders) {
            List<JSONObject> sortedOrders = OrdersManager.sortOrders(orders);
            // The sorted list goes through the @UiThread method because this callback may not run
            // on the UI thread.
            updateOrdersList(sortedOrders);

            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (Application) getActivity();

        numCustomersPicker = new NumberPicker(app);
        numCustomersPicker.setWrapSelectorWheel(false);
        numCustomersPicker.setMinValue(1);
        numCustomersPicker.setMaxValue(20);
        numCustomersPicker.setValue(1);

        // from = today at 02:00, to = tomorrow at 02:00
        // (03:00 when 02:00 does not exist on that day)
        try {
            from.setHourOfDay(2);
        } catch (IllegalArgumentException e) {
            // The missing hour is reported to both crash reporters as a handled exception and is
            // not rethrown.
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            from.setHourOfDay(3);
        }
        from.setMinuteOfHour(0);
        from.setSecondOfMinute(0);
        from.setMillisOfSecond(0);

        try {
            to.setHourOfDay(2);
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            to.setHourOfDay(3);
        }
        to.setMinuteOfHour(0);
        to.setSecondOfMinute(0);
        to.setMillisOfSecond(0);
        // The day is added after the hour is set, so for a given day "to" lands on 02:00 of the
        // following day.
        to.addDays(1);

        try {
            data.put("accept", "1;2;3;4;5;7;9");
        } catch (Exception e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog gets its content, so it is done
        // here before returning.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @AfterViews
    protected void init() {
        listOrders.setAdapter(adapterPrint);
        listOrders.setOnItemClickListener(pickOrder);

        // The table column label is hidden by default and shown only when the tables-manager
        // preference is on.
        if (app.prefs.tablesManager().get()) {
            txtLabelTable.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onCreate and needed by fetch, so no fetch may happen before
        // this point.
        networkHelper = new NetworkHelper(app);

        fetch();
    }

    @Override
    public void onStart() {
        super.onStart();

        Bus.register(this);

        // Size is computed once and reused on later starts; on a 1280x800 screen the dialog
        // becomes 1024x752.
        if (width == 0) {
            width = (int) (0.8 * app.screenSize.x);
            height = (int) (0.94 * app.screenSize.y);
        }
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, pairing with the register in onStart.
        Bus.unregister(this);

        super.onStop();
    }

    @Click(R.id.btnPrintCustomerTicket)
    protected void confirmPrintCustomerTicket() {
        if (order == null) {
            Popup.toast("Veuillez sélectionner une commande.");
        } else {
            PrinterHelper.printCustomerTicketNoDrawer(order.idLocal, order, 1, -1L);
        }
    }

    @Click(R.id.btnPrintKitchenTicket)
    protected void confirmPrintKitchenTicket() {
        if (order == null) {
            Popup.toast("Veuillez sélectionner une commande.");
        } else {
            if (!order.hasCookItems()) {
                Popup.toast("La commande ne contient aucun élément à imprimer en cuisine.");
            } else {
                // Every occurrence of appId plus "_" is removed from the device name: appId "abc"
                // and name "abc_bar" give "bar".
                String deviceName = app.prefs.deviceName().get().replace(app.prefs.appId().get() + "_", "");
                PrinterHelper.printKitchenTickets(order.idLocal, order, -1, deviceName);
            }
        }
    }

    @Click(R.id.btnPrintExpenseAccount)
    protected void confirmPrintExpenseAccountTicket() {
        if (order == null) {
            Popup.toast("Veuillez sélectionner une commande.");
        } else {
            @SuppressLint("InflateParams") final View content = app.getLayoutInflater().inflate(R.layout.dialog_expense_account, null, false);
            ((TextView) content.findViewById(R.id.txtCurrency)).setText(app.prefs.currency().get());
            // Amount, VAT and message rows are hidden, so the form asks only for the customer
            // count and ticket count.
            content.findViewById(R.id.llAmount).setVisibility(View.GONE);
            content.findViewById(R.id.llVAT).setVisibility(View.GONE);
            content.findViewById(R.id.llMessage).setVisibility(View.GONE);

            new AlertDialog.Builder(app)
                    .setTitle("Note de frais")
                    .setView(content)
                    .setPositiveButton("Imprimer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EditText editNumCustomers = (EditText) content.findViewById(R.id.editNumCustomers);
                            EditText editNumTickets = (EditText) content.findViewById(R.id.editNumTickets);

                            // An empty customer count only shows a toast; the AlertDialog still
                            // closes and nothing is printed.
                            if (editNumCustomers.length() == 0) {
                                Popup.toast("Veuillez remplir le nombre de personnes.");
                            } else {
                                int numCustomers = Integer.parseInt(editNumCustomers.getText().toString().trim());
                                int numTickets;

                                String strNumTickets = editNumTickets.getText().toString().trim();
                                // A blank ticket count defaults to one copy.
                                if (strNumTickets.isEmpty()) {
                                    numTickets = 1;
                                } else {
                                    numTickets = Integer.parseInt(editNumTickets.getText().toString().trim());
                                }

                                PrinterHelper.printExpenseAccount(order, numCustomers, numTickets);
                            }
                        }
                    })
                    .setNegativeButton("Annuler", null)
                    .show();
        }
    }

    private void fetch() {
        networkHelper.clear();
        networkHelper.resume();

        try {
            // Bounds are sent as whole seconds since the epoch: 1500000000123 ms becomes
            // 1500000000.
            data.put("date_from", from.getMillis() / 1000L);
            data.put("date_to", to.getMillis() / 1000L);
        } catch (Exception e) {
        }

        // display loader
        if (vaLoadingOrders.getDisplayedChild() != LOADING) {
            // The loader is shown while the request is pending, including on refetches after a
            // date change.
            vaLoadingOrders.setDisplayedChild(LOADING);
        }

        // The JSON body is sent as text; sortOrders receives the reply and sorts it.
        WebserviceLocal.getAllOrders(app, data.toString(), sortOrders);
    }

    /**
     * AndroidAnnotations runs this on the UI thread, which the adapter and view updates need.
     */
    @UiThread
    protected void updateOrdersList(List<JSONObject> sortedOrders) {
        adapterPrint.setContent(sortedOrders);

        // display orders
        if (vaLoadingOrders.getDisplayedChild() != ORDERS) {
            vaLoadingOrders.setDisplayedChild(ORDERS);
        }
        // The empty view is attached only after the first load, so "no orders" is not shown while
        // loading.
        if (listOrders.getEmptyView() == null) {
            listOrders.setEmptyView(txtNoOrders);
        }
    }

    /**
     * Moves both bounds to the chosen date at 02:00, or 03:00 on a daylight-saving gap day. The
     * year is set before the day of year so that day 366 is valid for a leap year.
     */
    public void onEvent(DateSelector.DateChangedEvent event) {
        int year = event.time.getYear();
        int dayOfYear = event.time.getDayOfYear();

        from.setYear(year);
        from.setDayOfYear(dayOfYear);
        to.setYear(year);
        to.setDayOfYear(dayOfYear);
        // "to" gets the chosen day and is then pushed one day later, giving a one-day window like
        // in onCreate.
        to.addDays(1);
        Utils.setStartHour(from);
        Utils.setStartHour(to);

        // Refetches with the new bounds; the previously selected order is kept.
        fetch();
    }
}
