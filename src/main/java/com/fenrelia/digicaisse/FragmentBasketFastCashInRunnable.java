/*
 * Packs a basket and a view into a Runnable, so that running it later calls
 * basket._lambda$fastCashIn$9 with that view.
 */
package com.fenrelia.digicaisse;

final class FragmentBasketFastCashInRunnable implements java.lang.Runnable {
  private final FragmentBasket basket;

  /**
   * Fixed when lambdaFactory$ is called, so run uses the view given then, even if the basket shows
   * another view by the time it runs.
   */
  private final android.view.View view;

  private FragmentBasketFastCashInRunnable(FragmentBasket basket, android.view.View view) {
    this.basket = basket;
    this.view = view;
  }

  private static java.lang.Runnable newInstance(FragmentBasket basket, android.view.View view) {
    return new FragmentBasketFastCashInRunnable(basket, view);
  }

  public static java.lang.Runnable lambdaFactory$(FragmentBasket basket, android.view.View view) {
    return new FragmentBasketFastCashInRunnable(basket, view);
  }

  @java.lang.Override
  public void run() {
    basket._lambda$fastCashIn$9(view);
  }
}
