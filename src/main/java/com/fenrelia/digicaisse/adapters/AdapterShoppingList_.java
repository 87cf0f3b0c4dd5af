/*
 * Creates an AdapterShoppingList tied to a Context via getInstance_, filling its inherited
 * inflater from the context's layout inflater service; rebind replaces both the context and the
 * inflater.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterShoppingList_
  extends AdapterShoppingList
{
  private Context context_;

  private AdapterShoppingList_(Context context) {
    this.context_ = context;
    init_();
  }

  public static AdapterShoppingList_ getInstance_(Context context) {
    return new AdapterShoppingList_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
