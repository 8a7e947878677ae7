// Stand-in for Google Mobile Ads (not served by any registry): only the members the code calls.
package com.google.android.gms.ads.admanager;

/** An ad request; no ad is served, so its custom targeting is not kept. */
public final class AdManagerAdRequest {
    private AdManagerAdRequest() {}

    public static final class Builder {
        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
