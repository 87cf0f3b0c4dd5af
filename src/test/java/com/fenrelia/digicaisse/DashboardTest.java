/*
 * Drives the home dashboard under Robolectric through the Run rule, which logs in and hands over
 * the Host used to wait for the UI. One test switches the optional modules on and then taps each
 * listed dashboard button in turn. For each button it checks that exactly one screen is pushed
 * onto the fragment back stack and resumed in the main container, then pops it before the next
 * button. The other test toggles training mode on and off, checking the toasts, the banner in the
 * order screen and the shared State flag.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Rule
    public Run run = new Run();

    @Test
    public void everyButtonOpensTheScreenItNames() throws Exception {
        Settings_ prefs = new Settings_(RuntimeEnvironment.getApplication());
        // The optional modules are switched on before logging in, so their buttons exist on the
        // dashboard; without this the wait below would time out on their ids.
        for (BooleanPrefField module : new BooleanPrefField[] {prefs.displayTR(), prefs.displayOnlineOrders(),
                prefs.displayDeliveryOrders(), prefs.displayAlloResto(), prefs.moduleStocks(), prefs.moduleCredit(),
                prefs.moduleShoppingList(), prefs.modulePreparationList()}) {
            module.put(true);
        }
        Application app = run.logIn();
        Host host = run.host;
        int[] buttons = {R.id.btnFastFood, R.id.btnCurrentOrders, R.id.btnOnlineOrders, R.id.btnDeliveryOrders,
                R.id.btnAlloResto, R.id.btnHistory, R.id.btnZTickets, R.id.btnPayments, R.id.btnStats, R.id.btnTr,
                R.id.btnCRM, R.id.btnStocks, R.id.btnCredit, R.id.btnUsers, R.id.btnPreparationList,
                R.id.btnShoppingList, R.id.btnMenu, R.id.btnSetup};
        for (int id : buttons) {
            // Each round must start from the dashboard with an empty back stack, which the
            // previous round's pop restores.
            assertTrue(host.waitFor(() -> app.findViewById(id) != null && app.getFragmentManager().getBackStackEntryCount() == 0, 5000));
            View button = app.findViewById(id);
            assertTrue(button.isShown());
            button.performClick();
            assertTrue(host.waitFor(() -> app.getFragmentManager().getBackStackEntryCount() == 1, 5000));
            Fragment screen = app.getFragmentManager().findFragmentById(R.id.main);
            assertTrue(screen.isResumed());
            // A tagged button names its screen, so a tag X expects a fragment class named
            // FragmentX; untagged buttons are only checked for opening some resumed screen.
            if (button.getTag() != null) {
                assertEquals("Fragment" + button.getTag(), screen.getClass().getSimpleName());
            }
            // Popping returns to the dashboard so the next button can be found and shown.
            Fragments.pop();
        }
    }

    @Test
    public void trainingModeToggles() throws Exception {
        Application app = run.logIn();
        Host host = run.host;
        // Training mode is switched on from the dashboard, then the order screen is opened to see
        // its banner.
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnTraining) != null, 5000));
        app.findViewById(R.id.btnTraining).performClick();
        assertEquals("Mode école activé.", ShadowToast.getTextOfLatestToast());
        app.findViewById(R.id.btnFastFood).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.txtTrainingMode) != null, 5000));
        assertEquals(View.VISIBLE, app.findViewById(R.id.txtTrainingMode).getVisibility());

        Fragments.pop();
        // After popping the order screen, the training button is awaited until it is clickable
        // again before the second tap switches the mode off.
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnTraining) != null && app.findViewById(R.id.btnTraining).isClickable(), 5000));
        app.findViewById(R.id.btnTraining).performClick();
        assertFalse(State.isInTrainingMode);
        assertEquals("Mode école désactivé.", ShadowToast.getTextOfLatestToast());
    }
}
