/*
 * Shows the selected client's name and email with delete and edit buttons, and hides those buttons
 * while the client or one of its phones is being edited. The client comes from sticky
 * ClientSelected events. Edit posts UpdateClientInfo and keeps the buttons hidden until
 * ClientInfoUpdated arrives; the phone create and update events pair up the same way. Delete asks
 * for confirmation, removes the row in the background, drops that same object from
 * FragmentCRM.allClients and posts ClientDeleted.
 */
package com.fenrelia.digicaisse.delivery;

import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.FragmentCRM;
import com.fenrelia.digicaisse.HardwareAcceleratedFragment;
import com.fenrelia.digicaisse.Popup;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;

import java.sql.SQLException;
import java.util.Iterator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_client_header)
public class FragmentClientHeader extends HardwareAcceleratedFragment {

	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<Client, Integer> clientDAO;

	@FragmentArg
	protected boolean hideButtons;

	@ViewById
	protected TextView txtName;
	@ViewById
	protected TextView txtEmail;
	@ViewById
	protected View btnDeleteClient;
	@ViewById
	protected View btnEditClient;

	private Client client;

	@AfterViews
	protected void init() {
		if (client != null) {
			fillClientData();
		}

		if (hideButtons) {
			hideButtons();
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

	@Click(R.id.btnDeleteClient)
	protected void confirmDeleteClient() {
		// The delete runs only through the callback that the dialog's confirm choice invokes.
		Popup.dialog("Suppression d'un client", //
		        "Êtes-vous sur de vouloir supprimer ce client?", //
		        "Confirmer", "Annuler", this::deleteClient);
	}

	/**
	 * Runs in the background. The shared list changes and ClientDeleted is posted only when
	 * exactly one row was deleted, so a client already gone from the database leaves both
	 * untouched.
	 */
	@Background
	protected void deleteClient() {
		try {
			int numDeleted = clientDAO.delete(client);
			if (numDeleted == 1) {
				// Client matching by reference
				for (Iterator<Client> iter = FragmentCRM.allClients.iterator(); iter.hasNext();) {
					Client c = iter.next();
					if (client == c) {
						iter.remove();
						break;
					}
				}
				Bus.post(new Events.ClientDeleted(client));
			}
		} catch (SQLException e) {
			// The failure is reported to both crash services and shown as a toast, and the list
			// and the event are skipped.
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			e.printStackTrace();
			Popup.toast("Erreur lors de la suppression du client.");
		}
	}

	@Click(R.id.btnEditClient)
	protected void editClient() {
		// The buttons stay hidden until ClientInfoUpdated comes back from the info form.
		hideButtons();
		Bus.postSticky(new Events.UpdateClientInfo(client));
	}

	public void onEvent(Events.ClientSelected event) {
		// Compare pointers, not ids
		if (event.client != client) {
			client = event.client;
			fillClientData();
		}
	}

	public void onEventMainThread(Events.ClientInfoUpdated event) {
		fillClientData();
		showButtons();
	}

	/**
	 * The buttons hide while a phone is created or edited, and reappear on PhoneCreated or
	 * PhoneUpdated.
	 */
	public void onEvent(Events.CreatePhone event) {
		hideButtons();
	}

	public void onEventMainThread(Events.PhoneCreated event) {
		showButtons();
	}

	public void onEvent(Events.UpdatePhone event) {
		hideButtons();
	}

	public void onEventMainThread(Events.PhoneUpdated event) {
		showButtons();
	}

	private void showButtons() {
		btnDeleteClient.setVisibility(View.VISIBLE);
		btnEditClient.setVisibility(View.VISIBLE);
	}

	private void hideButtons() {
		btnDeleteClient.setVisibility(View.GONE);
		btnEditClient.setVisibility(View.GONE);
	}

	private void fillClientData() {
		txtName.setText(client.getFullName());
		// A null email leaves the previous text in place, and an empty one shows a placeholder.
		if (client.email != null) {
			txtEmail.setText(client.email.isEmpty() ? "email non renseigné" : client.email);
		}
	}
}
