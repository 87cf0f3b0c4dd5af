/*
 * Builds AdapterHistory from a Context and passes the context to the parent constructor, which
 * sets PREFIX. getInstance_ is the only way to construct it, and rebind swaps the context and
 * fetches the inflater again.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterHistory_ extends AdapterHistory {
  private Context context_;

  private AdapterHistory_(Context context) {
    super(context);
    context_ = context;
    init_();
  }

  public static AdapterHistory_ getInstance_(Context context) {
    return new AdapterHistory_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
