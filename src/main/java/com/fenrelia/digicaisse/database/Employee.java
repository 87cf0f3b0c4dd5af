/*
 * Maps one row of the users table: an employee's name, unlock code, role number and a set of
 * permission flags. The role is a plain int compared against ADMIN, CASHIER and DELIVERY_GUY, and
 * the permission flags are stored apart from it, so a role never grants a permission by itself;
 * DBHelper seeds a Manager row with type 0 and every flag true, and its upgrade step uses isAdmin
 * to choose the flags to write.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Employee representation
 */
@DatabaseTable(tableName = "users")
public class Employee {

    public static final int ADMIN = 0;
    public static final int CASHIER = 1;
    public static final int DELIVERY_GUY = 2;

    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";
    public static final String CODE_FIELD = "code";
    public static final String TYPE_FIELD = "type";
    /**
     * Column names differ from the Java field names (canOpenCashDrawer is stored as open_drawer),
     * so queries must use these constants rather than field names.
     */
    public static final String CAN_OPEN_CASH_DRAWER_FIELD = "open_drawer";
    public static final String CAN_UNLOCK_ACCESS_FIELD = "unlock_access";
    public static final String CAN_CANCEL_ORDER_FIELD = "can_cancel_order";
    public static final String CAN_ADD_DISCOUNT_FIELD = "can_add_discount";
    public static final String CAN_PRINT_AGAIN_FIELD = "can_print_again";
    public static final String CAN_REMOVE_ITEMS = "can_remove_items";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;

    @DatabaseField(columnName = NAME_FIELD)
    public String name;

    @DatabaseField(columnName = CODE_FIELD)
    public String code;

    @DatabaseField(columnName = TYPE_FIELD)
    public int type; // ADMIN, CASHIER or DELIVERY_GUY

    @DatabaseField(columnName = CAN_OPEN_CASH_DRAWER_FIELD)
    public boolean canOpenCashDrawer;

    @DatabaseField(columnName = CAN_UNLOCK_ACCESS_FIELD)
    public boolean canUnlockAccess;

    @DatabaseField(columnName = CAN_CANCEL_ORDER_FIELD)
    public boolean canCancelOrder;

    @DatabaseField(columnName = CAN_ADD_DISCOUNT_FIELD)
    public boolean canAddDiscount;

    @DatabaseField(columnName = CAN_PRINT_AGAIN_FIELD)
    public boolean canPrintAgain;

    @DatabaseField(columnName = CAN_REMOVE_ITEMS)
    public boolean canRemoveItems;

    /**
     * Constructor
     */
    public Employee() {
        // ORMLite needs this no-argument constructor to build instances from query results.
        super();
    }

    /**
     * Constructor
     *
     * @param name                employee name
     * @param code                unlock code
     * @param type                type
     * @param canOpenCashDrawer   can open cash drawer
     * @param canUnlockAccess     can unlock access
     * @param canCancelOrder      can cancel order
     * @param canAddDiscount      can add discount
     * @param canPrintAgain       can print again
     * @param canRemoveItems      can remove items
     */
    public Employee(String name, String code, int type, boolean canOpenCashDrawer, boolean canUnlockAccess, boolean
            canCancelOrder, boolean canAddDiscount, boolean canPrintAgain, boolean canRemoveItems) {
        // The id is left at 0 so ORMLite assigns the generated key when the row is created.
        super();
        this.name = name;
        this.code = code;
        this.type = type;
        this.canOpenCashDrawer = canOpenCashDrawer;
        this.canUnlockAccess = canUnlockAccess;
        this.canCancelOrder = canCancelOrder;
        this.canAddDiscount = canAddDiscount;
        this.canPrintAgain = canPrintAgain;
        this.canRemoveItems = canRemoveItems;
    }

    /**
     * @return if employee is an admin
     */
    public boolean isAdmin() {
        // Compares with the literal 0, which equals ADMIN; a CASHIER (1) or DELIVERY_GUY (2)
        // returns false whatever permission flags it holds.
        return (type == 0);
    }
}
