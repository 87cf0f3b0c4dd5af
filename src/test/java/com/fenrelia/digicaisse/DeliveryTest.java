/*
 * Exercises delivery orders end to end in a landscape tablet configuration: finding or creating a
 * client by phone and giving the order the picked phone and address. It also covers dispatching an
 * order to a driver, reassigning it, and settling delivery orders with cash and card on the
 * keypad, including through a remote-delivery link to this same register. Each test logs in
 * through the Run rule, which sets the app and host fields every helper reads, so a set-up helper
 * such as openDeliveryScreen must run first. Helpers search the shown view tree and poll through
 * Host.waitFor, and results are checked against orders read back from the local database.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Employee;
import com.fenrelia.digicaisse.network.NetworkHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeliveryTest {
    @Rule
    public Run run = new Run();
    /**
     * Both set by whichever set-up the test runs; they stay null until then, which stopRegisters
     * allows for.
     */
    private Host host;
    private Application app;

    /**
     * Only the remote delivery test starts a server and a client; the null checks let the other
     * tests, and any test that failed before logging in, end without touching them.
     */
    @After
    public void stopRegisters() {
        // the TCP server and client of a remote delivery run
        if (app != null && app.server != null) {
            app.server.stopTCPserver();
        }
        if (app != null && app.client != null) {
            app.client.close();
        }
    }

    /**
     * The open order screen's basket, found by its fragment tag; the cast fails if the fragment
     * under that tag is not a FragmentOrder.
     */
    private Order order() {
        return ((FragmentOrder) app.getFragmentManager().findFragmentByTag("Order_")).order;
    }

    /**
     * Null once the delivery screen has closed, which the tests wait for after an address is
     * picked.
     */
    private Fragment delivery() {
        return app.getFragmentManager().findFragmentByTag("Delivery");
    }

    /** The shown view of this id in the delivery screen, once there is one. */
    private View view(int id) throws Exception {
        // A one-slot array lets the polled lambda hand back the view it found, since a lambda
        // cannot assign a local variable.
        View[] found = new View[1];
        // The message carries the id's resource name, so a timeout says which view never showed.
        assertTrue("view " + app.getResources().getResourceEntryName(id), host.waitFor(() -> delivery() != null && (found[0] = shown(delivery().getView(), id)) != null, 5000));
        return found[0];
    }

    /**
     * Depth-first search returning the first view with this id; a subtree that is not shown is
     * skipped whole, so a hidden view sharing the id is never returned.
     */
    private static View shown(View view, int id) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The saved order of that id. */
    private DBEntryOrder saved(int id) {
        // An SQL failure becomes an AssertionError, so callers, including lambdas passed to
        // waitFor, need not declare SQLException; an id with no order gives null.
        try {
            Dao<DBEntryOrder, Integer> orders = DBHelper.getHelper(app).getDao(DBEntryOrder.class);
            return orders.queryForId(id);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search for the first Spinner at or below this view, visible or not; used to
     * reach the driver filter inside the action bar.
     */
    private static Spinner spinner(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = spinner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The spinner's items in position order, so indexOf gives the position to select, or -1 when
     * the name is absent.
     */
    private static List<Object> names(Spinner spinner) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i));
        }
        return names;
    }

    /**
     * Unlike view, this searches the whole activity, for lists that are not in the delivery
     * screen.
     */
    private View waitForView(int id) throws Exception {
        assertTrue(host.waitFor(() -> app.findViewById(id) != null && app.findViewById(id).isShown(), 5000));
        return app.findViewById(id);
    }

    /** Enters the payments on the keypad of the delivery orders. */
    private void enter(String... keys) {
        // Keys are found by their tags in the keypad grid and tapped in order; an amount is typed
        // as digits followed by its payment type, so 1, 0, 0, 0, CASH is saved as 10.00 in cash.
        View keypad = app.findViewById(R.id.gridButtons);
        for (String key : keys) {
            keypad.findViewWithTag(key).performClick();
        }
    }

    /** Enters the payments on the keypad of the delivery orders and validates them. */
    private void pay(String... keys) {
        // Validation comes only after all keys, so several payment lines can be entered and then
        // settle the selected orders together.
        enter(keys);
        app.findViewById(R.id.validate).performClick();
    }

    /** Two delivery orders, of 250.00 and 120.00, saved on this register. */
    private void addDeliveryOrders() {
        // Each order is saved through the same local webservice call the app uses for new orders,
        // with an empty callback; the list screens then read them from the database.
        for (long price : new long[] {25000, 12000}) {
            Order order = new Order(OrderType.COMMANDE_A_LIVRER);
            order.totalPrice = price;
            WebserviceLocal.newOrder(app, order.toJSON(), new NetworkHelper.Callback() { });
        }
    }

    /** Both orders are saved as finished, paid 250.00 in cash and 120.00 by card. */
    private void assertSettled() throws Exception {
        // Payments are summed over both orders, so the check holds however cash and card are split
        // between them: 25000 cash and 12000 card in all, read back with Price.get.
        long cash = 0, card = 0;
        List<DBEntryOrder> orders = DBHelper.getHelper(app).getDao(DBEntryOrder.class).queryForAll();
        assertEquals(2, orders.size());
        for (DBEntryOrder order : orders) {
            assertEquals(OrderStatus.COMMANDE_TERMINEE.code, order.status);
            JSONObject payments = new JSONObject(order.order).getJSONObject("order").getJSONObject("payments");
            cash += Price.get(payments, "cash");
            card += Price.get(payments, "cb");
        }
        assertEquals(25000, cash);
        assertEquals(12000, card);
    }

    /**
     * Waits until the field is shown in the delivery screen, then sets its text on the app's
     * clearable field.
     */
    private void type(int id, String text) throws Exception {
        ((ClearableEditText2) view(id)).setText(text);
    }

    /**
     * Each digit is tapped by its tag on the keypad in the left pane.
     */
    private void dial(String number) throws Exception {
        View keypad = view(R.id.leftPane);
        for (char c : number.toCharArray()) {
            keypad.findViewWithTag(String.valueOf(c)).performClick();
        }
        // Gives queued UI work a turn after the last digit, before the caller looks at the
        // results.
        host.step();
    }

    /**
     * The order screen is opened from the dashboard and a delivery tab is made in it.
     */
    private void openDeliveryScreen() throws Exception {
        app = run.logIn();
        host = run.host;
        // The prefs go through app.prefs, so this must follow logIn; delivery orders are shown and
        // the lock and fast-order options are off for this flow.
        app.prefs.edit().isLocked().put(false).fastOrder().put(false).displayDeliveryOrders().put(true).apply();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnFastFood) != null, 5000));
        app.findViewById(R.id.btnFastFood).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.tabBar) != null, 5000));
        newDeliveryTab();
        host.step();
    }

    private void newDeliveryTab() throws Exception {
        app.findViewById(R.id.btnNewTab).performClick();
        // A new tab first asks for the order type in a dialog; picking delivery brings up the
        // delivery screen.
        OrderTest.dialog(host, app, "OrderType").findViewById(R.id.btnDelivery).performClick();
    }

    private void addAddress(String main, String zipcode, String city) throws Exception {
        view(R.id.btnNewAddress).performClick();
        type(R.id.editAddressMain, main);
        type(R.id.editAddressZipcode, zipcode);
        type(R.id.editAddressCity, city);
        view(R.id.btnValidate).performClick();
        // The new-address button showing again means the address form has closed, so the next
        // address or pick can start.
        assertTrue(host.waitFor(() -> shown(delivery().getView(), R.id.btnNewAddress) != null, 5000));
    }

    /** Taps the part of the row of the phone or address list whose text holds this. */
    private void pick(ViewGroup list, int part, String text) {
        // Only the first row whose joined text contains the string is tapped, on the given part of
        // that row; no match fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row).contains(text)) {
                row.findViewById(part).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * A text view gives its text, a group its children's text joined with newlines, recursively,
     * and any other view an empty string.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void aNewClientWithTwoPhonesAndTwoAddressesGivesTheOrderItsDataAndIsFoundAgain() throws Exception {
        openDeliveryScreen();
        dial("0611223344");
        view(R.id.btnNewClient).performClick();
        type(R.id.editLastName, "Martin");
        view(R.id.btnValidate).performClick();
        // Validating with only the last name typed is expected to be refused with this toast; the
        // first name is then added and validation retried.
        assertTrue(host.waitFor(() -> "Veuillez remplir le champ 'Nom'.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        type(R.id.editFirstName, "Jeanne");
        view(R.id.btnValidate).performClick();

        // The client shows with its phone; a second phone and two addresses are added.
        assertEquals("Jeanne Martin", ((TextView) view(R.id.txtName)).getText().toString());
        // The new phone joins the dialled one, so the phone list should end with two rows.
        view(R.id.btnNewPhone).performClick();
        type(R.id.editPhoneNumber, "0155667788");
        view(R.id.btnValidate).performClick();
        addAddress("1 rue Haute", "75001", "Paris");
        addAddress("2 rue Basse", "75002", "Paris");
        ViewGroup phones = (ViewGroup) view(R.id.llPhones);
        ViewGroup addresses = (ViewGroup) view(R.id.llAddresses);
        // Rows are awaited because the lists fill in after each form closes.
        assertTrue(host.waitFor(() -> phones.getChildCount() == 2 && addresses.getChildCount() == 2, 5000));

        // The second phone and address are picked; the route can't be had here.
        pick(phones, R.id.clickablePart, "0155667788");
        pick(addresses, R.id.llAddressLines, "2 rue Basse");
        // The order screen is back once the delivery screen is gone and its delivery time field
        // exists.
        assertTrue(host.waitFor(() -> delivery() == null && app.findViewById(R.id.txtDeliveryTime) != null, 5000));
        Order order = order();
        assertEquals("Jeanne Martin", order.customerName);
        assertEquals("0155667788", order.customerPhone);
        assertEquals("2 rue Basse", order.customerAddress.main);
        // The picked phone is shown grouped in pairs, 0155667788 as 01 55 66 77 88.
        assertEquals("01 55 66 77 88", ((TextView) app.findViewById(R.id.txtPhoneNumber)).getText().toString().trim());
        // A longer limit leaves time for the route lookup to end with this text.
        assertTrue(host.waitFor(() -> "Trajet inconnu".equals(((TextView) app.findViewById(R.id.txtDeliveryTime)).getText().toString()), 15000));

        // Another delivery order finds her by the last digits of her number.
        newDeliveryTab();
        // Four digits, 3344, must match only her, both in the adapter's count and in the rows
        // drawn.
        dial("3344");
        ListView clients = (ListView) view(R.id.listClients);
        assertTrue(host.waitFor(() -> clients.getCount() == 1 && clients.getChildCount() == 1, 5000));
        clients.performItemClick(clients.getChildAt(0), 0, 0);
        assertEquals("Jeanne Martin", ((TextView) view(R.id.txtName)).getText().toString());
    }

    @Test
    public void aDispatchedOrderGetsADriverAndIsSettledWithCashAndCard() throws Exception {
        // Clients come from the CRM test's set-up; the two drivers are created straight in the
        // database, Paul before Marc.
        CrmTest.addClients();
        openDeliveryScreen();
        Dao<Employee, Integer> employees = DBHelper.getHelper(app).getDao(Employee.class);
        employees.create(new Employee("Paul", "111111", Employee.DELIVERY_GUY, false, false, false, false, false, false));
        employees.create(new Employee("Marc", "222222", Employee.DELIVERY_GUY, false, false, false, false, false, false));

        // Alice, found by her number, with her only address.
        dial("0612");
        // 0612 must match a single client before her row is tapped.
        ListView clients = (ListView) view(R.id.listClients);
        assertTrue(host.waitFor(() -> clients.getCount() == 1 && clients.getChildCount() == 1, 5000));
        clients.performItemClick(clients.getChildAt(0), 0, 0);
        pick((ViewGroup) view(R.id.llAddresses), R.id.llAddressLines, "1 rue Alice");
        // Picking her address returns to the order screen with its category grid, where two pizzas
        // are added.
        assertTrue(host.waitFor(() -> delivery() == null && app.findViewById(R.id.gridCategories) != null, 5000));
        OrderTest.tap(host, app, "Pizzas");
        OrderTest.tap(host, app, "Quatre fromages");
        OrderTest.tap(host, app, "Quatre fromages");

        app.findViewById(R.id.btnSendOrderAndPayin).performClick();
        // The dispatch dialog's tag is lower-case delivery, unlike the delivery screen's Delivery
        // tag.
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("delivery") != null, 5000));
        host.step();
        // The spinners are set directly: cash as payment, a delivery time position, and the first
        // driver, whom the check below shows to be Paul.
        View dialog = app.getFragmentManager().findFragmentByTag("delivery").getView();
        ((Spinner) dialog.findViewById(R.id.spinPayment)).setSelection(Payment.CASH.ordinal());
        ((Spinner) dialog.findViewById(R.id.spinWhen)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.spinDeliveryGuy)).setSelection(0);
        dialog.findViewById(R.id.btnValidate).performClick();
        // Validating the dispatch saves order 1 as being delivered with its payment method and
        // driver.
        assertTrue(host.waitFor(() -> saved(1).status == OrderStatus.COMMANDE_EN_LIVRAISON.code, 5000));
        JSONObject saved = new JSONObject(saved(1).order);
        assertEquals(Payment.CASH.code, saved.getInt("payment_method"));
        assertEquals("Paul", saved.getJSONObject("order").getString("delivery_guy"));
        // The ready time is in seconds; the chosen time position is expected to put it 1800
        // seconds from now, within 60 seconds.
        assertEquals(System.currentTimeMillis() / 1000 + 1800, saved(1).ready, 60);

        // The delivery orders list it; Marc takes it over.
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnDeliveryOrders) != null, 5000));
        // The delivery orders screen lists the dispatched order in its readying list.
        app.findViewById(R.id.btnDeliveryOrders).performClick();
        ListView list = (ListView) waitForView(R.id.listReadying);
        assertTrue(host.waitFor(() -> list.getChildCount() == 1, 5000));
        // Tapping the driver name opens a chooser dialog, whose row labelled Marc is then tapped
        // by position.
        list.getChildAt(0).findViewById(R.id.txtDeliveryGuy).performClick();
        host.step();
        ListView drivers = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < drivers.getCount(); i++) {
            if ("Marc".equals(drivers.getItemAtPosition(i))) {
                drivers.performItemClick(drivers.getChildAt(i), i, i);
            }
        }
        assertTrue(host.waitFor(() -> text(list.getChildAt(0)).contains("Marc"), 5000));
        assertEquals("Marc", new JSONObject(saved(1).order).getJSONObject("order").getString("delivery_guy"));

        // Paul's orders: none; Marc's: this one.
        Spinner driver = spinner(app.findViewById(R.id.actionbar));
        // The action bar's driver spinner filters the list: Paul's name empties it and Marc's
        // brings the order back.
        driver.setSelection(names(driver).indexOf("Paul"));
        assertTrue(host.waitFor(() -> list.getChildCount() == 0, 5000));
        driver.setSelection(names(driver).indexOf("Marc"));
        assertTrue(host.waitFor(() -> list.getChildCount() == 1, 5000));

        // Settled with 10.00 in cash and 15.00 by card.
        list.getChildAt(0).findViewById(R.id.cbSelected).performClick();
        // With the order ticked, 10.00 in cash plus 15.00 by card is entered and validated; the
        // finished order then leaves the list.
        pay("1", "0", "0", "0", "CASH", "1", "5", "0", "0", "CB");
        assertTrue(host.waitFor(() -> saved(1).status == OrderStatus.COMMANDE_TERMINEE.code, 5000));
        JSONObject payments = new JSONObject(saved(1).order).getJSONObject("order").getJSONObject("payments");
        assertEquals("10.00", payments.getString("cash"));
        assertEquals("15.00", payments.getString("cb"));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aSecondRegisterCashesInTheDeliveryOrdersOfTheServer() throws Exception {
        // This register was set as remote delivery server and as its own second register.
        new Settings_(RuntimeEnvironment.getApplication()).edit().remoteDeliveryServer().put(true)
                .remoteDeliveryClient().put(true).remoteDeliveryServerIP().put("127.0.0.1").apply();
        app = run.logIn();
        host = run.host;
        addDeliveryOrders();
        // Both the connection and the remote button are awaited, with a longer limit since the
        // link runs over TCP.
        assertTrue(host.waitFor(() -> app.client.isConnected() && app.findViewById(R.id.btnRemoteDeliveryOrders) != null, 10000));
        app.findViewById(R.id.btnRemoteDeliveryOrders).performClick();
        ListView list = (ListView) waitForView(R.id.listReadying);
        assertTrue(host.waitFor(() -> list.getChildCount() == 2, 10000));

        // Select-all ticks both orders, so one validation settles both with the amounts entered.
        app.findViewById(R.id.cbToggleAll).performClick();
        pay("2", "5", "0", "0", "CASH", "1", "2", "0", "0", "CB");
        assertTrue(host.waitFor(() -> list.getChildCount() == 0, 10000));

        // The server no longer holds them; this register has them as finished, paid as entered.
        assertSettled();
    }

    /**
     * Logs in with the two delivery orders and lists them from the order screen, whose button
     * fetches the orders again.
     */
    private ListView openDeliveryOrdersFromTheOrderScreen() throws Exception {
        // Set before logIn through a fresh Settings_, since app does not exist yet; the orders are
        // added before the list opens so both are shown.
        new Settings_(RuntimeEnvironment.getApplication()).edit().displayDeliveryOrders().put(true).apply();
        app = run.logIn();
        host = run.host;
        addDeliveryOrders();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnFastFood) != null, 5000));
        app.findViewById(R.id.btnFastFood).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.tabBar) != null, 5000));
        app.findViewById(R.id.btnDeliveryOrders).performClick();
        ListView list = (ListView) waitForView(R.id.listReadying);
        assertTrue(host.waitFor(() -> list.getChildCount() == 2, 10000));
        return list;
    }

    @Test
    public void twoOrdersAreSettledAtOnceThroughSelectAllOnceAWrongPaymentIsRemoved() throws Exception {
        ListView list = openDeliveryOrdersFromTheOrderScreen();

        // A 5.00 cash line is entered and then tapped in the payments list to remove it;
        // assertSettled's sums show the removed line is not counted.
        app.findViewById(R.id.cbToggleAll).performClick();
        enter("5", "0", "0", "CASH");
        ListView payments = (ListView) app.findViewById(R.id.listPayments);
        assertTrue(host.waitFor(() -> payments.getCount() == 1, 5000));
        // The row view is made from the adapter, since the list may not have laid out a child for
        // it.
        payments.performItemClick(payments.getAdapter().getView(0, null, payments), 0, 0);
        pay("2", "5", "0", "0", "CASH", "1", "2", "0", "0", "CB");
        assertTrue(host.waitFor(() -> list.getChildCount() == 0, 10000));
        assertSettled();
    }

    @Test
    public void unselectingAllOrdersTakesBackTheirPayments() throws Exception {
        ListView list = openDeliveryOrdersFromTheOrderScreen();

        // Unticking select-all should drop the 25.00 cash already entered, leaving the payments
        // list empty.
        app.findViewById(R.id.cbToggleAll).performClick();
        enter("2", "5", "0", "0", "CASH");
        app.findViewById(R.id.cbToggleAll).performClick();
        ListView payments = (ListView) app.findViewById(R.id.listPayments);
        assertTrue(host.waitFor(() -> payments.getCount() == 0, 5000));
        // Both orders are ticked again and paid in full, so the sums in assertSettled hold only if
        // the earlier line was dropped.
        app.findViewById(R.id.cbToggleAll).performClick();
        pay("2", "5", "0", "0", "CASH", "1", "2", "0", "0", "CB");
        assertTrue(host.waitFor(() -> list.getChildCount() == 0, 10000));
        assertSettled();
    }
}
