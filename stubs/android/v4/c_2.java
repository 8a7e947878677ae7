// Stand-in for Google UMP consent (not served by any registry) under the shortened names the code calls.
package v4;

import android.app.Activity;

/**
 * ConsentInformation, answering as a device where consent is not required: a() = getConsentStatus
 * (1 = not required), b() = isConsentFormAvailable, c(..) = requestConsentInfoUpdate,
 * d() = canRequestAds.
 */
public class c_2 {
    c_2() {}

    public int a() {
        return 1;
    }

    public boolean b() {
        return false;
    }

    public void c(Activity activity, d_2 params, OnUpdated onUpdated, OnUpdateFailed onFailed) {
        onUpdated.onUpdated();
    }

    public boolean d() {
        return true;
    }

    public interface OnUpdated {
        void onUpdated();
    }

    public interface OnUpdateFailed {
        void onFailed(e_2 error);
    }
}
