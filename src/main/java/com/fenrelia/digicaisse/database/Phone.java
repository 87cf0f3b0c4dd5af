/*
 * Maps one row of the phones table through OrmLite. Each phone is tied to a non-null Client, whose
 * row OrmLite loads automatically when the phone is read. formatNumber splits a digit string into
 * pairs for display.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "phones")
public class Phone {

    public static final String ID_FIELD = "id";
    public static final String CLIENT_FIELD = "client_id";
    public static final String TYPE_FIELD = "type";
    public static final String NUMBER_FIELD = "number";

    @DatabaseField(generatedId = true, columnName = ID_FIELD)
    public int id;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = CLIENT_FIELD)
    public Client client;

    @DatabaseField(columnName = TYPE_FIELD)
    public String type;

    @DatabaseField(columnName = NUMBER_FIELD)
    public String number;

    public Phone() {
        // Required by OrmLite
    }

    /**
     * Goes through update, so number and type are set the same way as when an existing phone is
     * edited.
     */
    public Phone(String number, String type, Client client) {
        update(number, type);
        this.client = client;
    }

    public Phone(int id, String number, String type, Client client) {
        this(number, type, client);
        this.id = id;
    }

    public void update(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public String formatNumber(char separator) {
        return formatNumber(number, separator);
    }

    /**
     * Appends each two-character pair followed by the separator, then any single leftover
     * character. With '-', 123456 gives 12-34-56- and 12345 gives 12-34-5. A null number throws
     * NullPointerException.
     */
    public static String formatNumber(String number, char separator) {
        StringBuilder numberFmt = new StringBuilder();
        int i;
        for (i = 0; i + 1 < number.length(); i += 2) {
            numberFmt.append(number.substring(i, i + 2)).append(separator);
        }
        if (i < number.length()) {
            numberFmt.append(number.substring(i));
        }
        return numberFmt.toString();
    }
}
