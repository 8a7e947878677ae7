package app.cnc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;


import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import cz.dornetix.login.LoginManager;
import cz.dornetix.login.UserInfo;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Utility methods for version configuration, stored terms, update reminders,
 * JWT authentication headers and user hub requests.
 */
public abstract class CncUtils {

	public static String getSigningSecret() {
		return "YOUR_JWT_SIGNING_SECRET_32_BYTES";
	}

	private static final String AUTH_TOKEN_HEADER = "CNC-Auth-Token";
	private static final String SHARED_PREFS_NAME = "cnc";
	private static final String UPDATE_FREQUENCY_KEY = "cnc_udt_f";
	private static final String UPDATE_COUNT_KEY = "cnc_udt_c";
	private static final long VERSION_CHECK_INTERVAL = 1000 * 60 * 60 * 8;
	private static final String LAST_VERSION_STATUS = "cnc_ver_s";
	private static final String LAST_VERSION = "cnc_ver";
	private static final String LAST_VERSION_TIMESTAMP = "cnc_ver_tim";
	private static final String VERSION_CODE = "cnc_ver_v";
	private static final String TERM_TITLE = "cnc_ter_t";
	private static final String TERM_TEXT = "cnc_ter_x";
	private static final String TERM_BUTTON = "cnc_ter_b";
	private static final String TERM_URL = "cnc_ter_u";
	private static final String GLOBAL_PROMO_VERSION_KEY = "cnc_gpv";
	private static final String DSA_TICKET_URL = "https://user-hub.media-group.example/api/dsa-guard-ticket";
	private static final String TOKEN_URL = "https://user-hub.media-group.example/token";
	private static final String CNC_APP_DELETE_USER_URL = "https://www.news-site.example/userdelete/";
	private static final String GAS_SHARED_VERSIONS_URL = "https://img.news-site.example/static/data/sport/app-branding/_ver2.json";

	/**
	 * Checks if the update reminder should be shown based on the configured update frequency.
	 *
	 * @param context application context
	 * @return true if the update reminder is due
	 */
	public static boolean isUpdateDue(Context context) {
		int frequency;
		int count, countNew;
		boolean isUpdate = false;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		frequency = prefs.getInt(UPDATE_FREQUENCY_KEY, 0);
		if (frequency > 0) {
			count = prefs.getInt(UPDATE_COUNT_KEY, 0);
			isUpdate = count == 0;
			countNew = (count + 1) < frequency ? (count + 1) : 0;
			prefs.edit().putInt(UPDATE_COUNT_KEY, countNew).apply();
		}
		return isUpdate;
	}

	/**
	 * Runs {@link #refreshVersionConfig(String, int, Context)} on a background executor.
	 *
	 * @param lang    key of the configuration entry
	 * @param version current app version code
	 * @param context application context
	 */
	public static void checkVersionAsync(String lang, int version, Context context) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> refreshVersionConfig(lang, version, context));
		executor.shutdown();
	}

	/**
	 * Requests the version info task and caches the reported version,
	 * or removes the cached value when the task fails.
	 *
	 * @param context application context to get SharedPreferences from
	 */
	public static void syncPromoVersion(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		Task<AppUpdateInfo> task = AppUpdateManagerFactory.create(context).getAppUpdateInfo();
		task.addOnSuccessListener(info -> pref.edit().putInt(GLOBAL_PROMO_VERSION_KEY, info.availableVersionCode()).apply());
		task.addOnFailureListener(error -> pref.edit().remove(GLOBAL_PROMO_VERSION_KEY).apply());
	}

	/**
	 * Creates a JWT authentication token issued by the application's package name.
	 *
	 * @param user    user info, or null
	 * @param salt    HMAC signing key
	 * @param context application context
	 * @return signed JWT token string, or an empty string on failure
	 */
	public static String createToken(UserInfo user, String salt, Context context) {
		return createTokenWithIssuer(user, salt, context.getApplicationContext().getPackageName(), context);
	}

	/**
	 * Creates a JWT authentication token with the given issuer, valid for 30 seconds.
	 *
	 * @param user    user info, or null
	 * @param salt    HMAC signing key
	 * @param issuer  value of the "iss" claim
	 * @param context application context
	 * @return signed JWT token string, or an empty string on failure
	 */
	public static String createTokenWithIssuer(UserInfo user, String salt, String issuer, Context context) {
		String jwt = "";
		try {
			long now = System.currentTimeMillis();
			long thirtySecondsLater = now + 30000;
			JSONObject payload = new JSONObject();
			payload.put("iss", issuer);
			payload.put("iat", now / 1000);
			payload.put("exp", thirtySecondsLater / 1000);
			payload.put("did", ScreenUtils.getDeviceId(context));
			if (user != null) {
				payload.put("sid", user.getSubject());
				payload.put("eml", user.getEmail());
			}
			SecretKey secretKey = Keys.hmacShaKeyFor(salt.getBytes(StandardCharsets.UTF_8));
			jwt = Jwts.builder().content(payload.toString()).signWith(secretKey, Jwts.SIG.HS256).compact();
		} catch (Exception ignore) {
		}
		return jwt;
	}

	/**
	 * Deletes the user's account by sending an authenticated request.
	 *
	 * @param user    the user whose account should be deleted
	 * @param context application context
	 * @return ApiResponse with the result of the delete request
	 */
	public static ApiResponse deleteUser(UserInfo user, Context context) {
		return ApiRequest.request(CNC_APP_DELETE_USER_URL)
				.withHeaders(buildAuthHeaders(user, context))
				.fetchJsonObject();
	}

	/**
	 * Retrieves stored terms data from cache.
	 *
	 * @param context application context
	 * @return array of [title, text, button, url] strings
	 */
	public static String[] getStoredTerms(Context context) {
		String[] result = new String[4];
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		result[0] = prefs.getString(TERM_TITLE, null);
		result[1] = prefs.getString(TERM_TEXT, null);
		result[2] = prefs.getString(TERM_BUTTON, null);
		result[3] = prefs.getString(TERM_URL, null);
		return result;
	}

	/**
	 * Returns the cached version status if the current version is covered by the cache.
	 *
	 * @param version current app version code
	 * @param context application context
	 * @return cached version status, or 0 if the cache doesn't apply
	 */
	public static int getCachedVersionStatus(int version, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		int lastVersion = prefs.getInt(VERSION_CODE, 0);
		if (version <= lastVersion) {
			return prefs.getInt(LAST_VERSION_STATUS, 0);
		}
		return 0;
	}

	/**
	 * Fetches the remote version JSON when due and determines the version status for the given version.
	 * <p>
	 * Supports conditional rules like {@code ">=120"}, {@code "<=130"}, {@code "=125"},
	 * {@code ">119"}, and {@code "<129"}. Rule actions: 1=update reminder frequency,
	 * 3=terms. The last matching rule wins.
	 *
	 * @param lang    key of the configuration entry
	 * @param version current app version code
	 * @param context application context
	 * @return the version status to apply
	 */
	public static int refreshVersionConfig(String lang, int version, Context context) {
		SharedPreferences prefs;
		JSONArray json;
		try {
			prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			int lastVersion = prefs.getInt(VERSION_CODE, 0);
			long lastTime = prefs.getLong(LAST_VERSION_TIMESTAMP, 0);
			boolean update = version > lastVersion || (System.currentTimeMillis() - lastTime) > VERSION_CHECK_INTERVAL;
			int density = ScreenUtils.getDensity(context);
			if (update && density >= 3) {
				ApiResponse response = ApiRequest.request(GAS_SHARED_VERSIONS_URL).fetchJsonObject();
				JSONObject all = response.getJsonObject();
				// without usable remote data the cached configuration is evaluated
				if (all != null) {
					JSONObject and = all.getJSONObject("And");
					json = and.optJSONArray(lang);
					if (json == null) {
						json = and.optJSONArray(and.optString(lang, lang));
					}
					if (json != null) {
						String oldJson = null;
						try {
							oldJson = prefs.getString(LAST_VERSION, null);
						} catch (Exception ignore) {
						}
						String newJson = json.toString();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(LAST_VERSION, newJson);
						if (!newJson.equals(oldJson)) {
							editor.remove(TERM_TITLE);
							editor.remove(TERM_TEXT);
							editor.remove(TERM_BUTTON);
							editor.remove(TERM_URL);
							editor.remove(UPDATE_FREQUENCY_KEY);
							editor.remove(UPDATE_COUNT_KEY);
						}
						editor.putLong(LAST_VERSION_TIMESTAMP, System.currentTimeMillis());
						editor.apply();
					}
				}
			}
			json = new JSONArray(prefs.getString(LAST_VERSION, null));
		} catch (Exception e) {
			return 0;
		}
		int resultValue = 0;
		try {
			for (int index = 0; index < json.length(); index++) {
				JSONObject rule = json.getJSONObject(index);
				Iterator<String> it = rule.keys();
				while (it.hasNext()) {
					int result = -1;
					try {
						String key = it.next();
						if (key.startsWith(">=")) {
							if (version >= Integer.decode(key.replace(">=", ""))) {
								result = rule.optInt(key);
							}
						} else if (key.startsWith("<=")) {
							if (version <= Integer.decode(key.replace("<=", ""))) {
								result = rule.optInt(key);
							}
						} else if (key.startsWith(">")) {
							if (version > Integer.decode(key.replace(">", ""))) {
								result = rule.optInt(key);
							}
						} else if (key.startsWith("<")) {
							if (version < Integer.decode(key.replace("<", ""))) {
								result = rule.optInt(key);
							}
						} else if (key.startsWith("=")) {
							if (version == Integer.decode(key.replace("=", ""))) {
								result = rule.optInt(key);
							}
						}
						if (result == 1) {
							int updateFrequency = rule.optInt("freq", 1);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt(UPDATE_FREQUENCY_KEY, updateFrequency);
							editor.apply();
						} else if (result == 3) {
							final String title = rule.optString("title");
							final String text = rule.optString("text");
							final String button = rule.optString("button");
							final String url = rule.optString("url");
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(TERM_TITLE, TextUtils.isEmpty(title) ? null : title);
							editor.putString(TERM_TEXT, TextUtils.isEmpty(text) ? null : text);
							editor.putString(TERM_BUTTON, TextUtils.isEmpty(button) ? null : button);
							editor.putString(TERM_URL, TextUtils.isEmpty(url) ? null : url);
							editor.apply();
						}
					} catch (Exception ignore) {
						continue;
					}
					if (result != -1) {
						resultValue = result;
					}
				}
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(VERSION_CODE, version);
			editor.putInt(LAST_VERSION_STATUS, resultValue);
			editor.apply();
			return resultValue;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Requests an access token from the authentication server.
	 *
	 * @param login    user name
	 * @param password user's password
	 * @param context  application context
	 * @return ApiResponse with access token string, or error response
	 */
	public static ApiResponse requestAccessToken(String login, String password, Context context) {
		try {
			FormBody body = new FormBody.Builder()
					.add("username", login)
					.add("password", password)
					.build();
			Request request = new Request.Builder()
					.url(TOKEN_URL)
					.post(body)
					.addHeader("accept", "application/json")
					.build();
			Response response = FirebasePerfOkHttpClient.execute(HttpClientProvider.getInstance().getClient().newCall(request));
			ResponseBody responseBody = response.body();
			String jsonBody = responseBody != null ? responseBody.string() : null;
			response.close();
			if(jsonBody != null) {
				JSONObject json = new JSONObject(jsonBody);
				return ApiResponse.ofData(response.code(), json.optString("access_token"), jsonBody);
			}
		} catch (Exception ignore) {}
		return ApiResponse.ofStatus(ApiResponse.HTTP_CALL_FAILED);
	}

	/**
	 * Returns authentication headers for the current user.
	 *
	 * @param context application context
	 * @return map of header name to value
	 */
	public static Map getAuthHeaders(Context context) {
		return buildAuthHeaders(LoginManager.getUser(), context);
	}

	/**
	 * Builds authentication headers for the given user.
	 *
	 * @param user    user info, or null
	 * @param context application context
	 * @return map of header name to value
	 */
	public static Map buildAuthHeaders(UserInfo user, Context context) {
		Map headers = new HashMap<String, String>();
		headers.put(AUTH_TOKEN_HEADER, createToken(user, getSigningSecret(), context));
		return headers;
	}

	/**
	 * Checks if the cached version value is greater than the given version.
	 *
	 * @param version current app version code
	 * @param context application context
	 * @return true if a newer version value is cached
	 */
	public static boolean hasNewerPromo(int version, Context context) {
		return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).getInt(GLOBAL_PROMO_VERSION_KEY, 0) > version;
	}

	/**
	 * Sends ticket data to the user hub's DSA guard ticket endpoint.
	 *
	 * @param requestDataJsonObject the ticket data as a JSON object
	 * @param accessToken           bearer access token
	 * @param context               application context
	 * @return ApiResponse with the ticket response, or error response
	 */
	public static ApiResponse requestGuardTicket(JSONObject requestDataJsonObject, String accessToken, Context context) {
		try {
			MediaType JSON = MediaType.get("application/json; charset=utf-8");
			RequestBody body = RequestBody.create(requestDataJsonObject.toString(), JSON);
			Request request =  new Request.Builder()
					.url(DSA_TICKET_URL)
					.post(body)
					.addHeader("accept", "application/json")
					.addHeader("Authorization", "Bearer " + accessToken)
					.build();
			Response response = FirebasePerfOkHttpClient.execute(HttpClientProvider.getInstance().getClient().newCall(request));
			ResponseBody responseBody = response.body();
			String jsonBody = responseBody != null ? responseBody.string() : null;
			response.close();
			if(jsonBody != null) {
				JSONObject json = new JSONObject(jsonBody);
				String message = json.optString("title") + ": " + json.optString("detail");
				return ApiResponse.ofMessage(json.optInt("status", response.code()), message);
			}
			return ApiResponse.ofStatus(response.code());
		} catch (Exception ignore) {}
		return ApiResponse.ofStatus(ApiResponse.HTTP_CALL_FAILED);
	}
}
