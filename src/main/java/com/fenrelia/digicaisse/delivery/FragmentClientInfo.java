/*
 * Edit form for a client's first name, last name, email and professional flag; it is filled from a
 * sticky UpdateClientInfo event and saved on validation. Saving writes a new Client with the same
 * id to the database in the background. It then copies the values into the in-memory client and
 * posts ClientInfoUpdated so other views refresh. The professional flag and its label are hidden
 * when the credit module preference is off.
 */
package com.fenrelia.digicaisse.delivery;

import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.ClearableEditText2;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.HardwareAcceleratedFragment;
import com.fenrelia.digicaisse.Popup;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_client_info)
public class FragmentClientInfo extends HardwareAcceleratedFragment {

	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<Client, Integer> clientDAO;
	@Pref
	public Settings_ prefs;

	@ViewById
	protected TextView txtLabelInfo;
	@ViewById
	protected ClearableEditText2 editFirstName;
	@ViewById
	protected ClearableEditText2 editLastName;
	@ViewById
	protected ClearableEditText2 editEmail;
	@ViewById
	protected View txtIsPro;
	@ViewById
	protected CheckBox cbIsPro;
	@ViewById
	protected View btnValidate;

	private Client client;

	@AfterViews
	protected void init() {
		txtLabelInfo.setPaintFlags(txtLabelInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		if (!prefs.moduleCredit().get()) {
			txtIsPro.setVisibility(View.GONE);
			cbIsPro.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Bus.registerSticky(this);
	}

	@Override
	public void onStop() {
		Bus.unregister(this);
		super.onStop();
	}

	/**
	 * Runs in the background after the tap, and an empty first name stops it with a toast. A
	 * separate Client with the same id carries the new values to update(). The in-memory client is
	 * changed only when exactly one row was updated, so a failed save leaves the object shared by
	 * other views unchanged.
	 */
	@Background
	@Click(R.id.btnValidate)
	protected void validate() {
		Utils.hideKeyboard(getActivity());

		if (!verify()) {
			return;
		}

		String firstName = editFirstName.getText();
		String lastName = editLastName.getText();
		String email = editEmail.getText();
		boolean isPro = cbIsPro.isChecked();

		Client proxy;
		try {
			proxy = new Client(client.id, firstName, lastName, email, isPro);
			int numUpdated = clientDAO.update(proxy);
			if (numUpdated == 1) {
				client.update(firstName, lastName, email, isPro);
				Bus.post(new Events.ClientInfoUpdated(client));
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			e.printStackTrace();
			Popup.toast("Erreur lors de la mise à jour du client.");
		}
	}

	private boolean verify() {
		// Only the first name is required, and its message names the 'Nom' field.
		if (editFirstName.getText().length() == 0) {
			Popup.toast("Veuillez remplir le champ 'Nom'.");
			return false;
		}
		return true;
	}

	public void onEvent(Events.UpdateClientInfo event) {
		// Removing the sticky event means it is handled only once, so a later onStart does not
		// refill the form with the old values.
		Bus.removeSticky(event);
		client = event.client;

		editFirstName.setText(client.firstName);
		editLastName.setText(client.lastName);
		editEmail.setText(client.email);
		cbIsPro.setChecked(client.isPro);
	}
}
