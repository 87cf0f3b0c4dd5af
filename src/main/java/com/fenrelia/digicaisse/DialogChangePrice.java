/*
 * Lets the user set a new price for one basket item. While the dialog is started, it listens on
 * the bus for the price keypad's OK event, writes that price into the passed item and posts an
 * UpdateItem event with the item and its position, then closes.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.models.PriceKeypad;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment(R.layout.dialog_change_price)
public class DialogChangePrice extends BaseDialogFragment {

    @FragmentArg
    protected ItemSimple item;
    @FragmentArg
    protected int pos;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Bus.register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before the stop ensures that no keypad event reaches a stopped dialog.
        Bus.unregister(this);

        super.onStop();
    }

    public void onEvent(PriceKeypad.OK event) {

        item.price = event.price;

        Bus.post(new MrepEvents.UpdateItem(item, pos));

        dismiss();
    }
}
