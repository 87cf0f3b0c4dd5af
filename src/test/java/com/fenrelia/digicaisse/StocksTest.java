/*
 * Covers the stock, shopping list and preparation list modules. The module flags are written to
 * preferences before the program starts, and then the test logs in and works the dashboard. Stock
 * is set with the stocks screen's keypad and read back through tiramisuInStock. Orders are filled
 * by posting the same add-item event that a tap on an item posts. The list test adds lines with
 * addLine and reads them with lines. It prints to a PrinterServer that writes into a file, and
 * matches the printed text. home must run between screens, because open taps dashboard buttons.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backoffice.BackOfficeServer;
import printer.PrinterServer;

import com.fenrelia.digicaisse.adapters.AdapterCategories;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StocksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;
    /**
     * Only the list test starts a printer, so the field stays null in the others.
     */
    private PrinterServer printer;
    private Host host;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = LoginTest.startServer(folder.newFolder("data"));
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.close();
        }
        if (printer != null) {
            printer.stop();
        }
        server.stop();
    }

    /** Starts the program with the modules on, as an earlier run's settings left them, and logs in. */
    private void start(boolean stocks, boolean shoppingList, boolean preparationList) throws Exception {
        // Written to the Robolectric application's preferences before the host exists, so the
        // program reads them at launch.
        new Settings_(RuntimeEnvironment.getApplication()).edit().moduleStocks().put(stocks)
                .moduleShoppingList().put(shoppingList).modulePreparationList().put(preparationList).apply();
        host = new Host(SplashScreen_.class);
        app = LoginTest.logIn(host, "restaurant", "caisse");
    }

    /** Taps a dashboard button and returns the screen it opens. */
    private Fragment open(int button, String tag) throws Exception {
        // A module's button can exist but be hidden, so the wait is for it to become visible.
        assertTrue(host.waitFor(() -> app.findViewById(button) != null && app.findViewById(button).getVisibility() == View.VISIBLE, 5000));
        app.findViewById(button).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag(tag) != null, 5000));
        // The fragment is added asynchronously, and one step lets it build its view before getView
        // is called.
        host.step();
        return app.getFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the home button until the dashboard shows. */
    private void home() throws Exception {
        // waitFor evaluates the lambda repeatedly, so home is tapped again on each check until the
        // setup button shows.
        assertTrue(host.waitFor(() -> {
            if (app.findViewById(R.id.btnSetup) == null) {
                app.btnGoHome.performClick();
            }
            return app.findViewById(R.id.btnSetup) != null;
        }, 5000));
    }

    /** Opens the stocks screen, picks the Tiramisu in the Desserts category and returns the keypad's value. */
    private String tiramisuInStock() throws Exception {
        View screen = open(R.id.btnStocks, "Stocks_").getView();
        ViewGroup categories = (ViewGroup) screen.findViewById(R.id.gridCategories);
        for (int i = 0; i < categories.getChildCount(); i++) {
            // Each category tile carries its Category under R.id.data. There is no break, so every
            // tile named Desserts is clicked.
            if (((AdapterCategories.Category) categories.getChildAt(i).getTag(R.id.data)).name.equals("Desserts")) {
                categories.getChildAt(i).performClick();
            }
        }
        GridView items = (GridView) screen.findViewById(R.id.gridItems);
        // Clicks position 0 with a view freshly built by the adapter. The next assertion checks
        // that the first Desserts item is the Tiramisu.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        host.step();
        assertEquals("Tiramisu", ((TextView) screen.findViewById(R.id.txtName)).getText().toString());
        // The keypad shows the picked item's stock, and the value is "∞" when no stock was ever
        // set.
        return ((TextView) screen.findViewById(R.id.txtValue)).getText().toString();
    }

    /** Opens a new order in a new tab and puts n Tiramisu in its basket. */
    private void orderTiramisu(int n) throws Exception {
        open(R.id.btnFastFood, "Order_");
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnSendOrderAndPayin) != null, 5000));
        // A new tab gives each order an empty basket, so n posts put exactly n Tiramisu in it.
        app.findViewById(R.id.btnNewTab).performClick();
        host.step();
        for (int i = 0; i < n; i++) {
            // What a tap on the Tiramisu in the items grid posts.
            Bus.post(new MrepEvents.AddItem(new ItemSimple("6")));
        }
        // One step delivers the posted events to the basket.
        host.step();
    }

    @Test
    public void stockSetOnTheStocksScreenIsLoweredBySalesAndWarnsOfShortOrders() throws Exception {
        start(true, false, false);
        assertEquals("∞", tiramisuInStock());
        // With the Tiramisu picked, keypad 5 sets its stock to 5.
        app.findViewById(R.id.gridButtons).findViewWithTag("5").performClick();
        home();

        // Three sold and paid in cash, at once.
        orderTiramisu(3);
        app.findViewById(R.id.btnSendOrderAndPayin).performClick();
        host.step();
        // The dialog's negative answer is the one that leads to the payment screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("payin") != null, 5000));
        host.step();
        View payin = app.getFragmentManager().findFragmentByTag("payin").getView();
        payin.findViewById(R.id.paymentTypeCash).performClick();
        // Cash plus the 20 key, then finish, pays the order and returns to an order screen.
        payin.findViewById(R.id.inc20).performClick();
        payin.findViewById(R.id.btnFinished).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("Order") != null, 5000));
        home();
        // 5 in stock minus 3 sold gives "2".
        assertEquals("2", tiramisuInStock());
        home();

        // Four asked for, sent to the kitchen anyway.
        orderTiramisu(4);
        app.findViewById(R.id.btnSendOrder).performClick();
        host.step();
        // Sending 4 with only 2 left raises a dialog titled Stocks that lists "Tiramisu: 2".
        assertEquals("Stocks", CrmTest.title());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Tiramisu: 2"));
        // Confirming sends the order anyway, and the stock then reads "0" rather than 2 − 4 = −2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("Order") != null, 5000));
        home();
        assertEquals("0", tiramisuInStock());
    }

    @Test
    public void aCancelledOrderSetBackToPendingTakesItsItemsOffTheStockAgain() throws Exception {
        start(true, false, false);
        tiramisuInStock();
        app.findViewById(R.id.gridButtons).findViewWithTag("5").performClick();
        home();
        orderTiramisu(3);
        app.findViewById(R.id.btnSendOrder).performClick();
        host.step();
        // The only order in the database is the one just sent, so index 0 is its id.
        int id = DBHelper.getHelper(app).getOrdersDao().queryForAll().get(0).id;
        // Cancelled, then set back to pending, as a tablet's status changes do.
        WebserviceLocal.changeStatus(app, new JSONObject().put("idOrder", id).put("status", OrderStatus.COMMANDE_ANNULEE.code), new NetworkHelper.Callback());
        WebserviceLocal.changeStatus(app, new JSONObject().put("idOrder", id).put("status", OrderStatus.COMMANDE_RECUE.code), new NetworkHelper.Callback());
        home();
        // 5 − 3 = 2 after sending. Cancelling puts 3 back, giving 5, and setting the order back to
        // pending takes them off again, giving 2.
        assertEquals("2", tiramisuInStock());
    }

    @Test
    public void aCommaTypedAfterInfinityIsKeptBeforeTheNextFigure() throws Exception {
        start(true, false, false);
        // no item is picked, so the typed quantity is shown but not stored
        View screen = open(R.id.btnStocks, "Stocks_").getView();
        // Starting from "∞", a comma becomes "0," and 5 then makes "0,5".
        for (String key : new String[] {"∞", ",", "5"}) {
            screen.findViewById(R.id.gridButtons).findViewWithTag(key).performClick();
        }
        assertEquals("0,5", ((TextView) screen.findViewById(R.id.txtValue)).getText().toString());
    }

    /** Types a line's name (unless null) and quantity on a list screen and validates it. */
    private void addLine(View screen, String name, String quantity) throws Exception {
        // the screen loads its lines and names in the background
        assertTrue(host.waitFor(() -> ((Spinner) screen.findViewById(R.id.spinItems)).getAdapter() != null, 5000));
        // A null name keeps whatever the spinner of used names put in the field.
        if (name != null) {
            ((ClearableEditText2) screen.findViewById(R.id.editItemName)).setText(name);
        }
        // Each character is a keypad tag, so "12" taps "1" and then "2".
        for (char key : quantity.toCharArray()) {
            screen.findViewById(R.id.gridButtons).findViewWithTag(String.valueOf(key)).performClick();
        }
        screen.findViewById(R.id.btnValidate).performClick();
        host.step();
    }

    /** The list screen's lines, as "name quantity". */
    private static List<String> lines(View screen) {
        ListView list = (ListView) screen.findViewById(R.id.listItems);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row from the adapter with no view to reuse, so the text comes from the
            // adapter's data, whether or not the row is on screen.
            View row = list.getAdapter().getView(i, null, list);
            lines.add(((TextView) row.findViewById(R.id.txtName)).getText() + " " + ((TextView) row.findViewById(R.id.txtQuantity)).getText());
        }
        return lines;
    }

    private void select(View screen, int position) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.listItems);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.step();
    }

    /** The action bar's printer icon: 0 today's list, 1 the month's totals. */
    private View icon(int icon) {
        // The screen's view stands in front of the failed-prints button on the right of the action bar.
        ViewGroup right = (ViewGroup) ((ViewGroup) app.findViewById(R.id.actionbar).findViewById(R.id.right)).getChildAt(0);
        // Inside that view, the first child holds the icons in order, with today's list at 0 and
        // month totals at 1.
        return ((ViewGroup) right.getChildAt(0)).getChildAt(icon);
    }

    /** Opens a list screen on a day with no lines yet, once its background load has shown none and hidden today's print icon. */
    private View openEmpty(int button, String tag) throws Exception {
        View screen = open(button, tag).getView();
        // Today's icon is only hidden once the load found no lines, so this also checks that the
        // day starts empty.
        assertTrue(host.waitFor(() -> icon(0).getVisibility() == View.GONE, 5000));
        return screen;
    }

    /** Taps the action bar's printer icon: 0 today's list, 1 the month's totals (this month). */
    private void print(int icon) throws Exception {
        icon(icon).performClick();
        host.step();
        if (icon == 1) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ViewGroup spinners = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            ((Spinner) spinners.getChildAt(0)).setSelection(new DateTime().getMonthOfYear() - 1);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The step lets the print request go out to the printer.
        host.step();
    }

    @Test
    public void shoppingAndPreparationListsKeepTheDaysLinesAndPrintTheDayAndTheMonth() throws Exception {
        start(false, true, true);
        File paper = folder.newFile("printer.txt");
        printer = new PrinterServer(paper, PrinterServer.PORT).start();
        // The bar printer points at the loopback PrinterServer, and init runs after the change so
        // printing uses it.
        app.prefs.edit().barIP().put("127.0.0.1").apply();
        PrinterHelper.init(app, app.prefs);

        View screen = openEmpty(R.id.btnShoppingList, "ShoppingList_");
        addLine(screen, "Lait", "2");
        addLine(screen, "Oeufs", "6");
        addLine(screen, "Farine", "1");
        // New lines are shown in the order they were entered.
        assertEquals(Arrays.asList("Lait 2", "Oeufs 6", "Farine 1"), lines(screen));
        // The day's lines are there again on a later visit, sorted by name.
        home();
        View list = open(R.id.btnShoppingList, "ShoppingList_").getView();
        // After reopening, the stored lines come back sorted by name.
        assertTrue(host.waitFor(() -> lines(list).equals(Arrays.asList("Farine 1", "Lait 2", "Oeufs 6")), 5000));
        // Position 2 is "Oeufs 6". Backspace clears its quantity, and adding Oeufs with 12 updates
        // that line rather than adding a new one.
        select(list, 2);
        list.findViewWithTag("backspace").performClick();
        addLine(list, "Oeufs", "12");
        // Position 0 is Farine, which is deleted once the dialog is confirmed.
        select(list, 0);
        list.findViewById(R.id.btnDelete).performClick();
        host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals(Arrays.asList("Lait 2", "Oeufs 12"), lines(list));
        // Day list first, then the month totals for the current month.
        print(0);
        print(1);

        // Two preparation lines of one product, the second named from the spinner of names used.
        home();
        screen = openEmpty(R.id.btnPreparationList, "PreparationList_");
        addLine(screen, "Sauce", "3");
        home();
        View preparation = open(R.id.btnPreparationList, "PreparationList_").getView();
        assertTrue(host.waitFor(() -> lines(preparation).size() == 1, 5000));
        ((Spinner) preparation.findViewById(R.id.spinItems)).setSelection(0);
        host.step();
        addLine(preparation, null, "2");
        // Two entries of the same product stay as separate lines, in the order they were entered.
        assertEquals(Arrays.asList("Sauce 3", "Sauce 2"), lines(preparation));
        print(1);

        // The preparation header is printed last, so its appearance means every print has reached
        // the file.
        assertTrue(host.waitFor(() -> read(paper).contains("PREPARATION"), 10000));
        String printed = read(paper);
        // DOTALL lets .* cross lines. The shopping list appears twice: first the day list without
        // a total, then the month totals with 2 + 12 = 14. The preparation month total merges
        // Sauce 3 + 2 into one line of 5.
        assertTrue(printed, Pattern.compile("LISTE DE COURSES.*\nLait +2\nOeufs +12\n-+\n.*LISTE DE COURSES.*"
                + "\nLait +2\nOeufs +12\n-+\n\n +Total: 14\n.*PREPARATION.*\nSauce +5\n-+\n\n +Total: 5\n", Pattern.DOTALL).matcher(printed).find());
    }

    private static String read(File paper) {
        try {
            // The printed file is decoded as Windows-1252, not UTF-8.
            return FileUtils.readFileToString(paper, Charset.forName("Windows-1252"));
        } catch (IOException e) {
            // Rethrown unchecked so callers need not declare IOException, and a missing or
            // unreadable file fails the test.
            throw new RuntimeException(e);
        }
    }
}
