/*
 * Creates AdapterTicketRestoBatches instances tied to a Context and fills the inherited inflater
 * from that Context's layout-inflater service. rebind replaces the Context and repeats the lookup,
 * so rows inflated afterwards use the new one.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterTicketRestoBatches_ extends AdapterTicketRestoBatches {
  private Context context_;

  private AdapterTicketRestoBatches_(Context context) {
    context_ = context;
    init_();
  }

  public static AdapterTicketRestoBatches_ getInstance_(Context context) {
    return new AdapterTicketRestoBatches_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
