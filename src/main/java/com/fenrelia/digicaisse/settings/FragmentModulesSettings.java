/*
 * Mirrors module switches and a few module settings between the stored preferences and this
 * screen's check boxes and text fields. When the views are bound, init copies each preference into
 * its widget and then attaches listeners. Those listeners keep the two delivery options exclusive,
 * show or hide dependent fields, and load or drop stock data. onStop writes the widgets back to
 * the preferences and to static Application fields, so changes are saved only when the fragment
 * stops. The progress dialog built in onCreate is shared by the stocks listener and onStop.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.BackgroundTask;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;
import com.fenrelia.digicaisse.database.ItemStock;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_modules_settings)
public class FragmentModulesSettings extends Fragment {

	protected @ViewById CheckBox cbModuleTicketResto;
	protected @ViewById CheckBox cbModuleDeliveryOrders;
	protected @ViewById CheckBox cbModuleDeliveryOrdersServices;
	protected @ViewById CheckBox cbModuleOnlineOrders;
	protected @ViewById CheckBox cbModuleTablesManager;
	protected @ViewById CheckBox cbDisplayOrderForm;
	protected @ViewById CheckBox cbBarcodeScannerAttached;
	protected @ViewById CheckBox cbSyncStats;
	protected @ViewById CheckBox cbCustomOnlineOrders;
	protected @ViewById CheckBox cbPlaySoundOnNewOnlineOrder;
	protected @ViewById CheckBox cbFlashOnNewOnlineOrder;
	protected @ViewById CheckBox cbModuleStocks;
	protected @ViewById CheckBox cbModuleCredit;
	protected @ViewById CheckBox cbModuleFidelity;
	protected @ViewById CheckBox cbModuleShoppingList;
	protected @ViewById CheckBox cbModulePreparationList;
	protected @ViewById EditText editCustomOnlineOrdersURL;
	protected @ViewById EditText editStocksAmountAlert;
	protected @ViewById EditText editFidelityMinAmount;
	/**
	 * Generated preference wrapper; each accessor returns a field read with get() and written with
	 * put().
	 */
	public @Pref Settings_ prefs;
	
	/**
	 * Built in onCreate so it exists before init's listeners can show it and before onStop
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created with the fragment, so its posts run on the creating thread, which lets the
	 * background stock load close the dialog there.
	 */
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Merci de patienter pendant le chargement des données...");
	}
	
	@AfterViews
	protected void init() {
		
		// States are restored before any listener is attached, so restoring does not trigger them;
		// if both delivery preferences were stored true, both boxes start checked.
		cbModuleTicketResto.setChecked(prefs.displayTR().get());
		cbModuleDeliveryOrdersServices.setChecked(prefs.displayDeliveryOrdersServices().get());
		cbModuleDeliveryOrders.setChecked(prefs.displayDeliveryOrders().get());
		// Checking one delivery option clears the other. Clearing it fires the other listener with
		// false, which does nothing, so the two boxes never bounce. Unchecking leaves the other
		// box as it is, so both may end up off.
		cbModuleDeliveryOrdersServices.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					cbModuleDeliveryOrders.setChecked(false);
			}
		});
		cbModuleDeliveryOrders.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					cbModuleDeliveryOrdersServices.setChecked(false);
			}
		});
		
		cbModuleOnlineOrders.setChecked(prefs.displayOnlineOrders().get());
		cbPlaySoundOnNewOnlineOrder.setChecked(prefs.playSoundOnNewOnlineOrder().get());
		cbFlashOnNewOnlineOrder.setChecked(prefs.flashOnNewOnlineOrder().get());
		cbCustomOnlineOrders.setChecked(prefs.customOnlineOrders().get());
		cbModuleTablesManager.setChecked(prefs.tablesManager().get());
		cbDisplayOrderForm.setChecked(prefs.displayOrderForm().get());
		cbBarcodeScannerAttached.setChecked(prefs.barcodeScannerAttached().get());
		cbSyncStats.setChecked(prefs.syncStats().get());
		cbModuleStocks.setChecked(prefs.moduleStocks().get());
		cbModuleCredit.setChecked(prefs.moduleCredit().get());
		cbModuleFidelity.setChecked(prefs.moduleFidelity().get());
		cbModuleShoppingList.setChecked(prefs.moduleShoppingList().get());
		cbModulePreparationList.setChecked(prefs.modulePreparationList().get());
		
		// The restored checked state does not fire the listener attached below, so the sound and
		// flash boxes are shown here by hand. If the preference is off, they keep whatever
		// visibility the layout gives them.
		if (prefs.displayOnlineOrders().get()) {
			cbPlaySoundOnNewOnlineOrder.setVisibility(View.VISIBLE);
			cbFlashOnNewOnlineOrder.setVisibility(View.VISIBLE);
		}
		cbModuleOnlineOrders.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					cbPlaySoundOnNewOnlineOrder.setVisibility(View.VISIBLE);
					cbFlashOnNewOnlineOrder.setVisibility(View.VISIBLE);
				}
				else {
					cbPlaySoundOnNewOnlineOrder.setVisibility(View.GONE);
					cbFlashOnNewOnlineOrder.setVisibility(View.GONE);
				}
			}
		});
		
		editCustomOnlineOrdersURL.setText(prefs.customOnlineOrdersURL().get());
		// Same reason as above: the restored state does not run the listener, so the URL field is
		// shown here when the custom option is stored on.
		if (prefs.customOnlineOrders().get())
			editCustomOnlineOrdersURL.setVisibility(View.VISIBLE);
		cbCustomOnlineOrders.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editCustomOnlineOrdersURL.setVisibility(View.VISIBLE);
				}
				else {
					editCustomOnlineOrdersURL.setVisibility(View.GONE);
				}
			}
		});
		
		// Integer.MIN_VALUE means no stock alert threshold is set
		int amountAlert = prefs.stocksAmountAlert().get();
		if (amountAlert == Integer.MIN_VALUE)
			editStocksAmountAlert.setText("");
		else
			editStocksAmountAlert.setText(Integer.toString(amountAlert));
		if (prefs.moduleStocks().get())
			editStocksAmountAlert.setVisibility(View.VISIBLE);
		cbModuleStocks.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editStocksAmountAlert.setVisibility(View.VISIBLE);

					// The dialog stays up while the stock data loads off the main thread.
					progressDialog.show();
					BackgroundTask.execute(new Runnable() {
						@Override
						public void run() {
							ItemStock.LOAD();

							// The dismiss is posted only while the fragment is still resumed; if
							// it has stopped, the dismiss in onStop has already closed the dialog.
							if (isResumed())
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
									}
								});
						}
					});
				}
				else {
					// Turning the module off drops the loaded stock data held in the static field.
					ItemStock.DATA = null;
					editStocksAmountAlert.setVisibility(View.GONE);
				}
			}
		});
		
		// The field is filled from prefs, so a field shown and left as it is keeps the stored
		// amount.
		editFidelityMinAmount.setText(Price.format(prefs.fidelityMinAmount().get()));
		cbModuleFidelity.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					editFidelityMinAmount.setVisibility(View.VISIBLE);
				else
					editFidelityMinAmount.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void onStop() {
		
		// Nothing is saved while the screen is open; leaving it is what stores every box.
		prefs.displayTR().put(cbModuleTicketResto.isChecked());
		prefs.displayDeliveryOrdersServices().put(cbModuleDeliveryOrdersServices.isChecked());
		prefs.displayDeliveryOrders().put(cbModuleDeliveryOrders.isChecked());
		prefs.displayOnlineOrders().put(cbModuleOnlineOrders.isChecked());
		prefs.playSoundOnNewOnlineOrder().put(cbPlaySoundOnNewOnlineOrder.isChecked());
		prefs.flashOnNewOnlineOrder().put(cbFlashOnNewOnlineOrder.isChecked());
		prefs.tablesManager().put(cbModuleTablesManager.isChecked());
		prefs.displayOrderForm().put(cbDisplayOrderForm.isChecked());
		prefs.barcodeScannerAttached().put(cbBarcodeScannerAttached.isChecked());
		prefs.syncStats().put(cbSyncStats.isChecked());
		prefs.moduleStocks().put(cbModuleStocks.isChecked());
		prefs.moduleCredit().put(cbModuleCredit.isChecked());
		prefs.moduleFidelity().put(cbModuleFidelity.isChecked());
		prefs.moduleShoppingList().put(cbModuleShoppingList.isChecked());
		prefs.modulePreparationList().put(cbModulePreparationList.isChecked());
		
		// These statics are updated together with the preferences so code reading Application sees
		// the new values without rereading preferences.
		Application.MODULE_CREDIT = cbModuleCredit.isChecked();
		Application.MODULE_STOCKS = cbModuleStocks.isChecked();

		prefs.customOnlineOrders().put(cbCustomOnlineOrders.isChecked());
		// The URL is trimmed and saved even when the custom option is unchecked, so it is kept for
		// later.
		prefs.customOnlineOrdersURL().put(editCustomOnlineOrdersURL.getText().toString().trim());
		
		String amountAlert = editStocksAmountAlert.getText().toString().trim();
		// An empty field is stored as the Integer.MIN_VALUE "no threshold" value. Text that is no
		// int, such as a lone "-" or too many figures, leaves the stored threshold as it was.
		try {
			if (amountAlert.isEmpty())
				prefs.stocksAmountAlert().put(Integer.MIN_VALUE);
			else
				prefs.stocksAmountAlert().put(Integer.parseInt(amountAlert));
			// The text is parsed again for the static field. Because the first parse throws before
			// either write, a bad entry changes neither value. For the input "  15 ", trimming
			// gives "15", and 15 is stored in both.
			if (amountAlert.isEmpty())
				Application.STOCKS_AMOUNT_ALERT = Integer.MIN_VALUE;
			else
				Application.STOCKS_AMOUNT_ALERT = Integer.parseInt(amountAlert);
		} catch (NumberFormatException e) {
			// keep the stored value
		}
		
		// The amount is written only while the field is visible, which the fidelity listener ties
		// to the box; while the field is hidden, the stored amount stays as it was.
		if (editFidelityMinAmount.getVisibility() == View.VISIBLE)
			prefs.fidelityMinAmount().put(Price.get(editFidelityMinAmount.getText().toString().trim()));
		
		// Closes the dialog if a stock load started from this screen is still running.
		progressDialog.dismiss();
		
		// The superclass call comes after every value has been written.
		super.onStop();
	}
}
