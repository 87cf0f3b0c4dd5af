/*
 * Defines a Realm-stored employee with a name, a code, a numeric role type and six permission
 * flags, keyed by a string id. The role constants give the values type takes, and isAdmin compares
 * type against ADMIN alone. The full constructor sets every value except id through the realmSet$
 * accessors, and the field-name constants spell out each persisted field.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.EmployeeRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Employee extends RealmObject implements EmployeeRealmProxyInterface {
    // Roles
    public static final int ADMIN = 0;
    public static final int CASHIER = 1;
    public static final int DELIVERY_GUY = 2;
    public static final int SUB_ADMIN = 3;

    /**
     * Primary key; the full constructor has no id parameter, so id stays null until it is set
     * separately.
     */
    @PrimaryKey
    public String id;
    public String name;
    public String code;
    public int type;

    // Allowed actions
    public boolean canOpenCashDrawer;
    public boolean canUnlockAccess;
    public boolean canCancelOrder;
    public boolean canAddDiscount;
    public boolean canAddComments;
    public boolean canSetPending;

    // Fields
    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";
    public static final String CODE_FIELD = "code";
    public static final String TYPE_FIELD = "type";
    public static final String CAN_OPEN_CASH_DRAWER_FIELD = "canOpenCashDrawer";
    public static final String CAN_UNLOCK_ACCESS_FIELD = "canUnlockAccess";
    public static final String CAN_CANCEL_ORDER_FIELD = "canCancelOrder";
    public static final String CAN_ADD_DISCOUNT_FIELD = "canAddDiscount";
    public static final String CAN_ADD_COMMENTS = "canAddComments";
    public static final String CAN_SET_PENDING = "canSetPending";

    /**
     * No-argument constructor, needed by Realm to create instances; fields keep Java defaults, so
     * type is 0, which equals ADMIN, and every flag is false.
     */
    public Employee() {
    }

    /**
     * Sets each value through the realmSet$ accessors, as the rest of the class does, so the same
     * code works on managed and unmanaged objects.
     */
    public Employee(String name, String code, int type, boolean canOpenCashDrawer, boolean canUnlockAccess,
                    boolean canCancelOrder, boolean canAddDiscount, boolean canAddComments, boolean canSetPending) {
        realmSet$name(name);
        realmSet$code(code);
        realmSet$type(type);
        realmSet$canOpenCashDrawer(canOpenCashDrawer);
        realmSet$canUnlockAccess(canUnlockAccess);
        realmSet$canCancelOrder(canCancelOrder);
        realmSet$canAddDiscount(canAddDiscount);
        realmSet$canAddComments(canAddComments);
        realmSet$canSetPending(canSetPending);
    }

    /**
     * True only when type is 0 (ADMIN); for example type 3 (SUB_ADMIN) gives false, while a
     * default-constructed Employee has type 0 and so counts as admin.
     */
    public boolean isAdmin() {
        return realmGet$type() == ADMIN;
    }

    /**
     * Accessors required by EmployeeRealmProxyInterface; they touch the plain fields here, and
     * Realm's proxy overrides them on managed objects.
     */
    @Override
    public boolean realmGet$canAddComments() {
        return canAddComments;
    }

    @Override
    public boolean realmGet$canAddDiscount() {
        return canAddDiscount;
    }

    @Override
    public boolean realmGet$canCancelOrder() {
        return canCancelOrder;
    }

    @Override
    public boolean realmGet$canOpenCashDrawer() {
        return canOpenCashDrawer;
    }

    @Override
    public boolean realmGet$canSetPending() {
        return canSetPending;
    }

    @Override
    public boolean realmGet$canUnlockAccess() {
        return canUnlockAccess;
    }

    @Override
    public String realmGet$code() {
        return code;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$canAddComments(boolean canAddComments) {
        this.canAddComments = canAddComments;
    }

    @Override
    public void realmSet$canAddDiscount(boolean canAddDiscount) {
        this.canAddDiscount = canAddDiscount;
    }

    @Override
    public void realmSet$canCancelOrder(boolean canCancelOrder) {
        this.canCancelOrder = canCancelOrder;
    }

    @Override
    public void realmSet$canOpenCashDrawer(boolean canOpenCashDrawer) {
        this.canOpenCashDrawer = canOpenCashDrawer;
    }

    @Override
    public void realmSet$canSetPending(boolean canSetPending) {
        this.canSetPending = canSetPending;
    }

    @Override
    public void realmSet$canUnlockAccess(boolean canUnlockAccess) {
        this.canUnlockAccess = canUnlockAccess;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }
}
