/*
 * Subclass of AdapterCardCategories that is built only through getInstance_. It stores a Context
 * and fills the inherited inflater from that context's layout inflater service.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterCardCategories_
        extends AdapterCardCategories {

    private Context context_;

    private AdapterCardCategories_(Context context) {
        context_ = context;
        init_();
    }

    public static AdapterCardCategories_ getInstance_(Context context) {
        return new AdapterCardCategories_(context);
    }

    private void init_() {
        inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the stored context and fetches inflater again so the two always match.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
