package io.onthe.media.sdk;

import android.text.TextUtils;

/**
 * The parameters every standard event carries. A new instance takes the domain, debug id and
 * referrer set by IoSdk.init and the URL of the page sent before.
 */
class RequireParams {
    static final String urlKey = "url";
    static final String pageKey = "title";

    private static String initDomain;
    private static String initDebugId;
    private static String initReferrer;
    private static String lastUrl;
    private static String previousForRead;

    private final String domain;
    private final String debugId;
    private final String referrer;
    private final String previousUrl;
    private String errorString = "";

    RequireParams() {
        domain = initDomain;
        debugId = initDebugId;
        referrer = initReferrer;
        previousUrl = lastUrl;
    }

    static void init(String domain, String debugId, String referrer) {
        initDomain = domain;
        initDebugId = debugId;
        initReferrer = referrer;
    }

    /**
     * Called once a page view is sent: its previous URL becomes the one its read events carry.
     */
    static void pageSent(String url, String previous) {
        previousForRead = previous;
        lastUrl = url;
    }

    static String getPreviousForRead() {
        return previousForRead;
    }

    String getDomain() {
        return domain;
    }

    String getDebugId() {
        return debugId;
    }

    String getPlatform() {
        return "android";
    }

    String getPreviousUrl() {
        return previousUrl;
    }

    String getReferrer() {
        return referrer;
    }

    String getErrorString() {
        return errorString;
    }

    /**
     * The tracker needs a project, a user key and a domain before any event.
     */
    boolean validateBaseParams() {
        if (TextUtils.isEmpty(UserData.getUserProjectId()) || TextUtils.isEmpty(UserData.getUserKey())) {
            errorString = "not initialized";
            return false;
        }
        if (TextUtils.isEmpty(domain)) {
            errorString = "domain is null";
            return false;
        }
        return true;
    }
}
