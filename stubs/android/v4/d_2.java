// Stand-in for Google UMP consent (not served by any registry) under the shortened names the code calls.
package v4;

/** ConsentRequestParameters; a_2 is its Builder: b(flag) = setTagForUnderAgeOfConsent, a() = build. */
public class d_2 {
    private d_2() {}

    public static class a_2 {
        public a_2 b(boolean underAgeOfConsent) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
