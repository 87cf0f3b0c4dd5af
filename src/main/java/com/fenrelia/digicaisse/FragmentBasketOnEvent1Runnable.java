/*
 * Runnable that calls basket._lambda$onEvent$1 on the basket given to lambdaFactory$.
 */
package com.fenrelia.digicaisse;

final class FragmentBasketOnEvent1Runnable implements java.lang.Runnable {
  /**
   * Set once at creation, so running the runnable again reaches the same basket.
   */
  private final FragmentBasket basket;

  private FragmentBasketOnEvent1Runnable(FragmentBasket basket) {
    this.basket = basket;
  }

  private static java.lang.Runnable newInstance(FragmentBasket basket) {
    return new FragmentBasketOnEvent1Runnable(basket);
  }

  public static java.lang.Runnable lambdaFactory$(FragmentBasket basket) {
    return new FragmentBasketOnEvent1Runnable(basket);
  }

  @java.lang.Override
  public void run() {
    basket._lambda$onEvent$1();
  }
}
