/*
 * Maps one row of the archived_batch table through OrmLite. Each row holds a date, a total amount,
 * a voucher count and an archived flag.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "archived_batch")
public class TicketRestoBatch {

    public static final String ID_FIELD = "id";
    public static final String DATE_FIELD = "date";
    public static final String AMOUNT_FIELD = "amount";
    public static final String QUANTITY_FIELD = "quantity";
    public static final String IS_ARCHIVED_FIELD = "isArchived";

    @DatabaseField(generatedId = true, columnName = ID_FIELD)
    public int id;

    @DatabaseField(columnName = DATE_FIELD)
    public int date;

    @DatabaseField(columnName = AMOUNT_FIELD)
    public long amount;

    @DatabaseField(columnName = QUANTITY_FIELD)
    public int quantity;

    @DatabaseField(columnName = IS_ARCHIVED_FIELD)
    public boolean isArchived;

    /**
     * Has no DatabaseField annotation, so it is never stored. It is false on every object read
     * from the table and lives only in memory.
     */
    public boolean isSelected;

    public TicketRestoBatch() {
        // Required by OrmLite
    }

    public TicketRestoBatch(int date, long amount, int quantity) {
        this.date = date;
        this.amount = amount;
        this.quantity = quantity;
    }
}
