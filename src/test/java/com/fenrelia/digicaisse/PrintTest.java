package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import backoffice.BackOfficeServer;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.network.NetworkHelper;
import printer.PrinterServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;
    private PrinterServer printer;
    private File paper;

    @Before
    public void startServers() throws Exception {
        // The Margherita goes to the kitchen.
        server = startServer(folder.newFolder("data"), "Margherita");
        paper = folder.newFile("printer.txt");
        printer = new PrinterServer(paper, PrinterServer.PORT).start();
    }

    @After
    public void stopServers() throws Exception {
        printer.stop();
        server.stop();
    }

    /** Starts the back-office stand-in on a copy of its data in which this item goes to the kitchen. */
    static BackOfficeServer startServer(File data, String kitchenItem) throws Exception {
        FileUtils.copyDirectory(new File(BackOfficeServer.DATA), data);
        File items = new File(data, "uploads/1/json/items_fr.json");
        FileUtils.writeStringToFile(items, FileUtils.readFileToString(items, StandardCharsets.UTF_8)
                .replace("\"name\": \"" + kitchenItem + "\",", "\"name\": \"" + kitchenItem + "\", \"cook\": true,"), StandardCharsets.UTF_8);
        return new BackOfficeServer(data, BackOfficeServer.PORT).start();
    }

    /** Logs in and points the bar and kitchen printers at the printer stand-in. */
    private Application start(Host host) throws Exception {
        Application app = LoginTest.logIn(host, "restaurant", "caisse");
        // Waits for the dashboard before changing the preferences, so the change is not
        // overwritten by the login's own setup.
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnOrderForm) != null, 5000));
        app.prefs.edit().barIP().put("127.0.0.1").defaultKitchenIP().put("127.0.0.1").apply();
        // Reinitialises the printers so the new addresses take effect.
        PrinterHelper.init(app, app.prefs);
        return app;
    }

    private boolean printed(Host host, String text) throws Exception {
        return printed(host, paper, text);
    }

    /** Runs the program until the printer stand-in's paper holds the text. */
    static boolean printed(Host host, File paper, String text) throws Exception {
        // Returns false after 10 s rather than throwing, so the caller's assertTrue is what fails.
        // Read errors are wrapped as unchecked to fit the lambda.
        return host.waitFor(() -> {
            try {
                return FileUtils.readFileToString(paper, Charset.forName("Windows-1252")).contains(text);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10000);
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** An expense note of 42.00 for 2 covers, from the dashboard. */
    private static void printExpenseNote(Application app) {
        app.findViewById(R.id.btnExpenseAccount).performClick();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        type(note, R.id.editAmount, "42.00");
        type(note, R.id.editNumCustomers, "2");
        // With a VAT rate of 10 the note still prints the amount as typed, "NET A PAYER: 42.00".
        type(note, R.id.editVAT, "10");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void orderFormAndExpenseNotePrintFromTheDashboard() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = start(host);

        app.findViewById(R.id.btnOrderForm).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        type(form, R.id.editName, "Martin");
        type(form, R.id.editPhone, "0612345678");
        type(form, R.id.editPrice, "35.50");
        type(form, R.id.editDeposit, "10");
        type(form, R.id.editMessage, "Gateau 8 parts");
        ((DatePicker) form.findViewById(R.id.date)).updateDate(2030, 4, 17);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(printed(host, "BON DE COMMANDE"));
        assertTrue(printed(host, "Martin"));
        assertTrue(printed(host, "0612345678"));
        assertTrue(printed(host, "17/5/2030"));
        assertTrue(printed(host, "35.50"));
        assertTrue(printed(host, "Gateau 8 parts"));

        printExpenseNote(app);
        assertTrue(printed(host, "Nombre de couverts: 2"));
        assertTrue(printed(host, "NET A PAYER: 42.00"));
    }

    @Test
    public void aSavedOrdersKitchenAndCustomerTicketsAreReprinted() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = start(host);
        Order order = new Order(OrderType.COMMANDE_SUR_PLACE);
        order.addItem(new ItemSimple("1"));
        order.addItem(new ItemSimple("4"));
        // Saves the order through the app's local web service with an empty callback, so it shows
        // in the print dialog's list.
        WebserviceLocal.newOrder(app, order.toJSON(), new NetworkHelper.Callback());

        app.findViewById(R.id.btnPrint).performClick();
        host.step();
        DialogPrint dialog = (DialogPrint) app.getFragmentManager().findFragmentByTag("print");
        ListView list = (ListView) dialog.getView().findViewById(R.id.listOrders);
        // The first child of the dialog view is the row of day buttons.
        ViewGroup days = (ViewGroup) ((ViewGroup) dialog.getView()).getChildAt(0);
        // A day's orders run from 02:00 to 02:00.
        if (new DateTime().getHourOfDay() < 2) days.getChildAt(0).performClick();
        assertTrue(host.waitFor(() -> list.getCount() == 1, 5000));
        days.getChildAt(0).performClick();
        assertTrue(host.waitFor(() -> list.getCount() == 0, 5000));
        days.getChildAt(2).performClick();
        assertTrue(host.waitFor(() -> list.getCount() == 1, 5000));
        // A fresh row view from the adapter stands in for the clicked row to select the only
        // order.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.getView().findViewById(R.id.btnPrintKitchenTicket).performClick();
        assertTrue(printed(host, "Margherita"));
        dialog.getView().findViewById(R.id.btnPrintCustomerTicket).performClick();
        assertTrue(printed(host, "Coca-Cola"));
    }

    @Test
    public void aPrintThatFailsIsListedInTheDrawerAndRetried() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = start(host);
        // With the printer stopped, the next print fails and must be listed as a failed action.
        printer.stop();

        printExpenseNote(app);
        ListView failed = (ListView) app.findViewById(R.id.listFailedActions);
        assertTrue(host.waitFor(() -> failed.getCount() == 1, 10000));
        // The dashboard set its action bar before the failed-prints button joined it: swipe the
        // drawer open.
        NavigationDrawer drawer = (NavigationDrawer) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        // Opens the drawer straight away, without animation, so its state can be checked at once.
        drawer.openDrawer(Gravity.END, false);
        assertTrue(drawer.isDrawerOpen(Gravity.END));

        printer = new PrinterServer(paper, PrinterServer.PORT).start();
        failed.performItemClick(failed.getAdapter().getView(0, null, failed), 0, 0);
        host.step();
        // Confirming the alert retries the failed print.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(printed(host, "NET A PAYER: 42.00"));
        // A successful retry removes the entry from the failed list.
        assertEquals(0, failed.getCount());
    }

    @Test
    public void theCustomerDisplayShowsTheTotalToPay() throws Exception {
        File display = folder.newFile("vfd");
        // Pointing the display port at an empty temp file makes the display's output readable as
        // text.
        new Settings_(RuntimeEnvironment.getApplication()).edit().vfdPort().put(display.getPath()).apply();
        Host host = new Host(SplashScreen_.class);
        Application app = start(host);

        app.findViewById(R.id.btnFastFood).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnSendOrderAndPayin) != null, 5000));
        // What a tap on the Margherita in the items grid posts.
        Bus.post(new MrepEvents.AddItem(new ItemSimple("1")));
        host.step();
        app.findViewById(R.id.btnSendOrderAndPayin).performClick();
        host.step();
        String shown = FileUtils.readFileToString(display, Charset.forName("Windows-1252"));
        assertTrue(shown, shown.contains("Bienvenue"));
        // The text must end with the total, 9.50 for one Margherita.
        assertTrue(shown, shown.contains("Total a payer:") && shown.endsWith("9.50"));
    }

    @Test
    public void aSerialPrinterGetsTheTicketAtItsBaudRate() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = start(host);
        // A serial printer's address is a device path with two slashes.
        File port = new File("target/ttyPrinter");
        port.createNewFile();
        port.deleteOnExit();
        // The baud rate is saved with the address, and the toast below must report both.
        app.prefs.edit().barIP().put("./target/ttyPrinter").barPrinterBaudrate().put(19200).apply();
        PrinterHelper.init(app, app.prefs);

        printExpenseNote(app);
        assertTrue(host.waitFor(() -> ShadowToast.showedToast("Serial printer with port:./target/ttyPrinter with Baudrate:19200"), 5000));
        assertTrue(host.waitFor(() -> {
            try {
                return FileUtils.readFileToString(port, Charset.forName("Windows-1252")).contains("NET A PAYER: 42.00");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, 5000));
    }

    @Test
    public void aPluggedInUsbPrinterBecomesTheBarPrinter() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = start(host);
        // Builds a device whose two ids, 1208 and 514, come back in the expected bar address.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 514, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        Intent plugged = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        // Resolves the activity declared for the attach intent, and checks that its metadata
        // points at the device_filter resource.
        ActivityInfo screen = app.getPackageManager().resolveActivity(plugged, PackageManager.GET_META_DATA).activityInfo;
        assertEquals(R.xml.device_filter, screen.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));

        // Launches that activity with the attach intent and makes it the host's activity, so later
        // waits follow it.
        host.activity = Robolectric.buildActivity(Class.forName(screen.name).asSubclass(Activity.class), plugged).setup().get();
        // Confirming the alert accepts the device as the bar printer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(host.waitFor(Application.class, 10000));
        assertEquals("USB", app.prefs.barConnexion().get());
        // The bar address records the device by its two ids in "guid:" form.
        assertEquals("guid:1208/514", PrinterHelper.barIP);
    }
}
