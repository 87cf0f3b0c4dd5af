/*
 * Builds AdapterDelivery from a Context and fills its inflater from the context's layout inflater
 * service, which getView needs. getInstance_ is the only way to construct it, and rebind swaps the
 * context and fetches the inflater again.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterDelivery_ extends AdapterDelivery {
  private Context context_;

  private AdapterDelivery_(Context context) {
    context_ = context;
    init_();
  }

  public static AdapterDelivery_ getInstance_(Context context) {
    return new AdapterDelivery_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
