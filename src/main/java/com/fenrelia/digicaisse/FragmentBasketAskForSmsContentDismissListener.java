/*
 * Turns a dialog dismissal into a call on one FragmentBasket: lambdaFactory$ binds the basket, and
 * each dismissal then passes the closed dialog to basket._lambda$askForSmsContent$6.
 */
package com.fenrelia.digicaisse;

final class FragmentBasketAskForSmsContentDismissListener implements android.content.DialogInterface.OnDismissListener {
  /**
   * Set once in the constructor, so every dismissal reaches the same basket.
   */
  private final FragmentBasket basket;

  private FragmentBasketAskForSmsContentDismissListener(FragmentBasket basket) {
    this.basket = basket;
  }

  private static android.content.DialogInterface.OnDismissListener newInstance(FragmentBasket basket) {
    return new FragmentBasketAskForSmsContentDismissListener(basket);
  }

  public static android.content.DialogInterface.OnDismissListener lambdaFactory$(FragmentBasket basket) {
    return new FragmentBasketAskForSmsContentDismissListener(basket);
  }

  @java.lang.Override
  public void onDismiss(final android.content.DialogInterface dialog) {
    // The dialog is passed on unchanged, and that basket method decides what a dismissal does.
    basket._lambda$askForSmsContent$6(dialog);
  }
}
