/*
 * Maps one row of the items table with a name, a price kept as a long, a tax kept as a double, a
 * category name and an app id.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An item
 */
@DatabaseTable(tableName = "items")
public class Item {

    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";
    public static final String PRICE_FIELD = "price";
    public static final String TAX_FIELD = "tax";
    public static final String CATEGORY_FIELD = "category";
    public static final String APP_FIELD = "app";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;

    @DatabaseField(columnName = NAME_FIELD)
    public String name;

    @DatabaseField(columnName = PRICE_FIELD)
    public long price;

    @DatabaseField(columnName = TAX_FIELD)
    public double tax;

    @DatabaseField(columnName = CATEGORY_FIELD)
    public String category;

    @DatabaseField(columnName = APP_FIELD)
    public int app;

    /**
     * Required by ORMLite to instantiate rows from query results.
     */
    public Item() {
        super();
    }

    /**
     * The id is not set here; it stays 0 until ORMLite assigns the generated key when the item is
     * created.
     */
    public Item(String name, long price, double tax, String category, int app) {
        super();
        this.name = name;
        this.price = price;
        this.tax = tax;
        this.category = category;
        this.app = app;
    }

}
