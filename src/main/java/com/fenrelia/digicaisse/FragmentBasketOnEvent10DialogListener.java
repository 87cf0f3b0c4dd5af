/*
 * Dialog button listener that holds a basket and an EditText and calls basket._lambda$onEvent$10
 * on each button press.
 */
package com.fenrelia.digicaisse;

final class FragmentBasketOnEvent10DialogListener implements android.content.DialogInterface.OnClickListener {
  private final FragmentBasket basket;

  /**
   * Kept so the basket method can read this text field when a button is pressed, not only at the
   * time the listener is built.
   */
  private final android.widget.EditText text;

  private FragmentBasketOnEvent10DialogListener(FragmentBasket basket,
      android.widget.EditText text) {
    this.basket = basket;
    this.text = text;
  }

  private static android.content.DialogInterface.OnClickListener newInstance(
      FragmentBasket basket, android.widget.EditText text) {
    return new FragmentBasketOnEvent10DialogListener(basket, text);
  }

  public static android.content.DialogInterface.OnClickListener lambdaFactory$(FragmentBasket basket,
      android.widget.EditText text) {
    return new FragmentBasketOnEvent10DialogListener(basket, text);
  }

  @java.lang.Override
  public void onClick(final android.content.DialogInterface dialog, final int button) {
    // The text field comes first, then the dialog and the pressed button id, in the order the
    // basket method takes them.
    basket._lambda$onEvent$10(text, dialog, button);
  }
}
