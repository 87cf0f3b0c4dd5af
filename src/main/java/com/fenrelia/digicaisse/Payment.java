/*
 * Enumerates payment methods, each with a numeric code, a long label and a short label, and maps
 * codes or JSON orders back to a method.
 */
package com.fenrelia.digicaisse;

import java.io.Serializable;

import org.json.JSONObject;

public enum Payment implements Serializable {
  CREDIT_CARD(1, "Paiement par Carte Bancaire", "CB"),
  CASH(2, "Paiement en Cash", "Cash"),
  RESTO_TICKET(3, "Paiement en Ticket Resto", "Ticket Resto"),
  AVOIR(4, "Paiement en Avoir", "Avoir"),
  CHEQUE(5, "Paiement en Chèque", "Chèque"),
  CREDIT(6, "Paiement en Crédit", "Crédit");

  public final int code;
  public final String name;
  public final String shortName;

  Payment(int code, String name, String shortName) {
    this.code = code;
    this.name = name;
    this.shortName = shortName;
  }

  public static Payment get(JSONObject order) {
    // A missing or non-numeric "payment_method" gives 0 through optInt.
    return get(order.optInt("payment_method"));
  }

  public static Payment get(int payment) {
    Payment paymentMethod;

    switch (payment) {
      case 1:
        paymentMethod = CREDIT_CARD;
        break;
      case 3:
        paymentMethod = RESTO_TICKET;
        break;
      case 4:
        paymentMethod = AVOIR;
        break;
      case 5:
        paymentMethod = CHEQUE;
        break;
      case 6:
        paymentMethod = CREDIT;
        break;
      // Code 2, 0 and any unlisted code all resolve to CASH.
      case 2:
      default:
        paymentMethod = CASH;
        break;
    }

    return paymentMethod;
  }
}
