/*
 * Creates AdapterTables instances tied to a Context and sets the inherited inflater from that
 * Context's layout-inflater service. rebind replaces the Context and looks the inflater up again,
 * so new rows use it.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterTables_ extends AdapterTables {
  private Context context_;

  private AdapterTables_(Context context) {
    context_ = context;
    init_();
  }

  public static AdapterTables_ getInstance_(Context context) {
    return new AdapterTables_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
