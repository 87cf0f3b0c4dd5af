// Stand-in for the Crittercism SDK (com.crittercism:crittercism-android-agent), which no registry
// serves: only the members this project calls. Nothing is reported anywhere; logged exceptions
// are written to System.err.
package com.crittercism.app;

public final class Crittercism {

    private Crittercism() {
    }

    public static void logHandledException(Throwable throwable) {
        System.err.println("Crittercism.logHandledException: " + throwable);
    }

    public static void setUsername(String username) {
    }
}
