/*
 * Handles the SMS credit reply. It stores remainingCredit on the fragment and, when at least one
 * SMS is left, asks for the message content through the fragment's handler. Otherwise it tells the
 * user to top up. Any error status is reported as an invalid SMS token.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.network.NetworkHelper;

import org.json.JSONObject;

class FragmentBasketSmsCreditCallback extends NetworkHelper.Callback {
    final FragmentBasket fragment;

    FragmentBasketSmsCreditCallback(FragmentBasket fragment) {
        this.fragment = fragment;
    }

    public boolean onSuccess(JSONObject data) {
        // A missing field yields 0, which counts as no credit left.
        this.fragment.numSMSAvailable = data.optInt("remainingCredit");
        if (this.fragment.numSMSAvailable > 0) {
            this.fragment.handler.post(new Runnable() {
                public void run() {
                    FragmentBasketSmsCreditCallback.this.fragment.askForSmsContent();
                }
            });
        } else {
            Popup.dialog("Envoi de SMS", "Vous n'avez plus de SMS. Merci de recharger votre compte.");
        }
        return true;
    }

    public String onGetErrorMessage(int statusCode) {
        Popup.dialog("Token invalide", "Le token d'accès pour les SMS est invalide. Merci de le rectifier dans les paramètres.");
        return null;
    }
}
