/*
 * Dialog for selling an item by weight. init parses the JSON argument and shows the item's name,
 * price per kilo and unit. Each edit of the weight field refreshes the computed price. On confirm,
 * addPerKiloItem builds an ItemCustom with that price and the weight as detail, posts
 * MrepEvents.AddItem on Bus, hides the keyboard and dismisses.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrelia.digicaisse.basket.ItemCustom;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment(R.layout.dialog_item_per_kilo)
public class DialogItemPerKilo extends BaseDialogFragment {

	@ViewById
	protected TextView txtItemName;
	@ViewById
	protected EditText editGrams;
	@ViewById
	protected TextView txtPricePerKilo;
	@ViewById
	protected TextView txtPrice;
	@ViewById
	protected TextView txtUnit;
	/**
	 * Price per kilo in the long units of Price.get, read from the item's "price" field.
	 */
	private long pricePerKilo;
	@FragmentArg
	protected String strItemPerKilo;
	private JSONObject itemPerKilo;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@AfterViews
	protected void init() {
		itemPerKilo = JsonParser.parse(this.strItemPerKilo);
		String name = itemPerKilo.optString("name");
		// Shows the name without its last three characters, so the name must have at least three
		// characters.
		String realName = name.substring(0, name.length() - 3);
		txtItemName.setText(realName);
		this.pricePerKilo = Price.get(this.itemPerKilo, "price");
		txtPricePerKilo.setText(Price.formatWithSymbol2(this.pricePerKilo));
		txtUnit.setText(Application.WEIGHT_IN_KILOS ? "kg" : "g");
	}

	@Click
	@EditorAction(R.id.editGrams)
	protected void addPerKiloItem() {
		if (Utils.checkIsFilled(editGrams, "Poids")) {
			double grams = 0;
			try {
				// A comma is accepted as the decimal separator, so "1,5" parses as 1.5; unparsable
				// text leaves 0, which triggers the toast below.
				grams = Double.parseDouble(editGrams.getText().toString().replace(",", "."));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (grams == 0) {
				Popup.toast("Veuillez indiquer un poids supérieur à 0");
			} else {
				// For example, with a pricePerKilo of 1200 in kilo mode, a weight of 1.5 gives
				// 1800.0; in gram mode, 500 gives 1200*500/1000/1000 = 0.6.
				double priceDouble = this.pricePerKilo * grams / 1000;
				if(!Application.WEIGHT_IN_KILOS){
					priceDouble = priceDouble/1000;
				}
				String name = itemPerKilo.optString("name");
				String realName = name.substring(0, name.length() - 3);
				// The double price is formatted and then parsed back into Price's long units; the
				// tax comes from the item's "tax" field.
				ItemCustom item = new ItemCustom(realName, Price.get(Price.format(priceDouble)), itemPerKilo.optDouble("tax"));
				// Kilo mode keeps the decimal weight, as in "1.5kg", while gram mode truncates it,
				// so 500.7 becomes "500g".
				item.detail = Application.WEIGHT_IN_KILOS ? grams + "kg" : (int) grams + "g";
				Bus.post(new MrepEvents.AddItem(item));
				Utils.hideKeyboard(getActivity());
				dismiss();
			}
		}
	}

	@AfterTextChange(R.id.editGrams)
	protected void updatePrice() {
		String quantity = editGrams.getText().toString();
		// An empty field shows Price.ZERO instead of computing a price.
		if (!quantity.isEmpty()) {
			double grams = 0;
			try {
				grams = Double.parseDouble(editGrams.getText().toString().replace(",", "."));
			} catch (Exception e) {
				e.printStackTrace();
				// Invalid input shows a toast and leaves the last displayed price unchanged.
				Popup.toast("Veuillez indiquer un poids correct");
				return;
			}
			double priceDouble = this.pricePerKilo * grams / 1000;
			if(!Application.WEIGHT_IN_KILOS){
				priceDouble = priceDouble/1000;
			}
			txtPrice.setText(Price.formatWithSymbol2(priceDouble));
		} else {
			txtPrice.setText(Price.ZERO);
		}
	}
}
