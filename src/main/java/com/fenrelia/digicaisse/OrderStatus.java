/*
 * Enumerates order states, each pairing a numeric code with a display label, and maps codes or
 * JSON orders back to a state.
 */
package com.fenrelia.digicaisse;

import java.io.Serializable;

import org.json.JSONObject;

public enum OrderStatus implements Serializable {
  COMMANDE_ANNULEE(0, "Annulée"),
  COMMANDE_RECUE(1, "En cours"),
  COMMANDE_EN_COURS(2, "Préparation"),
  COMMANDE_PRETE(3, "Prête"),
  COMMANDE_EN_LIVRAISON(4, "Livraison"),
  COMMANDE_A_ENCAISSER(5, "À encaisser"),
  COMMANDE_TERMINEE(7, "Terminée"),
  COMMANDE_NON_RECUPEREE(9, "Non récupérée");

  public final int code;
  /**
   * Display label, distinct from the built-in Enum name() method.
   */
  public final String name;

  OrderStatus(int code, String name) {
    this.code = code;
    this.name = name;
  }

  public static OrderStatus get(JSONObject order) {
    // optInt yields 0 when "order_status" is missing or not numeric, and 0 maps to
    // COMMANDE_ANNULEE.
    return get(order.optInt("order_status"));
  }

  public static OrderStatus get(int status) {
    OrderStatus orderStatus;

    switch (status) {
      case 1:
        orderStatus = COMMANDE_RECUE;
        break;
      case 2:
        orderStatus = COMMANDE_EN_COURS;
        break;
      case 3:
        orderStatus = COMMANDE_PRETE;
        break;
      case 4:
        orderStatus = COMMANDE_EN_LIVRAISON;
        break;
      case 5:
        orderStatus = COMMANDE_A_ENCAISSER;
        break;
      case 7:
        orderStatus = COMMANDE_TERMINEE;
        break;
      case 9:
        orderStatus = COMMANDE_NON_RECUPEREE;
        break;
      // Codes 0, 6, 8 and any other unlisted value all land here, so an unrecognised status reads
      // as COMMANDE_ANNULEE.
      case 0:
      default:
        orderStatus = COMMANDE_ANNULEE;
        break;
    }

    return orderStatus;
  }
}
