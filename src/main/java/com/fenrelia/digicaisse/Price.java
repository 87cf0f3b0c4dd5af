/*
 * Converts price text to a long count of thousandths of the currency unit, and formats such longs,
 * or doubles, back to text with the patterns set by init. init must run before any format call,
 * since the formatters are null until then; parsing needs no setup.
 */
package com.fenrelia.digicaisse;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public abstract class Price {
  private static final DecimalFormat decimalFormatComma = new DecimalFormat("0,00");
  private static DecimalFormat decimalFormat;
  private static DecimalFormat decimalFormatWithSymbol;

  public static String CURRENCY;
  public static String DECIMAL;
  public static String ZERO;
  public static float DEFAULT_TAX;

  public static void init(String currency, String decimal, float defaultTax) {
    CURRENCY = currency;
    DECIMAL = decimal;
    // ZERO is the decimal pattern itself with dots turned into commas, followed by the currency.
    ZERO = decimal.replace('.', ',') + " " + CURRENCY;
    decimalFormat = new DecimalFormat(DECIMAL);
    decimalFormatWithSymbol = new DecimalFormat(DECIMAL + " " + CURRENCY);
    DEFAULT_TAX = defaultTax;
  }

  /**
   * Parses to thousandths: "3" gives 3000 and "12,5" gives 12500.
   */
  public static long get(String strPrice) {
    long total;
    // Remove the newlines
    strPrice = strPrice.replace("\n", "").trim();
    if (strPrice.isEmpty()) {
      total = 0;
    } else {
      // Replace the , with . then get the index of the . (the cents)
      int comma = strPrice.replaceFirst(",", ".").indexOf('.');
      if (comma == -1) {
        total = Integer.valueOf(strPrice) * 1000L;
      } else {
        // comma now points just past the separator; for "12,5" it moves from 2 to 3, leaving one
        // fraction digit.
        int centLength = strPrice.length() - ++comma;
        if (centLength > 3) {
          // Fraction digits past the third are dropped, so "1.2345" gives 1234.
          centLength = 3;
        }
        // Get the part before the . (dollars)
        String beforeThePoint = strPrice.substring(0, comma - 1);
        // Get the part after the . (cents)
        String afterThePoint = strPrice.substring(comma, comma + centLength);

        try {
          long dollars = Long.valueOf(beforeThePoint) * 1000;
          long cents = afterThePoint.isEmpty() ? 0 : Long.valueOf(afterThePoint);
          // Scales the fraction to thousandths: "5" and "50" both become 500, and three digits are
          // kept as they are.
          switch (afterThePoint.length()) {
            case 1:
              cents *= 100;
              break;
            case 2:
              cents *= 10;
              break;
          }
          // The sign sits on the whole part, so the fraction is subtracted for negatives: "-2,5"
          // gives -2000 - 500 = -2500.
          if (beforeThePoint.indexOf('-') == -1) {
            // Positive price
            total = dollars + cents;
          } else {
            // Negative price
            total = dollars - cents;
          }
        } catch (NumberFormatException e) {
          e.printStackTrace();
          total = 0;
        }
      }
    }

    return total;
  }

  public static long get(JSONObject obj, String key) {
    long total;

    // A missing key or a JSON null counts as zero.
    if (obj.isNull(key)) {
      total = 0;
    } else {
      try {
        // Get the price
        String strPrice = obj.getString(key);
        total = get(strPrice);
      } catch (JSONException e) {
        e.printStackTrace();
        total = 0;
      }
    }

    return total;
  }

  public static String format(double price) {
    return decimalFormat.format(price);
  }

  public static String format(long price) {
    return decimalFormat.format(toDouble(price));
  }

  public static String formatComma(double price) {
    return decimalFormat.format(price).replace('.', ',');
  }

  public static String formatComma(long price) {
    return decimalFormat.format(toDouble(price)).replace('.', ',');
  }

  public static String formatClean(double price) {
    // Whole amounts drop the decimals, so 12.0 prints as "12", while 12.5 uses the decimal
    // pattern.
    return (price % 1 == 0) ? String.valueOf((int) price) : decimalFormat.format(price);
  }

  public static String formatClean(long price) {
    return formatClean(toDouble(price));
  }

  public static String formatWithSymbol(double price) {
    // A zero price shows as "Gratuit", whereas formatWithSymbol2 always prints the amount.
    return (price == 0) ? "Gratuit" : decimalFormatWithSymbol.format(price);
  }

  public static String formatWithSymbol(long price) {
    return formatWithSymbol(toDouble(price));
  }

  public static String formatWithSymbol2(double price) {
    return decimalFormatWithSymbol.format(price);
  }

  public static String formatWithSymbol2(long price) {
    return formatWithSymbol2(toDouble(price));
  }

  public static long getBasePrice(double VAT, long priceWithVAT) {
    // Removes a percentage VAT from a gross price: 12000 at 20 gives 12000 * 100 / 120 = 10000,
    // truncated toward zero.
    return (long) (priceWithVAT * 100d / (100d + VAT));
  }

  public static double toDouble(long price) {
    // 12500 thousandths gives 12.5.
    return price / 1000d;
  }

  public static float toFloat(long price) {
    return price / 1000f;
  }
}
