package com.fenrelia.digicaisse;

public class Log {
    public static final String APP_DEBUG_TAG = "MREP";

    /**
     * Joins the arguments with a tab after each one, ends the line with a newline, and logs it at
     * error level under APP_DEBUG_TAG.
     */
    public static void msg(Object... strings) {
        StringBuilder str = new StringBuilder();
        for (Object string : strings) {
            str.append(string);
            str.append("\t");
        }
        str.append("\n");
        android.util.Log.e(APP_DEBUG_TAG, str.toString());
    }
}
