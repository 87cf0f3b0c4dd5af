/*
 * Builds the register-closing summary from finished orders in the local database that are not yet
 * tied to a Z ticket. getOpenOrders reads those orders and passes them as JSON to countOrders on
 * the calling thread. countOrders fills the shared totals fields (totals per payment type, per
 * person and per VAT rate), then posts the display work to the main thread. The print icon
 * reprints those totals. The validate button stamps the orders with the current Z number, prints,
 * rebuilds the daily meal-voucher batches in the background, and then finish saves the Z ticket,
 * locks the register and moves on to the next Z number.
 */
package com.fenrelia.digicaisse;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.TicketResto;
import com.fenrelia.digicaisse.database.TicketRestoBatch;
import com.fenrelia.digicaisse.database.ZTicket;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_summary)
public class FragmentSummary extends NetworkFragment {

    /**
     * Formats the unlock time in milliseconds as day/month/year, the literal "à", then
     * hours:minutes, always in Paris time whatever the device zone is.
     */
    static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy à HH:mm").withLocale(Locale.FRANCE).withZone(DateTimeZone.forID("Europe/Paris"));
    @Pref
    public Settings_ prefs;

    ProgressDialog progressDialog;

    @ViewById protected TextView txtCash;
    @ViewById protected TextView txtCb;
    @ViewById protected TextView txtTr;
    @ViewById protected TextView txtAvoir;
    @ViewById protected TextView txtCheck;
    @ViewById protected TextView txtCanceled;
    @ViewById protected TextView txtTVAToGiveBack;
    @ViewById protected TextView txtTotal;
    @ViewById protected TextView txtUnlockedBy;
    @ViewById protected TextView txtUnlockedAt;
    @ViewById protected TextView txtCAByPayment;
    @ViewById protected TextView txtCAByPeople;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<ZTicket, Integer> zticketsDAO;
    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<TicketRestoBatch, Integer> tr2DAO;
    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<TicketResto, Integer> trDAO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One dialog is shared by loading, validating and the stats sync; each phase shows it and
        // some later step dismisses it.
        progressDialog = new ProgressDialog(app);
        progressDialog.setMessage("Merci de patienter...");
        progressDialog.setIndeterminate(true);
    }

    ImageView printer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The print icon is built here but only put in the action bar at the end of countOrders'
        // UI update, so it cannot be tapped before the totals exist.
        TextView txtTitle = (TextView) View.inflate(getActivity(), R.layout.actionbar_title, null);
        txtTitle.setText("Fermeture de la caisse");
        printer = new ImageView(app);
        printer.setImageResource(R.drawable.printer_white);
        printer.setOnClickListener(printTicket);
        printer.setScaleX(0.6f);
        printer.setScaleY(0.6f);
        Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, Actionbar.EMPTY));

        Settings_ prefs = app.prefs;

        txtUnlockedBy.setText("Ouverte par " + prefs.unlockedBy().get().toUpperCase());
        txtUnlockedAt.setText("le " + dateFormatter.print(prefs.unlockedAt().get()));

        JSONObject data = new JSONObject();
        try {
            if(app.prefs.addCanceledOrdersOnZTicket().get())
                data.put("accept", "0;7");
            else
                data.put("accept", "7");

            if(app.prefs.useLocalWebservice().get())
                data.put("date_from", app.prefs.unlockedAt().get() / 1000 - 5);
            else
               data.put("date_from", app.prefs.unlockedAt().get() / 1000 - 300);
            data.put("date_to", Integer.MAX_VALUE);
        } catch (Exception e) {
        }
        // The dialog is shown before getOpenOrders because that call runs countOrders straight
        // away; the posted UI update dismisses it. If the query throws, the callback never runs,
        // so the dialog stays up and totalTTC stays -1.
        progressDialog.show();
        getOpenOrders(countOrders);
        // Prefills the petty cash box with the amount stored at the last closing; the user may
        // edit it before printing or validating.
        editPettyCash.setText(Price.format(prefs.pettyCash().get()));

        txtCAByPayment.setPaintFlags(txtCAByPayment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtCAByPeople.setPaintFlags(txtCAByPeople.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @ViewById protected View llSummary;
    @ViewById protected View llCanceled;

    /**
     * Runs once the views are bound; it only sets which optional sections are shown, based on two
     * preferences.
     */
    @AfterViews
    protected void init() {
        if(!app.prefs.displaySummary().get())
            llSummary.setVisibility(View.GONE);

        if(app.prefs.addCanceledOrdersOnZTicket().get())
            llCanceled.setVisibility(View.VISIBLE);
    }

    /**
     * Sets z_ticket to the current Z number on every row of this app whose status is finished and
     * whose z_ticket is 0. That is the same filter getOpenOrders uses, so the rows that were
     * summed are the ones marked as closed.
     */
    public void closeOpenOrders() {
        try {
            Dao<DBEntryOrder, Integer> ordersTable = DBHelper.getHelper(app).getOrdersDao();
            UpdateBuilder<DBEntryOrder, Integer> ub = ordersTable.updateBuilder();
            // The three eq calls push three clauses, and and(3) joins them into one AND condition;
            // the count must match the number of eq calls.
            Where<DBEntryOrder, Integer> where = ub.where();
            where.eq("app", app.prefs.appId().get());
            where.eq("status", OrderStatus.COMMANDE_TERMINEE.code);
            where.eq("z_ticket", 0);
            where.and(3);
            ub.updateColumnValue("z_ticket", app.prefs.zCaisseNumber().get());
            ub.update();
        } catch (SQLException e) {
            // A failure is logged to both crash reporters and swallowed, so validate still prints
            // and finishes even when no row was stamped.
            e.printStackTrace();
            Crittercism.logHandledException(e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Running totals per payment type, summed from the finished orders by countOrders and later
     * saved in the Z ticket by finish.
     */
    long cb, cash, tr, avoir, check;
    /**
     * Maps each normalised person key to the sum of that person's payments. It stays null until
     * countOrders runs; finish reads it, and the totalTTC check in validate keeps finish from
     * running earlier.
     */
    Map<String, Long> caByPeople;

    public final NetworkHelper.Callback countOrders = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject results) {
            // Every total is reset first, so a second run does not add to the last one.
            data.clear();
            totalsByVAT.clear();
            totalTTC = -1;
            cb = cash = tr = avoir = check = 0;
            // The app id plus "_" is cut from the front of each guid. With app id 12, the guid
            // "12_digicaisse" becomes "digicaisse" and then "procaisse".
            final String _appId = String.valueOf(app.prefs.appId().get()) + "_";
            caByPeople = new HashMap<>();
            final Map<String, Long> caByPayment = new HashMap<>();
            totalPriceHT = 0;

            final JSONArray orders = new JSONArray();

            List<JSONObject> sortedOrders = OrdersManager.sortOrders(results);

            for (JSONObject obj : sortedOrders) {
                OrderStatus status = OrderStatus.get(obj);
                if (status == OrderStatus.COMMANDE_TERMINEE) {

                    try {
                        JSONObject value = obj.getJSONObject("order");
                        long tcb = 0, tcash = 0, ttr = 0, tavoir = 0, tcheck = 0;
                        // When an order has a payments object, each of the five methods is read
                        // from it. When it has none, the whole total_price counts as cash.
                        if (!value.isNull("payments")) {
                            JSONObject payments = value.getJSONObject("payments");
                            tcb = Price.get(payments, "cb");
                            tcash = Price.get(payments, "cash");
                            ttr = Price.get(payments, "tr");
                            tavoir = Price.get(payments, "avoir");
                            tcheck = Price.get(payments, "check");
                        } else {
                            tcash = Price.get(obj, "total_price");
                        }

                        if (status == OrderStatus.COMMANDE_TERMINEE) {
                            cb += tcb;
                            cash += tcash;
                            tr += ttr;
                            avoir += tavoir;
                            check += tcheck;
                        }

                        // A person's total is the sum of the five payment amounts. It follows what
                        // was paid, not the item prices.
                        long total = tcb + tcash + ttr + tavoir + tcheck;
                        // Orders with no guid are grouped under "procaisse", the same key that the
                        // renamed digicaisse and protactile guids end up with.
                        String guid = "procaisse";
                        if (!obj.isNull("guid")) {
                            guid = obj.getString("guid");
                            guid = guid.replaceFirst(_appId, "");
                            guid = guid.replaceFirst("digicaisse", "procaisse");
                            guid = guid.replaceFirst("protactile", "procaisse");
                        }

                        if(status == OrderStatus.COMMANDE_TERMINEE) {
                            Long value2 = caByPeople.get(guid);
                            if (value2 == null)
                                value2 = 0L;
                            caByPeople.put(guid, value2 + total);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The order is rebuilt as an Order object so its items can be grouped by VAT
                    // rate after discounts.
                    Order order = Order.fromJSON(obj);

                    if(status == OrderStatus.COMMANDE_TERMINEE) {
                        // This local map hides the field of the same name, which is why the field
                        // is reached through FragmentSummary.this below.
                        Map<Double, Long> totalsByVAT = PrinterHelper.getTotalsByVAT(order);
                        PrinterHelper.applyDiscounts(order.items, totalsByVAT);
                        Iterator<Map.Entry<Double, Long>> it = totalsByVAT.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Double, Long> entry = it.next();
                            double vat = entry.getKey();
                            long total = entry.getValue();
                            // Merges this order's amounts into the fragment-wide totals per rate.
                            // For example, amounts of 500 and 300 at the same rate across two
                            // orders give 800 for that rate.
                            if (FragmentSummary.this.totalsByVAT.containsKey(vat))
                                FragmentSummary.this.totalsByVAT.put(vat, FragmentSummary.this.totalsByVAT.get(vat) + total);
                            else
                                FragmentSummary.this.totalsByVAT.put(vat, total);

                            // The net price is added up one rate at a time with
                            // Price.getBasePrice, so later the VAT due is totalTTC minus this sum.
                            FragmentSummary.this.totalPriceHT += Price.getBasePrice(vat, total);
                        }
                    }
                }
            }

            // The grand total is the sum of the payment totals. Because it is no longer -1,
            // validate is now allowed to run.
            totalTTC = cb + cash + tr + avoir + check;

            // data is the text payload handed to PrinterHelper.printSummary; every value is
            // already formatted for printing.
            data.put("unlockedBy", app.prefs.unlockedBy().get());
            data.put("unlockedAt", dateFormatter.print(app.prefs.unlockedAt().get()));
            // A leading "999" is stripped from the petty cash text, and a result that begins with
            // a comma gets a leading zero: "999,50" becomes "0,50". The print button, validate and
            // finish repeat this rule, so all four must stay alike.
            String pettyCash = editPettyCash.getText().toString();
            if(pettyCash.startsWith("999")) {
                pettyCash = pettyCash.substring(3);
                if(pettyCash.startsWith(","))
                    pettyCash = "0" + pettyCash;
            }
            data.put("pettyCash", pettyCash);

            final String totalTTCText = Price.formatWithSymbol2(totalTTC);
            data.put("totalTTC", totalTTCText);
            final String cashText = Price.formatWithSymbol2(cash);
            data.put("cash", cashText);
            final String cbText = Price.formatWithSymbol2(cb);
            data.put("cb", cbText);
            final String trText = Price.formatWithSymbol2(tr);
            data.put("tr", trText);
            final String avoirText = Price.formatWithSymbol2(avoir);
            data.put("avoir", avoirText);
            final String checkText = Price.formatWithSymbol2(check);
            data.put("check", checkText);
            // Per-person lines use the key "_" plus the person key, for example "_procaisse", so
            // they cannot clash with the fixed keys set above.
            for (Map.Entry<String, Long> entry : FragmentSummary.this.caByPeople.entrySet()) {
                long value = entry.getValue();
                String valueText = Price.formatWithSymbol2(value);
                data.put("_" + entry.getKey(), valueText);
            }

            // The callback may run off the main thread, so every view change is posted through
            // handler; the texts are built beforehand into final strings.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    txtTotal.setText(totalTTCText);
                    txtCash.setText(cashText);
                    txtCb.setText(cbText);
                    txtTr.setText(trText);
                    txtAvoir.setText(avoirText);
                    txtCheck.setText(checkText);

                    // The VAT due is the grand total from payments minus the net total summed from
                    // the items.
                    String tvaToGiveBack = Price.formatWithSymbol2(totalTTC - totalPriceHT);

                    txtTVAToGiveBack.setText(tvaToGiveBack);

                    LayoutInflater inflater = app.getLayoutInflater();

                    for (Map.Entry<Double, Long> entry : totalsByVAT.entrySet()) {
                        double vat = entry.getKey();
                        long value = entry.getValue();
                        // The label is "TVA ", then the cleaned rate, then a percent sign passed
                        // as a %c argument so it needs no escaping in the format string.
                        String typeVAT = String.format(Locale.FRANCE, "TVA %s%c", Price.formatClean(vat), '%');
                        // Each rate's VAT amount is its gross total minus its base price.
                        String amount = Price.formatWithSymbol2(value - Price.getBasePrice(vat, value));

                        View view = inflater.inflate(R.layout.ca_by_people, llPeople, false);
                        ((TextView) view.findViewById(R.id.txtName)).setText(typeVAT);
                        ((TextView) view.findViewById(R.id.txtAmount)).setText(amount);

                        llTVA.addView(view);
                    }

                    // One row is added for each person key with that person's total; rows are
                    // appended and never removed.
                    for (Map.Entry<String, Long> entry : caByPeople.entrySet()) {
                        View view = inflater.inflate(R.layout.ca_by_people, llPeople, false);
                        ((TextView) view.findViewById(R.id.txtName)).setText(entry.getKey());
                        long value = entry.getValue();
                        String amount = Price.formatWithSymbol2(value);
                        ((TextView) view.findViewById(R.id.txtAmount)).setText(amount);
                        llPeople.addView(view);
                    }

                    progressDialog.dismiss();
                    // The print icon appears only now, once data and totalsByVAT are filled.
                    Bus.post(new Actionbar.Events.SetRight(printer));
                }
            });
            return true;
        }
    };

    @ViewById protected EditText editPettyCash;
    @ViewById protected LinearLayout llPeople;
    @ViewById protected LinearLayout llTVA;
    /**
     * The print payload built by countOrders. The print button, validate and finish each overwrite
     * the pettyCash entry.
     */
    public final Map<String, String> data = new HashMap<>();
    public final Map<Double, Long> totalsByVAT = new HashMap<>();
    /**
     * -1 means the totals are not loaded yet; validate refuses to run while it holds that value.
     */
    public long totalTTC = -1;
    /**
     * Sum of net prices for all rates, used for the VAT due on screen and in the Z ticket.
     */
    long totalPriceHT;

    /**
     * Prints the summary again with the current petty cash text and Z number, without stamping
     * orders or locking the register.
     */
    private final View.OnClickListener printTicket = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String pettyCash = editPettyCash.getText().toString();
            if(pettyCash.startsWith("999")) {
                pettyCash = pettyCash.substring(3);
                if(pettyCash.startsWith(","))
                    pettyCash = "0" + pettyCash;
            }
            data.put("pettyCash", pettyCash);

            PrinterHelper.printSummary(data, totalsByVAT, totalTTC, -1, app.prefs.zCaisseNumber().get());
        }
    };

    @Click(R.id.btnValidate)
    protected void validate() {
        // Stops a closing from being recorded before countOrders has produced its totals.
        if(totalTTC == -1) {
            Popup.toast("Merci de patienter.");
            return;
        }
        progressDialog.show();
        // The in-memory order manager is cleared only when neither an "Order" nor an "Order_"
        // fragment is present.
        boolean hasTickets = getFragmentManager().findFragmentByTag("Order") != null || getFragmentManager().findFragmentByTag("Order_") != null;
        if(!hasTickets) {
            OrdersManager.clear(app);
        }
        Log.msg("totalTTC", totalTTC);

        // The orders are stamped before the Z number goes up in finish, so they share their number
        // with the ZTicket that finish saves.
        closeOpenOrders();

        String pettyCash = editPettyCash.getText().toString();
        if(pettyCash.startsWith("999")) {
            pettyCash = pettyCash.substring(3);
            if(pettyCash.startsWith(","))
                pettyCash = "0" + pettyCash;
        }
        data.put("pettyCash", pettyCash);

        PrinterHelper.printSummary(data, totalsByVAT, totalTTC, -1, app.prefs.zCaisseNumber().get());

        // Runs on a background thread and calls finish when it ends; the dialog shown above stays
        // up until then.
        updateTicketBatches();
    }

    @Background
    protected void updateTicketBatches() {
        long unlockedAt = app.prefs.unlockedAt().get();
        DateTime ud = new DateTime(unlockedAt);
        DateTime now = new DateTime();
        // The loop covers each calendar day from the unlock date to today. An unlock yesterday
        // gives 1 + 1 = 2 days: yesterday and today.
        int days = Days.daysBetween(ud.toLocalDate(), now.toLocalDate()).getDays() + 1;
        for(int i = 0; i < days; i++) {
            // Each day is turned into the seconds at its local midnight and cast to int. The
            // vouchers are matched on that exact value, so only vouchers whose date_created holds
            // that midnight value are counted.
            DateTime d = ud.plusDays(i).toLocalDate().toDateTimeAtStartOfDay();
            long dd = d.getMillis() / 1000L;
            try {
                int date = (int)dd;

                List<TicketResto> amounts = trDAO.queryForEq("date_created", date);
                // A day with no vouchers is skipped, so it neither creates nor empties a batch.
                if(amounts.isEmpty())
                    continue;
                long total = 0;
                for(TicketResto tr : amounts) {
                    total += tr.amount;
                }
                // This is an upsert: one batch per day holds the sum of that day's voucher amounts
                // and their count, and it is created or overwritten on each closing.
                TicketRestoBatch entry = tr2DAO.queryBuilder().where().eq("date", date).queryForFirst();
                if (entry == null) {
                    entry = new TicketRestoBatch(date, total, amounts.size());
                    tr2DAO.create(entry);
                } else {
                    entry.amount = total;
                    entry.quantity = amounts.size();
                    tr2DAO.update(entry);
                }
            } catch (SQLException e) {
                Crashlytics.logException(e);
                Crittercism.logHandledException(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Popup.toast("Erreur lors de l'enregistrement d'une liasse dans la base de données");
                    }
                });
                e.printStackTrace();
                // After a database error the method returns before finish, so the register is not
                // locked and the Z number is not increased.
                return;
            }
        }

        FragmentSummary.this.finish();
    }

    /**
     * Runs on the main thread because it reads the petty cash box and works with the dialog and
     * the fragment manager.
     */
    @UiThread
    protected void finish() {
        progressDialog.dismiss();
        long foo;
        {
            // Same "999" rule as the other three copies, plus a trim. An empty box counts as 0;
            // otherwise the text is parsed with Price.get.
            String pc = editPettyCash.getText().toString().trim();
            if(pc.startsWith("999")) {
                pc = pc.substring(3);
                if(pc.startsWith(","))
                    pc = "0" + pc;
            }
            if(pc.isEmpty())
                foo = 0;
            else
                foo = Price.get(pc);
        }

        // The VAT totals and the per-person totals are turned into JSON text because ZTicket
        // stores them as strings; a failed put is skipped silently.
        final JSONObject _totalsByVAT = new JSONObject();
        for (Map.Entry<Double, Long> entry : totalsByVAT.entrySet()) {
            try {
                _totalsByVAT.put(Price.formatClean(entry.getKey()), entry.getValue());
            } catch (Exception e) {
            }
        }
        final JSONObject _CAByEmployee = new JSONObject();
        for (Map.Entry<String, Long> entry : FragmentSummary.this.caByPeople.entrySet()) {
            try {
                _CAByEmployee.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
            }
        }

        // No Z ticket row is written when Application.LE_SPECIALE is set, but the register is
        // still locked and the Z number still goes up below.
        if(!Application.LE_SPECIALE) {
            ZTicket zTicket = new ZTicket();
            zTicket.app = prefs.appId().get();
            // This reads the Z number before it is increased at the end of finish, so it matches
            // the z_ticket value that closeOpenOrders wrote.
            zTicket.number = prefs.zCaisseNumber().get();
            zTicket.openedBy = prefs.unlockedBy().get();
            zTicket.openedAt = prefs.unlockedAt().get();
            zTicket.closedBy = State.currentUserName;
            zTicket.closedAt = System.currentTimeMillis();
            zTicket.totalTTC = totalTTC;
            zTicket.totalVATToPay = totalTTC - FragmentSummary.this.totalPriceHT;
            zTicket.totalByVAT = _totalsByVAT.toString();
            zTicket.cash = cash;
            zTicket.cb = cb;
            zTicket.tr = tr;
            zTicket.avoir = avoir;
            zTicket.check = check;
            zTicket.CAByEmployee = _CAByEmployee.toString();
            // The petty cash before closing is read from the preferences before the new amount is
            // stored there a few lines below; swapping these steps would save the same value
            // twice.
            zTicket.pettyCashBefore = prefs.pettyCash().get();
            zTicket.pettyCashAfter = foo;
            try {
                zticketsDAO.create(zTicket);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The entered petty cash becomes the start amount for the next session, and the register
        // is marked locked.
        prefs.pettyCash().put(foo);
        prefs.isLocked().put(true);
        data.put("pettyCash", Price.formatWithSymbol2(foo));
        // The next closing uses a new Z number, so orders finished after this point are not
        // counted with the ones just closed.
        app.prefs.zCaisseNumber().put(app.prefs.zCaisseNumber().get() + 1);
        // The fragment is left at once unless both the local webservice and stats sync are turned
        // on; in that case the stats sync runs first.
        if(!app.prefs.useLocalWebservice().get()
                || !app.prefs.syncStats().get()) {
            if(getFragmentManager().findFragmentByTag("Order") != null
                    || getFragmentManager().findFragmentByTag("Order_") != null) {
            } else {
            }
            getFragmentManager().popBackStack();
        } else {
            progressDialog.setMessage("Actualisation des statistiques en ligne. Appuyez en dehors du popup pour passer cette étape...");
            // Dismissing the dialog stops the sync and leaves the screen. SyncForStats.Done
            // dismisses it through onEventMainThread.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Bus.unregister(this);
                    SyncForStats.forceStop();
                    progressDialog.dismiss();
                    getFragmentManager().popBackStackImmediate();
                }
            });
            progressDialog.show();
            // The sync runs on a background thread while the dialog is shown; its Done event, or
            // the user dismissing the dialog, leads to the dismiss listener popping the fragment.
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    SyncForStats.doSync(app, app.networkHelper, app.prefs);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered with the bus only while it is started, so onEventMainThread
        // receives SyncForStats.Done only during that time.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    /**
     * Closing the dialog here triggers the dismiss listener set in finish, which stops the sync
     * and leaves the screen.
     */
    public void onEventMainThread(SyncForStats.Done event) {
        progressDialog.dismiss();
    }

    /**
     * Collects the same finished, unstamped orders that closeOpenOrders later stamps, and calls
     * the callback on the calling thread with no extra thread.
     */
    public void getOpenOrders(NetworkHelper.Callback callback) {
        try {
            Dao<DBEntryOrder, Integer> ordersTable = DBHelper.getHelper(app).getOrdersDao();
            QueryBuilder<DBEntryOrder, Integer> queryBuilder = ordersTable.queryBuilder();
            Where<DBEntryOrder, Integer> where = queryBuilder.where();
            where.eq("app", app.prefs.appId().get());
            where.eq("status", OrderStatus.COMMANDE_TERMINEE.code);
            where.eq("z_ticket", 0);
            where.and(3);

            // Each order is stored under its database id as text, so the keys are unique even when
            // two orders have the same content.
            JSONObject data = new JSONObject();
            CloseableIterator<DBEntryOrder> iterator = queryBuilder.iterator();
            try {
                while (iterator.hasNext()) {
                    DBEntryOrder order = iterator.next();
                    JSONObject o = JsonParser.parse(order.order);
                    // Rows whose stored order text parses to an empty object are left out of the
                    // summary.
                    if(o.length() == 0)
                        continue;
                    try {
                        // The row's time, status and ready columns are added to the parsed order
                        // under order_ prefixed keys.
                        o.put("order_time", order.time);
                        o.put("order_status", order.status);
                        o.put("order_ready", order.ready);
                        data.put(String.valueOf(order.id), o);
                    } catch (JSONException e) {
                    }
                }
            } finally {
                // The iterator is closed in finally so the database cursor is released even when
                // parsing throws.
                iterator.close();
            }

            callback.onSuccess(data);
        } catch (Exception e) {
            // Any failure, including one thrown inside the callback, is only logged, and the
            // caller gets no sign that it happened.
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }
    }
}
