// Stand-in for Google UMP consent (not served by any registry) under the shortened names the code calls.
package v4;

import android.app.Activity;

/** ConsentForm: a(activity, listener) = show. This stand-in never loads one. */
public interface b_2 {
    void a(Activity activity, OnDismissed listener);

    interface OnDismissed {
        void onDismissed(e_2 error);
    }
}
