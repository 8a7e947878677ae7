// Stand-in for Google UMP consent (not served by any registry) under the shortened names the code calls.
package v4;

import android.app.Activity;
import android.app.AlertDialog;

/** ConsentForm: a(activity, listener) = show, as a plain dialog whose dismissal is reported without an error. */
public class b_2 {
    b_2() {}

    public void a(Activity activity, OnDismissed listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("You gave your consent earlier on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> listener.onDismissed(null))
                .show();
    }

    public interface OnDismissed {
        void onDismissed(e_2 error);
    }
}
