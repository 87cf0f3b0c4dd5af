/*
 * Shows one order's lines, total and cancel reason in an untitled dialog, and offers two actions:
 * printing an expense note and cancelling the order. The order comes in as a fragment argument,
 * and init fills the views once they are injected. The NetworkHelper is created in
 * onActivityCreated, resumed in onResume and paused in onPause. Cancelling chains two local web
 * service calls, a status change and then an order update. Only after both succeed does it post a
 * StatusChanged event and dismiss.
 */
package com.fenrelia.digicaisse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelia.digicaisse.adapters.AdapterOrderContent;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.network.NetworkHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.dialog_show_order_content)
public class DialogShowOrderContent extends BaseDialogFragment {

	@ViewById protected TextView	txtOrderId, txtTotal, txtCancelReason;
	@ViewById protected View		txtCancel;

	@ViewById protected ListView	listItems;
	@Bean protected AdapterOrderContent	adapterOrderContent;

	@FragmentArg protected Order order;

	private Application app;
	private NetworkHelper networkHelper;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is cast to Application, so this dialog can only be shown from that
		// activity type; any other host throws ClassCastException.
		app = (Application) getActivity();
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, so the title bar is removed
        // here on the freshly built dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
	}

	@AfterViews protected void init() {
		txtOrderId.setText("Commande " + order.idLocal);
        adapterOrderContent.setContent(order);
        listItems.setAdapter(adapterOrderContent);
        txtTotal.setText(Price.formatWithSymbol2(order.totalPrice));
        // The reason text is set only for cancelled orders; an empty reason shows "Non spécifiée"
        // instead of a blank line.
        if (order.status == OrderStatus.COMMANDE_ANNULEE) {
        	if (!order.cancelReason.isEmpty())
        		txtCancelReason.setText(order.cancelReason);
        	else
        		txtCancelReason.setText("Non spécifiée");
        }
        // Users without cancel rights never see the cancel action.
        if (!State.currentUserCanCancelOrder)
        	txtCancel.setVisibility(View.GONE);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

		// onResume runs after onActivityCreated, so the helper already exists when resume() is
		// called.
		this.networkHelper = new NetworkHelper(app);
	}

	@Override public void onResume() {
		super.onResume();
		networkHelper.resume();
	}

	@Override public void onPause() {
		// The helper is paused before the superclass so no network work is left running once the
		// fragment is paused.
		networkHelper.pause();

		super.onPause();
	}

	/**
	 * Reuses the expense-account layout but hides the amount, VAT and message rows, so only the
	 * customer and ticket counts are asked for; the currency label comes from preferences.
	 */
	@Click(R.id.txtExpenseAccount) protected void askForNumCustomers() {
		@SuppressLint("InflateParams") final
		View dialogContent = app.getLayoutInflater().inflate(R.layout.dialog_expense_account, null, false);
		((TextView) dialogContent.findViewById(R.id.txtCurrency)).setText(app.prefs.currency().get());
		dialogContent.findViewById(R.id.llAmount).setVisibility(View.GONE);
		dialogContent.findViewById(R.id.llVAT).setVisibility(View.GONE);
		dialogContent.findViewById(R.id.llMessage).setVisibility(View.GONE);
		new AlertDialog.Builder(app)
			.setTitle("Note de frais")
			.setView(dialogContent)
			.setPositiveButton("Imprimer", (dialog, whichButton) -> {
				EditText editNumCustomers = (EditText) dialogContent.findViewById(R.id.editNumCustomers);
				EditText editNumTickets = (EditText) dialogContent.findViewById(R.id.editNumTickets);
				// The customer count is required; when it is empty, the toast is shown and nothing
				// is printed.
				if (editNumCustomers.length() == 0) {
					Popup.toast("Veuillez remplir le nombre de personnes.");
				}
				else {
					int numCustomers;
					int numTickets;
					try {
						numCustomers = Integer.parseInt(editNumCustomers.getText().toString().trim());
						String strNumTickets = editNumTickets.getText().toString().trim();
						// A blank ticket count defaults to 1, e.g. customers "4" and tickets ""
						// prints with 4 and 1.
						if (strNumTickets.isEmpty())
							numTickets = 1;
						else
							numTickets = Integer.parseInt(editNumTickets.getText().toString().trim());
					} catch (NumberFormatException e) {
						// Non-numeric or out-of-range text in either field makes parseInt throw,
						// gives the same message and skips printing.
						Popup.toast("Veuillez remplir le nombre de personnes.");
						return;
					}
					PrinterHelper.printExpenseAccount(order, numCustomers, numTickets);
				}
			})
			.setNegativeButton("Annuler", null).show();
	}

	@Click(R.id.txtCancel) protected void cancel() {
	        final EditText input = new EditText(app);
	        // A multi-line text field three lines tall, with suggestions turned off, for the
	        // free-text reason.
	        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	        input.setLines(3);
		new AlertDialog.Builder(app)
			.setTitle("Raison de l'annulation")
			.setView(input)
			.setPositiveButton("Valider", (dialog, which) -> {
					// The trimmed reason is held in a final local so the nested callbacks below
					// can read it.
					final String cancelReason = input.getText().toString().trim();
					try {
						JSONObject newStatusData = new JSONObject();
						// The status payload carries the app id, the server-side order id and the
						// cancelled status code.
						newStatusData.put("idApp", app.prefs.appId().get());
						newStatusData.put("idOrder", order.id);
						newStatusData.put("status", OrderStatus.COMMANDE_ANNULEE.code);
						WebserviceLocal.changeStatus(app, newStatusData, new NetworkHelper.Callback() {
							@Override public boolean onSuccess(JSONObject data) {
								// The reason is stored on the order only after the status change
								// succeeds, then the whole order is sent with updateOrder so the
								// reason is saved too.
								order.cancelReason = cancelReason;
								WebserviceLocal.updateOrder(app, order.toJSON(), new NetworkHelper.Callback() {
									@Override public boolean onSuccess(JSONObject data) {
										// Listeners learn of the cancellation, and the dialog
										// closes, only once the second call has also succeeded.
										Bus.post(new MrepEvents.StatusChanged(order, OrderStatus.COMMANDE_ANNULEE));
										dismiss();
										return true;
									}
								});
								return true;
							}
						});
					} catch (JSONException e) { }
			})
			.setNegativeButton("Annuler", (dialog, which) -> {
							dialog.cancel();
		}).show();
	}
}
