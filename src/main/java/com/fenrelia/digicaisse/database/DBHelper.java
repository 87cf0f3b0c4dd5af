package com.fenrelia.digicaisse.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;
import com.fenrelia.digicaisse.OrderStatus;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database helper class
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Return value of createTableIfNotExists that onCreate takes as a fresh table, the trigger for
     * seeding the default manager.
     */
    public static final int SUCCESS = 1;

    // name of the database
    public static final String DATABASE_NAME = "data.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 302;

    /**
     * Shared instance handed out by getHelper. The DAO fields below are cached per instance.
     */
    public static DBHelper instance;

    // DAO objects, created lazily
    private Dao<DBEntryOrder, Integer> ordersDao = null;
    private Dao<Address, Integer> addressDao = null;
    private Dao<Client, Integer> clientDao = null;
    private Dao<Phone, Integer> phoneDao = null;
    private Dao<Color, Integer> colorsDao = null;
    private Dao<ItemCustom, Integer> customItemsDAO = null;


    /**
     * Constructor
     *
     * @param context the context
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     *
     * @param db database
     * @param connectionSource connection source
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Any failure is logged and rethrown, so opening the database fails.
        try {
            TableUtils.createTableIfNotExists(connectionSource, FileInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, DBEntryOrder.class);
            TableUtils.createTableIfNotExists(connectionSource, Client.class);
            TableUtils.createTableIfNotExists(connectionSource, Phone.class);
            TableUtils.createTableIfNotExists(connectionSource, Address.class);
            // The default manager is created only when this call reports SUCCESS, so it is seeded
            // together with a new users table. Arguments are name, code, type 0 (ADMIN) and all
            // six permissions true.
            int result = TableUtils.createTableIfNotExists(connectionSource, Employee.class);
            if (result == SUCCESS) {
                Dao<Employee, Integer> dao = getDao(Employee.class);
                Employee admin = new Employee("Manager", "000000", 0, true, true, true, true, true, true);
                dao.create(admin);
            }
            TableUtils.createTableIfNotExists(connectionSource, TicketResto.class);
            TableUtils.createTableIfNotExists(connectionSource, TicketRestoBatch.class);
            TableUtils.createTableIfNotExists(connectionSource, Fidelity.class);
            TableUtils.createTableIfNotExists(connectionSource, Ingredient.class);
            TableUtils.createTableIfNotExists(connectionSource, Color.class);
            TableUtils.createTableIfNotExists(connectionSource, ShoppingItem.class);
            TableUtils.createTableIfNotExists(connectionSource, ItemCustom.class);
            TableUtils.createTableIfNotExists(connectionSource, PreparationItem.class);
            TableUtils.createTableIfNotExists(connectionSource, ZTicket.class);
            TableUtils.createTableIfNotExists(connectionSource, CardItem.class);
            TableUtils.createTableIfNotExists(connectionSource, CardCategory.class);
            TableUtils.createTableIfNotExists(connectionSource, CardOption.class);
            TableUtils.createTableIfNotExists(connectionSource, CardOptionChoice.class);
            TableUtils.createTableIfNotExists(connectionSource, CardItemOption.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the
     * various data to match the new version number.
     *
     * @param db database
     * @param connectionSource connection source
     * @param oldVersion old version
     * @param newVersion new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int
            newVersion) {
        // Tables and columns are brought up to date before the data migrations below, because
        // those write fields such as can_cancel_order that older tables may lack. An error on one
        // table is logged and the next table is still processed.
        Set<String> tables = getExistingTables(db);
        updateOrCreateTable(db, connectionSource, tables, FileInfo.class);
        updateOrCreateTable(db, connectionSource, tables, DBEntryOrder.class);
        updateOrCreateTable(db, connectionSource, tables, Client.class);
        updateOrCreateTable(db, connectionSource, tables, Phone.class);
        updateOrCreateTable(db, connectionSource, tables, Address.class);
        updateOrCreateTable(db, connectionSource, tables, Employee.class);
        updateOrCreateTable(db, connectionSource, tables, TicketResto.class);
        updateOrCreateTable(db, connectionSource, tables, TicketRestoBatch.class);
        updateOrCreateTable(db, connectionSource, tables, Fidelity.class);
        updateOrCreateTable(db, connectionSource, tables, Ingredient.class);
        updateOrCreateTable(db, connectionSource, tables, Color.class);
        updateOrCreateTable(db, connectionSource, tables, ShoppingItem.class);
        updateOrCreateTable(db, connectionSource, tables, ItemCustom.class);
        updateOrCreateTable(db, connectionSource, tables, PreparationItem.class);
        updateOrCreateTable(db, connectionSource, tables, ZTicket.class);
        updateOrCreateTable(db, connectionSource, tables, CardItem.class);
        updateOrCreateTable(db, connectionSource, tables, CardCategory.class);
        updateOrCreateTable(db, connectionSource, tables, CardOption.class);
        updateOrCreateTable(db, connectionSource, tables, CardOptionChoice.class);
        updateOrCreateTable(db, connectionSource, tables, CardItemOption.class);

        // Below 277, admins get all three permissions. Other employees get cancel and drawer but
        // not unlock access. Discount, reprint and remove permissions are left as stored.
        if (oldVersion < 277) {
            try {
                Dao<Employee, Integer> dao = getDao(Employee.class);
                List<Employee> employees = dao.queryForAll();
                for (Employee e : employees) {
                    if (e.isAdmin()) {
                        e.canCancelOrder = true;
                        e.canOpenCashDrawer = true;
                        e.canUnlockAccess = true;
                    } else {
                        e.canCancelOrder = true;
                        e.canOpenCashDrawer = true;
                        e.canUnlockAccess = false;
                    }
                    dao.update(e);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Below 282, every finished order is marked with Z ticket 1.
        if (oldVersion < 282) {

            try {
                Dao<DBEntryOrder, Integer> dao = getDao(DBEntryOrder.class);
                UpdateBuilder<DBEntryOrder, Integer> updateBuilder = dao.updateBuilder();
                updateBuilder.where().eq(DBEntryOrder.STATUS_FIELD, OrderStatus.COMMANDE_TERMINEE.code);
                updateBuilder.updateColumnValue(DBEntryOrder.Z_TICKET_FIELD, 1);
                updateBuilder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns the set of all tables existing in the database.
     *
     * @param db readable database
     * @return Set of existing table names
     */
    private static Set<String> getExistingTables(SQLiteDatabase db) {
        Set<String> tables = new HashSet<String>();
        // sqlite_master lists every table in this database, including internal ones such as
        // android_metadata.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            String table = cursor.getString(cursor.getColumnIndex("name"));
            tables.add(table);
        }
        cursor.close();
        return tables;
    }

    /**
     * Creates table if does not exist or updates already existing table with recently added columns.
     *
     * @param db         SQLite database
     * @param connection database connection
     * @param existing   existing tables in database
     * @param clazz      class of the respective table
     */
    private static void updateOrCreateTable(SQLiteDatabase db, ConnectionSource connection,
                                            Set<String> existing, Class clazz) {
        try {
            // The table name comes from the class annotation, for example "colors" for Color.
            DatabaseTableConfig config = DatabaseTableConfig.fromClass(connection, clazz);
            String tableName = config.getTableName();
            // Existing tables are only extended. Columns are never dropped or retyped.
            if (existing.contains(tableName)) {
                addMissingColumns(db, config);
            } else {
                TableUtils.createTableIfNotExists(connection, clazz);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }
    }

    /**
     * Adds missing columns to some table
     *
     * @param db      SQLite database
     * @param config configuration of the respective table
     */
    private static void addMissingColumns(SQLiteDatabase db, DatabaseTableConfig config) {
        Map<String, String> columns = getAllColumns(config);
        String tableName = config.getTableName();
        String[] existingColumns = getExistingColumns(db, tableName);
        // What is left in columns afterwards are the fields that have no column in the table yet.
        for (String column : existingColumns) {
            columns.remove(column);
        }
        // The loop stops at the first failing ALTER, so later missing columns of this table stay
        // absent until the next upgrade.
        try {
            for (Map.Entry<String, String> column : columns.entrySet()) {
                StringBuilder builder = new StringBuilder();
                builder.append("ALTER TABLE ").append(tableName);
                builder.append(" ADD COLUMN ");
                builder.append(column.getKey()).append(" ");
                builder.append(column.getValue());
                String query = builder.toString();
                db.execSQL(query);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns collection of all the table's fields.
     *
     * @param config configuration of the respective table
     * @return Map of columns fields with their types
     */
    public static Map<String, String> getAllColumns(DatabaseTableConfig config) {
        // Maps each column name to the type word used in ALTER TABLE. Foreign fields and foreign
        // collections are skipped, so such columns are never added by an upgrade. Any other field
        // type, such as Date, gets an empty type, which SQLite accepts as a column with no
        // declared type.
        Map<String, String> columns = new HashMap<String, String>();

        try {
            FieldType[] fields = config.getFieldTypes(null);
            for (FieldType field : fields) {
                if (field.isForeign() | field.isForeignCollection()) {
                    continue;
                }
                String column = field.getColumnName();
                Class clazz = field.getField().getType();
                String type = "";
                if (clazz == boolean.class || clazz == Boolean.class) {
                    type = "BOOLEAN";
                } else if (clazz == byte.class || clazz == Byte.class) {
                    type = "BYTE";
                } else if (clazz == float.class || clazz == Float.class) {
                    type = "FLOAT";
                } else if (clazz == double.class || clazz == Double.class) {
                    type = "DOUBLE";
                } else if (clazz == int.class || clazz == Integer.class) {
                    type = "INTEGER";
                } else if (clazz == short.class || clazz == Short.class) {
                    type = "SHORT";
                } else if (clazz == long.class || clazz == Long.class) {
                    type = "LONG";
                } else if (clazz == char.class || clazz == Character.class) {
                    type = "CHAR";
                } else if (clazz == String.class) {
                    type = "VARCHAR";
                }
                columns.put(column, type);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Returns collection of existing table columns.
     *
     * @param db    database to check for
     * @param table table name to check for
     * @return Array of the column names
     */
    private static String[] getExistingColumns(SQLiteDatabase db, String table) {
        // Only the cursor's column names are used, so this works on an empty table too.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        String[] columns = cursor.getColumnNames();
        cursor.close();
        return columns;
    }

    /**
     * Returns a dao object for the orders table.
     *
     * @return an order database instance
     * @throws java.sql.SQLException
     */
    public Dao<DBEntryOrder, Integer> getOrdersDao() throws SQLException {
        // Created on first use and reused after that. If getDao throws, the field stays null and
        // the next call tries again.
        if (ordersDao == null) {
            ordersDao = getDao(DBEntryOrder.class);
        }
        return ordersDao;
    }

    /**
     * Returns a dao object for the addresses table.
     *
     * @return an address DB instance
     * @throws java.sql.SQLException
     */
    public Dao<Address, Integer> getAddressDao() throws SQLException {
        if (addressDao == null) {
            addressDao = getDao(Address.class);
        }
        return addressDao;
    }

    /**
     * Returns a dao object for the clients table.
     *
     * @return a client DB instance
     * @throws java.sql.SQLException
     */
    public Dao<Client, Integer> getClientDao() throws SQLException {
        if (clientDao == null) {
            clientDao = getDao(Client.class);
        }
        return clientDao;
    }

    /**
     * Returns a dao object for the phones table.
     *
     * @return a phone DB instance
     * @throws java.sql.SQLException
     */
    public Dao<Phone, Integer> getPhoneDao() throws SQLException {
        if (phoneDao == null) {
            phoneDao = getDao(Phone.class);
        }
        return phoneDao;
    }

    /**
     * Returns a dao object for the colors table.
     *
     * @return a color DB instance
     * @throws java.sql.SQLException
     */
    public Dao<Color, Integer> getColorsDao() throws SQLException {
        if (colorsDao == null) {
            colorsDao = getDao(Color.class);
        }
        return colorsDao;
    }

    /**
     * Returns a dao object for the custom Items table.
     *
     * @return a custom item DB instance
     * @throws java.sql.SQLException
     */
    public Dao<ItemCustom, Integer> getCustomItemsDAO() throws SQLException {
        if (customItemsDAO == null) {
            customItemsDAO = getDao(ItemCustom.class);
        }
        return customItemsDAO;
    }

    /**
     * Returns database instance.
     *
     * @param context context
     * @return a database instance
     */
    public static synchronized DBHelper getHelper(Context context) {
        // The first context passed creates the single helper. Contexts passed on later calls are
        // ignored.
        if (instance == null)
            instance = new DBHelper(context);

        return instance;
    }

}
