// Stand-in for Google Mobile Ads (not served by any registry) under the shortened names the code calls.
package admanager;

import java.util.HashMap;
import java.util.Map;

/** An Ad Manager request (AdManagerAdRequest); RequestExtrasBuilder a(k, v) adds custom targeting, h() builds. */
public final class RequestExtras {
    private final Map<String, String> customTargeting;

    private RequestExtras(Map<String, String> customTargeting) {
        this.customTargeting = customTargeting;
    }

    public static final class RequestExtrasBuilder {
        private final Map<String, String> customTargeting = new HashMap<>();

        public RequestExtrasBuilder a(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public RequestExtras h() {
            return new RequestExtras(new HashMap<>(customTargeting));
        }
    }
}
