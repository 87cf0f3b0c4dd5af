/*
 * Dialog fragment for recording one scanned restaurant voucher code on a given day. When the
 * editor action fires, it checks that the code has 24 characters and is not stored yet, parses it
 * into a TicketResto row and saves it. It then adds the voucher's amount and one unit to the batch
 * stored under the same date. On success it hides the keyboard, posts a Refresh event and closes;
 * database errors are reported and shown as a toast.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.TicketResto;
import com.fenrelia.digicaisse.database.TicketRestoBatch;

import java.sql.SQLException;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

@EFragment(R.layout.dialog_add_tr)
public class DialogAddTr extends BaseDialogFragment {
    @OrmLiteDao(helper = DBHelper.class) protected Dao<TicketResto, Integer> trDAO;
    @OrmLiteDao(helper = DBHelper.class) protected Dao<TicketRestoBatch, Integer> batchDAO;

    @ViewById protected EditText editTr;
    /**
     * Must be supplied as a fragment argument; parseTr uses it to find the batch and fails on
     * null.
     */
    @FragmentArg protected DateTime date;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Ajout ticket resto");
        return dialog;
    }

    @EditorAction(R.id.editTr)
    protected void parseTr(TextView tv, int actionId, KeyEvent key) {
        String num = editTr.getText().toString();

        // Any code whose length is not exactly 24 is rejected before the database is queried.
        if (num.length() != 24) {
            Popup.toast("Ticket Restaurant non reconnu");

        } else {
            try {
                QueryBuilder<TicketResto, Integer> queryBuilder = trDAO.queryBuilder();
                Where<TicketResto, Integer> where = queryBuilder.where().eq("num", num);
                // A nonzero count on the "num" column means this code was already scanned, so
                // nothing is written.
                if (where.countOf() != 0) {
                    Popup.toast("Ce Ticket Restaurant a déjà été scanné");

                } else {
                    TicketResto tr = TicketResto.parse(num);
                    trDAO.create(tr);

                    // Batches are keyed by date in whole seconds, so this must equal the stored
                    // batch date exactly or no batch is found.
                    int _date = (int) (date.getMillis() / 1000);
                    TicketRestoBatch batch = batchDAO.queryBuilder().where().eq("date", _date).queryForFirst();
                    // Without a matching batch the voucher stays saved and only the batch totals
                    // are skipped.
                    if (batch != null) {
                        batch.quantity++;
                        batch.amount += tr.amount;
                        batchDAO.update(batch);
                    }

                    Utils.hideKeyboard(getActivity());
                    Bus.post(new Events.Refresh());

                    dismiss();
                }

            } catch (SQLException e) {
                // The same exception is sent to both crash-reporting libraries, then shown to the
                // user; the dialog stays open for another try.
                Crashlytics.logException(e);
                Crittercism.logHandledException(e);

                Popup.toast("Erreur lors de l'accès à la base de données");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the keyboard each time the dialog resumes, so it does not cover the dialog when it
        // appears.
        Utils.hideKeyboard(getActivity());
    }
}
