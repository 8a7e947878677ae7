// Stand-in for Google UMP consent (not served by any registry): only the members the code calls.
package com.google.android.ump;

import android.app.Activity;

/**
 * Consent information, answering as a device where consent was obtained earlier: the consent
 * status is 3 (obtained), a form to change the choice is available, an update succeeds at once and
 * ads may be requested (consent obtained or not required, status 1).
 */
public class ConsentInformation {
    ConsentInformation() {}

    public int getConsentStatus() {
        return 3;
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return getConsentStatus() == 3 || getConsentStatus() == 1;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
