/*
 * Edits a stored meal voucher's type, validity year and amount, writes it back through ORMLite,
 * and shifts the total of the batch for the given date by the change in amount. The voucher and
 * the date come in as fragment arguments. On success it hides the keyboard, posts Refresh and
 * dismisses. On an SQLException it logs to Crashlytics and Crittercism and the dialog stays open.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.TicketResto;
import com.fenrelia.digicaisse.database.TicketRestoBatch;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.joda.time.DateTime;

@EFragment(R.layout.dialog_update_tr)
public class DialogUpdateTr extends BaseDialogFragment {

	@OrmLiteDao(helper = DBHelper.class) protected Dao<TicketResto, Integer> trDAO;
	@OrmLiteDao(helper = DBHelper.class) protected Dao<TicketRestoBatch, Integer> batchDAO;

	@ViewById protected Spinner		spinTrType;
	@ViewById protected EditText	editAmount, editYear;
	@StringArrayRes protected String[] 	trTypes;
	@FragmentArg protected TicketResto 	tr;
	@FragmentArg protected DateTime		date;

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle("Modification ticket resto");
		return dialog;
	}

	@AfterViews protected void init() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, trTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinTrType.setAdapter(adapter);
		// Voucher types start at 1 while spinner positions start at 0, so type 2 selects position
		// 1; update applies the reverse shift.
		spinTrType.setSelection(tr.type - 1);
		editYear.setText(String.valueOf(tr.validityYear));
		editAmount.setText(Price.format(tr.amount));
	}

	@Click(R.id.btnValidate) protected void update() {
		String year = editYear.getText().toString();
		// Only the length is checked: anything other than four characters shows a toast and
		// nothing is saved.
		if (year.length() != 4)
			Popup.toast("Merci de rentrer une année à 4 chiffres");
		else {
			tr.validityYear = Integer.parseInt(year);
			tr.type = spinTrType.getSelectedItemPosition() + 1;

			// The old amount is kept so the batch can be adjusted by the difference instead of
			// being recomputed.
			long prevAmount = tr.amount;
			// A comma decimal separator is turned into a dot before parsing, e.g. "8,50" becomes
			// "8.50".
			String amountText = editAmount.getText().toString().replace(',', '.');
			tr.amount = Price.get(amountText);
			try {
				trDAO.update(tr);

				// Batches are matched on their date in whole seconds, so the milliseconds are
				// divided by 1000 and truncated to int.
				int dateInSeconds = (int) (date.getMillis() / 1000);
				TicketRestoBatch batch = batchDAO.queryBuilder().where().eq("date", dateInSeconds).queryForFirst();
				if (batch != null) {
					// If the amount goes from 800 to 900, the batch total rises by 100; when no
					// batch matches the date, only the voucher is updated.
					batch.amount += (tr.amount - prevAmount);
					batchDAO.update(batch);
				}
				Utils.hideKeyboard(getActivity());
				Bus.post(new Events.Refresh());
				dismiss();
			} catch (SQLException e) {
				Crashlytics.logException(e);
				Crittercism.logHandledException(e);
				e.printStackTrace();
			}

		}
	}
}
