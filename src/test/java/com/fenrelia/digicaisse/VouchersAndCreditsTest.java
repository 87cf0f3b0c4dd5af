/*
 * Drives meal vouchers and client credit accounts through Robolectric, each test logging in
 * against a back office server serving a copy of its data and a printer server writing what it
 * receives into a file. The voucher test opens the till, scans codes, closes the till to form a
 * batch, then adds, refuses and edits vouchers before printing the batch and checking it is
 * archived. The credit tests store orders paid wholly on a professional client's credit, then read
 * the credits screen, or pay part of them with cash and card and check how the payments are stored
 * per order.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backoffice.BackOfficeServer;
import printer.PrinterServer;

import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.network.NetworkHelper;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VouchersAndCreditsTest {
    /**
     * Holds the copied server data and the printed file; both are removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;
    private PrinterServer printer;
    private File paper;

    @Before
    public void startServers() throws Exception {
        File data = folder.newFolder("data");
        // The server works on a copy, so what it writes never lands in BackOfficeServer.DATA.
        FileUtils.copyDirectory(new File(BackOfficeServer.DATA), data);
        server = new BackOfficeServer(data, BackOfficeServer.PORT).start();
        paper = folder.newFile("printer.txt");
        printer = new PrinterServer(paper, PrinterServer.PORT).start();
    }

    @After
    public void stopServers() throws Exception {
        server.stop();
        printer.stop();
    }

    /**
     * Returns the content view of the dialog fragment with that tag, or null when no such fragment
     * exists, so callers can both look up its views and wait for it to close.
     */
    private static View dialog(Application app, String tag) {
        DialogFragment dialog = (DialogFragment) app.getFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getDialog().getWindow().getDecorView();
    }

    /**
     * Setting the text alone submits nothing; the Done editor action is what makes the dialog
     * handle the code.
     */
    private static void scan(Host host, EditText editTr, String code) throws Exception {
        editTr.setText(code);
        editTr.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.step();
    }

    /** Opens the meal vouchers from the dashboard and scans these codes. */
    private static void addVouchers(Host host, Application app, String... codes) throws Exception {
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnTr) != null, 5000));
        app.findViewById(R.id.btnTr).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnAddTr) != null, 5000));
        for (String code : codes) {
            app.findViewById(R.id.btnAddTr).performClick();
            host.step();
            scan(host, (EditText) dialog(app, "AddTr").findViewById(R.id.editTr), code);
            assertEquals(null, dialog(app, "AddTr"));
        }
    }

    @Test
    public void scannedVouchersAreCountedEditedThenTheirBatchIsPrintedAndArchived() throws Exception {
        // Written before the host starts, so the launched app reads them; the bar printer points
        // at the local printer server.
        Settings_ prefs = new Settings_(RuntimeEnvironment.getApplication());
        prefs.displayTR().put(true);
        prefs.barIP().put("127.0.0.1");
        Host host = new Host(SplashScreen_.class);
        Application app = LoginTest.logIn(host, "restaurant", "caisse");

        // the till is opened, two vouchers scanned, and its closing makes the day's batch
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnUnlock) != null, 5000));
        app.findViewById(R.id.btnUnlock).performClick();
        assertTrue(host.waitFor(() -> dialog(app, "Unlock") != null, 5000));
        // A float typed as a single "2" key.
        dialog(app, "Unlock").findViewWithTag("2").performClick();
        dialog(app, "Unlock").findViewById(R.id.btnUnlock).performClick();
        addVouchers(host, app, "123456789010085021234563", "123456789020100011234564");
        app.btnGoHome.performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnPayments) != null, 5000));
        app.findViewById(R.id.btnPayments).performClick();
        // A totalTTC of -1 means the summary has not finished loading, so Validate waits for a
        // real total.
        assertTrue(host.waitFor(() -> app.findViewById(R.id.editPettyCash) != null
                && ((FragmentSummary) app.getFragmentManager().findFragmentById(R.id.main)).totalTTC != -1, 5000));
        // Closing the till turns the two vouchers scanned so far into one batch.
        app.findViewById(R.id.btnValidate).performClick();

        // a third voucher, then the second again and a short code are refused
        addVouchers(host, app, "123456789030075041234565");
        TextView count = (TextView) app.findViewById(R.id.txtNumTr);
        TextView total = (TextView) app.findViewById(R.id.txtTotalPrice);
        // Three vouchers total 26.00, the two earlier ones included.
        assertTrue(host.waitFor(() -> "3".contentEquals(count.getText()) && "26.00 €".contentEquals(total.getText()), 5000));
        app.findViewById(R.id.btnAddTr).performClick();
        host.step();
        EditText editTr = (EditText) dialog(app, "AddTr").findViewById(R.id.editTr);
        // Both refusals reuse one dialog, since a refused scan leaves it open.
        scan(host, editTr, "123456789020100011234564");
        assertEquals("Ce Ticket Restaurant a déjà été scanné", ShadowToast.getTextOfLatestToast());
        // One character shorter than the accepted codes.
        scan(host, editTr, "12345678902010001123456");
        assertEquals("Ticket Restaurant non reconnu", ShadowToast.getTextOfLatestToast());
        ((DialogFragment) app.getFragmentManager().findFragmentByTag("AddTr")).dismiss();
        // The result is ignored: this only lets the host run for 200 ms before the count is
        // checked.
        host.waitFor(() -> false, 200);
        assertEquals("3", count.getText().toString());

        // the 10.00 voucher becomes 12.50
        ListView list = (ListView) app.findViewById(R.id.listTr);
        // Selects the second row, the 10.00 voucher, before Edit.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        app.findViewById(R.id.btnEdit).performClick();
        host.step();
        ((EditText) dialog(app, "UpdateTr").findViewById(R.id.editAmount)).setText("12,50");
        dialog(app, "UpdateTr").findViewById(R.id.btnValidate).performClick();
        assertTrue(host.waitFor(() -> "28.50 €".contentEquals(total.getText()), 5000));

        // the batch, kept in step, is printed and archived
        app.findViewById(R.id.btnWhatToPrint).performClick();
        assertTrue(host.waitFor(() -> dialog(app, "Summary") != null
                && ((ListView) dialog(app, "Summary").findViewById(R.id.listBatches)).getCount() == 1, 5000));
        dialog(app, "Summary").findViewById(R.id.btnPrint).performClick();
        host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The report date, formatted in the Paris time zone as dd/MM/yyyy.
        String today = DateTimeFormat.forPattern("dd/MM/yyyy").withZone(DateTimeZone.forID("Europe/Paris")).print(new LocalDate().toDateTimeAtStartOfDay());
        assertTrue(host.waitFor(() -> dialog(app, "Summary") == null && read(paper).contains("Rapport de tickets restaurant"), 5000));
        // The report line must hold today's date, the count 3 and the edited total 28.50,
        // separated by spaces; the file's text is the failure message.
        assertTrue(read(paper), read(paper).matches("(?s).*Rapport de tickets restaurant.*" + today + " +3 +28.50.*"));

        // Once printed, the batch no longer shows: the summary lists no batches.
        app.findViewById(R.id.btnWhatToPrint).performClick();
        assertTrue(host.waitFor(() -> dialog(app, "Summary") != null
                && dialog(app, "Summary").findViewById(R.id.txtNoBatches).getVisibility() == View.VISIBLE, 5000));
    }

    private static String read(File file) {
        try {
            // ISO-8859-1 maps each byte to one character, so any byte from the printer file reads
            // without error.
            return FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves an order of these catalogue items paid wholly on the client's credit, as the payment screen does. */
    private static void putOnCredit(Application app, Client client, String... items) {
        Order order = new Order(OrderType.COMMANDE_SUR_PLACE);
        for (String item : items) {
            order.addItem(new ItemSimple(item));
        }
        order.idClient = client.id;
        order.customerName = client.lastName;
        order.credit = order.totalPrice;
        WebserviceLocal.newOrder(app, order.toJSON(), new NetworkHelper.Callback());
    }

    /**
     * Opens the credits screen and waits until it shows the expected number of rows.
     */
    private static ListView openCredits(Host host, Application app, int rows) throws Exception {
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnCredit) != null, 5000));
        app.findViewById(R.id.btnCredit).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.listCredits) != null
                && ((ListView) app.findViewById(R.id.listCredits)).getCount() == rows, 5000));
        return (ListView) app.findViewById(R.id.listCredits);
    }

    /**
     * Builds a fresh row view from the adapter and reads one of its text views.
     */
    private static String shown(ListView list, int position, int view) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
    }

    /** Card, cash and credit stored in the order. */
    private static String payments(Application app, int id) throws Exception {
        JSONObject payments = new JSONObject(DBHelper.getHelper(app).getOrdersDao().queryForId(id).order)
                .getJSONObject("order").getJSONObject("payments");
        return payments.getString("cb") + " " + payments.getString("cash") + " " + payments.getString("credit");
    }

    /** A professional client, whose orders go on credit. */
    private static Client proClient(Application app) throws Exception {
        Client client = new Client();
        client.lastName = "Garage Martin";
        client.isPro = true;
        DBHelper.getHelper(app).getClientDao().create(client);
        return client;
    }

    @Test
    public void creditAccountsShowTheDateAndTimeOfEachOrder() throws Exception {
        new Settings_(RuntimeEnvironment.getApplication()).moduleCredit().put(true);
        Host host = new Host(SplashScreen_.class);
        Application app = LoginTest.logIn(host, "restaurant", "caisse");
        Client client = proClient(app);
        putOnCredit(app, client, "3");
        putOnCredit(app, client, "4");
        Dao<DBEntryOrder, Integer> orders = DBHelper.getHelper(app).getOrdersDao();
        // Epoch seconds written over the two orders' times; rows 1 and 2 are the orders just
        // stored.
        long[] times = {1700000000L, 1710000000L};
        for (int id = 1; id <= 2; id++) {
            DBEntryOrder row = orders.queryForId(id);
            row.time = times[id - 1];
            orders.update(row);
        }

        ListView list = openCredits(host, app, 2);
        // Each row shows its order's time as dd/MM/yyyy HH:mm.
        assertEquals("14/11/2023 23:13", shown(list, 0, R.id.txtDate));
        assertEquals("09/03/2024 17:00", shown(list, 1, R.id.txtDate));
    }

    @Test
    public void paymentsAreSpreadOverTheSelectedCreditsAndTheRestStaysOnCredit() throws Exception {
        new Settings_(RuntimeEnvironment.getApplication()).moduleCredit().put(true);
        Host host = new Host(SplashScreen_.class);
        Application app = LoginTest.logIn(host, "restaurant", "caisse");
        Client client = proClient(app);
        // The first order totals 20.00 and the second 25.00, 45.00 in all.
        putOnCredit(app, client, "3", "4", "6");
        putOnCredit(app, client, "3", "3");

        ListView list = openCredits(host, app, 2);
        assertEquals("45.00 €", ((TextView) app.findViewById(R.id.txtTotal)).getText().toString());
        for (int position = 0; position < 2; position++) {
            // Both rows selected, so the full 45.00 is left to pay.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        TextView leftToPay = (TextView) app.findViewById(R.id.txtLeftToPayin);
        assertEquals("45.00 €", leftToPay.getText().toString());

        // 30.00 cash, then 5.00 by card: the card is spread first, so the 20.00 order is paid
        // (5.00 card, 15.00 cash) and the 25.00 one gets the other 15.00 cash
        View keypad = app.findViewById(R.id.gridButtons);
        // The keys 3, 0 and 00 make 30.00 before CASH, and 5 and 00 make 5.00 before CB; 45.00
        // minus 35.00 leaves 10.00.
        for (String key : new String[] {"3", "0", "00", "CASH", "5", "00", "CB"}) {
            keypad.findViewWithTag(key).performClick();
        }
        assertEquals("10.00 €", leftToPay.getText().toString());
        app.findViewById(R.id.btnValidate).performClick();
        host.step();
        // The 20.00 order is fully paid and leaves the list; the 25.00 one keeps 10.00 on credit.
        assertEquals(1, list.getCount());
        assertEquals("10.00 €", shown(list, 0, R.id.txtCredit));
        assertEquals("5.00 15.00 0.00", payments(app, 1));
        assertEquals("0.00 15.00 10.00", payments(app, 2));

        app.btnGoHome.performClick();
        // Reopened from the dashboard, the stored payments give the same single row and total.
        list = openCredits(host, app, 1);
        assertEquals("10.00 €", shown(list, 0, R.id.txtCredit));
        assertEquals("10.00 €", ((TextView) app.findViewById(R.id.txtTotal)).getText().toString());
    }
}
