/*
 * Collects payment for an order in one or several steps, hosting an item-selection fragment and a
 * payment fragment and showing one at a time. With singlePayment the whole remaining total goes
 * straight to payment; otherwise the user alternates between choosing items and paying for them.
 * Amounts received arrive as CashedIn events and are summed in saved instance state. When
 * collection ends, the totals go back through callback as a Bundle and the dialog closes.
 * Canceling with nothing collected posts Canceled; otherwise the user is asked whether to keep
 * what was taken.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;

import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;

import java.util.Iterator;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;

@EFragment(R.layout.dialog_payin)
public class DialogPayin extends BaseDialogFragment {

    public static class Canceled {}

    @FragmentArg protected Payment paymentTypeToSelect;
    @FragmentArg protected ResultReceiver callback;
    @FragmentArg protected int numBaguettesOffertes;
    @FragmentArg protected boolean singlePayment;
    @FragmentArg protected long priceOfOne;
    @FragmentArg protected Order order;

    /**
     * Running totals per payment method, kept across re-creation so that partial payments are not
     * lost.
     */
    @InstanceState protected long cash;
    @InstanceState protected long tr;
    @InstanceState protected long check;
    @InstanceState protected long avoir;
    @InstanceState protected long giveBack;
    @InstanceState protected long credit;
    @InstanceState protected long cb;
    @InstanceState protected long avoirToPrint;
    @InstanceState protected boolean deliveryAdded;

    private FragmentSelectItems fragmentSelectItems;
    private FragmentPayin fragmentPayin;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dlg;
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // deliveryAdded is saved with the instance state, so re-creating the view does not add the
        // fee twice: a 1200 total with a 300 delivery becomes 1500 only once.
        if (order.deliveryPrice > 0 && !deliveryAdded) {
            order.totalPrice += order.deliveryPrice;
            deliveryAdded = true;
        }

        fragmentSelectItems = (FragmentSelectItems) getFragmentManager().findFragmentById(R.id.selectItems);
        fragmentPayin = (FragmentPayin) getFragmentManager().findFragmentById(R.id.payin);
        fragmentPayin.setOrder(order);
        fragmentPayin.setNumBaguettesOffertes(numBaguettesOffertes);

        final Fragment fragmentToHide;
        if (singlePayment) {
            fragmentToHide = fragmentSelectItems;
            // The amount to pay is the total less the free baguettes, for example 1500 - 2 * 100 =
            // 1300.
            Bus.post(new Events.ItemsSelected(order.totalPrice - numBaguettesOffertes * priceOfOne));

            if (paymentTypeToSelect != null) {
                fragmentPayin.selectPaymentType(paymentTypeToSelect);
            }
        } else {
            fragmentToHide = fragmentPayin;

            // can't select extras etc
            Iterator<BaseItem> iterator = order.items.iterator();
            while (iterator.hasNext()) {
                if (!(iterator.next() instanceof ItemSimple)) {
                    iterator.remove();
                }
            }

            fragmentSelectItems.setOrder(order);
        }

        getFragmentManager().beginTransaction().hide(fragmentToHide).commit();

        // Each simple item starts unselected and with nothing marked to be paid, in either mode.
        for (BaseItem item : order.items) {
            if (item instanceof ItemSimple) {
                ItemSimple i = (ItemSimple) item;

                for (int j = 0; j < i.isSelected.size(); j++) {
                    i.isSelected.set(j, false);
                }

                i.willBePaid = 0;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events are handled only between onStart and onStop.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);

        // Nothing has been collected yet, so closing just reports a cancel.
        if (cb == 0 && cash == 0 && tr == 0 && avoir == 0 && check == 0 && credit == 0) {
            Bus.post(new Canceled());
        } else {
            Popup.dialog("Encaissement", "Voulez-vous validez les encaissements?",
                "Valider", "Annuler",
                () -> {
                    // These keys must match the ones built in both onEvent handlers and the ones
                    // read by whoever owns callback.
                    Bundle b = new Bundle();
                    b.putLong("cb", cb);
                    b.putLong("cash", cash);
                    b.putLong("tr", tr);
                    b.putLong("avoir", avoir);
                    b.putLong("check", check);
                    b.putLong("credit", credit);
                    b.putLong("avoirToPrint", avoirToPrint);
                    b.putLong("giveBack", giveBack);
                    b.putBoolean("singlePayment", singlePayment);
                    callback.send(0, b);
                    dismiss();
                },
                () -> Bus.post(new Canceled())
            );
        }
    }

    @Override
    public void onDestroyView() {
        // The two fragments live in the same manager as the dialog, so they are removed along with
        // its view; the removal is skipped once the activity is destroyed.
        if (!getActivity().isDestroyed()) {
            getFragmentManager().beginTransaction()
                .remove(fragmentSelectItems)
                .remove(fragmentPayin)
                .commit();
        }
        super.onDestroyView();
    }

    @SuppressWarnings("unused")
    public void onEvent(Events.ItemsSelected event) {
        // A zero selection total means nothing remains to pay, so the collected totals are
        // returned at once; otherwise the payment fragment is shown for the chosen amount.
        if (event.total == 0) {
            Bundle b = new Bundle();
            b.putLong("cb", cb);
            b.putLong("cash", cash);
            b.putLong("tr", tr);
            b.putLong("avoir", avoir);
            b.putLong("check", check);
            b.putLong("credit", credit);
            b.putLong("avoirToPrint", avoirToPrint);
            b.putLong("giveBack", giveBack);
            b.putBoolean("singlePayment", singlePayment);
            callback.send(0, b);
            dismiss();
        } else {
            getFragmentManager().beginTransaction()
                .hide(fragmentSelectItems)
                .show(fragmentPayin)
                .commit();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(Events.CashedIn event) {
        // Each payment adds to the totals. With a pass of cb 500 and then one of cash 300, the
        // final Bundle holds cb 500 and cash 300.
        cb += event.cb;
        cash += event.cash;
        tr += event.tr;
        avoir += event.avoir;
        check += event.check;
        credit += event.credit;
        avoirToPrint += event.avoirToPrint;
        giveBack += event.giveBack;

        // Collection ends after one payment in single mode, or once order.items is empty;
        // otherwise selection is shown again for the next part.
        if (singlePayment || order.items.isEmpty()) {
            Bundle b = new Bundle();
            b.putLong("cb", cb);
            b.putLong("cash", cash);
            b.putLong("tr", tr);
            b.putLong("avoir", avoir);
            b.putLong("check", check);
            b.putLong("credit", credit);
            b.putLong("avoirToPrint", avoirToPrint);
            b.putLong("giveBack", giveBack);
            b.putBoolean("singlePayment", singlePayment);
            callback.send(0, b);
            dismiss();
        } else {
            getFragmentManager().beginTransaction()
                .hide(fragmentPayin)
                .show(fragmentSelectItems)
                .commit();
        }
    }
}
