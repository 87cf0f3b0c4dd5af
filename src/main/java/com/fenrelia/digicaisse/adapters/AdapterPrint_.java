/*
 * Builds an AdapterPrint via getInstance_: the parent constructor takes the context first, which
 * must be the Application, then the layout inflater is filled in, and rebind refetches it.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterPrint_
  extends AdapterPrint
{
  private Context context_;

  private AdapterPrint_(Context context) {
    super(context);
    this.context_ = context;
    init_();
  }

  public static AdapterPrint_ getInstance_(Context context) {
    return new AdapterPrint_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
