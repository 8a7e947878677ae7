// Stand-in for Google Mobile Ads (not served by any registry) under the shortened names the code calls.
package admanager;

/**
 * An Ad Manager request (AdManagerAdRequest); RequestExtrasBuilder a(k, v) adds custom targeting, h() builds.
 * No ad is served, so the targeting is not kept.
 */
public final class RequestExtras {
    private RequestExtras() {}

    public static final class RequestExtrasBuilder {
        public RequestExtrasBuilder a(String key, String value) {
            return this;
        }

        public RequestExtras h() {
            return new RequestExtras();
        }
    }
}
