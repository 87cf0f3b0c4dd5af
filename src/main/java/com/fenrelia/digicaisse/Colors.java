/*
 * Color constants parsed from hex strings into ARGB ints once, when the class loads. GRAY2 spells
 * out an ff alpha; the six-digit ones get an opaque alpha by default.
 */
package com.fenrelia.digicaisse;

import android.graphics.Color;

public class Colors {

    public static final int ORANGE2 = Color.parseColor("#F25C00");
    public static final int BLUE = Color.parseColor("#3498DB");
    public static final int GRAY = Color.parseColor("#EEEEEE");
    public static final int GRAY2 = Color.parseColor("#ffd5d5d5");
    public static final int GREEN = Color.parseColor("#27AE60");
    public static final int ORANGE = Color.parseColor("#CC5C2B");
}
