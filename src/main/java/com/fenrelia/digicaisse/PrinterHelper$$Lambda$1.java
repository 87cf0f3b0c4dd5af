/*
 * Provides one shared Comparator, returned by lambdaFactory$, that casts both arguments to Double
 * and takes its ordering from PrinterHelper._lambda$static$0. Passing any argument that is not a
 * Double throws ClassCastException.
 */
package com.fenrelia.digicaisse;

import java.util.Comparator;

final /* synthetic */ class PrinterHelper$$Lambda$1 implements Comparator {
    private static final PrinterHelper$$Lambda$1 instance;

    static {
        instance = new PrinterHelper$$Lambda$1();
    }

    private PrinterHelper$$Lambda$1() {
    }

    public static Comparator lambdaFactory$() {
        return instance;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return PrinterHelper._lambda$static$0((Double) obj, (Double) obj2);
    }
}
