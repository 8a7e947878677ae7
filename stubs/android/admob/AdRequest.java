// Stand-in for Google Mobile Ads (not served by any registry) under the shortened names the code calls.
package admob;

/** An ad request (gms AdRequest); AdRequestBuilder b(flag) sets a flag of the request, a() builds. */
public final class AdRequest {
    private AdRequest() {}

    public static final class AdRequestBuilder {
        public AdRequestBuilder b(boolean flag) {
            return this;
        }

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
