/*
 * Handles the confirm button of the SMS dialog. It builds a JSON request from the SMS token, the
 * restaurant name as sender, the typed message and the customer's phone as the only recipient,
 * then sends it through the remote webservice. SmsCallback dismisses the progress dialog shown
 * before sending. It also reports either the number of failed texts or a general error.
 */
package com.fenrelia.digicaisse;

import android.content.DialogInterface;
import android.widget.EditText;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FragmentBasketSendSmsClickListener implements DialogInterface.OnClickListener {
    final FragmentBasket fragment;
    final EditText editSmsContent;

    class SmsCallback extends NetworkHelper.Callback {
        SmsCallback() {
        }

        public boolean onSuccess(final JSONObject data) {
            FragmentBasketSendSmsClickListener.this.fragment.handler.post(new Runnable() {
                public void run() {
                    FragmentBasketSendSmsClickListener.this.fragment.progressDialog.dismiss();
                    // optInt gives 0 when the field is absent, so no popup appears.
                    int numTextFailed = data.optInt("numTextFailed");
                    if (numTextFailed > 0) {
                        Popup.dialog("Envoi de SMS", numTextFailed + " SMS n'ont pas pu être envoyé.");
                    }
                }
            });
            return true;
        }

        /**
         * The error popup is raised directly, while the dialog dismissal is posted to the
         * fragment's handler.
         */
        public String onGetErrorMessage(int statusCode) {
            Popup.dialog("Envoi de SMS", "Erreur lors de l'envoi des SMS");
            FragmentBasketSendSmsClickListener.this.fragment.handler.post(new Runnable() {
                public void run() {
                    FragmentBasketSendSmsClickListener.this.fragment.progressDialog.dismiss();
                }
            });
            return null;
        }
    }

    FragmentBasketSendSmsClickListener(FragmentBasket fragment, EditText editText) {
        this.fragment = fragment;
        this.editSmsContent = editText;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        // Trimming makes a whitespace-only message count as empty, which only shows a toast and
        // sends nothing.
        String message = this.editSmsContent.getText().toString().trim();
        JSONArray array;
        JSONObject object;
        if (message.isEmpty()) {
            Popup.toast("Veuillez saisir le message du SMS.");
            return;
        }
        // Recipients go in an array even though only the order's one phone number is added.
        array = new JSONArray();
        array.put(this.fragment.order.customerPhone);
        object = new JSONObject();
        try {
            object.put("token", this.fragment.app.prefs.smsToken().get());
            object.put("from", Data.restaurantName);
            object.put("msg", message);
            object.put("to", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog is shown whatever the preferences; both SmsCallback paths dismiss it.
        this.fragment.progressDialog.show();
        WebserviceRemote.sendSMS(this.fragment.networkHelper, object.toString(), new SmsCallback());
    }
}
