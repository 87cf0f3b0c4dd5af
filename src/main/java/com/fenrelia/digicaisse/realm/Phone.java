/*
 * Defines a Realm-stored phone number with a type label and a link to its Client, keyed by guid,
 * plus a helper that lays the digits out in pairs. The constructor and update both set number and
 * type through the accessors, and the instance formatNumber reads the stored number and delegates
 * to the static one.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.PhoneRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Phone extends RealmObject implements PhoneRealmProxyInterface {
    @PrimaryKey
    public String guid;
    public String number;
    public String type;

    public Client client;

    public static final String CLIENT_FIELD = "client_id";
    public static final String ID_FIELD = "guid";
    public static final String NUMBER_FIELD = "number";
    public static final String TYPE_FIELD = "type";

    public Phone() {

    }

    /**
     * Reuses update for number and type, then links the client.
     */
    public Phone(String number, String type, Client client) {
        update(number, type);
        realmSet$client(client);
    }

    public void update(String number, String type) {
        realmSet$number(number);
        realmSet$type(type);
    }

    /**
     * Formats the stored number; the static version calls number.length(), so a null stored number
     * throws NullPointerException.
     */
    public String formatNumber(char separator) {
        return formatNumber(realmGet$number(), separator);
    }

    // Groups the digits by pairs, each pair followed by the separator
    public static String formatNumber(String number, char separator) {
        StringBuilder formattedNumber = new StringBuilder();
        int i = 0;
        for (; i + 1 < number.length(); i += 2) {
            formattedNumber.append(number.substring(i, i + 2)).append(separator);
        }
        // An odd length leaves one trailing character appended without a separator: "12345" with
        // '.' gives "12.34.5", while "1234" gives "12.34." ending in the separator, and "" gives
        // "".
        if (i < number.length()) {
            formattedNumber.append(number.substring(i));
        }
        return formattedNumber.toString();
    }

    @Override
    public Client realmGet$client() {
        return client;
    }

    @Override
    public String realmGet$guid() {
        return guid;
    }

    @Override
    public String realmGet$number() {
        return number;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$client(Client client) {
        this.client = client;
    }

    @Override
    public void realmSet$guid(String guid) {
        this.guid = guid;
    }

    @Override
    public void realmSet$number(String number) {
        this.number = number;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }
}
