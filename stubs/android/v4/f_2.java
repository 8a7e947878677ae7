// Stand-in for Google UMP consent (not served by any registry) under the shortened names the code calls.
package v4;

import android.app.Activity;
import android.content.Context;

/** UserMessagingPlatform: a(ctx) = getConsentInformation, b(activity, ok, fail) = loadConsentForm. */
public final class f_2 {
    private static final c_2 consentInformation = new c_2();

    private f_2() {}

    public static c_2 a(Context context) {
        return consentInformation;
    }

    /** Loads the form where one is available; elsewhere loading fails (error code 1, internal). */
    public static void b(Activity activity, OnLoaded onLoaded, OnLoadFailed onFailed) {
        if (consentInformation.b()) {
            onLoaded.onLoaded(new b_2());
        } else {
            onFailed.onFailed(new e_2(1));
        }
    }

    public interface OnLoaded {
        void onLoaded(b_2 form);
    }

    public interface OnLoadFailed {
        void onFailed(e_2 error);
    }
}
