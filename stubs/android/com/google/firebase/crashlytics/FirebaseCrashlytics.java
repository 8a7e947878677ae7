// Stand-in for Firebase Crashlytics (not served by any registry): no crash server here, so reports
// go to the log while collection is on.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean enabled;
    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCustomKey(String key, String value) {
        if (enabled) {
            Log.i(TAG, key + "=" + value);
        }
    }

    public void recordException(Throwable throwable) {
        if (enabled && throwable != null) {
            Log.w(TAG, "non-fatal (user " + userId + ")", throwable);
        }
    }
}
