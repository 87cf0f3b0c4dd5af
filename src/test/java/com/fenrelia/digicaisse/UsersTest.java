/*
 * Drives the users screen of a logged-in register through Robolectric: a manager saves new
 * employees with a type, one right and a six-character code, then a user switch signs one of them
 * in by code. openUsers, saveNewUser and signIn must run in that order, since each clicks views
 * that only the previous step puts on screen; host.step and host.waitFor give the app's queued
 * work time to run between clicks. The tests then check rights, refused codes, and a fresh launch
 * after the only manager is demoted.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Employee;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    @Rule
    public Run run = new Run();

    /** Types the code on the code keypad (FragmentKeypad2) inside this view. */
    private static void type(View screen, String code) {
        // Each key is found by its tag, so the code may hold only characters for which the keypad
        // has a button tagged with that same string.
        ViewGroup keypad = (ViewGroup) screen.findViewById(R.id.keypad2);
        for (char key : code.toCharArray()) {
            keypad.findViewWithTag(String.valueOf(key)).performClick();
        }
    }

    /**
     * Logs in and opens the users screen. It waits for exactly one row, the only employee present
     * after login, which is why the tests below expect 3 rows after two saves and a count of 1
     * after refused saves.
     */
    private Application openUsers() throws Exception {
        Application app = run.logIn();
        Host host = run.host;
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnUsers) != null, 5000));
        app.findViewById(R.id.btnUsers).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.listUsers) != null
                && ((ListView) app.findViewById(R.id.listUsers)).getCount() == 1, 5000));
        return app;
    }

    /** Fills the new-user form and saves it. */
    private static void saveNewUser(Host host, Application app, String name, int type, int right, String code) throws Exception {
        // A new form each call, so a refused save can be followed by another saveNewUser call.
        app.findViewById(R.id.btnNewUser).performClick();
        ((TextView) app.findViewById(R.id.editName)).setText(name);
        ((Spinner) app.findViewById(R.id.spinUserType)).setSelection(type);
        ((CheckBox) app.findViewById(right)).setChecked(true);
        // The code keypad is looked up inside the form's keypad fragment, not the whole activity.
        type(app.findViewById(R.id.fragmentKeypad2), code);
        // Lets the work queued by the key clicks run before Save reads the form.
        host.step();
        app.findViewById(R.id.btnSave).performClick();
    }

    /**
     * Switches user, confirms the alert, then types the code on the Authenticate dialog and
     * validates it. The dialog is returned so a caller can type and validate again after a
     * refusal.
     */
    private static DialogFragment signIn(Host host, Application app, String code) throws Exception {
        app.findViewById(R.id.btnSwitch).performClick();
        host.step();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> app.getFragmentManager().findFragmentByTag("Authenticate") != null, 5000));
        DialogFragment authenticate = (DialogFragment) app.getFragmentManager().findFragmentByTag("Authenticate");
        // The step lets the dialog build its content before its keypad is looked up.
        host.step();
        type(authenticate.getDialog().findViewById(R.id.fragmentKeypad2), code);
        authenticate.getDialog().findViewById(R.id.btnValidate).performClick();
        host.step();
        return authenticate;
    }

    @Test
    public void managerAddsTwoEmployeesAndACashierSignsInWithHerRights() throws Exception {
        Application app = openUsers();
        Host host = run.host;
        // Each employee gets one distinct right, so the checks below can tell which box ended up
        // on which row.
        saveNewUser(host, app, "Alice", Employee.CASHIER, R.id.cbCanOpenCashDrawer, "123456");
        saveNewUser(host, app, "Bob", Employee.ADMIN, R.id.cbCanUnlockAccess, "654321");
        assertEquals(3, ((ListView) app.findViewById(R.id.listUsers)).getCount());
        Employee alice = DBHelper.getHelper(app).getDao(Employee.class).queryForEq(Employee.CODE_FIELD, "123456").get(0);
        assertEquals("Alice", alice.name);
        assertEquals(Employee.CASHIER, alice.type);
        assertTrue(alice.canOpenCashDrawer);
        assertFalse(alice.canUnlockAccess);
        assertTrue(DBHelper.getHelper(app).getDao(Employee.class).queryForEq(Employee.CODE_FIELD, "654321").get(0).canUnlockAccess);

        // Leaves the users screen for the one that shows the switch button.
        Fragments.pop();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnSwitch) != null, 5000));
        signIn(host, app, "123456");
        assertEquals("Alice", State.currentUserName);
        assertEquals("Alice", ((TextView) app.findViewById(R.id.txtUserName)).getText().toString());
        app.findViewById(R.id.btnFastFood).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnLockUnlock) != null, 5000));
        // The drawer button shows because this cashier has canOpenCashDrawer.
        assertEquals(View.VISIBLE, app.findViewById(R.id.btnOpenCashDrawer).getVisibility());
        // Without canUnlockAccess the till stays locked and the click only brings up the refusal
        // alert checked below.
        app.findViewById(R.id.btnLockUnlock).performClick();
        host.step();
        assertTrue(app.prefs.isLocked().get());
        assertEquals("Vous n'avez pas les droits nécessaire pour ouvrir la caisse.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theProgramStartsAgainWhenNoEmployeeIsAManager() throws Exception {
        Application app = run.logIn();
        // Demotes the employee holding this code, the one the login used, so no employee is of
        // manager type.
        Employee manager = DBHelper.getHelper(app).getDao(Employee.class).queryForEq(Employee.CODE_FIELD, "000000").get(0);
        manager.type = Employee.CASHIER;
        DBHelper.getHelper(app).getDao(Employee.class).update(manager);
        // A fresh launch from the splash screen, replacing the host the rule logged in with.
        run.host = new Host(SplashScreen_.class);
        assertTrue(run.host.waitFor(() -> run.host.activity instanceof Application
                && ((Application) run.host.activity).getFragmentManager().findFragmentByTag("Dashboard") != null, 10000));
    }

    @Test
    public void wrongCodesAreRefused() throws Exception {
        Application app = openUsers();
        Host host = run.host;
        // Five characters: refused before any save.
        saveNewUser(host, app, "Alice", Employee.CASHIER, R.id.cbCanOpenCashDrawer, "12345");
        assertEquals("Veuillez entrer un code à 6 caractères.", ShadowToast.getTextOfLatestToast());
        // Six characters but the login's own code: refused as a duplicate, so the count stays 1.
        saveNewUser(host, app, "Alice", Employee.CASHIER, R.id.cbCanOpenCashDrawer, "000000");
        assertEquals("Ce code est déjà pris.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DBHelper.getHelper(app).getDao(Employee.class).countOf());

        Fragments.pop();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnSwitch) != null, 5000));
        // The same length check applies at sign-in.
        DialogFragment authenticate = signIn(host, app, "12345");
        assertEquals("Veuillez entrer un code à 6 caractères.", ShadowToast.getTextOfLatestToast());
        // One more key on the same dialog, validated again, now fails as a wrong code instead of a
        // length error, and the current user is unchanged.
        type(authenticate.getDialog().findViewById(R.id.fragmentKeypad2), "9");
        authenticate.getDialog().findViewById(R.id.btnValidate).performClick();
        assertEquals("Code incorrect.", ShadowToast.getTextOfLatestToast());
        assertEquals("Manager", State.currentUserName);
    }
}
