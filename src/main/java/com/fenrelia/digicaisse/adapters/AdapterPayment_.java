/*
 * Builds an AdapterPayment bound to a Context through getInstance_, filling the inherited inflater
 * from the context's layout inflater service; rebind swaps the context and fetches the inflater
 * again.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterPayment_
  extends AdapterPayment
{
  private Context context_;

  private AdapterPayment_(Context context) {
    this.context_ = context;
    init_();
  }

  public static AdapterPayment_ getInstance_(Context context) {
    return new AdapterPayment_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
