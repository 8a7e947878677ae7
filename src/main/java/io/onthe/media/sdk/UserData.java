package io.onthe.media.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The project the events belong to and the key of this installation, set once by IoSdk.init.
 */
class UserData {
    private static String userProjectId;
    private static String userKey;

    /**
     * The user key is a random id made on the first start and kept in "shared_pref_io_sdk".
     */
    UserData(Context context, String projectId) {
        SharedPreferences prefs = context.getSharedPreferences("shared_pref_io_sdk", Context.MODE_PRIVATE);
        String key = prefs.getString("user_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("user_key", key).apply();
        }
        userProjectId = projectId;
        userKey = key;
    }

    static String getUserProjectId() {
        return userProjectId;
    }

    static String getUserKey() {
        return userKey;
    }
}
