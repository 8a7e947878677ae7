// Stand-in for Google UMP consent (not served by any registry): only the members the code calls.
package com.google.android.ump;

/** The parameters of a consent information update. */
public class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
