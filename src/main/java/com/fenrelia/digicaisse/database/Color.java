/*
 * Maps one row of the colors table, which gives a catalog entry a color value for one app, and
 * copies those values into the JSON catalog held by Data. inject reads the current app's rows
 * through the DAO from DBHelper and writes each color into the matching entry, so Data's
 * collections must already be filled when it runs.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.Data;

import java.sql.SQLException;

import org.json.JSONException;

/**
 * Color representation
 */
@DatabaseTable(tableName = "colors")
public class Color {

    /**
     * _id is the generated key, while id holds the catalog entry's identifier as text and is the
     * key looked up in the JSON collections.
     */
    public static final String _ID_FIELD = "_id";
    public static final String ID_FIELD = "id";
    public static final String IS_ITEM = "is_item";
    public static final String IS_MENU = "is_menu";
    public static final String IS_CATEGORY_ITEMS = "is_category_items";
    public static final String IS_CATEGORY_MENUS = "is_category_menus";
    public static final String COLOR_FIELD = "color";
    public static final String APP_FIELD = "app";

    @DatabaseField(columnName = _ID_FIELD, generatedId = true)
    public int _id;

    @DatabaseField(columnName = ID_FIELD)
    public String id;

    @DatabaseField(columnName = IS_ITEM)
    public boolean isItem;

    @DatabaseField(columnName = IS_MENU)
    public boolean isMenu;

    @DatabaseField(columnName = IS_CATEGORY_ITEMS)
    public boolean isCategoryItems;

    @DatabaseField(columnName = IS_CATEGORY_MENUS)
    public boolean isCategoryMenus;

    @DatabaseField(columnName = COLOR_FIELD)
    public int color;

    @DatabaseField(columnName = APP_FIELD)
    public int app;

    /**
     * Constructor
     */
    public Color() {
        super();
    }

    /**
     * Constructor
     *
     * @param id
     * @param isItem
     * @param isMenu
     * @param isCategoryItems
     * @param isCategoryMenus
     * @param color
     * @param app
     */
    public Color(String id, boolean isItem, boolean isMenu, boolean isCategoryItems, boolean isCategoryMenus, int color, int app) {
        super();
        this.id = id;
        this.isItem = isItem;
        this.isMenu = isMenu;
        this.isCategoryItems = isCategoryItems;
        this.isCategoryMenus = isCategoryMenus;
        this.color = color;
        this.app = app;
    }

    /**
     * Inject colors in application data
     *
     * @param application
     */
    public static void inject(Application application) {
        try {
            Dao<Color, Integer> dao = DBHelper.getHelper(application).getColorsDao();
            // Only rows whose app column equals the current preference value are read, so colors
            // saved under another app id stay in the table but are not applied.
            CloseableIterator<Color> iterator = dao.queryBuilder()
                    .where()
                    .eq(Color.APP_FIELD, application.prefs.appId().get())
                    .iterator();
            try {
                while (iterator.hasNext()) {
                    Color itemColor = iterator.next();
                    // getJSONObject throws JSONException when the id has no entry in the
                    // collection, and the catch lets the loop go on with the next row.
                    try {
                        // The flags are tested in a fixed order and only the first true one is
                        // used: a row with both isItem and isMenu set updates Data.items alone,
                        // and a row with no flag set changes nothing.
                        if (itemColor.isItem) {
                            Data.items.getJSONObject(itemColor.id).put("color", itemColor.color);
                        } else if (itemColor.isMenu) {
                            Data.menus.getJSONObject(itemColor.id).put("color", itemColor.color);
                        } else if (itemColor.isCategoryItems) {
                            Data.categories.getJSONObject(itemColor.id).put("color", itemColor.color);
                        } else if (itemColor.isCategoryMenus) {
                            Data.categoriesMenu.getJSONObject(itemColor.id).put("color", itemColor.color);
                        }
                    } catch (JSONException e) {

                    }
                }
            } finally {
                // Closing in finally releases the query's database resources even if the loop
                // throws.
                iterator.close();
            }

        } catch (SQLException e1) {
            e1.printStackTrace();
        }


    }
}
