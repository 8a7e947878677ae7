// Stand-in for Google UMP consent (not served by any registry): only the members the code calls.
package com.google.android.ump;

import android.content.Context;

/** The process-wide consent information, and the consent form to load. */
public final class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    /** Loads the form where one is available; elsewhere loading fails (error code 1, internal). */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess, OnConsentFormLoadFailureListener onFailure) {
        if (consentInformation.isConsentFormAvailable()) {
            onSuccess.onConsentFormLoadSuccess(new ConsentForm());
        } else {
            onFailure.onConsentFormLoadFailure(new FormError(1));
        }
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }
}
