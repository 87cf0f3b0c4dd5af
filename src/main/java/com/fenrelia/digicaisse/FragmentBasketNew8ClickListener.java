/*
 * Shares one click listener that sends the clicked view to the static
 * FragmentBasket._lambda$new$8.
 */
package com.fenrelia.digicaisse;

final class FragmentBasketNew8ClickListener implements android.view.View.OnClickListener {
  /**
   * It holds no basket, so lambdaFactory$ hands this one instance to every caller.
   */
  private static final FragmentBasketNew8ClickListener instance = new FragmentBasketNew8ClickListener();

  private FragmentBasketNew8ClickListener() {
  }

  public static android.view.View.OnClickListener lambdaFactory$() {
    return instance;
  }

  @java.lang.Override
  public void onClick(final android.view.View view) {
    FragmentBasket._lambda$new$8(view);
  }
}
