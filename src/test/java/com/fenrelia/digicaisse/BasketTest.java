/*
 * Robolectric tests that drive the cash register's order screen from login to payment: each test
 * builds an order by tapping categories and items, then sends, pays, reopens or cancels it. Each
 * test then checks the saved DBEntryOrder rows, the text received by the local PrinterServer, and
 * the open orders in OrdersManager. A back-office server and the printer server are started before
 * each test and stopped after it. openOrderScreen must run before anything touches host or app.
 * Saved amounts are in thousandths, so 17.50 € is saved as 17500.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backoffice.BackOfficeServer;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.models.ButtonFaireSuivre;
import printer.PrinterServer;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BasketTest {
    /**
     * A fresh temporary folder per test holds the back-office data and the printer's output file,
     * so text printed in one test is never found by the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;
    private PrinterServer printer;
    private File paper;
    /**
     * Set by openOrderScreen; stays null in a test that fails before reaching it, which stop
     * checks.
     */
    private Host host;
    private Application app;
    // Alice's loyalty points, as her details showed them
    private String pointsShown;

    /**
     * Runs before each test; the file handed to PrinterServer is the same one printed searches
     * later.
     */
    @Before
    public void startServers() throws Exception {
        // The Quatre fromages goes to the kitchen.
        server = PrintTest.startServer(folder.newFolder("data"), "Quatre fromages");
        paper = folder.newFile("printer.txt");
        printer = new PrinterServer(paper, PrinterServer.PORT).start();
    }

    /** Starts the program, logs in and opens the order screen, printing to the printer stand-in. */
    private void openOrderScreen() throws Exception {
        host = new Host(SplashScreen_.class);
        app = LoginTest.logIn(host, "restaurant", "caisse");
        app.prefs.edit().isLocked().put(false).fastOrder().put(true).barIP().put("127.0.0.1").defaultKitchenIP().put("127.0.0.1").apply();
        // Comes after the apply above, so the preferences it receives already hold the local
        // printer addresses.
        PrinterHelper.init(app, app.prefs);
        // Each waitFor waits up to 5000 ms for its condition and assertTrue fails the test if it
        // still does not hold; the fast food button exists only once the login has reached the
        // home screen.
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnFastFood) != null, 5000));
        app.findViewById(R.id.btnFastFood).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.tabBar) != null, 5000));
    }

    @After
    public void stop() throws Exception {
        // Closes the host first, then the printer and back-office servers.
        if (host != null) {
            host.close();
        }
        printer.stop();
        server.stop();
    }

    private void tap(String name) throws Exception {
        OrderTest.tap(host, app, name);
    }

    private boolean printed(String text) throws Exception {
        return PrintTest.printed(host, paper, text);
    }

    /**
     * Reads every saved order; the SQLException is rethrown unchecked so this helper can sit
     * inside waitFor conditions and assertions.
     */
    private List<DBEntryOrder> orders() {
        try {
            return DBHelper.getHelper(app).getOrdersDao().queryForAll();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** En attente, for an order of 3 items. */
    private void sendPending() throws Exception {
        openOrderScreen();
        tap("Pizzas");
        tap("Quatre fromages");
        tap("Desserts");
        tap("Tiramisu");
        tap("Panna cotta");
        // Sends without paying; host.step follows so the send has taken effect before the caller
        // looks at the results.
        app.findViewById(R.id.btnSendOrder).performClick();
        host.step();
    }

    /** Opens the current orders from the order screen and shows the first one in the basket. */
    private void openCurrentOrder() throws Exception {
        app.findViewById(R.id.btnCurrentOrders).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.listOrders) != null
                && ((ListView) app.findViewById(R.id.listOrders)).getCount() == 1, 5000));
        ListView list = (ListView) app.findViewById(R.id.listOrders);
        // A fresh row is built from the list's adapter and clicked at position 0, the single order
        // waited for above.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.step();
    }

    @Test
    public void aPendingOrderIsSavedAndItsTicketsPrinted() throws Exception {
        sendPending();

        List<DBEntryOrder> saved = orders();
        assertEquals(1, saved.size());
        assertEquals(OrderStatus.COMMANDE_RECUE.code, saved.get(0).status);
        // Three items, one line each: Quatre fromages, Tiramisu and Panna cotta.
        assertEquals(3, Order.fromJSON(new JSONObject(saved.get(0).order)).items.size());
        assertTrue(printed("Commande 1"));
        assertTrue(printed("Quatre fromages"));
        assertTrue(printed("Panna cotta"));
        // After the send, the tab's one open order is emptied for the next sale.
        assertTrue(host.waitFor(() -> OrdersManager.orders.size() == 1 && OrdersManager.getOrder(0).items.isEmpty(), 5000));
    }

    /** Encaisser, paid in one go ("En une fois"): the payment pad of the payment dialog. */
    private View payin() throws Exception {
        app.findViewById(R.id.btnSendOrderAndPayin).performClick();
        host.step();
        // The payment mode question is answered with its negative button, which leads to the payin
        // fragment waited for next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("payin") != null, 5000));
        host.step();
        // The pad is taken by its container id, though its arrival was waited for by the tag
        // payin.
        return app.getFragmentManager().findFragmentById(R.id.payin).getView();
    }

    /** Encaisser, paid in one go: the payment pad of the order of 17.50. */
    private View payInOneGo() throws Exception {
        openOrderScreen();
        tap("Pizzas");
        tap("Quatre fromages");
        tap("Desserts");
        tap("Tiramisu");
        View payin = payin();
        // Quatre fromages and Tiramisu together total 17.50 €.
        assertEquals("17.50 €", ((TextView) payin.findViewById(R.id.txtTotalPrice)).getText().toString());
        return payin;
    }

    @Test
    public void cashOfTwentyOnSeventeenFiftyGivesChangeAndFinishesTheOrder() throws Exception {
        View payin = payInOneGo();
        payin.findViewById(R.id.paymentTypeCash).performClick();
        payin.findViewById(R.id.inc20).performClick();
        // A 20 € increment on 17.50 € leaves 20.00 − 17.50 = 2.50 € to give back.
        assertEquals("2.50 €", ((TextView) payin.findViewById(R.id.txtMoneyToGiveBack)).getText().toString());
        payin.findViewById(R.id.llGiveback).performClick();
        host.step();

        List<DBEntryOrder> saved = orders();
        assertEquals(1, saved.size());
        assertEquals(OrderStatus.COMMANDE_TERMINEE.code, saved.get(0).status);
        // The cash kept is the total, 17500, not the 20 € handed over, because the change was
        // given back.
        assertEquals(17500, Order.fromJSON(new JSONObject(saved.get(0).order)).cash);
        assertTrue(printed("NET A PAYER: 17.50"));
        assertTrue(host.waitFor(() -> OrdersManager.orders.size() == 1 && OrdersManager.getOrder(0).items.isEmpty(), 5000));
    }

    @Test
    public void theOrderScreenThatComesBackAfterASaleTakesTheNextSale() throws Exception {
        View payin = payInOneGo();
        payin.findViewById(R.id.paymentTypeCash).performClick();
        payin.findViewById(R.id.inc20).performClick();
        payin.findViewById(R.id.llGiveback).performClick();
        // Waits for the first sale to be saved and the category grid to be back before tapping
        // again.
        assertTrue(host.waitFor(() -> orders().size() == 1 && app.findViewById(R.id.gridCategories) != null, 5000));
        tap("Desserts");
        tap("Panna cotta");
        app.findViewById(R.id.btnSendOrder).performClick();
        assertTrue(host.waitFor(() -> orders().size() == 2, 5000));

        Order second = Order.fromJSON(new JSONObject(orders().get(1).order));
        assertEquals(1, second.items.size());
        assertEquals("Panna cotta", second.items.get(0).name);
        // The second sale gets the next local ticket number, 2.
        assertEquals(2, second.idLocal);
        // Ends on the home screen, where the fast food button shows again.
        app.btnGoHome.performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnFastFood) != null, 5000));
    }

    @Test
    public void anOrderPaidPartlyOnCreditIsNotCountedAsWaiting() throws Exception {
        CrmTest.addClients();
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        // The client is marked professional through a separate DBHelper, closed before the app
        // starts.
        Client alice = helper.getClientDao().queryForEq(Client.FIRST_NAME_FIELD, "Alice").get(0);
        alice.isPro = true;
        helper.getClientDao().update(alice);
        helper.close();
        // Turns on the credit module, so the credit payment type can be used.
        new Settings_(RuntimeEnvironment.getApplication()).moduleCredit().put(true);
        openOrderScreen();
        chooseAlice();
        // the waiting orders' count on the order screen, each time it changes until a new screen takes its place
        List<String> waiting = new ArrayList<>();
        ((TextView) app.findViewById(R.id.main).findViewById(R.id.txtNumCurrent)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                waiting.add(s.toString());
            }
        });
        tap("Desserts");
        tap("Tiramisu");
        tap("Tiramisu");
        View payin = payin();
        payin.findViewById(R.id.paymentTypeCash).performClick();
        // Five euros in cash, then a credit payment added before finishing.
        payin.findViewById(R.id.inc5).performClick();
        payin.findViewById(R.id.paymentTypeCredit).performClick();
        payin.findViewById(R.id.btnAddPayment).performClick();
        payin.findViewById(R.id.btnFinished).performClick();
        assertTrue(host.waitFor(() -> orders().size() == 1 && orders().get(0).status == OrderStatus.COMMANDE_TERMINEE.code, 5000));
        host.step();

        // The order left partly on credit must never raise the waiting count to 1; the recorded
        // values become the failure message.
        assertTrue(waiting.toString(), !waiting.contains("1"));
    }

    @Test
    public void cardAndMealVoucherPayTogetherAndAnUnknownVoucherIsRefused() throws Exception {
        // Shows the meal voucher payment type.
        new Settings_(RuntimeEnvironment.getApplication()).displayTR().put(true);
        View payin = payInOneGo();
        payin.findViewById(R.id.paymentTypeTR).performClick();
        EditText editTr = (EditText) payin.findViewById(R.id.editTr);
        editTr.setText("12345678902010001123456");
        editTr.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.step();
        // This code is refused with a toast, and the remaining amount stays at 17.50 €.
        assertEquals("Ticket Restaurant non reconnu", ShadowToast.getTextOfLatestToast());
        assertEquals("17.50 €", ((TextView) payin.findViewById(R.id.txtRemainingPrice)).getText().toString());
        editTr.setText("123456789020100011234564");
        editTr.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The accepted code takes 10.00 € off: 17.50 − 10.00 = 7.50 € left, which the card then
        // pays.
        assertEquals("7.50 €", ((TextView) payin.findViewById(R.id.txtRemainingPrice)).getText().toString());
        payin.findViewById(R.id.paymentTypeCB).performClick();
        payin.findViewById(R.id.btnAddPayment).performClick();
        payin.findViewById(R.id.btnFinished).performClick();
        host.step();

        Order paid = Order.fromJSON(new JSONObject(orders().get(0).order));
        // Saved in thousandths: 10000 by voucher and 7500 by card, together the 17500 total.
        assertEquals(10000, paid.tr);
        assertEquals(7500, paid.cb);
        assertEquals(OrderStatus.COMMANDE_TERMINEE.code, orders().get(0).status);
    }

    /** Reopens the pending order, adds this item and updates it ("Mettre à jour"). */
    private void reopenAndAdd(String category, String item) throws Exception {
        openCurrentOrder();
        // btnMaj opens the order for change; the special buttons row appears once it can be
        // edited.
        app.findViewById(R.id.btnMaj).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.llSpecialButtons3) != null
                && app.findViewById(R.id.llSpecialButtons3).isShown(), 5000));
        tap(category);
        tap(item);
        // Mettre à jour and print the kitchen ticket
        ((ViewGroup) app.findViewById(R.id.llSpecialButtons3)).getChildAt(0).performClick();
        host.step();
    }

    @Test
    public void aPendingOrderIsReopenedChangedAndSentAgain() throws Exception {
        sendPending();
        reopenAndAdd("Pizzas", "Quatre fromages");

        List<DBEntryOrder> saved = orders();
        assertEquals(1, saved.size());
        assertEquals(OrderStatus.COMMANDE_RECUE.code, saved.get(0).status);
        // The added Quatre fromages raises the first line's quantity to 2 rather than adding a
        // line, and the change ticket shows only the +1.
        assertEquals(2, ((ItemSimple) Order.fromJSON(new JSONObject(saved.get(0).order)).items.get(0)).quantity);
        assertTrue(printed("MODIFICATION COMMANDE"));
        assertTrue(printed("+1* Quatre fromages"));
    }

    @Test
    public void aDessertAddedToAPendingOrderIsPrintedOnTheKitchenPrinter() throws Exception {
        sendPending();
        reopenAndAdd("Desserts", "Tiramisu");

        assertTrue(printed("+1* Tiramisu"));
    }

    @Test
    public void anOrderWithTheSameItemInTwoCoursesIsChangedAndItsChangePrinted() throws Exception {
        openOrderScreen();
        tap("Pizzas");
        tap("Quatre fromages");
        // What a tap on "Faire suivre" posts.
        Bus.post(new ButtonFaireSuivre.Clicked());
        // The second Quatre fromages goes into the next course, so the order holds the same item
        // in two courses.
        tap("Quatre fromages");
        app.findViewById(R.id.btnSendOrder).performClick();
        host.step();
        // Reopening adds a third Quatre fromages; the change ticket still reads +1.
        reopenAndAdd("Pizzas", "Quatre fromages");

        assertTrue(printed("MODIFICATION COMMANDE"));
        assertTrue(printed("+1* Quatre fromages"));
    }

    @Test
    public void aPendingOrderIsCancelledWithItsReason() throws Exception {
        sendPending();
        openCurrentOrder();
        app.findViewById(R.id.btnCancel).performClick();
        // The cancel prompt's view is a text field for the reason, and its positive button
        // confirms.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Client parti");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();

        DBEntryOrder cancelled = orders().get(0);
        assertEquals(OrderStatus.COMMANDE_ANNULEE.code, cancelled.status);
        assertEquals("Client parti", Order.fromJSON(new JSONObject(cancelled.order)).cancelReason);
        // The cancelled order no longer appears in the current orders list.
        assertEquals(0, ((ListView) app.findViewById(R.id.listOrders)).getCount());
    }

    /** Attaches Alice to the order: her phone, then her address, in the delivery screen's list. */
    private void chooseAlice() throws Exception {
        app.findViewById(R.id.btnDeliveryClientView1).performClick();
        host.step();
        // The negative button of the question raised by the client button leads to the client
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Four clients from the fixtures are listed; each row carries its Client under R.id.data.
        assertTrue(host.waitFor(() -> app.findViewById(R.id.listClients) != null
                && ((ListView) app.findViewById(R.id.listClients)).getChildCount() == 4, 5000));
        ListView clients = (ListView) app.findViewById(R.id.listClients);
        for (int i = 0; i < clients.getChildCount(); i++) {
            // The row is chosen by first name, so the test does not depend on the order of the
            // rows.
            if (((Client) clients.getChildAt(i).getTag(R.id.data)).firstName.equals("Alice")) {
                clients.performItemClick(clients.getChildAt(i), i, i);
            }
        }
        assertTrue(host.waitFor(() -> app.findViewById(R.id.llAddressLines) != null, 5000));
        // Read while the client's details are shown, before an address is picked.
        pointsShown = ((TextView) app.findViewById(R.id.txtNumFidelityPoints)).getText().toString();
        // Tapping the address lines attaches the address and returns to the order screen with its
        // send button.
        app.findViewById(R.id.llAddressLines).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnSendOrder) != null, 5000));
    }

    @Test
    public void theClientsLastOrderIsReloaded() throws Exception {
        CrmTest.addClients();
        openOrderScreen();
        chooseAlice();
        tap("Pizzas");
        tap("Quatre fromages");
        tap("Desserts");
        tap("Tiramisu");
        app.findViewById(R.id.btnSendOrder).performClick();
        assertTrue(host.waitFor(() -> OrdersManager.orders.size() == 1 && OrdersManager.getOrder(0).items.isEmpty(), 5000));

        chooseAlice();
        // The last order button shows once the client has a sent order.
        assertTrue(app.findViewById(R.id.btnLoadLastOrder).isShown());
        app.findViewById(R.id.btnLoadLastOrder).performClick();
        host.step();
        FragmentBasket basket = (FragmentBasket) app.getFragmentManager().findFragmentById(R.id.main)
                .getChildFragmentManager().findFragmentById(R.id.fragmentBasket);
        // Both items of the last order come back, Tiramisu second, in the basket fragment nested
        // inside R.id.main.
        assertEquals(2, basket.order.items.size());
        assertEquals("Tiramisu", basket.order.items.get(1).name);
    }

    @Test
    public void aReloadedLastOrderBecomesTheTabsOpenOrder() throws Exception {
        CrmTest.addClients();
        openOrderScreen();
        chooseAlice();
        tap("Desserts");
        tap("Tiramisu");
        app.findViewById(R.id.btnSendOrder).performClick();
        assertTrue(host.waitFor(() -> OrdersManager.orders.size() == 1 && OrdersManager.getOrder(0).items.isEmpty(), 5000));

        chooseAlice();
        app.findViewById(R.id.btnLoadLastOrder).performClick();
        host.step();
        // the open order kept for the tab, and saved with the open orders, is the reloaded one
        assertEquals("Tiramisu", OrdersManager.getOrder(0).items.get(0).name);
    }

    /** Alice's first order, a Tiramisu paid at once, saved finished. */
    private void aliceBuysATiramisu() throws Exception {
        chooseAlice();
        tap("Desserts");
        tap("Tiramisu");
        // Fast cash pays at once, so the order is saved finished without the payment pad.
        app.findViewById(R.id.btnFastCash).performClick();
        assertTrue(host.waitFor(() -> orders().size() == 1 && orders().get(0).status == OrderStatus.COMMANDE_TERMINEE.code, 5000));
    }

    /** Alice's last order reloaded and paid at once, her second order. */
    private void aliceBuysHerLastOrderAgain() throws Exception {
        chooseAlice();
        // Reloads the client's last order and pays it the same way, with fast cash.
        app.findViewById(R.id.btnLoadLastOrder).performClick();
        host.step();
        app.findViewById(R.id.btnFastCash).performClick();
        assertTrue(host.waitFor(() -> orders().size() == 2 && orders().get(1).status == OrderStatus.COMMANDE_TERMINEE.code, 5000));
    }

    @Test
    public void aReloadedLastOrderIsANewOrderWithItsTicketNumberAndPoint() throws Exception {
        CrmTest.addClients();
        // Turns on loyalty points and fast cash for this test.
        new Settings_(RuntimeEnvironment.getApplication()).edit().moduleFidelity().put(true).fastCashIn().put(true).apply();
        openOrderScreen();
        aliceBuysATiramisu();

        aliceBuysHerLastOrderAgain();
        // The reloaded order is saved as a new order with ticket number 2.
        assertEquals(2, Order.fromJSON(new JSONObject(orders().get(1).order)).idLocal);
        // Before the second order the client showed 1 point, from the first; after it the database
        // holds 2.
        assertEquals("1", pointsShown);
        assertEquals(2, DBHelper.getHelper(app).getClientDao().queryForEq(Client.FIRST_NAME_FIELD, "Alice").get(0).fidelityPoints);
    }

    @Test
    public void theNextCourseIsCalledToTheKitchen() throws Exception {
        sendPending();
        openCurrentOrder();
        // btnReclame calls for the next course; the positive button confirms, and the kitchen
        // ticket reads Réclame Plat.
        app.findViewById(R.id.btnReclame).performClick();
        host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(printed("Réclame Plat"));
    }

    @Test
    public void aLoyalClientEarnsAPointThenAtTenPointsIsOfferedAnItem() throws Exception {
        CrmTest.addClients();
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        Client alice = helper.getClientDao().queryForEq(Client.FIRST_NAME_FIELD, "Alice").get(0);
        // Starts at 8 points, so the two purchases below bring it to 10.
        alice.fidelityPoints = 8;
        helper.getClientDao().update(alice);
        helper.close();
        new Settings_(RuntimeEnvironment.getApplication()).edit().moduleFidelity().put(true).fastCashIn().put(true).apply();
        openOrderScreen();

        aliceBuysATiramisu();
        // its point is saved on a copy of Alice read from the database
        aliceBuysHerLastOrderAgain();
        // 8 + 1 + 1 = 10 points.
        assertEquals(10, DBHelper.getHelper(app).getClientDao().queryForId(alice.id).fidelityPoints);

        chooseAlice();
        assertEquals("10", pointsShown);
        tap("Desserts");
        tap("Tiramisu");
        app.findViewById(R.id.btnFastCash).performClick();
        // At 10 points, fast cash first opens the ItemToOffer dialog.
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("ItemToOffer") != null, 5000));
        host.step();
        ListView offer = (ListView) ((DialogFragment) app.getFragmentManager().findFragmentByTag("ItemToOffer")).getDialog().findViewById(R.id.listItems);
        // The first offered item is picked; the order is then saved finished with a total of 0,
        // since the Tiramisu is offered.
        offer.performItemClick(offer.getChildAt(0), 0, 0);
        assertTrue(host.waitFor(() -> orders().size() == 3 && orders().get(2).status == OrderStatus.COMMANDE_TERMINEE.code, 5000));
        assertEquals(0, Order.fromJSON(new JSONObject(orders().get(2).order)).totalPrice);
    }
}
