package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.cnc.HttpClientProvider;

import android.app.Application;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Remote app configuration, fetched from the content server and cached in preferences.
 *
 * Endpoint: GET https://www.magazine.example/app_export/config/android.json (developer mode adds
 * "?dev=1"), answering one JSON object; every key is optional:
 * {"purchase":{...purchase screen offer: label,title,text,promo[],products[]...},
 *  "login_box":{"title","text",...}, "login_prompt":{"title","text",...},
 *  "login_prompt_index":int, "gallery_ad_interval":int, "intro_skip":bool, "offline":bool,
 *  "article_lock":{...}}.
 * Without an answer the cached one is used; without either the defaults below apply (no purchase
 * offer, no login prompt, no gallery ads, no intro skip).
 */
public final class AppConfig {

    private static final String CONFIG_URL = "https://www.magazine.example/app_export/config/android.json";
    private static final String PREFS = "app_config";
    private static final String KEY_JSON = "json";

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private static volatile JSONObject config;

    private AppConfig() {
    }

    private static SharedPreferences prefs() {
        return data.AppSettings.appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject config() {
        JSONObject c = config;
        if (c == null) {
            c = new JSONObject();
            try {
                String json = prefs().getString(KEY_JSON, null);
                if (!TextUtils.isEmpty(json)) {
                    c = new JSONObject(json);
                }
            } catch (Exception e) {
                // unreadable cache: defaults
            }
            config = c;
        }
        return c;
    }

    /** Loads the cached configuration and refreshes it in the background. */
    public static void init(Application app) {
        config();
        refresh();
    }

    public static void refresh() {
        fetchConfig(null);
    }

    public static void refresh(Runnable callback) {
        fetchConfig(callback);
    }

    /** Fetches in the background; the callback (may be null) then runs on the main thread. */
    public static void fetchConfig(Runnable callback) {
        EXECUTOR.execute(() -> {
            fetchNow();
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(callback);
            }
        });
    }

    /** Blocking fetch; keeps the last configuration when the server gives none. */
    static void fetchNow() {
        try {
            String url = CONFIG_URL + (isDebugEnabled() ? "?dev=1" : "");
            Request request = HttpClientProvider.getInstance().buildRequest(url, null);
            Response response = HttpClientProvider.getInstance().execute(request);
            try {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    String text = body.string();
                    JSONObject json = new JSONObject(text);
                    config = json;
                    prefs().edit().putString(KEY_JSON, text).apply();
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // keep the last configuration
        }
    }

    public static String getConfigJson() {
        return config().toString();
    }

    private static String objectString(String key) {
        JSONObject o = config().optJSONObject(key);
        return o != null ? o.toString() : "{}";
    }

    public static String getLoginBoxConfig() {
        return objectString("login_box");
    }

    public static String getLoginPrompt() {
        return objectString("login_prompt");
    }

    /** 1-based photo index of the gallery login prompt; 0 = none. */
    public static int getLoginPromptIndex() {
        return config().optInt("login_prompt_index", 0);
    }

    /** Gallery ad interval; 0 = no ads. */
    public static int getAdInterval() {
        return config().optInt("gallery_ad_interval", 0);
    }

    /** The purchase screen offer as JSON text, or null when the server gave none. */
    public static String getPurchaseData() {
        JSONObject o = config().optJSONObject("purchase");
        return o != null ? o.toString() : null;
    }

    public static boolean isSkipEnabled() {
        return config().optBoolean("intro_skip", false);
    }

    public static boolean isOfflineAllowed() {
        return config().optBoolean("offline", true);
    }

    /** Debug views follow the developer mode of the settings screen. */
    public static boolean isDebugEnabled() {
        return data.AppSettings.isDeveloperMode();
    }
}
