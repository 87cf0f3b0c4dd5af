/*
 * Collects the numbers one message will go to, normalizes them and drops duplicates, then counts
 * the SMS segments the send will take. Call serialize once, after every addPhone call, to copy the
 * numbers into the public list; a second call would add them again and double the count.
 */
package com.fenrelia.digicaisse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirebasePCSMS {

    private final Set<String> uniquePhones = new HashSet<>();
    public final List<String> phones = new ArrayList<>();
    public final String message;
    public String idUser;
    public int numPhones;
    private int numSMSForEachMessage;

    public FirebasePCSMS(String message) {
        this.message = message;
        // Message length divided by 160 and rounded up, for example 161 characters gives 2
        // segments per number, and an empty message gives 0.
        this.numSMSForEachMessage = (int) Math.ceil(message.length() / 160d);
    }

    public void addPhone(String phone) {
        uniquePhones.add(formatNumber(phone));
    }

    public int getNumSMS() {
        return uniquePhones.size() * numSMSForEachMessage;
    }

    public void serialize() {
        phones.addAll(uniquePhones);
        numPhones = phones.size() * numSMSForEachMessage;
    }

    private static String formatNumber(String num) {
        // Only numbers that start with 06 or 07 are rewritten: the leading 0 is dropped and 0033
        // is put in front. Any other form is stored unchanged.
        return
                num.startsWith("06") || num.startsWith("07") ? "0033" + num.substring(1) : num;
    }
}
