/*
 * Sends messages to Logcat under the CNCLogin tag, but only while the public enabled flag, false
 * at start, is set.
 */
package cz.dornetix.login;

import android.util.Log;

abstract class DebugLog {
    public static boolean enabled = false;

    public static void log(String message) {
        if (enabled) {
            Log.i("CNCLogin", message);
        }
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
