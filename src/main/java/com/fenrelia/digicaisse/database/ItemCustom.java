/*
 * Maps one row of the custom_items table through OrmLite. The column-name constants match the
 * annotated columns, so queries can use them. OrmLite uses the no-argument constructor to build
 * instances when reading rows, and the other constructor fills the fields a caller supplies at
 * creation.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "custom_items")
public class ItemCustom {

    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";
    public static final String PRICE_FIELD = "price";
    public static final String TAX_FIELD = "tax";
    public static final String CATEGORY_FIELD = "category";
    public static final String PRINTER_FIELD = "printer";
    public static final String EXTRA_FIELD = "extra";
    public static final String APP_FIELD = "app";

    @DatabaseField(generatedId = true, columnName = ID_FIELD)
    public int id;

    @DatabaseField(columnName = NAME_FIELD)
    public String name;

    @DatabaseField(columnName = PRICE_FIELD)
    public long price;

    @DatabaseField(columnName = TAX_FIELD)
    public double tax;

    @DatabaseField(columnName = CATEGORY_FIELD)
    public String category;

    @DatabaseField(columnName = PRINTER_FIELD)
    public int printer;

    @DatabaseField(columnName = EXTRA_FIELD)
    public String extra;

    @DatabaseField(columnName = APP_FIELD)
    public int app;

    public ItemCustom() {
        // Required by OrmLite
    }

    /**
     * Leaves id at 0 so OrmLite assigns a generated key on create. It also leaves printer at 0 and
     * extra at null.
     */
    public ItemCustom(String name, long price, double tax, String category, int app) {
        this.name = name;
        this.price = price;
        this.tax = tax;
        this.category = category;
        this.app = app;
    }

}
