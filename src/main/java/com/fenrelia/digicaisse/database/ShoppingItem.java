package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An item of the shopping list: a product name and a quantity for a day.
 */
@DatabaseTable(tableName = "shopping_items")
public class ShoppingItem {

    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";
    public static final String QUANTITY_FIELD = "quantity";
    public static final String DATE_FIELD = "date";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;

    @DatabaseField(columnName = NAME_FIELD)
    public String name;

    @DatabaseField(columnName = QUANTITY_FIELD)
    public int quantity;

    /**
     * The list's date when the item was added; the list finds its items by equality on it.
     */
    @DatabaseField(columnName = DATE_FIELD)
    public Date date;

    public ShoppingItem() {
        super();
    }

    public ShoppingItem(String name, int quantity, Date date) {
        super();
        this.name = name;
        this.quantity = quantity;
        this.date = date;
    }

    /**
     * Same row as the item with this id, for an update.
     */
    public ShoppingItem(int id, String name, int quantity, Date date) {
        this(name, quantity, date);
        this.id = id;
    }

}
