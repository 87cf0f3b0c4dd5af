/*
 * Runnable that calls basket._lambda$onEvent$4 on the basket given to lambdaFactory$.
 */
package com.fenrelia.digicaisse;

final class FragmentBasketOnEvent4Runnable implements java.lang.Runnable {
  /**
   * Set once at creation, so running the runnable again reaches the same basket.
   */
  private final FragmentBasket basket;

  private FragmentBasketOnEvent4Runnable(FragmentBasket basket) {
    this.basket = basket;
  }

  private static java.lang.Runnable newInstance(FragmentBasket basket) {
    return new FragmentBasketOnEvent4Runnable(basket);
  }

  public static java.lang.Runnable lambdaFactory$(FragmentBasket basket) {
    return new FragmentBasketOnEvent4Runnable(basket);
  }

  @java.lang.Override
  public void run() {
    basket._lambda$onEvent$4();
  }
}
