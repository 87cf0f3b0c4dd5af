/*
 * Dialog for choosing a percent or fixed discount and entering its value. The value is typed or
 * pushed in through Keypad.ValueChanged events, which arrive on Bus between onStart and onStop.
 * addDiscount checks the value and, if it passes, dismisses the dialog and sends a bundle holding
 * "type" and "value" to the callback with result code 0.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_discount)
public class DialogDiscount extends BaseDialogFragment {

	@FragmentArg
	protected long maxDiscount;
	@ViewById
	protected EditText editDiscountValue;
	@ViewById
	protected Keypad keypad;
	private View selectedDiscountView;
	/**
	 * Tag of the selected button; addDiscount compares it with "percent" and "fixed".
	 */
	private String currentDiscountType;
	@ViewById
	protected TextView txtSymbol;
	@FragmentArg
	protected ResultReceiver callback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@AfterViews
	protected void selectDefaultType() {
		// Percent is the default type once the views are bound.
		selectDiscountType(getView().findViewById(R.id.btnPercentDiscount));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering only while the dialog is started means keypad events reach it only while it
		// is visible.
		Bus.register(this);
	}

	@Override
	public void onStop() {
		Bus.unregister(this);
		super.onStop();
	}

	@Click({ R.id.btnPercentDiscount, R.id.btnAmountDiscount })
	protected void selectDiscountType(View discountView) {
		if (selectedDiscountView != null) {
			selectedDiscountView.setSelected(false);
			// Makes the previously selected button tappable again.
			selectedDiscountView.setClickable(true);
		}
		discountView.setSelected(true);
		// Disables the chosen button so that tapping it again does nothing.
		discountView.setClickable(false);
		selectedDiscountView = discountView;
		currentDiscountType = (String) discountView.getTag();
		txtSymbol.setText(currentDiscountType.equals("percent") ? "%"
				: Price.CURRENCY);
	}

	@Click
	protected void addDiscount() {
		String strDiscountValue = editDiscountValue.getText().toString();
		if (strDiscountValue.isEmpty()) {
			Popup.toast("Veuillez entrer une valeur.");
		} else {
			// Converts the text into the long units used by maxDiscount and the percent limit.
			long discountValue = Price.get(strDiscountValue);
			if (discountValue == 0) {
				Popup.toast("Veuillez entrer une valeur supérieure à 0.");
			} else {
				Bundle args = new Bundle();
				args.putString("type", currentDiscountType);
				args.putLong("value", discountValue);
				// Rejects percent values of 100000 or more as returned by Price.get, and fixed
				// values equal to or above maxDiscount.
				if ((currentDiscountType.equals("percent") && discountValue >= 100000)
						|| (currentDiscountType.equals("fixed") && discountValue >= maxDiscount)) {
					Popup.toast("La promotion est supérieur au price.");
				} else {
					// The dialog closes before the result is delivered to the receiver.
					dismiss();
					callback.send(0, args);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public void onEvent(Keypad.ValueChanged event) {
		// Each keypad change replaces the whole field text.
		editDiscountValue.setText(event.newValue);
	}
}
