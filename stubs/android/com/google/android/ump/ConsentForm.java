// Stand-in for Google UMP consent (not served by any registry): only the members the code calls.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

/** The consent form, shown as a plain dialog whose dismissal is reported without an error. */
public class ConsentForm {
    ConsentForm() {}

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("You gave your consent earlier on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
