/*
 * Creates an AdapterSpinnerCategories bound to a Context via getInstance_, filling its inherited
 * inflater from the context's layout inflater service; rebind swaps in another context and fetches
 * the inflater again.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.view.LayoutInflater;

public final class AdapterSpinnerCategories_
  extends AdapterSpinnerCategories
{
  private Context context_;

  private AdapterSpinnerCategories_(Context context) {
    this.context_ = context;
    init_();
  }

  public static AdapterSpinnerCategories_ getInstance_(Context context) {
    return new AdapterSpinnerCategories_(context);
  }

  private void init_() {
    inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
