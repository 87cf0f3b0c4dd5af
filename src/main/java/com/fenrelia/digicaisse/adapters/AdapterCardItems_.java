/*
 * Subclass whose getInstance_ builds an adapter holding a context and whose rebind swaps in a new
 * context; init_ is empty, so neither call changes adapter state.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;

public final class AdapterCardItems_
        extends AdapterCardItems {

    private Context context_;

    private AdapterCardItems_(Context context) {
        context_ = context;
        init_();
    }

    public static AdapterCardItems_ getInstance_(Context context) {
        return new AdapterCardItems_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
