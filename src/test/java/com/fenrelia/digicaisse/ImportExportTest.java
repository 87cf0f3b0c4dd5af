/*
 * Drives the import and export settings screen of the program under Robolectric, against a
 * back-office server started before each test on a temporary copy of its sample data and stopped
 * after it. Each test starts the program through Host, logs in with LoginTest.logIn, reaches the
 * screen with openImportExport, then clicks its buttons and checks the files in the public
 * Downloads folder, the database rows, or what the stats server received. Host.step or
 * Host.waitFor must follow each click, because the program's services, downloads and next screens
 * only move on while the main looper is run.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import backoffice.BackOfficeServer;
import stats.StatsServer;

import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.network.Network;
import com.fenrelia.digicaisse.network.NetworkHelper;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;
    /**
     * Both the files the tests write for the imports and the files the exports produce are in this
     * folder, and read finds its files here.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Before
    public void startServer() throws Exception {
        // The server works on a copy, so anything a test writes to the server's data lands in the
        // temporary folder and not in BackOfficeServer.DATA.
        File data = folder.newFolder("data");
        FileUtils.copyDirectory(new File(BackOfficeServer.DATA), data);
        server = new BackOfficeServer(data, BackOfficeServer.PORT).start();
        // The folder must exist before the first import or export is clicked.
        downloads.mkdirs();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Dashboard, "Paramètres", then "Import / Export" in the list of settings. */
    private static void openImportExport(Host host, Application app) throws Exception {
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnSetup) != null, 5000));
        app.findViewById(R.id.btnSetup).performClick();
        // Runs the click's pending work so that the settings screen is in place when the selection
        // event is posted on the Bus.
        host.step();
        Bus.post(new SimpleListFragment.SelectedItemEvent(SettingsFragment.LIST_TAG, "Import / Export"));
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnExportClients) != null, 5000));
    }

    /** Clicks a button of the screen and answers its file name dialog (null keeps the name given). */
    private static void clickAndAnswer(Host host, Application app, int button, String fileName) throws Exception {
        app.findViewById(button).performClick();
        // The click opens a dialog for the file name, and the latest dialog is that one; its view
        // is the EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (fileName != null) {
            ((EditText) shadowOf(dialog).getView()).setText(fileName);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button only starts the export or import; step lets it run.
        host.step();
    }

    private String read(String prefix, String suffix) throws Exception {
        // Asserting exactly one match fails both when the export wrote nothing and when several
        // files share the prefix and suffix.
        File[] files = downloads.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
        assertEquals(1, files.length);
        return FileUtils.readFileToString(files[0], StandardCharsets.UTF_8);
    }

    private static String clientRow(int id, String phone, String name) {
        // Builds one comma-separated row: id, app 1, phone, the addresses as a JSON list in one
        // quoted cell with its inner quotes doubled, the name, and the name in lower case as the
        // start of the email.
        return id + ",1," + phone + ",\"[{\"\"main\"\":\"\"1 rue " + name + "\"\",\"\"zipcode\"\":\"\"75001\"\",\"\"city\"\":\"\"Paris\"\"}]\","
                + name + "," + name.toLowerCase() + "@example.com\n";
    }

    /** Two clients, "DUPONT Jean" and "MARTIN Paul", in drink.csv. */
    private void writeDrinkCsv() throws Exception {
        // Joining 23 empty cells gives 22 separators, a row of 23 empty columns; it is written
        // twice because the import skips the first two rows.
        String header = String.join(";", Collections.nCopies(23, "")) + "\n";
        FileUtils.writeStringToFile(new File(downloads, "drink.csv"), header + header
                + "1;DUPONT Jean;0611111111;4;rue Lepic;;;75018;Paris;B;2;1234A;3;;;;;;12;porte gauche;ACME;Dupont;9876\n"
                + "2;MARTIN Paul;0622222222;8;rue Caulaincourt;;;75018;Paris;;;;;;;;;;;;;;\n", StandardCharsets.UTF_8);
    }

    @Test
    public void clientsOfBothCsvFilesAreImportedAndExported() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = LoginTest.logIn(host, "restaurant", "caisse");
        openImportExport(host, app);

        app.findViewById(R.id.btnImportClientsCSV).performClick();
        // Without clients.csv the import only shows this toast and adds no client.
        assertEquals("Le fichier 'clients.csv' n'existe pas dans le dossier de téléchargement.", ShadowToast.getTextOfLatestToast());

        // clients.csv: id, app, phone, addresses (JSON), name, email; drink.csv: 23 ';' columns.
        // Both start with two rows that the import skips.
        FileUtils.writeStringToFile(new File(downloads, "clients.csv"), "id,app,phone,addresses,name,email\n\n"
                + clientRow(11, "0650000000", "Alice") + clientRow(12, "0651111111", "Bruno") + clientRow(13, "0652222222", "Chloe"),
                StandardCharsets.UTF_8);
        writeDrinkCsv();
        // Both imports run in the background, so the counts are polled below instead of being
        // checked at once.
        app.findViewById(R.id.btnImportClientsCSV).performClick();
        app.findViewById(R.id.btnImportDrinkClientsCSV).performClick();
        DBHelper db = DBHelper.getHelper(app);
        assertTrue(host.waitFor(() -> {
            try {
                // Three rows of clients.csv plus two of drink.csv make 5 clients, and each row
                // brings one address and one phone.
                return db.getClientDao().countOf() == 5 && db.getAddressDao().countOf() == 5 && db.getPhoneDao().countOf() == 5;
            } catch (Exception e) {
                // A BooleanSupplier cannot throw the checked SQLException, so it is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }, 10000));

        app.findViewById(R.id.btnExportClients).performClick();
        String all = read("ProCaisse_Clients_", ".csv");
        // One header line plus the 5 clients gives 6 lines.
        assertEquals(6, all.split("\n").length);
        // The export is separated by ';' and writes the phone inside tripled quotes.
        assertTrue(all.contains("alice@example.com;Alice;;0;0;0;0;\"\"\"0650000000\"\"\";Portable;1 rue Alice;75001;Paris;"));
        // The drink.csv row's number and street come out joined with a trailing space, and its two
        // remark cells are merged into one quoted cell.
        assertTrue(all.contains(";Jean;DUPONT;0;0;0;0;\"\"\"0611111111\"\"\";Portable;\"4 rue Lepic \";75018;Paris;1234A;Dupont;B;2;3;12;ACME;\"OBS1: porte gauche; Code 2: 9876\";"));
        // A drink.csv row whose optional columns are all empty is still exported with its name
        // split in two.
        assertTrue(all.contains(";Paul;MARTIN;"));
    }

    @Test
    public void drinkCsvClientsKeepTheirFirstAndLastNames() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = LoginTest.logIn(host, "restaurant", "caisse");
        openImportExport(host, app);
        writeDrinkCsv();
        app.findViewById(R.id.btnImportDrinkClientsCSV).performClick();
        DBHelper db = DBHelper.getHelper(app);
        assertTrue(host.waitFor(() -> {
            try {
                // Each drink.csv row adds one phone, so 2 phones means that both rows are in.
                return db.getPhoneDao().countOf() == 2;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, 10000));
        List<String> names = new ArrayList<>();
        for (Client client : db.getClientDao().queryForAll()) {
            names.add(client.firstName + " " + client.lastName);
        }
        // The file's name cell, last name first, is stored as first name then last name.
        assertEquals(Arrays.asList("Jean DUPONT", "Paul MARTIN"), names);
    }

    /** Saves an order of quantity items and cashes it in, as the payment screen does. */
    static void payOrder(Application app, String idItem, int quantity) throws JSONException {
        Order order = new Order(OrderType.COMMANDE_SUR_PLACE);
        ItemSimple item = new ItemSimple(idItem);
        // The new item counts one already, so changeQuantity adds quantity - 1: for 2 it adds 1.
        item.changeQuantity(quantity - 1);
        order.addItem(item);
        JSONObject json = order.toJSON().put("idApp", app.prefs.appId().get());
        // newOrder stores the order, and its reply's idOrder lets changeStatus then mark that
        // order as finished.
        WebserviceLocal.newOrder(app, json, new NetworkHelper.Callback() {
            @Override
            public boolean onSuccess(JSONObject reply) {
                try {
                    JSONObject data = new JSONObject().put("idApp", app.prefs.appId().get())
                            .put("idOrder", reply.getInt("idOrder")).put("status", OrderStatus.COMMANDE_TERMINEE.code);
                    WebserviceLocal.changeStatus(app, data, new NetworkHelper.Callback());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                return true;
            }
        });
    }

    @Test
    public void monthStatsOrdersAndFinishedOrdersAreExported() throws Exception {
        // The stats server writes what it receives into this file, which stays empty until an
        // upload arrives.
        File uploads = new File(folder.getRoot(), "stats.txt");
        StatsServer stats = new StatsServer(uploads, StatsServer.PORT).start();
        try {
            Host host = new Host(SplashScreen_.class);
            Application app = LoginTest.logIn(host, "restaurant", "caisse");
            String idItem = Data.items.keys().next();
            // Two orders of the same item, 1 and 2 pieces, both paid today.
            payOrder(app, idItem, 1);
            payOrder(app, idItem, 2);
            openImportExport(host, app);

            app.findViewById(R.id.btnExportStats).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            DateTime now = new DateTime();
            ((Spinner) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setSelection(now.getMonthOfYear() - 1);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.step();
            String[] statsRows = read("ProCaisse_Stats_", ".csv").split("\n");
            // A header line and one row for the single item sold.
            assertEquals(2, statsRows.length);
            String[] cells = statsRows[1].split(";");
            assertEquals(Data.items.getJSONObject(idItem).getString("name"), cells[0]);
            // Cell d holds the count of day d of the month: 1 + 2 = 3 today, and the last cell
            // holds the month's total, also 3.
            assertEquals("3", cells[now.getDayOfMonth()]);
            assertEquals("3", cells[cells.length - 1]);

            // The orders export covers a fixed range (December 2015), which holds none of today's.
            app.findViewById(R.id.btnExportOrders).performClick();
            // Only the header line is expected, as no order falls in that range.
            assertEquals("ORDER;TIME;READY;STATUS;REMOTE_ID;SYNCED;UPDATED;APP\n", read("ProCaisse_Commandes_01-12-2015_au_01-01-2016", ".csv"));

            app.findViewById(R.id.btnExportStatsOnline).performClick();
            // The upload runs in the background; the test waits until the server has written
            // something.
            assertTrue(host.waitFor(() -> uploads.length() > 0, 10000));
            String uploaded = FileUtils.readFileToString(uploads, StandardCharsets.UTF_8).trim();
            // The JSON file written to Downloads is the same text the server received.
            assertEquals(read("", ".json"), uploaded);
            JSONArray orders = new JSONObject(uploaded).getJSONArray("orders");
            assertEquals(2, orders.length());
            assertEquals(OrderStatus.COMMANDE_TERMINEE.code, orders.getJSONObject(1).getInt("STATUS"));
        } finally {
            // Stopping in finally frees the server's port for the next test even when an assertion
            // fails.
            stats.stop();
        }
    }

    @Test
    public void databaseAndSettingsBackupsBringTheOldDataBack() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = LoginTest.logIn(host, "restaurant", "caisse");
        Dao<Client, Integer> clientDao = DBHelper.getHelper(app).getClientDao();
        // Created straight through the Dao; the checks below find it again by id 1.
        clientDao.create(new Client("Alice", "Martin", "alice@example.com", false));
        openImportExport(host, app);

        clickAndAnswer(host, app, R.id.btnExportDB, "backup.db");
        // Deleting the client between export and import shows that the import brings back the
        // saved file.
        clientDao.deleteById(1);
        clickAndAnswer(host, app, R.id.btnImportDB, "backup.db");
        // "Il est nécessaire de redémarrer la caisse": closing it, then starting it again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        // Confirming the restart dialog finishes the dashboard.
        assertTrue(app.isFinishing());
        // A new Host closes the old screens and makes new database helpers, so the restored
        // database file is what gets opened.
        host = new Host(SplashScreen_.class);
        // The test waits for the dashboard directly, without logging in again.
        app = host.waitFor(Application.class, 10000);
        assertEquals("Alice", DBHelper.getHelper(app).getClientDao().queryForId(1).firstName);

        app.prefs.edit().deviceName().put("Caisse 1").apply();
        openImportExport(host, app);
        // With null, the name the dialog proposes is kept, so the import below finds the same
        // file.
        clickAndAnswer(host, app, R.id.btnExportPreferences, null);
        app.prefs.edit().deviceName().put("Caisse 2").apply();
        clickAndAnswer(host, app, R.id.btnImportPreferences, null);
        // Importing the saved settings brings back the name they held when exported.
        assertEquals("Caisse 1", app.prefs.deviceName().get());
    }

    @Test
    public void webOrdersOfTheBackOfficeAreImported() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = LoginTest.logIn(host, "restaurant", "caisse");
        // The orders are posted straight to the server over HTTP, as a web client would, not
        // through the program.
        String path = "http://127.0.0.1:8080" + app.getString(R.string.path_new_order);
        for (String customer : new String[]{"Alice", "Bruno"}) {
            Order order = new Order(OrderType.COMMANDE_A_EMPORTER);
            order.addItem(new ItemSimple(Data.items.keys().next()));
            order.customerName = customer;
            // idApp 1 is the app id the logged-in account gets.
            Network.request("POST", path, order.toJSON().put("idApp", 1).toString());
        }
        openImportExport(host, app);

        app.findViewById(R.id.btnImportWebOrders).performClick();
        Dao<DBEntryOrder, Integer> orders = DBHelper.getHelper(app).getOrdersDao();
        assertTrue(host.waitFor(() -> {
            try {
                // Each web order posted above becomes one row of the local orders table.
                return orders.countOf() == 2;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, 10000));
    }
}
