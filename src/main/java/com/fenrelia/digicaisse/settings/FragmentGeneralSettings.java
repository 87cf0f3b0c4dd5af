/*
 * Edits the cash register's general preferences. init copies stored values into text fields,
 * checkboxes and five spinners. onStop parses and writes them back, then pushes the new values
 * into running state: Application.DEVICE_NAME, Application.WEIGHT_IN_KILOS, Price.init and the
 * lock timer. Several spinners index parallel resource arrays, so a spinner position picks the
 * stored value from its matching array. init must run before onStop, because the activity
 * reference is set only there.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.ClearableEditText2;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.IntArrayRes;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_general_settings)
public class FragmentGeneralSettings extends Fragment {

	/**
	 * Hosting activity cast to Application, assigned in init and used in onStop to restart the
	 * lock timer.
	 */
	private Application app;
		
	/**
	 * Parallel to the currencies labels and to decimals; one spinner position selects an entry
	 * from both arrays.
	 */
	@StringArrayRes(R.array.symbols)
	protected String[] symbols;
	
	@StringArrayRes(R.array.decimals)
	protected String[] decimals;
	
	/**
	 * Minutes or other stored units per position of the lockTimeDesc labels; both init and onStop
	 * translate through this array.
	 */
	@IntArrayRes(R.array.lockTimeValues)
	protected int[] lockTimeValues;
	
	/**
	 * Stored string for each position of the sortDescription labels.
	 */
	@StringArrayRes(R.array.sortType)
	protected String[] sortTypeValues;
	
	@ViewById
	protected ClearableEditText2 editDefaultTax, editDeviceName, editSkipthelinePercent;
	
	@ViewById
	protected CheckBox cbDisplayItemsImages, cbHideInitials,
					   cbAddColor, cbDisplayModeB, cbBtnAttenteEnAvance, cbDisplayCashKeypad, cbDisplaySearch, cbInvertBackspace,
					   cbFastAddMode, cbMenusBefore, cbCashDrawerOnOxhoo, cbAlternateShoppingCart, cbHideSeparerPromotion,
					   cbHideEnAttenteEncaisser, cbLookupClientByNameInDelivery, cbScreenRatio3by2, cbScreenRatio4by3,
					   cbFastOrder, cbNoOnTheSpot, cbSyncClients, cbDisplayBonDeCommande, cbUsePlayServicesGMap,
					   cbDisplayCategoriesImages, cbMultiplePayinEnabled, cbFastCashIn, cbWeightInKilos, cbMiniPC,
					   cbSingleOrderType;
	
	/**
	 * Container for the category-rows spinner, visible only while bakery mode is checked.
	 */
	@ViewById
	protected View flNumRowsCategories;
	
	@ViewById
	protected Spinner spinCurrency, spinSort, spinLockTime, spinNumRowsCategories, spinDefaultOrderType;	
	
	@Pref
	public Settings_ prefs;
	
	@AfterViews
	protected void init() {
		// Requires the hosting activity to be an Application; any other activity throws
		// ClassCastException here.
		app = (Application)getActivity();
		
		String skipthelinePercent = Integer.toString(prefs.skipthelinePercent().get());
		editSkipthelinePercent.setText(skipthelinePercent);	
		
		// The stored name carries the app id as a prefix, so with app id "A1" the stored
		// "A1_front" is shown as "front". A name without the prefix is shown unchanged.
		String deviceName = prefs.deviceName().get().replaceFirst(prefs.appId().get() + "_", "");
		editDeviceName.setText(deviceName);	
		
		ArrayAdapter<CharSequence> adapterCurrencies = ArrayAdapter.createFromResource(app, R.array.currencies, android.R.layout.simple_spinner_item);
		adapterCurrencies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinCurrency.setAdapter(adapterCurrencies);
		String symbol = prefs.currency().get();
		// The first matching symbol wins; if none matches, the spinner stays at position 0.
		for (int i = 0; i < symbols.length; i++) {
			if (symbol.equals(symbols[i])) {
				spinCurrency.setSelection(i);
				break;
			}
		}
		
		cbFastCashIn.setChecked(prefs.fastCashIn().get());
		cbMultiplePayinEnabled.setChecked(prefs.multiplePayinEnabled().get());
		cbDisplayCategoriesImages.setChecked(prefs.displayCategoriesImages().get());
		cbDisplayItemsImages.setChecked(prefs.displayItemsImages().get());
		cbHideInitials.setChecked(prefs.hideInitials().get());
		cbAddColor.setChecked(prefs.addColor().get());
		cbDisplayModeB.setChecked(prefs.bakeryMode().get());
		cbBtnAttenteEnAvance.setChecked(prefs.btnAttenteEnAvance().get());
		cbDisplayCashKeypad.setChecked(prefs.displayCashKeypad().get());
		cbInvertBackspace.setChecked(prefs.invertBackspace().get());
		cbDisplaySearch.setChecked(prefs.displaySearch().get());
		cbSingleOrderType.setChecked(prefs.singleOrderType().get());
		cbFastAddMode.setChecked(prefs.fastAddMode().get());
		cbMenusBefore.setChecked(prefs.menusBefore().get());
		cbCashDrawerOnOxhoo.setChecked(prefs.cashDrawerOnOxhoo().get());
		cbMiniPC.setChecked(prefs.miniPC().get());
		cbAlternateShoppingCart.setChecked(prefs.alternateShoppingCart().get());
		cbLookupClientByNameInDelivery.setChecked(prefs.lookupClientByNameInDelivery().get());
		cbScreenRatio3by2.setChecked(prefs.screenRatio3by2().get());
		cbScreenRatio4by3.setChecked(prefs.screenRatio4by3().get());
		cbUsePlayServicesGMap.setChecked(prefs.usePLayServicesGMap().get());
				
		ArrayAdapter<CharSequence> adapterSort = ArrayAdapter.createFromResource(app, R.array.sortDescription, android.R.layout.simple_spinner_item);
		adapterSort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinSort.setAdapter(adapterSort);
		// The stored string is used directly as a position, while onStop stores
		// sortTypeValues[position]. The value survives a save-and-reload only when each sortType
		// entry parses to its own index.
		int sortType = Integer.parseInt(prefs.sortType().get());
		spinSort.setSelection(sortType);
		
		ArrayAdapter<CharSequence> adapterLockTime = ArrayAdapter.createFromResource(getActivity(), R.array.lockTimeDesc, android.R.layout.simple_spinner_item);
		adapterLockTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinLockTime.setAdapter(adapterLockTime);
		int lockTime = prefs.lockTime().get();
		// A stored time that is absent from lockTimeValues leaves the spinner at position 0, which
		// onStop would then save.
		for (int i = 0; i < lockTimeValues.length; i++) {
			if (lockTime == lockTimeValues[i]) {
				spinLockTime.setSelection(i);
				break;
			}
		}
		
		// Shows the float as Java prints it, for example 5.5f as "5.5".
		editDefaultTax.setText(Float.toString(prefs.defaultTax().get()));
		
		cbHideSeparerPromotion.setChecked(prefs.hideSeparerPromotion().get());
		cbHideEnAttenteEncaisser.setChecked(prefs.hideEnAttenteEncaisser().get());
		
		// Configuration du spinner pour le nombre de lignes catégories
		ArrayAdapter<CharSequence> adapterNumRowCategories = ArrayAdapter.createFromResource(app, R.array.numRowCategories, android.R.layout.simple_spinner_item);
		adapterNumRowCategories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinNumRowsCategories.setAdapter(adapterNumRowCategories);
		// The count is stored 1-based and the spinner is 0-based, so 2 rows selects position 1.
		spinNumRowsCategories.setSelection(prefs.numRowCategories().get() - 1);
		// Only turns the container on; when bakery mode is off, the layout's own initial
		// visibility applies.
		if (prefs.bakeryMode().get() == true) {
			flNumRowsCategories.setVisibility(View.VISIBLE);
		}
		
		// Change listener sur la checkbox "mode boulangerie"
		cbDisplayModeB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					flNumRowsCategories.setVisibility(View.VISIBLE);
				} else {
					flNumRowsCategories.setVisibility(View.GONE);
				}
			}
		});
		
		cbFastOrder.setChecked(prefs.fastOrder().get());	
		
		ArrayAdapter<CharSequence> adapterOrderTypes = ArrayAdapter.createFromResource(app, R.array.orderTypes, android.R.layout.simple_spinner_item);
		adapterOrderTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDefaultOrderType.setAdapter(adapterOrderTypes);
		// Order types are stored 1-based, so a stored 1 selects the first spinner entry.
		spinDefaultOrderType.setSelection(prefs.defaultOrderType().get() - 1);	

		cbNoOnTheSpot.setChecked(prefs.noOnTheSpot().get());
		cbSyncClients.setChecked(prefs.syncClients().get());
		cbWeightInKilos.setChecked(prefs.weightInKilos().get());
		
		cbDisplayBonDeCommande.setChecked(prefs.displayBonDeCommande().get());
	}
	
	@Override
	public void onStop() {	
		
		// Empty or non-numeric text keeps the stored percent.
		try {
			prefs.skipthelinePercent().put(Integer.parseInt(editSkipthelinePercent.getText()));
		} catch (NumberFormatException e) {
			// keep the stored value
		}
		
		// Blank input falls back to "procaisse". Otherwise only the text after the last underscore
		// is kept, so "A1_front" becomes "front" and "front" stays "front".
		String deviceName = editDeviceName.getText();
		if (deviceName.isEmpty()) {
			deviceName = "procaisse";
		} else {
			String[] chunks = deviceName.split("_");
			deviceName = chunks[chunks.length - 1];
		}
		
		// Stored with the app-id prefix that init strips. The static field takes the bare name for
		// use elsewhere at run time.
		prefs.deviceName().put(prefs.appId().get() + "_" + deviceName);
		Application.DEVICE_NAME = deviceName;

		// One position indexes both parallel arrays, so position 2 saves symbols[2] and
		// decimals[2] together.
		int selectedCurrency = spinCurrency.getSelectedItemPosition();
		String symbol = symbols[selectedCurrency];
		String decimal = decimals[selectedCurrency];
		prefs.currency().put(symbol);
		prefs.decimal().put(decimal);
		
		prefs.fastCashIn().put(cbFastCashIn.isChecked());
		prefs.multiplePayinEnabled().put(cbMultiplePayinEnabled.isChecked());
		prefs.displayCategoriesImages().put(cbDisplayCategoriesImages.isChecked());
		prefs.displayItemsImages().put(cbDisplayItemsImages.isChecked());
		prefs.hideInitials().put(cbHideInitials.isChecked());
		prefs.addColor().put(cbAddColor.isChecked());
		prefs.bakeryMode().put(cbDisplayModeB.isChecked());
		prefs.btnAttenteEnAvance().put(cbBtnAttenteEnAvance.isChecked());
		prefs.displayCashKeypad().put(cbDisplayCashKeypad.isChecked());
		prefs.invertBackspace().put(cbInvertBackspace.isChecked());
		prefs.displaySearch().put(cbDisplaySearch.isChecked());
		prefs.singleOrderType().put(cbSingleOrderType.isChecked());
		prefs.fastAddMode().put(cbFastAddMode.isChecked());
		prefs.menusBefore().put(cbMenusBefore.isChecked());
		prefs.cashDrawerOnOxhoo().put(cbCashDrawerOnOxhoo.isChecked());
		prefs.miniPC().put(cbMiniPC.isChecked());
		prefs.alternateShoppingCart().put(cbAlternateShoppingCart.isChecked());
		prefs.lookupClientByNameInDelivery().put(cbLookupClientByNameInDelivery.isChecked());
		prefs.screenRatio3by2().put(cbScreenRatio3by2.isChecked());
		prefs.screenRatio4by3().put(cbScreenRatio4by3.isChecked());
		prefs.usePLayServicesGMap().put(cbUsePlayServicesGMap.isChecked());
		
		
		String sortType = sortTypeValues[spinSort.getSelectedItemPosition()];
		prefs.sortType().put(sortType);
		
		// Translates the chosen label back to its value and restarts the timer at once, which
		// needs app from init.
		int lockScreenTimeout = lockTimeValues[spinLockTime.getSelectedItemPosition()];
		prefs.lockTime().put(lockScreenTimeout);	
		app.resetLockTimer();
		
		// A comma decimal and a percent sign are accepted: "5,5%" gives 5.5. Empty or other
		// non-numeric text keeps the stored tax.
		float defaultTax = prefs.defaultTax().get();
		try {
			defaultTax = Float.parseFloat(editDefaultTax.getText().replace(',', '.').replace("%", ""));
		} catch (NumberFormatException e) {
			// keep the stored value
		}
		// Written even when parsing failed; in that case the old value is stored again.
		prefs.defaultTax().put(defaultTax);
		// Runs only after both the currency and the tax are settled, so prices pick up all three
		// new values together.
		Price.init(symbol, decimal, defaultTax);	
		
		prefs.hideSeparerPromotion().put(cbHideSeparerPromotion.isChecked());
		prefs.hideEnAttenteEncaisser().put(cbHideEnAttenteEncaisser.isChecked());
		// Converted back to 1-based, so position 0 is stored as 1 row.
		prefs.numRowCategories().put(spinNumRowsCategories.getSelectedItemPosition() + 1);
		prefs.fastOrder().put(cbFastOrder.isChecked());
		prefs.defaultOrderType().put(spinDefaultOrderType.getSelectedItemPosition() + 1);

		prefs.noOnTheSpot().put(cbNoOnTheSpot.isChecked());
		prefs.syncClients().put(cbSyncClients.isChecked());	
		prefs.weightInKilos().put(cbWeightInKilos.isChecked());

		prefs.displayBonDeCommande().put(cbDisplayBonDeCommande.isChecked());
		
		// Mirrors the saved checkbox into a static flag, so code elsewhere sees the new weight
		// unit without rereading preferences.
		Application.WEIGHT_IN_KILOS = cbWeightInKilos.isChecked() ? true : false;
		
		// The superclass is called only after every preference and every piece of running state
		// has been updated.
		super.onStop();
	}	

}
