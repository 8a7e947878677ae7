// Stand-in for Google UMP consent (not served by any registry): only the members the code calls.
package com.google.android.ump;

/** Why an update or a form failed. */
public class FormError {
    private final int errorCode;

    public FormError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
