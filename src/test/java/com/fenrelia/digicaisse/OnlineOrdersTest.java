package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import backoffice.BackOfficeServer;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.network.Network;
import com.fenrelia.digicaisse.network.NetworkHelper;
import partner.PartnerServer;
import printer.PrinterServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OnlineOrdersTest {
    /**
     * A fresh folder for each test holds the data copy and the paper file, so no test sees
     * another's orders or tickets.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The copy of the back-office data that both back-office instances serve; stored() reads the
     * orders from it and the e-mail log is read from it.
     */
    private File data;
    private BackOfficeServer server;
    private BackOfficeServer mailer;
    private PrinterServer printer;
    /**
     * The tests count the matches in this file and expect the count to grow with each print, so it
     * holds every ticket printed during the test.
     */
    private File paper;
    /**
     * Set by start(); it stays null when a test fails before that, which is why stopServers checks
     * it.
     */
    private Host host;
    /**
     * Only the partner-portal test starts this server, so it is null in the other tests.
     */
    private PartnerServer partner;

    /** The player of the new-order sound. */
    private ShadowMediaPlayer sound;

    @Before
    public void startServers() throws Exception {
        // The device plays the new-order sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.new_order), new ShadowMediaPlayer.MediaInfo());
        // Keeps the shadow of each created player, so sound points at the latest one and the tests
        // read its state from it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = shadow);
        data = folder.newFolder("data");
        // The servers write orders and e-mails into this copy, so the shared DATA directory is
        // left as it was.
        FileUtils.copyDirectory(new File(BackOfficeServer.DATA), data);
        // The Margherita goes to the kitchen.
        File items = new File(data, "uploads/1/json/items_fr.json");
        // Adds the cook flag so the Margherita (item "1") also goes on the kitchen ticket. The
        // replacement only matches that exact spacing. Accepting an order with item "1" then
        // prints it twice, once on the customer ticket and once on the kitchen ticket.
        FileUtils.writeStringToFile(items, FileUtils.readFileToString(items, StandardCharsets.UTF_8)
                .replace("\"name\": \"Margherita\",", "\"name\": \"Margherita\", \"cook\": true,"), StandardCharsets.UTF_8);
        server = new BackOfficeServer(data, BackOfficeServer.PORT).start();
        // The e-mails to the customers go to dev.cashdesk.example, port 80.
        mailer = new BackOfficeServer(data, 80).start();
        paper = folder.newFile("printer.txt");
        printer = new PrinterServer(paper, PrinterServer.PORT).start();
    }

    @After
    public void stopServers() throws Exception {
        // Stops in the reverse order of start, and only the parts this test created.
        if (host != null) host.close();
        if (partner != null) partner.stop();
        printer.stop();
        mailer.stop();
        server.stop();
    }

    /** A take-away order received from the web shop, placed on the back-office stand-in. */
    private static int placeWebOrder(String customer, String... items) throws Exception {
        Order order = new Order(OrderType.COMMANDE_A_EMPORTER);
        for (String item : items) order.addItem(new ItemSimple(item));
        order.customerName = customer;
        JSONObject json = order.toJSON().put("idApp", 1).put("device_type", "web").put("guid", "web_" + customer);
        return Network.request("POST", "http://127.0.0.1:8080" + RuntimeEnvironment.getApplication().getString(R.string.path_new_order), json.toString())
                .data.getInt("idCommande");
    }

    /**
     * Returns the stored JSON of one order, keyed by its id as a string inside orders/1.json.
     */
    private JSONObject stored(int id) {
        // the stand-in rewrites its file at each change: a read in the middle of it is read again
        for (int attempt = 0; ; attempt++) {
            try {
                return new JSONObject(read(new File(data, "orders/1.json"))).getJSONObject(String.valueOf(id));
            } catch (Exception e) {
                if (attempt == 50) {
                    throw new RuntimeException(e);
                }
                LockSupport.parkNanos(20_000_000);
            }
        }
    }

    private static String read(File file) {
        try {
            // Windows-1252 is the charset used for the printer paper and the e-mail log. Any
            // failure is wrapped as unchecked so read() can be called inside waitFor lambdas.
            return FileUtils.readFileToString(file, Charset.forName("Windows-1252"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the program, logs in and points the printers at the printer stand-in. */
    private Application start() throws Exception {
        host = new Host(SplashScreen_.class);
        Application app = LoginTest.logIn(host, "restaurant", "caisse");
        // The bar and the default kitchen printer both point at loopback, so customer and kitchen
        // tickets land in the same paper file.
        app.prefs.edit().barIP().put("127.0.0.1").defaultKitchenIP().put("127.0.0.1").apply();
        // Runs after the preferences change so the printers are set up with the new addresses.
        PrinterHelper.init(app, app.prefs);
        return app;
    }

    /** Opens the order in the group (0 to validate, 1 validated) of the list and returns its dialog. */
    private View open(Application app, ExpandableListView list, int group, int id) throws Exception {
        FragmentOnlineOrders screen = (FragmentOnlineOrders) app.getFragmentManager().findFragmentByTag("OnlineOrders_");
        // an order moves to its group once the list's refresh comes back
        assertTrue(host.waitFor(() -> {
            // The condition checks that the group exists on every pass. It returns false until the
            // order shows, so waitFor keeps polling for up to 10 s. The click uses the flat
            // position worked out from the packed child position, because the list counts group
            // headers too.
            for (int i = 0; group < screen.adapterOrders.getGroupCount() && i < screen.adapterOrders.getChildrenCount(group); i++) {
                if (screen.adapterOrders.getChild(group, i).optInt("idCommande") == id) {
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, i)), 0);
                    return true;
                }
            }
            return false;
        }, 10000));
        // The order dialog is a fragment tagged OnlineOrder; this waits until its view exists.
        return OrderTest.dialog(host, app, "OnlineOrder");
    }

    /** Reprints the ticket of this button of the dialog's "Quel ticket" choice (negative: kitchen). */
    private void reprint(View dialog, int button) throws Exception {
        // btnTakeAway opens the "Quel ticket" alert. The step lets it show before
        // getLatestAlertDialog picks it up.
        dialog.findViewById(R.id.btnTakeAway).performClick();
        host.step();
        // BUTTON_POSITIVE reprints the customer ticket and BUTTON_NEGATIVE the kitchen ticket.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void receivedOrdersAreAcceptedCancelledAndCashedInAndANewOneRaisesTheAlert() throws Exception {
        // The settings are written before start() so the app reads them when it launches.
        new Settings_(RuntimeEnvironment.getApplication()).edit().displayOnlineOrders().put(true).flashOnNewOnlineOrder().put(true).apply();
        Application app = start();
        int first = placeWebOrder("Martin", "1", "4");
        int second = placeWebOrder("Durand", "4");
        // The program's next refresh finds them: the sound plays and the banner flashes.
        View notification = app.findViewById(R.id.root);
        // The app's next refresh finds the two orders, shows the banner and starts the sound.
        assertTrue(host.waitFor(() -> notification.getVisibility() == View.VISIBLE, 10000));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        notification.performClick();

        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnOnlineOrders) != null, 5000));
        app.findViewById(R.id.btnOnlineOrders).performClick();
        host.step();
        ExpandableListView list = (ExpandableListView) app.findViewById(R.id.listOrders);
        // Both new orders must sit in group 0, the orders still to validate.
        assertTrue(host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0
                && list.getExpandableListAdapter().getChildrenCount(0) == 2, 10000));

        // Accepting the first order prints its customer and kitchen tickets, so "Margherita"
        // appears twice.
        open(app, list, 0, first).findViewById(R.id.btnAccept).performClick();
        assertTrue(host.waitFor(() -> StringUtils.countMatches(read(paper), "Margherita") == 2, 10000));
        assertEquals(OrderStatus.COMMANDE_EN_COURS.code, stored(first).optInt("order_status"));
        // order_ready is in seconds, hence the division of the millisecond clock by 1000;
        // accepting must set a time later than now.
        assertTrue(stored(first).optLong("order_ready") > System.currentTimeMillis() / 1000);
        // The validation e-mail is logged by the port-80 instance into emails.txt in the shared
        // data copy.
        assertTrue(read(new File(data, "emails.txt")).contains("\"action\":\"validate\""));

        open(app, list, 0, second).findViewById(R.id.btnCancel).performClick();
        assertTrue(host.waitFor(() -> stored(second).optInt("order_status") == OrderStatus.COMMANDE_ANNULEE.code, 10000));

        // The kitchen ticket is printed again, then the order is cashed in.
        View validated = open(app, list, 1, first);
        // The kitchen reprint adds a third "Margherita" to the paper.
        reprint(validated, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.waitFor(() -> StringUtils.countMatches(read(paper), "Margherita") == 3, 10000));
        validated.findViewById(R.id.btnAccept).performClick();
        View dialog = OrderTest.dialog(host, app, "payin");
        // Choosing the payment type, adding the payment and finishing must mark the order as
        // finished on the back office.
        dialog.findViewById(R.id.paymentTypeCB).performClick();
        dialog.findViewById(R.id.btnAddPayment).performClick();
        dialog.findViewById(R.id.btnFinished).performClick();
        assertTrue(host.waitFor(() -> stored(first).optInt("order_status") == OrderStatus.COMMANDE_TERMINEE.code, 10000));

        // A new order after the screen has been opened must raise the banner again.
        placeWebOrder("Petit", "4");
        assertTrue(host.waitFor(() -> notification.getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void anAcceptedOrderIsReprintedWithItsOwnNumberOnBothTickets() throws Exception {
        new Settings_(RuntimeEnvironment.getApplication()).edit().displayOnlineOrders().put(true).apply();
        Application app = start();
        int id = placeWebOrder("Martin", "1");
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnOnlineOrders) != null, 5000));
        app.findViewById(R.id.btnOnlineOrders).performClick();
        host.step();
        ExpandableListView list = (ExpandableListView) app.findViewById(R.id.listOrders);
        assertTrue(host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0 && list.getExpandableListAdapter().getChildrenCount(0) == 1, 10000));
        open(app, list, 0, id).findViewById(R.id.btnAccept).performClick();
        // the customer ticket ("COMMANDE n") and the kitchen ticket ("Commande n")
        String number = "COMMANDE " + id;
        // Upper-casing the paper makes the customer's "COMMANDE n" and the kitchen's "Commande n"
        // both match. With id 12, accepting gives 2 matches, and the two reprints later bring it
        // to 4.
        assertTrue(host.waitFor(() -> StringUtils.countMatches(read(paper).toUpperCase(), number) == 2, 10000));

        // Waits until the accepted order has moved to group 1 before opening it there.
        assertTrue(host.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) == 1, 10000));
        View validated = open(app, list, 1, id);
        reprint(validated, AlertDialog.BUTTON_POSITIVE);
        reprint(validated, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.waitFor(() -> StringUtils.countMatches(read(paper).toUpperCase(), number) == 4, 10000));
    }

    @Test
    public void thePartnerPortalLogsInAndPrintsItsOrderPagesAndANewPartnerOrderRings() throws Exception {
        File partnerData = folder.newFolder("partner");
        FileUtils.copyDirectory(new File(PartnerServer.DATA), partnerData);
        partner = new PartnerServer(partnerData, PartnerServer.PORT, new File(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword")).start();
        new Settings_(RuntimeEnvironment.getApplication()).edit().displayAlloResto().put(true)
                .alloRestoLogin().put("pizzeria@example.fr").alloRestoPassword().put("portail").apply();
        Application app = start();

        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnAlloResto) != null, 5000));
        app.findViewById(R.id.btnAlloResto).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.webView) != null, 5000));
        WebView web = (WebView) app.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        // The portal button loads the portal's root page first.
        assertEquals("https://partner.just-eat.fr/", page.getLastLoadedUrl());
        // The portal's login page gets the saved account.
        page.getWebViewClient().onPageFinished(web, "https://partner.just-eat.fr/login");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(page.getLastEvaluatedJavascript().contains("value=\"pizzeria@example.fr\";"));
        // An order page hands its HTML to the print bridge.
        page.getWebViewClient().onPageFinished(web, "https://partner.just-eat.fr/print_order.php?id=7");
        assertEquals("javascript:Android.print(document.documentElement.innerHTML);", page.getLastEvaluatedJavascript());
        Object bridge = page.getJavascriptInterface("Android");
        // The bridge is reached by reflection, calling its print method by name with a small order
        // page. The printed ticket must keep the title, the item and its price.
        Method print = bridge.getClass().getMethod("print", String.class);
        print.setAccessible(true);
        print.invoke(bridge, "<head><title>Commande</title></head><body><h1>Commande 7</h1><p class=\"center\">Livraison 19:45</p><hr>"
                + "<table><tbody><tr><td class=\"qty\">2</td><td>Pizza Regina<br>sans olives</td><td>21,00</td></tr></tbody></table></body>");
        assertTrue(host.waitFor(() -> read(paper).contains("Commande 7") && read(paper).contains("Pizza Regina") && read(paper).contains("21,00"), 10000));

        // A new order on the partner's side rings at the next poll, 30 s on.
        assertEquals(ShadowMediaPlayer.State.PREPARED, sound.getState());
        // once the login has listed the orders active then and started its poll
        assertTrue(host.waitFor(() -> {
            synchronized (app.networkHelper.lock) {
                return app.networkHelper.tasks.stream().anyMatch(task -> task instanceof NetworkHelper.Task
                        && ((NetworkHelper.Task) task).request.url.contains("notifiable"));
            }
        }, 10000));
        // A new internal id in partner 4521's order file is what the next poll reports as new.
        FileUtils.writeStringToFile(new File(partnerData, "orders/4521.json"), "[{\"internalId\": \"JE-1001\"}]", StandardCharsets.UTF_8);
        // 40 s leaves room for the 30 s poll interval.
        assertTrue(host.waitFor(() -> sound.getState() == ShadowMediaPlayer.State.STARTED, 40000));
    }
}
