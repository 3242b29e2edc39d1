// Stand-in for the crash-reporting service, whose library is not served here. It collects and
// sends nothing anywhere (see the README's list of stand-ins).
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Nothing is collected either way.
    }

    public void sendUnsentReports() {
        // Nothing is collected, so there is nothing to send.
    }
}
