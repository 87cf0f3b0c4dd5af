/*
 * Tests the login screen: the server's account and the demo button both log in and open the
 * dashboard, an empty login or a wrong password is refused, and the dashboard's sync downloads a
 * changed file again. Each test starts the program from its splash screen through Host, against a
 * back-office server on a temporary copy of its sample data. logIn is also used by
 * ImportExportTest to reach the dashboard.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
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
public class LoginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File data;
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        data = folder.newFolder("data");
        server = startServer(data);
    }

    /** Starts the back-office stand-in on a copy of its sample data in the folder data. */
    static BackOfficeServer startServer(File data) throws Exception {
        // Working on a copy lets a test change the server's files, as the sync test does, without
        // touching BackOfficeServer.DATA.
        FileUtils.copyDirectory(new File(BackOfficeServer.DATA), data);
        return new BackOfficeServer(data, BackOfficeServer.PORT).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Application logIn(Host host, String name, String password) throws Exception {
        // waitFor returns null if the login screen does not show within 5 seconds; the calls below
        // then fail.
        ActivityLogin login = host.waitFor(ActivityLogin.class, 5000);
        ((EditText) login.findViewById(R.id.editLogin)).setText(name);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Allows 20 seconds because logging in also downloads the catalogue before the dashboard
        // opens.
        return host.waitFor(Application.class, 20000);
    }

    @Test
    public void accountOfTheServerLogsInDownloadsTheCatalogueAndOpensTheDashboard() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = logIn(host, "restaurant", "caisse");
        assertNotNull(app);
        assertEquals(1, (int) app.prefs.appId().get());
        // Both files must have been downloaded into the program's storage by the login.
        assertTrue(Utils.getFileHandle(app, "json/items_fr.json").length() > 0);
        assertTrue(Utils.getFileHandle(app, "json/infos.json").length() > 0);
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("Dashboard") != null, 5000));
    }

    @Test
    public void wrongPasswordAndEmptyLoginAreRefused() throws Exception {
        Host host = new Host(SplashScreen_.class);
        ActivityLogin login = host.waitFor(ActivityLogin.class, 5000);
        ((EditText) login.findViewById(R.id.editPassword)).setText("caisse");
        login.findViewById(R.id.btnLogin).performClick();
        host.step();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Veuillez remplir le champ"));

        ((EditText) login.findViewById(R.id.editLogin)).setText("restaurant");
        ((EditText) login.findViewById(R.id.editPassword)).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        TextView message = (TextView) login.findViewById(R.id.txtMessage);
        // The refusal comes after the server's reply, so the message is polled.
        assertTrue(host.waitFor(() -> "Le couple login/mot de passe est incorrect.".equals(message.getText().toString()), 10000));
        assertTrue(host.activity == login);
        // The program stays on the login screen and keeps its app id at NOT_LOGGED_IN.
        assertEquals(ActivityLogin.NOT_LOGGED_IN, (int) login.prefs.appId().get());
    }

    @Test
    public void demoAccountLogsIn() throws Exception {
        Host host = new Host(SplashScreen_.class);
        host.waitFor(ActivityLogin.class, 5000).findViewById(R.id.btnLoginDemoAccount).performClick();
        Application app = host.waitFor(Application.class, 20000);
        assertNotNull(app);
        assertEquals(1, (int) app.prefs.appId().get());
    }

    @Test
    public void dashboardSyncDownloadsAChangedFileAgain() throws Exception {
        Host host = new Host(SplashScreen_.class);
        Application app = logIn(host, "restaurant", "caisse");
        File infos = new File(data, "uploads/1/json/infos.json");
        String changed = FileUtils.readFileToString(infos, StandardCharsets.UTF_8).replace(Data.businessName, "Chez Paul");
        FileUtils.writeStringToFile(infos, changed, StandardCharsets.UTF_8);
        // Moving the modification time 60 seconds later makes the server's file newer than the
        // copy the program downloaded.
        infos.setLastModified(infos.lastModified() + 60000);

        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnSync) != null, 5000));
        app.findViewById(R.id.btnSync).performClick();
        // The sync asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new business name shows that the changed file was downloaded and read again.
        assertTrue(host.waitFor(() -> "Chez Paul".equals(Data.businessName), 20000));
        assertEquals(changed, FileUtils.readFileToString(Utils.getFileHandle(app, "json/infos.json"), StandardCharsets.UTF_8));
    }
}
