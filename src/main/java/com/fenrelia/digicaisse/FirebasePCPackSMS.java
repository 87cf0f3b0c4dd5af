/*
 * Holds an SMS pack's size and price and derives the price plus 20%.
 */
package com.fenrelia.digicaisse;

public class FirebasePCPackSMS {

    public int numSMS;
    public long price;

    public long getPriceTTC() {
        // Adds 20% and then truncates toward zero: a price of 999 gives 1198.8, which is returned
        // as 1198.
        return (long) (price + price * 0.2);
    }
}
