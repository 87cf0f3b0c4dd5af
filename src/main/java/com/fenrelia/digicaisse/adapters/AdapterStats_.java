/*
 * Creates an AdapterStats bound to a Context via getInstance_, filling the inherited inflater from
 * the context's layout inflater service; rebind swaps the context and refetches it.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterStats_
  extends AdapterStats
{
  private Context context_;

  private AdapterStats_(Context context) {
    this.context_ = context;
    init_();
  }

  public static AdapterStats_ getInstance_(Context context) {
    return new AdapterStats_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
