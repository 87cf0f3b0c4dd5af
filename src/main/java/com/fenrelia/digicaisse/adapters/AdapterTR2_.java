/*
 * Creates AdapterTR2 instances tied to a Context and fills the inherited inflater from that
 * Context's layout-inflater service. rebind swaps the Context and fetches the inflater again.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterTR2_ extends AdapterTR2 {
  private Context context_;

  private AdapterTR2_(Context context) {
    context_ = context;
    init_();
  }

  public static AdapterTR2_ getInstance_(Context context) {
    return new AdapterTR2_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
