/*
 * Checks the history, Z ticket and stats screens against a fixed set of orders, with a back office
 * server on a copied data folder and a printer server whose output file the tests read. Set-up
 * logs in, points the bar printer at the local printer server and saves four paid orders: three
 * dated yesterday and one today, in Paris time. The history test browses to yesterday, cancels one
 * order, corrects another's payment and deletes a third. The Z tests print day and month tickets
 * and list a stored one, and the stats test checks the charts and two printed reports. Printing is
 * checked by polling the output file until every expected piece appears.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ZTicket;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.fenrelia.digicaisse.network.NetworkHelper;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import printer.PrinterServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HistoryTest {
    /**
     * Holds the copied back office data and the printer output, so each test starts with fresh
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;
    private PrinterServer printer;
    private File tickets;
    private Host host;
    private Application app;
    /**
     * Midnight today in Paris; orders are dated from it so yesterday's and today's fall on
     * separate days of the history.
     */
    private final DateTime today = new DateTime(DateTimeZone.forID("Europe/Paris")).withTimeAtStartOfDay();
    private final DateTime yesterday = today.minusDays(1);

    @Before
    public void start() throws Exception {
        // The server works on a copy of its data folder, so what it writes does not carry over
        // between tests.
        File data = folder.newFolder("data");
        FileUtils.copyDirectory(new File(BackOfficeServer.DATA), data);
        server = new BackOfficeServer(data, BackOfficeServer.PORT).start();
        tickets = new File(folder.getRoot(), "printer.txt");
        printer = new PrinterServer(tickets, PrinterServer.PORT).start();

        host = new Host(SplashScreen_.class);
        app = LoginTest.logIn(host, "restaurant", "caisse");
        // The bar printer address is set before the printer helper is initialised, so tickets
        // reach the local printer server.
        app.prefs.edit().barIP().put("127.0.0.1").apply();
        PrinterHelper.init(app, app.prefs);

        // Yesterday: two on the spot, one take-away; today: one on the spot.
        order(OrderType.COMMANDE_SUR_PLACE, yesterday.withTime(12, 30, 0, 0), false, "1", "4");
        // By the totals the tests expect, the 12:30 order comes to 12.00 in cash, this take-away
        // one to 11.00 by card, and the 20:15 order to 17.50 in cash.
        order(OrderType.COMMANDE_A_EMPORTER, yesterday.withTime(12, 45, 0, 0), true, "2");
        order(OrderType.COMMANDE_SUR_PLACE, yesterday.withTime(20, 15, 0, 0), false, "3", "6");
        order(OrderType.COMMANDE_SUR_PLACE, today.withTime(11, 0, 0, 0), false, "7");
    }

    @After
    public void stop() throws Exception {
        printer.stop();
        server.stop();
    }

    /** A paid order saved as the payment screen saves it, then dated. */
    private void order(OrderType type, DateTime time, boolean card, String... items) throws Exception {
        // The total comes from the items added and is put whole on card or in cash; the order is
        // then saved, set to finished, and its time rewritten in the database.
        Order order = new Order(type);
        for (String item : items) {
            order.addItem(new ItemSimple(item));
        }
        if (card) {
            order.cb = order.totalPrice;
        } else {
            order.cash = order.totalPrice;
        }
        // id is read right after newOrder returns, so this depends on the callback having run
        // during the call; otherwise -1 is used.
        int[] id = {-1};
        WebserviceLocal.newOrder(app, order.toJSON(), new NetworkHelper.Callback() {
            @Override
            public boolean onSuccess(JSONObject data) {
                id[0] = data.optInt("idOrder");
                return true;
            }
        });
        JSONObject status = new JSONObject().put("idOrder", id[0]).put("status", OrderStatus.COMMANDE_TERMINEE.code);
        WebserviceLocal.changeStatus(app, status, new NetworkHelper.Callback());
        Dao<DBEntryOrder, Integer> dao = DBHelper.getHelper(app).getOrdersDao();
        DBEntryOrder entry = dao.queryForId(id[0]);
        // Stored in seconds, the DateTime's milliseconds divided by 1000.
        entry.time = time.getMillis() / 1000;
        dao.update(entry);
    }

    private void open(int button) throws Exception {
        assertTrue(host.waitFor(() -> app.findViewById(button) != null, 5000));
        app.findViewById(button).performClick();
        host.step();
    }

    /** Clicks the day before in the action bar's date selector. */
    private void previousDay() throws Exception {
        // The whole decor view is searched for the first shown DateSelector; its first child is
        // the control clicked.
        DateSelector selector = find((ViewGroup) app.getWindow().getDecorView(), DateSelector.class);
        selector.getChildAt(0).performClick();
        host.step();
    }

    /** Prints the month's Z ticket of this date's month from the history screen. */
    private void printMonthZ(FragmentHistory history, DateTime month) throws Exception {
        // The month dialog holds the month spinner, then the year spinner; month positions start
        // at 0 for January, and year positions are offset by 2015 as the subtraction shows.
        history.getView().findViewById(R.id.showZmonth).performClick();
        host.step();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup spinners = (ViewGroup) shadowOf(dialog).getView();
        ((Spinner) spinners.getChildAt(0)).setSelection(month.getMonthOfYear() - 1);
        ((Spinner) spinners.getChildAt(1)).setSelection(month.getYear() - 2015);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search returning the first shown view of the type; a hidden match is passed
     * over, though its children are still searched.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && child.isShown()) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String printed() {
        try {
            // The whole printer output so far, decoded as Windows-1252; an empty string until the
            // file exists.
            return tickets.exists() ? FileUtils.readFileToString(tickets, Charset.forName("Windows-1252")) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The file is read again for every part; true only when each part appears somewhere, in any
     * order.
     */
    private boolean printedAll(String... parts) {
        for (String part : parts) {
            if (!printed().contains(part)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void historyListsYesterdaysOrdersCorrectsAPaymentAndDeletesAnOrder() throws Exception {
        open(R.id.btnHistory);
        FragmentHistory history = (FragmentHistory) app.getFragmentManager().findFragmentById(R.id.main);
        ListView list = history.listOrders;
        TextView count = history.txtNumOrders;
        TextView total = history.txtTotalPrice;
        // Today is shown first, with its single order.
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 5000));

        previousDay();
        // Yesterday has three orders totalling 40500, the sum 12000 + 11000 + 17500.
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 3, 5000));
        assertEquals("3", count.getText().toString());
        assertEquals(Price.formatWithSymbol2(40500L), total.getText().toString());

        // The content of the order of 17.50: its lines and total, an expense note for two, then cancelled.
        int other = position(list, 17500);
        // Rows are looked up by their total rather than by a fixed position.
        list.performItemClick(list.getAdapter().getView(other, null, list), other, other);
        host.step();
        View content = app.getFragmentManager().findFragmentByTag("orderContent").getView();
        assertEquals(2, ((ListView) content.findViewById(R.id.listItems)).getAdapter().getCount());
        assertEquals(Price.formatWithSymbol2(17500L), ((TextView) content.findViewById(R.id.txtTotal)).getText().toString());
        content.findViewById(R.id.txtExpenseAccount).performClick();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) note.findViewById(R.id.editNumCustomers)).setText("2");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The expense note for two is printed with the order's net amount of 17.50.
        assertTrue(host.waitFor(() -> printedAll("Nombre de couverts: 2", "NET A PAYER: 17.50"), 5000));
        content.findViewById(R.id.txtCancel).performClick();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(reason).getView()).setText("Erreur de saisie");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        // Cancelling with a reason sets the status to cancelled both in the database and in the
        // listed JSON, and the row stays in the list.
        int otherId = ((JSONObject) list.getAdapter().getItem(other)).optInt("idCommande");
        assertEquals(OrderStatus.COMMANDE_ANNULEE.code, DBHelper.getHelper(app).getOrdersDao().queryForId(otherId).status);
        assertEquals(OrderStatus.COMMANDE_ANNULEE, OrderStatus.get((JSONObject) list.getAdapter().getItem(other)));

        // The cash order of 12.00 is corrected to card.
        int cashOrder = position(list, 12000);
        // The long-click listener is called directly with a null view; its dialog's positive
        // button opens the payment correction screen.
        list.getOnItemLongClickListener().onItemLongClick(list, null, cashOrder, cashOrder);
        host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        Fragment correction = app.getFragmentManager().findFragmentByTag("CorrectionPayment_");
        ((EditText) correction.getView().findViewById(R.id.editCash)).setText("0");
        ((EditText) correction.getView().findViewById(R.id.editCb)).setText("12");
        // Cash 0 and card 12 move the whole order to card, read back as 12000 card and 0 cash in
        // the saved JSON.
        correction.getView().findViewById(R.id.btnValidate).performClick();
        host.step();
        int id = ((JSONObject) list.getAdapter().getItem(cashOrder)).optInt("idCommande");
        JSONObject saved = JsonParser.parse(DBHelper.getHelper(app).getOrdersDao().queryForId(id).order);
        assertEquals(12000, Price.get(saved.getJSONObject("order").getJSONObject("payments"), "cb"));
        assertEquals(0, Price.get(saved.getJSONObject("order").getJSONObject("payments"), "cash"));

        // The take-away order of 11.00 is deleted.
        int deleted = position(list, 11000);
        int deletedId = ((JSONObject) list.getAdapter().getItem(deleted)).optInt("idCommande");
        // The dialog's negative button deletes the order; the cancelled 17.50 stays counted, so
        // the total drops from 40500 to 29500 and the count from 3 to 2.
        list.getOnItemLongClickListener().onItemLongClick(list, null, deleted, deleted);
        host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.step();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2", count.getText().toString());
        assertEquals(Price.formatWithSymbol2(29500L), total.getText().toString());
        assertEquals(null, DBHelper.getHelper(app).getOrdersDao().queryForId(deletedId));
    }

    @Test
    public void zTicketsOfTheDayAndTheMonthPrintAndTheStoredOnesAreListed() throws Exception {
        open(R.id.btnHistory);
        FragmentHistory history = (FragmentHistory) app.getFragmentManager().findFragmentById(R.id.main);
        previousDay();
        assertTrue(host.waitFor(() -> history.listOrders.getAdapter().getCount() == 3, 5000));

        // The day's Z: totals by payment type, and by VAT (5.5 % on take-away).
        history.getView().findViewById(R.id.showZday).performClick();
        // Yesterday's Z sums 12.00 + 17.50 = 29.50 in cash and 11.00 by card, 40.50 in all over
        // three orders.
        assertTrue(host.waitFor(() -> printedAll("LE " + yesterday.toString("dd/MM/yyyy"), "CA Total TTC: 40.50 €",
                "Dont TVA 10%: 2.68 €", "Dont TVA 5.50%: 0.57 €", "Espèces: 29.50 €", "CB: 11.00 €", "Nombre de commandes: 3"), 5000));

        // The month's Z, for yesterday's month (today's order in it when in the same month).
        printMonthZ(history, yesterday);
        // Today's order counts in the month only when yesterday is in today's month; on the first
        // day of a month it is not.
        int inMonth = yesterday.getMonthOfYear() == today.getMonthOfYear() ? 4 : 3;
        assertTrue(host.waitFor(() -> printedAll("MOIS DE " + yesterday.toString("MMMM yyyy", Locale.FRANCE).toUpperCase(),
                "Nombre de commandes: " + inMonth), 5000));

        // A day without orders prints nothing.
        previousDay();
        // Two days back has no orders, so the day's Z shows a toast instead of printing.
        history.getView().findViewById(R.id.showZday).performClick();
        host.step();
        assertEquals("Pas de commandes ce jour là", ShadowToast.getTextOfLatestToast());

        // The Z ticket stored at the till's close is listed and shown.
        ZTicket closed = new ZTicket();
        // A closed Z ticket is written straight to the database for this app id with 4500 in cash,
        // then the dashboard is reopened so the Z tickets screen reads it.
        closed.app = app.prefs.appId().get();
        closed.number = 1;
        closed.openedBy = "caisse";
        closed.openedAt = today.withTime(9, 0, 0, 0).getMillis();
        closed.closedBy = "caisse";
        closed.closedAt = today.withTime(10, 0, 0, 0).getMillis();
        closed.totalTTC = 4500;
        closed.cash = 4500;
        closed.totalByVAT = new JSONObject().put("10", 4500).toString();
        closed.CAByEmployee = new JSONObject().put("caisse", 4500).toString();
        DBHelper.getHelper(app).getDao(ZTicket.class).create(closed);
        app.btnGoHome.performClick();
        host.step();
        open(R.id.btnZTickets);
        ListView list = (ListView) app.findViewById(R.id.listZTickets);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.step();
        View ticket = app.getFragmentManager().findFragmentByTag("ZTicket").getView();
        assertEquals(Price.formatWithSymbol2(4500L), ((TextView) ticket.findViewById(R.id.txtTotal)).getText().toString());
        assertEquals(Price.formatWithSymbol2(4500L), ((TextView) ticket.findViewById(R.id.txtCash)).getText().toString());
    }

    @Test
    public void theDaysZTicketPrintedAfterAMonthsOneCoversTheDay() throws Exception {
        open(R.id.btnHistory);
        FragmentHistory history = (FragmentHistory) app.getFragmentManager().findFragmentById(R.id.main);
        previousDay();
        assertTrue(host.waitFor(() -> history.listOrders.getAdapter().getCount() == 3, 5000));

        // The Z of the month before, which has no orders, then the day's Z.
        printMonthZ(history, yesterday.minusMonths(1));
        // Printing the earlier month's Z, which has no orders, must not change the day's Z that
        // follows.
        host.step();
        history.getView().findViewById(R.id.showZday).performClick();
        assertTrue(host.waitFor(() -> printedAll("LE " + yesterday.toString("dd/MM/yyyy"), "CA Total TTC: 40.50 €", "Nombre de commandes: 3"), 5000));
    }

    @Test
    public void statsOfADayCountOrdersByTypeAndCategoryAndTurnoverByHourAndPrintTickets() throws Exception {
        open(R.id.btnStats);
        FragmentStats stats = (FragmentStats) app.getFragmentManager().findFragmentById(R.id.main);
        previousDay();
        assertTrue(host.waitFor(() -> "3".equals(stats.txtNumOrders.getText().toString()), 5000));

        // On-the-spot orders come first with two, take-away second with one; entries lists only
        // non-zero values as value@index.
        assertEquals("2.0@0 1.0@1", entries(stats.pieOrdersByType.getData().getDataSetByIndex(0).getYVals()));
        PieData categories = stats.pieCatItems.getData();
        // The five items of yesterday's three orders fall into three categories, matching the five
        // rows of the per-item list.
        assertEquals("3.0@0 1.0@1 1.0@2", entries(categories.getDataSetByIndex(0).getYVals()));
        assertEquals(Arrays.asList("Pizzas", "Boissons", "Desserts"), categories.getXVals());
        // Hours run from 02 (index 0): 12:00 holds 12.00 + 11.00, 20:00 holds 17.50.
        List<Entry> turnover = stats.chartTurnoverByHour.getData().getDataSetByIndex(0).getYVals();
        assertEquals(24, turnover.size());
        // 12:30 and 12:45 fall at index 10, since 02 + 10 gives 12:00, and 20:15 at index 18.
        assertEquals("23.0@10 17.5@18", entries(turnover));
        assertEquals("2.0@10 1.0@18", entries(stats.chartNumOrdersByHour.getData().getDataSetByIndex(0).getYVals()));
        assertEquals(5, stats.listCaByItem.getAdapter().getCount());

        stats.getView().findViewById(R.id.menu_item_print_daily_item).performClick();
        // Matched as a regular expression over the whole output, with (?s) letting the dot cross
        // line breaks; Pizzas must show 3 and Price.format(33000).
        assertTrue(host.waitFor(() -> printed().matches("(?s).*Pizzas *3 -> " + Price.format(33000) + ".*Boissons *1 -> .*"), 5000));
        stats.getView().findViewById(R.id.menu_item_print_turnover_by_hour).performClick();
        assertTrue(host.waitFor(() -> printed().matches("(?s).*12:00 -> 13:00 *" + Price.format(23000)
                + ".*20:00 -> 21:00 *" + Price.format(17500) + ".*"), 5000));
    }

    /** The non-zero entries as value@x. */
    private static String entries(List<Entry> entries) {
        // A space separates entries, except before the first.
        StringBuilder text = new StringBuilder();
        for (Entry entry : entries) {
            if (entry.getVal() != 0) {
                text.append(text.length() == 0 ? "" : " ").append(entry.getVal()).append('@').append(entry.getXIndex());
            }
        }
        return text.toString();
    }

    /**
     * The first row whose total_price equals the total exactly; the test fails when none does.
     */
    private static int position(ListView list, long total) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Price.get((JSONObject) list.getAdapter().getItem(i), "total_price") == total) {
                return i;
            }
        }
        throw new AssertionError("no order of " + total);
    }
}
