/*
 * Runs the settings screen end to end against a back-office server that each test starts on its
 * own temporary data folder. Each test creates the host, logs in with the sample account through
 * openSettings, and then taps list entries by label through open. It changes values on the detail
 * screens and checks both the widgets and what the program does with them: formatting, printer
 * width, network connections, the display file, session state and the installer intent. The @After
 * method closes whatever the test started, and the back-office server last.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import backoffice.BackOfficeServer;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh folder for each test holds the copied back-office data and the display file, and
     * JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept so the update test can compare the downloaded package with update/digicaisse.apk in
     * this folder.
     */
    private File data;
    private BackOfficeServer server;
    private Host host;
    private Application app;

    @Before
    public void startServer() throws Exception {
        data = folder.newFolder("data");
        server = LoginTest.startServer(data);
    }

    @After
    public void stop() {
        // Null when a test failed before it created the host.
        if (host != null) {
            host.close();
        }
        // Both are null when login never completed, and server and client are null unless the
        // tablet options started them.
        if (app != null && app.server != null) {
            app.server.stopTCPserver();
        }
        if (app != null && app.client != null) {
            app.client.close();
        }
        server.stop();
    }

    /** Logs in and taps the dashboard's setup button, after its training button if asked. */
    private FragmentSettings openSettings(boolean training) throws Exception {
        // Logs in on the host field, so the caller must create the host first.
        app = LoginTest.logIn(host, "restaurant", "caisse");
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnSetup) != null, 5000));
        // Training is tapped before setup so that training mode is already on when the settings
        // open, which the logout test checks.
        if (training) {
            app.findViewById(R.id.btnTraining).performClick();
        }
        app.findViewById(R.id.btnSetup).performClick();
        // The setup tap replaces R.id.main with FragmentSettings asynchronously, and waiting for
        // it avoids casting the dashboard's fragment.
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentById(R.id.main) instanceof FragmentSettings, 5000));
        // One more step lets the fragment build its master-detail views before open reads
        // masterDetailView.
        host.step();
        return (FragmentSettings) app.getFragmentManager().findFragmentById(R.id.main);
    }

    /** Taps the entry of the settings list and returns the screen it shows. */
    private View open(FragmentSettings settings, String label) throws Exception {
        ListView list = (ListView) settings.masterDetailView.masterView.findViewById(R.id.listItems);
        for (int i = 0; i < list.getCount(); i++) {
            // List items are the label strings themselves, so the match is an exact, accented
            // string comparison.
            if (label.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                host.step();
                // The detail screen sits in the child fragment manager under R.id.detailView, and
                // the result is null when the entry put no fragment there.
                Fragment detail = settings.getChildFragmentManager().findFragmentById(R.id.detailView);
                return detail == null ? null : detail.getView();
            }
        }
        // A label that is missing from the list fails the test instead of returning null.
        throw new AssertionError("No entry " + label);
    }

    @Test
    public void eachScreenKeepsItsValueAndTheProgramUsesIt() throws Exception {
        host = new Host(SplashScreen_.class);
        FragmentSettings settings = openSettings(false);
        // The two arrays run in parallel by index: entry i has label i and fragment string i. Only
        // entries with a non-empty fragment string must show a screen.
        String[] labels = app.getResources().getStringArray(R.array.settings);
        String[] fragments = app.getResources().getStringArray(R.array.settingsFragments);
        for (int i = 0; i < labels.length; i++) {
            if (!fragments[i].isEmpty()) {
                assertNotNull(labels[i], open(settings, labels[i]));
            }
        }
        // An empty file whose path is typed as the display port, so whatever the program sends to
        // the display lands in it.
        File vfd = folder.newFile("vfd");

        // First pass: each entry gets one change. Tapping the next entry replaces the detail
        // screen, and the change has to be stored at that moment to survive.
        View screen = open(settings, "Général");
        ((Spinner) screen.findViewById(R.id.spinCurrency)).setSelection(1);
        screen = open(settings, "Impression");
        ((Spinner) screen.findViewById(R.id.spinCustomerPrinterType)).setSelection(0);
        screen = open(settings, "Modules");
        ((CheckBox) screen.findViewById(R.id.cbModuleShoppingList)).setChecked(true);
        screen = open(settings, "Tablettes et fidélité");
        ((CheckBox) screen.findViewById(R.id.cbTablettoServer)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.cbTablettoClient)).setChecked(true);
        ((ClearableEditText2) screen.findViewById(R.id.editTablettoServerIP)).setText("127.0.0.1");
        screen = open(settings, "Afficheur client");
        ((EditText) screen.findViewById(R.id.editVfdPort)).setText(vfd.getPath());

        // Second pass: each screen is reopened to check its value survived leaving it, and then
        // the effect of that value is checked.
        screen = open(settings, "Général");
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinCurrency)).getSelectedItemPosition());
        // With currency position 1, an amount of 12500 is formatted with a trailing " $".
        assertTrue(Price.formatWithSymbol(12500L).endsWith(" $"));
        screen = open(settings, "Impression");
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinCustomerPrinterType)).getSelectedItemPosition());
        // Customer printer type 0 gives tickets 32 characters wide.
        assertEquals(32, PrinterHelper.CUSTOMER_TICKET_WIDTH);
        screen = open(settings, "Modules");
        assertTrue(((CheckBox) screen.findViewById(R.id.cbModuleShoppingList)).isChecked());
        screen = open(settings, "Tablettes et fidélité");
        assertTrue(((CheckBox) screen.findViewById(R.id.cbTablettoServer)).isChecked());
        assertEquals("127.0.0.1", ((ClearableEditText2) screen.findViewById(R.id.editTablettoServerIP)).getText());
        // With the client option on and the loopback address set, the program's client must
        // connect within 10 seconds.
        assertTrue(host.waitFor(() -> app.client.isConnected(), 10000));
        // With the server option on, connecting to local port 4444 must succeed, otherwise the
        // Socket constructor throws and the test fails.
        new Socket("127.0.0.1", 4444).close();
        screen = open(settings, "Afficheur client");
        assertEquals(vfd.getPath(), ((EditText) screen.findViewById(R.id.editVfdPort)).getText().toString());
        // Only the first two bytes are compared, because anything written after the opening bytes
        // is not checked.
        assertArrayEquals(new byte[] {0x1B, 0x40}, Arrays.copyOf(FileUtils.readFileToByteArray(vfd), 2));

        app.btnGoHome.performClick();
        // The shopping list module switched on earlier must now show its button on the dashboard.
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnShoppingList) != null
                && app.findViewById(R.id.btnShoppingList).getVisibility() == View.VISIBLE, 5000));
        // a tabletto client now: the register's own buttons are hidden
        assertEquals(View.INVISIBLE, app.findViewById(R.id.btnHistory).getVisibility());
    }

    @Test
    public void modulesKeepTheStoredFidelityMinimumWhenTheStockThresholdIsNoNumber() throws Exception {
        host = new Host(SplashScreen_.class);
        FragmentSettings settings = openSettings(false);
        // A minimum of 15000 is stored before the Modules screen is opened, so it is the value
        // that must survive.
        app.prefs.fidelityMinAmount().put(15000L);
        View screen = open(settings, "Modules");
        ((CheckBox) screen.findViewById(R.id.cbModuleFidelity)).setChecked(true);
        ((EditText) screen.findViewById(R.id.editStocksAmountAlert)).setText("-");
        // Leaving Modules for another entry is what stores its fields, with "-" in the stock
        // threshold field.
        open(settings, "Général");

        assertTrue(app.prefs.moduleFidelity().get());
        // The invalid threshold must neither block storing the fidelity flag nor overwrite the
        // stored minimum.
        assertEquals(15000L, (long) app.prefs.fidelityMinAmount().get());
    }

    @Test
    public void logOutReturnsToTheLoginScreenWithTheUserStateReset() throws Exception {
        host = new Host(SplashScreen_.class);
        FragmentSettings settings = openSettings(true);
        // Training mode was switched on by openSettings(true), and the sample account is an admin.
        assertTrue(State.currentUserIsAdmin && State.isInTrainingMode);

        open(settings, "Déconnexion");
        // Confirms the dialog that the Déconnexion entry opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(host.waitFor(ActivityLogin.class, 5000));
        // The dashboard must finish and the static session state must be cleared, even though the
        // training flag was on.
        assertTrue(app.isFinishing());
        assertFalse(State.currentUserIsAdmin);
        assertFalse(State.isInTrainingMode);
        assertEquals("", State.currentUserName);
    }

    @Test
    public void updatePageDownloadsThePackageAndOpensTheInstaller() throws Exception {
        host = new Host(SplashScreen_.class);
        FragmentSettings settings = openSettings(false);
        WebView web = (WebView) open(settings, "Mise à jour").findViewById(R.id.webView);

        // The web view's part: load the page and follow its link to the package.
        String page = web.getUrl();
        // Takes the first href on the page that ends in .apk, with the quotes excluded by the
        // capture group.
        Matcher link = Pattern.compile("href=\"([^\"]+\\.apk)\"").matcher(IOUtils.toString(new URL(page), StandardCharsets.UTF_8));
        assertTrue(link.find());
        // A relative href is resolved against the page's own address, so the client receives the
        // absolute address the page points to.
        String apk = URI.create(page).resolve(link.group(1)).toString();
        // Calls the web view's client as a link tap would, which is where the program starts
        // downloading.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, apk);

        // host.others fills once the program starts an activity outside itself, here after the
        // download.
        assertTrue(host.waitFor(() -> !host.others.isEmpty(), 10000));
        Intent install = host.others.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the intent points to must be byte for byte the package in the data folder.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(data, "update/digicaisse.apk")),
                FileUtils.readFileToByteArray(new File(install.getData().getPath())));
    }
}
