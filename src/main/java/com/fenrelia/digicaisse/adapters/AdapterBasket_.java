/*
 * Creates AdapterBasket instances bound to a Context and sets the inherited inflater from that
 * context's layout inflater service, again on rebind.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterBasket_
        extends AdapterBasket {

    private Context context_;

    private AdapterBasket_(Context context) {
        context_ = context;
        init_();
    }

    public static AdapterBasket_ getInstance_(Context context) {
        return new AdapterBasket_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
