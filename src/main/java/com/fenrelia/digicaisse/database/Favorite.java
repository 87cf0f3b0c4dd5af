/*
 * Maps one row of the favorites table, pairing a text payload with an item kind, an order type and
 * an app id.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A favorite item
 */
@DatabaseTable(tableName = "favorites")
public class Favorite {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_MENU = 1;
    public static final int TYPE_CATEGORY_ITEM = 2;
    /**
     * Both category kinds share the value 2, so itemType alone cannot tell a category of items
     * from a category of menus.
     */
    public static final int TYPE_CATEGORY_MENU = TYPE_CATEGORY_ITEM;

    public static final String ID_FIELD = "id";
    public static final String ITEM_TYPE_FIELD = "item_type";
    public static final String ORDER_TYPE_FIELD = "order_type";
    public static final String DATA_FIELD = "data";
    /**
     * The column is app_id while the Java field is app, so queries must use APP_FIELD.
     */
    public static final String APP_FIELD = "app_id";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;

    @DatabaseField(columnName = DATA_FIELD)
    public String data;

    @DatabaseField(columnName = ITEM_TYPE_FIELD)
    public int itemType;

    @DatabaseField(columnName = ORDER_TYPE_FIELD)
    public int orderType;

    @DatabaseField(columnName = APP_FIELD)
    public int app;

    public Favorite() {
        super();
    }

    public Favorite(String data, int itemType, int orderType, int app) {
        super();
        this.data = data;
        this.itemType = itemType;
        this.orderType = orderType;
        this.app = app;
    }

}
