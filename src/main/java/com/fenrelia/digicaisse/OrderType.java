/*
 * Enumerates the three order types, each with a numeric code, a display label and a drawable
 * resource id, and maps codes or JSON orders back to a type.
 */
package com.fenrelia.digicaisse;

import java.io.Serializable;

import org.json.JSONObject;

public enum OrderType implements Serializable {
  COMMANDE_SUR_PLACE(1, "Sur place", R.drawable.onthespot),
  COMMANDE_A_EMPORTER(2, "A emporter", R.drawable.takeaway),
  COMMANDE_A_LIVRER(3, "En livraison", R.drawable.delivery);

  public final int code;
  public final String name;
  public final int image;

  OrderType(int code, String name, int image) {
    this.code = code;
    this.name = name;
    this.image = image;
  }

  public static OrderType get(JSONObject order) {
    return get(order.optInt("order_type"));
  }

  public static OrderType get(int type) {
    OrderType orderType;

    switch (type) {
      // default shares the case 1 branch, so 0, a missing "order_type" and any unknown code all
      // give COMMANDE_SUR_PLACE.
      default:
      case 1:
        orderType = COMMANDE_SUR_PLACE;
        break;
      case 2:
        orderType = COMMANDE_A_EMPORTER;
        break;
      case 3:
        orderType = COMMANDE_A_LIVRER;
    }

    return orderType;
  }
}
