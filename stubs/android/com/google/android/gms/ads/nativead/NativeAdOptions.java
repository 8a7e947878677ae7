// Stand-in for Google Mobile Ads (not served by any registry): only the members the code calls.
package com.google.android.gms.ads.nativead;

/** Native ad options: Builder c(int) sets the AdChoices corner, h(request) the request, a() builds. */
public final class NativeAdOptions {
    public static final int ADCHOICES_BOTTOM_RIGHT = 2;

    private NativeAdOptions() {}

    public static final class Builder {
        public Builder c(int placement) {
            return this;
        }

        public Builder h(admob.AdRequest request) {
            return this;
        }

        public NativeAdOptions a() {
            return new NativeAdOptions();
        }
    }
}
