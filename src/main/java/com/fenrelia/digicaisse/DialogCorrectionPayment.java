package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corrects how a closed order was paid: the amount paid is split again between the payment types,
 * the order is saved, and the history gets it back as UpdateOrderAAA2.
 */
@EFragment(R.layout.dialog_correction_payment)
public class DialogCorrectionPayment extends BaseDialogFragment {

    /**
     * Keys of the order's "payments", in the order of the fields.
     */
    private static final String[] KEYS = {"cb", "cash", "tr", "avoir", "check", "credit"};

    /**
     * The order as listed in the history.
     */
    @FragmentArg protected String strOrder;

    @ViewById protected EditText editCb, editCash, editTr, editAvoir, editCheck, editCredit;
    @ViewById protected TextView txtTotal;

    private Application app;
    private JSONObject jsonOrder;
    private JSONObject payments;
    /**
     * Sum of the payments before correction; the new split must give the same sum.
     */
    private long total;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getActivity();
        jsonOrder = JsonParser.parse(strOrder);
        payments = jsonOrder.optJSONObject("order").optJSONObject("payments");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Correction paiements");
        return dialog;
    }

    @AfterViews
    protected void init() {
        EditText[] fields = getFields();
        for (int i = 0; i < KEYS.length; i++) {
            long value = Price.get(payments, KEYS[i]);
            total += value;
            fields[i].setText(Price.format(value));
        }
        txtTotal.setText(Price.formatWithSymbol2(total));
    }

    private EditText[] getFields() {
        return new EditText[]{editCb, editCash, editTr, editAvoir, editCheck, editCredit};
    }

    @Click(R.id.btnValidate)
    protected void validate() {
        EditText[] fields = getFields();
        long[] values = new long[KEYS.length];
        long sum = 0;
        for (int i = 0; i < KEYS.length; i++) {
            values[i] = Price.get(fields[i].getText().toString());
            sum += values[i];
        }
        if (sum != total) {
            Popup.toast("Le total des paiements doit être de " + Price.formatWithSymbol2(total) + ".");
            return;
        }

        try {
            for (int i = 0; i < KEYS.length; i++) {
                payments.put(KEYS[i], Price.format(values[i]));
            }
            // As the basket does when it saves a payment: the credit at the top level tells the
            // local webservice whether the order still has a credit.
            jsonOrder.put("credit", values[KEYS.length - 1]);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        WebserviceLocal.updateOrder(app, jsonOrder, new NetworkHelper.Callback() {
            @Override
            public boolean onSuccess(JSONObject data) {
                Bus.post(new MrepEvents.UpdateOrderAAA2(jsonOrder));
                dismiss();
                return true;
            }
        });
    }
}
