/*
 * Subclass created through getInstance_, which fills the inherited inflater from the context's
 * layout inflater service; rebind swaps the context and fetches the inflater again.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterItems_
        extends AdapterItems {

    private Context context_;

    private AdapterItems_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static AdapterItems_ getInstance_(Context context) {
        return new AdapterItems_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
