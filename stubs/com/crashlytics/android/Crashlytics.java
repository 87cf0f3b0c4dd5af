// Stand-in for the Crashlytics SDK (com.crashlytics.sdk.android:crashlytics), which no registry
// serves: only the members this project calls. Nothing is reported anywhere; logged exceptions
// are written to System.err.
package com.crashlytics.android;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        System.err.println("Crashlytics.logException: " + throwable);
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }
}
