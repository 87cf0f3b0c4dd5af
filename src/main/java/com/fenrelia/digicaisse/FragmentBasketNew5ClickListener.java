/*
 * Click listener that sends each click, with the clicked view, to basket._lambda$new$5 on the
 * basket given to lambdaFactory$.
 */
package com.fenrelia.digicaisse;

final class FragmentBasketNew5ClickListener implements android.view.View.OnClickListener {
  /**
   * Set once at creation, so each listener instance serves only one basket.
   */
  private final FragmentBasket basket;

  private FragmentBasketNew5ClickListener(FragmentBasket basket) {
    this.basket = basket;
  }

  private static android.view.View.OnClickListener newInstance(FragmentBasket basket) {
    return new FragmentBasketNew5ClickListener(basket);
  }

  public static android.view.View.OnClickListener lambdaFactory$(FragmentBasket basket) {
    return new FragmentBasketNew5ClickListener(basket);
  }

  @java.lang.Override
  public void onClick(final android.view.View view) {
    basket._lambda$new$5(view);
  }
}
