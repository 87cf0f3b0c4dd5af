/*
 * Declares a class whose only member is a private static string constant.
 */
package com.fenrelia.digicaisse;

public class Temp2 {
    private static final String WS_URL = "";
}
