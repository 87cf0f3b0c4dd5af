/*
 * Creates AdapterZTickets instances tied to a Context and sets the inherited inflater from that
 * Context's layout-inflater service. rebind replaces the Context and repeats the lookup for rows
 * inflated later.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterZTickets_ extends AdapterZTickets {
  private Context context_;

  private AdapterZTickets_(Context context) {
    context_ = context;
    init_();
  }

  public static AdapterZTickets_ getInstance_(Context context) {
    return new AdapterZTickets_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
