// Stand-in for Google Mobile Ads (not served by any registry): only the members the code calls.
package com.google.android.gms.ads;

/** Why an ad request failed; this stand-in only ever reports no fill (code 3). */
public class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
