package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.network.NetworkHelper;
import printer.PrinterServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A register set as tabletto server and as its own client on 127.0.0.1: the server is the TCPServer_
 * service the Host binds, the client the Application activity with its TCPClient.
 */
@RunWith(RobolectricTestRunner.class)
public class TablettoTest {
    @Rule
    public Run run = new Run();
    private PrinterServer printer;
    private File paper;
    private Host host;
    private Application app;

    @Before
    public void start() throws Exception {
        // The Margherita and the Panna cotta go to the kitchen.
        File items = new File(run.folder.getRoot(), "data/uploads/1/json/items_fr.json");
        FileUtils.writeStringToFile(items, FileUtils.readFileToString(items, StandardCharsets.UTF_8)
                .replace("\"name\": \"Margherita\",", "\"name\": \"Margherita\", \"cook\": true,")
                .replace("\"name\": \"Panna cotta\",", "\"name\": \"Panna cotta\", \"cook\": true,"), StandardCharsets.UTF_8);
        paper = run.folder.newFile("printer.txt");
        printer = new PrinterServer(paper, PrinterServer.PORT).start();
        // tabs left by earlier tests in this JVM
        OrdersManager.orders.clear();

        new Settings_(RuntimeEnvironment.getApplication()).edit()
                .tablettoServer().put(true).tablettoClient().put(true).tablettoServerIP().put("127.0.0.1")
                .barIP().put("127.0.0.1").defaultKitchenIP().put("127.0.0.1").apply();
        app = run.logIn();
        host = run.host;
        assertTrue(host.waitFor(() -> app.client.isConnected(), 10000));
    }

    @After
    public void stop() throws Exception {
        app.client.close();
        app.server.stopTCPserver();
        printer.stop();
    }

    private Fragment main() {
        return app.getFragmentManager().findFragmentById(R.id.main);
    }

    private FragmentBasket basket() {
        return (FragmentBasket) main().getChildFragmentManager().findFragmentById(R.id.fragmentBasket);
    }

    /** Home button until the tablet's dashboard shows, then taps its button. */
    private void dashboard(int button) throws Exception {
        assertTrue(host.waitFor(() -> {
            if (!(main() instanceof FragmentTablettoDashboard)) {
                app.btnGoHome.performClick();
            }
            return main() instanceof FragmentTablettoDashboard && app.findViewById(button) != null;
        }, 5000));
        app.findViewById(button).performClick();
        host.step();
    }

    /** Adds the item to the basket of the order screen, once it holds its order. */
    private void add(String id) throws Exception {
        assertTrue(host.waitFor(() -> main() instanceof FragmentOrder && basket() != null && basket().order != null, 5000));
        Bus.post(new MrepEvents.AddItem(new ItemSimple(id)));
        host.step();
    }

    private List<DBEntryOrder> rows() {
        try {
            return DBHelper.getHelper(app).getOrdersDao().queryForAll();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The last row written for this table. */
    private DBEntryOrder row(int table) {
        DBEntryOrder last = null;
        for (DBEntryOrder row : rows()) {
            if (Order.fromJSONString(row.order).table == table) {
                last = row;
            }
        }
        return last;
    }

    /** Position of this table's order in the current orders' list, -1 when not shown. */
    private int position(int table) {
        ListView list = (ListView) app.findViewById(R.id.listOrders);
        for (int i = 0; i < list.getCount(); i++) {
            if (((JSONObject) list.getItemAtPosition(i)).optInt("table") == table) {
                return i;
            }
        }
        return -1;
    }

    private boolean printed(String text) throws Exception {
        return PrintTest.printed(host, paper, text);
    }

    /** An order on the spot for that table, with one item, stored on the server's register. */
    private static void storeOpenOrder(int table, String item) {
        Order open = new Order(OrderType.COMMANDE_SUR_PLACE);
        open.table = table;
        open.addItem(new ItemSimple(item));
        WebserviceLocal.newOrder(RuntimeEnvironment.getApplication(), open.toJSON(), new NetworkHelper.Callback());
    }

    /** Sends the basket and waits for the server's ACK, which opens a fresh order screen. */
    private void send() throws Exception {
        Fragment screen = main();
        basket().getView().findViewById(R.id.btnSendOrder).performClick();
        assertTrue(host.waitFor(() -> main() != screen && !app.progressDialog.isShowing(), 10000));
    }

    /** Opens this table's order from the tablet's current orders. */
    private void openOrder(int table) throws Exception {
        dashboard(R.id.currentOrders);
        assertTrue(host.waitFor(() -> position(table) >= 0, 10000));
        int position = position(table);
        ListView list = (ListView) app.findViewById(R.id.listOrders);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(host.waitFor(() -> basket().order != null && basket().order.table == table, 10000));
    }

    /** "MAJ" on the opened order, then this item added to it and the update sent. */
    private void update(String item) throws Exception {
        basket().getView().findViewById(R.id.btnMaj).performClick();
        add(item);
        send();
    }

    @Test
    public void theTabletListsTheServersOrdersAndHasItWriteUpdateAndPrintAnOrderForTable3() throws Exception {
        storeOpenOrder(7, "4");

        dashboard(R.id.currentOrders);
        assertTrue(host.waitFor(() -> position(7) >= 0, 10000));

        dashboard(R.id.newOrderOnTheSpot);
        View tables = main().getView();
        tables.findViewWithTag("3").performClick();
        tables.findViewById(R.id.btn_validate_table).performClick();
        tables.findViewWithTag("2").performClick();
        tables.findViewById(R.id.btn_validate_table).performClick();
        add("1");
        send();
        assertEquals(2, Order.fromJSONString(row(3).order).cutlery);
        assertTrue(printed("Table 3"));

        openOrder(3);
        basket().getView().findViewById(R.id.btnReclame).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // in bold (ESC ! 8): the server's Réclame, not the register's own
        assertTrue(printed("\u001b!\u0008\u001d!\u0011Réclame Plat"));
        basket().getView().findViewById(R.id.btnPrint).performClick();
        // numbered with the server's row id, not the tablet's ticket number
        assertTrue(printed("COMMANDE " + row(3).id + " "));

        update("6");
        assertEquals(2, Order.fromJSONString(row(3).order).items.size());
    }

    @Test
    public void anOrderUpdatedFromTheTabletHasTheServerPrintItsChangeInTheKitchen() throws Exception {
        storeOpenOrder(5, "1");

        openOrder(5);
        // send() waits for the server's ACK
        update("7");
        assertTrue(printed("+1* Panna cotta"));
        assertEquals(2, Order.fromJSONString(row(5).order).items.size());
    }

    @Test
    public void withTheServerStoppedTheTabletWaitsAndTheOrderGoesOnceTheServerIsBack() throws Exception {
        app.server.stopTCPserver();
        // a reconnection that reaches the server while it closes is cut off by kryonet's 12 s
        // timeout
        assertTrue(host.waitFor(() -> !app.client.isConnected(), 20000));
        int before = rows().size();

        dashboard(R.id.newOrderTakeaway);
        add("6");
        Fragment screen = main();
        basket().getView().findViewById(R.id.btnSendOrder).performClick();
        host.waitFor(() -> false, 1000);
        assertTrue(app.progressDialog.isShowing());
        assertEquals(before, rows().size());
        assertTrue(main() == screen);

        app.server.startTCPServer();
        assertTrue(host.waitFor(() -> rows().size() == before + 1, 15000));
        assertTrue(host.waitFor(() -> main() != screen && !app.progressDialog.isShowing(), 10000));
        assertEquals(OrderType.COMMANDE_A_EMPORTER, Order.fromJSONString(rows().get(before).order).type);
    }
}
