/*
 * Holds the session in static fields that any class reads directly. save copies each field except
 * minFidelity into a Bundle under a key equal to the field's name, and restore reads them back
 * under the same keys. Restoring from a bundle that holds none of these keys gives an empty name
 * and every right false. minFidelity is not part of the bundle, so restore leaves it as it was.
 */
package com.fenrelia.digicaisse;

import android.os.Bundle;

/**
 * The session: the logged-in employee's name and rights, and the training mode. Saved in the
 * activity's bundle so a re-created activity keeps them.
 */
public class State {
    /**
     * Starts as "" and restore falls back to "" too, so code comparing or showing the name does
     * not meet null from here.
     */
    public static String currentUserName = "";
    public static boolean currentUserIsAdmin;
    public static boolean currentUserIsSuperAdmin;
    public static boolean currentUserCanOpenCashDrawer;
    public static boolean currentUserCanUnlockAccess;
    public static boolean currentUserCanCancelOrder;
    public static boolean currentUserCanAddDiscount;
    public static boolean currentUserCanPrintAgain;
    public static boolean currentUserCanRemoveItems;
    public static boolean isInTrainingMode;
    public static float minFidelity;

    /**
     * Keys must stay identical to those in restore; a key renamed in only one method silently
     * reads back as false or "".
     */
    public static void save(Bundle bundle) {
        bundle.putString("currentUserName", currentUserName);
        bundle.putBoolean("currentUserIsAdmin", currentUserIsAdmin);
        bundle.putBoolean("currentUserIsSuperAdmin", currentUserIsSuperAdmin);
        bundle.putBoolean("currentUserCanOpenCashDrawer", currentUserCanOpenCashDrawer);
        bundle.putBoolean("currentUserCanUnlockAccess", currentUserCanUnlockAccess);
        bundle.putBoolean("currentUserCanCancelOrder", currentUserCanCancelOrder);
        bundle.putBoolean("currentUserCanAddDiscount", currentUserCanAddDiscount);
        bundle.putBoolean("currentUserCanPrintAgain", currentUserCanPrintAgain);
        bundle.putBoolean("currentUserCanRemoveItems", currentUserCanRemoveItems);
        bundle.putBoolean("isInTrainingMode", isInTrainingMode);
    }

    /**
     * getBoolean returns false for a missing key, so an incomplete bundle grants fewer rights,
     * never more.
     */
    public static void restore(Bundle bundle) {
        currentUserName = bundle.getString("currentUserName", "");
        currentUserIsAdmin = bundle.getBoolean("currentUserIsAdmin");
        currentUserIsSuperAdmin = bundle.getBoolean("currentUserIsSuperAdmin");
        currentUserCanOpenCashDrawer = bundle.getBoolean("currentUserCanOpenCashDrawer");
        currentUserCanUnlockAccess = bundle.getBoolean("currentUserCanUnlockAccess");
        currentUserCanCancelOrder = bundle.getBoolean("currentUserCanCancelOrder");
        currentUserCanAddDiscount = bundle.getBoolean("currentUserCanAddDiscount");
        currentUserCanPrintAgain = bundle.getBoolean("currentUserCanPrintAgain");
        currentUserCanRemoveItems = bundle.getBoolean("currentUserCanRemoveItems");
        isInTrainingMode = bundle.getBoolean("isInTrainingMode");
    }
}
