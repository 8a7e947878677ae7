// Stand-in for Google UMP consent (not served by any registry) under the shortened names the code calls.
package v4;

import android.app.Activity;

/**
 * ConsentInformation, answering as a device where consent was obtained earlier: a() =
 * getConsentStatus (3 = obtained), b() = isConsentFormAvailable (the form to change the choice),
 * c(..) = requestConsentInfoUpdate, d() = canRequestAds (consent obtained or not required).
 */
public class c_2 {
    c_2() {}

    public int a() {
        return 3;
    }

    public boolean b() {
        return true;
    }

    public void c(Activity activity, d_2 params, OnUpdated onUpdated, OnUpdateFailed onFailed) {
        onUpdated.onUpdated();
    }

    public boolean d() {
        return a() == 3 || a() == 1;
    }

    public interface OnUpdated {
        void onUpdated();
    }

    public interface OnUpdateFailed {
        void onFailed(e_2 error);
    }
}
