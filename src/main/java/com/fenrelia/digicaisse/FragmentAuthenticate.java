/*
 * Signs an employee in from a six-character code typed on a child keypad. The keypad posts its
 * value on the bus, and this dialog keeps the latest value in code. On validate, the code is
 * looked up in the employee table. The first match's name and permission flags are copied into the
 * static State fields, and superadmin is cleared. AuthenticatedEvent is then posted and the dialog
 * closes.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Employee;

import java.sql.SQLException;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;

/**
 * Employee sign-in by access code. The employee's name and rights become the session's (State),
 * then AuthenticatedEvent is posted.
 */
@EFragment(R.layout.fragment_authenticate)
public class FragmentAuthenticate extends BaseDialogFragment {

    /**
     * Used only in validate, to look up an employee by the code column.
     */
    @OrmLiteDao(helper = DBHelper.class) protected Dao<Employee, Integer> employeeDAO;

    /**
     * Latest keypad value, delivered only between onStart and onStop.
     */
    private String code = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session needs a signed-in employee, so back does not close this.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Identification");
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child manager restores the keypad on recreation.
        if (getChildFragmentManager().findFragmentById(R.id.fragmentKeypad2) == null) {
            boolean miniPC = ((Application) getActivity()).prefs.miniPC().get();
            // The keypad receives its label, a length of 6 and the miniPC preference through
            // newInstance.
            getChildFragmentManager().beginTransaction().add(R.id.fragmentKeypad2, FragmentKeypad2.newInstance("CODE D'ACCÈS", 6, miniPC)).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus.register drops any earlier registration first, so a repeated onStart never delivers
        // each keypad event twice.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    public void onEvent(Keypad2.ValueChanged event) {
        // The whole value is replaced on each change, so code mirrors the keypad's current text
        // rather than accumulating keys.
        code = event.newValue;
    }

    @Click(R.id.btnValidate)
    protected void validate() {
        // Codes have 6 characters; delivery guys have none, so a shorter value never matches them.
        if (code.length() < 6) {
            Popup.toast("Veuillez entrer un code à 6 caractères.");
            return;
        }
        try {
            // SelectArg binds the typed code as a query parameter. Longer codes pass the length
            // check and are compared as typed. If several employees share a code, the first row
            // returned wins.
            Employee employee = employeeDAO.queryBuilder().where().eq(Employee.CODE_FIELD, new SelectArg(code)).queryForFirst();
            if (employee == null) {
                Popup.toast("Code incorrect.");
                return;
            }
            State.currentUserName = employee.name;
            State.currentUserIsAdmin = employee.isAdmin();
            // This flag is cleared on every sign-in, so a superadmin flag set earlier never
            // carries over to this employee.
            State.currentUserIsSuperAdmin = false;
            State.currentUserCanOpenCashDrawer = employee.canOpenCashDrawer;
            State.currentUserCanUnlockAccess = employee.canUnlockAccess;
            State.currentUserCanCancelOrder = employee.canCancelOrder;
            State.currentUserCanAddDiscount = employee.canAddDiscount;
            State.currentUserCanPrintAgain = employee.canPrintAgain;
            State.currentUserCanRemoveItems = employee.canRemoveItems;
            // All State fields are set before the post, so handlers already see the new employee's
            // rights.
            Bus.post(new AuthenticatedEvent());
            dismiss();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries no data; handlers read the signed-in employee from State.
     */
    public static class AuthenticatedEvent {
    }
}
