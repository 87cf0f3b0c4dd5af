package com.fenrelia.mreplibrary;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price class
 */
public abstract class Price {
	/** The currency symbol. */
	public static String CURRENCY;
	
	public static String DECIMAL;
	
	public static String ZERO;
	
	/** The Constant DEFAULT_TAX. */
	public static float DEFAULT_TAX;
	
	/** The decimal format. */
	private static DecimalFormat decimalFormat;
	
	/** The decimal format with symbol. */
	private static DecimalFormat decimalFormatWithSymbol;
	
	/** The decimal format comma. */
	private static DecimalFormat decimalFormatComma = new DecimalFormat("0,00");
	
	/**
	 * Must run before any format method, since the formatters stay null until then. ZERO reuses
	 * the decimal pattern as plain text, with '.' turned into ','.
	 */
	public static void init(String currency, String decimal, float tax) {
		CURRENCY = currency;
		DECIMAL = decimal;
		ZERO = decimal.replace('.', ',') + " " + CURRENCY;
		decimalFormat = new DecimalFormat(DECIMAL);
		decimalFormatWithSymbol = new DecimalFormat(DECIMAL + " " + CURRENCY);
		
		DEFAULT_TAX = tax;
	}
	
	/**
	 * Parses a decimal string into thousandths: "12,5" gives 12000 + 500 = 12500. Blank text gives
	 * 0 and null throws.
	 */
	public static long get(String strPrice) {
		strPrice = strPrice.replace("\n", "").trim();
		if (strPrice.isEmpty()) {
			return 0;
		} else {
			// prices are stored as fixed point with 3 decimals
			int commaIndex = strPrice.replaceFirst(",", ".").indexOf('.');
			if (commaIndex == -1) {
				// Without a separator, Integer.valueOf runs outside the try, so non-numeric text
				// throws here instead of returning 0.
				return Integer.valueOf(strPrice) * 1000L;
			} else {
				int length = 3;
				// Keeps at most three fractional digits, without rounding: "1.23456" reads "234".
				length = length > strPrice.length() - commaIndex - 1 ? strPrice.length() - commaIndex - 1 : length;
				String strIntegerPart = strPrice.substring(0, commaIndex++);
				String strFractionalPart = strPrice.substring(commaIndex, commaIndex + length);
				try {
					long price;
					long integerPart = Long.valueOf(strIntegerPart) * 1000;
					long fractionalPart = strFractionalPart.isEmpty() ? 0 : Long.valueOf(strFractionalPart);
					// Scales short fractions to thousandths: "5" becomes 500 and "25" becomes 250.
					switch (strFractionalPart.length()) {
					case 0:
					case 3:
						break;
					case 1:
						fractionalPart *= 100;
						break;
					case 2:
						fractionalPart *= 10;
						break;
					}
					
					// The sign comes from the text because "-0" parses to 0. "-0.5" must give
					// -500, and "-1.5" gives -1000 - 500 = -1500.
					if (strIntegerPart.indexOf('-') == -1) {
						price = integerPart + fractionalPart;
					} else {
						price = integerPart - fractionalPart;
					}
					
					return price;
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return 0;
				}
			}
		}
	}

	/**
	 * A missing key, a JSON null or a JSONException all give 0.
	 */
	public static long get(JSONObject obj, String key) {
		if (obj.isNull(key)) {
			return 0;
		} else {
			try {
				String strPrice = obj.getString(key);
				
				return Price.get(strPrice);
			} catch (JSONException e) {
				e.printStackTrace();
				return 0;
			}
		}
	}
	
	/**
	 * Format.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String format(final double price) {
		return decimalFormat.format(price);
	}

	/**
	 * Format.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String format(final long price) {
		return decimalFormat.format(toDouble(price));
	}
	
	/**
	 * Format comma.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String formatComma(final double price) {
		return decimalFormat.format(price).replace('.', ',');
	}
	
	/**
	 * Format comma.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String formatComma(final long price) {
		return decimalFormat.format(toDouble(price)).replace('.', ',');
	}
	
	/**
	 * Format clean.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String formatClean(final double price) {
		// Whole amounts print without decimals, so 12000 thousandths gives "12".
		return price % 1 == 0 ? String.valueOf((int)price) : decimalFormat.format(price);
	}

	/**
	 * Format clean.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String formatClean(final long price) {
		return formatClean(toDouble(price));
	}
	
	/**
	 * Format with symbol.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String formatWithSymbol(final double price) {
		// Zero shows as the word "Gratuit". formatWithSymbol2 formats zero like any other amount.
		if (price == 0) {
			return "Gratuit";
		} else {
			return decimalFormatWithSymbol.format(price);
		}
	}

	/**
	 * Format with symbol.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String formatWithSymbol(final long price) {
		return formatWithSymbol(toDouble(price));
	}
	
	/**
	 * Format with symbol2.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String formatWithSymbol2(final double price) {
		return decimalFormatWithSymbol.format(price);
	}

	/**
	 * Format with symbol2.
	 *
	 * @param price the price
	 * @return the string
	 */
	public static String formatWithSymbol2(final long price) {
		return formatWithSymbol2(toDouble(price));
	}

	/**
	 * Gets the base price.
	 *
	 * @param VAT the vat
	 * @param price the price
	 * @return the base price
	 */
	public static long getBasePrice(final double VAT, final long price) {
		// VAT is a percentage already included in price, and the result is truncated. 12000 at 20
		// gives 12000 * 100 / 120 = 10000.
		return (long) (price * 100.0 / (100 + VAT));
	}
	
	/**
	 * To double.
	 *
	 * @param price the price
	 * @return the double
	 */
	public static double toDouble(final long price) {
		return ((double) price) / 1000;
	}
	
	/**
	 * To float.
	 *
	 * @param price the price
	 * @return the float
	 */
	public static float toFloat(final long price) {
		return ((float) price) / 1000;
	}
}
