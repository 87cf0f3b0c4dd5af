/*
 * Exercises the client screens end to end under Robolectric, with a back-office server and an SMS
 * server started around each test. It covers seeding clients through the ORMLite helper, sending
 * SMS and spending credit through the Firebase database, the map of selected clients, adding and
 * deleting clients, and the SMS sent for a delivery order. openCRM seeds four clients, logs in and
 * waits until the list shows all of them. The tests then check results through read, title, the
 * SMS server's record or the database helper. The static helpers have package access and keep no
 * state of their own.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import backoffice.BackOfficeServer;

import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.Address;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Fidelity;
import com.fenrelia.digicaisse.database.Phone;
import com.fenrelia.digicaisse.network.NetworkHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sms.SmsServer;

@RunWith(RobolectricTestRunner.class)
public class CrmTest {
    private BackOfficeServer server;
    private SmsServer smsServer;
    private Host host;
    private Application app;

    @Before
    public void startServers() throws Exception {
        // The back-office data is only read here, so it is served in place.
        server = new BackOfficeServer(new File(BackOfficeServer.DATA), BackOfficeServer.PORT).start();
        // The SMS server counts messages and credit per token; it is stopped in stopServers.
        smsServer = new SmsServer(SmsServer.PORT).start();
    }

    @After
    public void stopServers() {
        server.stop();
        smsServer.stop();
    }

    /**
     * Four clients: two French mobiles and a foreign number in Lyon, a landline in Villeurbanne.
     * Alice also has a loyalty card. The database helper outlives a test, so its tables are
     * emptied first.
     */
    static void addClients() throws Exception {
        // A helper of its own on the Robolectric application, closed at the end.
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        for (Class<?> table : Arrays.asList(Client.class, Phone.class, Address.class, Fidelity.class)) {
            TableUtils.clearTable(helper.getConnectionSource(), table);
        }
        // Each row is first name, phone, city; every client gets the address line "1 rue " plus
        // the name, zip 69001 and the same map position.
        String[][] clients = {{"Alice", "0612345678", "Lyon"}, {"Bruno", "0712345678", "Lyon"},
                {"Chloé", "0412345678", "Villeurbanne"}, {"Dieter", "00491711234567", "Lyon"}};
        for (String[] c : clients) {
            Client client = new Client(c[0], "Test", "", false);
            // The client is created first so it has its generated id before the phone, address and
            // loyalty rows that point to it.
            helper.getDao(Client.class).create(client);
            helper.getDao(Phone.class).create(new Phone(c[1], "Mobile", client));
            Address address = new Address("1 rue " + c[0], "69001", c[2], "", "", "", "", "", "", "", "", client);
            address.setPosition(45.76, 4.83);
            helper.getDao(Address.class).create(address);
            if (c[0].equals("Alice")) {
                Fidelity fidelity = new Fidelity();
                fidelity.client = client;
                helper.getDao(Fidelity.class).create(fidelity);
            }
        }
        helper.close();
    }

    /**
     * Reads one value at a Firebase path; the result is only set if onDataChange runs before the
     * registration call returns.
     */
    static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Null if the listener has not run yet, if it was cancelled, or if the path holds nothing.
        return value[0];
    }

    /** From the program's start with the four clients, logs in and opens the CRM screen. */
    private FragmentCRM openCRM() throws Exception {
        // Clients are seeded before login so the list can reach its count of four.
        addClients();
        host = new Host(SplashScreen_.class);
        app = LoginTest.logIn(host, "restaurant", "caisse");
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnCRM) != null, 5000));
        app.findViewById(R.id.btnCRM).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("CRM_") != null, 5000));
        FragmentCRM crm = (FragmentCRM) app.getFragmentManager().findFragmentByTag("CRM_");
        // Waits both for the list to exist and for all four clients to be shown.
        assertTrue(host.waitFor(() -> crm.listClients != null && crm.listClients.getCount() == 4, 5000));
        return crm;
    }

    static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet; otherwise the title as a String.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    static void confirm() {
        // Clicks the positive button of the most recent dialog; it throws if no dialog has been
        // shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newUserSendsAnSmsToTheSelectedMobilesWithinTheCreditThenCannotBuyMore() throws Exception {
        FragmentCRM crm = openCRM();
        // The new user starts with a credit of 10 SMS.
        assertTrue(host.waitFor(() -> "10".equals(crm.txtNumSMSAvailable.getText().toString()), 5000));

        app.findViewById(R.id.btnToggleSearchBar).performClick();
        // Lowercase "lyon" matches the Lyon rows, leaving Alice, Bruno and Dieter; Chloé in
        // Villeurbanne drops out.
        crm.editCity.setText("lyon");
        assertTrue(host.waitFor(() -> crm.listClients.getCount() == 3, 5000));
        // Selects every client left in the filtered list.
        crm.cbToggleAll.performClick();
        app.findViewById(R.id.btnShowOnMap).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("MapCRM") != null, 5000));
        ((DialogMapCRM) app.getFragmentManager().findFragmentByTag("MapCRM")).dismiss();

        // The first dialog asks for the sender name; its first EditText is found by a depth-first
        // search of the dialog's views.
        app.findViewById(R.id.btnSendSMS).performClick();
        host.step();
        editText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText("Le Petit Bistrot");
        confirm();
        host.step();
        AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) textDialog.findViewById(R.id.editSmsContent)).setText("Menu du jour");
        confirm();
        // The "SMS" title shows that the send finished.
        assertTrue(host.waitFor(() -> "SMS".equals(title()), 5000));

        String user = "users/" + app.firebaseUser.getUid();
        // The sender name is stored cut to 11 characters: "Le Petit Bistrot" becomes "Le Petit
        // Bi".
        assertEquals("Le Petit Bi", read(user + "/senderName"));
        Map<?, ?> sent = (Map<?, ?>) read("sms");
        assertEquals(1, sent.size());
        Map<?, ?> sms = (Map<?, ?>) sent.values().iterator().next();
        // Of the three selected clients only the two mobiles are sent, rewritten from 06/07 to the
        // 0033 prefix, e.g. 0612345678 to 0033612345678; Dieter's 0049 number is left out. Sets
        // make the check order-free.
        assertEquals(new HashSet<>(Arrays.asList("0033612345678", "0033712345678")), new HashSet<>((List<?>) sms.get("phones")));
        assertEquals("Menu du jour", sms.get("message"));
        assertEquals(app.firebaseUser.getUid(), sms.get("idUser"));
        // The user's sentSMS list holds the key of the sms entry just written.
        assertEquals(sent.keySet().iterator().next(), ((Map<?, ?>) read(user + "/sentSMS")).values().iterator().next());

        // The SMS service takes the credit; packs are on sale.
        FirebaseDatabase.getInstance().getReference(user + "/numSMS").setValue(0);
        FirebasePCPackSMS pack = new FirebasePCPackSMS();
        pack.numSMS = 100;
        pack.price = 10000;
        FirebaseDatabase.getInstance().getReference("packsSMS").push().setValue(pack);
        app.findViewById(R.id.btnSendSMS).performClick();
        // With no credit, sending opens "Envoi de SMS"; confirming it leads to the buy dialog.
        assertTrue(host.waitFor(() -> "Envoi de SMS".equals(title()), 5000));
        confirm();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("BuySMS") != null, 5000));
        DialogBuySMS buy = (DialogBuySMS) app.getFragmentManager().findFragmentByTag("BuySMS");
        assertTrue(host.waitFor(() -> buy.listPacks.getCount() == 1, 5000));
        assertTrue(buy.listPacks.getAdapter().getItem(0).toString().startsWith("100 SMS : 12"));
        // The row is clicked with a null view.
        buy.listPacks.performItemClick(null, 0, 0);
        assertTrue(host.waitFor(() -> "Achat de SMS".equals(title()), 5000));
        // After the purchase dialog the credit is still 0 and no second SMS exists, so buying
        // neither credits nor sends by itself.
        assertEquals(0L, read(user + "/numSMS"));
        assertEquals(1, ((Map<?, ?>) read("sms")).size());
    }

    @Test
    public void theMapAsksForASelectionThenShowsTheSelectedClients() throws Exception {
        FragmentCRM crm = openCRM();
        app.findViewById(R.id.btnShowOnMap).performClick();
        // With no client selected, the map button shows the "Carte" dialog instead of the map.
        assertTrue(host.waitFor(() -> "Carte".equals(title()), 5000));

        for (int i = 0; i < 2; i++) {
            // Ticks the checkboxes of the first two rows, using views built by the list's adapter.
            crm.adapterCRM.getView(i, null, crm.listClients).findViewById(R.id.cbSelected).performClick();
        }
        app.findViewById(R.id.btnShowOnMap).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("MapCRM") != null, 5000));
        DialogMapCRM dialog = (DialogMapCRM) app.getFragmentManager().findFragmentByTag("MapCRM");
        // The map fragment is added as a child of the dialog.
        assertTrue(host.waitFor(() -> !dialog.getChildFragmentManager().getFragments().isEmpty(), 5000));
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) dialog.getChildFragmentManager().getFragments().get(0)).getMapAsync(googleMap -> map[0] = googleMap);
        // the maps stand-in draws nothing: its markers are read from the list it keeps
        assertTrue(host.waitFor(() -> map[0] != null, 5000));
        // One marker per selected client: two.
        assertEquals(2, ((List<?>) FieldUtils.readField(map[0], "markers", true)).size());
    }

    @Test
    public void aClientIsAddedAndAnotherDeletedWithItsPhonesAddressesAndLoyalty() throws Exception {
        FragmentCRM crm = openCRM();

        app.findViewById(R.id.btnAddClient).performClick();
        host.step();
        ((ClearableEditText2) app.findViewById(R.id.editPhoneNumber)).setText("0698765432");
        ((ClearableEditText2) app.findViewById(R.id.editFirstName)).setText("Emma");
        ((ClearableEditText2) app.findViewById(R.id.editAddressMain)).setText("2 rue Neuve");
        ((ClearableEditText2) app.findViewById(R.id.editAddressZipcode)).setText("69002");
        ((ClearableEditText2) app.findViewById(R.id.editAddressCity)).setText("Lyon");
        // Validating saves Emma and the list grows from four to five.
        app.findViewById(R.id.btnValidate).performClick();
        assertTrue(host.waitFor(() -> crm.listClients.getCount() == 5, 5000));

        int alice = -1;
        // Alice's row is found by scanning, since the list order may have moved with the new
        // client.
        for (int i = 0; i < crm.listClients.getCount(); i++) {
            if (crm.adapterCRM.getItem(i).firstName.equals("Alice")) {
                alice = i;
            }
        }
        // Long-clicking a client asks to delete it; confirm accepts.
        crm.listClients.getOnItemLongClickListener().onItemLongClick(crm.listClients, null, alice, alice);
        host.step();
        confirm();
        assertTrue(host.waitFor(() -> crm.listClients.getCount() == 4, 5000));

        DBHelper helper = OpenHelperManager.getHelper(app, DBHelper.class);
        List<String> names = new ArrayList<>();
        for (Client client : helper.getDao(Client.class).queryForAll()) {
            names.add(client.firstName);
        }
        // Clients as returned by queryForAll; Alice is gone and Emma is kept.
        assertEquals(Arrays.asList("Bruno", "Chloé", "Dieter", "Emma"), names);
        // Four phones and four addresses remain out of five each, and the single loyalty card,
        // Alice's, is gone, so her rows went with her.
        assertEquals(4, helper.getDao(Phone.class).countOf());
        assertEquals(4, helper.getDao(Address.class).countOf());
        assertEquals(0, helper.getDao(Fidelity.class).countOf());
        // Balances the getHelper call above.
        OpenHelperManager.releaseHelper();

        // The new client stays the CRM's: the order screen opens without it.
        app.btnGoHome.performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnCurrentOrders) != null, 5000));
        app.findViewById(R.id.btnCurrentOrders).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("Order") != null, 5000));
    }

    @Test
    public void customerOfADeliveryOrderReceivesTheSms() throws Exception {
        host = new Host(SplashScreen_.class);
        app = LoginTest.logIn(host, "restaurant", "caisse");
        // The order screen sends SMS with this token; the SMS server gives it a credit of 5.
        app.prefs.smsToken().put("tok1");
        smsServer.setCredit("tok1", 5);

        Order order = new Order(OrderType.COMMANDE_A_LIVRER);
        order.customerPhone = "0612345678";
        order.payment = Payment.CASH;
        String[] id = new String[1];
        // Saves a cash delivery order; the callback keeps the new order's id and returns true.
        WebserviceLocal.newOrder(app, order.toJSON(), new NetworkHelper.Callback() {
            @Override
            public boolean onSuccess(JSONObject data) {
                id[0] = data.optString("idOrder");
                return true;
            }
        });
        // As the basket does after saving an order.
        app.fetch();

        // Shortest way to the basket of a saved delivery order: the current orders screen's
        // basket, given the order as a row of the delivery orders screen gives it.
        app.findViewById(R.id.btnCurrentOrders).performClick();
        // Waits up to 10 s until the refreshed data holds the new order and the send button is on
        // screen.
        assertTrue(host.waitFor(() -> {
            Events.DataRefreshed refreshed = Bus.getSticky(Events.DataRefreshed.class);
            return refreshed != null && refreshed.orders.has(id[0]) && app.findViewById(R.id.btnSendOrder) != null;
        }, 10000));
        // The order is rebuilt from the refreshed JSON and posted as sticky, so the basket picks
        // it up.
        Bus.postSticky(new MrepEvents.SetOrder(Order.fromJSON(Bus.getSticky(Events.DataRefreshed.class).orders.getJSONObject(id[0]))));
        host.step();
        View btnSMS = app.findViewById(R.id.btnSendOrder);
        btnSMS.performClick();
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editSmsContent) != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editSmsContent)).setText("Votre commande arrive");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The "SMS Envoyé" title shows that the send finished.
        assertTrue(host.waitFor(() -> "SMS Envoyé".equals(title()), 10000));
        assertEquals(1, smsServer.getMessages().size());
        JSONObject sms = smsServer.getMessages().get(0);
        assertEquals("0612345678", sms.getString("customer_phone"));
        assertEquals("Votre commande arrive", sms.getString("message"));
        // One message sent, so the credit goes from 5 to 4.
        assertEquals(4, smsServer.getCredit("tok1"));

        // With an empty token, sending stops at "Token non renseigné" and the server still holds a
        // single message.
        app.prefs.smsToken().put("");
        btnSMS.performClick();
        assertTrue(host.waitFor(() -> "Token non renseigné".equals(title()), 5000));
        assertEquals(1, smsServer.getMessages().size());
    }

    /**
     * Depth-first search: the view itself first, then its children in order; returns the first
     * EditText found, or null.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
