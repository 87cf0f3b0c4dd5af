/*
 * Holds one permission name as a string constant under Manifest.permission.
 */
package com.fenrelia.digicaisse;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenrelia.digicaisse.temp.permission.C2D_MESSAGE";
    }
}
