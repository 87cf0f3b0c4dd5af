/*
 * Declares getter and setter pairs for an employee record: string id, name and code, an int type,
 * and six boolean can flags, each flag with its own pair.
 */
package io.realm;

public interface EmployeeRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$code();
    public void realmSet$code(String value);
    public boolean realmGet$canAddDiscount();
    public void realmSet$canAddDiscount(boolean value);
    public boolean realmGet$canUnlockAccess();
    public void realmSet$canUnlockAccess(boolean value);
    public boolean realmGet$canOpenCashDrawer();
    public void realmSet$canOpenCashDrawer(boolean value);
    public boolean realmGet$canSetPending();
    public void realmSet$canSetPending(boolean value);
    public boolean realmGet$canAddComments();
    public void realmSet$canAddComments(boolean value);
    public boolean realmGet$canCancelOrder();
    public void realmSet$canCancelOrder(boolean value);
    public int realmGet$type();
    public void realmSet$type(int value);
}
