/*
 * Builds AdapterEmployees from a Context and fills its inflater field from the context's layout
 * inflater service. getInstance_ is the only way to construct it, and rebind swaps the context and
 * fetches the inflater again.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterEmployees_ extends AdapterEmployees {
  private Context context_;

  private AdapterEmployees_(Context context) {
    context_ = context;
    init_();
  }

  public static AdapterEmployees_ getInstance_(Context context) {
    return new AdapterEmployees_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
