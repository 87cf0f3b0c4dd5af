/*
 * Runnable that calls basket._lambda$onEvent$0 with an int index set when lambdaFactory$ builds
 * it.
 */
package com.fenrelia.digicaisse;

final class FragmentBasketOnEvent0Runnable implements java.lang.Runnable {
  private final FragmentBasket basket;

  private final int index;

  private FragmentBasketOnEvent0Runnable(FragmentBasket basket, int index) {
    this.basket = basket;
    // The index is copied in at creation, so later changes to the caller's variable never reach
    // run.
    this.index = index;
  }

  private static java.lang.Runnable newInstance(FragmentBasket basket, int index) {
    return new FragmentBasketOnEvent0Runnable(basket, index);
  }

  public static java.lang.Runnable lambdaFactory$(FragmentBasket basket, int index) {
    return new FragmentBasketOnEvent0Runnable(basket, index);
  }

  @java.lang.Override
  public void run() {
    basket._lambda$onEvent$0(index);
  }
}
