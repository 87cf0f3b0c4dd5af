/*
 * An ORMLite-mapped row of the ingredients table, with a generated integer id and a name; the
 * mapper builds rows through the no-argument constructor.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An ingredient
 */
@DatabaseTable(tableName = "ingredients")
public class Ingredient {

    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;

    @DatabaseField(columnName = NAME_FIELD)
    public String name;

    public Ingredient() {
        super();
    }

}
