package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import printer.PrinterServer;
import stats.StatsServer;

import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ZTicket;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TillTest {
    @Rule
    public Run run = new Run();
    private PrinterServer printer;
    private File printed;

    @Before
    public void startPrinter() throws Exception {
        printed = run.folder.newFile("printer.bin");
        printer = new PrinterServer(printed, PrinterServer.PORT).start();
    }

    @After
    public void stopPrinter() throws Exception {
        printer.stop();
    }

    /** Logs in and points the bar printer at the printer stand-in. */
    private Application start() throws Exception {
        Application app = run.logIn();
        app.prefs.barIP().put("127.0.0.1");
        PrinterHelper.init(app, app.prefs);
        return app;
    }

    /** What the printer stand-in received; the printer is sent Windows-1252. */
    private String printed() {
        try {
            return FileUtils.readFileToString(printed, Charset.forName("windows-1252"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** On the order screen, "Ouvrir la caisse" with the float typed on the keypad. */
    private static void unlock(Host host, Application app, String... keys) throws Exception {
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnLockUnlock) != null, 5000));
        app.findViewById(R.id.btnLockUnlock).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("Unlock") != null, 5000));
        DialogFragment unlock = (DialogFragment) app.getFragmentManager().findFragmentByTag("Unlock");
        ViewGroup keypad = (ViewGroup) unlock.getDialog().findViewById(R.id.keypad);
        for (String key : keys) {
            keypad.findViewWithTag(key).performClick();
        }
        unlock.getDialog().findViewById(R.id.btnUnlock).performClick();
        host.step();
    }

    private static long synced(Application app) {
        try {
            return DBHelper.getHelper(app).getOrdersDao().queryBuilder().where().eq(DBEntryOrder.SYNCED_FIELD, true).countOf();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void closingSendsThePaidOrdersToTheStatsOnceAndGoesBackToTheOrders() throws Exception {
        File uploads = run.folder.newFile("stats.txt");
        StatsServer stats = new StatsServer(uploads, StatsServer.PORT).start();
        try {
            Application app = start();
            Host host = run.host;
            app.prefs.syncStats().put(true);
            String idItem = Data.items.keys().next();
            ImportExportTest.payOrder(app, idItem, 1);
            ImportExportTest.payOrder(app, idItem, 2);
            assertTrue(host.waitFor(() -> app.findViewById(R.id.btnFastFood) != null, 5000));
            app.findViewById(R.id.btnFastFood).performClick();
            // the second closing has nothing left to send
            for (int closing = 0; closing < 2; closing++) {
                unlock(host, app, "1");
                app.findViewById(R.id.btnLockUnlock).performClick();
                assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentById(R.id.main) instanceof FragmentSummary
                        && ((FragmentSummary) app.getFragmentManager().findFragmentById(R.id.main)).totalTTC != -1, 5000));
                app.findViewById(R.id.btnValidate).performClick();
                assertTrue(host.waitFor(() -> synced(app) == 2
                        && !(app.getFragmentManager().findFragmentById(R.id.main) instanceof FragmentSummary), 10000));
                assertTrue(app.getFragmentManager().findFragmentById(R.id.main) instanceof FragmentOrder);
                String[] lines = FileUtils.readFileToString(uploads, StandardCharsets.UTF_8).trim().split("\n");
                assertEquals(1, lines.length);
                assertEquals(2, new JSONObject(lines[0]).getJSONArray("orders").length());
            }
        } finally {
            stats.stop();
        }
    }

    @Test
    public void tillOpensWithAFloatAndClosesWithTheSummary() throws Exception {
        Application app = start();
        Host host = run.host;
        int z = app.prefs.zCaisseNumber().get();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnFastFood) != null, 5000));
        app.findViewById(R.id.btnFastFood).performClick();
        unlock(host, app, "1", "5", "0");
        assertEquals(150000L, (long) app.prefs.pettyCash().get());
        assertFalse(app.prefs.isLocked().get());
        assertEquals("Manager", app.prefs.unlockedBy().get());
        assertEquals("lock", app.findViewById(R.id.btnLockUnlock).getTag());

        app.findViewById(R.id.btnLockUnlock).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.txtTotal) != null
                && ((TextView) app.findViewById(R.id.txtTotal)).length() > 0, 5000));
        assertEquals("0.00 €", ((TextView) app.findViewById(R.id.txtTotal)).getText().toString());
        assertEquals("Ouverte par MANAGER", ((TextView) app.findViewById(R.id.txtUnlockedBy)).getText().toString());
        app.findViewById(R.id.btnValidate).performClick();
        assertTrue(host.waitFor(() -> app.prefs.isLocked().get(), 5000));
        assertEquals(z + 1, (int) app.prefs.zCaisseNumber().get());
        List<ZTicket> tickets = DBHelper.getHelper(app).getDao(ZTicket.class).queryForAll();
        assertEquals(1, tickets.size());
        assertEquals(z, tickets.get(0).number);
        assertEquals(150000L, tickets.get(0).pettyCashBefore);
        assertEquals("Manager", tickets.get(0).openedBy);
        assertTrue(host.waitFor(() -> printed().contains("Fond de caisse"), 5000));
        String ticket = printed();
        assertTrue(ticket.contains("Fermeture de la caisse"));
        assertTrue(ticket.contains("Numéro de ticket: " + z));
        assertTrue(ticket.contains("Fond de caisse:150.00"));
    }

    @Test
    public void aFloatTypedWithATrailingCommaKeepsItsWholeAmount() throws Exception {
        Application app = start();
        Host host = run.host;
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnFastFood) != null, 5000));
        app.findViewById(R.id.btnFastFood).performClick();
        unlock(host, app, "1", "5", "0", ",");
        assertEquals(150000L, (long) app.prefs.pettyCash().get());
    }

    @Test
    public void drawerOpensOnTheBarPrinter() throws Exception {
        Application app = start();
        Host host = run.host;
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnOpenCashDrawer) != null, 5000));
        app.findViewById(R.id.btnOpenCashDrawer).performClick();
        // ESC p 0 50 250: the drawer pulse.
        assertTrue(host.waitFor(() -> printed().endsWith("\u001bp\u00002\u00fa"), 5000));
    }
}
