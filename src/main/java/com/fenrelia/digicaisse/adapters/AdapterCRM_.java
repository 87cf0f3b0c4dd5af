/*
 * Creates AdapterCRM instances bound to a Context and sets the inherited inflater from that
 * context's layout inflater service, again on rebind.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterCRM_
        extends AdapterCRM {

    private Context context_;

    private AdapterCRM_(Context context) {
        context_ = context;
        init_();
    }

    public static AdapterCRM_ getInstance_(Context context) {
        return new AdapterCRM_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
