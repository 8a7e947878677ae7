package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.article.Issue;
import app.cnc.CncUtils;
import app.cnc.HttpClientProvider;
import app.cnc.ScreenUtils;

import cz.dornetix.login.LoginManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Entitlement of this device and user, as the content server reports it. Nothing in the app
 * grants access by itself: until the server has answered (and whenever it has not said so) the
 * user has no subscription, no premium access and no archive, and ads are shown.
 *
 * Endpoints on the content server (host www.news-portal.example, the host the receipt upload of
 * app.billing.ReceiptManager uses; every request carries the headers CNC-Device-ID and
 * CNC-Auth-Token from CncUtils.getAuthHeaders):
 * <ul>
 * <li>GET  /app_export/mobile_app_access/&lt;deviceId&gt; → JSON object
 *   {"status":int, "state":int, "subscription":bool, "premium":bool, "archive":bool,
 *    "expires":"text", "product":"sku"};
 *   missing keys read as 0 / false / "".
 *   status 4 or 5 = this app version can no longer buy (update prompt); state = vendor state of
 *   the subscription (4, 5 ended, 7 expired).</li>
 * <li>POST /app_export/mobile_app_voucher/&lt;deviceId&gt; form action=redeem|activate|clear,
 *   code=... → {"result":int}: 1 retry, 2 accepted, -1 invalid, -2 expired.</li>
 * <li>POST /app_export/mobile_app_push/&lt;deviceId&gt; form action=register|unregister, token=...
 *   → any 2xx answer means done.</li>
 * </ul>
 */
public final class AccessUtils {

    private static final String BASE_URL = "https://www.news-portal.example/app_export/";
    private static final String PREFS = "access";
    private static final String KEY_STATE = "state";
    private static final String ACCOUNT_URL = "https://login.publisher.example/account";

    /** The last answer of the server; an empty object means "nothing granted". */
    private static volatile JSONObject state;

    private AccessUtils() {
    }

    // region state

    private static SharedPreferences prefs() {
        return data.AppSettings.appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject state() {
        JSONObject s = state;
        if (s == null) {
            s = readStored();
            state = s;
        }
        return s;
    }

    private static JSONObject readStored() {
        try {
            String json = prefs().getString(KEY_STATE, null);
            if (!TextUtils.isEmpty(json)) {
                return new JSONObject(json);
            }
        } catch (Exception e) {
            // unreadable cache: nothing granted
        }
        return new JSONObject();
    }

    private static void storeState(JSONObject json) {
        state = json;
        prefs().edit().putString(KEY_STATE, json.toString()).apply();
    }

    /** Reads the last known entitlement from the cache (no network). */
    public static void loadUserInfo(Context context) {
        state = readStored();
    }

    /**
     * Asks the server for the entitlement and keeps its answer. Blocking: call it off the main
     * thread. When the server cannot be reached the last answer stays.
     */
    public static void refresh(Context context) {
        try {
            JSONObject json = fetchJson(newRequest("mobile_app_access/", null));
            if (json != null) {
                storeState(json);
            }
        } catch (Exception e) {
            // keep the last known state
        }
    }

    public static void refreshAccess(Context context) {
        refresh(context);
    }

    // endregion

    // region checks (default: no access)

    public static boolean hasSubscription(Context context) {
        return state().optBoolean("subscription", false);
    }

    public static boolean hasAccess(Context context) {
        JSONObject s = state();
        return s.optBoolean("subscription", false) || s.optBoolean("premium", false);
    }

    public static boolean hasFullAccess(Context context) {
        return hasAccess(context);
    }

    public static boolean hasPremiumAccess(Context context) {
        return hasAccess(context);
    }

    public static boolean isPremium(Context context) {
        return hasAccess(context);
    }

    /** Full version for the issue: paid access, or the issue itself was bought. */
    public static boolean isFullVersion(Issue issue) {
        return hasAccess(data.AppSettings.appContext()) || (issue != null && VoucherDialogs.hasPurchase(issue, data.AppSettings.appContext()));
    }

    public static boolean canAccessArchive(Activity activity) {
        return state().optBoolean("archive", false);
    }

    public static boolean isArchived(Activity activity) {
        return canAccessArchive(activity);
    }

    /** Ads are shown to everyone without paid access. */
    public static boolean showAds(Context context) {
        return !hasAccess(context);
    }

    public static boolean isAdsEnabled(Context context) {
        return showAds(context);
    }

    public static boolean canShowOffers(Context context) {
        return showAds(context);
    }

    public static int getStatus() {
        return state().optInt("status", 0);
    }

    public static int getSubscriptionState() {
        return state().optInt("state", 0);
    }

    public static String getExpiryDate() {
        return state().optString("expires", "");
    }

    public static String getProductId() {
        return state().optString("product", "");
    }

    /** The store page of this app. */
    public static String getStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + data.AppSettings.appContext().getPackageName();
    }

    // endregion

    // region login and account

    public static void login(Activity activity) {
        LoginManager.startLogin(activity);
    }

    public static void signIn(Activity activity) {
        LoginManager.startLogin(activity);
    }

    public static void openLogin(Activity activity) {
        LoginManager.startLogin(activity);
    }

    public static void signOut(Activity activity) {
        LoginManager.startLogout(activity);
    }

    /** Logged in: the account page; logged out: the login. */
    public static void openAccount(Activity activity) {
        if (LoginManager.isLoggedIn()) {
            ScreenUtils.openUrl(ACCOUNT_URL, activity);
        } else {
            LoginManager.startLogin(activity);
        }
    }

    // endregion

    // region vouchers

    /**
     * Redeems a voucher code. Blocking. Returns the server's result (1 retry, 2 accepted,
     * -1 invalid, -2 expired) or 0 when there was no usable answer.
     */
    public static Integer redeem(String code, Context context) {
        return postVoucher("redeem", code);
    }

    public static void activate(String code, Context context) {
        postVoucher("activate", code);
    }

    public static void clearPurchase(String code, Context context) {
        postVoucher("clear", code);
    }

    private static int postVoucher(String action, String code) {
        try {
            RequestBody body = new FormBody.Builder()
                    .add("action", action)
                    .add("code", code == null ? "" : code)
                    .build();
            JSONObject json = fetchJson(newRequest("mobile_app_voucher/", body));
            if (json != null) {
                return json.optInt("result", 0);
            }
        } catch (Exception e) {
            // no answer
        }
        return 0;
    }

    // endregion

    // region push token

    /** Blocking. Marks the token registered when the server accepted it. */
    public static void registerToken(String token, Context context) {
        if (postToken("register", token)) {
            data.AppSettings.setTokenRegistered(true);
        }
    }

    public static void unregisterToken(String token, Context context) {
        if (postToken("unregister", token)) {
            data.AppSettings.setTokenRegistered(false);
        }
    }

    private static boolean postToken(String action, String token) {
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        try {
            RequestBody body = new FormBody.Builder()
                    .add("action", action)
                    .add("token", token)
                    .build();
            Response response = HttpClientProvider.getInstance().execute(newRequest("mobile_app_push/", body));
            boolean ok = response.isSuccessful();
            response.close();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    // endregion

    // region http

    private static Request newRequest(String path, RequestBody body) {
        Context context = data.AppSettings.appContext();
        String deviceId = ScreenUtils.getDeviceId(context);
        Map<String, String> headers = new HashMap<>();
        Map auth = CncUtils.getAuthHeaders(context);
        if (auth != null) {
            for (Object key : auth.keySet()) {
                Object value = auth.get(key);
                if (key != null && value != null) {
                    headers.put(key.toString(), value.toString());
                }
            }
        }
        headers.put("CNC-Device-ID", deviceId);
        return HttpClientProvider.getInstance().buildRequestWithBody(BASE_URL + path + deviceId, body, headers);
    }

    /** The JSON object of a successful answer, else null. */
    private static JSONObject fetchJson(Request request) throws Exception {
        Response response = HttpClientProvider.getInstance().execute(request);
        try {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                return new JSONObject(body.string());
            }
            return null;
        } finally {
            response.close();
        }
    }

    // endregion
}
