/*
 * Lets the user pick an order type from up to three buttons and reports the choice on the bus when
 * the dialog closes. init hides each button whose type is disabled and tags the others with their
 * OrderType. A click reads that tag into type and dismisses, and onDismiss posts the result.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_order_type)
public class DialogOrderType extends BaseDialogFragment {
	
	/**
	 * Stays null if the dialog is dismissed without a button click, and OrderTypePicked is then
	 * posted with null.
	 */
	private OrderType type;
	
	@ViewById protected View btnOnTheSpot;
	@ViewById protected View btnTakeaway;
	@ViewById protected View btnDelivery;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dlg;	
	}
	
	@AfterViews
	protected void init() {
        Application app = (Application) getActivity();
		// The on-the-spot button needs both the global flag and the noOnTheSpot preference being
		// off.
		if (!Data.isOnTheSpotActive || app.prefs.noOnTheSpot().get()) {
			btnOnTheSpot.setVisibility(View.GONE);
		} else {
            btnOnTheSpot.setTag(OrderType.COMMANDE_SUR_PLACE);
        }
		if (!Data.isTakeawayActive) {
			btnTakeaway.setVisibility(View.GONE);
		} else {
            btnTakeaway.setTag(OrderType.COMMANDE_A_EMPORTER);
        }
		if (!Data.isDeliveryActive) {
			btnDelivery.setVisibility(View.GONE);
		} else {
            btnDelivery.setTag(OrderType.COMMANDE_A_LIVRER);
        }
	}
	
	@Click({R.id.btnOnTheSpot, R.id.btnTakeaway, R.id.btnDelivery})
	protected void selectOrderType(View view) {
		// Only visible buttons can be clicked, and each visible button carries its OrderType tag.
		type = (OrderType)view.getTag();
		dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		Bus.post(new Events.OrderTypePicked(type));
		super.onDismiss(dialog);
	}
}
