// Stand-in for Google Mobile Ads (not served by any registry): only the members the code calls.
package com.google.android.gms.ads.nativead;

/** Native ad options: Builder c(int) sets the AdChoices corner, h(request) the request, a() builds. */
public final class NativeAdOptions {
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;
    public static final int ADCHOICES_BOTTOM_RIGHT = 2;
    public static final int ADCHOICES_BOTTOM_LEFT = 3;

    private final int adChoicesPlacement;

    private NativeAdOptions(int adChoicesPlacement) {
        this.adChoicesPlacement = adChoicesPlacement;
    }

    public static final class Builder {
        private int adChoicesPlacement = ADCHOICES_TOP_RIGHT;

        public Builder c(int placement) {
            adChoicesPlacement = placement;
            return this;
        }

        public Builder h(admob.AdRequest request) {
            return this;
        }

        public NativeAdOptions a() {
            return new NativeAdOptions(adChoicesPlacement);
        }
    }
}
