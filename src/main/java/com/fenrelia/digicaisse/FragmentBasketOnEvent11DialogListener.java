/*
 * Shares one dialog button listener that sends each press to the static
 * FragmentBasket._lambda$onEvent$11.
 */
package com.fenrelia.digicaisse;

final class FragmentBasketOnEvent11DialogListener implements android.content.DialogInterface.OnClickListener {
  /**
   * It holds no state, so lambdaFactory$ returns this same instance every time.
   */
  private static final FragmentBasketOnEvent11DialogListener instance = new FragmentBasketOnEvent11DialogListener();

  private FragmentBasketOnEvent11DialogListener() {
  }

  public static android.content.DialogInterface.OnClickListener lambdaFactory$() {
    return instance;
  }

  @java.lang.Override
  public void onClick(final android.content.DialogInterface dialog, final int button) {
    FragmentBasket._lambda$onEvent$11(dialog, button);
  }
}
